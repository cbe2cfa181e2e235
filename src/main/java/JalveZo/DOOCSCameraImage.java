/*
 * Shows the camera image of its address: grey values (1 or 2 bytes a pixel, 2 bytes little
 * endian) or colour (3 bytes a pixel), fitted into the bounds or at its original size, in grey or
 * false colours. In run mode a double click switches between fitted and original size, and a
 * right click opens a popup with these choices and "Refresh".
 */
package JalveZo;

import editor.jddd;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dIMH;

/**
 * Builds an RGB image from each block of camera data that params hands to dataChanged, and
 * paintComponent draws that stored image, scaled or not according to "fit". All settings are kept
 * as text in params, and the mouse handlers and popup items change them through params.set, which
 * also repaints. The grey-to-colour mapping happens when data arrives, so a change of
 * "falseColors" only shows after a new read, whereas "fit" takes effect at paint time. The image
 * field is the state that data handling and painting share.
 */
public class DOOCSCameraImage extends JComponent implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSCameraImage",
            "name", jddd.ParameterTypes.STRING, "",
            "adr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "fit", jddd.ParameterTypes.BOOLEAN, "true",
            "falseColors", jddd.ParameterTypes.BOOLEAN, "false",
            "background", jddd.ParameterTypes.COLOR, "0,0,0");
    /** The popup opened by the last right click, until it closes. */
    public JPopupMenu popup = null;
    private BufferedImage image = null;

    public DOOCSCameraImage() {
        setOpaque(true);
        params.applyAll();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (isRunMode() && e.getButton() == MouseEvent.BUTTON3) {
                    openPopup(e.getX(), e.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (isRunMode() && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    // The value is stored through params.set, which repaints, so the next paint
                    // uses the other scaling.
                    params.set("fit", Boolean.toString(!params.getBoolean("fit")));
                }
            }
        });
    }

    @Override
    public DOOCSComponentParameters doocsParameters() {
        return params;
    }

    @Override
    public String toString() {
        return getName();
    }

    private void openPopup(int x, int y) {
        popup = new JPopupMenu();
        JCheckBoxMenuItem fit = new JCheckBoxMenuItem("Fit to Size", params.getBoolean("fit"));
        fit.addActionListener(e -> params.set("fit", Boolean.toString(fit.isSelected())));
        JCheckBoxMenuItem colors = new JCheckBoxMenuItem("False Colors", params.getBoolean("falseColors"));
        colors.addActionListener(e -> {
            params.set("falseColors", Boolean.toString(colors.isSelected()));
            // False colours are applied when the image is built, so the address is read again to
            // rebuild the image with the new choice.
            params.read();
        });
        JMenuItem refresh = new JMenuItem("Refresh");
        refresh.addActionListener(e -> params.read());
        popup.add(fit);
        popup.add(colors);
        popup.addSeparator();
        popup.add(refresh);
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Cleared as the menu closes, so getVisiblePopup returns null once the popup is
                // gone.
                popup = null;
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        if (isShowing()) {
            popup.show(this, x, y);
        }
    }

    /** The popup of the last right click while it is open, else null. */
    public JPopupMenu getVisiblePopup() {
        return popup;
    }

    @Override
    public void dataChanged(EqData data) {
        dIMH h = data.get_image_header();
        // With no usable image the field is cleared, and paint then shows only the background.
        if (data.error() != 0 || h == null || h.width <= 0 || h.height <= 0) {
            image = null;
            return;
        }
        byte[] px = data.get_image_bytes();
        // A header bpp of 0 or less is taken as 1; any depth other than 2 or 3 uses only the first
        // byte of each pixel.
        int bpp = Math.max(1, h.bpp);
        BufferedImage img = new BufferedImage(h.width, h.height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h.height; y++) {
            for (int x = 0; x < h.width; x++) {
                int i = (y * h.width + x) * bpp;
                // When the bytes run out, the row ends; later rows start further on and end at
                // once, so their pixels stay black, as the new image starts.
                if (i + bpp > px.length) {
                    break;
                }
                int rgb;
                if (bpp == 3) {
                    rgb = ((px[i] & 0xff) << 16) | ((px[i + 1] & 0xff) << 8) | (px[i + 2] & 0xff);
                } else {
                    // Two bytes form a little-endian value shifted down by the effective bits
                    // beyond 8, with ebitpp capped at 16: with ebitpp 12 a raw 4095 becomes 255;
                    // with 8 or fewer there is no shift, and the next line clamps anything above
                    // 255.
                    int v = bpp == 2 ? ((px[i] & 0xff) | (px[i + 1] & 0xff) << 8) >> Math.max(0, Math.min(h.ebitpp, 16) - 8) : px[i] & 0xff;
                    v = Math.min(255, v);
                    // False colours run the hue from 0.7 at the darkest value to 0 at 255, with
                    // brightness 0 only when v is 0, so zero stays black.
                    rgb = params.getBoolean("falseColors") ? Color.HSBtoRGB(0.7f * (1 - v / 255f), 1f, v == 0 ? 0f : 1f) : (v << 16) | (v << 8) | v;
                }
                img.setRGB(x, y, rgb);
            }
        }
        image = img;
    }

    @Override
    public void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image == null) {
            return;
        }
        if (params.getBoolean("fit")) {
            // The smaller ratio keeps the aspect and fits both sides: a 640x480 image in a 400x400
            // component gets scale 0.625, is drawn 400x300 and placed 50 pixels down.
            double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
            int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
            g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
        } else {
            g.drawImage(image, 0, 0, null);
        }
    }
}
