/*
 * Turns a vector of run, file-deletion or index entries into a fixed grid of cell values for a
 * Swing table, choosing the row layout from the runtime class of the first element. The
 * constructor does all the work once: it takes column names from the caller's headers, then fills
 * one row per entry. Afterwards the grid changes only through setValueAt. The getters simply read
 * the grid. When the input is empty or of an unsupported type, the single placeholder row stays in
 * place, so the table never has zero rows.
 */
package daq;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class VSModel extends AbstractTableModel {
    /**
     * When true, setValueAt prints each change and then dumps the whole grid to standard output.
     */
    private boolean DEBUG = false;
    private boolean editable = false;
    private int def_row = 0;
    /**
     * The time pattern starts with a space, so joining the two formatted parts gives a stamp
     * shaped like "yyyy/MM/dd HH:mm:ss".
     */
    String dateformat = "yyyy/MM/dd";
    String timeformat = " HH:mm:ss";
    int cycles_to_wait = 0;
    SimpleDateFormat dateFormatter =
            new SimpleDateFormat(dateformat);
    SimpleDateFormat timeFormatter =
            new SimpleDateFormat(timeformat);
    private Vector vec;

    private String[] columnNames = {"Run",
            "Type",
            "Start",
            "End",
            "Exp",
            "Stream",
            "Files",
            "Fids",
    };

    /**
     * This placeholder row survives whenever the constructor returns early, for a null or empty
     * vector or an unsupported entry class. That keeps row 0 present for getColumnClass.
     */
    private Object[][] data = {
            {"111",
                    "REAL",
                    "Today",
                    "Tomorrow",
                    "GMD_DATA",
                    "gmd_data",
                    "10",
                    "1",
            }

    };
    /**
     * Replaced by the constructor's longV only when a supported entry type is found and longV is
     * non-null; otherwise these defaults remain.
     */
    public Object[] longValues = {"111", "1000 ",
            Boolean.FALSE,
            Boolean.FALSE,
            "..."};

    public VSModel(Vector v, String[][] headers, Object[] longV, int det) {
        Vector<String> runlist = new Vector<String>();
        vec = v;

        // Only the first string of each header row is used. The header count sets the row width,
        // but every branch below writes cells 0 to 7, so the caller must pass at least eight
        // headers.
        if (headers != null) {
            columnNames = new String[headers.length];
            for (int i = 0; i < columnNames.length; i++)
                columnNames[i] = headers[i][0];
        }
        if (v == null || v.size() == 0) {
            return;
        }

        // The layout is picked by a substring match on the first element's class name, and every
        // later element is cast to that same class. A vector holding mixed types fails with a
        // ClassCastException.
        if (v.elementAt(0).getClass().getName().contains("RunCtlEntry")) {
            if (longV != null) {
                longValues = longV;
            }
            data = new Object[v.size()][columnNames.length];
            for (int i = 0; i < v.size(); i++) {
                String exp = ((RunCtlEntry) v.elementAt(i)).get_exp();
                Integer run = ((RunCtlEntry) v.elementAt(i)).get_run();
                String stream = ((RunCtlEntry) v.elementAt(i)).get_stream();
                Integer year = ((RunCtlEntry) v.elementAt(i)).get_year();
                String type = ((RunCtlEntry) v.elementAt(i)).get_type_str();
                Integer files = ((RunCtlEntry) v.elementAt(i)).get_files();
                Integer fid = ((RunCtlEntry) v.elementAt(i)).get_fid();
                Long start = ((RunCtlEntry) v.elementAt(i)).get_start();
                Long end = ((RunCtlEntry) v.elementAt(i)).get_end();
                data[i][0] = run;
                data[i][1] = type;
                // start/end are in seconds
                String st = new String(dateFormatter.format(new Date(start.longValue() * 1000)) +
                        timeFormatter.format(new Date(start.longValue() * 1000)));
                data[i][2] = st;
                String en = new String(dateFormatter.format(new Date(end.longValue() * 1000)) +
                        timeFormatter.format(new Date(end.longValue() * 1000)));
                data[i][3] = en;
                data[i][4] = exp;
                data[i][5] = stream;
                data[i][6] = files;
                data[i][7] = fid;
            }
        } else if (v.elementAt(0).getClass().getName().contains("DccpCtlEntry")) {
            if (longV != null) {
                longValues = longV;
            }
            data = new Object[v.size()][columnNames.length];
            for (int i = 0; i < v.size(); i++) {
                String exp = ((DccpCtlEntry) v.elementAt(i)).get_exp();
                Integer run = ((DccpCtlEntry) v.elementAt(i)).get_run();
                String stream = ((DccpCtlEntry) v.elementAt(i)).get_stream();
                Integer year = ((DccpCtlEntry) v.elementAt(i)).get_year();
                String type = ((DccpCtlEntry) v.elementAt(i)).get_type_str();
                Integer files = ((DccpCtlEntry) v.elementAt(i)).get_files();
                Integer fid = ((DccpCtlEntry) v.elementAt(i)).get_fid();
                Long removed = ((DccpCtlEntry) v.elementAt(i)).get_removed();
                data[i][0] = run;
                data[i][1] = type;
                data[i][2] = year;
                data[i][3] = removed;
                data[i][4] = exp;
                data[i][5] = stream;
                data[i][6] = files;
                data[i][7] = fid;
            }
        } else if (v.elementAt(0).getClass().getName().contains("IndexCtlEntry")) {
            if (longV != null) {
                longValues = longV;
            }
            data = new Object[v.size()][columnNames.length];
            for (int i = 0; i < v.size(); i++) {
                Integer fevent = ((IndexCtlEntry) v.elementAt(i)).event_first;
                Integer levent = ((IndexCtlEntry) v.elementAt(i)).event_last;
                Integer run = ((IndexCtlEntry) v.elementAt(i)).get_run();
                Integer filen = ((IndexCtlEntry) v.elementAt(i)).get_filen();
                Integer events = ((IndexCtlEntry) v.elementAt(i)).events;
                Long tfile = ((IndexCtlEntry) v.elementAt(i)).tfile;
                Long tfirst = ((IndexCtlEntry) v.elementAt(i)).evfirst;
                Long tlast = ((IndexCtlEntry) v.elementAt(i)).evlast;
                data[i][0] = filen;
                data[i][1] = run;
                data[i][2] = events;
                data[i][3] = tfile;
                data[i][4] = fevent;
                data[i][5] = levent;
                data[i][6] = tfirst;
                data[i][7] = tlast;
            }
        } else {
            // Logs the class name and leaves the placeholder row and default longValues in place.
            System.out.println("VSModel: unsupported class type" + v.elementAt(0).getClass().getName());
            return;
        }
    }

    /**
     * def_row is never assigned anywhere in this class, so this always returns 0.
     */
    public int get_default() {
        return def_row;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return data.length;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public Object getValueAt(int row, int col) {
        return data[row][col];
    }

    /*
     * JTable uses this method to determine the default renderer/
     * editor for each cell.
     */
    public Class getColumnClass(int c) {
        // The class of a whole column is taken from its row-0 value. For a run-entry table the run
        // column reports Integer, and for the placeholder row every column reports String.
        return getValueAt(0, c).getClass();
    }

    /**
     * Even with editing enabled, isCellEditable keeps column 0 read-only.
     */
    public void set_editable(boolean ed) {
        editable = ed;
    }

    /*
     * Don't need to implement this method unless your table's
     * editable.
     */
    public boolean isCellEditable(int row, int col) {
        //Note that the data/cell address is constant,
        //no matter where the cell appears onscreen.
        if ((editable) && (col > 0))
            return true;
        else
            return false;
    }

    /*
     * Don't need to implement this method unless your table's
     * data can change.
     */
    public void setValueAt(Object value, int row, int col) {
        if (DEBUG) {
            System.out.println("Setting value at " + row + ","
                    + col + " to "
                    + value + " (an instance of "
                    + value.getClass() + ")");
        }

        // The value is stored without any type check, so it may differ from the class
        // getColumnClass reports for that column.
        data[row][col] = value;
        // Notifies table listeners so that attached views redraw just this cell.
        fireTableCellUpdated(row, col);

        if (DEBUG) {
            System.out.println("New value of data:");
            printDebugData();
        }
    }

    /**
     * Prints every row of the grid, one line per row, followed by a separator line.
     */
    private void printDebugData() {
        int numRows = getRowCount();
        int numCols = getColumnCount();

        for (int i = 0; i < numRows; i++) {
            System.out.print("    row " + i + ":");
            for (int j = 0; j < numCols; j++) {
                System.out.print("  " + data[i][j]);
            }
            System.out.println();
        }
        System.out.println("--------------------------");
    }
}
