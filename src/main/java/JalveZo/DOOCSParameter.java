/*
 * One parameter of a component as the editor lists it (name, kind, level, help), and the static
 * helpers that turn parameter text into values and back: colours, fonts, bounds and sizes, XML
 * escaping, "$" placeholders, panel files, and the panes and frame around a component.
 */
package JalveZo;

import GarroLix.JSVNFileInfo;

import editor.StartParameters;
import editor.jddd;

import xmlparser.IntegerParser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.SwingUtilities;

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
     * the panel that holds the component, else a file shipped in the jar. Null when none exists.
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
            try (InputStream in = DOOCSParameter.class.getClassLoader().getResourceAsStream(name)) {
                if (in != null) {
                    byte[] buf = in.readAllBytes();
                    return new JSVNFileInfo(name, null, null, buf.length, -1, buf, null);
                }
            }
        } catch (IOException e) {
            System.out.println("DOOCSParameter.getDoocsFilePath: " + name + ": " + e);
        }
        return null;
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
        for (Component c = comp; c != null; c = c.getParent()) {
            if (c instanceof DOOCSLayeredPane) {
                for (Map.Entry<String, String> p : ((DOOCSLayeredPane) c).getParams().entrySet()) {
                    text = text.replace("$" + p.getKey(), p.getValue());
                }
            }
        }
        if (fullAddr != null) {
            ttf.doocs.clnt.EqAdr ea = new ttf.doocs.clnt.EqAdr(fullAddr);
            text = text.replace("$FACILITY", part(ea.facility())).replace("$DEVICE", part(ea.device()))
                    .replace("$LOCATION", part(ea.location())).replace("$PROPERTY", part(ea.property()));
        }
        return text;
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
}
