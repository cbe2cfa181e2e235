/*
 * Shows the value of its address, as the server gives it or through a format ("%.2f"), with the
 * units of the ".EGU" property when asked. In run mode a click opens the history plot of the
 * address when plotting is enabled (the history panel for text data), and a right click shows
 * what the server says about the value (DOOCSValueDialog) when the value dialog is enabled.
 */
package JalveZo;

import CyvoTec.CyvoTecWindow;

import editor.jddd;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.IllegalFormatException;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import runtime.jddd_run;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/**
 * Displays one address's last reading as a label, with its settings held in a
 * DOOCSComponentParameters that calls parameterChanged and dataChanged back. setRunMode fetches
 * the units once and only then passes run mode on to params. dataChanged colours the text, formats
 * numeric readings and keeps the server's raw text when formatting fails. Mouse clicks act only in
 * run mode and only with a full address.
 */
public class DOOCSValue extends JLabel implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSValue",
            "name", jddd.ParameterTypes.STRING, "",
            "adr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "format", jddd.ParameterTypes.STRING, "",
            "showUnits", jddd.ParameterTypes.BOOLEAN, "false",
            "alignment", jddd.ParameterTypes.CHOICE, "CENTER",
            "foreground", jddd.ParameterTypes.COLOR, "0,0,0",
            "background", jddd.ParameterTypes.COLOR, "230,230,230",
            "font", jddd.ParameterTypes.FONT, "Dialog,0,12",
            "enablePlot", jddd.ParameterTypes.BOOLEAN, "false",
            "enableValueDialog", jddd.ParameterTypes.BOOLEAN, "false");
    /**
     * Either empty or a space followed by the ".EGU" text; appended only to readings without an
     * error.
     */
    private String units = "";

    public DOOCSValue() {
        setOpaque(true);
        // Shown until dataChanged first sets the text.
        setText("value");
        params.applyAll();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!isRunMode() || getFullDoocsAddress() == null) {
                    return;
                }
                if (e.getButton() == MouseEvent.BUTTON1 && getDoocsEnablePlot()) {
                    if (dataIsString()) {
                        jddd_run.startPanel("xmlFiles/HistInfo.xml", getFullDoocsAddress() + ".HIST", "jar");
                    } else {
                        CyvoTecWindow.showHist(getFullDoocsAddress(), DOOCSValue.this);
                    }
                } else if (e.getButton() == MouseEvent.BUTTON3 && getDoocsEnableValueDialog()) {
                    DOOCSValueDialog dialog = new DOOCSValueDialog(getFullDoocsAddress());
                    // isFilled is false when the value could not be read, so no empty dialog
                    // opens; dispose releases that dialog.
                    if (dialog.isFilled()) {
                        dialog.showDialog(DOOCSValue.this);
                    } else {
                        dialog.dispose();
                    }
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

    public boolean getDoocsEnablePlot() {
        return params.getBoolean("enablePlot");
    }

    public boolean getDoocsEnableValueDialog() {
        return params.getBoolean("enableValueDialog");
    }

    /** True when the last reading is text. */
    public boolean dataIsString() {
        // Tests params.data, the last reading, so the click handler and dataChanged judge the same
        // data.
        int type = params.data.type();
        return type == 3 || type == 5 || type == 7;
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        return parameter.equalsIgnoreCase("alignment") ? new String[] {"LEFT", "CENTER", "RIGHT"} : null;
    }

    @Override
    public void parameterChanged(String name, String value) {
        if (name.equals("alignment")) {
            // Any value other than LEFT or RIGHT, in any case, centres the text.
            setHorizontalAlignment(value.equalsIgnoreCase("LEFT") ? SwingConstants.LEFT
                    : value.equalsIgnoreCase("RIGHT") ? SwingConstants.RIGHT : SwingConstants.CENTER);
        }
    }

    @Override
    public void setRunMode(boolean bRun) {
        // Cleared first, so leaving run mode or a failed ".EGU" read leaves no old units behind.
        units = "";
        if (bRun && params.getBoolean("showUnits") && params.getAdr() != null) {
            EqData egu = new EqData();
            new EqCall().get(new EqAdr(getFullDoocsAddress() + ".EGU"), new EqData(), egu);
            units = egu.error() == 0 ? " " + egu.get_string_arg() : "";
        }
        params.setRunMode(bRun);
    }

    private void errorMessage(String text) {
        // Stored on params rather than shown; the label keeps the unformatted text.
        params.errorMessage = text;
    }

    @Override
    public void dataChanged(EqData data) {
        // Errors turn the text red; otherwise each reading restores the configured foreground.
        setForeground(DOOCSParameter.convertToColor(data.error() != 0 ? "255,0,0" : params.get("foreground"), this));
        String text = data.get_string();
        if (data.error() == 0 && params.get("format").length() > 0 && !dataIsString()) {
            // "%d" formats take the value as a whole number
            Object value = params.get("format").matches(".*%[-+ 0,(#]*\\d*[dxXo].*") ? (Object) data.get_long() : (Object) data.get_double();
            try {
                // Locale.US keeps a decimal point: 12.345 with "%.2f" gives "12.35", and with
                // units "mA" the label reads "12.35 mA"; "%5d" takes get_long instead.
                text = String.format(Locale.US, params.get("format"), value);
            } catch (IllegalFormatException e) {
                errorMessage(e.toString());
            }
        }
        // On an error the text is the server's error string, shown without units.
        setText(data.error() == 0 ? text + units : text);
    }
}
