/*
 * A choice of items. With the function "Device Data" it shows the item whose value the address
 * holds, and in run mode choosing an item writes its value to the address. An item's value is
 * given in the list "values" at its position; without one it is the item's index for a number
 * address and the item's text for a text address.
 */
package JalveZo;

import editor.jddd;

import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicComboPopup;

import ttf.doocs.clnt.EqData;

public class DOOCSComboBox extends JComboBox<String> implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSComboBox",
            "name", jddd.ParameterTypes.STRING, "",
            "adr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "function", jddd.ParameterTypes.CHOICE, "Device Data",
            "items", jddd.ParameterTypes.STRING, "",
            "values", jddd.ParameterTypes.STRING, "",
            "foreground", jddd.ParameterTypes.COLOR, "0,0,0",
            "font", jddd.ParameterTypes.FONT, "Dialog,1,12");
    /** Set while the items are filled in. */
    private boolean updating = false;

    public DOOCSComboBox() {
        params.applyAll();
        addActionListener(e -> chosen());
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                markSelected(DOOCSComboBox.this);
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

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        return parameter.equalsIgnoreCase("function") ? new String[] {"Device Data", "None"} : null;
    }

    @Override
    public void parameterChanged(String name, String value) {
        if (name.equals("items")) {
            updating = true;
            removeAllItems();
            for (String item : value.split(",")) {
                if (item.trim().length() > 0) {
                    addItem(item.trim());
                }
            }
            updating = false;
        }
    }

    public String getDoocsFunction() {
        return params.get("function");
    }

    /** The value of item i. */
    private String valueOf(int i, boolean text) {
        String[] values = params.get("values").split(",");
        if (params.get("values").length() > 0 && i < values.length) {
            return values[i].trim();
        }
        return text ? getItemAt(i) : Integer.toString(i);
    }

    private static boolean isText(EqData data) {
        return data.type() == 3 || data.type() == 5 || data.type() == 7;
    }

    /** Item i stands for the value of the data. */
    private boolean holds(int i, EqData data) {
        String v = valueOf(i, isText(data));
        try {
            return v.equals(data.get_string().trim()) || (!isText(data) && Double.parseDouble(v) == data.get_double());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void dataChanged(EqData data) {
        if (data.error() != 0 || !getDoocsFunction().equalsIgnoreCase("Device Data")) {
            return;
        }
        for (int i = 0; i < getItemCount(); i++) {
            if (holds(i, data)) {
                if (getSelectedIndex() != i) {
                    setSelectedIndex(i);
                }
                return;
            }
        }
    }

    /** An item was chosen: its value is written unless the address holds it already. */
    private void chosen() {
        if (updating || !isRunMode() || getSelectedIndex() < 0 || !getDoocsFunction().equalsIgnoreCase("Device Data")) {
            return;
        }
        EqData now = params.peek();
        if (now == null || (now.error() == 0 && holds(getSelectedIndex(), now))) {
            return;
        }
        String error = params.write(valueOf(getSelectedIndex(), isText(now)));
        if (error != null) {
            ShowException.show(null, "DOOCSComboBox", error);
        }
    }

    /** The list popup of the box, sized to show the items as it opens below the box. */
    public JPopupMenu getPopupMenu() {
        return listPopup(this);
    }

    /** A click that opens the box marks its item in the list, as the list shows when it opens. */
    static void markSelected(JComboBox<?> box) {
        if (box.getUI().getAccessibleChild(box, 0) instanceof BasicComboPopup) {
            javax.swing.JList<?> list = ((BasicComboPopup) box.getUI().getAccessibleChild(box, 0)).getList();
            list.setSelectedIndex(box.getSelectedIndex());
            list.ensureIndexIsVisible(Math.max(0, box.getSelectedIndex()));
        }
    }

    static JPopupMenu listPopup(JComboBox<?> box) {
        if (!(box.getUI().getAccessibleChild(box, 0) instanceof BasicComboPopup)) {
            return null;
        }
        BasicComboPopup popup = (BasicComboPopup) box.getUI().getAccessibleChild(box, 0);
        int rows = Math.max(1, Math.min(box.getMaximumRowCount(), box.getItemCount()));
        java.awt.Insets in = popup.getInsets();
        popup.setPopupSize(Math.max(box.getWidth(), popup.getList().getPreferredSize().width + 20),
                rows * Math.max(1, popup.getList().getFixedCellHeight() > 0 ? popup.getList().getFixedCellHeight()
                        : popup.getList().getCellBounds(0, 0) == null ? 16 : popup.getList().getCellBounds(0, 0).height) + in.top + in.bottom);
        popup.setSize(popup.getPreferredSize());
        return popup;
    }
}
