/*
 * A row or column of radio buttons, one for each item, of which the one whose value the address
 * holds is selected; in run mode selecting one writes its value to the address. Values as in
 * DOOCSComboBox: the list "values", else the index (the item's text for a text address).
 */
package JalveZo;

import editor.jddd;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ttf.doocs.clnt.EqData;

/**
 * The panel is itself the ActionListener of every button it creates.
 */
public class DOOCSRadioButtons extends JPanel implements DOOCSParameterComponent, ActionListener {

    /**
     * Each parameter is given as a name, type and default triple. With the default "items" of "",
     * no buttons are built.
     */
    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSRadioButtons",
            "name", jddd.ParameterTypes.STRING, "",
            "adr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "items", jddd.ParameterTypes.STRING, "",
            "values", jddd.ParameterTypes.STRING, "",
            "orientation", jddd.ParameterTypes.CHOICE, "VERTICAL",
            "foreground", jddd.ParameterTypes.COLOR, "0,0,0",
            "font", jddd.ParameterTypes.FONT, "Dialog,1,12");
    /**
     * A new group is made on each rebuild, so removed buttons do not stay linked to the new ones.
     */
    private ButtonGroup group = new ButtonGroup();

    public DOOCSRadioButtons() {
        setOpaque(false);
        // applyAll leads to parameterChanged, which builds the buttons from the current items.
        params.applyAll();
    }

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
        // Only "orientation" has a fixed list of choices.
        return parameter.equalsIgnoreCase("orientation") ? new String[] {"VERTICAL", "HORIZONTAL"} : null;
    }

    @Override
    public void parameterChanged(String name, String value) {
        // Any of these four parameters rebuilds every button. Each button copies the panel's
        // current font and foreground.
        if (name.equals("items") || name.equals("orientation") || name.equals("font") || name.equals("foreground")) {
            removeAll();
            group = new ButtonGroup();
            // For example, "On, Off,,Auto" gives the three buttons On, Off and Auto. Empty items
            // are skipped, so button index i counts only non-empty items.
            String[] items = params.get("items").split(",");
            // GridLayout(1, 0) puts the buttons in one row; GridLayout(0, 1) puts them in one
            // column.
            setLayout(params.get("orientation").equalsIgnoreCase("HORIZONTAL") ? new GridLayout(1, 0) : new GridLayout(0, 1));
            for (String item : items) {
                if (item.trim().length() > 0) {
                    JRadioButton rb = new JRadioButton(item.trim());
                    rb.setOpaque(false);
                    rb.setFont(getFont());
                    rb.setForeground(getForeground());
                    rb.addActionListener(this);
                    group.add(rb);
                    add(rb);
                }
            }
            // New children need a layout pass before they appear.
            revalidate();
        }
    }

    /**
     * With values "10,20" and three buttons, button 0 gives "10". Button 2 falls back to its own
     * text when the address is text, otherwise to "2".
     */
    private String valueOf(int i, boolean text) {
        String[] values = params.get("values").split(",");
        // "".split(",") still yields one empty element, so the length check stops an empty
        // "values" from mapping button 0 to "".
        if (params.get("values").length() > 0 && i < values.length) {
            return values[i].trim();
        }
        return text ? ((JRadioButton) getComponent(i)).getText() : Integer.toString(i);
    }

    private static boolean isText(EqData data) {
        // Type codes 3, 5 and 7 are the ones this class treats as text.
        return data.type() == 3 || data.type() == 5 || data.type() == 7;
    }

    @Override
    public void dataChanged(EqData data) {
        // An error reading leaves the current selection as it is.
        if (data.error() != 0) {
            return;
        }
        // Cleared first, so when nothing matches no button stays selected.
        group.clearSelection();
        for (int i = 0; i < getComponentCount(); i++) {
            String v = valueOf(i, isText(data));
            // Text is compared first, then numbers. For example, v = "1.0" against a numeric
            // reading of 1 is selected, because 1.0 == 1.0.
            boolean same = v.equals(data.get_string().trim());
            try {
                same = same || (!isText(data) && Double.parseDouble(v) == data.get_double());
            } catch (NumberFormatException e) {
                // a text value never equals a number
            }
            if (same) {
                ((JRadioButton) getComponent(i)).setSelected(true);
                // Only the first matching button is selected.
                return;
            }
        }
    }

    /** A button was selected: its value goes to the address. */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Finds the index of the clicked button. Outside run mode a click only changes the
        // selection and writes nothing.
        Component[] buttons = getComponents();
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == e.getSource() && isRunMode()) {
                // The type of the last reading decides whether a button's text or its index is the
                // fallback value.
                String error = params.write(valueOf(i, isText(params.data)));
                if (error != null) {
                    // A non-null result from write is taken as an error message and passed to
                    // ShowException.
                    ShowException.show(null, "DOOCSRadioButtons", error);
                }
            }
        }
    }
}
