/*
 * An ellipse filling its bounds: outline and fill colour, each of which can be left out.
 */
package JalveZo;

import editor.jddd;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public class DOOCSOval extends JComponent implements DOOCSParameterComponent {

    /**
     * Colours are "r,g,b" text as DOOCSParameter.convertToColor reads it, with an optional fourth
     * value for alpha; by default a black outline of width 1 surrounds a white fill.
     */
    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSOval",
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
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Antialiasing is switched on for the Graphics passed in before DOOCSRect.paintShape draws
        // the ellipse, so the curved edge is smoothed. The parameters and the flag true are handed
        // over unchanged.
        DOOCSRect.paintShape((Graphics2D) g, this, params, true);
    }
}
