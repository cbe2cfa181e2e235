/*
 * A rectangle filling its bounds: outline and fill colour, each of which can be left out.
 */
package JalveZo;

import editor.jddd;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A drawing only; this component has no address parameter.
 */
public class DOOCSRect extends JComponent implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSRect",
            "name", jddd.ParameterTypes.STRING, "",
            "lineColor", jddd.ParameterTypes.COLOR, "0,0,0",
            "lineTransparent", jddd.ParameterTypes.BOOLEAN, "false",
            "strokeSize", jddd.ParameterTypes.INTEGER, "1",
            "fillColor", jddd.ParameterTypes.COLOR, "255,255,255",
            "fillTransparent", jddd.ParameterTypes.BOOLEAN, "false");

    @Override
    public DOOCSComponentParameters doocsParameters() {
        return params;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void paintComponent(Graphics g) {
        // The shared painter is also used for ovals; false selects a rectangle.
        paintShape((Graphics2D) g, this, params, false);
    }

    /** Fills, then outlines, a rectangle or an oval inside the component's bounds. */
    static void paintShape(Graphics2D g2d, JComponent c, DOOCSComponentParameters p, boolean oval) {
        // The stroke size is parsed as a float, rounded and kept at 0 or above. For example, "2.6"
        // gives 3 and "-1" gives 0.
        int s = Math.max(0, Math.round(Float.parseFloat(p.get("strokeSize"))));
        // For a 100×50 component with s = 2, w = 97 and h = 47, and the shape starts at s / 2 = 1.
        int w = c.getWidth() - 1 - s, h = c.getHeight() - 1 - s;
        if (!p.getBoolean("fillTransparent")) {
            g2d.setColor(DOOCSParameter.convertToColor(p.get("fillColor"), c));
            if (oval) {
                // Filling w + 1 by h + 1 from s / 2 covers x = 1 to 98 in the example.
                g2d.fillOval(s / 2, s / 2, w + 1, h + 1);
            } else {
                g2d.fillRect(s / 2, s / 2, w + 1, h + 1);
            }
        }
        // A stroke of 0 draws no outline, even when the line is not transparent.
        if (!p.getBoolean("lineTransparent") && s > 0) {
            g2d.setStroke(new BasicStroke(s));
            g2d.setColor(DOOCSParameter.convertToColor(p.get("lineColor"), c));
            if (oval) {
                g2d.drawOval(s / 2, s / 2, w, h);
            } else {
                // The stroke is centred on the path from 1 to 98, so a 2-pixel line spans about 0
                // to 99 and stays inside the 100-pixel width.
                g2d.drawRect(s / 2, s / 2, w, h);
            }
        }
    }
}
