/*
 * Shows a chosen group of bits from one DOOCS property as a row of coloured cells, optionally with
 * rotated bit names beside them. In run mode an EqCall monitor delivers each server value to
 * dataCallback, which turns it into the shared BitSet that paintComponent draws. The mouse
 * listeners exist only in run mode: hovering shows the bit number and value, and a click either
 * opens the history plot or toggles one bit and writes the value back to the server. The editor
 * side maps parameter names to setters and getters, and only non-default values go into the XML
 * written by getDOOCSXmlStructure. Address changes and run-mode switches start or clear the
 * monitor, and stopState cancels a start that is still pending.
 */
package JalveZo;

import CyvoTec.CyvoTecAxis;
import CyvoTec.CyvoTecWindow;
import CyvoTec.utils.ReadBitNames;

import editor.jddd;
import editor.undo.SetProperty;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.BitSet;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputListener;

import ttf.doocs.clnt.ENS_DB;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;

import xmlparser.IntegerParser;

/**
 *
 * DOOCS StatusRegister component for direct access of DOOCS Servers.
 * Displays the bits of a DOOCS property as a register of colored cells.
 * <ul>
 *   <li> <strong> Parameters, which can be externally accessed are:</strong><br>
 *   [name] <strong>[address]</strong> [dataIndex] [length] [offset]
 *   [updateTime] [lineColor] [lineTransparent] [falseColor] [falseTransparent]
 *   [trueColor] [trueTransparent] [rotate] [bitNames] [toolTipText]
 *   [editable] [showDescription] [enablePlot] [plotWinScale] [textFont] [textColor] [bitWidth] [activeBits]  [layer] [dataOp]
 *   [deadTime] [scale] [bounds] [size] [runMode]
 *   <li> <strong>Possible property values:</strong><br>
 *        rotate <br>
 *        0 <br>
 *        90 <br>
 *        180 <br>
 *        270
 *   </ul>
 * An example looks like:
 * <pre>
 *  &lt;DOOCSStatusRegister name="StatusRegister"  bounds="10,10,150,120">
 *       &lt;lineTransparent>false&lt;/lineTransparent>
 *       &lt;lineColor>0,0,0&lt;/lineColor>
 *       &lt;falseTransparent>true&lt;/falseTransparent>
 *       &lt;falseColor>255,255,255&lt;/falseColor>
 *       &lt;trueTransparent>false&lt;/trueTransparent>
 *       &lt;trueColor>0,255,0&lt;/trueColor>
 *       &lt;bitNames>WPB1;WPB2;NET POWER;cooling NW;;THGU 9291;cooling;THGU 4403;vacuum&lt;/bitNames>
 *       &lt;enablePlot>true&lt;/enablePlot>
 *       &lt;plotWinScale>100,100&lt;/plotWinScale>
 *       &lt;adr>TTF2.RF/LLRF.CONTROLLER/RF.INFO.GVL1.CAV6/INTLK.STATUS.H&lt;/adr>
 *       &lt;dataIndex>0&lt;/dataIndex>
 *       &lt;length>8&lt;/length>
 *       &lt;offset>0&lt;/offset>
 *       &lt;updateTime>1.0&lt;/updateTime>
 * &lt;/DOOCSStatusRegister>
 * </pre>
 *
 */
public class DOOCSStatusRegister extends JComponent implements DOOCSComponent, EqCallback {

    /**
     * BitSet index i holds bit i of the received value. When activeBits is set, index i instead
     * holds the bit named at position i of that list. Painting, hover and click all read or flip
     * this set.
     */
    private BitSet bits = new BitSet();
    /**
     * Handles click-to-plot or click-to-toggle and the cursor changes. Created once in the
     * constructor; setRunMode(true) attaches it only when plot or editable is on.
     */
    private final MouseAdapter listenerHist;
    /**
     * Handles drag export and the hover tool tip. Attached in run mode and removed when run mode
     * ends.
     */
    private final MouseMotionAdapter listenerDrag;
    /**
     * Non-null makes paintComponent fill the register red and print this text. It is set by server
     * errors or by a dataOp result beginning with "JavaScriptException".
     */
    private String errorMessage = null;
    /**
     * Set to true when run mode ends or the address changes. The monitor-start threads check it
     * before and after startMonitors, so a start that was overtaken gets dropped.
     */
    protected boolean stopState = false;
     /* DOOCS specific fields */
    private String doocsAddress = null;
    /**
     * The address handed to setFullDoocsAddress. It is used to build adrData, for tool tips and
     * drag text, and to read bit names. doocsAddress is only the stored "adr" parameter.
     */
    private String fullDoocsAddress = null;
    /**
     * Element index passed to the EqData getters and setters. A negative value makes the undo
     * record and oldValue use the whole value string.
     */
    private int doocsIndex = 0;
    /**
     * One past the highest displayed bit; the list labels it "lastBit". The cells cover
     * offset..length-1, so length 8 with offset 2 gives six cells for bits 2 to 7.
     */
    private int doocsLength = 16;
    private int doocsOffset = 0;
    /**
     * In seconds. A value of 0 selects monitor mode 1 in startMonitors; any other value selects
     * mode 3 with this period.
     */
    private float doocsUpdateTime = 1;
    private boolean doocsEditable = false;
    /**
     * True from a click until the dead-time thread ends. While it is true, dataCallback drops
     * server updates so the toggled bit is not overwritten.
     */
    private boolean edit = false;
    private String doocsLineColor;
    private String doocsTrueColor;
    private String doocsFalseColor;
    private boolean doocsLineTransparent = false;
    private boolean doocsFalseTransparent = true;
    private boolean doocsTrueTransparent = false;
    /**
     * Compared as a string against "0", "90", "180" and "270". Any other value matches none of the
     * layout branches.
     */
    private String doocsRotate = "0";
    private String doocsBitNames;
    private String doocsToolTipText = null;
    private boolean doocsEnablePlot = true;
    private String doocsActiveBits = null;
    /**
     * Count of entries in activeBits, or 0. When it is above 0, it replaces length-offset as the
     * number of cells.
     */
    private int numberOfBits = 0;
    /**
     * The bit numbers parsed from activeBits, in list order. getBitFromPos and paintComponent map
     * cell positions through this array.
     */
    private int[] nBits = null;
    private boolean doocsScale = true;
    private String doocsLayer = "NONE";
    private String doocsDataOp = null;
    private boolean doocsRunMode = false;
    private Rectangle m_initialBounds;     /* DOOCS specific */
    /**
     * One EqCall handles monitor, get, set and authorization. It is freed in dispose together with
     * the two EqData buffers.
     */
    private EqCall eq = new EqCall();
    /**
     * Reused as the error/output holder for the monitor and for the get and set done on a click.
     */
    private EqData ed = new EqData();
    /**
     * Output buffer the monitor fills. startMonitors re-initialises it before each subscription.
     */
    private EqData data = new EqData();
    private EqAdr adrData = null;
    /**
     * Id returned by get_monitor and handed back to clear_monitor when the address changes or run
     * mode ends.
     */
    private int adrDataId = 0;
    /**
     * Holds the integer reading in the non-long branch of dataCallback, possibly replaced by the
     * rounded dataOp result.
     */
    private int value;
    private boolean doocsShowDescription = false;
    private  Font fDesc;
    private String doocsTextColor;
    /**
     * Number of names in bitNames at the last paint. The 180/270 text loop uses it as a bound.
     */
    private int bitArrayLength = 0;
    /**
     * Per-bit labels, from splitting doocsBitNames or from ReadBitNames. paintComponent falls back
     * to ReadBitNames.preDefBits when this is still null.
     */
    public String[] bitNames;
    /**
     * Despite its name, this holds the font height. Names are drawn rotated, so that height is
     * what lies across a cell when centring the text.
     */
    private int maxStringWidth = 0;
    /**
     * Cell thickness in pixels when descriptions are shown. The rest of the component's short side
     * is left for the rotated names.
     */
    private int doocsBitWidth = 15;
    private int doocsStrokeSize = 1;
    /**
     * Last hovered cell, so the tool tip text is rebuilt only when the mouse enters a different
     * cell.
     */
    private int oldPos = -1;
    /**
     * Last value string seen by dataCallback. It becomes the undo "old" value after a successful
     * write.
     */
    private String oldValue;
    /**
     * Seconds of ignoring server updates after a click. For example, 1.0 sleeps 1000 ms.
     */
    private float doocsDeadTime = 1;
    /**
     * -1 means "take the value from the server". Otherwise it holds the value built up by clicks
     * during the current dead time, so quick successive clicks build on each other.
     */
    private long setValue = -1;
    /**
     * Groups the dead-time threads so that a new click can interrupt the previous ones through a
     * single call.
     */
    ThreadGroup tg1 = new ThreadGroup("wait deadTime after mouse click ThreadGroup");
    private String plotWinScale = "100,100";
    /**
     * Plot window width and height in percent. showHist copies them into CyvoTecWindow.
     */
    private int sx = 100, sy = 100;

    /**
     * the default constructor
     */
    public DOOCSStatusRegister() {
        // Default size is a thin 150x15 strip. Colours are kept as strings so that they round-trip
        // through the parameter API unchanged.
        setPreferredSize(new Dimension(150, 15));
        setSize(new Dimension(150, 15));
        fDesc = new Font("Arial", Font.BOLD, 12);
          doocsLineColor = DOOCSParameter.getDoocsColor(Color.BLACK);
          doocsTrueColor = DOOCSParameter.getDoocsColor(Color.GREEN);
          doocsFalseColor = DOOCSParameter.getDoocsColor(Color.WHITE);
          doocsTextColor = DOOCSParameter.getDoocsColor(Color.BLACK);
        // Drag Drop
        this.setTransferHandler(new StringTransferHandler());
        // Dragging starts a COPY export through the component's transfer handler. getDnDText
        // supplies the full address.
        listenerDrag = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                JComponent c = (JComponent) e.getSource();
                TransferHandler th = c.getTransferHandler();
                th.exportAsDrag(c, e, TransferHandler.COPY);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // show actual bit number as tool tip text
                if (bitNames != null) {
                    // pos is the BitSet index used for the value and the name. realPos is the
                    // actual bit number, which differs only when activeBits is set.
                    int pos = getBitFromPos(e.getX(), e.getY(), false);
                    int realPos = getBitFromPos(e.getX(), e.getY(), true);
                    if (pos >= 0) {
                        // Same cell as last time, so the tool tip is already correct.
                        if (pos == oldPos) {
                            return;
                        }
                        oldPos = pos;
                        int myBit = (bits.get(pos)) ? 1 : 0;
                        String ttt;
                        // Names exist only for indexes below bitNames.length. Beyond that the tip
                        // shows just the bit number and value.
                        if (bitNames.length > realPos) {
                            ttt = "<html>bit " + realPos + " = " + myBit + ": " + bitNames[realPos] + "<br>" + fullDoocsAddress + "</html>";
                        } else {
                            ttt = "<html>bit " + realPos + " = " + myBit + "<br>" + fullDoocsAddress + "</html>";
                        }
                        setToolTipText(ttt);
                    }
                }
            }
        };
        // Inside the adapter, "this" would mean the adapter, so the component is captured here for
        // DOOCSParameter.getUser.
        DOOCSStatusRegister copy = this;
        listenerHist = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The setters keep plot and editable from both being true, so a click either opens
                // the plot or edits a bit.
                if (doocsEnablePlot) {
                    showHist();
                }
                if (doocsEditable) {
                    // Set before the server read so that monitor updates arriving now do not
                    // repaint over the toggle.
                    edit = true;
                    int pos = getBitFromPos(e.getX(), e.getY(), false);
                    int realPos = getBitFromPos(e.getX(), e.getY(), true);
                    if (pos >= 0) {
                        // The local bit is flipped and repainted at once, before the server round
                        // trip.
                        bits.set(pos, !bits.get(pos));
                        repaint();
                        ed.init();
                        EqData getAndSet = new EqData();
                        // Reads the current value into getAndSet. On error the message is shown
                        // and edit is cleared at once, without waiting for the dead time.
                        eq.get(adrData, ed, getAndSet);
                        if (getAndSet.error() != 0) {
                            ShowException.show(null, "DOOCSStatusRegister", System.getProperty("user.name") + ": " + getAndSet.get_string_arg());
                            edit = false;
                            getAndSet.free();
                            return;
                        }
                        // The first click of a dead time starts from the server value. Later
                        // clicks reuse setValue. Example: server 4 (binary 100); a click on bit 0
                        // gives 5, and a second click on bit 1 within the dead time gives 7.
                        if (setValue == -1) {
                            setValue = getAndSet.get_long(doocsIndex);
                        }
                        // The shift uses 1L, so bit numbers up to 63 can be set or cleared in the
                        // long.
                        if (bits.get(pos)) {
                            setValue = setValue | (1L << realPos);
                        } else {
                            setValue = setValue & ~(1L << realPos);
                        }
                        // For these type codes the value is written as its decimal string. For all
                        // others it is written through set(long).
                        if (getAndSet.type() == 6
                                || getAndSet.type() == 110
                                || getAndSet.type() == 2
                                || getAndSet.type() == 100) {
                            getAndSet.set_from_string(Long.toString(setValue), doocsIndex);
                        } else {
                            getAndSet.set(setValue, doocsIndex);
                        }
                         // Authorization is attached before the set, and the set carries the user
                         // taken from the component.
                         eq.authorization(new ENS_DB());
                        eq.set(adrData, getAndSet, ed, DOOCSParameter.getUser(copy));
                        if (ed.error() != 0) {
                            ShowException.show(null, "DOOCSStatusRegister", System.getProperty("user.name") + ": " + ed.get_string_arg());
                        } else {
                            // collect property changes for the undo stack
                            String newValue;
                            // The written element, or the whole value when the index is negative,
                            // becomes the undo entry's new value next to the last monitored value.
                            if (doocsIndex >= 0) {
                                newValue = getAndSet.get_string_arg(doocsIndex);
                            } else {
                                newValue = getAndSet.get_string_arg();
                            }
                            collectSetValues(oldValue, newValue);
                        }
                        getAndSet.free();
                    }

                    // ignore server updates during the dead time after a click
                    Thread thread = new Thread(tg1, "DOOCSStatusRegister wait deadTime after mouseClick") {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep((long) (doocsDeadTime * 1000.0F));
                            } catch (InterruptedException e) {
                                // An interrupted sleep returns without clearing edit, leaving the
                                // newer click's thread to end the dead time.
                                return;
                            }
                            edit = false;
                            setValue = -1;
                        }
                    };
                    // Interrupts every pending dead-time thread of the group. The new thread
                    // starts only afterwards, so it is not affected, and the dead time is counted
                    // from the last click.
                    tg1.interrupt();
                    thread.start();
                }  //  end editable
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if (doocsEnablePlot) {
                    // When editable is on, the lightning cursor is set after the plot cursor and
                    // takes its place.
                    setCursor(jddd.histCursor);
                }
                if (doocsEditable) {
                    setCursor(jddd.lightningCursor);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (doocsEnablePlot) {
                    setCursor(jddd.defaultCursor);
                }
            }
        };

    }

    private void collectSetValues(String oldValue, String newValue){
            // Hands the address with old and new values to the enclosing layered pane, which
            // collects them for undo.
            DOOCSParameter.getLastLayeredPane(this).addChanges(adrData, oldValue, newValue);
    }

       /**
     * Returns the numbers of the displayed bits.
     * @return int array of the bit numbers
     */
    public int[] getBitNumbers() {
        // Bit numbers offset..length-1 in ascending order. For example, offset 2 and length 5 give
        // {2, 3, 4}. activeBits is not used here.
        int[] bitNums =  new int[doocsLength-doocsOffset];
        for (int i = 0; i < doocsLength-doocsOffset; i++) {
            bitNums[i]= i+doocsOffset;
        }
       return bitNums;
    }

     /**
     * Returns the true/false values of the displayed bits.
     * @return boolean array of the bit values
     */
    public boolean[] getBitValues() {
        // Reads BitSet index i+offset for each displayed bit, in the same order as getBitNumbers.
        boolean[] bitVals = new boolean[doocsLength-doocsOffset];
        for (int i = 0; i < doocsLength-doocsOffset; i++) {
            bitVals[i]= bits.get(i+doocsOffset);
        }
       return bitVals;
    }

   /**
     * Returns the names of the displayed bits.
     * @return String array of the bit names, or null if there are none
     */
    public String[] getBitNames() {
        // Prefers the loaded names array. Entries past its end stay null in the result.
        if(bitNames != null){
            String[] names = new String[doocsLength-doocsOffset];
            for (int i = 0; i < doocsLength-doocsOffset; i++) {
                if (bitNames.length > i + doocsOffset) {
                    names[i] = bitNames[i + doocsOffset];
                }
            }
            return names;
        }else if(doocsBitNames != null && doocsBitNames.length() > 0){
            // Otherwise splits the configured string on ';' and takes the slice from offset
            // onwards.
            String[] names = new String[doocsLength-doocsOffset];
            String[] tmp = doocsBitNames.split(";");
            for (int i = 0; i < doocsLength-doocsOffset; i++) {
                names[i]= tmp[i+doocsOffset];
            }
            return names;
        }else{
            return null;
        }
    }


   /**
    * Maps a mouse point to a BitSet index, or -1. The long axis is split into equal cells with
    * rounded edges, and the tests are strict, so a point on a cell border returns -1. For 0 and 90
    * degrees the index is mirrored, because the highest bit is drawn first. Example: width 160,
    * length 16, offset 0, rotate 0, x=15: the point lies in cell 1 (10..20), so pos = 16-1-1 = 14,
    * which is the bit paintComponent draws there.
    */
   private int getBitFromPos(int x, int y, boolean realPosition) {
        int pos = -1;

        int length = doocsLength;
        int offset = doocsOffset;
        int registerLength = doocsLength-doocsOffset;
        // With activeBits the cells stand for list positions 0..numberOfBits-1, so there is no
        // offset, and length is set to the same count so the mirroring stays inside the list.
        if(numberOfBits > 0){
            length = numberOfBits;
            offset = 0;
            registerLength = numberOfBits;
        }

        if (doocsRotate.equalsIgnoreCase("0") || doocsRotate.equalsIgnoreCase("180")) {
            for (int i = 0; i < registerLength; i++) {
                int xposLeft = Math.round(((float) getWidth() / registerLength) * i);
                int xposRight = Math.round(((float) getWidth() / registerLength) * (i + 1));
                if (xposLeft < x && x < xposRight) {
                    pos = i + offset;
                }
            }
            if (doocsRotate.equalsIgnoreCase("0") && pos >= 0) {
                pos = length - 1 - pos + offset;
            }
        }
        // At 90 and 270 degrees the long axis is the component height, so y is tested instead of
        // x.
        if (doocsRotate.equalsIgnoreCase("90") || doocsRotate.equalsIgnoreCase("270")) {
            for (int i = 0; i < registerLength; i++) {
                int yposLeft = Math.round(((float) getHeight() / registerLength) * i);
                int yposRight = Math.round(((float) getHeight() / registerLength) * (i + 1));
                if (yposLeft < y && y < yposRight) {
                    pos = i + offset;
                }
            }
            if (doocsRotate.equalsIgnoreCase("90") && pos >= 0) {
                pos = length - 1 - pos + offset;
            }
        }
        // With activeBits the list position is turned into the actual bit number, for example
        // position 2 of "1,3,6" gives 6.
        if(realPosition && numberOfBits > 0 && pos >= 0){
            return nBits[pos];
        }
        return pos;
    }

    /**
     * Sets the scale factors for the plot window dimension.
     * @param pws the plot window size (width & height) in %, at least 20 each
     */
    public void setPlotWinScale(Dimension pws) {
        int minw = 20;
        int minh = 20;
        if (pws.width < minw) {
            pws.width = minw;
        }
        if (pws.height < minh) {
            pws.height = minh;
        }
        sx = pws.width;
        sy = pws.height;
        plotWinScale = pws.width + "," + pws.height;
    }

    public String getPlotWinScale() {
        return plotWinScale;
    }

    /**
     * The scale goes through static fields of CyvoTecWindow, so it is set right before the
     * window is opened.
     */
    private void showHist() {
        CyvoTecWindow.pWinScaleX = sx;
        CyvoTecWindow.pWinScaleY = sy;
        CyvoTecWindow.showStatusRegisterHist(fullDoocsAddress, this);
    }

    @Override
    public void setDnDText(String str) {
    }

    @Override
    public String getDnDText() {
        return fullDoocsAddress;
    }

    /**
     * Does nothing without a valid address. Every update is delivered to dataCallback, with this
     * component as the callback.
     */
    private void startMonitors() {

        if (this.adrData == null) {
            return;
        }
        this.data.init();
        if (doocsUpdateTime == 0.0) {
            // An update time of 0 selects mode 1; the period value passed is then 0.
            adrDataId = eq.get_monitor(this.adrData, this.ed, data, 1, doocsUpdateTime, this, null);
        } else {
            adrDataId = eq.get_monitor(this.adrData, this.ed, data, 3, doocsUpdateTime, this, null);
        }

    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Uses BitSet's set-notation text, for example "{0, 2}" for a value of 5.
     */
    public String getValue() {
        if (bits != null) {
            return bits.toString();
        }
        return null;
    }

    public void setDoocsAddress(String address) {
        doocsAddress = address;
    }

    public String getDoocsAddress() {
        return doocsAddress;
    }

    /**
     * A null address is ignored. An address equal to the current one, ignoring case, is ignored
     * too, so repeated calls do not restart the monitor. Otherwise any old monitor is cleared
     * first. An invalid address leaves adrData null and also drops loaded names unless names were
     * configured. In run mode, names are read in the background when needed and a monitor-start
     * thread is launched.
     */
    @Override
    public void setFullDoocsAddress(String address) {
        if (address == null) {
            return;
        }
        if ((fullDoocsAddress == null) || (!fullDoocsAddress.equalsIgnoreCase(address))) {
            fullDoocsAddress = address;
            if (adrData != null) {
                eq.clear_monitor(adrDataId);
            }
            // Raised before building the new address, so that an earlier monitor-start thread that
            // has not run yet gives up.
            stopState = true;
            adrData = new EqAdr(fullDoocsAddress);
            if (!adrData.isValidFullAdr()) {
                adrData = null;
                if (doocsBitNames == null) {
                    bitNames = null;
                }
            } else if (doocsRunMode) {
                // Names are read from the server only when descriptions are shown and fewer than
                // two characters of names were configured.
                if (doocsShowDescription && (doocsBitNames == null || doocsBitNames.length() < 2)) {
                    Runnable runnable = () -> {
                        bitNames = ReadBitNames.readBitNames(fullDoocsAddress, this);
                        repaint();
                    };
                    Thread thh = new Thread(runnable, "StatusRegister read bitnames");
                    thh.start();
                }

                // Refreshes the text extent used to centre the names.
                getMaxStringSize();

                // Reset just before the new start thread, so only a later address change or the
                // end of run mode can cancel it.
                stopState = false;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (stopState) {
                                System.out.println("Was canceled before!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                                return;
                            }
                            startMonitors();
                            // Run mode ended or the address changed while startMonitors was
                            // running, so the monitor it just created is removed again.
                            if (adrData != null && stopState) {
                                eq.clear_monitor(adrDataId);
                                System.out.println("Was canceled after --> remove monitor!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                            }
                        } catch (Exception e) {
                            System.out.println("Exception in startMonitoring!!!!!!!!!!!!!!!!!  " + e.toString() + " Adr:" + getFullDoocsAddress());
                        }
                    }
                };
                thread.setName("startMonitor");
                thread.start();

            }
        }
    }

    @Override
    public String getFullDoocsAddress() {
        return fullDoocsAddress;
    }

    public void setDoocsIndex(int index) {
        doocsIndex = index;
    }

    public int getDoocsIndex() {
        return doocsIndex;
    }

    public void setDoocsUpdateTime(float time) {
        // Non-zero times below 0.1 s are raised to 0.1, so 0.05 becomes 0.1, while 0 is kept and
        // selects the other monitor mode.
        if ((time != 0.0) && (time < 0.1)) {
            time = 0.1f;
        }
        doocsUpdateTime = time;
    }

    public float getDoocsUpdateTime() {
        return doocsUpdateTime;
    }

    public void setDoocsLength(int l) {
        doocsLength = l;
    }

    public int getDoocsLength() {
        return doocsLength;
    }

    public void setDoocsOffset(int o) {
        doocsOffset = o;
    }

    public int getDoocsOffset() {
        return doocsOffset;
    }

public void setDoocsEditable(boolean editable) {
        // Turning editing on switches plotting off, and setDoocsEnablePlot does the reverse, so a
        // click has only one meaning.
        doocsEditable = editable;
        if(editable) setDoocsEnablePlot(false);
    }

    public boolean getDoocsEditable() {
        return doocsEditable;
    }

    // ===  Colors
    public void setDoocsLineColor(String lineColor) {
       doocsLineColor = lineColor;
    }
    public String getDoocsLineColor() {
        return doocsLineColor;
    }

    public void setDoocsTrueColor(String trueColor) {
        doocsTrueColor = trueColor;
    }

    public String getDoocsTrueColor() {
        return doocsTrueColor;
    }

    public void setDoocsFalseColor(String falseColor) {
        doocsFalseColor = falseColor;
    }

    public String getDoocsFalseColor() {
        return doocsFalseColor;
    }

    public void setDoocsLineTransparent(Boolean lineTransparent) {
        doocsLineTransparent = lineTransparent;
    }
    public Boolean getDoocsLineTransparent() {
        return doocsLineTransparent;
    }

    public void setDoocsFalseTransparent(Boolean falseTransparent) {
        doocsFalseTransparent = falseTransparent;
    }
    public Boolean getDoocsFalseTransparent() {
        return doocsFalseTransparent;
    }

    public void setDoocsTrueTransparent(Boolean trueTransparent) {
        doocsTrueTransparent = trueTransparent;
    }
    public Boolean getDoocsTrueTransparent() {
        return doocsTrueTransparent;
    }

    public void setDoocsEnablePlot(boolean plot) {
        // Turning the plot on switches editing off. Turning it off leaves editable as it is.
        doocsEnablePlot = plot;
        if(plot) setDoocsEditable(false);
    }

    public boolean getDoocsEnablePlot() {
        return doocsEnablePlot;
    }

    /**
     * Example: "1,3,6" gives numberOfBits 3 and nBits {1, 3, 6}. Each entry must be a plain
     * integer, because Integer.parseInt throws on anything else. A null or empty string turns the
     * selection off.
     */
    public void setDoocsActiveBits(String ab) {
        doocsActiveBits = ab;
        if(ab != null && ab.length()>0){
            numberOfBits = (int) ab.chars().filter(ch -> ch == ',').count()+ 1;
            String[] selBits = doocsActiveBits.split(",");
            nBits = new int[selBits.length];
            for (int i = 0; i < selBits.length; i++) {
                nBits[i] = Integer.parseInt(selBits[i]);
            }
        }else{
            numberOfBits = 0;
            nBits = null;
        }
    }

    public String getDoocsActiveBits() {
        return doocsActiveBits;
    }


    public void setDoocsRotate(String rotate) {
        doocsRotate = rotate;
    }
    public String getDoocsRotate() {
        return doocsRotate;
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
    public void setDoocsLayer(String layer) { doocsLayer = layer; }
    @Override
    public String getDoocsLayer() { return doocsLayer; }

    public void setDoocsDataOp(String dataOp) {
        doocsDataOp = dataOp;
    }

    public String getDoocsDataOp() {
       return doocsDataOp;
    }

    public void setDoocsDeadTime(float dt) {
        doocsDeadTime = dt;
    }

   public float getDoocsDeadTime() {
       return doocsDeadTime;
    }


    @Override
    public void setRunMode(boolean bRun) {
        // Entering run mode attaches the listeners, reads names if needed and starts the monitor
        // on a separate thread. Leaving it detaches the listeners, clears the monitor and raises
        // stopState.
        doocsRunMode = bRun;

        if (bRun == true) {
            addMouseMotionListener(listenerDrag);
            if (doocsEnablePlot || doocsEditable) {
                // The click listener is attached only when a click has something to do. The
                // removal below uses the same condition, so plot and editable should not change
                // while in run mode.
                addMouseListener(listenerHist);
            }
            // read the bit names when entering run mode
            if (doocsShowDescription && (doocsBitNames == null || doocsBitNames.length() < 2)) {
                Runnable runnable = () -> {
                    bitNames = ReadBitNames.readBitNames(fullDoocsAddress, this);
                    repaint();
                };
                Thread thh = new Thread(runnable, "StatusRegister read bitnames");
                thh.start();
            }

            // Cleared before the thread starts, so this start goes ahead unless run mode ends or
            // the address changes first.
            stopState = false;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (stopState) {
                                System.out.println("Was canceled before!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                                return;
                            }
                            startMonitors();
                            if (adrData != null && stopState) {
                                eq.clear_monitor(adrDataId);
                                System.out.println("Was canceled after --> remove monitor!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                            }
                        } catch (Exception e) {
                            System.out.println("Exception in startMonitoring!!!!!!!!!!!!!!!!!  " + e.toString() + " Adr:" + getFullDoocsAddress());
                        }
                    }
                };
                thread.setName("startMonitor");
                thread.start();

        } else {
            removeMouseMotionListener(listenerDrag);
            // Raised before the monitor is cleared, so a start thread still inside startMonitors
            // sees it and clears its own monitor.
            stopState = true;
            if (adrData != null) {
                eq.clear_monitor(adrDataId);
            }
            if (doocsEnablePlot || doocsEditable) {
                removeMouseListener(listenerHist);
            }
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
        return m_initialBounds;
    }

    public void setDoocsBitNames(String bn) {
        // A string longer than three characters is split on ';', so "A;B;C" gives {"A", "B", "C"}.
        // Anything shorter, including null, makes a background thread read the names for the
        // current address.
        doocsBitNames = bn;
        if( bn != null && bn.length() > 3){
            bitNames = doocsBitNames.split(";");
        }else{
            Runnable runnable = () -> {
                    bitNames = ReadBitNames.readBitNames(fullDoocsAddress, this);
                    repaint();
                };
                Thread thh = new Thread(runnable, "StatusRegister read bitnames");
                thh.start();
        }
    }

    public String getDoocsBitNames() {
        return doocsBitNames;
    }

    @Override
    public void setDoocsToolTipText(String ttt) {
        doocsToolTipText = ttt;
    }

    @Override
    public String getDoocsToolTipText() {
        return doocsToolTipText;
    }

    public void setDoocsShowDescription(boolean show) {
        // Turning descriptions on with a valid address loads names only if none are loaded yet,
        // and always refreshes the text extent.
        doocsShowDescription = show;
        if (doocsShowDescription && EqAdr.isValidAdr(fullDoocsAddress)) {
            if (bitNames == null) {
                Runnable runnable = () -> {
                    bitNames = ReadBitNames.readBitNames(fullDoocsAddress, this);
                    repaint();
                };
                Thread thh = new Thread(runnable, "StatusRegister read bitnames");
                thh.start();
            }
            getMaxStringSize();
        }
    }
    public boolean getDoocsShowDescription() {
        return doocsShowDescription;
    }

    public void setDoocsFont(String sf) {
         // The text extent depends on the font, so it is recalculated on every font change.
         fDesc = DOOCSParameter.convertToFont(sf);
         getMaxStringSize();
    }

    public String getDoocsFont() {
        return DOOCSParameter.getDoocsFont(fDesc);
    }

    public void setDoocsTextColor(String col) {
         doocsTextColor = col;
    }

    public String getDoocsTextColor() {
        return doocsTextColor;
    }

    public void setDoocsBitWidth(int bw) {
         // Used only when descriptions are shown. It then fixes the cell thickness in pixels.
         doocsBitWidth = bw;
    }
    public int getDoocsBitWidth() {
        return doocsBitWidth;
    }


    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        // Plot adds 1, editable 2 and description 4. Example: plot with description gives 5, which
        // lists the base, text, plot-scale and expert parameters.
        int d = 0;
        int e = 0;
        int p = 0;
        int srpc = 0;
        if (doocsEnablePlot) {
            p = 1;
        } else {
            p = 0;
        }
        if (doocsEditable) {
            e = 2;
        } else {
            e = 0;
        }
        if (doocsShowDescription) {
            d = 4;
        } else {
            d = 0;
        }
        srpc = d + e + p;

        DOOCSParameter[] parameters0 = {
                new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                new DOOCSParameter("adr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL),
                new DOOCSParameter("dataIndex", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
                new DOOCSParameter("length", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL,"lastBit"),
                new DOOCSParameter("offset", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL, "firstBit"),
                new DOOCSParameter("updateTime", jddd.ParameterTypes.FLOAT, jddd.Levels.NORMAL),
                 new DOOCSParameter("lineColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                new DOOCSParameter("lineTransparent", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
                new DOOCSParameter("falseColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                new DOOCSParameter("falseTransparent", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL,"Paint transparent color for false bit."),

                new DOOCSParameter("trueColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                new DOOCSParameter("trueTransparent", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL,"Paint transparent color for true bit."),
                new DOOCSParameter("rotate", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
                new DOOCSParameter("bitNames", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL, "<html>Optional: can be used instead of .plog file<p>bitName0;bitName1;bitName2</html>"),
                new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                new DOOCSParameter("editable", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
                new DOOCSParameter("showDescription", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL,"Reads the description from the corresponding .plog file"),
                new DOOCSParameter("enablePlot", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL)
        };

        DOOCSParameter[] parameters1 = {
            new DOOCSParameter("textFont", jddd.ParameterTypes.FONT, jddd.Levels.NORMAL),
            new DOOCSParameter("textColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
            new DOOCSParameter("bitWidth", jddd.ParameterTypes.INTEGER,  jddd.Levels.NORMAL),
        };
        DOOCSParameter[] parameters2 = {
            new DOOCSParameter("plotWinScale", jddd.ParameterTypes.SIZE, jddd.Levels.NORMAL, "Plot Window Scale factor width, height [%]")
        };
        DOOCSParameter[] parametersN = {
            new DOOCSParameter("activeBits", jddd.ParameterTypes.STRING,  jddd.Levels.EXPERT, "<html>Comma separated list of acitive bits, e.g.:<p>1,3,6,2,9</html>"),
            new DOOCSParameter("layer", jddd.ParameterTypes.LAYER,  jddd.Levels.EXPERT),
            new DOOCSParameter("dataOp", jddd.ParameterTypes.STRING,  jddd.Levels.EXPERT, "<html>For mathematical operations in JavaScript syntax, e.g.:<p>$adr*2+${FAC/DEV/LOC/PROP}</html>"),
            new DOOCSParameter("deadTime", jddd.ParameterTypes.FLOAT, jddd.Levels.EXPERT,"DeadTime in seconds (GUI suppress server updates)"),
            new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
            new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
         };

        // srpc flags: description, editable, plot
        switch (srpc) {
            // Without description or plot the list is the base and expert parameters only.
            // Editable alone needs nothing extra.
            case 0://0,0,0
            case 2://0,1,0
            {
                final DOOCSParameter[] parameters = new DOOCSParameter[parameters0.length + parametersN.length];
                System.arraycopy(parameters0, 0, parameters, 0, parameters0.length);
                System.arraycopy(parametersN, 0, parameters, parameters0.length, parametersN.length);
                return parameters;
            }

            case 1://0,0,1
            {
                final DOOCSParameter[] parameters = new DOOCSParameter[parameters0.length + parameters2.length + parametersN.length];
                System.arraycopy(parameters0, 0, parameters, 0, parameters0.length);
                System.arraycopy(parameters2, 0, parameters, parameters0.length, parameters2.length);
                System.arraycopy(parametersN, 0, parameters, parameters0.length + parameters2.length, parametersN.length);
                return parameters;
            }
            // Description alone adds the font, text colour and bit width parameters.
            case 4://1,0,0
            {
                final DOOCSParameter[] parameters = new DOOCSParameter[parameters0.length + parameters1.length + parametersN.length];
                System.arraycopy(parameters0, 0, parameters, 0, parameters0.length);
                System.arraycopy(parameters1, 0, parameters, parameters0.length, parameters1.length);
                System.arraycopy(parametersN, 0, parameters, parameters0.length + parameters1.length, parametersN.length);
                return parameters;
            }
            case 5://1,0,1
            {
                final DOOCSParameter[] parameters = new DOOCSParameter[parameters0.length + parameters1.length + parameters2.length + parametersN.length];
                System.arraycopy(parameters0, 0, parameters, 0, parameters0.length);
                System.arraycopy(parameters1, 0, parameters, parameters0.length, parameters1.length);
                System.arraycopy(parameters2, 0, parameters, parameters0.length + parameters1.length, parameters2.length);
                System.arraycopy(parametersN, 0, parameters, parameters0.length + parameters1.length + parameters2.length, parametersN.length);
                return parameters;
            }
            // Description with editable: the text parameters but no plot scale.
            case 6://1,1,0
            {
                final DOOCSParameter[] parameters = new DOOCSParameter[parameters0.length + parameters1.length + parametersN.length];
                System.arraycopy(parameters0, 0, parameters, 0, parameters0.length);
                System.arraycopy(parameters1, 0, parameters, parameters0.length, parameters1.length);
                System.arraycopy(parametersN, 0, parameters, parameters0.length + parameters1.length, parametersN.length);
                return parameters;
            }
            // Sums 3 and 7 need plot and editable together, which the setters never leave set.
            // They end here and return null.
            default:
                return null;
        }
    }
    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        if (parameter.equalsIgnoreCase("rotate")) {
            // The only CHOICE parameter. Its values match the strings the layout code compares
            // against.
            final String[] allowedValues = {"0", "90", "180", "270"};
            return allowedValues;
        } else {
            return null;
        }
    }

    @Override
    public StringBuffer getDOOCSXmlStructure() {
        // Name and bounds are written as attributes; every other listed parameter is written as a
        // child element.
        StringBuffer xmlStructure = new StringBuffer("<DOOCSStatusRegister ");
        xmlStructure.append("name=\"").append(DOOCSParameter.correct(getName())).append("\" ");
        xmlStructure.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(getBounds())).append("\">");
        final DOOCSParameter[] param=getDOOCSParameterList();
        for (int i=0; i<param.length; i++) {
            if (!param[i].parameter.equalsIgnoreCase("name") && !param[i].parameter.equalsIgnoreCase("bounds")) {
                final Object paramValue=getDOOCSParameter(param[i].parameter);
                if (paramValue != null) {
                    // A value is left out when its text equals the constructor default, ignoring
                    // case. For example, length 16 or updateTime "1.0" is omitted, while length 8
                    // is written as <length>8</length>. These strings have to change together with
                    // the field defaults.
                    if ((param[i].parameter.equalsIgnoreCase("adr") && paramValue.toString().equalsIgnoreCase("")) ||
                       (param[i].parameter.equalsIgnoreCase("dataIndex") && paramValue.toString().equalsIgnoreCase("0")) ||
                       (param[i].parameter.equalsIgnoreCase("length") && paramValue.toString().equalsIgnoreCase("16")) ||
                       (param[i].parameter.equalsIgnoreCase("offset") && paramValue.toString().equalsIgnoreCase("0")) ||
                       (param[i].parameter.equalsIgnoreCase("updateTime") && paramValue.toString().equalsIgnoreCase("1.0")) ||
                       (param[i].parameter.equalsIgnoreCase("lineColor") && paramValue.toString().equalsIgnoreCase("0,0,0")) ||
                       (param[i].parameter.equalsIgnoreCase("lineTransparent") && paramValue.toString().equalsIgnoreCase("false")) ||
                       (param[i].parameter.equalsIgnoreCase("falseColor") && paramValue.toString().equalsIgnoreCase("255,255,255")) ||
                       (param[i].parameter.equalsIgnoreCase("falseTransparent") && paramValue.toString().equalsIgnoreCase("true")) ||
                       (param[i].parameter.equalsIgnoreCase("trueColor") && paramValue.toString().equalsIgnoreCase("0,255,0")) ||
                       (param[i].parameter.equalsIgnoreCase("trueTransparent") && paramValue.toString().equalsIgnoreCase("false")) ||
                       (param[i].parameter.equalsIgnoreCase("rotate") && paramValue.toString().equalsIgnoreCase("0")) ||
                       (param[i].parameter.equalsIgnoreCase("bitNames") && paramValue.toString().equalsIgnoreCase("")) ||
                       (param[i].parameter.equalsIgnoreCase("toolTipText") && paramValue.toString().equalsIgnoreCase("")) ||
                       (param[i].parameter.equalsIgnoreCase("showDescription") && paramValue.toString().equalsIgnoreCase("false")) ||
                       (param[i].parameter.equalsIgnoreCase("textFont") && paramValue.toString().equalsIgnoreCase("Arial,1,12")) ||
                       (param[i].parameter.equalsIgnoreCase("textColor") && paramValue.toString().equalsIgnoreCase("0,0,0")) ||
                       (param[i].parameter.equalsIgnoreCase("bitWidth") && paramValue.toString().equalsIgnoreCase("15")) ||
                       (param[i].parameter.equalsIgnoreCase("editable") && paramValue.toString().equalsIgnoreCase("false")) ||
                       (param[i].parameter.equalsIgnoreCase("enablePlot") && paramValue.toString().equalsIgnoreCase("true")) ||
                       (param[i].parameter.equalsIgnoreCase("plotWinScale") && paramValue.toString().equalsIgnoreCase("100,100")) ||

                        (param[i].parameter.equalsIgnoreCase("activeBits") && paramValue.toString().equalsIgnoreCase("")) ||
                       (param[i].parameter.equalsIgnoreCase("layer") && paramValue.toString().equalsIgnoreCase("NONE")) ||
                       (param[i].parameter.equalsIgnoreCase("dataOp") && paramValue.toString().equalsIgnoreCase("")) ||
                       (param[i].parameter.equalsIgnoreCase("deadTime") && paramValue.toString().equalsIgnoreCase("1.0")) ||
                       (param[i].parameter.equalsIgnoreCase("scale") && paramValue.toString().equalsIgnoreCase("true"))) {
                        // dont create string for default value
                    } else {
                        xmlStructure.append("<").append(param[i].parameter).append(">");
                        // Values go through DOOCSParameter.correct before being placed between the
                        // tags.
                        xmlStructure.append(DOOCSParameter.correct(paramValue.toString()));
                        xmlStructure.append("</").append(param[i].parameter).append(">");
                    }
                }
            }
        }

        xmlStructure.append("</DOOCSStatusRegister>\n");
        return xmlStructure;
    }

    /**
     * Each name is routed to its setter. dataIndex goes through Double, so "2.0" is accepted as 2.
     * Unknown names are only printed. Every call ends with a repaint.
     */
    @Override
    public void setDOOCSParameter(String parameter, String value) {
        if (parameter.equalsIgnoreCase("name")) {
            setName(value);
        } else if (parameter.equalsIgnoreCase("adr")) {
            setDoocsAddress(value);
        } else if (parameter.equalsIgnoreCase("dataIndex")) {
            setDoocsIndex(Double.valueOf(value).intValue());
        } else if (parameter.equalsIgnoreCase("length")) {
            setDoocsLength(IntegerParser.parseInt(value));
        } else if (parameter.equalsIgnoreCase("offset")) {
            setDoocsOffset(IntegerParser.parseInt(value));
        } else if (parameter.equalsIgnoreCase("updateTime")) {
            setDoocsUpdateTime(Float.parseFloat(value));
        } else if (parameter.equalsIgnoreCase("editable")) {
            setDoocsEditable(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("lineColor")) {
            setDoocsLineColor(value);
        } else if (parameter.equalsIgnoreCase("lineTransparent")) {
            setDoocsLineTransparent(Boolean.valueOf(value));
        } else if (parameter.equalsIgnoreCase("falseColor")) {
            setDoocsFalseColor(value);
        } else if (parameter.equalsIgnoreCase("falseTransparent")) {
            setDoocsFalseTransparent(Boolean.valueOf(value));
        } else if (parameter.equalsIgnoreCase("trueColor")) {
            setDoocsTrueColor(value);
        } else if (parameter.equalsIgnoreCase("trueTransparent")) {
            setDoocsTrueTransparent(Boolean.valueOf(value));
        } else if (parameter.equalsIgnoreCase("rotate")) {
            setDoocsRotate(value);
        } else if (parameter.equalsIgnoreCase("bitNames")) {
            setDoocsBitNames(value);
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            setDoocsToolTipText(value);
        } else if (parameter.equalsIgnoreCase("showDescription")) {
            setDoocsShowDescription(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("textFont")) {
             setDoocsFont(value);
        } else if (parameter.equalsIgnoreCase("textColor")) {
            setDoocsTextColor(value);
        } else if (parameter.equalsIgnoreCase("bitWidth")) {
            setDoocsBitWidth(IntegerParser.parseInt(value));
        } else if (parameter.equalsIgnoreCase("enablePlot")) {
            setDoocsEnablePlot(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("plotWinScale")) {
            // The Dimension made from the text is clamped in place by setPlotWinScale.
            setPlotWinScale(DOOCSParameter.convertToSize(value));
        } else  if (parameter.equalsIgnoreCase("activeBits")) {
            setDoocsActiveBits(value);
        } else if (parameter.equalsIgnoreCase("layer")) {
            setDoocsLayer(value);
        } else if (parameter.equalsIgnoreCase("dataOp")) {
            setDoocsDataOp(value);
        } else if (parameter.equalsIgnoreCase("deadTime")) {
            setDoocsDeadTime(Float.parseFloat(value));
        } else if (parameter.equalsIgnoreCase("scale")) {
           setDoocsScale(Boolean.parseBoolean(value));

        } else if (parameter.equalsIgnoreCase("bounds")) {
            setBounds(DOOCSParameter.convertToBounds(value));
        } else if (parameter.equalsIgnoreCase("size")) {
            setSize(DOOCSParameter.convertToSize(value));
        } else if (parameter.equalsIgnoreCase("runMode")) {
            // Setting runMode here has the same effects as setRunMode, including monitor start and
            // stop.
            setRunMode(Boolean.parseBoolean(value));
        } else {
            System.out.println("DOOCSStatusRegister.setDOOCSParameter: wrong parameter " + parameter);
        }
        repaint();
    }

    @Override
    public Object getDOOCSParameter(String parameter) {
        // Mirrors setDOOCSParameter. Primitives come back boxed, and their toString is what
        // getDOOCSXmlStructure compares with the defaults.
        if (parameter.equalsIgnoreCase("name")) {
            return getName();
        } else if (parameter.equalsIgnoreCase("adr")) {
            return getDoocsAddress();
        } else if (parameter.equalsIgnoreCase("dataIndex")) {
            return getDoocsIndex();
        } else if (parameter.equalsIgnoreCase("length")) {
            return getDoocsLength();
        } else if (parameter.equalsIgnoreCase("offset")) {
            return getDoocsOffset();
        } else if (parameter.equalsIgnoreCase("updateTime")) {
            return getDoocsUpdateTime();
        } else if (parameter.equalsIgnoreCase("editable")) {
            return getDoocsEditable();
        } else if (parameter.equalsIgnoreCase("lineColor")) {
            return getDoocsLineColor();
        } else if (parameter.equalsIgnoreCase("lineTransparent")) {
            return getDoocsLineTransparent();
        }else if (parameter.equalsIgnoreCase("falseColor")) {
            return getDoocsFalseColor();
        }else if (parameter.equalsIgnoreCase("falseTransparent")) {
            return getDoocsFalseTransparent();
        } else if (parameter.equalsIgnoreCase("trueColor")) {
            return getDoocsTrueColor();
        }else if (parameter.equalsIgnoreCase("trueTransparent")) {
            return getDoocsTrueTransparent();
        } else if (parameter.equalsIgnoreCase("rotate")) {
            return getDoocsRotate();
        } else if (parameter.equalsIgnoreCase("bitNames")) {
            return getDoocsBitNames();
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            return getDoocsToolTipText();
        } else if (parameter.equalsIgnoreCase("showDescription")) {
            return getDoocsShowDescription();
        } else if (parameter.equalsIgnoreCase("textFont")) {
             return getDoocsFont() ;
        } else if (parameter.equalsIgnoreCase("textColor")) {
            return getDoocsTextColor();
        } else if (parameter.equalsIgnoreCase("bitWidth")) {
            return getDoocsBitWidth();
         } else if (parameter.equalsIgnoreCase("enablePlot")) {
            return getDoocsEnablePlot();
          } else if (parameter.equalsIgnoreCase("plotWinScale")) {
            return getPlotWinScale();
         } else if (parameter.equalsIgnoreCase("activeBits")) {
            return getDoocsActiveBits();
         } else if (parameter.equalsIgnoreCase("layer")) {
            return getDoocsLayer();
         } else if (parameter.equalsIgnoreCase("dataOp")) {
            return getDoocsDataOp();
          } else if (parameter.equalsIgnoreCase("deadTime")) {
            return getDoocsDeadTime();

        } else if (parameter.equalsIgnoreCase("scale")) {
           return getDoocsScale();

        } else if (parameter.equalsIgnoreCase("bounds")) {
            // Bounds and size are returned as formatted strings, not as AWT objects.
            return DOOCSParameter.getDoocsBounds(getBounds());
        } else if (parameter.equalsIgnoreCase("size")) {
            return DOOCSParameter.getDoocsSize(getSize());
        } else if (parameter.equalsIgnoreCase("runMode")) {
            return isRunMode();
        } else if (parameter.equalsIgnoreCase("adr")) {
            return null;
        } else {
            System.out.println("DOOCSStatusRegister.getDOOCSParameter: wrong parameter " + parameter);
            return null;
        }
    }

    @Override
    public void addDOOCSMouseListener(MouseInputListener ml) {
        // The same listener object is registered for both clicks and motion.
        addMouseListener(ml);
        addMouseMotionListener(ml);
    }

    /**
     * Called by the monitor for each update, and skipped entirely during a click's dead time. The
     * value is read as a long for the listed type codes, otherwise as an int. It is passed as
     * decimal text through evaluateDataOp, and its binary form fills the BitSet from the lowest
     * bit up. The parent must be a DOOCSLayeredPane, because it is cast to one for tool tip
     * switching.
     */
    @Override
    public void dataCallback(EqData dataOut, Object userData) {
        if (edit) {
            return;
        }
        value=0;
        if (dataOut.error() ==  0) {
            // A good reading clears an earlier server error but keeps a script error; the script
            // branches below clear those.
            if (errorMessage != null && !errorMessage.startsWith("JavaScriptException")) {
                errorMessage = null;
                if(((DOOCSLayeredPane) getParent()).showToolTip){
                    ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                }
            }
                    // Kept as the undo old value for the next click.
                    if (doocsIndex >= 0) {
                        oldValue = dataOut.get_string_arg(doocsIndex);
                    } else {
                        oldValue = dataOut.get_string_arg();
                    }
                    String binary;
                    if (dataOut.type() == 26
                            || dataOut.type() == 29
                            || dataOut.type() == 114
                            || dataOut.type() == 118) {
                        // For these type codes the whole long is used, so bits above 31 can be
                        // shown.
                        long lvalue = dataOut.get_long(doocsIndex);
                        String tmpValue = Long.toString(lvalue);
                        // evaluate dataOp expressions
                        String newvalue = DOOCSParameter.evaluateDataOp(tmpValue, DOOCSParameter.getBgAddress(this), doocsDataOp, this);
                        // A script failure is recorded and printed only once until it clears. This
                        // update leaves the bits as they were.
                        if (newvalue.startsWith("JavaScriptException")) {
                        if (errorMessage == null && doocsRunMode) {
                            errorMessage = newvalue;
                            System.out.println(CyvoTecAxis.actualTimeAsString() + " " + DOOCSParameter.getFullName(this) + ": " + fullDoocsAddress + ": " + newvalue);
                            if(((DOOCSLayeredPane) getParent()).showToolTip){
                                ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                            }
                            repaint();
                        }
                        return;
                        } else {
                            if (errorMessage != null) {
                                errorMessage = null;
                                if(((DOOCSLayeredPane) getParent()).showToolTip){
                                    ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                                }
                                repaint();
                            }
                        }
                        // The result is used only when it differs from the input text and is not
                        // "...". It is parsed as a double and rounded, so "12.4" becomes 12.
                        if (!tmpValue.equalsIgnoreCase(newvalue) && !newvalue.equalsIgnoreCase("...")) {
                            lvalue = Math.round(Double.parseDouble(newvalue));
                        }
                        binary = Long.toBinaryString(lvalue);
                    }else {
                    value = dataOut.get_int(doocsIndex);
                    // Double text, exact for every int, so 5 becomes "5.0". An unchanged dataOp
                    // result compares equal and is not parsed again.
                    String tmpValue = Double.toString(value);
                    // evaluate dataOp expressions
                    String newvalue = DOOCSParameter.evaluateDataOp(tmpValue, DOOCSParameter.getBgAddress(this), doocsDataOp, this);

                    if (newvalue.startsWith("JavaScriptException")) {
                        if (errorMessage == null && doocsRunMode) {
                            errorMessage = newvalue;
                            System.out.println(CyvoTecAxis.actualTimeAsString() + " " + DOOCSParameter.getFullName(this) + ": " + fullDoocsAddress + ": " + newvalue);
                            if(((DOOCSLayeredPane) getParent()).showToolTip){
                                ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                            }
                            // In the int branch a script failure also empties the register.
                            bits.clear();
                            repaint();
                        }
                        return;
                    } else if (errorMessage != null) {
                        errorMessage = null;
                        if(((DOOCSLayeredPane) getParent()).showToolTip){
                                ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                        }
                    }
                    // A "..." result is ignored as well, keeping the raw integer.
                    if (!tmpValue.equalsIgnoreCase(newvalue) && !newvalue.equalsIgnoreCase("...")) {
                        value = (int) Math.round(Double.parseDouble(newvalue));
                    }
                    // A negative int gives its full 32-character two's complement string, so all
                    // 32 bits are set from the top bit down.
                    binary = Integer.toBinaryString(value);
                    }
                    bits.clear();
                    // With activeBits, BitSet index k gets bit nBits[k] of the value. Example:
                    // value 6 (binary 110) and "1,3": index 0 gets bit 1, which is 1, and bit 3
                    // lies beyond the string, so index 1 stays false after the clear.
                    if(doocsActiveBits != null && doocsActiveBits.length()> 0){
                        int counter = 0;
                        for(int ival: nBits){
                            if ((binary.length() - ival -1) >= 0) {
                                bits.set(counter, binary.charAt(binary.length() - ival - 1) == '1');
                            }
                            counter++;
                        }
                    }else{
                       // Character i from the right is bit i, so 6 sets indexes 1 and 2.
                       for (int i = 0; i < binary.length(); i++) {
                           bits.set(i, binary.charAt(binary.length() - i - 1) == '1');
                       }
                    }

                    repaint();
         } else {  //  DataError
            // A new or changed error text is stored, printed and shown. A repeated identical error
            // is only cleared from the display again.
            if (doocsRunMode && (errorMessage == null || !errorMessage.equalsIgnoreCase(dataOut.get_string_arg()))) {
                errorMessage = dataOut.get_string_arg();
                System.out.println(CyvoTecAxis.actualTimeAsString() + " " + DOOCSParameter.getFullName(this) + ": " + fullDoocsAddress + ": " + errorMessage);
                if(((DOOCSLayeredPane) getParent()).showToolTip){
                                ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                }
                repaint();
            }
             bits.clear();
             repaint();
            // Only in event mode (updateTime 0), and only for messages not beginning with
            // "(local)": a background thread waits 10 s and then calls reconnect. Every such error
            // callback starts its own thread.
            if (errorMessage != null &&!errorMessage.startsWith("(local)") && doocsRunMode && doocsUpdateTime == 0.0) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(10000);
                            DOOCSStatusRegister.this.reconnect();
                        } catch (InterruptedException e) {
                        }
                    }
                };
                thread.start();
            }
         }
   }

    /**
     * Draws in a copy of the Graphics so the rotation does not leak to other painting; the copy is
     * disposed at the end. After rotating, the code always draws a horizontal strip, whose long
     * side is width and whose cell thickness is height.
     */
    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        if (doocsRotate.equalsIgnoreCase("90")) {
            g2d.rotate(Math.PI / 2);
            // At 90 degrees the drawing is rotated and shifted back into view, so the strip's long
            // axis runs along the component height.
            g2d.translate(0, -getWidth() + 1);
        }
        if (doocsRotate.equalsIgnoreCase("180")) {
            g2d.rotate(Math.PI);
            g2d.translate(-getWidth() + 1, -getHeight() + 1);
        }
        if (doocsRotate.equalsIgnoreCase("270")) {
            g2d.rotate(-Math.PI / 2);
            g2d.translate(-getHeight() + 1, 0);
        }

        int x = 0;
        int y = 0;
        int width;
        int height;
        // With descriptions the cells are doocsBitWidth thick. At 0 and 90 degrees they are moved
        // to the far edge so the names fit on the near side.
        if (doocsRotate.equalsIgnoreCase("0") || doocsRotate.equalsIgnoreCase("180")) {
            if(doocsShowDescription){
                width = getSize().width - 1;
                height = doocsBitWidth-1;
                if(doocsRotate.equalsIgnoreCase("0")) g2d.translate(0, getSize().height-height-1);
            } else {
                width = getSize().width - 1;
                height = getSize().height - 1;
            }
        } else {                // rotate 90 and 270
            if(doocsShowDescription){
                width = getSize().height-1 ;
                height = doocsBitWidth-1;
                if(doocsRotate.equalsIgnoreCase("90")) g2d.translate(0, getSize().width-height-1);
            } else {
                width = getSize().height-1 ;
                height = getSize().width - 1;
            }

        }

         //  draw red if error message  DataError if server not running (online only)
        if(errorMessage != null){
                g2d.setColor(Color.RED);
                g2d.fillRect(0, 0 , width, height);
        }
        int length = doocsLength;
        int offset = doocsOffset;
        int regLength = doocsLength - doocsOffset;

        // With activeBits the cell count is the list size, and length is set equal so that cell i
        // shows BitSet index count-1-i.
        if(numberOfBits > 0){
            length = numberOfBits;
            regLength = numberOfBits;

        }

        if(doocsShowDescription){
            AffineTransform oldTrans = g2d.getTransform();
            g2d.setColor( DOOCSParameter.convertToColor(doocsTextColor, this));
            g2d.setFont( fDesc );
            // fall back to the predefined bit names
             if(bitNames == null) bitNames = ReadBitNames.preDefBits;

            bitArrayLength = bitNames.length;
            // Without activeBits, names are drawn only for cells whose index length-1-i is below
            // the name count. Example: length 16 with 8 names gives 8, so cells 8..15 show names
            // 7..0.
            int diffArrayLenght = length-bitArrayLength;
            if(doocsRotate.equalsIgnoreCase("0") || doocsRotate.equalsIgnoreCase("90")){
                // The text is turned by -90 degrees, so each name runs across the strip. Its
                // baseline coordinate is the cell's end along the long axis.
                g2d.rotate(-Math.PI / 2);
                for (int i = 0; i < regLength; i++) {
                    int xpos = Math.round(((float) width / regLength) * i);
                    int xpos2 = Math.round(((float) width / regLength) * (i+1));
                    int textPos = 0;
                    // Centres the text in a cell only when the cell is at least one font height
                    // long; otherwise it is drawn at the cell's edge.
                    if( (xpos2-xpos) >= maxStringWidth) textPos = ((xpos2-xpos)/2)- (maxStringWidth/2);
                    if(numberOfBits > 0){
                        // With activeBits the names are taken in reverse list order, matching the
                        // cell order of the coloured cells.
                        if(i < nBits.length && nBits[nBits.length-1-i] < bitNames.length){
                            g2d.drawString(bitNames[nBits[nBits.length-1-i]], 0, xpos2-textPos);
                       }
                    } else if( i >= diffArrayLenght && bitNames[length-1-i] != null){
                        g2d.drawString(bitNames[length-1-i], 0, xpos2-textPos);
                    }
                }
            } else {      // rotated by 180 and 270 degrees
                // At 180 and 270 degrees the names are drawn from the opposite corner with a +90
                // degree turn. Cell i then takes name i+offset, or list entry i with activeBits.
                if(doocsRotate.equalsIgnoreCase("180")) {
                    g2d.translate(getWidth()-1 ,doocsBitWidth  );
                }
                else{
                    g2d.translate(getHeight()-1 ,doocsBitWidth+1 );
                }
                g2d.rotate(Math.PI / 2);
                for (int i = 0; i < regLength; i++) {
                    int xpos = Math.round(((float) width / regLength) * i);
                    int xpos2 = Math.round(( (float)width / regLength) * (i+1) );
                    int textPos=0;
                    if( (xpos2-xpos) >= maxStringWidth) textPos = ((xpos2-xpos)/2)- (maxStringWidth/2);
                    if(numberOfBits > 0){
                        if(i < nBits.length && nBits[i] < bitNames.length){
                            g2d.drawString(bitNames[nBits[i]], 1, xpos2-textPos);
                        }
                    }else if( i + offset < bitArrayLength && bitNames[i+offset] != null){
                            g2d.drawString(bitNames[i+offset], 1, xpos2-textPos);
                    }
                }
            }
            // Restores the transform saved before the text so that the cells are drawn in the
            // unrotated strip frame.
            g2d.setTransform(oldTrans);
        } // end display description

         // Color

        for (int i = 0; i < regLength; i++) {
            int xpos = Math.round(((float) width / regLength) * i);
            // The highest displayed bit is in cell 0. For example, with length 16 cell 0 shows bit
            // 15. A transparent state paints nothing and leaves the background or the red error
            // fill visible.
            if (bits.get(length - i -1)) {
                g2d.setColor(DOOCSParameter.convertToColor(doocsTrueColor, this));
                if(doocsTrueTransparent == false){
                    g2d.fillRect(xpos, y + 2, Math.round(((float) width / regLength) * (i+1)) - xpos, height - 1);
                }
            } else {
                g2d.setColor(DOOCSParameter.convertToColor(doocsFalseColor, this));
                if(doocsFalseTransparent == false){
                    g2d.fillRect(xpos, y + 2, Math.round(((float) width / regLength) * (i+1)) - xpos , height - 1);
                }
            }
        }
       // stroke
        g2d.setColor(DOOCSParameter.convertToColor(doocsLineColor, this));
        // A stroke is set only above 1; size 1 keeps the Graphics default.
        if(doocsStrokeSize > 1){
            Stroke myStroke = new BasicStroke(doocsStrokeSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
            g2d.setStroke(myStroke);
        }
        if (!doocsLineTransparent) {
            // The outline and dividers start 2 px in, matching the fill.
            g2d.drawRect(x, y + 2, width, height - 2);
            for (int i = regLength; i > 0; i--) {
                int xpos = Math.round(((float) width / regLength) * i);
                // Every fourth divider, counted from the right end, runs the full strip height as
                // a nibble marker. Example: length 16, i=12 lies between bits 4 and 3. The right
                // edge itself (i == length) is skipped because the outline already draws it.
                if (((length - i) % 4) == 0 && i != length) {
                    g2d.drawLine(xpos, y, xpos, height);
                } else {
                    g2d.drawLine(xpos, y + 2, xpos, height - 1);
                }
            }
        }
        // transparent lines are shown in light gray in design mode
        if (doocsLineTransparent && !doocsRunMode) {
            g2d.setColor(Color.LIGHT_GRAY);
            g2d.drawRect(x, y + 2, width, height - 2);
            for (int i = regLength; i > 0; i--) {
                int xpos = Math.round(((float) width / regLength) * i);
                // This marker test counts i from the left rather than length-i from the right, so
                // its marker positions match the run-mode ones only in some layouts.
                if ((i % 4) == 0 && i != length) {
                    g2d.drawLine(xpos, y, xpos, height);
                } else {
                    g2d.drawLine(xpos, y + 2, xpos, height - 1);
                }
            }
        }

        // print errorMessage
        if(errorMessage != null){
                g2d.setColor(Color.BLACK);
                // The message is drawn in the rotated frame, 2 px above the component height, on
                // top of everything else.
                g2d.drawString(errorMessage, 10, getHeight()-2);
        }
        g2d.dispose();
   }

    public void setDoocsStrokeSize(int strokeSize) {
        // Used by paintComponent; it is not part of the parameter list and is not saved to XML.
        doocsStrokeSize = strokeSize;
    }

    @Override
    public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) {
        // Swaps 90 and 270. An undo entry is added only when the value really changed, so 0 and
        // 180 record nothing.
        String oldValue = getDoocsRotate();
        if(oldValue.equalsIgnoreCase("90")) setDoocsRotate("270");
        if(oldValue.equalsIgnoreCase("270")) setDoocsRotate("90");
        if(!oldValue.equalsIgnoreCase(getDoocsRotate())) change.add(new SetProperty(this, "rotate",           oldValue, getDoocsRotate()));
         return change;
    }

    @Override
    public ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> change) {
        // Swaps 0 and 180. A change is recorded only if one happened.
        String oldValue = getDoocsRotate();
        if(oldValue.equalsIgnoreCase("0")) setDoocsRotate("180");
        if(oldValue.equalsIgnoreCase("180")) setDoocsRotate("0");
        if(!oldValue.equalsIgnoreCase(getDoocsRotate())) change.add(new SetProperty(this, "rotate",           oldValue, getDoocsRotate()));
        return change;
    }

    @Override
    public ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> change) {
        // Every test reads oldValue, so exactly one mapping fires: 0→270→180→90→0. An undo entry
        // is always added, even for an unknown value where old and new are equal.
        String oldValue = getDoocsRotate();

        if(oldValue.equalsIgnoreCase("0")) setDoocsRotate("270");
        if(oldValue.equalsIgnoreCase("90")) setDoocsRotate("0");
        if(oldValue.equalsIgnoreCase("180")) setDoocsRotate("90");
        if(oldValue.equalsIgnoreCase("270")) setDoocsRotate("180");

        change.add(new SetProperty(this, "rotate", oldValue, getDoocsRotate()));
        return change;
    }

    @Override
    public ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> change) {
        // Turns the other way: 0→90→180→270→0. Like rotateLeft, it always records an undo entry.
        String oldValue = getDoocsRotate();

        if(oldValue.equalsIgnoreCase("0")) setDoocsRotate("90");
        if(oldValue.equalsIgnoreCase("90")) setDoocsRotate("180");
        if(oldValue.equalsIgnoreCase("180")) setDoocsRotate("270");
        if(oldValue.equalsIgnoreCase("270")) setDoocsRotate("0");
        change.add(new SetProperty(this, "rotate", oldValue, getDoocsRotate()));
        return change;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void reconnect() {
        // Reapplying the stored names either splits them again or reads them again from the
        // server.
        setDoocsBitNames(getDoocsBitNames());
        // Only event-mode monitors (updateTime 0) are restarted, by leaving and re-entering run
        // mode. Periodic monitors are left running.
        if (isRunMode() && doocsUpdateTime == 0.0) {
            setRunMode(false);
            setRunMode(true);
        }
    }

     private void getMaxStringSize(){
         // Needs a font before the first paint. The constructor sets fDesc before any setter can
         // call this.
         FontMetrics fm = getFontMetrics(fDesc);
          // calculate max Height of String
          maxStringWidth = fm.getHeight();
      }

    @Override
    public void dispose(){
        // Releases the EqCall and both buffers; the monitor is cleared separately, through
        // setRunMode(false) or an address change.
        eq.free();
        ed.free();
        data.free();
    }


 }
