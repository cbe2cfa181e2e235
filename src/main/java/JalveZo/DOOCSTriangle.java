/*
 * Draws a triangle filling its own bounds, pointing one of eight ways, as a Swing component inside
 * the editor. Every property is read and written by name through getDOOCSParameter and
 * setDOOCSParameter. getDOOCSXmlStructure uses the same by-name reader to write only the values
 * that differ from the defaults. paintComponent rebuilds the polygon from the orientation and the
 * current size on every paint. The flip and rotate methods change the orientation in place and add
 * a SetProperty record with the old and new values to the list the caller passes in. Address,
 * drag-and-drop text, reconnect and dispose do nothing.
 */
package JalveZo;

import editor.jddd;
import editor.undo.SetProperty;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

public class DOOCSTriangle extends JComponent implements DOOCSComponent {

    /**
     * Expected to hold one of the eight names returned by getDOOCSPropertyAllowedValues, compared
     * ignoring case. Any other value makes paintComponent draw nothing and leaves flips and
     * rotations unchanged. This default and the ones below must stay in step with the defaults
     * skipped in getDOOCSXmlStructure.
     */
    private String doocsOrientation = "NORTH";
    /**
     * Colours are kept as text and only turned into a Color by DOOCSParameter.convertToColor when
     * painting.
     */
    private String doocsLineColor = "0,0,0";
    /**
     * Outline width in pixels, handed straight to BasicStroke on each paint.
     */
    private int doocsStrokeSize = 1;
    private String doocsFillColor = "255,255,255";
    private boolean doocsLineTransparent = false;
    private boolean doocsFillTransparent = false;
    /**
     * Stays null until set, and getDOOCSXmlStructure skips null values, so an unset tooltip is not
     * written.
     */
    private String doocsToolTipText = null;
    private boolean doocsScale = true;
    private String doocsLayer = "NONE";
    /**
     * Set through the "runMode" name, which is not in getDOOCSParameterList, so it is never saved
     * to XML.
     */
    private boolean doocsRunMode = false;
    /**
     * Null until setInitialBounds is called; the reference is stored and returned as given.
     */
    private Rectangle m_initialBounds;
    private int m_initialStrokeSize = 1;

    /**
     * Setting the actual size as well as the preferred size gives paintComponent a 49x49 drawing
     * area before any layout runs.
     */
    public DOOCSTriangle() {
        this.setPreferredSize(new Dimension(50, 50));
        this.setSize(new Dimension(50, 50));
    }

    @Override
    public void setDnDText(String text) {
        return;
    }

    @Override
    public String getDnDText() {
        return null;
    }

    @Override
    public String toString() {
        // Returns the component name, which stays null until a "name" parameter or setName sets
        // it.
        return this.getName();
    }

    public void setDoocsOrientation(String orientation) {
        this.doocsOrientation = orientation;
    }

    public String getDoocsOrientation() {
        return this.doocsOrientation;
    }

    public void setDoocsLineColor(String lineColor) {
        this.doocsLineColor = lineColor;
    }

    public String getDoocsLineColor() {
        return this.doocsLineColor;
    }

    /**
     * The Boolean is unboxed into a primitive field, so passing null throws a
     * NullPointerException; the same holds for setDoocsFillTransparent.
     */
    public void setDoocsLineTransparent(Boolean lineTransparent) {
        this.doocsLineTransparent = lineTransparent;
    }

    public Boolean getDoocsLineTransparent() {
        return this.doocsLineTransparent;
    }

    public void setDoocsStrokeSize(int strokeSize) {
        this.doocsStrokeSize = strokeSize;
    }

    public int getDoocsStrokeSize() {
        return this.doocsStrokeSize;
    }

    public void setDoocsFillColor(String fillColor) {
        this.doocsFillColor = fillColor;
    }

    public String getDoocsFillColor() {
        return this.doocsFillColor;
    }

    public void setDoocsFillTransparent(Boolean fillTransparent) {
        this.doocsFillTransparent = fillTransparent;
    }

    public Boolean getDoocsFillTransparent() {
        return this.doocsFillTransparent;
    }

    @Override
    public void setDoocsScale(boolean scale) {
        this.doocsScale = scale;
    }

    @Override
    public boolean getDoocsScale() {
        return this.doocsScale;
    }

    @Override
    public void setDoocsLayer(String layer) {
        this.doocsLayer = layer;
    }

    @Override
    public String getDoocsLayer() {
        return this.doocsLayer;
    }

    @Override
    public void setRunMode(boolean bRun) {
        this.doocsRunMode = bRun;
    }

    @Override
    public boolean isRunMode() {
        return this.doocsRunMode;
    }

    @Override
    public void setInitialBounds(Rectangle bounds) {
        m_initialBounds = bounds;
    }

    @Override
    public Rectangle getInitialBounds() {
        return m_initialBounds;
    }

    /**
     * Neither this value nor the initial bounds appear in the parameter list, so neither is
     * written to XML.
     */
    public void setInitialStrokeSize(int strokeSize) {
        m_initialStrokeSize = strokeSize;
    }

    public int getInitialStrokeSize() {
        return m_initialStrokeSize;
    }

    @Override
    public void setFullDoocsAddress(String address) {
        return;
    }

    @Override
    public String getFullDoocsAddress() {
        return null;
    }

    @Override
    public void setDoocsToolTipText(String ttt) {
        this.doocsToolTipText = ttt;
    }

    @Override
    public String getDoocsToolTipText() {
        return this.doocsToolTipText;
    }

    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        DOOCSParameter[] parameters = {
            new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
            new DOOCSParameter("orientation", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
            new DOOCSParameter("lineColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
            new DOOCSParameter("lineTransparent", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
            new DOOCSParameter("strokeSize", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
            new DOOCSParameter("fillColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
            new DOOCSParameter("fillTransparent", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
            new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
            new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
            new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
            new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
        };
        return parameters;
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        if (parameter.equalsIgnoreCase("orientation")) {
            String[] allowedValues = {"NORTH", "EAST", "SOUTH", "WEST", "NORTHWEST", "NORTHEAST", "SOUTHWEST", "SOUTHEAST"};
            return allowedValues;
        }
        return null;
    }

    @Override
    public StringBuffer getDOOCSXmlStructure() {
        Object paramValue;
        StringBuffer xmlStructure = new StringBuffer("<DOOCSTriangle ");
        xmlStructure.append("name=\"").append(DOOCSParameter.correct(this.getName())).append("\" ");
        xmlStructure.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(this.getBounds())).append("\">");
        DOOCSParameter[] param = this.getDOOCSParameterList();
        for (int i = 0; i < param.length; i++) {
            // Name and bounds were already written as attributes, so they are skipped here.
            if (!(param[i].parameter).equalsIgnoreCase("name") && !(param[i].parameter).equalsIgnoreCase("bounds")) {
                // Integers and booleans come back boxed, so toString yields "1" or "true", which
                // the text checks below compare against.
                paramValue = this.getDOOCSParameter(param[i].parameter);
                // only parameters differing from their default values are written
                if (paramValue != null && !(param[i].parameter.equalsIgnoreCase("orientation") && paramValue.toString().equalsIgnoreCase("NORTH"))
                        && !(param[i].parameter.equalsIgnoreCase("lineColor") && paramValue.toString().equalsIgnoreCase("0,0,0"))
                        && !(param[i].parameter.equalsIgnoreCase("lineTransparent") && paramValue.toString().equalsIgnoreCase("false"))
                        && !(param[i].parameter.equalsIgnoreCase("strokeSize") && paramValue.toString().equalsIgnoreCase("1"))
                        && !(param[i].parameter.equalsIgnoreCase("fillColor") && paramValue.toString().equalsIgnoreCase("255,255,255"))
                        && !(param[i].parameter.equalsIgnoreCase("fillTransparent") && paramValue.toString().equalsIgnoreCase("false"))
                        && !(param[i].parameter.equalsIgnoreCase("toolTipText") && paramValue.toString().equalsIgnoreCase(""))
                        && !(param[i].parameter.equalsIgnoreCase("layer") && paramValue.toString().equalsIgnoreCase("NONE"))
                        && !(param[i].parameter.equalsIgnoreCase("scale") && paramValue.toString().equalsIgnoreCase("true"))) {
                    // The element name is the parameter name exactly as listed, and the value is
                    // passed through DOOCSParameter.correct like the name attribute.
                    xmlStructure.append("<").append(param[i].parameter).append(">");
                    xmlStructure.append(DOOCSParameter.correct(paramValue.toString()));
                    xmlStructure.append("</").append(param[i].parameter).append(">");
                }
            }
        }
        // The trailing newline puts the next component's element on its own line when several are
        // appended.
        xmlStructure.append("</DOOCSTriangle>\n");
        return xmlStructure;
    }

    @Override
    public void setDOOCSParameter(String parameter, String value) {
        if (parameter.equalsIgnoreCase("name")) {
            this.setName(value);
        } else if (parameter.equalsIgnoreCase("orientation")) {
            this.setDoocsOrientation(value);
        } else if (parameter.equalsIgnoreCase("lineColor")) {
            this.setDoocsLineColor(value);
        } else if (parameter.equalsIgnoreCase("lineTransparent")) {
            this.setDoocsLineTransparent(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("strokeSize")) {
            // Decimal text is rounded, so "2.6" gives 3 and "2.4" gives 2. Null or empty text
            // restores the default of 1. Other text throws NumberFormatException out of this
            // method before repaint.
            if (value != null && value.length() > 0) {
                this.setDoocsStrokeSize(Math.round(Float.parseFloat(value)));
            } else {
                this.setDoocsStrokeSize(1);
            }
        } else if (parameter.equalsIgnoreCase("fillColor")) {
            this.setDoocsFillColor(value);
        } else if (parameter.equalsIgnoreCase("fillTransparent")) {
            this.setDoocsFillTransparent(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            this.setDoocsToolTipText(value);
        } else if (parameter.equalsIgnoreCase("layer")) {
            this.setDoocsLayer(value);
        } else if (parameter.equalsIgnoreCase("scale")) {
            this.setDoocsScale(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("bounds")) {
            // Changing the bounds changes the size, so the next paint recomputes the triangle's
            // corners from it.
            this.setBounds(DOOCSParameter.convertToBounds(value));
        } else if (parameter.equalsIgnoreCase("size")) {
            this.setSize(DOOCSParameter.convertToSize(value));
        } else if (parameter.equalsIgnoreCase("runMode")) {
            this.setRunMode(Boolean.parseBoolean(value));
        } else {
            System.out.println("DOOCSTriangle.setDOOCSParameter: wrong parameter " + parameter);
        }
        // Repainting after every change makes the new value visible without the caller asking.
        this.repaint();
    }

    @Override
    public Object getDOOCSParameter(String parameter) {
        if (parameter.equalsIgnoreCase("name")) {
            return this.getName();
        } else if (parameter.equalsIgnoreCase("orientation")) {
            return this.getDoocsOrientation();
        } else if (parameter.equalsIgnoreCase("lineColor")) {
            return this.getDoocsLineColor();
        } else if (parameter.equalsIgnoreCase("lineTransparent")) {
            return this.getDoocsLineTransparent();
        } else if (parameter.equalsIgnoreCase("strokeSize")) {
            return this.getDoocsStrokeSize();
        } else if (parameter.equalsIgnoreCase("fillColor")) {
            return this.getDoocsFillColor();
        } else if (parameter.equalsIgnoreCase("fillTransparent")) {
            return this.getDoocsFillTransparent();
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            return this.getDoocsToolTipText();
        } else if (parameter.equalsIgnoreCase("layer")) {
            return this.getDoocsLayer();
        } else if (parameter.equalsIgnoreCase("scale")) {
            return this.getDoocsScale();
        } else if (parameter.equalsIgnoreCase("bounds")) {
            return DOOCSParameter.getDoocsBounds(this.getBounds());
        } else if (parameter.equalsIgnoreCase("size")) {
            return DOOCSParameter.getDoocsSize(this.getSize());
        } else if (parameter.equalsIgnoreCase("runMode")) {
            return this.isRunMode();
        } else if (parameter.equalsIgnoreCase("adr")) {
            return null;
        } else {
            return null;
        }
    }

    @Override
    public void addDOOCSMouseListener(MouseInputListener ml) {
        this.addMouseListener(ml);
        this.addMouseMotionListener(ml);
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        Polygon poli = new Polygon();

        int width = this.getSize().width - 1;
        int height = this.getSize().height - 1;

        if (doocsOrientation.equalsIgnoreCase("NORTH")) {
            poli.addPoint(width / 2, 0);
            poli.addPoint(0, height);
            poli.addPoint(width, height);
        } else if (doocsOrientation.equalsIgnoreCase("EAST")) {
            poli.addPoint(0, 0);
            poli.addPoint(0, height);
            poli.addPoint(width, height / 2);
        } else if (doocsOrientation.equalsIgnoreCase("SOUTH")) {
            poli.addPoint(0, 0);
            poli.addPoint(width, 0);
            poli.addPoint(width / 2, height);
        } else if (doocsOrientation.equalsIgnoreCase("WEST")) {
            poli.addPoint(width, 0);
            poli.addPoint(width, height);
            poli.addPoint(0, height / 2);
        } else if (doocsOrientation.equalsIgnoreCase("NORTHWEST")) {
            poli.addPoint(0, 0);
            poli.addPoint(width, 0);
            poli.addPoint(0, height);
        } else if (doocsOrientation.equalsIgnoreCase("NORTHEAST")) {
            poli.addPoint(0, 0);
            poli.addPoint(width, 0);
            poli.addPoint(width, height);
        } else if (doocsOrientation.equalsIgnoreCase("SOUTHWEST")) {
            poli.addPoint(0, 0);
            poli.addPoint(0, height);
            poli.addPoint(width, height);
        } else if (doocsOrientation.equalsIgnoreCase("SOUTHEAST")) {
            poli.addPoint(0, height);
            poli.addPoint(width, height);
            poli.addPoint(width, 0);
        } else {
            // An unrecognised orientation leaves the component unpainted rather than throwing.
            return;
        }

        // The fill is painted first so the outline drawn afterwards sits on top of its edge. The
        // colour is set even when the fill is transparent.
        g2d.setColor(DOOCSParameter.convertToColor(doocsFillColor, this));
        if (!doocsFillTransparent) {
            g2d.fillPolygon(poli);
        }

        // BasicStroke centres the line on the polygon edge, so with wide strokes half the width on
        // the outer edges falls outside the component and is clipped.
        Stroke mystroke = new BasicStroke(doocsStrokeSize);
        g2d.setStroke(mystroke);
        g2d.setColor(DOOCSParameter.convertToColor(doocsLineColor, this));
        if (!doocsLineTransparent) {
            g2d.drawPolygon(poli);
        }

        return;
    }

    @Override
    public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) {
        String oldValue = this.getDoocsOrientation();
        doFlipHorizontal();
        if (!oldValue.equalsIgnoreCase(this.getDoocsOrientation())) {
            change.add(new SetProperty(this, "orientation", oldValue, this.getDoocsOrientation()));
        }
        return change;
    }

    @Override
    public ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> change) {
        String oldValue = this.getDoocsOrientation();
        doFlipVertical();
        if (!oldValue.equalsIgnoreCase(this.getDoocsOrientation())) {
            change.add(new SetProperty(this, "orientation", oldValue, this.getDoocsOrientation()));
        }
        return change;
    }

    /**
     * Writes the field directly rather than through the setter, and always stores the upper-case
     * name even if the old value was lower-case.
     */
    private void doFlipVertical() {
        if (this.doocsOrientation.equalsIgnoreCase("NORTH")) {
            this.doocsOrientation = "SOUTH";
        } else if (this.doocsOrientation.equalsIgnoreCase("SOUTH")) {
            this.doocsOrientation = "NORTH";
        } else if (this.doocsOrientation.equalsIgnoreCase("NORTHWEST")) {
            this.doocsOrientation = "SOUTHWEST";
        } else if (this.doocsOrientation.equalsIgnoreCase("NORTHEAST")) {
            this.doocsOrientation = "SOUTHEAST";
        } else if (this.doocsOrientation.equalsIgnoreCase("SOUTHWEST")) {
            this.doocsOrientation = "NORTHWEST";
        } else if (this.doocsOrientation.equalsIgnoreCase("SOUTHEAST")) {
            this.doocsOrientation = "NORTHEAST";
        }
    }

    private void doFlipHorizontal() {
        if (this.doocsOrientation.equalsIgnoreCase("EAST")) {
            this.doocsOrientation = "WEST";
        } else if (this.doocsOrientation.equalsIgnoreCase("WEST")) {
            this.doocsOrientation = "EAST";
        } else if (this.doocsOrientation.equalsIgnoreCase("NORTHWEST")) {
            this.doocsOrientation = "NORTHEAST";
        } else if (this.doocsOrientation.equalsIgnoreCase("NORTHEAST")) {
            this.doocsOrientation = "NORTHWEST";
        } else if (this.doocsOrientation.equalsIgnoreCase("SOUTHWEST")) {
            this.doocsOrientation = "SOUTHEAST";
        } else if (this.doocsOrientation.equalsIgnoreCase("SOUTHEAST")) {
            this.doocsOrientation = "SOUTHWEST";
        }
    }

    @Override
    public ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> change) {
        String oldValue = this.getDoocsOrientation();
        if (this.doocsOrientation.equalsIgnoreCase("NORTH")) {
            this.doocsOrientation = "WEST";
        } else if (this.doocsOrientation.equalsIgnoreCase("SOUTH")) {
            this.doocsOrientation = "EAST";
        } else if (this.doocsOrientation.equalsIgnoreCase("EAST")) {
            this.doocsOrientation = "NORTH";
        } else if (this.doocsOrientation.equalsIgnoreCase("WEST")) {
            this.doocsOrientation = "SOUTH";
        } else if (this.doocsOrientation.equalsIgnoreCase("NORTHWEST")) {
            this.doocsOrientation = "SOUTHWEST";
        } else if (this.doocsOrientation.equalsIgnoreCase("NORTHEAST")) {
            this.doocsOrientation = "NORTHWEST";
        } else if (this.doocsOrientation.equalsIgnoreCase("SOUTHWEST")) {
            this.doocsOrientation = "SOUTHEAST";
        } else if (this.doocsOrientation.equalsIgnoreCase("SOUTHEAST")) {
            this.doocsOrientation = "NORTHEAST";
        } else {
            return change;
        }
        change.add(new SetProperty(this, "orientation", oldValue, this.getDoocsOrientation()));
        return change;
    }

    @Override
    public ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> change) {
        String oldValue = this.getDoocsOrientation();
        if (this.doocsOrientation.equalsIgnoreCase("NORTH")) {
            this.doocsOrientation = "EAST";
        } else if (this.doocsOrientation.equalsIgnoreCase("SOUTH")) {
            this.doocsOrientation = "WEST";
        } else if (this.doocsOrientation.equalsIgnoreCase("EAST")) {
            this.doocsOrientation = "SOUTH";
        } else if (this.doocsOrientation.equalsIgnoreCase("WEST")) {
            this.doocsOrientation = "NORTH";
        } else if (this.doocsOrientation.equalsIgnoreCase("NORTHWEST")) {
            this.doocsOrientation = "NORTHEAST";
        } else if (this.doocsOrientation.equalsIgnoreCase("NORTHEAST")) {
            this.doocsOrientation = "SOUTHEAST";
        } else if (this.doocsOrientation.equalsIgnoreCase("SOUTHWEST")) {
            this.doocsOrientation = "NORTHWEST";
        } else if (this.doocsOrientation.equalsIgnoreCase("SOUTHEAST")) {
            this.doocsOrientation = "SOUTHWEST";
        } else {
            return change;
        }
        change.add(new SetProperty(this, "orientation", oldValue, this.getDoocsOrientation()));
        return change;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public void reconnect() {
        return;
    }

    @Override
    public void dispose() {
        return;
    }

}
