/*
 * A table of the values of its address, one row per element (one row for a single value), with
 * the element's index beside it. In run mode a value cell can be edited: the new text is written
 * to that element of the address. A right click on the table offers to read the values again.
 */
package JalveZo;

import editor.jddd;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import ttf.doocs.clnt.EqData;

public class DOOCSTable extends JScrollPane implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSTable",
            "name", jddd.ParameterTypes.STRING, "",
            "adr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "header", jddd.ParameterTypes.STRING, "Index,Value",
            "font", jddd.ParameterTypes.FONT, "Dialog,0,12");
    public DefaultTableModel myModel = new DefaultTableModel(0, 2) {
        @Override
        public boolean isCellEditable(int row, int col) {
            return col == 1 && isRunMode();
        }
    };
    public JTable propertiesTable = new JTable(myModel);
    /** The popup opened by the last right click, until it closes. */
    public JPopupMenu popup = null;

    public DOOCSTable() {
        setViewportView(propertiesTable);
        setColumnHeaderView(propertiesTable.getTableHeader());
        params.applyAll();
        myModel.addTableModelListener(e -> {
            if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == 1 && e.getFirstRow() >= 0
                    && e.getFirstRow() < myModel.getRowCount() && !String.valueOf(myModel.getValueAt(e.getFirstRow(), 1)).equals(shown(params.data, e.getFirstRow()))) {
                changed(e.getFirstRow());
            }
        });
        propertiesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isRunMode() && (e.getButton() == MouseEvent.BUTTON3 || e.isPopupTrigger())) {
                    openPopup(e.getX(), e.getY());
                }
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
    public void parameterChanged(String name, String value) {
        if (name.equals("header")) {
            myModel.setColumnIdentifiers(value.split(",", 2));
        } else if (name.equals("font")) {
            propertiesTable.setFont(getFont());
        }
    }

    private void openPopup(int x, int y) {
        popup = new JPopupMenu();
        JMenuItem refresh = new JMenuItem("Refresh");
        refresh.addActionListener(e -> params.read());
        popup.add(refresh);
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                popup = null;
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        if (propertiesTable.isShowing()) {
            popup.show(propertiesTable, x, y);
        }
    }

    /** The popup of the last right click while it is open, else null. */
    public JPopupMenu getVisiblePopup() {
        return popup;
    }

    @Override
    public void dataChanged(EqData data) {
        if (propertiesTable.isEditing()) {
            return;
        }
        int n = data.error() != 0 ? 1 : Math.max(1, data.array_length());
        myModel.setRowCount(n);
        for (int i = 0; i < n; i++) {
            myModel.setValueAt(i, i, 0);
            myModel.setValueAt(shown(data, i), i, 1);
        }
    }

    /** The text of row i: the element, the single value or the error. */
    private static String shown(EqData data, int i) {
        return data.error() != 0 || data.array_length() == 0 ? data.get_string() : data.get_string(i);
    }

    /** The value of a row was edited: the element is written. */
    private void changed(int row) {
        String text = String.valueOf(myModel.getValueAt(row, 1));
        EqData data = params.read();
        if (data == null || data.error() != 0) {
            return;
        }
        try {
            if (data.array_length() > 0) {
                data.set_from_string(text, row);
            } else {
                data.set_from_string(text);
            }
        } catch (RuntimeException e) {
            params.read();
            ShowException.show(null, "DOOCSTable", "wrong value " + text);
            return;
        }
        String error = params.write(data);
        if (error != null) {
            ShowException.show(null, "DOOCSTable", error);
        }
    }
}
