/*
 * A panel: holds components at the bounds they set themselves, carries the panel's address and
 * parameters, and passes run mode, reconnect and dispose on to every component it holds. Its XML
 * is its own element with its parameters, followed by the XML of its components in order.
 */
package JalveZo;

import editor.jddd;
import editor.undo.SetProperty;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.event.MouseInputListener;

import ttf.doocs.clnt.EqAdr;

/**
 * With a null layout, held components keep the bounds set by their "bounds" parameter. The pane
 * answers the component calls itself: it has no error, flips and rotations change nothing, and
 * mode changes, reconnects and disposals go to its children.
 */
public class DOOCSLayeredPane extends JLayeredPane implements DOOCSComponent {

    private String doocsAddress = "";
    /**
     * This stays null until it is set from outside. The location chooser and getBgAddress read it,
     * so components in a pane that never got it have no background address to merge with.
     */
    private String fullDoocsAddress = null;
    /**
     * getDoocsFilePath and getSvnFile resolve relative file names against this path's folder; a
     * path beginning with "/svn/" marks a panel read from the repository.
     */
    private String doocsXmlFilePath = null;
    /**
     * There is no setter; the value is set and read only through the "description" parameter.
     */
    private String doocsDescription = "";
    private String doocsToolTipText = "";
    /**
     * "NONE" here and true for doocsScale are the defaults that getDOOCSXmlStructure leaves out of
     * the XML.
     */
    private String doocsLayer = "NONE";
    private boolean doocsScale = true;
    private boolean editMode = true;
    private boolean runMode = false;
    private Rectangle m_initialBounds;
    /** The panel parameters given at start, by name, for "$name" placeholders. */
    private final Map<String, String> params = new LinkedHashMap<>();
    /** When set, the components' tool tips show their name, address and error (switchToolTipText). */
    public boolean showToolTip = false;

    public DOOCSLayeredPane() {
        setLayout(null);
        // Only presses that reach the pane's own listener open the menu, and in edit mode they are
        // ignored here.
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                // isPopupTrigger is true on press on some platforms and on release on others, so
                // button 3 is checked as well to catch the press everywhere.
                if (isRunMode() && (e.getButton() == java.awt.event.MouseEvent.BUTTON3 || e.isPopupTrigger())) {
                    openPopup(e.getX(), e.getY());
                }
            }
        });
    }

    /** The context menu opened by the last right click in run mode, until it closes. */
    public javax.swing.JPopupMenu popup = null;

    /** The context menu in run mode: reconnect the components, show their addresses in the tool tips. */
    private void openPopup(int x, int y) {
        // A new menu is built on each right click, so the check box starts from the current
        // showToolTip.
        final javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
        javax.swing.JMenuItem reconnect = new javax.swing.JMenuItem("Reconnect");
        reconnect.addActionListener(e -> reconnect());
        javax.swing.JCheckBoxMenuItem addresses = new javax.swing.JCheckBoxMenuItem("Show Addresses", showToolTip);
        // Toggling rewrites the tool tips of every component below this pane at once, walking into
        // nested panes.
        addresses.addActionListener(e -> {
            showToolTip = addresses.isSelected();
            switchToolTipText(this, showToolTip);
        });
        menu.add(reconnect);
        menu.add(addresses);
        menu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
                // The field is cleared only while it still holds this menu, so a newer menu opened
                // in the meantime stays reported by getVisiblePopup.
                if (popup == menu) {
                    popup = null;
                }
            }

            @Override
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
            }
        });
        popup = menu;
        // Showing a popup needs the pane to be on screen; otherwise the menu is only stored.
        if (isShowing()) {
            menu.show(this, x, y);
        }
    }

    /** The context menu while it is open, else null. */
    public javax.swing.JPopupMenu getVisiblePopup() {
        return popup;
    }

    public void setEditMode(boolean edit) {
        this.editMode = edit;
    }

    public void setDoocsAddress(String address) {
        this.doocsAddress = address;
    }

    public String getDoocsAddress() {
        return doocsAddress;
    }

    public void setDoocsXmlFilePath(String path) {
        this.doocsXmlFilePath = path;
    }

    public String getDoocsXmlFilePath() {
        return doocsXmlFilePath;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** The user logged in with the name service (ENS_DB.addAuth), or null. */
    public String getUsername() {
        // The name service is asked on each call; nothing is cached in the pane.
        return ttf.doocs.clnt.ENS_DB.getInstance().getAuthUser();
    }

    /**
     * Gives the component (every component inside, for a pane) the tool tip of showToolTip: name,
     * address and error; with show false its own tool tip text again.
     */
    public void switchToolTipText(Component comp, boolean show) {
        // Nested panes are walked into but get no tool tip of their own, so a pane's tool tip is
        // never changed here.
        if (comp instanceof DOOCSLayeredPane) {
            for (Component c : ((DOOCSLayeredPane) comp).getComponents()) {
                switchToolTipText(c, show);
            }
        } else if (comp instanceof JComponent && comp instanceof DOOCSComponent) {
            DOOCSComponent dc = (DOOCSComponent) comp;
            String ttt = dc.getDoocsToolTipText();
            if (show) {
                String error = dc.getErrorMessage();
                // Example: component "gauge" in pane "main", with address "F/D/L/P" and no error,
                // gets "<html>main.gauge<br>F/D/L/P</html>"; an error adds a third, red line.
                ttt = "<html>" + DOOCSParameter.getFullName(comp) + "<br>" + dc.getFullDoocsAddress()
                        + (error == null || error.isEmpty() ? "" : "<br><font color=\"red\">" + error + "</font>") + "</html>";
            }
            ((JComponent) comp).setToolTipText(ttt == null || ttt.isEmpty() ? null : ttt);
        }
    }

    /** Logs a value written to the address by a component of this panel. */
    public void addChanges(EqAdr adr, String oldValue, String newValue) {
        // The line goes to standard output only; the pane keeps no record of the changes.
        System.out.println("changed " + adr + ": " + oldValue + " -> " + newValue);
    }

    @Override
    public void setDnDText(String text) {
    }

    @Override
    public String getDnDText() {
        return null;
    }

    @Override
    public void setFullDoocsAddress(String address) {
        this.fullDoocsAddress = address;
    }

    @Override
    public String getFullDoocsAddress() {
        return fullDoocsAddress;
    }

    @Override
    public void setDoocsToolTipText(String ttt) {
        this.doocsToolTipText = ttt;
    }

    @Override
    public String getDoocsToolTipText() {
        return doocsToolTipText;
    }

    @Override
    public void setDoocsScale(boolean scale) {
        this.doocsScale = scale;
    }

    @Override
    public boolean getDoocsScale() {
        return doocsScale;
    }

    @Override
    public void setDoocsLayer(String layer) {
        this.doocsLayer = layer;
    }

    @Override
    public String getDoocsLayer() {
        return doocsLayer;
    }

    /** Switches this pane and every component in it. */
    @Override
    public void setRunMode(boolean bRun) {
        // The flag is set before the children are told. Children that are panes pass it further
        // down, so the whole tree switches, while components outside DOOCSComponent are skipped.
        this.runMode = bRun;
        for (Component comp : getComponents()) {
            if (comp instanceof DOOCSComponent) {
                ((DOOCSComponent) comp).setRunMode(bRun);
            }
        }
    }

    @Override
    public boolean isRunMode() {
        return runMode;
    }

    @Override
    public void setInitialBounds(Rectangle bounds) {
        m_initialBounds = bounds;
    }

    @Override
    public Rectangle getInitialBounds() {
        return m_initialBounds;
    }

    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        // This list drives getDOOCSXmlStructure. "size" and "runMode" are accepted by the setter
        // and getter but left out here, so they are never written.
        DOOCSParameter[] parameters = {
            new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
            new DOOCSParameter("adr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL),
            new DOOCSParameter("description", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
            new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
            new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
            new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
            new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
        };
        return parameters;
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        return null;
    }

    @Override
    public StringBuffer getDOOCSXmlStructure() {
        StringBuffer xmlStructure = new StringBuffer("<DOOCSLayeredPane ");
        // The name and bounds become attributes of the element, and the other parameters become
        // child elements. A null name is written as an empty attribute.
        xmlStructure.append("name=\"").append(DOOCSParameter.correct(this.getName())).append("\" ");
        xmlStructure.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(this.getBounds())).append("\">");
        for (DOOCSParameter param : this.getDOOCSParameterList()) {
            String name = param.parameter;
            Object paramValue = this.getDOOCSParameter(name);
            // only parameters differing from their default values are written
            if (!name.equals("name") && !name.equals("bounds") && paramValue != null
                    && !(name.equals("layer") && paramValue.toString().equals("NONE"))
                    && !(name.equals("scale") && paramValue.toString().equals("true"))
                    && paramValue.toString().length() > 0) {
                // Example: with adr "F/D/L/P" and scale false, the output gains
                // "<adr>F/D/L/P</adr><scale>false</scale>", while an empty description or tool tip
                // is left out.
                xmlStructure.append("<").append(name).append(">");
                xmlStructure.append(DOOCSParameter.correct(paramValue.toString()));
                xmlStructure.append("</").append(name).append(">");
            }
        }
        // The newline separates the pane's own parameters from the XML of its children.
        xmlStructure.append("\n");
        // Children are written in getComponents order, and nested panes recurse. Children outside
        // DOOCSComponent are not saved.
        for (Component comp : getComponents()) {
            if (comp instanceof DOOCSComponent) {
                xmlStructure.append(((DOOCSComponent) comp).getDOOCSXmlStructure());
            }
        }
        xmlStructure.append("</DOOCSLayeredPane>\n");
        return xmlStructure;
    }

    @Override
    public void setDOOCSParameter(String parameter, String value) {
        // Names are compared ignoring case, so "ADR" or "Bounds" also work.
        if (parameter.equalsIgnoreCase("name")) {
            this.setName(value);
        } else if (parameter.equalsIgnoreCase("adr")) {
            this.setDoocsAddress(value);
        } else if (parameter.equalsIgnoreCase("description")) {
            this.doocsDescription = value;
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            this.setDoocsToolTipText(value);
        } else if (parameter.equalsIgnoreCase("layer")) {
            this.setDoocsLayer(value);
        } else if (parameter.equalsIgnoreCase("scale")) {
            // parseBoolean gives false for any text other than "true" in any case, null included.
            this.setDoocsScale(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("bounds")) {
            Rectangle bounds = DOOCSParameter.convertToBounds(value);
            // The preferred size follows the bounds, so layouts and pack around the pane use the
            // panel's size.
            this.setBounds(bounds);
            this.setPreferredSize(bounds.getSize());
        } else if (parameter.equalsIgnoreCase("size")) {
            Dimension size = DOOCSParameter.convertToSize(value);
            this.setSize(size);
            this.setPreferredSize(size);
        } else if (parameter.equalsIgnoreCase("runMode")) {
            this.setRunMode(Boolean.parseBoolean(value));
        } else {
            // An unknown name is printed and otherwise ignored, and the repaint below still runs.
            System.out.println("DOOCSLayeredPane.setDOOCSParameter: wrong parameter " + parameter);
        }
        this.repaint();
    }

    @Override
    public Object getDOOCSParameter(String parameter) {
        if (parameter.equalsIgnoreCase("name")) {
            return this.getName();
        } else if (parameter.equalsIgnoreCase("adr")) {
            return this.getDoocsAddress();
        } else if (parameter.equalsIgnoreCase("description")) {
            return this.doocsDescription;
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            return this.getDoocsToolTipText();
        } else if (parameter.equalsIgnoreCase("layer")) {
            return this.getDoocsLayer();
        } else if (parameter.equalsIgnoreCase("scale")) {
            // This gives a Boolean; getDOOCSXmlStructure compares its text with "true".
            return this.getDoocsScale();
        } else if (parameter.equalsIgnoreCase("bounds")) {
            return DOOCSParameter.getDoocsBounds(this.getBounds());
        } else if (parameter.equalsIgnoreCase("size")) {
            return DOOCSParameter.getDoocsSize(this.getSize());
        } else if (parameter.equalsIgnoreCase("runMode")) {
            return this.isRunMode();
        }
        // An unknown name gives null, which getDOOCSXmlStructure skips.
        return null;
    }

    @Override
    public void addDOOCSMouseListener(MouseInputListener ml) {
        // One MouseInputListener is added as both kinds of listener, so it gets clicks as well as
        // drags and moves.
        this.addMouseListener(ml);
        this.addMouseMotionListener(ml);
    }

    @Override
    public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) {
        // The list comes back unchanged, and the held components are not flipped or rotated by
        // this call.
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
        return null;
    }

    @Override
    public void reconnect() {
        // Only direct children are told; nested panes pass the call on through their own
        // reconnect.
        for (Component comp : getComponents()) {
            if (comp instanceof DOOCSComponent) {
                ((DOOCSComponent) comp).reconnect();
            }
        }
    }

    @Override
    public void dispose() {
        // Only the children are disposed. The pane stays in its container, and closing the window
        // is left to DOOCSParameter.disposeFrame.
        for (Component comp : getComponents()) {
            if (comp instanceof DOOCSComponent) {
                ((DOOCSComponent) comp).dispose();
            }
        }
    }
}
