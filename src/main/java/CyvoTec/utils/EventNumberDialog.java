/*
 * The one window that shows the shared selection of all plots: time range, actual time, DAQ
 * events and the DAQ channels in use. The window itself is made only when shown, so the
 * selection can update the text without a display.
 */
package CyvoTec.utils;

import CyvoTec.CyvoTecSelection;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class EventNumberDialog {

    private static EventNumberDialog instance;
    private final Set<String> channels = new LinkedHashSet<>();
    private final JLabel label = new JLabel();
    private JDialog dialog;

    public static synchronized EventNumberDialog getInstance() {
        if (instance == null) {
            instance = new EventNumberDialog();
        }
        return instance;
    }

    /** Adds a DAQ channel name to the list shown. */
    public void addChannel(String name) {
        channels.add(name);
        updateData();
    }

    /** Rebuilds the text from the shared selection. */
    public void updateData() {
        label.setText(getText());
    }

    public String getText() {
        StringBuilder sb = new StringBuilder("<html>");
        if (CyvoTecSelection.globalTimeRangeDefined) {
            sb.append("Time range: ").append(CyvoTecSelection.timeToString(CyvoTecSelection.globalTimeRangeMin))
                    .append(" ... ").append(CyvoTecSelection.timeToString(CyvoTecSelection.globalTimeRangeMax)).append("<br>");
        }
        sb.append("Actual time: ").append(CyvoTecSelection.timeToString(CyvoTecSelection.globalTimeActual)).append("<br>");
        sb.append("Event: ").append(CyvoTecSelection.eventActual).append(" (").append(CyvoTecSelection.eventFirst)
                .append(" ... ").append(CyvoTecSelection.eventLast).append(")<br>");
        sb.append("DAQ channels: ").append(String.join(", ", channels)).append("</html>");
        return sb.toString();
    }

    public void show() {
        if (dialog == null) {
            dialog = new JDialog((java.awt.Frame) null, "Event numbers", false);
            dialog.add(label);
        }
        updateData();
        dialog.pack();
        dialog.setVisible(true);
    }
}
