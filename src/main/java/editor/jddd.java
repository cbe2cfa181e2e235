/*
 * Settings shared by the runtime and the editor: the look and feel, the handler of uncaught
 * exceptions, whether the program runs at the site, and the kinds and levels of component
 * parameters that the property table offers.
 */
package editor;

import GarroLix.JSVNFileInfo;

import JalveZo.DOOCSParameter;
import JalveZo.ShowException;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import editor.dialogs.ReplaceAddressDialog;

public class jddd {

    /** Set at start from DOOCSParameter.isAtDesy(). */
    public static boolean isAtDesy = false;

    /** Cursors over live components: one that writes, one that opens a plot, and the default. */
    public static java.awt.Cursor lightningCursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR);
    public static java.awt.Cursor histCursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR);
    public static java.awt.Cursor defaultCursor = java.awt.Cursor.getDefaultCursor();

    /** How a parameter's value is edited. */
    public enum ParameterTypes {
        STRING, INTEGER, FLOAT, DOUBLE, BOOLEAN, CHOICE, COLOR, FONT, LAYER, BOUNDS, SIZE, DOOCSADDRESS, AUDIOFILE
    }

    /** Which users see a parameter in the property table. */
    public enum Levels {
        NORMAL, EXPERT, SCALE
    }

    /** The cross-platform look and feel, whose colours the components' defaults are written for. */
    public static void setLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            System.err.println("jddd.setLookAndFeel: " + e);
        }
    }

    /** An exception that nothing caught is printed and shown instead of ending a thread silently. */
    public static void setUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            ShowException.show(null, "Uncaught exception in " + thread.getName(), e);
        });
    }

    /** The editor's window and its panel, set by main. */
    public static JFrame editorFrame;
    public static EditorPanel editorPanel;
    /** The editor's File menu; other parts of the editor add their items to it. */
    public static JMenu fileMenu;
    /** The file Save writes, or null (Save asks). */
    public static File panelFile;

    /** The editor: -file <panel> edits a panel file, else a new empty panel. */
    public static void main(String[] args) {
        setLookAndFeel();
        setUncaughtExceptionHandler();
        String enshost = StartParameters.getInstance().getEnsHost();
        if (enshost != null && enshost.length() > 3) {
            System.setProperty("ENSHOST", enshost);
        }
        isAtDesy = DOOCSParameter.isAtDesy();
        String filePath = null;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equalsIgnoreCase("-file")) {
                filePath = args[++i];
            }
        }
        JSVNFileInfo fInfo = null;
        if (filePath != null) {
            if (!filePath.contains(".")) {
                filePath += ".xml";
            }
            fInfo = DOOCSParameter.getDoocsFilePath(filePath, null);
            if (fInfo == null) {
                System.out.println("Can't open: " + filePath);
                System.exit(1);
            }
        }
        final JSVNFileInfo file = fInfo;
        SwingUtilities.invokeLater(() -> {
            createEditor();
            if (file != null && file.filepath.startsWith("/svn/")) {
                GarroLix.GarroLix_2.edit(file);
            } else {
                // a panel shipped in the jar has no file to save to
                openPanel(file, file == null || !new File(file.filepath).isFile() ? null : new File(file.filepath));
            }
        });
    }

    /** Edits the panel (null: a new empty one); Save writes it to saveTo (null: Save asks). */
    public static void openPanel(JSVNFileInfo fInfo, File saveTo) {
        editorPanel.openPanel(fInfo);
        panelFile = saveTo;
        editorFrame.setTitle("jddd editor   " + (fInfo == null ? "new panel" : fInfo.filepath));
    }

    private static void createEditor() {
        editorPanel = new EditorPanel();
        editorFrame = new JFrame("jddd editor");
        editorFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JMenuBar bar = new JMenuBar();
        fileMenu = bar.add(new JMenu("File"));
        item(fileMenu, "New", KeyEvent.VK_N, e -> openPanel(null, null));
        item(fileMenu, "Open...", KeyEvent.VK_O, e -> {
            File f = chooseFile(false, "xml");
            JSVNFileInfo fInfo = f == null ? null : DOOCSParameter.getDoocsFilePath(f.getPath(), null);
            if (fInfo != null) {
                openPanel(fInfo, f);
            } else if (f != null) {
                JOptionPane.showMessageDialog(editorFrame, "Can't open " + f);
            }
        });
        item(fileMenu, "Save", KeyEvent.VK_S, e -> save(panelFile));
        item(fileMenu, "Save as...", 0, e -> save(null));
        item(fileMenu, "Open from repository...", 0, e -> GarroLix.GarroLix_2.openInEditor());
        item(fileMenu, "Save to repository...", 0, e -> GarroLix.GarroLix_2.saveFromEditor());
        item(fileMenu, "New from template...", 0, e -> GarroLix.GarroLix_2.newFromTemplate());
        JMenu edit = bar.add(new JMenu("Edit"));
        item(edit, "Undo", KeyEvent.VK_Z, e -> editorPanel.undo());
        item(edit, "Find/Replace...", KeyEvent.VK_F, e -> ReplaceAddressDialog.getInstance().showDialog(editorPanel, editorPanel.getLayeredPane()));
        JMenu arrange = bar.add(new JMenu("Arrange"));
        item(arrange, "Flip horizontal", 0, e -> editorPanel.arrange("flipHorizontal"));
        item(arrange, "Flip vertical", 0, e -> editorPanel.arrange("flipVertical"));
        item(arrange, "Rotate left", 0, e -> editorPanel.arrange("rotateLeft"));
        item(arrange, "Rotate right", 0, e -> editorPanel.arrange("rotateRight"));
        JMenu export = bar.add(new JMenu("Export"));
        item(export, "Java frame source...", 0, e -> export(true));
        item(export, "Java panel source...", 0, e -> export(false));
        editorFrame.setJMenuBar(bar);
        editorFrame.setContentPane(editorPanel);
        editorFrame.setSize(1000, 650);
        editorFrame.setVisible(true);
    }

    private static void item(JMenu menu, String text, int key, ActionListener action) {
        JMenuItem item = menu.add(new JMenuItem(text));
        if (key != 0) {
            item.setAccelerator(KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
        }
        item.addActionListener(action);
    }

    private static File chooseFile(boolean save, String extension) {
        JFileChooser chooser = new JFileChooser(panelFile == null ? new File(".") : panelFile.getAbsoluteFile().getParentFile());
        if ((save ? chooser.showSaveDialog(editorFrame) : chooser.showOpenDialog(editorFrame)) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = chooser.getSelectedFile();
        return f.getName().contains(".") ? f : new File(f.getPath() + "." + extension);
    }

    private static void save(File file) {
        if (file == null && (file = chooseFile(true, "xml")) == null) {
            return;
        }
        try {
            editorPanel.save(file);
            panelFile = file;
            editorFrame.setTitle("jddd editor   " + file.getPath());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(editorFrame, "Can't save " + file + ": " + e);
        }
    }

    private static void export(boolean frame) {
        File file = chooseFile(true, "java");
        if (file != null) {
            try {
                editorPanel.exportJava(file, frame);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(editorFrame, "Can't write " + file + ": " + e);
            }
        }
    }
}
