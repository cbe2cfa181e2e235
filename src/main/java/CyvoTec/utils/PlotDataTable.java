/*
 * Table of a plot's channels, one row each: address, line style, marks and interpretation. The
 * last three are edited with the matching combo boxes; an edit is handed to the relay with the
 * row, the column name and the combo box, since the channel setters are reachable only from the
 * plot's own package.
 */
package CyvoTec.utils;

import CyvoTec.DOOCSChannel;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class PlotDataTable extends JTable {

    /** Takes an edit: row (channel index), column name ("Style", "Marks", "interpretation"), combo box. */
    public interface Relay {
        void set(int row, String parameter, Object comboBox);
    }

    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Channel", "Style", "Marks", "interpretation"}, 0) {
        @Override
        public boolean isCellEditable(int row, int col) {
            return col > 0;
        }
    };
    private final JComboBox<?>[] boxes = {null, new StyleComboBox(), new MarksComboBox(), new InterpretationComboBox()};

    public PlotDataTable(Relay relay) {
        setModel(model);
        for (int c = 1; c < 4; c++) {
            final int col = c;
            final JComboBox<?> box = boxes[c];
            getColumnModel().getColumn(c).setCellEditor(new DefaultCellEditor(box) {
                @Override
                public boolean stopCellEditing() {
                    int row = getEditingRow();
                    boolean done = super.stopCellEditing();
                    if (done && row >= 0) {
                        relay.set(row, model.getColumnName(col), box);
                    }
                    return done;
                }
            });
        }
    }

    /** Shows channel ch in row row, adding rows as needed. */
    public void setRow(int row, DOOCSChannel ch) {
        while (model.getRowCount() <= row) {
            model.addRow(new Object[4]);
        }
        model.setValueAt(ch.doocsAdr, row, 0);
        model.setValueAt(ch.lineStyle, row, 1);
        model.setValueAt(ch.marks, row, 2);
        model.setValueAt(ch.interpretation, row, 3);
    }
}
