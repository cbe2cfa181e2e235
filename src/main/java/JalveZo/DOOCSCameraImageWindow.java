/*
 * A window with the image of a camera address, grey levels from its pixel bytes (the first byte
 * of each pixel), read again every second while the window is open. A byte array without an
 * image header is drawn as a square.
 */
package JalveZo;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dIMH;

public class DOOCSCameraImageWindow {

    public static void showImage(String adr, Component owner) {
        JFrame frame = new JFrame(adr);
        JLabel label = new JLabel();
        frame.setContentPane(label);
        EqCall eq = new EqCall();
        Runnable read = () -> {
            EqData data = new EqData();
            eq.get(new EqAdr(adr), new EqData(), data);
            BufferedImage img = data.error() == 0 ? toImage(data) : null;
            label.setIcon(img == null ? null : new ImageIcon(img.getScaledInstance(img.getWidth() * zoom(img), img.getHeight() * zoom(img), java.awt.Image.SCALE_FAST)));
            label.setText(img == null ? data.get_string() : null);
        };
        read.run();
        Timer timer = new Timer(1000, e -> read.run());
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                timer.stop();
                eq.free();
            }
        });
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setLocationRelativeTo(owner);
        frame.setVisible(true);
        timer.start();
    }

    /** Small images are shown larger, up to about 256 pixels wide. */
    private static int zoom(BufferedImage img) {
        return Math.max(1, 256 / Math.max(1, img.getWidth()));
    }

    /** The grey image of an image or byte array; null for other data. */
    static BufferedImage toImage(EqData data) {
        byte[] px;
        int w, h, bpp = 1;
        if (data.type() == 22) {
            dIMH hdr = data.get_image_header();
            px = data.get_image_bytes();
            w = hdr.width;
            h = hdr.height;
            bpp = Math.max(1, hdr.bpp);
        } else if (data.type() == 106) {
            px = new byte[data.length()];
            for (int i = 0; i < px.length; i++) {
                px[i] = (byte) data.get_int(i);
            }
            w = (int) Math.ceil(Math.sqrt(px.length));
            h = (px.length + w - 1) / Math.max(1, w);
        } else {
            return null;
        }
        if (w <= 0 || h <= 0) {
            return null;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int i = 0; i < w * h && i * bpp < px.length; i++) {
            img.getRaster().setSample(i % w, i / w, 0, px[i * bpp] & 0xFF);
        }
        return img;
    }
}
