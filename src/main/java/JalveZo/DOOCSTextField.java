/*
 * A text field bound to one address. In run mode it shows the value read at the start and, on
 * its action ("sendText", as Enter fires it), writes its text to the address. The properties
 * table's cell editor uses one as its editor and gives the user name as the action command.
 */
package JalveZo;

import editor.jddd;
import editor.undo.SetProperty;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JTextField;
import javax.swing.event.MouseInputListener;

import ttf.doocs.clnt.ENS_DB;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/**
 * Binds a text field to one address. setFullDoocsAddress and setRunMode both call readValue, so
 * the field shows the value once run mode and a valid full address are both set, in either order.
 * actionPerformed reads the address again for its type and old value, converts the text and writes
 * it as the resolved user; it then either restores the original background or turns red and
 * reports the error. The parameter methods map the names in getDOOCSParameterList to fields, and
 * getDOOCSXmlStructure saves those that differ from their defaults. One EqCall serves every read
 * and write until dispose frees it.
 */
public class DOOCSTextField extends JTextField implements DOOCSComponent, ActionListener {

    /**
     * The "adr" parameter as entered; it is only stored and saved, while reads and writes go
     * through fullDoocsAddress.
     */
    private String doocsAddress = "";
    /**
     * Null until setFullDoocsAddress is called; while it is null, actionPerformed and readValue do
     * nothing.
     */
    private String fullDoocsAddress = null;
    /** Element written in an array value; -1 writes the whole value. */
    private int doocsIndex = 0;
    /**
     * Kept as given so the parameter is saved unchanged; an empty or null text removes the Swing
     * tooltip instead.
     */
    private String doocsToolTipText = "";
    private String doocsLayer = "NONE";
    private boolean doocsScale = true;
    private boolean runMode = false;
    private Rectangle m_initialBounds;
    /**
     * Null after a good read or write, else the server's error text; getErrorMessage returns it.
     */
    private String errorMessage = null;
    /**
     * Captured at construction, so a successful write can undo the red set by an earlier failed
     * one.
     */
    private final Color bgColor = getBackground();
    private final EqCall eq = new EqCall();

    public DOOCSTextField() {
        // Editable only in run mode; setRunMode switches this.
        setEditable(false);
        // This command marks a send from the field itself, and actionPerformed then uses the
        // panel's user; any other command is taken as the user name.
        setActionCommand("sendText");
        addActionListener(this);
    }

    public void setDoocsAddress(String address) {
        doocsAddress = address;
    }

    public void setDoocsIndex(int index) {
        doocsIndex = index;
    }

    public int getDoocsIndex() {
        return doocsIndex;
    }

    /**
     * Writes the text to the address, converted to the type the address holds, as the user named
     * by the command ("sendText": the panel's user). A failure turns the field red and is shown.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (!runMode || fullDoocsAddress == null || !EqAdr.isValidAdr(fullDoocsAddress)) {
            return;
        }
        String user = e.getActionCommand() == null || e.getActionCommand().equals("sendText") ? DOOCSParameter.getUser(this) : e.getActionCommand();
        EqAdr ea = new EqAdr(fullDoocsAddress);
        EqData value = new EqData();
        EqData result = new EqData();
        // Reading first gives value the address's type and array length for set_from_string, and
        // keeps the old text for the change record; a failed read leaves value.error() set, so the
        // text goes to the whole value.
        eq.get(ea, new EqData(), value);
        String oldValue = value.get_string();
        try {
            String text = getText().trim();
            // one element of an array when the text is one word, else the whole value
            if (value.error() == 0 && doocsIndex >= 0 && value.array_length() > 1 && !text.contains(" ")) {
                // With an array of 5 and index 2, "3.5" replaces only element 2; "1 2 3", or any
                // text with index -1, takes the else branch and sets the whole value.
                value.set_from_string(text, doocsIndex);
            } else {
                value.set_from_string(getText());
            }
            eq.authorization(new ENS_DB());
            eq.set(ea, value, result, user);
        } catch (RuntimeException ex) {
            // A conversion failure is folded into result so the error path below reports it like a
            // server error; the write is skipped.
            result.set_error(1);
            result.set_errorText("wrong value " + getText() + " (" + ex.getMessage() + ")");
        }
        if (result.error() != 0) {
            errorMessage = result.get_string();
            setBackground(Color.RED);
            ShowException.show(null, "DOOCSTextField", user + ": " + errorMessage);
        } else {
            errorMessage = null;
            setBackground(bgColor);
            DOOCSLayeredPane lp = DOOCSParameter.getLastLayeredPane(this);
            if (lp != null) {
                // Only successful writes are recorded, with the value read before the write and
                // the text as written.
                lp.addChanges(ea, oldValue, getText());
            }
        }
    }

    @Override
    public void setDnDText(String text) {
    }

    @Override
    public String getDnDText() {
        return fullDoocsAddress;
    }

    @Override
    public void setFullDoocsAddress(String address) {
        fullDoocsAddress = address;
        // Reads at once, so a field already in run mode shows the new address's value.
        readValue();
    }

    @Override
    public String getFullDoocsAddress() {
        return fullDoocsAddress;
    }

    @Override
    public void setDoocsToolTipText(String ttt) {
        doocsToolTipText = ttt;
        setToolTipText(ttt == null || ttt.isEmpty() ? null : ttt);
    }

    @Override
    public String getDoocsToolTipText() {
        return doocsToolTipText;
    }

    @Override
    public void setDoocsScale(boolean scale) {
        doocsScale = scale;
    }

    @Override
    public boolean getDoocsScale() {
        return doocsScale;
    }

    @Override
    public void setDoocsLayer(String layer) {
        doocsLayer = layer;
    }

    @Override
    public String getDoocsLayer() {
        return doocsLayer;
    }

    /** Run mode makes the field editable; a field in a panel then shows the address's value. */
    @Override
    public void setRunMode(boolean bRun) {
        runMode = bRun;
        setEditable(bRun);
        readValue();
    }

    /** In run mode a field in a panel (not a table's cell editor) shows the address's value. */
    private void readValue() {
        // A table's cell editor has the JTable as its parent, so an editor keeps the text it was
        // given instead of a fresh read.
        if (runMode && getParent() != null && !(getParent() instanceof javax.swing.JTable) && fullDoocsAddress != null && EqAdr.isValidAdr(fullDoocsAddress)) {
            EqData value = new EqData();
            eq.get(new EqAdr(fullDoocsAddress), new EqData(), value);
            errorMessage = value.error() == 0 ? null : value.get_string();
            // Same element rule as writing: with index 2 on an array of 5 the field shows element
            // 2; a single value, index -1 or an error shows the whole string, which on error is
            // the error text.
            setText(value.error() == 0 && doocsIndex >= 0 && value.array_length() > 1 ? value.get_string(doocsIndex) : value.get_string());
        }
    }

    @Override
    public boolean isRunMode() {
        return runMode;
    }

    @Override
    public void setInitialBounds(Rectangle bounds) {
        m_initialBounds = bounds;
    }

    @Override
    public Rectangle getInitialBounds() {
        return m_initialBounds;
    }

    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        // These names drive getDOOCSXmlStructure; "runMode" can be set but is not listed, so it is
        // never saved.
        DOOCSParameter[] parameters = {
            new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
            new DOOCSParameter("adr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL),
            new DOOCSParameter("index", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
            new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
            new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
            new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
            new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
        };
        return parameters;
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        // No parameter has a fixed list of choices.
        return null;
    }

    @Override
    public StringBuffer getDOOCSXmlStructure() {
        StringBuffer xml = new StringBuffer("<DOOCSTextField ");
        xml.append("name=\"").append(DOOCSParameter.correct(getName())).append("\" ");
        // Name and bounds go into attributes; the loop below skips them.
        xml.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(getBounds())).append("\">");
        for (DOOCSParameter param : getDOOCSParameterList()) {
            String name = param.parameter;
            // Values come from getDOOCSParameter, so "adr" saves the address as entered, not the
            // full one.
            Object value = getDOOCSParameter(name);
            // only parameters differing from their default values are written
            if (!name.equals("name") && !name.equals("bounds") && value != null && value.toString().length() > 0
                    && !(name.equals("index") && value.toString().equals("0"))
                    && !(name.equals("layer") && value.toString().equals("NONE"))
                    && !(name.equals("scale") && value.toString().equals("true"))) {
                // For example, index 2 gives <index>2</index>, while index 0, layer NONE, scale
                // true, or an empty address or tooltip writes nothing.
                xml.append("<").append(name).append(">").append(DOOCSParameter.correct(value.toString())).append("</").append(name).append(">");
            }
        }
        xml.append("</DOOCSTextField>\n");
        return xml;
    }

    @Override
    public void setDOOCSParameter(String parameter, String value) {
        // Names match ignoring case, so "ADR" and "adr" both set the address.
        if (parameter.equalsIgnoreCase("name")) {
            setName(value);
        } else if (parameter.equalsIgnoreCase("adr")) {
            setDoocsAddress(value);
        } else if (parameter.equalsIgnoreCase("index")) {
            // A non-numeric index makes Integer.parseInt throw NumberFormatException to the
            // caller.
            setDoocsIndex(Integer.parseInt(value.trim()));
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            setDoocsToolTipText(value);
        } else if (parameter.equalsIgnoreCase("layer")) {
            setDoocsLayer(value);
        } else if (parameter.equalsIgnoreCase("scale")) {
            setDoocsScale(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("bounds")) {
            setBounds(DOOCSParameter.convertToBounds(value));
        } else if (parameter.equalsIgnoreCase("runMode")) {
            // Can be set by parameter name even though getDOOCSParameterList does not list it.
            setRunMode(Boolean.parseBoolean(value));
        } else {
            // Unknown names are only printed, and repaint still runs.
            System.out.println("DOOCSTextField.setDOOCSParameter: wrong parameter " + parameter);
        }
        repaint();
    }

    @Override
    public Object getDOOCSParameter(String parameter) {
        if (parameter.equalsIgnoreCase("name")) {
            return getName();
        } else if (parameter.equalsIgnoreCase("adr")) {
            return doocsAddress;
        } else if (parameter.equalsIgnoreCase("index")) {
            return doocsIndex;
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            return doocsToolTipText;
        } else if (parameter.equalsIgnoreCase("layer")) {
            return doocsLayer;
        } else if (parameter.equalsIgnoreCase("scale")) {
            return doocsScale;
        } else if (parameter.equalsIgnoreCase("bounds")) {
            // Bounds come back in the same string form that getDOOCSXmlStructure writes.
            return DOOCSParameter.getDoocsBounds(getBounds());
        } else if (parameter.equalsIgnoreCase("runMode")) {
            return runMode;
        }
        return null;
    }

    @Override
    public void addDOOCSMouseListener(MouseInputListener ml) {
        // One listener is added for both clicks and drags.
        addMouseListener(ml);
        addMouseMotionListener(ml);
    }

    @Override
    public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) {
        // A text field has no direction, so flipping and rotating add no property changes and
        // return the list as given.
        return change;
    }

    @Override
    public ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    public ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    public ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Nothing is held open between calls: each read and write makes its own get or set on eq.
     */
    @Override
    public void reconnect() {
    }

    @Override
    public void dispose() {
        // Frees the EqCall shared by reads and writes; any read or write after this would use the
        // freed call.
        eq.free();
    }
}
