/*
 * A button that does one function in run mode when it is clicked:
 * - "Data to Device" writes its value to its address; "Component Value to Device" writes the value
 *   shown by the named component of the panel;
 * - "Property to File" saves the data of its address to its file; "Restore Values" writes the
 *   values of such a file back to the address the file names;
 * - "Shell Command" runs its command;
 * - "New Window" opens its panel file with the new address and parameters in a new window,
 *   "Override Window" the same with the calling panel's parameters overridden by its own,
 *   "Replace Window" in this window in place of this panel; "Close Window" closes this window;
 * - "Help" shows its help URL; "Print Panel" prints the panel on its printer (a printer whose name
 *   contains "log", the e-logbook, gets a PNG file in the temporary folder).
 * The window functions are answered by the HTML5 runner itself from the getters below.
 */
package JalveZo;

import editor.jddd;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import runtime.jddd_run;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

public class DOOCSButton extends JButton implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSButton",
            "name", jddd.ParameterTypes.STRING, "",
            "text", jddd.ParameterTypes.STRING, "Button",
            "adr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "function", jddd.ParameterTypes.CHOICE, "New Window",
            "value", jddd.ParameterTypes.STRING, "",
            "component", jddd.ParameterTypes.STRING, "",
            "xmlFile", jddd.ParameterTypes.STRING, "",
            "newAdr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "indirectAdr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "parameters", jddd.ParameterTypes.STRING, "",
            "file", jddd.ParameterTypes.STRING, "",
            "command", jddd.ParameterTypes.STRING, "",
            "helpURL", jddd.ParameterTypes.STRING, "",
            "printer", jddd.ParameterTypes.STRING, "",
            "foreground", jddd.ParameterTypes.COLOR, "0,0,0",
            "font", jddd.ParameterTypes.FONT, "Dialog,1,12");

    public DOOCSButton() {
        setMargin(new java.awt.Insets(0, 0, 0, 0));
        params.applyAll();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isRunMode() && e.getButton() == MouseEvent.BUTTON1) {
                    String error = doFunction();
                    if (error != null) {
                        System.out.println(DOOCSParameter.getFullName(DOOCSButton.this) + ": " + error);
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

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        if (parameter.equalsIgnoreCase("function")) {
            return new String[] {"New Window", "Override Window", "Replace Window", "Close Window", "Data to Device",
                "Component Value to Device", "Property to File", "Restore Values", "Shell Command", "Help", "Print Panel"};
        }
        return null;
    }

    @Override
    public void parameterChanged(String name, String value) {
        if (name.equals("text")) {
            setText(value);
        }
    }

    public String getDoocsFunction() {
        return params.get("function");
    }

    public String getDoocsXmlFile() {
        return params.get("xmlFile");
    }

    public String getDoocsParameters() {
        return params.get("parameters");
    }

    public String getDoocsHelpURL() {
        return params.get("helpURL");
    }

    public String getDoocsPrinter() {
        String printer = params.get("printer");
        return printer.length() > 0 ? printer : null;
    }

    /** The address for the new window: the new address merged with the button's full address. */
    public String getNewFullDoocsAddress() {
        EqAdr ea = new EqAdr(params.get("newAdr"));
        ea.merge(getFullDoocsAddress());
        return ea.toString();
    }

    /**
     * The address read from the indirect address (a property whose value is an address), merged
     * with the new full address when merge is set; null without an indirect address or when it
     * cannot be read.
     */
    public String getNewIndirectAdr(boolean merge) {
        if (params.get("indirectAdr").length() == 0) {
            return null;
        }
        EqAdr ia = new EqAdr(params.get("indirectAdr"));
        ia.merge(getFullDoocsAddress());
        EqData out = new EqData();
        new EqCall().get(ia, new EqData(), out);
        if (out.error() != 0) {
            System.out.println(DOOCSParameter.getFullName(this) + ": " + out.get_string());
            return null;
        }
        EqAdr ea = new EqAdr(out.get_string().trim());
        if (merge) {
            ea.merge(getNewFullDoocsAddress());
        }
        return ea.toString();
    }

    /** Does the button's function; null when done, else what went wrong. */
    public String doFunction() {
        String function = getDoocsFunction();
        String file = DOOCSParameter.replaceDollar(getFullDoocsAddress(), params.get("file"), this);
        try {
            if (function.equalsIgnoreCase("Data to Device")) {
                return params.write(DOOCSParameter.replaceDollar(getFullDoocsAddress(), params.get("value"), this));
            } else if (function.equalsIgnoreCase("Component Value to Device")) {
                Component c = DOOCSComponentParameters.find(DOOCSParameter.getLastLayeredPane(this), params.get("component"));
                return c == null ? "no component " + params.get("component") : params.write(valueOf(c));
            } else if (function.equalsIgnoreCase("Property to File")) {
                EqData data = params.read();
                if (data == null || data.error() != 0) {
                    return data == null ? "no address" : data.get_string();
                }
                try (PrintStream out = new PrintStream(file)) {
                    data.saveToStream(out, getFullDoocsAddress());
                }
            } else if (function.equalsIgnoreCase("Restore Values")) {
                return restore(Files.readAllLines(new File(file).toPath()));
            } else if (function.equalsIgnoreCase("Shell Command")) {
                new ProcessBuilder("sh", "-c", DOOCSParameter.replaceDollar(getFullDoocsAddress(), params.get("command"), this))
                        .inheritIO().start();
            } else if (function.equalsIgnoreCase("Help")) {
                String url = DOOCSParameter.replaceDollar(getFullDoocsAddress(), getDoocsHelpURL(), this);
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    return "no browser for " + url;
                }
                Desktop.getDesktop().browse(new URI(url));
            } else if (function.equalsIgnoreCase("Print Panel")) {
                return print();
            } else {
                return window(function);
            }
        } catch (Exception e) {
            return e.toString();
        }
        return null;
    }

    /** The value a component shows: its text, its choice or its state. */
    private static String valueOf(Component c) {
        if (c instanceof JTextComponent) {
            return ((JTextComponent) c).getText();
        } else if (c instanceof JLabel) {
            return ((JLabel) c).getText();
        } else if (c instanceof JComboBox) {
            return String.valueOf(((JComboBox<?>) c).getSelectedItem());
        } else if (c instanceof AbstractButton) {
            return ((AbstractButton) c).isSelected() ? "1" : "0";
        }
        return c instanceof DOOCSComponent ? String.valueOf(((DOOCSComponent) c).getDOOCSParameter("value")) : null;
    }

    /** Writes back a file of "Property to File": its header names the address, then one value a line. */
    private String restore(List<String> lines) {
        if (lines.isEmpty() || !lines.get(0).startsWith("# ")) {
            return "not a property file";
        }
        EqAdr ea = new EqAdr(lines.get(0).substring(2).trim().split("\\s+")[0]);
        EqCall eq = new EqCall();
        EqData data = new EqData();
        eq.get(ea, new EqData(), data);
        if (data.error() != 0) {
            return data.get_string();
        }
        if (lines.size() == 2) {
            data.set_from_string(lines.get(1));
        } else {
            for (int i = 1; i < lines.size(); i++) {
                data.set_from_string(lines.get(i), i - 1);
            }
        }
        EqData out = new EqData();
        return eq.set(ea, data, out, DOOCSParameter.getUser(this)) == 0 ? null : out.get_string();
    }

    /** The panel printed on the printer, or saved as PNG for the e-logbook. */
    private String print() throws Exception {
        DOOCSLayeredPane lp = DOOCSParameter.getLastLayeredPane(this);
        String printer = getDoocsPrinter();
        if (lp == null || printer == null) {
            return "nothing to print";
        }
        BufferedImage image = new BufferedImage(lp.getWidth(), lp.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(lp.getBackground());
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        lp.paint(g);
        g.dispose();
        if (printer.contains("log")) {
            File png = new File(System.getProperty("java.io.tmpdir"), printer + ".png");
            ImageIO.write(image, "png", png);
            System.out.println("Printed to " + png);
            return null;
        }
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (service.getName().equalsIgnoreCase(printer)) {
                PrinterJob job = PrinterJob.getPrinterJob();
                job.setPrintService(service);
                job.setPrintable((Graphics pg, PageFormat pf, int page) -> {
                    if (page > 0) {
                        return Printable.NO_SUCH_PAGE;
                    }
                    double scale = Math.min(1.0, Math.min(pf.getImageableWidth() / image.getWidth(), pf.getImageableHeight() / image.getHeight()));
                    ((Graphics2D) pg).translate(pf.getImageableX(), pf.getImageableY());
                    ((Graphics2D) pg).scale(scale, scale);
                    pg.drawImage(image, 0, 0, null);
                    return Printable.PAGE_EXISTS;
                });
                job.print();
                return null;
            }
        }
        return "no printer " + printer;
    }

    /** The window functions in the desktop runtime, with the file, address and parameters the HTML5 runner sends. */
    private String window(String function) {
        DOOCSLayeredPane lp = DOOCSParameter.getLastLayeredPane(this);
        JFrame frame = (JFrame) javax.swing.SwingUtilities.getAncestorOfClass(JFrame.class, this);
        if (function.equalsIgnoreCase("Close Window")) {
            if (lp != null) {
                lp.setRunMode(false);
                lp.dispose();
            }
            DOOCSParameter.disposeFrame(this);
            return null;
        }
        String xml = DOOCSParameter.replaceDollar(getFullDoocsAddress(), getDoocsXmlFile(), this);
        String adr = getNewIndirectAdr(true);
        if (adr == null) {
            adr = getNewFullDoocsAddress();
        }
        String p = getDoocsParameters();
        if (p.length() > 3) {
            p = DOOCSParameter.replaceDollar(DOOCSParameter.getParentLayeredPane(this).getFullDoocsAddress(), p, this);
        }
        if (function.equalsIgnoreCase("Override Window")) {
            // the calling panel's parameters, then the button's own, which win
            StringBuilder all = new StringBuilder();
            for (Map.Entry<String, String> e : DOOCSParameter.getParentLayeredPane(this).getParams().entrySet()) {
                all.append(e.getKey()).append('=').append(e.getValue()).append(';');
            }
            p = all + p;
        }
        if (function.equalsIgnoreCase("Replace Window") && frame == null) {
            return "no window to replace";
        }
        JFrame opened = jddd_run.openPanel(xml, adr, p, this, function.equalsIgnoreCase("Replace Window") ? frame : null);
        return opened == null ? "can't open " + xml : null;
    }
}
