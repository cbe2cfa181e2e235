/*
 * The editor's working area: the panel being edited (a DOOCSLayeredPane in edit mode, the selected
 * component marked by a red frame), the inspector tree of its components and the property table of
 * the selected one. Every change (property table, arrange, replace) goes into the undo list as a
 * group of SetProperty entries; undo takes back the last group, its entries last first. The panel's
 * XML is the root element "jddd" holding the pane's XML, with nothing between the two.
 */
package editor;

import GarroLix.JSVNFileInfo;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;

import editor.undo.SetProperty;

import xmlparser.DOOCSParser;
import xmlparser.SourceCreator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ttf.doocs.clnt.EqAdr;

public class EditorPanel extends JPanel {

    private DOOCSLayeredPane pane;
    /** The component the property table shows, or null. */
    private Component selected;
    private DOOCSParameter[] parameters = new DOOCSParameter[0];
    /** Groups of changes in the order they were made. */
    private final ArrayList<ArrayList<SetProperty>> undoList = new ArrayList<>();
    /** True while the tree is rebuilt or set from code, so its selection events are ignored. */
    private boolean treeUpdating = false;

    /** Given to every component: a press selects it. */
    private final MouseInputAdapter selector = new MouseInputAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            selectComponent(e.getComponent());
        }
    };

    /** Holds the pane at its own bounds and draws the mark over it. */
    private final JPanel holder = new JPanel(null) {
        @Override
        public Dimension getPreferredSize() {
            Rectangle r = pane.getBounds();
            return new Dimension(r.x + r.width, r.y + r.height);
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (selected != null && selected.getParent() != null) {
                Rectangle r = SwingUtilities.convertRectangle(selected.getParent(), selected.getBounds(), this);
                g.setColor(Color.RED);
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
            }
        }
    };

    private final AbstractTableModel model = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return parameters.length;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Parameter" : "Value";
        }

        @Override
        public Object getValueAt(int row, int column) {
            return column == 0 ? parameters[row].parameter : valueOf(selected, parameters[row].parameter);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 1;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            setParameter(selected, parameters[row].parameter, value == null ? "" : value.toString());
        }
    };

    /** Lists the selected component's parameters; a parameter with allowed values is edited by choice. */
    final JTable propertyTable = new JTable(model) {
        @Override
        public TableCellEditor getCellEditor(int row, int column) {
            String[] values = ((DOOCSComponent) selected).getDOOCSPropertyAllowedValues(parameters[row].parameter);
            if (values == null && parameters[row].type == jddd.ParameterTypes.BOOLEAN) {
                values = new String[] {"true", "false"};
            }
            return values == null ? super.getCellEditor(row, column) : new DefaultCellEditor(new JComboBox<>(values));
        }
    };

    private final JTree inspectorTree = new JTree(new DefaultMutableTreeNode());

    /** An editor holding a new empty panel. */
    public EditorPanel() {
        super(new BorderLayout());
        propertyTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        inspectorTree.addTreeSelectionListener(e -> {
            if (!treeUpdating && e.getNewLeadSelectionPath() != null) {
                selectComponent((Component) ((DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent()).getUserObject());
            }
        });
        JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(inspectorTree), new JScrollPane(propertyTable));
        right.setResizeWeight(0.4);
        right.setPreferredSize(new Dimension(380, 500));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(holder), right);
        split.setResizeWeight(1.0);
        add(split, BorderLayout.CENTER);
        openPanel(null);
    }

    /** Edits the panel read from the file; null gives a new empty panel. */
    public void openPanel(JSVNFileInfo fInfo) {
        DOOCSLayeredPane panel = new DOOCSLayeredPane();
        panel.setEditMode(true);
        if (fInfo == null) {
            panel.setDOOCSParameter("name", "panel");
            panel.setDOOCSParameter("bounds", "0,0,600,400");
        } else {
            panel.setDoocsXmlFilePath(fInfo.filepath);
            DOOCSParser.parseStringBuffer(panel, fInfo.buf);
        }
        if (pane != null) {
            pane.dispose();
            holder.remove(pane);
        }
        pane = panel;
        holder.add(panel);
        for (Component comp : components(panel)) {
            ((DOOCSComponent) comp).addDOOCSMouseListener(selector);
        }
        undoList.clear();
        selectComponent(panel);
        updateInspectorTree();
        holder.revalidate();
        holder.repaint();
    }

    public DOOCSLayeredPane getLayeredPane() {
        return pane;
    }

    /** Selects the component (or the nearest component around it): marked, in the tree and in the table. */
    public void selectComponent(Component comp) {
        while (comp != null && !(comp instanceof DOOCSComponent)) {
            comp = comp.getParent();
        }
        if (propertyTable.isEditing()) {
            propertyTable.getCellEditor().stopCellEditing();
        }
        selected = comp;
        parameters = comp == null ? new DOOCSParameter[0] : ((DOOCSComponent) comp).getDOOCSParameterList();
        model.fireTableDataChanged();
        showInTree();
        holder.repaint();
    }

    /** Sets a parameter of the component and records the change; the same value records nothing. */
    public void setParameter(Component comp, String parameter, String value) {
        String old = valueOf(comp, parameter);
        if (value.equals(old == null ? "" : old)) {
            return;
        }
        java.util.Map<String, String> before = values(comp);
        ((DOOCSComponent) comp).setDOOCSParameter(parameter, value);
        ArrayList<SetProperty> change = new ArrayList<>();
        record(change, comp, before, java.util.List.of(parameter));
        changed(change);
    }

    /** The values of all the component's parameters, by name. */
    private static java.util.Map<String, String> values(Component comp) {
        java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
        for (DOOCSParameter p : ((DOOCSComponent) comp).getDOOCSParameterList()) {
            values.put(p.parameter, valueOf(comp, p.parameter));
        }
        return values;
    }

    /**
     * Records every parameter that changed since before: first those that a setter changed on the
     * side, then the ones set, so that undo takes the set ones back first.
     */
    private static void record(ArrayList<SetProperty> change, Component comp, java.util.Map<String, String> before, java.util.List<String> set) {
        ArrayList<SetProperty> setOnes = new ArrayList<>();
        for (java.util.Map.Entry<String, String> e : before.entrySet()) {
            String now = valueOf(comp, e.getKey());
            if (!java.util.Objects.equals(e.getValue(), now)) {
                (set.contains(e.getKey()) ? setOnes : change).add(new SetProperty(comp, e.getKey(), e.getValue(), now));
            }
        }
        change.addAll(setOnes);
    }

    /** Runs "flipHorizontal", "flipVertical", "rotateLeft" or "rotateRight" on the selected component. */
    public void arrange(String operation) {
        if (selected == null) {
            return;
        }
        DOOCSComponent dc = (DOOCSComponent) selected;
        ArrayList<SetProperty> change = new ArrayList<>();
        switch (operation) {
            case "flipHorizontal":
                change = dc.flipHorizontal(change);
                break;
            case "flipVertical":
                change = dc.flipVertical(change);
                break;
            case "rotateLeft":
                change = dc.rotateLeft(change);
                break;
            case "rotateRight":
                change = dc.rotateRight(change);
                break;
            default:
                System.out.println("EditorPanel.arrange: unknown operation " + operation);
        }
        changed(change);
    }

    /** Takes back the last group of changes; false when there is none. */
    public boolean undo() {
        if (undoList.isEmpty()) {
            return false;
        }
        ArrayList<SetProperty> change = undoList.remove(undoList.size() - 1);
        for (int i = change.size() - 1; i >= 0; i--) {
            change.get(i).undo();
        }
        refresh();
        return true;
    }

    private void changed(ArrayList<SetProperty> change) {
        if (change != null && !change.isEmpty()) {
            undoList.add(change);
        }
        refresh();
    }

    /** After a change: addresses inherited again, table, tree and mark shown anew. */
    private void refresh() {
        pane.setFullDoocsAddress(new EqAdr(pane.getDoocsAddress()).toString());
        DOOCSParser.inherit(pane);
        // a change may add or remove parameters of the selected component
        if (selected != null) {
            parameters = ((DOOCSComponent) selected).getDOOCSParameterList();
        }
        model.fireTableDataChanged();
        updateInspectorTree();
        holder.revalidate();
        holder.repaint();
    }

    /**
     * The full names of the components in the pane (the pane too) with an address or text
     * parameter that holds the text; none for an empty text.
     */
    public ArrayList<String> findText(DOOCSLayeredPane bg, String text) {
        ArrayList<String> names = new ArrayList<>();
        if (text != null && text.length() > 0) {
            for (Component comp : components(bg)) {
                if (!textParameters(comp, text).isEmpty()) {
                    names.add(DOOCSParameter.getFullName(comp));
                }
            }
        }
        return names;
    }

    /** Replaces the text in the address and text parameters of the named components (null: of all), as one change. */
    public void doReplace(DOOCSLayeredPane bg, ArrayList<String> names, String find, String repl) {
        if (find == null || find.length() == 0) {
            return;
        }
        ArrayList<SetProperty> change = new ArrayList<>();
        for (Component comp : components(bg)) {
            if (names != null && !names.contains(DOOCSParameter.getFullName(comp))) {
                continue;
            }
            java.util.Map<String, String> before = values(comp);
            ArrayList<String> set = textParameters(comp, find);
            for (String parameter : set) {
                ((DOOCSComponent) comp).setDOOCSParameter(parameter, valueOf(comp, parameter).replace(find, repl));
            }
            record(change, comp, before, set);
        }
        changed(change);
    }

    /** The address and text parameters (not the name) of the component that hold the text. */
    private static ArrayList<String> textParameters(Component comp, String text) {
        ArrayList<String> found = new ArrayList<>();
        for (DOOCSParameter p : ((DOOCSComponent) comp).getDOOCSParameterList()) {
            if ((p.type == jddd.ParameterTypes.DOOCSADDRESS || p.type == jddd.ParameterTypes.STRING) && !p.parameter.equals("name")) {
                String value = valueOf(comp, p.parameter);
                if (value != null && value.contains(text)) {
                    found.add(p.parameter);
                }
            }
        }
        return found;
    }

    /** Selects the component with this full name inside comp (the editor or a pane). */
    public void markComponent(Component comp, String name) {
        for (Component c : components((Container) comp)) {
            if (name.equals(DOOCSParameter.getFullName(c))) {
                selectComponent(c);
                return;
            }
        }
    }

    /** Builds the tree of the panel's components anew and shows the selection in it. */
    public void updateInspectorTree() {
        treeUpdating = true;
        inspectorTree.setModel(new DefaultTreeModel(treeNode(pane)));
        for (int i = 0; i < inspectorTree.getRowCount(); i++) {
            inspectorTree.expandRow(i);
        }
        treeUpdating = false;
        showInTree();
    }

    private static DefaultMutableTreeNode treeNode(Component comp) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(comp) {
            @Override
            public String toString() {
                return comp.getClass().getSimpleName() + " " + comp.getName();
            }
        };
        if (comp instanceof Container) {
            for (Component c : ((Container) comp).getComponents()) {
                if (c instanceof DOOCSComponent) {
                    node.add(treeNode(c));
                }
            }
        }
        return node;
    }

    private void showInTree() {
        Object root = inspectorTree.getModel().getRoot();
        for (Object n : Collections.list(((DefaultMutableTreeNode) root).depthFirstEnumeration())) {
            if (((DefaultMutableTreeNode) n).getUserObject() == selected) {
                treeUpdating = true;
                inspectorTree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) n).getPath()));
                treeUpdating = false;
                return;
            }
        }
    }

    /** The panel's XML: the root element holding the pane's XML, nothing in between. */
    public StringBuffer getDOOCSXmlStructure() {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jddd>");
        xml.append(pane.getDOOCSXmlStructure());
        xml.append("</jddd>\n");
        return xml;
    }

    public void save(File file) throws IOException {
        Files.write(file.toPath(), getDOOCSXmlStructure().toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the panel as Java source, the class named after the file: a JFrame (frame) or a DOOCSLayeredPane. */
    public void exportJava(File file, boolean frame) throws IOException {
        String classname = file.getName().replaceFirst("\\.java$", "");
        String source = frame ? SourceCreator.getSourceFrame(this, classname) : SourceCreator.getSourcePanel(this, classname);
        Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
    }

    private static String valueOf(Component comp, String parameter) {
        Object value = ((DOOCSComponent) comp).getDOOCSParameter(parameter);
        return value == null ? null : value.toString();
    }

    /** The DOOCS components in the container, nested ones included, the container first if it is one. */
    private static ArrayList<Component> components(Container container) {
        ArrayList<Component> list = new ArrayList<>();
        if (container instanceof DOOCSComponent) {
            list.add(container);
        }
        for (Component comp : container.getComponents()) {
            if (comp instanceof Container) {
                list.addAll(components((Container) comp));
            } else if (comp instanceof DOOCSComponent) {
                list.add(comp);
            }
        }
        return list;
    }
}
