/*
 * Paints tooltips for a CyvoTec_2 as a short pointer line next to a box filled with the plot's
 * background colour at 0.85 alpha, with the tip text and any accelerator string drawn on top. The
 * constructor also changes the shared ToolTipManager, so every tooltip in the application gets a
 * 300 ms initial delay and lightweight popups, not only this plot's. installUI must run before
 * paint, because paint uses the small font that installUI creates.
 */
package CyvoTec;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalToolTipUI;
import javax.swing.text.View;

public class PlotToolTipUI extends MetalToolTipUI {

    private final Color fillColor;

    private Font smallFont;
    private String acceleratorDelimiter;

    public PlotToolTipUI(CyvoTec_2 plot) {
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(true);
        ToolTipManager.sharedInstance().setInitialDelay(300);
        float[] cols = new float[4];
        // The colour is read once, at construction. A later change to the plot's background does
        // not change the fill.
        plot.getBackground().getRGBComponents(cols);
        // semi-transparent fill in the plot's background colour
        fillColor = new Color(cols[0], cols[1], cols[2], 0.85F);
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        Font f = c.getFont();
        // The accelerator font is two points smaller than the component's font. With a 12 point
        // font it is 10 point.
        smallFont = new Font(f.getName(), f.getStyle(), f.getSize() - 2);
        acceleratorDelimiter = UIManager.getString("MenuItem.acceleratorDelimiter");
        if (acceleratorDelimiter == null) {
            acceleratorDelimiter = "-";
        }
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        JToolTip tip = (JToolTip) c;
        String tipText = tip.getTipText();
        if (tipText == null || tipText.length() == 0) {
            return;
        }
        Font font = c.getFont();
        FontMetrics metrics = g.getFontMetrics(font);
        Dimension size = c.getSize();
        Insets insets = tip.getInsets();
        String accelString = getAcceleratorString();
        FontMetrics accelMetrics = g.getFontMetrics(smallFont);
        int accelSpacing = calcAccelSpacing(accelMetrics, accelString);

        // Text starts 13 pixels right of the left inset: 3 of padding plus the 10 pixel shift of
        // the background. The width gives up 6 pixels plus the accelerator's space.
        Rectangle paintTextR = new Rectangle(
                insets.left + 3 + 10,
                insets.top,
                size.width - (insets.left + insets.right) - 6 - accelSpacing,
                Math.abs(size.height - (insets.top + insets.bottom)));

        // short pointer line, then the background shifted 10px to the right
        g.drawLine(0, 0, 10, 5);
        g.setColor(fillColor);
        // Width and height are raised to at least 1, so the HTML view and the fill never receive a
        // zero or negative size.
        if (paintTextR.width < 1) {
            paintTextR.width = 1;
        }
        if (paintTextR.height < 1) {
            paintTextR.height = 1;
        }
        g.fillRect(insets.left + 10, paintTextR.y, size.width, paintTextR.height);
        g.setColor(c.getForeground());
        View v = (View) c.getClientProperty("html");
        int accelBL;
        if (v != null) {
            v.paint(g, paintTextR);
            accelBL = BasicHTML.getHTMLBaseline(v, paintTextR.width, paintTextR.height);
        } else {
            g.setFont(font);
            g.drawString(tipText, paintTextR.x, paintTextR.y + metrics.getAscent());
            accelBL = metrics.getAscent();
        }
        if (!accelString.isEmpty()) {
            g.setFont(smallFont);
            g.setColor(MetalLookAndFeel.getPrimaryControlDarkShadow());
            // The accelerator's right end lands 4 pixels plus the right inset before the tip's
            // edge: the 12 added in accelSpacing is taken back by the +12, leaving the 1 and the
            // 3.
            g.drawString(accelString, tip.getWidth() - 1 - insets.right - accelSpacing + 12 - 3, paintTextR.y + accelBL);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        // room for the 10 pixel shift of the background and text
        d.width += 10;
        return d;
    }

    private int calcAccelSpacing(FontMetrics fm, String accel) {
        // An empty accelerator takes no space. Otherwise it takes a 12 pixel gap plus its width in
        // the small font.
        return (accel.isEmpty()) ? 0 : 12 + fm.stringWidth(accel);
    }

}
