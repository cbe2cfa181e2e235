/*
 * Edits a value cell of a DOOCSPropertiesTable in a DOOCSTextField bound to the row's address
 * (the table's path and the row's property name). Enter writes the text to the address, as the
 * panel's user, and ends the edit.
 */
package JalveZo;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class DOOCSPropertiesTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    /** The editor field; its action writes, with the user name as command. */
    public final DOOCSTextField component = new DOOCSTextField();
    private final DOOCSPropertiesTable table;
    /** "FAC/DEV/LOC/", set by each fill. */
    private String path = null;

    public DOOCSPropertiesTableCellEditor(DOOCSPropertiesTable table) {
        this.table = table;
        // no address of its own, so the panel's addresses pass it by and the edited row's stays
        component.setDoocsAddress(null);
        // after the field's own listener has written the value (Swing calls the newest listener first)
        component.addActionListener(e -> javax.swing.SwingUtilities.invokeLater(this::stopCellEditing));
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The field for the row: its address, its text (the cell's value when value is null). */
    @Override
    public Component getTableCellEditorComponent(JTable jtable, Object value, boolean isSelected, int row, int column) {
        String prop = String.valueOf(table.myModel.getValueAt(row, 0));
        prop = prop.substring(prop.indexOf('>') + 1);
        if (prop.contains("<")) {
            prop = prop.substring(0, prop.indexOf('<'));
        }
        component.setFullDoocsAddress(path + prop);
        Object text = value != null ? value : table.myModel.getValueAt(row, 1);
        component.setText(text == null ? "" : text.toString());
        component.setActionCommand(DOOCSParameter.getUser(table));
        component.setRunMode(table.isRunMode());
        return component;
    }

    @Override
    public Object getCellEditorValue() {
        return component.getText();
    }
}
