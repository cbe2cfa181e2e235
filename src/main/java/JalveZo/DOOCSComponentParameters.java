/*
 * The parameters of a component kept by name as text, with their defaults, as the parser, the
 * editor and the XML writer reach them; and the component's connection to its address: in run
 * mode it reads the address once, then follows it through a monitor, and writes to it. The
 * components of this package that are built on DOOCSParameterComponent keep one of these.
 */
package JalveZo;

import editor.jddd;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;

public class DOOCSComponentParameters implements EqCallback {

    private final JComponent comp;
    private final String element;
    private final DOOCSParameter[] list;
    private final Map<String, String> defaults = new LinkedHashMap<>();
    private final Map<String, String> values = new LinkedHashMap<>();

    public String fullDoocsAddress = null;
    public boolean runMode = false;
    public Rectangle initialBounds;
    /** The last error of a read or write, or null. */
    public String errorMessage = null;
    /** The last data read from the address. */
    public EqData data = new EqData();

    private EqCall eq = null;
    private int monitorId = -1;

    /**
     * spec holds triples: parameter name, jddd.ParameterTypes, default text. name, adr (when
     * listed), toolTipText, layer, scale and bounds are handled for every component; toolTipText,
     * layer, scale and bounds are appended to the list.
     */
    public DOOCSComponentParameters(JComponent comp, String element, Object... spec) {
        this.comp = comp;
        this.element = element;
        int n = spec.length / 3;
        list = new DOOCSParameter[n + 4];
        for (int i = 0; i < n; i++) {
            String name = (String) spec[3 * i];
            list[i] = new DOOCSParameter(name, (jddd.ParameterTypes) spec[3 * i + 1], jddd.Levels.NORMAL);
            defaults.put(name, (String) spec[3 * i + 2]);
        }
        list[n] = new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL);
        list[n + 1] = new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT);
        list[n + 2] = new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE);
        list[n + 3] = new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE);
        defaults.put("toolTipText", "");
        defaults.put("layer", "NONE");
        defaults.put("scale", "true");
        values.putAll(defaults);
        values.remove("name");
    }

    /** Applies every parameter once; the component calls it at the end of its constructor. */
    public void applyAll() {
        for (String name : values.keySet()) {
            apply(name, values.get(name));
        }
    }

    public DOOCSParameter[] getList() {
        return list;
    }

    /** The parameter's name as listed, for a name in any case; null when not listed. */
    private String listed(String parameter) {
        for (String name : defaults.keySet()) {
            if (name.equalsIgnoreCase(parameter)) {
                return name;
            }
        }
        return null;
    }

    public String get(String parameter) {
        String name = listed(parameter);
        return name == null ? null : values.get(name);
    }

    public boolean getBoolean(String parameter) {
        return Boolean.parseBoolean(get(parameter));
    }

    public void set(String parameter, String value) {
        if (parameter.equalsIgnoreCase("name")) {
            comp.setName(value);
        } else if (parameter.equalsIgnoreCase("bounds")) {
            comp.setBounds(DOOCSParameter.convertToBounds(value));
        } else if (parameter.equalsIgnoreCase("size")) {
            comp.setSize(DOOCSParameter.convertToSize(value));
        } else if (parameter.equalsIgnoreCase("runMode")) {
            ((DOOCSComponent) comp).setRunMode(Boolean.parseBoolean(value));
        } else if (listed(parameter) != null) {
            String name = listed(parameter);
            values.put(name, value == null ? "" : value);
            apply(name, values.get(name));
        } else {
            System.out.println(element + ".setDOOCSParameter: wrong parameter " + parameter);
        }
        comp.repaint();
    }

    /** Parameters that map onto the Swing component itself. */
    private void apply(String name, String value) {
        if (name.equals("toolTipText")) {
            comp.setToolTipText(value.length() > 0 ? value : null);
        } else if (name.equals("foreground") && DOOCSParameter.convertToColor(value) != null) {
            comp.setForeground(DOOCSParameter.convertToColor(value));
        } else if (name.equals("background") && DOOCSParameter.convertToColor(value) != null) {
            comp.setBackground(DOOCSParameter.convertToColor(value));
        } else if (name.equals("font") && value.length() > 0) {
            comp.setFont(DOOCSParameter.convertToFont(value));
        }
        ((DOOCSParameterComponent) comp).parameterChanged(name, value);
    }

    public Object getParameter(String parameter) {
        if (parameter.equalsIgnoreCase("name")) {
            return comp.getName();
        } else if (parameter.equalsIgnoreCase("bounds")) {
            return DOOCSParameter.getDoocsBounds(comp.getBounds());
        } else if (parameter.equalsIgnoreCase("size")) {
            return DOOCSParameter.getDoocsSize(comp.getSize());
        } else if (parameter.equalsIgnoreCase("runMode")) {
            return runMode;
        }
        return get(parameter);
    }

    /** The element with name and bounds, the parameters that differ from their defaults, then the child components. */
    public StringBuffer getXmlStructure() {
        StringBuffer xml = new StringBuffer("<" + element + " ");
        xml.append("name=\"").append(DOOCSParameter.correct(comp.getName())).append("\" ");
        xml.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(comp.getBounds())).append("\">");
        for (Map.Entry<String, String> p : values.entrySet()) {
            // only parameters differing from their default values are written
            if (!p.getValue().equals(defaults.get(p.getKey()))) {
                xml.append("<").append(p.getKey()).append(">").append(DOOCSParameter.correct(p.getValue()))
                        .append("</").append(p.getKey()).append(">");
            }
        }
        for (Component child : comp.getComponents()) {
            if (child instanceof DOOCSComponent) {
                xml.append("\n").append(((DOOCSComponent) child).getDOOCSXmlStructure());
            }
        }
        xml.append("</").append(element).append(">\n");
        return xml;
    }

    /** Passes run mode on to the components inside and connects to the address or disconnects. */
    public void setRunMode(boolean run) {
        runMode = run;
        for (Component child : comp.getComponents()) {
            if (child instanceof DOOCSComponent) {
                ((DOOCSComponent) child).setRunMode(run);
            }
        }
        if (run) {
            connect();
        } else {
            disconnect();
        }
    }

    /** The full address as an EqAdr, or null when there is no complete address. */
    public EqAdr getAdr() {
        if (fullDoocsAddress == null || get("adr") == null || get("adr").length() == 0) {
            return null;
        }
        EqAdr ea = new EqAdr(fullDoocsAddress);
        return ea.isValidFullAdr() ? ea : null;
    }

    /** Reads the address once and then follows its changes. */
    public void connect() {
        disconnect();
        EqAdr ea = getAdr();
        if (ea == null) {
            return;
        }
        eq = new EqCall();
        read();
        monitorId = eq.get_monitor(ea, new EqData(), new EqData(), 1, 0, this, null);
    }

    public void disconnect() {
        if (eq != null) {
            if (monitorId >= 0) {
                eq.clear_monitor(monitorId);
            }
            eq.free();
        }
        eq = null;
        monitorId = -1;
    }

    /** Reads the address now and hands the data to the component. */
    public EqData read() {
        EqData out = peek();
        if (out != null) {
            received(out);
        }
        return out;
    }

    /** Reads the address now without handing the data on; null without an address. */
    public EqData peek() {
        EqAdr ea = getAdr();
        if (ea == null) {
            return null;
        }
        EqData out = new EqData();
        (eq != null ? eq : new EqCall()).get(ea, new EqData(), out);
        return out;
    }

    @Override
    public void dataCallback(EqData out, Object userData) {
        final EqData copy = new EqData();
        copy.copy_from(out);
        if (comp.isShowing()) {
            SwingUtilities.invokeLater(() -> received(copy));
        } else {
            received(copy);
        }
    }

    private synchronized void received(EqData out) {
        data = out;
        errorMessage = out.error() != 0 ? out.get_string() : null;
        ((DOOCSParameterComponent) comp).dataChanged(out);
        comp.repaint();
    }

    /** Writes the text to the address as the user of the panel; null when done, else the error. */
    public String write(String text) {
        EqData in = new EqData();
        in.set(text);
        return write(in);
    }

    public String write(EqData in) {
        EqAdr ea = getAdr();
        if (ea == null) {
            return "no address";
        }
        EqData out = new EqData();
        int err = new EqCall().set(ea, in, out, DOOCSParameter.getUser(comp));
        if (err != 0) {
            errorMessage = out.get_string();
            System.out.println(DOOCSParameter.getFullName(comp) + ": " + errorMessage);
            return errorMessage;
        }
        read();
        return null;
    }

    /** The component of that name anywhere inside the container, or null. */
    public static Component find(Container in, String name) {
        for (Component c : in.getComponents()) {
            if (name.equals(c.getName())) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
