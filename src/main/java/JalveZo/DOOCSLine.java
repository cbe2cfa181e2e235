/*
 * A line across its bounds, from the top left corner down to the bottom right one ("DOWN") or
 * from the bottom left corner up to the top right one ("UP"); a flat or narrow bounds gives a
 * horizontal or vertical line. Flips and rotations swap the direction.
 */
package JalveZo;

import editor.jddd;
import editor.undo.SetProperty;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JComponent;

public class DOOCSLine extends JComponent implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSLine",
            "name", jddd.ParameterTypes.STRING, "",
            "direction", jddd.ParameterTypes.CHOICE, "DOWN",
            "lineColor", jddd.ParameterTypes.COLOR, "0,0,0",
            "strokeSize", jddd.ParameterTypes.INTEGER, "1");

    @Override
    public DOOCSComponentParameters doocsParameters() {
        return params;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        return parameter.equalsIgnoreCase("direction") ? new String[] {"DOWN", "UP"} : null;
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        int s = Math.max(1, Math.round(Float.parseFloat(params.get("strokeSize"))));
        // the line keeps half its width inside the bounds at each end
        int x0 = s / 2, y0 = s / 2, x1 = Math.max(x0, getWidth() - 1 - s / 2), y1 = Math.max(y0, getHeight() - 1 - s / 2);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setStroke(new BasicStroke(s));
        g2d.setColor(DOOCSParameter.convertToColor(params.get("lineColor"), this));
        if (params.get("direction").equalsIgnoreCase("UP")) {
            g2d.drawLine(x0, y1, x1, y0);
        } else {
            g2d.drawLine(x0, y0, x1, y1);
        }
    }

    private ArrayList<SetProperty> swap(ArrayList<SetProperty> change) {
        String old = params.get("direction");
        String now = old.equalsIgnoreCase("UP") ? "DOWN" : "UP";
        params.set("direction", now);
        change.add(new SetProperty(this, "direction", old, now));
        return change;
    }

    @Override
    public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) {
        return swap(change);
    }

    @Override
    public ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> change) {
        return swap(change);
    }

    @Override
    public ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> change) {
        return swap(change);
    }

    @Override
    public ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> change) {
        return swap(change);
    }
}
