/*
 * Modal singleton dialog that lists the XML panel templates found under templatePath through
 * GarroLix_2 and lets the user pick one. The constructor builds the layout and then fills it
 * once, so the template list is read a single time per instance. Each template becomes a label
 * with thumbnail, size and name in a three-column grid. Clicking a label highlights it and stores
 * its JSVNFileInfo, and a double click also closes with OK. showDialog blocks until the dialog is
 * hidden and returns the code set by OK, Cancel, a double click or closing the window;
 * getSelectedFile then gives the last clicked template.
 */
package editor.dialogs;

import JalveZo.DOOCSParameter;

import GarroLix.GarroLix_2;
import GarroLix.JSVNFileInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xmlparser.DOOCSParser;

/**
 * Dialog to choose a panel template from the SVN template directory
 */
public class TemplateDialog extends javax.swing.JDialog {
    public final static int OK_OPTION = 0;
    public final static int CANCEL_OPTION = 1;
    public final static int ERROR_OPTION = -1;
    private static TemplateDialog instance;
    /**
     * Reset to ERROR_OPTION by each showDialog call, then set by whichever action hides or closes
     * the dialog.
     */
    protected int dialogResultValue = ERROR_OPTION;
    public static final String templatePath = "/svn/templates";
    /**
     * Set by clicking a template label and not cleared between showings, so it keeps the last
     * click from an earlier use; it is null if the clicked template file could not be opened.
     */
    private JSVNFileInfo selectedFInfo = null;
    private JScrollPane jScrollPane1;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JPanel jPanel1;
    private JPanel jPanel2;
    
    
    /**
     * Provides synchronized instance of the template dialog
     * @return singleton instance of the dialog
     */
    public static synchronized TemplateDialog getInstance() {
        if (instance == null)
            instance = new TemplateDialog();
        return instance;
    }
    
    /** Creates the template dialog and fills it with the available templates */
    private TemplateDialog() {
        // Modal, so setVisible(true) in showDialog does not return until the dialog is hidden.
        setModal(true);
        setTitle("Panel Templates from " + templatePath);
        initComponents();
        fill();
        // Closing through the window button counts as cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dialogResultValue = CANCEL_OPTION;
            }
        });
    }
    
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jPanel1 = new JPanel();
        // Zero rows with three columns, so labels flow into as many rows of three as needed.
        jPanel1.setLayout(new GridLayout(0,3));
        jScrollPane1.setPreferredSize(new Dimension(600, 440));
        jPanel2 = new JPanel();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();
        
        // Labels go into jPanel1, which is shown through the scroll pane's viewport.
        jScrollPane1.getViewport().add(jPanel1);
        getContentPane().add(jScrollPane1, BorderLayout.CENTER);
        
        jButtonOK.setText("OK");
        jButtonOK.addActionListener((ActionEvent ae) -> {
            dialogResultValue = OK_OPTION;
            setVisible(false);
        });
        
        this.getRootPane().setDefaultButton(jButtonOK);
        jPanel2.add(jButtonOK);
        
        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener((ActionEvent ae) -> {
            dialogResultValue = CANCEL_OPTION;
            setVisible(false);
        });
        
        jPanel2.add(jButtonCancel);
        
        getContentPane().add(jPanel2, BorderLayout.SOUTH);
        pack();
    }
    
    private void fill() {
        GarroLix_2 svnBrowser = GarroLix_2.getInstance();
        // A null list leaves the panel empty, so getNumberOfTemplates returns 0.
        Collection fileList = svnBrowser.getFileList(templatePath);
        if (fileList == null)
            return;
        List<SVNDirEntry> flist = new ArrayList<>(fileList);
        // Show the list sorted case insensitive
        Collections.sort(flist, (f1, f2) -> f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase()));
        for (SVNDirEntry entry : flist) {
            String filename = entry.getName();
            // Only names ending in "xml" become templates.
            if (!filename.endsWith("xml"))
                continue;
            // substring(5) drops the leading "/svn/", so the file is opened as "templates/"
            // followed by the name.
            JSVNFileInfo fInfo = svnBrowser.openFile(templatePath.substring(5) + "/" + filename);
            ImageIcon icon = null;
            String size = "";
            String description = null;
            if (fInfo != null) {
                Document doc = xmlparser.DOOCSParser.parseXmlStringBuffer(fInfo.buf, false);
                icon = DOOCSParameter.getThumbnailIcon(doc);
                // Documents that fail to parse are skipped entirely and get no label.
                if (doc == null)
                    continue;
                // The panel root is the document's last child; if that is not a DOOCSLayeredPane,
                // its first child is tried, and a document matching neither keeps size and
                // description unset.
                Node rootNode = doc.getLastChild();
                if (!rootNode.getNodeName().equalsIgnoreCase("DOOCSLayeredPane"))
                    rootNode = rootNode.getFirstChild();
                if (rootNode.getNodeName().equalsIgnoreCase("DOOCSLayeredPane")) {
                    // The bounds attribute is a comma list whose third and fourth fields are shown
                    // as the size, e.g. "0,0,800,600" gives "800 x 600".
                    String constr = rootNode.getAttributes().getNamedItem("bounds").getNodeValue();
                    String[] bounds = constr.split(",");
                    size = "<p>" + bounds[2] + " x " +bounds[3] + "<p>";
                    if (rootNode.hasChildNodes()) {
                        NodeList list = rootNode.getChildNodes();
                        // Every description child is read, so the last one with content becomes
                        // the tooltip.
                        for (int i=0; i<list.getLength(); i++) {
                            Node subNode = list.item(i);
                            String nodeName = subNode.getNodeName();
                            if (nodeName.equalsIgnoreCase("description") && subNode.getFirstChild() != null)
                                description = subNode.getFirstChild().getNodeValue();
                        }
                    }
                }
            }
            // Strips the extension for display, e.g. "panel.xml" becomes "panel".
            int ext = filename.indexOf(".xml");
            if (ext >= 0)
                filename = filename.substring(0, ext);
            String text = "<html><center>" + size + filename + "</center></html>";
            JLabel label = new JLabel(text, icon, SwingConstants.CENTER);
            label.setVerticalTextPosition(JLabel.BOTTOM);
            label.setHorizontalTextPosition(JLabel.CENTER);
            label.setOpaque(false);
            label.setToolTipText(description);
            label.addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Clears the highlight on all labels so that only the clicked one stays
                    // orange.
                    for (int i=0; i<jPanel1.getComponentCount(); i++) {
                        Component comp = jPanel1.getComponent(i);
                        if (comp instanceof JLabel) {
                            ((JLabel)comp).setOpaque(false);
                            comp.repaint();
                        }
                    }
                    label.setOpaque(true);
                    label.setBackground(Color.ORANGE);
                    selectedFInfo = fInfo;
                    // A double click also accepts, as if OK had been pressed.
                    if (e.getClickCount() == 2) {
                        dialogResultValue = OK_OPTION;
                        setVisible(false);
                    }
                }
      
                @Override
                public void mousePressed(MouseEvent e) {
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                }
                @Override
                public void mouseEntered(MouseEvent e) {
                }
                @Override
                public void mouseExited(MouseEvent e) {
                }
            });
            jPanel1.add(label);
        }
        jPanel1.repaint();
    }
    
    /**
     * Returns number of found templates
     * @return number of found templates
     */
    public int getNumberOfTemplates() {
        // Every child of jPanel1 is a template label, so this counts the listed templates.
        return jPanel1.getComponentCount();
    }
    
    /**
     * Returns the JSVNFileInfo object with information about the selected panel
     * @return file info of selected panel
     */
    public JSVNFileInfo getSelectedFile() {
        return selectedFInfo;
    }

    /**
     * Shows the dialog and does not return until the dialog is closed
     * @param parent the parent frame
     * @return OK_OPTION for OK. else CANCEL_OPTION
     */
    public int showDialog(Component parent) {
        // Cleared first so that a code left from an earlier showing is never returned.
        dialogResultValue = ERROR_OPTION;
        setLocationRelativeTo(parent);
        setVisible(true);
        return dialogResultValue;
    }

}
