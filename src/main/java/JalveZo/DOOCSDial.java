/*
 * Shows one numeric or string value read from a DOOCS-style control system address in a spinner,
 * and writes the user's edits back to that address. The user edits by typing and pressing Enter,
 * by the arrow keys, or by the spinner buttons. Left and Right move a one-character selection held
 * in caretPosition and kommaPosition, and calculateStepSize turns that digit into the model's
 * step, so Up and Down change exactly that digit. In run mode a background thread starts a
 * monitor, and dataCallback formats each received value into the model. stateChanged turns each
 * model change into an EqData of the server's type and sends it on another thread. The init flag
 * makes stateChanged skip changes that came from the server, and valueChanging plus a five-second
 * dead time stop callbacks from overwriting a value the user has just set.
 */
package JalveZo;

import CyvoTec.CyvoTecAxis;
import CyvoTec.CyvoTecWindow;

import editor.jddd;
import editor.undo.SetProperty;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;
import javax.swing.text.DefaultFormatter;

import ttf.doocs.clnt.ENS_DB;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dIFFF;
import ttf.doocs.clnt.dIIII;
import ttf.doocs.clnt.dUSTR;
import ttf.doocs.clnt.eq_rpc;
import ttf.doocs.clnt.time_t;

import xmlparser.IntegerParser;

public class DOOCSDial extends JSpinner implements EqCallback, ChangeListener, DOOCSComponent, MouseListener {

    /**
     * Editor text field of the spinner. All display, digit selection, colours and key bindings go
     * through it rather than through the spinner itself.
     */
    private final JFormattedTextField tf;
    /**
     * Supplies the step-sized next and previous values, the corrected text for a value, and the
     * old value that stateChanged compares against.
     */
    private final DOOCSDialNumberModel model;
    /**
     * Counts consecutive set failures whose message mentions missing permission or denied access.
     * Only the first of a run opens a dialog; any other outcome of a set resets it to 0.
     */
    private int noPermissionCounter = 0;
    /**
     * Set after a set fails with "Server unavailable". That first failure only logs and returns
     * without reverting the value; the next one clears the flag and takes the normal revert path,
     * so the two paths alternate.
     */
    private boolean serverUnavailable = false;
    /**
     * One-based position just right of the selected digit, so the selection is always
     * [caretPosition - 1, caretPosition). It stays -1 until the first server value or click sets
     * it.
     */
    private int caretPosition = -1;
    /**
     * Index of '.' in the displayed value, or -1 for values without a decimal point. The caret
     * movement code steps over it so the point itself is never the selected character.
     */
    private int kommaPosition = -1;
    /**
     * Copy-drag starter for the two arrow buttons. It is created here but only attached when the
     * dial first enters run mode.
     */
    private final MouseMotionAdapter listenerDrag;
    /**
     * Last error text from a read or a set. A non-empty value means the background was turned red;
     * dataCallback clears it on the next good value.
     */
    private String errorMessage = "";
    /**
     * When true, the next stateChanged call only clears it and returns without sending. It starts
     * true, and it is set again before every model update that must not be echoed back to the
     * server.
     */
    private boolean init = true;
    /**
     * Makes the run-mode mouse listeners get attached only on the first switch into run mode, so
     * repeated switches do not stack duplicate listeners.
     */
    private boolean buttonInit = true;
    /**
     * True while stateChanged runs. The up and down actions do nothing while it is set.
     */
    private boolean inStateChanged = false;
    /**
     * Set while the mouse is over the text field or a button. The delayed focus threads read it
     * after 200 ms and give up if the mouse has left.
     */
    private boolean entered = false;
    /**
     * Cancels a pending monitor start. The start threads check it before calling startMonitors and
     * again afterwards; leaving run mode or changing the address sets it.
     */
    protected boolean stopState = false;
    private String doocsAddress = null;
    private String fullDoocsAddress = null;
    private String doocsToolTipText = null;
    private int doocsIndex = 0;
    /**
     * Interval passed to get_monitor. A value of 0 selects the other monitor mode in startMonitors
     * and enables the delayed reconnect after read errors.
     */
    private float doocsUpdateTime = 1.0f;
    /**
     * Lower limit. Limits are enforced only when doocsMax > doocsMin, so the default pair 0/0
     * disables all range checks.
     */
    private double doocsMin = 0;
    private double doocsMax = 0;
    /**
     * Number of digits after the point used when formatting float-like values. A value of 0 rounds
     * the value to an integer instead.
     */
    private int doocsPrecision = 2;
    /**
     * When true, entering run mode or changing the address in run mode reloads doocsMin and
     * doocsMax from the server.
     */
    private boolean limitsFromServer = false;
    private boolean doocsScale = true;
    private String doocsLayer = "NONE";
    private boolean doocsRunMode = false;
    private Rectangle m_initialBounds;
    /**
     * Client used for monitors, reads, option queries and sets.
     */
    private final EqCall eq = new EqCall();
    /**
     * Request buffer passed along with every get and monitor call.
     */
    private EqData ed = new EqData();
    /**
     * Outgoing value built by stateChanged and sent by the send thread. For array and structured
     * types it starts as a copy of the last received data.
     */
    private EqData ed_set = new EqData();
    /**
     * Receives monitor data. It also serves as the source of the old value string for the change
     * log and as the template that ed_set copies from.
     */
    private final EqData data = new EqData();
    private EqAdr adrData = null;
    private int adrDataId = 0;
    /**
     * Server type code. It stays -1 until the first good callback latches it, is reset by an
     * address change, and selects the parse and send branch in stateChanged and the formatting on
     * Enter.
     */
    private int dataType = -1;
    /**
     * Milliseconds after a send during which dataCallback ignores incoming values.
     */
    private static final long DEADTIMEDURATION = 5000;
    /**
     * Time, in currentTimeMillis units, until which callbacks are ignored. stateChanged sets it to
     * the current time plus DEADTIMEDURATION just before a send.
     */
    private long updateDeadTime = 0;
    private String doocsTextColor;
    private String doocsBgColor;
    private boolean doocsEnabled = true;
    private boolean valueChanging = false; //if user is changing the value by mouse or buttons server callback should not change the value
    /**
     * Current send thread. While it is alive the up and down actions are ignored, so a new step
     * cannot start before the previous set finishes.
     */
    private Thread thSend;

    public DOOCSDial() {
        super();

        // Installing the custom model before the change listener means later model changes reach
        // stateChanged through the spinner's own change events.
        model = new DOOCSDialNumberModel();
        setModel(model);
        addChangeListener(this);

        // Every editor that JSpinner creates extends DefaultEditor, so this cast holds for the
        // editor created for the model set just above.
        tf = ((JSpinner.DefaultEditor) getEditor()).getTextField();
        tf.setHorizontalAlignment(JTextField.RIGHT);
        tf.setSelectedTextColor(Color.YELLOW);
        tf.setSelectionColor(Color.BLUE);
        // Right alignment keeps the digits anchored at the right edge, which is the reference the
        // caret arithmetic uses. Overwrite mode is switched off just below, so typed characters
        // are inserted.
        tf.setEditable(true);
        tf.setFont(new Font("Arial", Font.BOLD, 12));

        ((DefaultFormatter) tf.getFormatter()).setOverwriteMode(false);

        // The initial colours are kept as strings so that setters, getters and the XML writer all
        // work on the same string form.
        doocsBgColor = DOOCSParameter.getDoocsColor(tf.getBackground());
        doocsTextColor = DOOCSParameter.getDoocsColor(tf.getForeground());

        //disable by default
        setEnabled(doocsRunMode);

        // Components 0 and 1 are the arrow buttons (they are cast to JButton later). Removing the
        // look-and-feel's mouse handlers stops a click from changing the value directly. In run
        // mode the buttons get listeners that go through upActionPerformed and downActionPerformed
        // and their guards.
        removeOldMouseListeners(getComponent(0));
        removeOldMouseListeners(getComponent(1));

        // Installs the Enter, Left, Right, Up and Down bindings on the text field.
        addKeyStrokes();

        // Setting both the preferred size and the size gives a default footprint before an editor
        // supplies bounds.
        setPreferredSize(new Dimension(80, 20));
        setSize(new Dimension(80, 20));

        // The drag started in setDragString exports through this handler.
        setTransferHandler(new StringTransferHandler());

        // Created here so the final field is set, but only attached to the buttons in setRunMode.
        listenerDrag = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                setDragString(e);
            }
        };
    }

    /**
     * Starts a copy drag of this dial through its transfer handler, using the mouse event that
     * triggered the drag.
     */
    private void setDragString(MouseEvent e) {
        TransferHandler tr = getTransferHandler();
        tr.exportAsDrag(this, e, TransferHandler.COPY);
    }

    /**
     * Stores the string form for persistence and applies the converted colour to the text field,
     * not to the spinner.
     */
    public void setDoocsTextColor(String col) {
        doocsTextColor = col;
        tf.setForeground(DOOCSParameter.convertToColor(col, this));
    }

    public String getDoocsTextColor() {
        return doocsTextColor;
    }

    /**
     * Same split as the text colour: the string is kept for XML and the converted colour goes to
     * the text field.
     */
    public void setDoocsBgColor(String col) {
        doocsBgColor = col;
        tf.setBackground(DOOCSParameter.convertToColor(col, this));
    }

    public String getDoocsBgColor() {
        return doocsBgColor;
    }

    /**
     * Sets the font of the spinner and also passes it on to the text field.
     */
    @Override
    public void setFont(Font f) {
        super.setFont(f);
        if (tf != null) {
            if (f != null) {
                tf.setFont(f);
            }
        }
    }

    /**
     * Removes every MouseListener currently registered on the given component.
     */
    private void removeOldMouseListeners(Component comp) {
        MouseListener[] mls = comp.getListeners(MouseListener.class);
        for (MouseListener ml : mls) {
            comp.removeMouseListener(ml);
        }
    }

    /**
     * Does nothing without a valid address. Otherwise it reinitialises the shared data buffer and
     * subscribes. The returned id is kept so setRunMode and setFullDoocsAddress can clear exactly
     * this monitor. An update time of 0 selects mode 1; any other value selects mode 3.
     */
    private void startMonitors() {
        if (adrData == null) {
            return;
        }

        data.init();

        if (doocsUpdateTime == 0) {
            adrDataId = eq.get_monitor(adrData, ed, data, 1, doocsUpdateTime, this, null);
        } else {
            adrDataId = eq.get_monitor(adrData, ed, data, 3, doocsUpdateTime, this, null);
        }
    }

    /**
     * Dropped text is ignored.
     */
    @Override
    public void setDnDText(String text) {
    }

    /**
     * A drag from this dial carries its full address.
     */
    @Override
    public String getDnDText() {
        return fullDoocsAddress;
    }

    public String getText() {
        return tf.getText();
    }

    /**
     * A double click selects the whole text. A right click probes the address with ".HIST"
     * appended and opens the history plot only if that read reports no error; the probe reads into
     * a buffer of its own. Any other click turns the click position into the
     * selected digit.
     */
    @Override
    public void mouseClicked(MouseEvent e) {

        if (e.getClickCount() == 2) {
            tf.selectAll();
            return;
        }

        if (SwingUtilities.isRightMouseButton(e)) {
            EqAdr histAdr = new EqAdr(fullDoocsAddress + ".HIST");
            EqData histData = new EqData();
            eq.get(histAdr, ed, histData);
            if (histData.error() == 0) {
                CyvoTecWindow.showHist(fullDoocsAddress, this);
            }
            histData.free();
            return;
        }

        // The caret index after a click becomes the digit position; selectCaretPosition then moves
        // it off '.' or '-' if needed.
        caretPosition = tf.getCaretPosition();
        selectCaretPosition();

    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Selects the current digit 200 ms after the mouse enters, unless the mouse has already left
     * by then.
     */
    @Override
    public void mouseEntered(MouseEvent e) {

        entered = true;

        Runnable runnable = () -> {
            try {
                Thread.sleep(200);

                if (!entered) {
                    return;
                }

                selectCaretPosition();
            } catch (InterruptedException e1) {
            }
        };
        Thread th = new Thread(runnable, "Dial getting focus");
        th.start();

    }

    /**
     * Clearing the flag makes any pending delayed focus thread return without selecting.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        entered = false;
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Adjusts the caret so the selection is a digit and then applies it. For "-12.50",
     * kommaPosition is 3; a caret of 4 would select '.', so it becomes 5 and selects '5'. A caret
     * of 1 would select '-', so it becomes 2 and selects '1'.
     */
    private void selectCaretPosition() {

        if (kommaPosition != -1) {
            if (kommaPosition == caretPosition - 1) {
                caretPosition++;
            }
        }

        if (tf.getText() != null) {
            if ((tf.getText().startsWith("-")) && (caretPosition == 1)) {
                caretPosition++;
            }
        }

        // The step is computed from the adjusted caret before focus is requested, so the step and
        // the selection agree.
        calculateStepSize();

        tf.requestFocusInWindow();

        // The selection is posted to the event queue so it is applied after the focus request has
        // been processed, which could otherwise replace it.
        SwingUtilities.invokeLater(() -> {
            tf.select(caretPosition - 1, caretPosition);
            tf.requestFocus();
        });

    }

    /**
     * Replaces the text field's default Enter and caret-key behaviour. Left and Right move the
     * digit selection, and Up and Down step the selected digit.
     */
    private void addKeyStrokes() {

        tf.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "enterActionName");
        tf.getActionMap().put("enterActionName", new AbstractAction("enterActionName") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // valueChanging stays true for the whole handler so a callback arriving meanwhile
                // cannot overwrite the typed text. Float.parseFloat checks that the text is
                // numeric for every type, including integer types such as "12".
                valueChanging = true;
                StringBuilder value = new StringBuilder(tf.getText());
                try {
                    float val = Float.parseFloat(value.toString());

                    // Only these type codes are reformatted to the configured precision. For
                    // precision 3, "1.5" becomes "1.500"; integer and string types keep the text
                    // as typed.
                    if ((dataType == 2) || (dataType == 6)
                            || (dataType == 100) || (dataType == 110)) {
                        // The doubled percent sign gives a literal format, for example "%2.2f" for
                        // precision 2.
                        String fmt = String.format("%%2.%df", doocsPrecision);
                        value = new StringBuilder(String.format(Locale.ENGLISH, fmt, val));
                        // The zero padding runs only when the formatted text has no exponent
                        // marker.
                        if (!value.toString().contains("E")) {
                            while (value.substring(value.toString().indexOf(".") + 1).length() < doocsPrecision) {
                                value.append("0");
                            }
                        }
                        // With precision 0 the value is rounded to a whole number, for example 2.6
                        // becomes "3".
                        if (doocsPrecision == 0) {
                            value = new StringBuilder(Integer.toString(Math.round(val)));
                        }
                    }

                    // The model normalises the text. Setting it fires stateChanged, which sends
                    // the value; an unchanged value is not set again.
                    value = new StringBuilder(model.getCorrectedValue(value.toString()).toString());
                    if (!value.toString().equals(model.getValue())) {
                        model.setValue(value.toString());
                    }
                    // Restores the configured background, which an earlier error may have turned
                    // red.
                    tf.setBackground(DOOCSParameter.convertToColor(doocsBgColor));
                    tf.selectAll();
                } catch (NumberFormatException nfe) {
                    // Non-numeric input restores the shown text and shows the type name in a dialog.
                    onNumberFormatException(nfe, model.getValue().toString());
                }
                valueChanging = false;
            }
        });

        // Moves the selection one digit to the left, stopping at the first character and never
        // onto a leading '-'. For "12.5" with caret 4 (on '5') and kommaPosition 2, caret becomes
        // 3, which would select '.', so it drops to 2 and selects '2'.
        tf.getInputMap().put(KeyStroke.getKeyStroke("LEFT"), "leftActionName");
        tf.getActionMap().put("leftActionName", new AbstractAction("leftActionName") {
            @Override
            public void actionPerformed(ActionEvent evt) {

                if (tf.getText().length() > 0) {
                    if (caretPosition > 1) {
                        if ((caretPosition == 2) && (tf.getText().startsWith("-"))) {
                            return;
                        }

                        caretPosition--;
                        if (kommaPosition != -1) {
                            if (kommaPosition == caretPosition - 1) {
                                caretPosition--;
                            }
                        }
                        calculateStepSize();
                    }
                }
            }
        });

        // Moves the selection one digit to the right, stopping at the last character. For "12.5"
        // with caret 2, caret becomes 3, which would select '.', so it moves on to 4 and selects
        // '5'.
        tf.getInputMap().put(KeyStroke.getKeyStroke("RIGHT"), "rightActionName");
        tf.getActionMap().put("rightActionName", new AbstractAction("rightActionName") {
            @Override
            public void actionPerformed(ActionEvent evt) {

                if (tf.getText().length() > 0) {
                    if (caretPosition < tf.getText().length()) {
                        caretPosition++;
                        if (kommaPosition != -1) {
                            if (kommaPosition == caretPosition - 1) {
                                caretPosition++;
                            }
                        }
                        calculateStepSize();
                    }
                }
            }
        });

        tf.getInputMap().put(KeyStroke.getKeyStroke("UP"), "upActionName");
        tf.getActionMap().put("upActionName", new AbstractAction("upActionName") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                upActionPerformed();
            }
        });

        tf.getInputMap().put(KeyStroke.getKeyStroke("DOWN"), "downActionName");
        tf.getActionMap().put("downActionName", new AbstractAction("downActionName") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                downActionPerformed();
            }
        });

    }

    /**
     * Steps the selected digit up. It only acts in run mode, outside stateChanged, with no send in
     * progress, with a valid address and a value, and when exactly one character is selected, so
     * the step size matches a visible digit. Setting the model value fires stateChanged, which
     * sends it.
     */
    private void upActionPerformed() {

        if ((doocsRunMode) && (!inStateChanged) && ((thSend == null) || (!thSend.isAlive())) && (adrData != null)
                && (model.getValue() != null)) {
            if ((tf.getSelectedText() != null) && (tf.getSelectedText().length() == 1)) {

                valueChanging = true;

                // When the new value is longer, the caret moves right so the same digit counted
                // from the right stays selected. For "99" with caret 1 (tens digit, step 10), the
                // next value "109" is longer, so caret becomes 2 and selects the tens digit '0'.
                if (model.getNextResizedValue() != null) {
                    if (model.getValue().toString().length() < model.getNextResizedValue().toString().length()) {
                        caretPosition++;
                    }
                }

                model.setValue(model.getNextResizedValue());

                // If the adjusted caret lands just right of '.', it moves back so the point is not
                // selected.
                if (kommaPosition != -1) {
                    if (kommaPosition == caretPosition - 1) {
                        caretPosition--;
                    }
                }

                // The caret is clamped to the new text length before the step is recomputed.
                if (caretPosition > model.getValue().toString().length()) {
                    caretPosition = model.getValue().toString().length();
                }

                calculateStepSize();

                valueChanging = false;
            }
        }
    }

    /**
     * Steps the selected digit down, under the same guards as upActionPerformed. The caret is
     * adjusted for the length of the new value and for the sign before the model is set, so the
     * same digit counted from the right stays selected.
     */
    private void downActionPerformed() {

        if ((doocsRunMode) && (!inStateChanged) && ((thSend == null) || (!thSend.isAlive())) && (adrData != null)
                && (model.getValue() != null)) {
            if ((tf.getSelectedText() != null) && (tf.getSelectedText().length() == 1)) {

                valueChanging = true;

                // A longer previous value, for example a new leading '-', moves the caret right.
                if (model.getPreviousResizedValue() != null) {
                    if (model.getValue().toString().length() < model.getPreviousResizedValue().toString().length()) {
                        caretPosition++;
                    }
                }

                // A shorter previous value moves the caret left, but never below 1. For "100" with
                // caret 2 (tens digit), a previous value of "90" gives caret 1, which selects the
                // tens digit '9'.
                if (model.getPreviousResizedValue() != null) {
                    if (caretPosition > 1) {
                        if (model.getValue().toString().length() > model.getPreviousResizedValue().toString().length()) {
                            caretPosition--;
                        }
                    }
                }

                // When the sign first appears, this undoes one right shift. The check against the
                // text after the update moves the caret off the '-' again.
                if (model.getPreviousResizedValue() != null) {
                    if (!(model.getValue().toString().startsWith("-"))
                            && (model.getPreviousResizedValue().toString().startsWith("-"))) {
                        caretPosition--;
                    }
                }

                model.setValue(model.getPreviousResizedValue());

                if (kommaPosition != -1) {
                    if (kommaPosition == caretPosition - 1) {
                        caretPosition--;
                    }
                }

                // The caret is clamped to the text length, and then moved right if it would select
                // a leading '-'.
                if (caretPosition > model.getValue().toString().length()) {
                    caretPosition = model.getValue().toString().length();
                }

                if ((tf.getText().startsWith("-")) && (caretPosition == 1)) {
                    caretPosition++;
                }

                calculateStepSize();
                valueChanging = false;
            }
        }
    }

    /**
     * The string form is the component name.
     */
    @Override
    public String toString() {
        return this.getName();
    }

    public void setDoocsAddress(String address) {
        doocsAddress = address;
    }

    public String getDoocsAddress() {
        return doocsAddress;
    }

    /**
     * Does nothing for null or for an address that is unchanged ignoring case. Otherwise it resets
     * dataType so the next callback detects it again, clears the old monitor, and sets stopState
     * to cancel any monitor start still pending. An invalid address leaves adrData null, which
     * disables monitoring, sending and stepping. In run mode, limits are reloaded on the caller's
     * thread before a new monitor thread starts.
     */
    @Override
    public void setFullDoocsAddress(String address) {
        if (address == null) {
            return;
        }
        if ((fullDoocsAddress == null) || (!fullDoocsAddress.equalsIgnoreCase(address))) {
            fullDoocsAddress = address;
            dataType = -1;

            if (adrData != null) {
                eq.clear_monitor(adrDataId);
            }

            stopState = true;
            adrData = new EqAdr(fullDoocsAddress);

            if (!EqAdr.isValidAdr(fullDoocsAddress)) {
                adrData = null;
            } else if (doocsRunMode) {
                if (limitsFromServer) {
                    resetLimitsFromServer();
                }

                stopState = false;
                Thread thread = new Thread() {
                    @Override
                    public void run() {

                        try {
                            if (stopState) { //cancelled while this thread was waiting --> do not start the monitor
                                System.out.println(
                                        "Was canceled before!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                                return;
                            }

                            startMonitors();

                            // If stopState was set while startMonitors was running, the monitor
                            // just created is cleared again.
                            if ((adrData != null) && (stopState == true)) {
                                eq.clear_monitor(adrDataId);
                                System.out.println(
                                        "Was canceled after --> remove monitor!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                            }

                        } catch (Exception e) {
                            // Any exception from starting the monitor is only logged with the
                            // address.
                            System.out.println("Exception in startMonitoring!!!!!!!!!!!!!!!!!  " + e.toString() + " Adr:"
                                    + getFullDoocsAddress());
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

    @Override
    public void setDoocsToolTipText(String ttt) {
        doocsToolTipText = ttt;
    }

    @Override
    public String getDoocsToolTipText() {
        return doocsToolTipText;
    }

    public void setDoocsUpdateTime(float time) {
        doocsUpdateTime = time;
    }

    public float getDoocsUpdateTime() {
        return doocsUpdateTime;
    }

    public void setDoocsMin(double min) {
        doocsMin = min;
    }

    public double getDoocsMin() {
        return doocsMin;
    }

    public void setDoocsMax(double max) {
        doocsMax = max;
    }

    public double getDoocsMax() {
        return doocsMax;
    }

    public void setLimitsFromServer(boolean limit) {
        limitsFromServer = limit;
    }

    public boolean getLimitsFromServer() {
        return limitsFromServer;
    }

    /**
     * Reloads the limits, using the shared data buffer. For the "EPICS" option it reads the
     * ".LOPR" and ".HOPR" properties. For "DOOCS" or "TINE" it takes elements 1 and 2 of ".EGU" as
     * min and max. A failed read leaves that limit unchanged.
     */
    private void resetLimitsFromServer() {
        EqAdr ea = new EqAdr(fullDoocsAddress);
        if (eq.get_option(ea, 1).equalsIgnoreCase("EPICS")) {
            ea = new EqAdr(fullDoocsAddress + ".LOPR");
            data.init();
            eq.get(ea, ed, data);
            if (data.error() == 0) {
                setDoocsMin(data.get_float());
            }

            ea = new EqAdr(fullDoocsAddress + ".HOPR");
            data.init();
            eq.get(ea, ed, data);
            if (data.error() == 0) {
                setDoocsMax(data.get_float());
            }
        }

        // ea was replaced by the ".HOPR" address in the branch above, so after that branch the
        // option is asked for that address.
        if ((eq.get_option(ea, 1).equalsIgnoreCase("DOOCS"))
                || (eq.get_option(ea, 1).equalsIgnoreCase("TINE"))) {
            ea = new EqAdr(fullDoocsAddress + ".EGU");
            data.init();
            eq.get(ea, ed, data);
            if (data.error() == 0) {
                setDoocsMin(data.get_float(1));
                setDoocsMax(data.get_float(2));
            }
        }

    }

    /**
     * The precision is passed on to the model as well, so its step and rounding match the
     * displayed digits.
     */
    public void setDoocsPrecision(int precision) {
        doocsPrecision = precision;
        model.setPrecision(precision);
    }

    public int getDoocsPrecision() {
        return doocsPrecision;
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

    /**
     * The flag only takes effect on the component in run mode; in edit mode the dial stays
     * disabled.
     */
    public void setDoocsEnabled(boolean ena) {
        doocsEnabled = ena;
        if (doocsRunMode) {
            setEnabled(doocsEnabled);
        }
    }

    public boolean getDoocsEnabled() {
        return doocsEnabled;
    }

    /**
     * The effective enabled state is bRun && doocsEnabled. Entering run mode optionally reloads
     * the limits and starts the monitor on a background thread that checks stopState before and
     * after startMonitors. Leaving run mode sets stopState and then clears the monitor, so a start
     * still pending or in progress is cancelled.
     */
    @Override
    public void setRunMode(boolean bRun) {
        doocsRunMode = bRun;

        if (doocsEnabled) {
            setEnabled(bRun);
        } else {
            setEnabled(false);
        }

        if (bRun) {
            if (limitsFromServer) {
                resetLimitsFromServer();
            }
            stopState = false;
            Thread thread = new Thread() {
                @Override
                public void run() {

                    try {
                        if (stopState) { //cancelled while this thread was waiting --> do not start the monitor
                            System.out.println(
                                    "Was canceled before!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                            return;
                        }

                        startMonitors();

                        if ((adrData != null) && (stopState == true)) {
                            eq.clear_monitor(adrDataId);
                            System.out.println(
                                    "Was canceled after --> remove monitor!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                        }

                    } catch (Exception e) {
                        System.out.println("Exception in startMonitoring!!!!!!!!!!!!!!!!!  " + e.toString() + " Adr:"
                                + getFullDoocsAddress());
                    }
                }
            };
            thread.setName("startMonitor");
            thread.start();

            // The first entry into run mode attaches the mouse handling. The listeners stay
            // attached after leaving run mode, where the run-mode checks in the actions make them
            // do nothing.
            if (buttonInit) {
                if (doocsEnabled) {
                    setEnabled(true);
                } else {
                    setEnabled(false);
                }

                // The dial itself handles clicks and hovers on the text field. Both buttons get
                // the copy-drag listener and a click listener that calls the step action for that
                // button.
                tf.addMouseListener(this);

                (((JButton) this.getComponent(0))).addMouseMotionListener(listenerDrag);
                (((JButton) this.getComponent(1))).addMouseMotionListener(listenerDrag);

                (((JButton) this.getComponent(0))).addMouseListener(new MouseListener() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        upActionPerformed();
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                    }

                    // Hovering the up button shows the lightning cursor, whitens the button and,
                    // after 200 ms if still hovered, focuses the text field and reselects the
                    // current digit.
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        entered = true;
                        DOOCSDial.this.setCursor(jddd.lightningCursor);
                        (((JButton) DOOCSDial.this.getComponent(0))).setBackground(Color.WHITE);

                        Runnable runnable = () -> {
                            try {
                                Thread.sleep(200);

                                if (!entered) {
                                    return;
                                }

                                tf.requestFocusInWindow();

                                SwingUtilities.invokeLater(() -> {
                                    tf.select(caretPosition - 1, caretPosition);
                                    tf.requestFocus();
                                });
                            } catch (InterruptedException e1) {
                            }
                        };
                        Thread th = new Thread(runnable, "Dial getting focus");
                        th.start();
                    }

                    // Leaving the button restores the default cursor and a fixed light grey
                    // background, and clears entered so the pending focus thread gives up.
                    @Override
                    public void mouseExited(MouseEvent e) {
                        entered = false;
                        DOOCSDial.this.setCursor(jddd.defaultCursor);
                        (((JButton) DOOCSDial.this.getComponent(0))).setBackground(new Color(238, 238, 238));
                    }
                });
                (((JButton) this.getComponent(1))).addMouseListener(new MouseListener() {
                    // The down button mirrors the up button but calls downActionPerformed.
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        downActionPerformed();
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                    }

                    // Same delayed focus and highlight as the up button, applied to button 1.
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        entered = true;
                        DOOCSDial.this.setCursor(jddd.lightningCursor);
                        (((JButton) DOOCSDial.this.getComponent(1))).setBackground(Color.WHITE);

                        Runnable runnable = () -> {
                            try {
                                Thread.sleep(200);

                                if (!entered) {
                                    return;
                                }

                                tf.requestFocusInWindow();

                                SwingUtilities.invokeLater(() -> {
                                    tf.select(caretPosition - 1, caretPosition);
                                    tf.requestFocus();
                                });
                            } catch (InterruptedException e1) {
                            }
                        };
                        Thread th = new Thread(runnable, "Dial getting focus");
                        th.start();
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        entered = false;
                        DOOCSDial.this.setCursor(jddd.defaultCursor);
                        (((JButton) DOOCSDial.this.getComponent(1))).setBackground(new Color(238, 238, 238));
                    }
                });

                buttonInit = false;
            }

        } else {
            // Set first so a start thread still in progress removes the monitor it creates.
            stopState = true;
            // Only clears the monitor if an address was valid.
            if (adrData != null) {
                eq.clear_monitor(adrDataId);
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

    /**
     * Parameters the editor offers. The array order is also the order in which
     * getDOOCSXmlStructure writes the child elements. "size" and "runMode" are accepted by the
     * setter but missing here, so they are never written.
     */
    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        DOOCSParameter[] parameters = {new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                                       new DOOCSParameter("adr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL),
                                       new DOOCSParameter("index", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
                                       new DOOCSParameter("updateTime", jddd.ParameterTypes.FLOAT, jddd.Levels.NORMAL),
                                       new DOOCSParameter("min", jddd.ParameterTypes.DOUBLE, jddd.Levels.NORMAL),
                                       new DOOCSParameter("max", jddd.ParameterTypes.DOUBLE, jddd.Levels.NORMAL),
                                       new DOOCSParameter("precision", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
                                       new DOOCSParameter("textFont", jddd.ParameterTypes.FONT, jddd.Levels.NORMAL),
                                       new DOOCSParameter("textColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                                       new DOOCSParameter("bgColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                                       new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                                       new DOOCSParameter("limitsFromServer", jddd.ParameterTypes.BOOLEAN,
                                                          jddd.Levels.EXPERT,
                                                          "<html>Read limits from DOOCS/TINE proprety .EGU" +
                                                          "<p>or EPICS property .LOPR and .HOPR" +
                                                          "</html>"),
                                       new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
                                       new DOOCSParameter("enabled", jddd.ParameterTypes.BOOLEAN, jddd.Levels.EXPERT),
                                       new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
                                       new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
        };
        return parameters;
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        return null;
    }

    /**
     * Writes name and bounds as attributes and the other parameters as child elements, skipping
     * null values and values equal to their defaults. The "Arial,1,12" font default matches the
     * bold 12-point Arial set in the constructor. Precision has no skip rule and is always
     * written. A dial whose only non-default setting is index 2, and whose colours equal the
     * skipped strings, writes just index and precision elements.
     */
    @Override
    public StringBuffer getDOOCSXmlStructure() {

        StringBuffer xmlStructure = new StringBuffer("<DOOCSDial ");

        xmlStructure.append("name=\"").append(DOOCSParameter.correct(this.getName())).append("\" ");
        xmlStructure.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(this.getBounds())).append("\">");

        DOOCSParameter[] param = getDOOCSParameterList();
        for (int i = 0; i < param.length; i++) {
            if (param[i].parameter.equalsIgnoreCase("name")) {
                continue;
            }
            if (param[i].parameter.equalsIgnoreCase("bounds")) {
                continue;
            }
            Object paramValue = getDOOCSParameter(param[i].parameter);
            if (paramValue == null) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("adr")) && (paramValue.toString().equalsIgnoreCase(""))) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("index")) && (paramValue.toString().equalsIgnoreCase("0"))) {
                continue;
            }
            // Float.toString(1.0f) gives "1.0", the string form of the default update time.
            if ((param[i].parameter.equalsIgnoreCase("updateTime")) && (paramValue.toString().equalsIgnoreCase("1.0"))) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("min")) && (paramValue.toString().equalsIgnoreCase("0.0"))) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("max")) && (paramValue.toString().equalsIgnoreCase("0.0"))) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("textColor")) && (paramValue.toString().equalsIgnoreCase("51,51,51"))) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("textFont"))
                        && (paramValue.toString().equalsIgnoreCase("Arial,1,12"))) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("bgColor")) && (paramValue.toString().equalsIgnoreCase("255,255,255"))) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("toolTipText")) && (paramValue.toString().equalsIgnoreCase(""))) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("limitsFromServer"))
                        && (paramValue.toString().equalsIgnoreCase("false"))) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("layer")) && (paramValue.toString().equalsIgnoreCase("NONE"))) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("enabled")) && (paramValue.toString().equalsIgnoreCase("true"))) {
                continue;
            }
            if ((param[i].parameter.equalsIgnoreCase("scale")) && (paramValue.toString().equalsIgnoreCase("true"))) {
                continue;
            }

            // Values pass through DOOCSParameter.correct before being placed between the tags.
            xmlStructure.append("<").append(param[i].parameter).append(">");
            xmlStructure.append(DOOCSParameter.correct(paramValue.toString()));
            xmlStructure.append("</").append(param[i].parameter).append(">");
        }
        xmlStructure.append("</DOOCSDial>\n");

        return xmlStructure;
    }

    /**
     * Dispatches case-insensitively to the matching setter and always repaints. "adr" stores only
     * the short address and starts no monitoring. Unknown names are logged and otherwise ignored;
     * Float.parseFloat and Double.parseDouble throw on malformed numbers.
     */
    @Override
    public void setDOOCSParameter(String parameter, String value) {
        if (parameter.equalsIgnoreCase("name")) {
            this.setName(value);
        } else if (parameter.equalsIgnoreCase("adr")) {
            this.setDoocsAddress(value);
        } else if (parameter.equalsIgnoreCase("index")) {
            this.setDoocsIndex(IntegerParser.parseInt(value));
        } else if (parameter.equalsIgnoreCase("updateTime")) {
            this.setDoocsUpdateTime(Float.parseFloat(value));
        } else if (parameter.equalsIgnoreCase("min")) {
            this.setDoocsMin(Double.parseDouble(value));
        } else if (parameter.equalsIgnoreCase("max")) {
            this.setDoocsMax(Double.parseDouble(value));
        } else if (parameter.equalsIgnoreCase("precision")) {
            this.setDoocsPrecision(IntegerParser.parseInt(value));
        } else if (parameter.equalsIgnoreCase("textFont")) {
            // The font goes straight to the text field, and the dial's height is then grown if it
            // is too small.
            tf.setFont(DOOCSParameter.convertToFont(value));
            checkBoundsForNewFont();
        } else if (parameter.equalsIgnoreCase("textColor")) {
            this.setDoocsTextColor(value);
        } else if (parameter.equalsIgnoreCase("bgColor")) {
            this.setDoocsBgColor(value);
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            this.setDoocsToolTipText(value);
        } else if (parameter.equalsIgnoreCase("limitsFromServer")) {
            this.setLimitsFromServer(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("layer")) {
            this.setDoocsLayer(value);
        } else if (parameter.equalsIgnoreCase("enabled")) {
            this.setDoocsEnabled(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("scale")) {
            this.setDoocsScale(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("bounds")) {
            this.setBounds(DOOCSParameter.convertToBounds(value));
        } else if (parameter.equalsIgnoreCase("size")) {
            this.setSize(DOOCSParameter.convertToSize(value));
        } else if (parameter.equalsIgnoreCase("runMode")) {
            this.setRunMode(Boolean.parseBoolean(value));
        } else {
            System.out.println("DOOCSDial.setDOOCSParameter: wrong parameter " + parameter);
        }
        this.repaint();
    }

    /**
     * Mirrors setDOOCSParameter and returns boxed values for numeric and boolean parameters.
     * Unknown names are logged and give null, which the XML writer skips.
     */
    @Override
    public Object getDOOCSParameter(String parameter) {
        if (parameter.equalsIgnoreCase("name")) {
            return this.getName();
        } else if (parameter.equalsIgnoreCase("adr")) {
            return this.getDoocsAddress();
        } else if (parameter.equalsIgnoreCase("index")) {
            return this.getDoocsIndex();
        } else if (parameter.equalsIgnoreCase("updateTime")) {
            return this.getDoocsUpdateTime();
        } else if (parameter.equalsIgnoreCase("min")) {
            return this.getDoocsMin();
        } else if (parameter.equalsIgnoreCase("max")) {
            return this.getDoocsMax();
        } else if (parameter.equalsIgnoreCase("precision")) {
            return this.getDoocsPrecision();
        } else if (parameter.equalsIgnoreCase("textFont")) {
            return DOOCSParameter.getDoocsFont(tf.getFont());
        } else if (parameter.equalsIgnoreCase("textColor")) {
            return this.getDoocsTextColor();
        } else if (parameter.equalsIgnoreCase("bgColor")) {
            return this.getDoocsBgColor();
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            return this.getDoocsToolTipText();
        } else if (parameter.equalsIgnoreCase("limitsFromServer")) {
            return this.getLimitsFromServer();
        } else if (parameter.equalsIgnoreCase("layer")) {
            return this.getDoocsLayer();
        } else if (parameter.equalsIgnoreCase("enabled")) {
            return this.getDoocsEnabled();
        } else if (parameter.equalsIgnoreCase("scale")) {
            return this.getDoocsScale();
        } else if (parameter.equalsIgnoreCase("bounds")) {
            return DOOCSParameter.getDoocsBounds(this.getBounds());
        } else if (parameter.equalsIgnoreCase("size")) {
            return DOOCSParameter.getDoocsSize(this.getSize());
        } else if (parameter.equalsIgnoreCase("runMode")) {
            return this.isRunMode();
        } else {
            System.out.println("DOOCSDial.getDOOCSParameter: wrong parameter " + parameter);
        }
        return null;
    }

    /**
     * The spinner's area is covered by the two buttons and the text field, so the editor's
     * listener is added to all three, for both clicks and motion.
     */
    @Override
    public void addDOOCSMouseListener(MouseInputListener ml) {
        this.getComponent(0).addMouseListener(ml);
        this.getComponent(0).addMouseMotionListener(ml);
        this.getComponent(1).addMouseListener(ml);
        this.getComponent(1).addMouseMotionListener(ml);
        tf.addMouseListener(ml);
        tf.addMouseMotionListener(ml);
    }

    /**
     * Turns the caret into a power-of-ten step. Without a point the step is 10^(length - caret),
     * so "123" with caret 2 gives 10. With a point, digits left of it use 10^(komma - caret) and
     * digits right of it use 10^(komma - caret + 1). For "12.34" (komma 2), caret 1 gives 10 and
     * caret 4 gives 0.1.
     */
    private void calculateStepSize() {
        if (kommaPosition == -1) {
            model.setKomma(false);
            model.setStepSize(Math.pow(10, (tf.getText().length() - caretPosition)));
        } else {
            model.setKomma(true);
            if (kommaPosition < caretPosition) {
                model.setStepSize(Math.pow(10, (kommaPosition - caretPosition + 1)));
            }
            if (kommaPosition >= caretPosition) {
                model.setStepSize(Math.pow(10, (kommaPosition - caretPosition)));
            }
        }
        // Re-applies the selection for the new caret; an IllegalArgumentException from selecting
        // is ignored.
        try {
            tf.select(caretPosition - 1, caretPosition);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Ignores values while the user is editing or during the dead time after a send. A good value
     * (no error, nonzero type) clears any earlier error, latches the type on first use, formats
     * the value by type, and updates the model only if the text differs. Failures or type 0 in run
     * mode mark the error and may schedule a reconnect.
     */
    @Override
    public void dataCallback(EqData dataOut, Object userData) {

        boolean valueChangingByUser = updateDeadTime > System.currentTimeMillis();

        if ((dataOut.error() == 0) && (dataOut.type() != 0) && (!valueChanging) && (!valueChangingByUser)) {

            if (!errorMessage.isEmpty()) {
                errorMessage = "";
                tf.setBackground(DOOCSParameter.convertToColor(doocsBgColor, this));
                // The parent is cast to DOOCSLayeredPane, so this branch requires the dial to sit
                // directly in one.
                if (((DOOCSLayeredPane) this.getParent()).showToolTip) {
                    ((DOOCSLayeredPane) this.getParent()).switchToolTipText(this, true);
                }
            }

            if (dataType == -1) {
                dataType = dataOut.type();
            }

            StringBuilder value;

            // These codes are shown as signed ints, 26 and 114 as signed longs and 29 and 118 as
            // unsigned longs. The codes in the next group are shown as unsigned ints, so a raw -1
            // displays as "4294967295".
            if ((dataOut.type() == 1) || (dataOut.type() == 14)
                        || (dataOut.type() == 105) || (dataOut.type() == 25)
                        || (dataOut.type() == 113)) {
                value = new StringBuilder(Integer.toString(dataOut.get_int(doocsIndex)));
            } else if ((dataOut.type() == 26) || (dataOut.type() == 114)) {
                value = new StringBuilder(Long.toString(dataOut.get_long(doocsIndex)));
            } else if ((dataOut.type() == 29) || (dataOut.type() == 118)) {
                value = new StringBuilder(Long.toUnsignedString(dataOut.get_long(doocsIndex)));
            } else if ((dataOut.type() == 28) || (dataOut.type() == 117)
                        || (dataOut.type() == 27) || (dataOut.type() == 116)) {
                value = new StringBuilder(Integer.toUnsignedString(dataOut.get_int(doocsIndex)));
            } else {
                // All other codes are read as a float at doocsIndex and formatted with the
                // precision. With precision 2, 3.14159 gives "3.14"; with precision 0, 2.5 rounds
                // to "3".
                double val = dataOut.get_float(doocsIndex);
                String fmt = String.format("%%2.%df", doocsPrecision);
                value = new StringBuilder(String.format(Locale.ENGLISH, fmt, val));
                if (!value.toString().contains("E")) {
                    while (value.substring(value.toString().indexOf(".") + 1).length() < doocsPrecision) {
                        value.append("0");
                    }
                }

                if (doocsPrecision == 0) {
                    value = new StringBuilder(Integer.toString(Math.round((float) val)));
                }
            }

            value = new StringBuilder(model.getCorrectedValue(value.toString()).toString());
            if (!value.toString().equals(model.getValue())) {
                // init makes the stateChanged fired by the model update skip sending, so a server
                // value is not written back.
                init = true;
                // Keeps the caret at the same distance from the right end. Old "9.50" with caret 1
                // is 3 from the end; new "10.50" gives caret 5 - 3 = 2, still on the units digit.
                // The caret never goes below 1.
                if (caretPosition != -1) {
                    int tempcp = model.getValue().toString().length() - caretPosition;
                    caretPosition = value.length() - tempcp;
                    if (caretPosition < 1) {
                        caretPosition = 1;
                    }
                }

                model.setValue(value.toString());

                // Out-of-range server values are still displayed; they only make the background
                // flash red.
                double dvalue = Double.parseDouble(value.toString());
                if (doocsMax > doocsMin) {
                    if ((dvalue < doocsMin) || (dvalue > doocsMax)) {
                        turnRed();
                    }
                }

                // After the point is found again, the caret is clamped to the length and moved off
                // the point. A caret still -1 starts on the last character.
                kommaPosition = value.toString().indexOf('.');
                if (caretPosition != -1) {
                    if (caretPosition > value.length()) {
                        caretPosition = value.length();
                    }
                }
                if (caretPosition != -1) {
                    if (caretPosition == kommaPosition + 1) {
                        caretPosition--;
                    }
                }
                if (caretPosition == -1) {
                    caretPosition = value.length();
                }
                calculateStepSize();
            }

        } else if ((doocsRunMode) && (!valueChanging) && (!valueChangingByUser)) {
            // Only the first error of a run is stored, shown in red and logged. Later errors keep
            // the stored text until a good value clears it.
            if ((dataOut.error() != 0) && (errorMessage.isEmpty())) {
                errorMessage = dataOut.get_string_arg();
                tf.setBackground(Color.RED);
                System.out.println(CyvoTecAxis.actualTimeAsString() + " "
                        + DOOCSParameter.getFullName(this) + ": " + fullDoocsAddress + ": " + errorMessage);
                if (((DOOCSLayeredPane) this.getParent()).showToolTip) {
                    ((DOOCSLayeredPane) this.getParent()).switchToolTipText(this, true);
                }
            }

            // Unless the stored message starts with "(local)", a dial with update time 0 schedules
            // a reconnect 10 seconds later on a new thread.
            if (!errorMessage.startsWith("(local)")) {
                if (doocsRunMode) {
                    if (doocsUpdateTime == 0) {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(10000);
                                    reconnect();
                                } catch (InterruptedException e) {
                                }
                            }
                        };
                        thread.start();
                    }
                }
            }
        }

    }

    /**
     * Sends the new spinner value. Each type branch parses the value, compares it with the model's
     * old value or the received field, enforces the limits, keeps the caret on the same digit
     * across sign changes, and builds ed_set. A set thread then writes ed_set and reverts the
     * value on error. An out-of-range value is replaced by the nearest limit via setValue; the
     * nested stateChanged call sends that limit and clears inStateChanged.
     */
    @Override
    public synchronized void stateChanged(ChangeEvent e) {

        inStateChanged = true;

        // Changes marked by init, which come from the server or from a revert, are consumed here
        // and never sent.
        if (init) {
            init = false;
            inStateChanged = false;
            return;
        }
        if (doocsRunMode) {
            if (adrData != null) {
                String oldValue;
                // The old value string comes from the last received data and is logged with the
                // new value after a successful set.
                if (doocsIndex >= 0) {
                    oldValue = data.get_string_arg(doocsIndex);
                } else {
                    oldValue = data.get_string_arg();
                }
                ed_set.init();
                try {
                    // These codes are parsed as float. Codes 100 and 110 copy the whole received
                    // array into ed_set and replace only the element at doocsIndex; the other
                    // codes in each group set the single value.
                    if ((dataType == 2) || (dataType == 100)) {
                        float doocsValue = Float.parseFloat(getValue().toString());

                        float value = Float.parseFloat(model.getOldValue());

                        if (Math.abs(value - doocsValue) > Float.MIN_VALUE) {

                            if (doocsMax > doocsMin) {
                                if ((doocsValue < doocsMin) || (doocsValue > doocsMax)) {
                                    turnRed();
                                    if (doocsValue < doocsMin) {
                                        // Going below the minimum from a non-negative value adds a
                                        // '-', so the caret moves right before the limit is
                                        // applied.
                                        if ((value >= 0) && (doocsValue < 0)) {
                                            caretPosition++;
                                        }
                                        String fmt = String.format("%%2.%df", doocsPrecision);
                                        setValue(String.format(Locale.ENGLISH, fmt, doocsMin));
                                        return;
                                    }
                                    if (doocsValue > doocsMax) {
                                        String fmt = String.format("%%2.%df", doocsPrecision);
                                        setValue(String.format(Locale.ENGLISH, fmt, doocsMax));
                                        return;
                                    }
                                }
                            }

                            kommaPosition = getValue().toString().indexOf('.');

                            // A sign change shifts every digit by one character. For "5.0" to
                            // "-5.0", caret 1 becomes 2, so '5' stays selected.
                            if ((value >= 0) && (doocsValue < 0)) {
                                caretPosition++;
                                tf.select(caretPosition - 1, caretPosition);
                            }
                            if ((value < 0) && (doocsValue >= 0)) {
                                caretPosition--;
                                tf.select(caretPosition - 1, caretPosition);
                            }
                            if (dataType == 100) {
                                ed_set.copy_from(data);
                                ed_set.set(doocsValue, doocsIndex);
                            } else {
                                ed_set.set(doocsValue);
                            }

                        }
                    } else if ((dataType == 6) || (dataType == 110)) {
                        // Same flow as the float branch, with doubles throughout.
                        double doocsValueD = Double.parseDouble(getValue().toString());

                        double valueD = Double.parseDouble(model.getOldValue());

                        if (Math.abs(valueD - doocsValueD) > Double.MIN_VALUE) {

                            if (doocsMax > doocsMin) {
                                if ((doocsValueD < doocsMin) || (doocsValueD > doocsMax)) {
                                    turnRed();
                                    if (doocsValueD < doocsMin) {
                                        if ((valueD >= 0) && (doocsValueD < 0)) {
                                            caretPosition++;
                                        }
                                        String fmt = String.format("%%2.%df", doocsPrecision);
                                        setValue(String.format(Locale.ENGLISH, fmt, doocsMin));
                                        return;
                                    }
                                    if (doocsValueD > doocsMax) {
                                        String fmt = String.format("%%2.%df", doocsPrecision);
                                        setValue(String.format(Locale.ENGLISH, fmt, doocsMax));
                                        return;
                                    }
                                }
                            }

                            kommaPosition = getValue().toString().indexOf('.');

                            if ((valueD >= 0) && (doocsValueD < 0)) {
                                caretPosition++;
                                tf.select(caretPosition - 1, caretPosition);
                            }
                            if ((valueD < 0) && (doocsValueD >= 0)) {
                                caretPosition--;
                                tf.select(caretPosition - 1, caretPosition);
                            }
                            if (dataType == 110) {
                                ed_set.copy_from(data);
                                ed_set.set(doocsValueD, doocsIndex);
                            } else {
                                ed_set.set(doocsValueD);
                            }
                        }
                        kommaPosition = getValue().toString().indexOf('.');
                    } else if ((dataType == 1) || (dataType == 28)
                                || (dataType == 105) || (dataType == 117)
                                || (dataType == 25) || (dataType == 27)
                                || (dataType == 113) || (dataType == 116)) {
                        // Integer codes. Any difference between old and new value counts as a
                        // change. Codes 1 and 28 set an int, 105 and 117 replace an int element of
                        // the copied array, and 113 and 116 replace a short element. The remaining
                        // codes set a short; the (short) cast keeps only the low 16 bits.
                        int doocsValue = IntegerParser.parseInt(getValue().toString());

                        int value = IntegerParser.parseInt(model.getOldValue());

                        if (Math.abs(value - doocsValue) > 0.1) {

                            if (doocsMax > doocsMin) {
                                if ((doocsValue < doocsMin) || (doocsValue > doocsMax)) {
                                    turnRed();
                                    if (doocsValue < doocsMin) {
                                        if ((value >= 0) && (doocsValue < 0)) {
                                            caretPosition++;
                                        }
                                        // The limits are doubles and are cast to the integer type,
                                        // dropping any fraction.
                                        setValue((int) doocsMin);
                                        return;
                                    }
                                    if (doocsValue > doocsMax) {
                                        setValue((int) doocsMax);
                                        return;
                                    }
                                }
                            }

                            kommaPosition = getValue().toString().indexOf('.');

                            if ((value >= 0) && (doocsValue < 0)) {
                                caretPosition++;
                                tf.select(caretPosition - 1, caretPosition);
                            }
                            if ((value < 0) && (doocsValue >= 0)) {
                                caretPosition--;
                                tf.select(caretPosition - 1, caretPosition);
                            }
                            if ((dataType == 1) || (dataType == 28)) {
                                ed_set.set(doocsValue);
                            } else if ((dataType == 105) || (dataType == 117)) {
                                ed_set.copy_from(data);
                                ed_set.set(doocsValue, doocsIndex);
                            } else if ((dataType == 113) || (dataType == 116)) {
                                ed_set.copy_from(data);
                                ed_set.set((short) doocsValue, doocsIndex);
                            } else {
                                ed_set.set((short) doocsValue);
                            }
                        }
                        // Integer values never contain a point.
                        kommaPosition = -1;
                    } else if ((dataType == 26) || (dataType == 29)
                                       || (dataType == 114) || (dataType == 118)) {
                        // Long codes. 26 and 29 set a single long; 114 and 118 replace the element
                        // at doocsIndex in a copy of the received array.
                        long doocsValue = Long.parseLong(getValue().toString());

                        long value = Long.parseLong(model.getOldValue());

                        if (Math.abs(value - doocsValue) > 0.1) {

                            if (doocsMax > doocsMin) {
                                if ((doocsValue < doocsMin) || (doocsValue > doocsMax)) {
                                    turnRed();
                                    if (doocsValue < doocsMin) {
                                        if ((value >= 0) && (doocsValue < 0)) {
                                            caretPosition++;
                                        }
                                        setValue((long) doocsMin);
                                        return;
                                    }
                                    if (doocsValue > doocsMax) {
                                        setValue((long) doocsMax);
                                        return;
                                    }
                                }
                            }

                            kommaPosition = getValue().toString().indexOf('.');

                            if ((value >= 0) && (doocsValue < 0)) {
                                caretPosition++;
                                tf.select(caretPosition - 1, caretPosition);
                            }
                            if ((value < 0) && (doocsValue >= 0)) {
                                caretPosition--;
                                tf.select(caretPosition - 1, caretPosition);
                            }
                            if ((dataType == 26) || (dataType == 29)) {
                                ed_set.set(doocsValue);
                            } else {
                                ed_set.copy_from(data);
                                ed_set.set(doocsValue, doocsIndex);
                            }
                        }
                        kommaPosition = -1;
                    } else if (dataType == 14) {
                        // Structure of four ints; doocsIndex 0 to 3 picks the field that is
                        // compared and replaced. The comparison uses the received field, not the
                        // model's old value, and the modified structure from the received data is
                        // sent whole.
                        dIIII iiiivalue = data.get_iiii();
                        if (iiiivalue == null) {
                            return;
                        }

                        int value = 0;
                        if (doocsIndex == 0) {
                            value = iiiivalue.i1_data;
                        }
                        if (doocsIndex == 1) {
                            value = iiiivalue.i2_data;
                        }
                        if (doocsIndex == 2) {
                            value = iiiivalue.i3_data;
                        }
                        if (doocsIndex == 3) {
                            value = iiiivalue.i4_data;
                        }

                        int doocsValue = IntegerParser.parseInt(getValue().toString());

                        if (Math.abs(value - doocsValue) > 0.1) {

                            if (doocsMax > doocsMin) {
                                if ((doocsValue < doocsMin) || (doocsValue > doocsMax)) {
                                    turnRed();
                                    if (doocsValue < doocsMin) {
                                        // Here the limit is set as a double, which the nested
                                        // stateChanged parses back as an int.
                                        setValue(doocsMin);
                                        return;
                                    }
                                    if (doocsValue > doocsMax) {
                                        setValue(doocsMax);
                                        return;
                                    }
                                }
                            }

                            if (doocsIndex == 0) {
                                iiiivalue.i1_data = doocsValue;
                            }
                            if (doocsIndex == 1) {
                                iiiivalue.i2_data = doocsValue;
                            }
                            if (doocsIndex == 2) {
                                iiiivalue.i3_data = doocsValue;
                            }
                            if (doocsIndex == 3) {
                                iiiivalue.i4_data = doocsValue;
                            }

                            ed_set.set(iiiivalue);

                        }
                    } else if (dataType == 15) {
                        // Structure of one int and three floats, selected by doocsIndex as above.
                        // Index 0 writes back the rounded value because that field is an int.
                        dIFFF ifffvalue = data.get_ifff();
                        if (ifffvalue == null) {
                            return;
                        }

                        float value = 0f;
                        if (doocsIndex == 0) {
                            value = ifffvalue.i1_data;
                        }
                        if (doocsIndex == 1) {
                            value = ifffvalue.f1_data;
                        }
                        if (doocsIndex == 2) {
                            value = ifffvalue.f2_data;
                        }
                        if (doocsIndex == 3) {
                            value = ifffvalue.f3_data;
                        }

                        float doocsValue = Float.parseFloat(getValue().toString());
                        if (Math.abs(value - doocsValue) > Float.MIN_VALUE) {

                            if (doocsMax > doocsMin) {
                                if ((doocsValue < doocsMin) || (doocsValue > doocsMax)) {
                                    turnRed();
                                    if (doocsValue < doocsMin) {
                                        setValue(doocsMin);
                                        return;
                                    }
                                    if (doocsValue > doocsMax) {
                                        setValue(doocsMax);
                                        return;
                                    }
                                }
                            }

                            if (doocsIndex == 0) {
                                ifffvalue.i1_data = Math.round(doocsValue);
                            }
                            if (doocsIndex == 1) {
                                ifffvalue.f1_data = doocsValue;
                            }
                            if (doocsIndex == 2) {
                                ifffvalue.f2_data = doocsValue;
                            }
                            if (doocsIndex == 3) {
                                ifffvalue.f3_data = doocsValue;
                            }

                            ed_set.set(ifffvalue);

                        }

                    } else if (dataType == 103) {
                        // Handled only when the received data holds exactly one element. Index 4
                        // replaces the text with the UTF-8 bytes of the value; indices 0 to 3
                        // update the two number fields, the float field or the timestamp.
                        // Out-of-range numbers only flash red and are neither clamped nor sent.
                        // ed_set is rebuilt as a one-element array of this type.
                        if (data.length() == 1) {
                            dUSTR ustr = data.get_ustr(0);
                            if (ustr == null) {
                                return;
                            }

                            if (doocsIndex == 4) {
                                ustr.str_data = getValue().toString().getBytes(StandardCharsets.UTF_8);
                            }

                            if (doocsIndex < 4) {
                                float value = 0f;
                                if (doocsIndex == 0) {
                                    value = ustr.i1_data;
                                }
                                if (doocsIndex == 1) {
                                    value = ustr.f1_data;
                                }
                                if (doocsIndex == 2) {
                                    value = ustr.f2_data;
                                }
                                if (doocsIndex == 3) {
                                    value = ustr.tm.value;
                                }

                                float doocsValue = Float.parseFloat(getValue().toString());
                                if (Math.abs(value - doocsValue) > Float.MIN_VALUE) {

                                    if (doocsMax > doocsMin) {
                                        if ((doocsValue < doocsMin) || (doocsValue > doocsMax)) {
                                            turnRed();
                                            return;
                                        }
                                    }

                                    if (doocsIndex == 0) {
                                        ustr.i1_data = Math.round(doocsValue);
                                    }
                                    if (doocsIndex == 1) {
                                        ustr.f1_data = doocsValue;
                                    }
                                    if (doocsIndex == 2) {
                                        ustr.f2_data = doocsValue;
                                    }
                                    if (doocsIndex == 3) {
                                        ustr.tm = new time_t(Math.round(doocsValue));
                                    }

                                }
                            }

                            ed_set.allocate_array(103, 1, 0);
                            ed_set.set(ustr, 0);
                        }

                    } else if (dataType == 5) {
                        // String values are compared ignoring case and sent as text.
                        String doocsValue = getValue().toString();
                        String value = model.getOldValue();

                        if (!value.equalsIgnoreCase(doocsValue)) {
                            ed_set.set(doocsValue);
                        }
                    } else {
                        // Unknown type codes show a dialog naming the code and send nothing.
                        ShowException.show(null, "DOOCSDial", "to Mira: insert new Data type " + dataType
                                                                      + " in DOOCSDial.java");
                        inStateChanged = false;
                        return;
                    }
                } catch (NumberFormatException nfe) {
                    // Any parse failure restores the old text and reports the type name.
                    onNumberFormatException(nfe, model.getOldValue());
                    inStateChanged = false;
                    return;
                }
                if (ed_set.type() == 0) {
                    inStateChanged = false;
                    return;
                }

                // Callbacks are ignored for the next five seconds so the monitor cannot overwrite
                // the new value with one read before the set took effect.
                updateDeadTime = System.currentTimeMillis() + DEADTIMEDURATION;

                final DOOCSDial copy = this;
                // Runs the set off the calling thread with authorization and the user name from
                // DOOCSParameter.getUser. On failure it turns the field red and reverts to the old
                // value, with init set so the revert is not sent again. On success it records the
                // old and new value strings with the layered pane.
                Runnable send = () -> {

                    EqData setResult = new EqData();
                    eq.authorization(new ENS_DB());
                    eq.set(adrData, ed_set, setResult, DOOCSParameter.getUser(copy));
                    if (setResult.error() != 0) {
                        errorMessage = setResult.get_string_arg();
                        tf.setBackground(Color.RED);
                        if (((DOOCSLayeredPane) this.getParent()).showToolTip) {
                            ((DOOCSLayeredPane) this.getParent()).switchToolTipText(copy, true);
                        }
                        if (errorMessage.equalsIgnoreCase("Server unavailable") && !serverUnavailable) {
                            serverUnavailable = true;
                            System.out.println("Server unavailable: " + fullDoocsAddress);
                            setResult.free();
                            return;
                        }
                        serverUnavailable = false;
                        // Only the first of consecutive permission failures opens a dialog showing
                        // the local user name and the server message.
                        if ((errorMessage.contains("no permission")) || (errorMessage.contains("access denied"))) {
                            noPermissionCounter++;
                            if (noPermissionCounter < 2) {
                                ShowException.show(null, "DOOCSDial", System.getProperty("user.name") + ": "
                                                                              + setResult.get_string_arg());
                            }
                        } else {
                            noPermissionCounter = 0;
                        }
                        init = true;
                        model.setValue(model.getOldValue());
                    } else {
                        noPermissionCounter = 0;
                        String newValue;
                        if (doocsIndex >= 0) {
                            newValue = ed_set.get_string_arg(doocsIndex);
                        } else {
                            newValue = ed_set.get_string_arg();
                        }
                        DOOCSParameter.getLastLayeredPane(this).addChanges(adrData, oldValue, newValue);
                    }

                    // The result buffer is released on both paths.
                    setResult.free();
                };
                thSend = new Thread(send, "Dial sending value to server");
                thSend.start();

            }
        }
        inStateChanged = false;
    }

    /**
     * Restores the shown text it is given, reselects the current digit, and looks up which public
     * field of eq_rpc holds the dataType code so the dialog can show a name. Fields that getInt
     * cannot read are logged and skipped; with no match the name shows as null.
     */
    private void onNumberFormatException(Exception nfe, String shown) {

        tf.setText(shown);

        tf.select(caretPosition - 1, caretPosition);

        String typeName = null;
        for (Field f : eq_rpc.class.getFields()) {
            try {
                if (f.getInt(null) == dataType) {
                    typeName = f.getName();
                    break;
                }
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                System.err.println(ex);
            }
        }

        ShowException.show(null, "DOOCSDial", "Data type " + typeName + "\n" + nfe);
    }

    /**
     * Flashes the text field red for three seconds on its own thread and then restores the
     * configured background. Overlapping calls each restore after their own delay.
     */
    private void turnRed() {

        Runnable runnable = () -> {
            try {
                tf.setBackground(Color.RED);
                Thread.sleep(3000);
                tf.setBackground(DOOCSParameter.convertToColor(doocsBgColor, this));
            } catch (InterruptedException e) {
            }
        };
        Thread th = new Thread(runnable, "turn dials background red");
        th.start();
    }

    /**
     * Measures the height of "ABCT" in the text field's font. If the current bounds are lower than
     * that, only the height grows; position and width stay.
     */
    private void checkBoundsForNewFont() {
        Font f = tf.getFont();
        int fontHeight = (int) f.getStringBounds("ABCT", getFontMetrics(f).getFontRenderContext()).getHeight();
        if (getBounds().getHeight() < fontHeight) {
            Rectangle rbounds = getBounds();
            rbounds.setSize(rbounds.width, fontHeight);
            setBounds(rbounds);
        }
    }

    /**
     * The dial adds no property changes for flips or rotations and returns the list unchanged, as
     * do the three methods below.
     */
    @Override
    public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) {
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

    /**
     * Empty when no error is stored, otherwise the last read or set error text.
     */
    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Acts only in run mode with update time 0. Switching run mode off and on clears the monitor
     * and starts a new one.
     */
    @Override
    public void reconnect() {
        if (isRunMode()) {
            if (doocsUpdateTime == 0) {
                setRunMode(false);
                setRunMode(true);
            }
        }
    }

    /**
     * Releases the client and the three EqData buffers held by this dial; none of them is
     * recreated afterwards.
     */
    @Override
    public void dispose() {
        eq.free();
        ed.free();
        ed_set.free();
        data.free();
    }
}
