/*
 * Shows every property of one DOOCS device as a table of path, value and an optional type icon
 * inside a scroll pane. Turning run mode on starts a fill thread. That thread splits the full
 * address into a device path, lists the property names under it, and optionally sorts, filters and
 * regex-matches them. It then reads each value synchronously and writes one row per property. When
 * the fill finishes it starts the periodic update loop in run, but only if an update time is set.
 * The fill thread, the update thread and the Swing selection handler all share the table model,
 * m_path, dataType and the stop flag. restart turns run mode off, waits for the fill and update
 * threads to end and then fills again.
 */
package JalveZo;

import CyvoTec.CyvoTecWindow;

import de.desy.tine.accesslayer.ChannelFactory;

import editor.jddd;
import editor.undo.SetProperty;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import runtime.jddd_run;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

import xmlparser.DOOCSParser;

public class DOOCSPropertiesTable extends JScrollPane implements Runnable, DOOCSComponent {

    /**
     * Created by startThreads only when doocsUpdateTime is above zero, and runs this object's run
     * loop.
     */
    private transient Thread updateThread;
    /**
     * Polled by both the fill loop and the update loop, which exit at their next check once it is
     * true. stopThreads sets it and setRunMode(true) clears it before a new fill thread starts.
     */
    private boolean stop = false;
    /**
     * Added in startThreads and removed in stopThreads, so dragging a row out of the table works
     * only after a successful fill.
     */
    private final MouseMotionAdapter listenerDrag;
    /**
     * The configured "adr" parameter as stored. The fill thread parses fullDoocsAddress instead,
     * which is set through setFullDoocsAddress.
     */
    private String doocsAddress = null;
    private String fullDoocsAddress = null;
    /**
     * Passed through DOOCSParameter.replaceDollar before each fill. A resolved filter of null or
     * at most one character disables regex filtering.
     */
    private String doocsRegexFilter = null;
    private boolean doocsShowDescription = false;
    private boolean doocsShowDataType = false;
    /**
     * Holds one type name per filled row, in row order, and only while showDataType is on. The
     * renderer uses it as the tooltip of the icon column, and each fill clears it.
     */
    protected List<String> dataType = new ArrayList<>();
    /**
     * These icons stay null until setDoocsShowDataType(true) loads them all.
     */
    private ImageIcon iiStringIcon;
    private ImageIcon iiIntIcon;
    private ImageIcon iiFloatIcon;
    private ImageIcon iiBoolIcon;
    private ImageIcon iiFISIcon;
    private ImageIcon iiIFFFIcon;
    private ImageIcon iiIIIIIcon;
    private ImageIcon iiTDSIcon;
    private ImageIcon iiTTIIIcon;
    private ImageIcon iiUSTRIcon;
    private ImageIcon iiXYIcon;
    private ImageIcon iiXYTIcon;
    private ImageIcon iiYTIcon;
    private ImageIcon iiSPECTRUMIcon;
    private ImageIcon iiPropertyIcon;
    private ImageIcon iiA_USTRIcon;
    private ImageIcon iiA_FISIcon;
    private ImageIcon iiA_IntIcon;
    private ImageIcon iiA_FloatIcon;
    private ImageIcon iiA_TDSIcon;
    private ImageIcon iiA_TDSiIcon;
    private ImageIcon iiA_ByteIcon;
    private ImageIcon iiA_XYIcon;
    private boolean doocsSorted = false;
    private boolean doocsFiltered = false;
    private String doocsToolTipText = null;
    /**
     * The update period in seconds. Zero means no update thread is started, and the setter raises
     * any other value below one to 1.0.
     */
    private float doocsUpdateTime = 0.0f;
    /**
     * Column 0 holds the property name wrapped in html tags, column 1 the value text, and column
     * 2, when present, the type icon.
     */
    public DefaultTableModel myModel;
    public JTable propertiesTable;
    private boolean doocsScale = true;
    private String doocsLayer = "NONE";
    private boolean doocsRunMode = false;
    private Rectangle m_initialBounds;
    /**
     * The "facility/device/location/" prefix, including its trailing slash, that the fill thread
     * cuts from the full address. Every row's property name is appended to it to form a readable
     * address.
     */
    private String m_path = null;
    /**
     * Edits the value column. The fill thread hands it m_path so edits can address the selected
     * property.
     */
    public final DOOCSPropertiesTableCellEditor myCellEditor;
    /**
     * Holds the background that each fill restores after a previous error painted the table red.
     */
    private Color doocsBgColor = null;
    /**
     * Stays null until the headerBgColor parameter is set. The fill thread writes it back to the
     * header when filling ends.
     */
    private Color doocsHeaderBgColor = null;
    private Color doocsHeaderTextColor = null;
    private Thread fillThread;
    /**
     * Shared by the fill thread and selectionChanged and freed in dispose. The update loop in run
     * uses an EqCall of its own.
     */
    private EqCall ec = new EqCall();

    /**
     * Builds the model, the table, the editor, the selection handler and the drag listener. No
     * DOOCS call is made here; reading starts only with setRunMode(true).
     */
    @SuppressWarnings("serial")
    public DOOCSPropertiesTable() {

        doocsBgColor = this.getBackground();

        // The path and icon columns are read-only, so only the value column reaches myCellEditor.
        myModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                if (column == 0 || column == 2) {
                    return false;
                }
                return true;
            }

            @Override
            public void setValueAt(Object aValue, int row, int column) {
                // Writes to rows beyond the current data are dropped silently. The background
                // threads keep writing rows while setRunMode(false) may set the row count to zero
                // on another thread.
                if (row >= dataVector.size()) {
                    return;
                }
                super.setValueAt(aValue, row, column);
            }
        };
        // Only two columns exist at first; setDoocsShowDataType adds the "type" column.
        myModel.addColumn("Path");
        myModel.addColumn("Value");

        this.propertiesTable = new JTable(myModel) {
            @Override
            public Class getColumnClass(int column) {
                // Declaring column 2 as ImageIcon makes the default renderer draw the stored icons
                // as images.
                if (column == 2) {
                    return ImageIcon.class;
                }
                return String.class;
            }

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
                // Every cell's tooltip is set to its full content, so the tooltip of the path
                // column shows the html-wrapped name. The icon column shows the type name from
                // dataType.
                Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    if (vColIndex < 2) {
                        // The row index is re-checked against the model because background threads
                        // can shrink it between layout and painting.
                        if (rowIndex < myModel.getRowCount()) {
                            jc.setToolTipText((String) myModel.getValueAt(rowIndex, vColIndex));
                        }
                    } else if (rowIndex < dataType.size()) {
                        jc.setToolTipText(dataType.get(rowIndex));
                    }
                }
                return c;
            }
        };

        this.myCellEditor = new DOOCSPropertiesTableCellEditor(this);
        // The custom editor is bound to the value column only.
        propertiesTable.getColumnModel().getColumn(1).setCellEditor(this.myCellEditor);

        propertiesTable.setBackground(doocsHeaderBgColor);

        propertiesTable.setFont(new Font("Arial", Font.BOLD, 12));

        propertiesTable.setColumnSelectionAllowed(false);

        propertiesTable.setRowSelectionAllowed(true);
        propertiesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Adjusting events and events raised while the fill thread is still alive are ignored.
        // This keeps programmatic selection during a fill from opening viewers or changing the
        // parent's address.
        propertiesTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !fillThread.isAlive()) {
                selectionChanged();
            }
        });

        setViewportView(propertiesTable);
        // The default size is 250 by 150 pixels until bounds are set from the bounds parameter.
        setPreferredSize(new Dimension(250, 150));
        setSize(new Dimension(250, 150));
        // setDragString exports through this handler as a COPY drag.
        setTransferHandler(new StringTransferHandler());
        // Turns any mouse drag over the table into a drag of this component. It is active only
        // while startThreads has attached it.
        this.listenerDrag = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                DOOCSPropertiesTable.this.setDragString(e);
            }
        };
    }

    /**
     * Reads the property name from the selected row and appends it to m_path to form the address.
     * If the path column is selected, it reads the value once to learn its type code and opens the
     * viewer chosen for that code. In both cases it then passes the address to the parent layered
     * pane.
     */
    private void selectionChanged() {

        String prop;
        int x = propertiesTable.getSelectedRow();
        int y = propertiesTable.getSelectedColumn();
        // The method returns with no selection, with a stale index after the rows shrank, or with
        // an empty path cell.
        if (x < 0) {
            return;
        }
        if (myModel.getRowCount() <= x) {
            return;
        }

        if (myModel.getValueAt(x, 0) == null) {
            return;
        }
        prop = myModel.getValueAt(x, 0).toString();
        // The name is the text between the first '>' and the next '<'. For example,
        // "<html>VOLT<font color=\"gray\"> Volts</font></html>" gives "VOLT". The "ERROR:" row has
        // no '<' and is ignored.
        prop = prop.substring(prop.indexOf('>') + 1);
        if (!prop.contains("<")) {
            return; // no path in the first column
        }
        prop = prop.substring(0, prop.indexOf('<'));

        EqAdr ea = new EqAdr(m_path + prop);
        if (y == 0) {
            EqData ed = new EqData();
            EqData valueData = new EqData();
            // Synchronous mode is switched on only around the call so that get blocks until a
            // value or error arrives. It is set back to false at once so the shared factory is not
            // left in that mode.
            ChannelFactory.getInstance().setUseSynchronousGetValue(true);
            this.ec.get(ea, ed, valueData);
            ChannelFactory.getInstance().setUseSynchronousGetValue(false);

            // The viewer depends only on the type code. Codes not listed below, and any failed
            // read, open nothing.
            if (valueData.error() == 0) {
                switch (valueData.type()) {
                    case 1:
                    case 26:
                    case 25:
                    case 29:
                    case 28:
                    case 27:
                    case 2:
                    case 6:
                    case 4:
                        // Without a display no dialog is built. A dialog that reports it could not
                        // be filled is disposed instead of shown.
                        if (!GraphicsEnvironment.isHeadless()) {
                            DOOCSValueDialog vdialog = new DOOCSValueDialog(ea.show_adr());
                            if (vdialog.isFilled()) {
                                vdialog.showDialog(this);
                            } else {
                                vdialog.dispose();
                            }
                        }
                        break;

                    case 110:
                    case 114:
                    case 19:
                    case 118:
                    case 100:
                    case 113:
                    case 105:
                    case 117:
                    case 116:
                    case 24:
                    case 111:
                        // These codes open a spectrum plot window for the address.
                        CyvoTecWindow.showSpectum(ea.show_adr(), this);
                        break;

                    case 106:
                    case 22:
                        // These codes open a camera image window.
                        DOOCSCameraImageWindow.showImage(ea.show_adr(), this);
                        break;

                    case 101:
                    case 1003:
                    case 1020:
                    case 1019:
                    case 1018:
                    case 1017:
                    case 1004:
                    case 1002:
                    case 1001:
                    case 1014:
                    case 1000:
                        // a .HIST property with matching .BITNAMES is shown as status register history
                        if (prop.endsWith(".HIST")) {
                            // A matching BITNAMES property is probed by reading it; for example,
                            // "X.HIST" is read as "X.BITNAMES". valueData is re-initialised before
                            // reuse, and only a successful read selects the status register view.
                            EqAdr eaBit = new EqAdr(m_path + prop.replace(".HIST", ".BITNAMES"));
                            valueData.init();
                            ChannelFactory.getInstance().setUseSynchronousGetValue(true);
                            this.ec.get(eaBit, ed, valueData);
                            ChannelFactory.getInstance().setUseSynchronousGetValue(false);
                            if (valueData.error() == 0) {
                                CyvoTecWindow.showStatusRegisterHist(ea.show_adr(), this);
                            } else {
                                CyvoTecWindow.showHist(ea.show_adr(), this);
                            }
                        } else {
                            CyvoTecWindow.showHist(ea.show_adr(), this);
                        }
                        break;
                    case 102:
                        CyvoTecWindow.showXY(ea.show_adr(), this);
                        break;
                    case 1005:
                        // Code 1005 opens the HistInfo panel from the jar, with the address as
                        // argument.
                        jddd_run.startPanel("xmlFiles/HistInfo.xml", ea.show_adr(), "jar");
                        break;
                    default:
                        break;
                }
            }
            // Both data objects are freed after each click whether or not the read worked.
            ed.free();
            valueData.free();
        }
        // This call runs for a click in any column, so selecting a value cell also changes the
        // parent's address.
        updateLayeredPane(ea.toString());
    }

    private void setDragString(MouseEvent e) {
        // The drag is exported as a COPY of this component's transfer data.
        TransferHandler tr = this.getTransferHandler();
        tr.exportAsDrag(this, e, TransferHandler.COPY);
    }

    /**
     * Raises the flag, wakes the update loop from its sleep and removes the drag listener. The
     * threads end on their next check.
     */
    public void stopThreads() {
        stop = true;
        if (updateThread != null) updateThread.interrupt();
        this.propertiesTable.removeMouseMotionListener(listenerDrag);
    }

    /**
     * Called at the end of a fill that was not stopped. Without a positive update time, values are
     * read once and never refreshed.
     */
    public void startThreads() {
        this.propertiesTable.addMouseMotionListener(listenerDrag);
        if (this.doocsUpdateTime > 0.0f) {
            updateThread = new Thread(this);
            updateThread.setName("update PropertiesTable");
            updateThread.start();
        }
    }

    /**
     * Accepts a dropped address only if it is valid and the mouse is within one row height of this
     * pane's top. Run mode is turned off, DOOCSParser.inherit is run on the parent layered pane,
     * and restart fills again in run mode once the old fill and update threads have ended.
     */
    @Override
    public void setDnDText(String address) {

        if (EqAdr.isValidAdr(address) && this.getMousePosition().y < this.propertiesTable.getRowHeight()) {
            this.doocsAddress = address;
            this.setRunMode(false);
            DOOCSParser.inherit(DOOCSParameter.getParentLayeredPane(this));
            this.doocsRunMode = true;
            this.restart();
        }
    }

    @Override
    public String getDnDText() {
        String text;
        int selRow = propertiesTable.getSelectedRow();
        // Strips every tag from the name cell, prefixes m_path and cuts at the first space. For
        // example, "<html>VOLT<font color=\"gray\"> Volts</font></html>" with m_path "F/D/L/"
        // gives "F/D/L/VOLT".
        text = this.m_path + this.myModel.getValueAt(selRow, 0).toString().replaceAll("\\<.*?>", "");
        if (text.contains(" ")) {
            text = text.substring(0, text.indexOf(" "));
        }
        return text;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    public void setDoocsAddress(String address) {
        this.doocsAddress = address;
    }

    public String getDoocsAddress() {
        return this.doocsAddress;
    }

    /**
     * Null and case-insensitive repeats of the current address are ignored. When facility, device
     * and location match the old address and only the property differs, the existing rows are kept
     * and that row is selected. Any other change triggers restart, which refills only in run mode.
     */
    @Override
    public void setFullDoocsAddress(String address) {
        if (address == null || address.equalsIgnoreCase(fullDoocsAddress)) {
            return;
        }
        EqAdr ea = new EqAdr(address);
        EqAdr eaf = new EqAdr(this.fullDoocsAddress);
        // The new address is stored before the comparison branch, because restart's fill thread
        // reads the field.
        fullDoocsAddress = address;
        if (ea.facility().equalsIgnoreCase(eaf.facility()) && ea.device().equalsIgnoreCase(eaf.device()) && ea.location().equalsIgnoreCase(eaf.location()) && !ea.property().equalsIgnoreCase(eaf.property())) {
            this.selectRow(ea.property());
        } else {
            this.restart();
        }
    }

    /**
     * Scans the rows linearly and stops at the first case-insensitive name match. Selection and
     * scrolling are posted to the event thread because callers include the fill thread.
     */
    private void selectRow(String propertyName) {
        String prop;

        for (int i = 0; i < myModel.getRowCount(); i++) {
            Object obj = myModel.getValueAt(i, 0);
            if (obj == null) {
                continue;
            }
            prop = obj.toString();
            prop = prop.substring(prop.indexOf('>') + 1);
            if (!prop.contains("<")) {
                continue; // no path in the first column
            }
            prop = prop.substring(0, prop.indexOf('<'));
            if (prop.equalsIgnoreCase(propertyName)) {
                final int ii = i;

                SwingUtilities.invokeLater(() -> {
                    propertiesTable.getSelectionModel().setSelectionInterval(ii, ii);
                    propertiesTable.scrollRectToVisible(new Rectangle(propertiesTable.getCellRect(ii, 0, true)));
                });

                break;
            }
        }
    }

    @Override
    public String getFullDoocsAddress() {
        return (this.fullDoocsAddress);
    }

    public void setDoocsRegexFilter(String filter) {
        this.doocsRegexFilter = filter;
        // A new filter needs a fresh fill, because filtering happens only while rows are built.
        this.restart();
    }

    public String getDoocsRegexFilter() {
        return this.doocsRegexFilter;
    }

    public void setDoocsUpdateTime(float time) {
        // Any nonzero value below one, negatives included, becomes 1.0. For example, 0.5 becomes
        // 1.0, 0 stays 0 and 2.5 stays 2.5.
        if (time != 0 && time < 1.0f) {
            time = 1.0f;
        }

        this.doocsUpdateTime = time;
        // Only a zero update time leads to a refill through reconnect. A running update loop reads
        // the new period at its next sleep.
        if (this.isRunMode()) {
            this.reconnect();
        }
    }

    public float getDoocsUpdateTime() {
        return (this.doocsUpdateTime);
    }

    public void setDoocsShowDescription(boolean show) {
        this.doocsShowDescription = show;
    }

    public boolean getDoocsShowDescription() {
        return (this.doocsShowDescription);
    }

    public void setDoocsShowDataType(boolean show) {
        this.doocsShowDataType = show;
        if (show) {
            // Calling this with true adds a column each time. addColumn rebuilds the table's
            // columns from the model, which drops the custom editor, so the editor is set on
            // column 1 again.
            this.myModel.addColumn("type");
            // The icon column is fixed at 30 pixels by setting the preferred, maximum and minimum
            // widths to the same value.
            propertiesTable.getColumnModel().getColumn(2).setPreferredWidth(30);
            propertiesTable.getColumnModel().getColumn(2).setMaxWidth(30);
            propertiesTable.getColumnModel().getColumn(2).setMinWidth(30);
            propertiesTable.getColumnModel().getColumn(1).setCellEditor(myCellEditor);

            // All type icons are loaded here, on demand. The fill thread needs them only when
            // showDataType is on.
            iiPropertyIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/property_light.png"));
            iiStringIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/string.png"));
            iiIntIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/integer.png"));
            iiFloatIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/float.png"));
            iiBoolIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/bool.png"));
            iiFISIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/fis.png"));
            iiIFFFIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/ifff.png"));
            iiIIIIIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/iiii.png"));
            iiTDSIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/tds.png"));
            iiTTIIIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/ttii.png"));
            iiUSTRIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/ustr.png"));
            iiXYIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/xy.png"));
            iiXYTIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/xyt.png"));
            iiSPECTRUMIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/spectrum.png"));
            iiYTIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/yt.png"));
            iiA_USTRIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/a_ustr.png"));
            iiA_FISIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/a_fis.png"));
            iiA_IntIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/a_integer.png"));
            iiA_FloatIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/a_float.png"));
            iiA_ByteIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/a_byte.png"));
            iiA_TDSIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/a_tds.png"));
            iiA_TDSiIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/a_tdsi.png"));
            iiA_XYIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/doocstree/a_xy.png"));

        }
    }

    public boolean getDoocsShowDataType() {
        return (this.doocsShowDataType);
    }

    public void setDoocsSorted(boolean sort) {
        this.doocsSorted = sort;
        // Sorting happens only while rows are built, so a change needs a refill.
        this.restart();
    }

    public boolean getDoocsSorted() {
        return (this.doocsSorted);
    }

    public void setDoocsFiltered(boolean filt) {
        this.doocsFiltered = filt;
        // Filtering happens only while rows are built, so a change needs a refill.
        this.restart();
    }

    public boolean getDoocsFiltered() {
        return (this.doocsFiltered);
    }

    @Override
    public void setDoocsToolTipText(String ttt) {
        this.doocsToolTipText = ttt;
    }

    @Override
    public String getDoocsToolTipText() {
        return (this.doocsToolTipText);
    }

    @Override
    public void setDoocsScale(boolean scale) {
        this.doocsScale = scale;
    }

    @Override
    public boolean getDoocsScale() {
        return (this.doocsScale);
    }

    @Override
    public void setDoocsLayer(String layer) {
        this.doocsLayer = layer;
    }

    @Override
    public String getDoocsLayer() {
        return (this.doocsLayer);
    }

    /**
     * True builds the fill job and starts it on a new thread. False stops both threads, switches
     * the editor out of run mode, removes all rows and resets the value header.
     */
    @Override
    public void setRunMode(boolean bRun) {
        this.doocsRunMode = bRun;
        if (bRun) {

            Runnable runnable;
            runnable = () -> {
                int i, counter;
                EqAdr ea;
                // A null full address leaves the table empty, because the job ends at once.
                if (fullDoocsAddress != null) {
                    if (!EqAdr.isValidAdr(fullDoocsAddress)) {
                        return;
                    }
                    EqAdr check = new EqAdr(fullDoocsAddress);
                    // An address missing facility, device or location is not filled.
                    if (check.facility() == null || check.device() == null || check.location() == null) {
                        return;
                    }
                    // The path ends at the third slash. For example, "FAC/DEV/LOC/PROP" has
                    // slashes at 3, 7 and 11, so m_path becomes "FAC/DEV/LOC/".
                    int slash1 = fullDoocsAddress.indexOf('/');
                    int slash2 = fullDoocsAddress.indexOf('/', slash1 + 1);
                    int slash3 = fullDoocsAddress.indexOf('/', slash2 + 1);

                    m_path = fullDoocsAddress.substring(0, slash3 + 1);

                    // A wildcard inside the device path stops the fill, because names are listed
                    // for a single device only.
                    if (m_path.contains("*")) {
                        return;
                    }

                    String endsWith = fullDoocsAddress.substring(slash3 + 1);
                    // A trailing '*' turns the property part into a prefix: "FAC/DEV/LOC/VOLT*"
                    // keeps only names starting with "VOLT". Without it, as in "FAC/DEV/LOC/VOLT",
                    // the prefix is empty, all names are kept and VOLT is selected after filling.
                    if (endsWith.length() > 0 && endsWith.substring(endsWith.length() - 1).equalsIgnoreCase("*")) {
                        endsWith = endsWith.substring(0, endsWith.length() - 1);
                    } else {
                        endsWith = "";
                    }

                    propertiesTable.getColumnModel().getColumn(0).setHeaderValue(m_path + "*");

                    myCellEditor.setPath(m_path);
                    propertiesTable.getTableHeader().setToolTipText(fullDoocsAddress);

                    EqData ed = new EqData();
                    EqData valueData = new EqData();

                    // Lists every property name under the device path. An entry may carry a
                    // description after its first space.
                    EqData data = ec.names(new EqAdr(m_path + "*"));
                    counter = 0;
                    if (data.error() == 0) {
                        // The selected column is captured before rows are rewritten, so that
                        // editing of the value column can resume after the fill.
                        final int selectedColumn = propertiesTable.getSelectedColumn();

                        // The header turns yellow and shows "filling..." while rows are read. All
                        // header changes are posted to the event thread.
                        SwingUtilities.invokeLater(() -> {
                            propertiesTable.getTableHeader().setBackground(Color.YELLOW);
                            propertiesTable.getTableHeader().setForeground(java.awt.Color.BLACK);
                            propertiesTable.getColumnModel().getColumn(1).setHeaderValue("filling...");
                            propertiesTable.setBackground(doocsBgColor);
                        });

                        ArrayList<String> dataList = new ArrayList<>();
                        for (i = 0; i < data.array_length(); i++) {
                            // Null entries are dropped, and the rest are trimmed so that the first
                            // space separates name from description.
                            if (data.get_string_arg(i) != null) {
                                dataList.add(data.get_string_arg(i).trim());
                            }
                        }
                        if (doocsSorted) {
                            // The sort ignores case, so "abc" and "ABC" sort next to each other.
                            Collections.sort(dataList, String.CASE_INSENSITIVE_ORDER);
                        }

                        // drop special properties from the list
                        if (doocsFiltered) {
                            // Some rules match anywhere in the entry and others only at its start.
                            // Any one match removes the entry, so the order of the checks does not
                            // matter.
                            for (Iterator<String> iter = dataList.iterator(); iter.hasNext();) {
                                String entry;
                                entry = iter.next();
                                if (entry.contains("._FILT")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.contains("._HIST")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.contains(".FILT")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.contains("TD.LIST")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.contains("TD.SAVE")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.contains("._HSTAT")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.contains(".HSTAT")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.contains(".EGU")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.contains(".XEGU")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.contains(".DESC")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.startsWith("DAQ.")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.startsWith("STS")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.startsWith("Z_POS")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.startsWith("SET.ONLINE")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.startsWith("SPN")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.startsWith("X_POS")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.startsWith("FCT_CODE")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.startsWith("SYS_MASK")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.startsWith("SVR.ADDR")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.startsWith("LAST_UPDATE")) {
                                    iter.remove();
                                    continue;
                                }
                                if (entry.startsWith("LAST_USR1")) {
                                    iter.remove();
                                }
                            }
                        }
                        // dataType is cleared so that its indices line up with the rows this fill
                        // writes again.
                        dataType.clear();

                        String fullProperty;
                        String property;
                        // The regex filter is resolved once per fill, with any dollar parameters
                        // replaced against the full address.
                        String filter = DOOCSParameter.replaceDollar(fullDoocsAddress, doocsRegexFilter, this);

                        for (Iterator<String> iter2 = dataList.iterator(); iter2.hasNext();) {
                            fullProperty = iter2.next();
                            if (stop) {
                                break;
                            }
                            property = fullProperty;
                            if (property.contains(" ")) {
                                // The property name is the text before the first space; the rest
                                // is the description.
                                property = property.substring(0, property.indexOf(' '));
                            }

                            try {
                                // String.matches must match the whole name. An invalid pattern
                                // throws for every entry, so no rows are added.
                                if (filter != null && filter.length() > 1) {
                                    if (!property.matches(filter)) {
                                        continue;
                                    }
                                }
                            } catch (PatternSyntaxException pse) {
                                continue;
                            }
                            // The row is reserved before the prefix test. A name that fails the
                            // test leaves counter unchanged, so the next accepted name reuses that
                            // row.
                            this.myModel.setRowCount(counter + 1);

                            if (endsWith.length() == 0 || (endsWith.length() > 0 && property.startsWith(endsWith))) {
                                if (doocsShowDescription) {
                                    if (fullProperty.contains(" ")) {
                                        // The description keeps its leading space and is wrapped
                                        // in a gray font tag after the name. The name still sits
                                        // between the first '>' and the next '<' for selectRow and
                                        // the update loop.
                                        fullProperty = property + "<font color=\"gray\">" + fullProperty.substring(fullProperty.indexOf(' ')) + "</font>";
                                    }
                                    myModel.setValueAt("<html>" + fullProperty + "</html>", counter, 0);
                                } else {
                                    myModel.setValueAt("<html>" + property + "</html>", counter, 0);
                                }

                                ea = new EqAdr(m_path + property);
                                valueData.init();
                                ChannelFactory.getInstance().setUseSynchronousGetValue(true);
                                // One blocking read per row. stop is checked right after, because
                                // a slow read is where a stop request waits longest.
                                ec.get(ea, ed, valueData);
                                ChannelFactory.getInstance().setUseSynchronousGetValue(false);
                                if (stop) {
                                    break;
                                }
                                String value = valueData.get_string();

                                // For code 103 the editor component's index is set to -1 before
                                // the value is shown.
                                if (valueData.type() == 103) {
                                    ((DOOCSPropertiesTableCellEditor) propertiesTable.getColumnModel().getColumn(1).getCellEditor()).component.setDoocsIndex(-1);
                                }

                                // When the read fails, the string from get_string is written
                                // unchanged as the value.
                                if (valueData.error() == 0) {
                                    if (value.length() > 0) {
                                        // For code 103 with more than one element, only element 0
                                        // is shown.
                                        if (valueData.array_length() > 1 && valueData.type() == 103) {
                                            value = valueData.get_string(0);
                                        }
                                        // Long values are cut to 160 characters plus "...". Html
                                        // values go through truncateHTML so open tags are closed
                                        // again; a plain 200-character value becomes its first 160
                                        // characters followed by "...".
                                        if (value.length() > 160) {
                                            if (value.startsWith("<html>") && value.length() > 160) {
                                                value = truncateHTML(value, 160, "...");
                                            } else {
                                                value = value.substring(0, 160) + "...";
                                            }
                                        }
                                    } else {
                                        // An empty value is stored as null so the cell is blank.
                                        // The update loop then treats it as unset.
                                        value = null;
                                    }

                                }

                                // The row count is re-checked because setRunMode(false) on another
                                // thread may have cleared the rows during the read.
                                if (this.myModel.getRowCount() > counter) {
                                    myModel.setValueAt(value, counter, 1);
                                }
                                if (doocsShowDataType && myModel.getRowCount() > counter) {

                                    // The type name is appended only for rows that exist, so
                                    // dataType index i is always the type of row i.
                                    dataType.add(valueData.type_string());

                                    // Each type code selects an icon. Codes not listed get the
                                    // generic property icon.
                                    switch (valueData.type()) {
                                        case 1, 25, 26, 27, 28, 29 -> myModel.setValueAt(iiIntIcon, counter, 2);
                                        case 2 -> myModel.setValueAt(iiFloatIcon, counter, 2);
                                        case 3 -> myModel.setValueAt(iiStringIcon, counter, 2);
                                        case 4 -> myModel.setValueAt(iiBoolIcon, counter, 2);
                                        case 5 -> myModel.setValueAt(iiStringIcon, counter, 2);
                                        case 10 -> myModel.setValueAt(iiYTIcon, counter, 2);
                                        case 11 -> myModel.setValueAt(iiXYTIcon, counter, 2);
                                        case 12 -> myModel.setValueAt(iiTDSIcon, counter, 2);
                                        case 13 -> myModel.setValueAt(iiXYIcon, counter, 2);
                                        case 14 -> myModel.setValueAt(iiIIIIIcon, counter, 2);
                                        case 15 -> myModel.setValueAt(iiIFFFIcon, counter, 2);
                                        case 16 -> myModel.setValueAt(iiUSTRIcon, counter, 2);
                                        case 17 -> myModel.setValueAt(iiFISIcon, counter, 2);
                                        case 18 -> myModel.setValueAt(iiTTIIIcon, counter, 2);
                                        case 19 -> myModel.setValueAt(iiSPECTRUMIcon, counter, 2);
                                        case 24 -> myModel.setValueAt(iiSPECTRUMIcon, counter, 2);
                                        case 100 -> myModel.setValueAt(iiA_FloatIcon, counter, 2);
                                        case 101 -> myModel.setValueAt(iiA_TDSIcon, counter, 2);
                                        case 102 -> myModel.setValueAt(iiA_XYIcon, counter, 2);
                                        case 103 -> myModel.setValueAt(iiA_USTRIcon, counter, 2);
                                        case 104 -> myModel.setValueAt(iiA_FISIcon, counter, 2);
                                        case 105, 113, 114, 116, 117, 118 -> myModel.setValueAt(iiA_IntIcon, counter, 2);
                                        case 106 -> myModel.setValueAt(iiA_ByteIcon, counter, 2);
                                        case 107 -> myModel.setValueAt(iiA_TDSiIcon, counter, 2);
                                        default -> myModel.setValueAt(iiPropertyIcon, counter, 2);
                                    }
                                }
                                counter++;
                            }
                        }
                        // Post-fill work runs only if the fill was not stopped. It selects the
                        // property named in the full address, reopens the editor if the value
                        // column was selected before, and starts the drag listener and update
                        // loop.
                        if (!stop) {
                            if (check.property() != null && check.property().length() > 0) {
                                this.selectRow(check.property());
                                if (selectedColumn == 1) {
                                    SwingUtilities.invokeLater(() -> {
                                        propertiesTable.editCellAt(propertiesTable.getSelectedRow(), 1);
                                        myCellEditor.component.requestFocus();
                                    });
                                }
                            }
                            startThreads();
                        }
                        // The header colors are restored and the row count is shown, for example
                        // "42 Values". This runs even after a stop.
                        SwingUtilities.invokeLater(() -> {
                            propertiesTable.getTableHeader().setBackground(doocsHeaderBgColor);
                            propertiesTable.getTableHeader().setForeground(doocsHeaderTextColor);
                            propertiesTable.getColumnModel().getColumn(1).setHeaderValue(propertiesTable.getRowCount() + " Values");
                        });
                    } else {
                        // If listing names fails, a single "ERROR:" row shows the error text on a
                        // red table. Its name cell has no tags, so selecting it does nothing.
                        myModel.setRowCount(1);
                        myModel.setValueAt("ERROR:", 0, 0);
                        myModel.setValueAt(data.get_string(), 0, 1);

                        SwingUtilities.invokeLater(() -> {
                            propertiesTable.setBackground(new Color(255, 0, 0));
                            propertiesTable.getColumnModel().getColumn(1).setHeaderValue("Value");
                        });
                    }

                    // All three data objects are freed when the fill ends, including when it was
                    // stopped early.
                    ed.free();
                    data.free();
                    valueData.free();
                }
            };
            // stop must be cleared before the thread starts, or the fill loop would exit at its
            // first check.
            stop = false;
            fillThread = new Thread(runnable, "filling PropertiesTable");
            fillThread.start();
        } else {
            this.stopThreads();
            myCellEditor.component.setRunMode(false);
            // Clearing the rows here is why the model drops writes to missing rows from threads
            // still running.
            this.myModel.setRowCount(0);
            this.propertiesTable.getColumnModel().getColumn(1).setHeaderValue("Value");
        }
    }

    @Override
    public boolean isRunMode() {
        return doocsRunMode;
    }

    @Override
    public void setInitialBounds(Rectangle bounds) {
        m_initialBounds = bounds;
    }

    @Override
    public Rectangle getInitialBounds() {
        return (m_initialBounds);
    }

    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        // These 17 editable parameters drive both the editor and the XML writer. setDOOCSParameter
        // also accepts "size" and "runMode", but they are not listed, so they are never saved.
        DOOCSParameter[] parameters = new DOOCSParameter[17];
        parameters[0] = new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL);
        parameters[1] = new DOOCSParameter("adr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL);
        parameters[2] = new DOOCSParameter("regexFilter", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL);
        parameters[3] = new DOOCSParameter("updateTime", jddd.ParameterTypes.FLOAT, jddd.Levels.NORMAL);
        parameters[4] = new DOOCSParameter("textFont", jddd.ParameterTypes.FONT, jddd.Levels.NORMAL);
        parameters[5] = new DOOCSParameter("headerTextColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL);
        parameters[6] = new DOOCSParameter("headerBgColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL);
        parameters[7] = new DOOCSParameter("textColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL);
        parameters[8] = new DOOCSParameter("bgColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL);
        parameters[9] = new DOOCSParameter("showDescription", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL);
        parameters[10] = new DOOCSParameter("showDataType", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL);
        parameters[11] = new DOOCSParameter("sorted", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL, "to sort the lists alphabetically");
        parameters[12] = new DOOCSParameter("filtered", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL, "to filter out special properties from the lists");
        parameters[13] = new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL);
        parameters[14] = new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT);
        parameters[15] = new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE);
        parameters[16] = new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE);

        return (parameters);
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        return null;
    }

    @Override
    public StringBuffer getDOOCSXmlStructure() {
        // Name and bounds are written as attributes and every other parameter as a child element.
        // A parameter is skipped when it is null or its string form equals the default compared
        // below; for example, updateTime "0.0" is omitted while 2.5 is written as
        // <updateTime>2.5</updateTime>.
        StringBuffer xmlStructure = new StringBuffer("<DOOCSPropertiesTable ");
        xmlStructure.append("name=\"").append(DOOCSParameter.correct(this.getName())).append("\" ");
        xmlStructure.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(this.getBounds())).append("\">");
        DOOCSParameter[] param = this.getDOOCSParameterList();
        Object paramValue;
        for (int i = 0; i < param.length; i++) {
            if (param[i].parameter.equalsIgnoreCase("name")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("bounds")) {
                continue;
            }
            // Defaults are compared against the string form of getDOOCSParameter, so a float 0
            // shows up as "0.0" and colors as "r,g,b".
            paramValue = this.getDOOCSParameter(param[i].parameter);
            if (paramValue == null) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("adr") && paramValue.toString().equalsIgnoreCase("")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("regexFilter") && paramValue.toString().equalsIgnoreCase("")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("updateTime") && paramValue.toString().equalsIgnoreCase("0.0")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("textFont") && paramValue.toString().equalsIgnoreCase("Arial,0,12")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("headerTextColor") && paramValue.toString().equalsIgnoreCase("51,51,51")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("headerBgColor") && paramValue.toString().equalsIgnoreCase("238,238,238")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("textColor") && paramValue.toString().equalsIgnoreCase("51,51,51")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("bgColor") && paramValue.toString().equalsIgnoreCase("255,255,255")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("showDescription") && paramValue.toString().equalsIgnoreCase("false")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("showDataType") && paramValue.toString().equalsIgnoreCase("false")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("sorted") && paramValue.toString().equalsIgnoreCase("false")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("filtered") && paramValue.toString().equalsIgnoreCase("false")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("toolTipText") && paramValue.toString().equalsIgnoreCase("")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("layer") && paramValue.toString().equalsIgnoreCase("NONE")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("scale") && paramValue.toString().equalsIgnoreCase("true")) {
                continue;
            }

            xmlStructure.append("<").append(param[i].parameter).append(">");
            // Values pass through DOOCSParameter.correct before being placed between the tags,
            // just as the name attribute does.
            xmlStructure.append(DOOCSParameter.correct(paramValue.toString()));
            xmlStructure.append("</").append(param[i].parameter).append(">");
        }
        xmlStructure.append("</DOOCSPropertiesTable>\n");
        return xmlStructure;
    }

    @Override
    public void addDOOCSMouseListener(MouseInputListener ml) {
        // The listener goes on both the scroll pane and the inner table, because the table covers
        // most of the viewport and would take its events.
        this.addMouseListener(ml);
        this.addMouseMotionListener(ml);
        this.propertiesTable.addMouseListener(ml);
        this.propertiesTable.addMouseMotionListener(ml);
    }

    @Override
    public void setDOOCSParameter(String parameter, String value) {
        if (parameter.equalsIgnoreCase("name")) {
            this.setName(value);
        } else if (parameter.equalsIgnoreCase("adr")) {
            this.setDoocsAddress(value);
        } else if (parameter.equalsIgnoreCase("regexFilter")) {
            this.setDoocsRegexFilter(value);
        } else if (parameter.equalsIgnoreCase("updateTime")) {
            // A non-numeric value makes Float.parseFloat throw NumberFormatException.
            this.setDoocsUpdateTime(Float.parseFloat(value));
        } else if (parameter.equalsIgnoreCase("textFont")) {
            this.propertiesTable.setFont(DOOCSParameter.convertToFont(value));
        } else if (parameter.equalsIgnoreCase("headerTextColor")) {
            // Header colors are kept in fields because each fill paints the header yellow and must
            // restore them afterwards.
            this.doocsHeaderTextColor = DOOCSParameter.convertToColor(value);
            this.propertiesTable.getTableHeader().setForeground(doocsHeaderTextColor);
        } else if (parameter.equalsIgnoreCase("headerBgColor")) {
            this.doocsHeaderBgColor = DOOCSParameter.convertToColor(value);
            this.propertiesTable.getTableHeader().setBackground(doocsHeaderBgColor);
        } else if (parameter.equalsIgnoreCase("textColor")) {
            this.propertiesTable.setForeground(DOOCSParameter.convertToColor(value));
        } else if (parameter.equalsIgnoreCase("bgColor")) {
            // The background is kept because each fill start restores it after an error turned the
            // table red.
            this.doocsBgColor = DOOCSParameter.convertToColor(value);
            this.propertiesTable.setBackground(doocsBgColor);
        } else if (parameter.equalsIgnoreCase("showDescription")) {
            this.setDoocsShowDescription(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("showDataType")) {
            this.setDoocsShowDataType(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("sorted")) {
            this.setDoocsSorted(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("filtered")) {
            this.setDoocsFiltered(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            this.setDoocsToolTipText(value);
        } else if (parameter.equalsIgnoreCase("layer")) {
            this.setDoocsLayer(value);
        } else if (parameter.equalsIgnoreCase("scale")) {
            this.setDoocsScale(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("bounds")) {
            this.setBounds(DOOCSParameter.convertToBounds(value));
        } else if (parameter.equalsIgnoreCase("size")) {
            this.setSize(DOOCSParameter.convertToSize(value));
        } else if (parameter.equalsIgnoreCase("runMode")) {
            this.setRunMode(Boolean.parseBoolean(value));
        } else {
            // An unknown parameter is only printed; the repaint below still runs.
            System.out.println("DOOCSPropertiesTable.setDOOCSParameter: wrong parameter " + parameter);
        }
        this.repaint();
    }

    @Override
    public Object getDOOCSParameter(String parameter) {
        if (parameter.equalsIgnoreCase("name")) {
            return (this.getName());
        }
        if (parameter.equalsIgnoreCase("adr")) {
            return (this.getDoocsAddress());
        }
        if (parameter.equalsIgnoreCase("regexFilter")) {
            return (this.getDoocsRegexFilter());
        }
        if (parameter.equalsIgnoreCase("updateTime")) {
            return (this.getDoocsUpdateTime());
        }
        if (parameter.equalsIgnoreCase("textFont")) {
            return (DOOCSParameter.getDoocsFont(this.propertiesTable.getFont()));
        }
        if (parameter.equalsIgnoreCase("headerTextColor")) {
            // Colors are read back from the live components, not from the stored fields, so they
            // reflect the current state.
            return (DOOCSParameter.getDoocsColor(this.propertiesTable.getTableHeader().getForeground()));
        }
        if (parameter.equalsIgnoreCase("headerBgColor")) {
            return (DOOCSParameter.getDoocsColor(this.propertiesTable.getTableHeader().getBackground()));
        }
        if (parameter.equalsIgnoreCase("textColor")) {
            return (DOOCSParameter.getDoocsColor(this.propertiesTable.getForeground()));
        }
        if (parameter.equalsIgnoreCase("bgColor")) {
            return (DOOCSParameter.getDoocsColor(this.propertiesTable.getBackground()));
        }
        if (parameter.equalsIgnoreCase("showDescription")) {
            return (this.getDoocsShowDescription());
        }
        if (parameter.equalsIgnoreCase("showDataType")) {
            return (this.getDoocsShowDataType());
        }
        if (parameter.equalsIgnoreCase("sorted")) {
            return (this.getDoocsSorted());
        }
        if (parameter.equalsIgnoreCase("filtered")) {
            return (this.getDoocsFiltered());
        }
        if (parameter.equalsIgnoreCase("toolTipText")) {
            return (this.getDoocsToolTipText());
        }
        if (parameter.equalsIgnoreCase("layer")) {
            return (this.getDoocsLayer());
        }
        if (parameter.equalsIgnoreCase("scale")) {
            return (this.getDoocsScale());
        }
        if (parameter.equalsIgnoreCase("bounds")) {
            return (DOOCSParameter.getDoocsBounds(this.getBounds()));
        }
        if (parameter.equalsIgnoreCase("size")) {
            return (DOOCSParameter.getDoocsSize(this.getSize()));
        }

        if (parameter.equalsIgnoreCase("runMode")) {
            return (this.isRunMode());
        }
        if (parameter.equalsIgnoreCase("adr")) {
            return (null);
        }
        System.out.println("DOOCSPropertiesTable.getDOOCSParameter: wrong parameter " + parameter);
        return null;
    }

    /**
     * The periodic refresh loop. It lists names once at start, so properties added later are never
     * refreshed. Each cycle matches each name to its row by scanning all rows, re-reads the value
     * and writes it only when it changed. It ends only when stop is seen and then frees its own
     * call and data objects.
     */
    @Override
    public void run() {
        int i, k;
        EqAdr ea;
        String property;
        EqCall eqc = new EqCall();
        EqData ed = new EqData();
        EqData valueData = new EqData();
        EqData data = eqc.names(new EqAdr(m_path + "*"));
        while (!stop) {
            // While not in run mode or before any path is known, the loop only sleeps.
            if (doocsRunMode && m_path != null) {
                for (i = 0; i < data.length() && !stop; i++) {
                    property = data.get_string_arg(i).trim();
                    if (property.contains(" ")) {
                        property = property.substring(0, property.indexOf(' '));
                    }
                    for (k = 0; k < this.myModel.getRowCount() && !stop; k++) {
                        if (k >= this.myModel.getRowCount()) {
                            break;
                        }
                        Object pvalue = myModel.getValueAt(k, 0);
                        if (pvalue == null) {
                            continue;
                        }
                        String prop = pvalue.toString();
                        prop = prop.substring(prop.indexOf('>') + 1);
                        if (!prop.contains("<")) {
                            continue; // no path in the first column
                        }
                        prop = prop.substring(0, prop.indexOf('<'));

                        // Rows are matched by name rather than by position, so sorted, filtered
                        // and prefix-limited tables refresh correctly.
                        if (!property.equalsIgnoreCase(prop)) {
                            continue;
                        } else {
                            ea = new EqAdr(m_path + property);
                            valueData.init();
                            ChannelFactory.getInstance().setUseSynchronousGetValue(true);
                            eqc.get(ea, ed, valueData);
                            ChannelFactory.getInstance().setUseSynchronousGetValue(false);
                            String value = valueData.get_string();
                            if (valueData.error() == 0) {
                                if (value.length() > 0) {
                                    // The same rules as the fill apply: an empty value becomes
                                    // null, and for code 103 only element 0 is shown.
                                    if (valueData.array_length() > 1 && valueData.type() == 103) {
                                        value = valueData.get_string(0);
                                    }
                                } else {
                                    value = null;
                                }
                            }

                            // The row count is checked again after the blocking read, because the
                            // rows may have been cleared meanwhile.
                            if (k < this.myModel.getRowCount()) {
                                Object vat1 = myModel.getValueAt(k, 1);
                                // A write happens only when the value changed, compared without
                                // case, or when a blank cell gets its first value. This avoids
                                // firing model events on every cycle.
                                if (vat1 != null && !vat1.toString().equalsIgnoreCase(value)) {
                                    myModel.setValueAt(value, k, 1);
                                }
                                if (vat1 == null && value != null) {
                                    myModel.setValueAt(value, k, 1);
                                }
                            }
                        }
                    }

                }
            }
            try {
                // The sleep is 10 s for a zero period, 1 s below one second, and otherwise the
                // period in milliseconds; for example, 2.5 sleeps 2500 ms. The period is re-read
                // every cycle.
                if (doocsUpdateTime == 0.0f) {
                    Thread.sleep(10000);
                } else if (doocsUpdateTime < 1.0f) {
                    Thread.sleep(1000);
                } else {
                    Thread.sleep((long) (doocsUpdateTime * 1000.0f));
                }
            } catch (InterruptedException e) {
                // An interrupt is printed and the loop goes on; only the stop flag ends it.
                System.out.println(e);
            }
        }
        eqc.free();
        ed.free();
        data.free();
        valueData.free();
    }

    /**
     * Passes an address picked in the table up to the parent layered pane. It runs only when the
     * parent already has a full address that differs from the new one. It then re-runs inheritance
     * and refreshes tooltips if the parent shows them.
     */
    private void updateLayeredPane(String newAddress) {
        final DOOCSLayeredPane plp = (DOOCSLayeredPane) this.getParent();
        if (plp == null) {
            return;
        }
        if (plp.getFullDoocsAddress() != null && !plp.getFullDoocsAddress().equalsIgnoreCase(newAddress)) {
            plp.setFullDoocsAddress(newAddress);
            DOOCSParser.inherit(plp);
            if (plp.showToolTip) {
                plp.switchToolTipText((DOOCSLayeredPane) this.getParent(), true);
            }

            // Only for the last layered pane is the frame title updated. The address after the
            // last triple space is replaced, so "Main   F/D/L/A" becomes "Main   F/D/L/B".
            if (plp == DOOCSParameter.getLastLayeredPane(this) && DOOCSParameter.getParentFrame(this) != null) {
                String oldTitle = DOOCSParameter.getParentFrame(this).getTitle();
                if (oldTitle.lastIndexOf("   ") > 0) {
                    oldTitle = oldTitle.substring(0, oldTitle.lastIndexOf("   "));
                }
                final String newTitle = oldTitle + "   " + newAddress;
                DOOCSParameter.getParentFrame(this).setTitle(newTitle);
            }
        }
    }

    @Override
    public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) {
        // The table has no orientation, so flips and rotations return the change list untouched.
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
        // No error message is kept, so this always returns null.
        return null;
    }

    /**
     * Refills only in run mode. setRunMode(false) raises stop, then a helper thread polls every
     * 100 ms, showing a red "waiting..." header until the old fill and update threads have died.
     * It then calls setRunMode(true) from that helper thread.
     */
    private void restart() {
        if (this.isRunMode()) {
            this.setRunMode(false);
            Thread waitThread = new Thread("wait for stopping fillThread in PropertiesTable") {
                public void run() {
                    while (fillThread.isAlive() || (updateThread != null && updateThread.isAlive())) {
                        propertiesTable.getTableHeader().setBackground(Color.RED);
                        propertiesTable.getColumnModel().getColumn(1).setHeaderValue("waiting...");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    setRunMode(true);
                }
            };
            waitThread.start();
        }
    }

    @Override
    public void reconnect() {
        // Only a table without an update period is refilled; otherwise the update loop keeps
        // refreshing the values.
        if (this.doocsUpdateTime == 0.0) {
            this.restart();
        }
    }

    @Override
    public void dispose() {
        // Frees only the shared call object; the update loop frees its own when it ends.
        this.ec.free();
    }

    /**
     * reduces text to a specified length in HTML code and returns it including
     * HTML tags The resulting String will contain the number of chars specified
     * visible chars (not counting html)
     *
     * @param text A string containing text and/or HTML tags that describes
     * source text.
     * @param length A maximum number of characters (exclusive HTML tags) that
     * the result is allowed to have.
     * @param suffix A string that should be attached to the end of the
     * truncated text (like ellipsis "..."), may be null.
     * @return A string containing at max length chars (not counting HTML tags)
     * from text.
     */
    public static String truncateHTML(String text, int length, String suffix) {
        // The visible length is measured with all tags removed, and text that already fits is
        // returned unchanged.
        String visText = text.replaceAll("<.*?>", "");
        if (visText.length() <= length) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        boolean trimmed = false;
        int proposedChopPosition;

        // Pattern for tags - looks for anything contained within < and > - does not try to validate markup.
        Pattern tagPattern = Pattern.compile("(<.+?>)?([^<>]*)"); // 1-tag, 2-text before next tag

        // Patterns for different type of tags
        // pattern for tags that do not need a closing tag
        Pattern emptyTagPattern = Pattern.compile("^<\\s*(img|br|input|hr|area|base|basefont|col|frame|isindex|link|meta|param).*>$");
        // Classifies each tag as void, closing or opening. Only opening tags are pushed, and a
        // closing tag pops its name.
        Pattern closingTagPattern = Pattern.compile("^<\\s*/\\s*([a-zA-Z]+[1-6]?)\\s*>$");
        Pattern openingTagPattern = Pattern.compile("^<\\s*([a-zA-Z]+[1-6]?).*?>$");
        // Entities and runs ending in ';' count as one visible character each when text is
        // measured.
        Pattern entityPattern = Pattern.compile("(&[0-9a-z]{2,8};|&#[0-9]{1,7};|[0-9a-f]{1,6};)");

        Matcher tagMatcher = tagPattern.matcher(text);

        if (suffix == null) {
            suffix = "...";
        }

        // The budget starts at the suffix length, so the suffix counts toward the limit. With
        // length 160 and "...", 157 text characters fit.
        int totalLength = suffix.length();

        // Open tags are stored newest first, so removing a name removes its innermost occurrence
        // and the closing loop closes tags in reverse order of opening.
        List<String> openTags = new ArrayList<>();

        boolean proposingChop = false;
        // Each match gives an optional tag and the text up to the next tag; an empty match at the
        // end of the input ends the loop.
        while (tagMatcher.find()) {
            String tagText = tagMatcher.group(1);
            String plainText = tagMatcher.group(2);

            // Once a cut was proposed exactly at the end of a text run, the walk stops at the next
            // tag that is followed by more text.
            if (proposingChop && tagText != null && tagText.length() != 0 && plainText != null && plainText.length() != 0) {
                trimmed = true;
                break;
            }

            if (tagText != null && tagText.length() > 0) { // process tag
                Matcher matcher;
                boolean foundMatch = false;
                matcher = emptyTagPattern.matcher(tagText);
                if (matcher.find()) {
                    foundMatch = true;
                }

                if (!foundMatch) {
                    matcher = closingTagPattern.matcher(tagText);
                    if (matcher.find()) {
                        foundMatch = true;
                        String tagName = matcher.group(1);
                        openTags.remove(tagName.toLowerCase());
                    }
                }

                if (!foundMatch) {
                    matcher = openingTagPattern.matcher(tagText);
                    if (matcher.find()) {
                        String tagName = matcher.group(1);
                        openTags.add(0, tagName.toLowerCase());
                    }
                }

                // Every tag is copied whole, so markup is never split by the cut.
                result.append(tagText);
            }

            if (plainText == null) { // for final plain text following last tag
                continue;
            }

            // for plain text count each entity as one char
            String cleanText = plainText.replaceAll("&[0-9a-z]{2,8};|&#[0-9]{1,7};|[0-9a-f]{1,6};", " ");
            int contentLength = cleanText.length();

            // The text would cross the budget, so the number of characters that still fit is
            // computed. For example, with budget 10, suffix "..." and text "hello wonderful", 7
            // remain and no later space exists. The 8-character offset to the end of the word
            // exceeds 6, so the cut stays at 7, giving "hello w" followed by the suffix.
            if (totalLength + contentLength > length) { //adding text would take over limit, find out how much we are allowed to add
                int numCharsRemaining = length - totalLength;

                int entitiesLength = 0;
                Matcher entityMatcher = entityPattern.matcher(plainText);

                // Each entity within the remaining count uses one visible slot but its full length
                // in source characters.
                while (entityMatcher.find()) {
                    String entity = entityMatcher.group(1);
                    if (numCharsRemaining > 0) {
                        numCharsRemaining--;
                        entitiesLength += entity.length();
                    } else { //no characters remaining, stop looping
                        break;
                    }
                }

                proposedChopPosition = numCharsRemaining + entitiesLength;

                // The cut is pushed to the end of the current word when that end is at most six
                // characters away, so short words are not split.
                int endOfWordPosition = plainText.indexOf(" ", proposedChopPosition - 1);
                if (endOfWordPosition == -1) {
                    endOfWordPosition = plainText.length();
                }

                int endOfWordOffset = endOfWordPosition - proposedChopPosition;
                if (endOfWordOffset > 6) { // avoid word overflow ( if the next word is longer than 6 symbols )
                    endOfWordOffset = 0;
                }
                proposedChopPosition = numCharsRemaining + entitiesLength + (endOfWordOffset);

                // If the cut falls inside this text, the prefix is appended and truncation ends. A
                // cut exactly at its end only proposes a chop and keeps walking.
                if (plainText.length() >= proposedChopPosition) {
                    result.append(plainText.substring(0, proposedChopPosition));
                    proposingChop = true;
                    if (proposedChopPosition < plainText.length()) {
                        trimmed = true;
                        break;
                    }
                } else {
                    result.append(plainText);
                }
            } else {
                result.append(plainText);
                totalLength += contentLength;
            }

            // The walk stops once the budget is used up, even at a tag boundary.
            if (totalLength >= length) {
                trimmed = true;
                break;
            }
        }

        // Tags still open are closed innermost first, so the result stays well nested.
        for (String openTag : openTags) {
            result.append("</").append(openTag).append(">");
        }

        // The suffix is added only when something was actually dropped.
        if (trimmed) {
            result.append(suffix);
        }
        return result.toString();
    }
}
