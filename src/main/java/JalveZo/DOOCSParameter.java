/*
 * One parameter of a component as the editor lists it (name, kind, level, help), and the static
 * helpers that turn parameter text into values and back: colours, fonts, bounds and sizes, XML
 * escaping, "$" placeholders, panel files, and the panes and frame around a component.
 */
package JalveZo;

import GarroLix.GarroLix_2;
import GarroLix.JSVNFileInfo;

import editor.StartParameters;
import editor.jddd;

import xmlparser.DOOCSParser;
import xmlparser.IntegerParser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.w3c.dom.Document;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

public class DOOCSParameter {

    public String parameter;
    public jddd.ParameterTypes type;
    public jddd.Levels level;
    /** HTML shown as help for the parameter, or null. */
    public String help;

    public DOOCSParameter(String parameter, jddd.ParameterTypes type, jddd.Levels level) {
        this(parameter, type, level, null);
    }

    public DOOCSParameter(String parameter, jddd.ParameterTypes type, jddd.Levels level, String help) {
        this.parameter = parameter;
        this.type = type;
        this.level = level;
        this.help = help;
    }

    /** Escapes text for an XML attribute or element; null gives "". */
    public static String correct(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** "x,y,width,height" */
    public static String getDoocsBounds(Rectangle r) {
        return r.x + "," + r.y + "," + r.width + "," + r.height;
    }

    public static Rectangle convertToBounds(String text) {
        String[] v = text.split(",");
        return new Rectangle(IntegerParser.parseInt(v[0]), IntegerParser.parseInt(v[1]), IntegerParser.parseInt(v[2]), IntegerParser.parseInt(v[3]));
    }

    /** "width,height" */
    public static String getDoocsSize(Dimension d) {
        return d.width + "," + d.height;
    }

    public static Dimension convertToSize(String text) {
        String[] v = text.split(",");
        return new Dimension(IntegerParser.parseInt(v[0]), IntegerParser.parseInt(v[1]));
    }

    /** "r,g,b", with ",alpha" added when the colour is not opaque. */
    public static String getDoocsColor(Color c) {
        String text = c.getRed() + "," + c.getGreen() + "," + c.getBlue();
        return c.getAlpha() == 255 ? text : text + "," + c.getAlpha();
    }

    /** Parses "r,g,b" or "r,g,b,alpha"; null or unreadable text gives null. */
    public static Color convertToColor(String text) {
        if (text == null) {
            return null;
        }
        try {
            String[] v = text.split(",");
            int alpha = v.length > 3 ? Integer.parseInt(v[3].trim()) : 255;
            return new Color(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()), alpha);
        } catch (RuntimeException e) {
            System.out.println("DOOCSParameter.convertToColor: wrong color " + text);
            return null;
        }
    }

    /** As convertToColor(String), but unreadable text gives the component's foreground. */
    public static Color convertToColor(String text, Component comp) {
        Color c = convertToColor(text);
        return (c == null && comp != null) ? comp.getForeground() : c;
    }

    /** The value with an SI prefix and digits after the point, e.g. 0.00123, 2 -> "1.23m". */
    public static String convertToEngineering(double value, int digits) {
        if (value == 0 || Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        int exp = Math.max(-24, Math.min(24, (int) Math.floor(Math.log10(Math.abs(value)) / 3) * 3));
        String prefix = "yzafpn\u00b5m kMGTPEZY".substring(exp / 3 + 8, exp / 3 + 9).trim();
        return String.format(java.util.Locale.ENGLISH, "%." + digits + "f%s", value / Math.pow(10, exp), prefix);
    }

    /** "name,style,size", e.g. "Arial,1,12" */
    public static String getDoocsFont(Font f) {
        return f.getName() + "," + f.getStyle() + "," + f.getSize();
    }

    public static Font convertToFont(String text) {
        String[] v = text.split(",");
        return new Font(v[0], IntegerParser.parseInt(v[1]), IntegerParser.parseInt(v[2]));
    }

    /** True when this host's name lies in the site's domain named in the settings. */
    public static boolean isAtDesy() {
        String domain = StartParameters.getInstance().getSiteDomain();
        if (domain == null || domain.length() == 0) {
            return false;
        }
        try {
            return InetAddress.getLocalHost().getCanonicalHostName().endsWith(domain);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Finds a panel or other file by name: a path on disk, else a path relative to the folder of
     * the panel that holds the component, else a panel in the repository (getSvnFile), else a file
     * shipped in the jar. Null when none exists.
     */
    public static JSVNFileInfo getDoocsFilePath(String name, Component comp) {
        if (name == null || name.length() == 0) {
            return null;
        }
        try {
            File file = new File(name);
            DOOCSLayeredPane lp = comp == null ? null : getLastLayeredPane(comp);
            if (!file.isFile() && !file.isAbsolute() && lp != null && lp.getDoocsXmlFilePath() != null) {
                file = new File(new File(lp.getDoocsXmlFilePath()).getParentFile(), name);
            }
            if (file.isFile()) {
                byte[] buf = Files.readAllBytes(file.toPath());
                return new JSVNFileInfo(file.getPath(), null, new java.util.Date(file.lastModified()), buf.length, -1, buf, null);
            }
            JSVNFileInfo svnFile = getSvnFile(name, lp);
            if (svnFile != null) {
                return svnFile;
            }
            JSVNFileInfo jarFile = getJarFile(name);
            // a bare name may be one of the panels shipped under xmlFiles/ (HistInfo.xml, ...)
            if (jarFile == null && name.indexOf('/') < 0) {
                jarFile = getJarFile("xmlFiles/" + name);
            }
            if (jarFile != null) {
                return jarFile;
            }
        } catch (IOException e) {
            System.out.println("DOOCSParameter.getDoocsFilePath: " + name + ": " + e);
        }
        return null;
    }

    /**
     * A panel in the repository, when the settings name one: "/svn/a/b.xml", a name relative to
     * the folder of a panel read from the repository, or a path from the repository's root.
     */
    private static JSVNFileInfo getSvnFile(String name, DOOCSLayeredPane lp) {
        if (StartParameters.getInstance().getSvnRepository() == null) {
            return null;
        }
        String path = name;
        String parent = lp == null ? null : lp.getDoocsXmlFilePath();
        if (name.startsWith("/svn/")) {
            path = name.substring(5);
        } else if (parent != null && parent.startsWith("/svn/")) {
            path = parent.substring(5, parent.lastIndexOf('/') + 1) + name;
        }
        return GarroLix_2.getInstance().openFile(path);
    }

    /**
     * The panel of the document drawn small, at most 160 x 120, as the template list shows it;
     * null when the document holds no panel.
     */
    public static ImageIcon getThumbnailIcon(Document doc) {
        if (doc == null) {
            return null;
        }
        try {
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
            DOOCSLayeredPane panel = new DOOCSLayeredPane();
            DOOCSParser.parseStringBuffer(panel, xml.toByteArray());
            int w = panel.getWidth();
            int h = panel.getHeight();
            if (w <= 0 || h <= 0) {
                return null;
            }
            BufferedImage full = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = full.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            panel.paint(g);
            g.dispose();
            double scale = Math.min(1.0, Math.min(160.0 / w, 120.0 / h));
            BufferedImage thumb = new BufferedImage(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), BufferedImage.TYPE_INT_RGB);
            g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(full, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, thumb.getWidth() - 1, thumb.getHeight() - 1);
            g.dispose();
            return new ImageIcon(thumb);
        } catch (TransformerException e) {
            System.out.println("DOOCSParameter.getThumbnailIcon: " + e);
            return null;
        }
    }

    /** A file shipped in the jar, by its path there; null when there is none. */
    public static JSVNFileInfo getJarFile(String name) throws IOException {
        try (InputStream in = DOOCSParameter.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            byte[] buf = in.readAllBytes();
            return new JSVNFileInfo(name, null, null, buf.length, -1, buf, null);
        }
    }

    /**
     * Replaces "$FACILITY", "$DEVICE", "$LOCATION" and "$PROPERTY" by the parts of the address,
     * and "$name" by the value of a panel parameter of the panes around the component, the
     * innermost first.
     */
    public static String replaceDollar(String fullAddr, String text, Component comp) {
        if (text == null || text.indexOf('$') < 0) {
            return text;
        }
        // whole names only, so a parameter "LOC" leaves "$LOCATION" alone
        Map<String, String> names = new java.util.HashMap<>();
        for (Component c = comp; c != null; c = c.getParent()) {
            if (c instanceof DOOCSLayeredPane) {
                for (Map.Entry<String, String> p : ((DOOCSLayeredPane) c).getParams().entrySet()) {
                    names.putIfAbsent(p.getKey(), p.getValue());
                }
            }
        }
        if (fullAddr != null) {
            EqAdr ea = new EqAdr(fullAddr);
            names.putIfAbsent("FACILITY", part(ea.facility()));
            names.putIfAbsent("DEVICE", part(ea.device()));
            names.putIfAbsent("LOCATION", part(ea.location()));
            names.putIfAbsent("PROPERTY", part(ea.property()));
        }
        Matcher m = Pattern.compile("\\$(\\w+)").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = names.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String part(String text) {
        return text == null ? "" : text;
    }

    /** The nearest pane around the component. */
    public static DOOCSLayeredPane getParentLayeredPane(Component comp) {
        return (DOOCSLayeredPane) SwingUtilities.getAncestorOfClass(DOOCSLayeredPane.class, comp);
    }

    /** The outermost pane around the component, or the component itself when it is that pane. */
    public static DOOCSLayeredPane getLastLayeredPane(Component comp) {
        DOOCSLayeredPane last = comp instanceof DOOCSLayeredPane ? (DOOCSLayeredPane) comp : null;
        for (Component c = comp; c != null; c = c.getParent()) {
            if (c instanceof DOOCSLayeredPane) {
                last = (DOOCSLayeredPane) c;
            }
        }
        return last;
    }

    public static Frame getParentFrame(Component comp) {
        Window w = SwingUtilities.getWindowAncestor(comp);
        return w instanceof Frame ? (Frame) w : null;
    }

    /** Closes the window that shows the component. */
    public static void disposeFrame(Component comp) {
        Window w = SwingUtilities.getWindowAncestor(comp);
        if (w != null) {
            w.dispose();
        }
    }

    /** The component's name prefixed by the names of the panes around it, joined by ".". */
    public static String getFullName(Component comp) {
        String name = comp.getName();
        for (Component c = comp.getParent(); c != null; c = c.getParent()) {
            if (c instanceof DOOCSLayeredPane && c.getName() != null) {
                name = c.getName() + "." + name;
            }
        }
        return name;
    }

    /** The user who writes to the control system: the one logged in to the panel, else the account. */
    public static String getUser(Component comp) {
        DOOCSLayeredPane lp = getLastLayeredPane(comp);
        if (lp != null && lp.getUsername() != null) {
            return lp.getUsername();
        }
        return System.getProperty("user.name");
    }

    /** The full address of the pane that holds the component; relative addresses merge with it. */
    public static String getBgAddress(Component comp) {
        DOOCSLayeredPane lp = getParentLayeredPane(comp);
        return lp == null ? null : lp.getFullDoocsAddress();
    }

    /**
     * Runs the JavaScript dataOp on a value: "$adr" stands for the value, "${F/D/L/P}" for the value
     * read from that address (merged with bgAddress), "$name" for panel parameters. Gives the
     * result as text, the value itself without a dataOp, or "JavaScriptException: ..." on failure.
     */
    public static String evaluateDataOp(String value, String bgAddress, String dataOp, Component comp) {
        if (dataOp == null || dataOp.trim().length() == 0) {
            return value;
        }
        Matcher m = Pattern.compile("\\$\\{([^}]*)\\}").matcher(dataOp);
        StringBuilder script = new StringBuilder();
        while (m.find()) {
            EqAdr ea = new EqAdr(m.group(1));
            if (bgAddress != null) {
                ea.merge(bgAddress);
            }
            EqData out = new EqData();
            new EqCall().get(ea, new EqData(), out);
            if (out.error() != 0) {
                return "JavaScriptException: " + ea + ": " + out.get_string();
            }
            m.appendReplacement(script, Matcher.quoteReplacement(out.get_string()));
        }
        m.appendTail(script);
        String text = replaceDollar(bgAddress, script.toString().replace("$adr", value), comp);
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            return Context.toString(cx.evaluateString(cx.initSafeStandardObjects(), text, "dataOp", 1, null));
        } catch (RhinoException e) {
            return "JavaScriptException: " + e.getMessage();
        } finally {
            Context.exit();
        }
    }
}
