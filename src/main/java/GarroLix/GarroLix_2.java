/*
 * The panel repository browser: a JSVNList tree of the repository named in the settings, the
 * details and log of the selected file, and buttons for a new folder, delete and open or save.
 * Files are moved by dragging them in the tree. As an open dialog it returns the chosen panel, as
 * a save dialog it saves the edited panel as a new file or over the chosen one. Without a window
 * it lists and reads files for others (TemplateDialog, DOOCSParameter.getDoocsFilePath).
 */
package GarroLix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.tmatesoft.svn.core.SVNLogEntry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import JalveZo.DOOCSLayeredPane;
import editor.StartParameters;
import editor.jddd;
import editor.dialogs.TemplateDialog;
import xmlparser.DOOCSParser;

public class GarroLix_2 extends JPanel {

    public static final int OPEN_DIALOG = 0;
    public static final int SAVE_DIALOG = 1;

    private static GarroLix_2 instance = null;

    /** The files the tree shows: "All Files (*.*)", "xml Files" or "Images". */
    public String selectedFileType = "xml Files";
    /** The file opened or saved; null until then. */
    public JSVNFileInfo fileInfo = null;
    public int dialogType = OPEN_DIALOG;

    /** Reads for callers without a window; the tree is made when the browser is first shown. */
    private final JSVNList reader = new JSVNList();
    private JSVNList svnList = null;
    private JDialog dialog = null;
    private JSVNFileInfo selected = null;
    private byte[] contents = null;

    private final JScrollPane treePane = new JScrollPane();
    private final JLabel pathLabel = new JLabel(" ");
    private final JLabel infoLabel = new JLabel(" ");
    private final JTextArea logArea = new JTextArea();
    private final JTextField nameField = new JTextField(24);
    private final JLabel nameLabel = new JLabel("File name:");
    private final JButton okButton = new JButton("Open");

    public static synchronized GarroLix_2 getInstance() {
        if (instance == null) {
            instance = new GarroLix_2();
        }
        return instance;
    }

    private GarroLix_2() {
        super(new BorderLayout());
        JComboBox<String> types = new JComboBox<>(new String[] {"All Files (*.*)", "xml Files", "Images"});
        types.setSelectedItem(selectedFileType);
        types.addActionListener(e -> {
            selectedFileType = (String) types.getSelectedItem();
            showTree();
        });
        JButton home = new JButton("Home");
        home.addActionListener(e -> svnList.goHome());
        JButton newDir = new JButton("New Folder");
        newDir.addActionListener(e -> svnList.newDir());
        JButton delete = new JButton("Delete");
        delete.addActionListener(e -> svnList.fileDelete());
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(types);
        top.add(home);
        top.add(newDir);
        top.add(delete);
        add(top, BorderLayout.NORTH);

        logArea.setEditable(false);
        JPanel labels = new JPanel(new GridLayout(2, 1));
        labels.add(pathLabel);
        labels.add(infoLabel);
        JPanel details = new JPanel(new BorderLayout());
        details.add(labels, BorderLayout.NORTH);
        details.add(new JScrollPane(logArea), BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, details);
        split.setDividerLocation(280);
        split.setPreferredSize(new Dimension(760, 440));
        add(split, BorderLayout.CENTER);

        okButton.addActionListener(e -> ok());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            fileInfo = null;
            dispose();
        });
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(nameLabel);
        bottom.add(nameField);
        bottom.add(okButton);
        bottom.add(cancel);
        add(bottom, BorderLayout.SOUTH);
    }

    /** The entries of a repository folder given as "/svn/...", or null. */
    public Collection getFileList(String path) {
        return reader.getFileList(path);
    }

    /** Reads a file given by its repository path ("templates/x.xml"); null when it can't. */
    public JSVNFileInfo openFile(String path) {
        return reader.fileOpen(path, -1);
    }

    /** Shows the browser to choose a panel; returns it, or null when cancelled. */
    public JSVNFileInfo showOpenDialog(Component parent) {
        dialogType = OPEN_DIALOG;
        return show(parent, "Open from repository", null);
    }

    /**
     * Shows the browser to save the panel contents into the chosen folder under the name in the
     * name field (the file of path, "/svn/...", when given, else the panel's name); returns the
     * saved file's info, or null when nothing was saved.
     */
    public JSVNFileInfo showSaveDialog(Component parent, byte[] contents, String path) {
        dialogType = SAVE_DIALOG;
        this.contents = contents;
        return show(parent, "Save to repository", path);
    }

    /**
     * Commits the changed contents of a file read from the repository, asking for a log message
     * (and first to confirm when the repository holds a newer version); returns the new info or
     * null.
     */
    public JSVNFileInfo saveFile(Component parent, byte[] contents, JSVNFileInfo current) {
        if (tree() == null) {
            return null;
        }
        return svnList.fileSaveTo(new String(contents, StandardCharsets.UTF_8), current.filepath.substring(5),
                current.date == null ? null : current.date.toString());
    }

    private JSVNFileInfo show(Component parent, String title, String path) {
        fileInfo = null;
        if (tree() == null) {
            return null;
        }
        okButton.setText(dialogType == OPEN_DIALOG ? "Open" : "Save");
        nameLabel.setVisible(dialogType == SAVE_DIALOG);
        nameField.setVisible(dialogType == SAVE_DIALOG);
        nameField.setText("");
        if (path != null && path.startsWith("/svn/")) {
            svnList.openPath(path.substring(5));
            nameField.setText(path.substring(path.lastIndexOf('/') + 1));
        }
        Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        dialog = new JDialog(owner, title, JDialog.ModalityType.APPLICATION_MODAL);
        dialog.setContentPane(this);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        return fileInfo;
    }

    /** The tree, made on first use; null (and said so) when the repository can't be opened. */
    private JSVNList tree() {
        if (svnList == null) {
            showTree();
        }
        if (svnList.repository == null) {
            JOptionPane.showMessageDialog(dialog, "Can't open the repository " + StartParameters.getInstance().getSvnRepository());
            svnList = null;
        }
        return svnList;
    }

    /** A new tree, listed with the selected file type. */
    private void showTree() {
        if (svnList != null && svnList.repository != null) {
            svnList.repository.closeSession();
        }
        svnList = new JSVNList(this);
        if (svnList.repository != null) {
            svnList.initTree();
        }
        treePane.setViewportView(svnList);
        fileSelected(null);
    }

    private void ok() {
        if (dialogType == OPEN_DIALOG) {
            if (selected == null || !selected.filepath.endsWith(".xml")) {
                JOptionPane.showMessageDialog(this, "Please select a panel file.");
                return;
            }
            // read anew: the selection may be older than the repository's file
            fileInfo = svnList.fileOpen(selected.filepath.substring(5), -1);
            if (fileInfo != null) {
                dispose();
            }
        } else if (svnList.fileSave(contents) && fileInfo != null) {
            dispose();
        }
    }

    /** Closes the browser's window. */
    public void dispose() {
        if (dialog != null) {
            dialog.dispose();
        }
    }

    /** The name to save under: the name field's, else the panel's own name; ".xml" is added. */
    public String getFileName(byte[] contents) {
        String name = nameField.getText().trim();
        if (name.isEmpty() && contents != null) {
            Document doc = DOOCSParser.parseXmlStringBuffer(contents, false);
            NodeList panes = doc == null ? null : doc.getElementsByTagName("DOOCSLayeredPane");
            name = panes == null || panes.getLength() == 0 ? "" : ((Element) panes.item(0)).getAttribute("name");
        }
        if (name.isEmpty()) {
            return null;
        }
        return name.endsWith(".xml") ? name : name + ".xml";
    }

    /** Shows the selected file's details and log, the newest first; null clears them. */
    public void fileSelected(JSVNFileInfo fInfo) {
        selected = fInfo;
        if (fInfo == null) {
            infoLabel.setText(" ");
            logArea.setText("");
            return;
        }
        pathLabel.setText(fInfo.filepath);
        infoLabel.setText(fInfo.size + " bytes, revision " + fInfo.revision + ", " + fInfo.author + ", " + fInfo.date);
        StringBuilder log = new StringBuilder();
        if (fInfo.logEntries != null) {
            List<Object> entries = new ArrayList<>(fInfo.logEntries);
            Collections.reverse(entries);
            for (Object o : entries) {
                SVNLogEntry entry = (SVNLogEntry) o;
                log.append('r').append(entry.getRevision()).append("  ").append(entry.getAuthor()).append("  ")
                        .append(entry.getDate()).append("\n    ").append(entry.getMessage()).append('\n');
            }
        }
        logArea.setText(log.toString());
        logArea.setCaretPosition(0);
        if (dialogType == SAVE_DIALOG) {
            nameField.setText(fInfo.filepath.substring(fInfo.filepath.lastIndexOf('/') + 1));
        }
    }

    /** The repository panel the editor edits, and its pane, for "Save to repository". */
    private static JSVNFileInfo editing = null;
    private static DOOCSLayeredPane editingPane = null;

    /** The editor's File menu "Open from repository...": edits the chosen panel. */
    public static void openInEditor() {
        JSVNFileInfo fInfo = getInstance().showOpenDialog(jddd.editorFrame);
        if (fInfo != null) {
            edit(fInfo);
        }
    }

    /** The editor edits a panel read from the repository; "Save to repository" commits it as changed. */
    public static void edit(JSVNFileInfo fInfo) {
        jddd.openPanel(fInfo, null);
        editing = fInfo;
        editingPane = jddd.editorPanel.getLayeredPane();
    }

    /**
     * The editor's File menu "Save to repository...": a panel read from the repository is
     * committed as changed; any other is saved as a new file where the browser says.
     */
    public static void saveFromEditor() {
        byte[] xml = jddd.editorPanel.getDOOCSXmlStructure().toString().getBytes(StandardCharsets.UTF_8);
        DOOCSLayeredPane pane = jddd.editorPanel.getLayeredPane();
        JSVNFileInfo fInfo = pane == editingPane ? getInstance().saveFile(jddd.editorFrame, xml, editing)
                : getInstance().showSaveDialog(jddd.editorFrame, xml, null);
        if (fInfo != null) {
            editing = fInfo;
            editingPane = pane;
            pane.setDoocsXmlFilePath(fInfo.filepath);
            jddd.panelFile = null; // File - Save asks for a file now
            jddd.editorFrame.setTitle("jddd editor   " + fInfo.filepath);
        }
    }

    /** The editor's File menu "New from template...": the chosen template becomes a new panel. */
    public static void newFromTemplate() {
        TemplateDialog templates = TemplateDialog.getInstance();
        JSVNFileInfo t = templates.showDialog(jddd.editorFrame) == TemplateDialog.OK_OPTION ? templates.getSelectedFile() : null;
        if (t != null) {
            jddd.openPanel(new JSVNFileInfo(null, null, null, t.size, -1, t.buf, null), null);
            jddd.editorFrame.setTitle("jddd editor   new panel from " + t.filepath);
        }
    }

    /** Shows the selected folder ("a/b"; "" is the root). */
    public void updateLabels(String path) {
        pathLabel.setText("/svn/" + path);
    }
}
