/*
 * Singleton frame that lets the user search the layout behind an EditorPanel for a text and
 * replace it in chosen components. showDialog must run first, because it binds the editor and the
 * DOOCSLayeredPane that every later search and replacement goes through. A search, from the Find
 * button or Enter in the find field, asks the editor's findText for matching names and lists them
 * as checkable items. Clicks on the list and on the Select all box keep the items' checked state,
 * the Replace button's enabled state and the Select all box consistent. Replace hands either null
 * or the checked names to the editor's doReplace, refreshes its inspector tree and disposes the
 * frame.
 */
package editor.dialogs;

import JalveZo.DOOCSLayeredPane;

import editor.EditorPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class ReplaceAddressDialog extends javax.swing.JFrame {
  /**
   * Single shared instance created lazily by getInstance; its fields survive between showings, so
   * showDialog resets the text and the list each time.
   */
  private static ReplaceAddressDialog instance;
  /**
   * Set only by showDialog when its parent is an EditorPanel; while it is null, Find and Replace
   * do nothing.
   */
  private EditorPanel parentEditor = null;
  private DOOCSLayeredPane backGroundComponent = null;
  /**
   * Backing model of the result list, holding one CheckableItem per name from the last search; the
   * items' checked flags decide what Replace sends.
   */
  private DefaultListModel<CheckableItem> listModel = new DefaultListModel<>();
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JLabel jLabelCount;
  private JLabel jLabelHelp;
  private JCheckBox jCheckBoxSelectAll;
  private JTextField jTextField1;
  private JTextField jTextField2;
  private JButton jButtonCancel;
  private JButton jButtonReplace;
  private JButton jButtonFind;
  private JPanel jPanel1;
  private JPanel jPanelFindReplace;
  private JPanel jPanel2;
  private JPanel jPanel2top;
  private JPanel jPanel2bottom;
  private JList<CheckableItem> jListResult;
  private JScrollPane jScrollPane;

  /**
   * Synchronized so that concurrent first calls still build only one frame.
   */
  public static synchronized ReplaceAddressDialog getInstance() {
    if (instance == null)
      instance = new ReplaceAddressDialog();
    return instance;
  }

  private ReplaceAddressDialog() {
    initComponents();
  }

  public void clearText() {
    jTextField1.setText("");
    jTextField2.setText("");
    jLabelCount.setText("Components found: 0");
    jCheckBoxSelectAll.setSelected(false);
  }

  /**
   * Splits at the first comma: "12,34" puts "12" in the find field and "34" in the replace field,
   * and "a,b,c" gives "a" and "b,c". The text must contain a comma, since indexOf returns -1
   * otherwise and substring(0, -1) throws.
   */
  public void setText(String text) {
    int komma = text.indexOf(',');
    String gridx = text.substring(0, komma);
    String gridy = text.substring(komma + 1);
    jTextField1.setText(gridx);
    jTextField2.setText(gridy);
  }

  public String getText1() {
    return jTextField1.getText();
  }

  public String getText2() {
    return jTextField2.getText();
  }

  private void initComponents() {
    setTitle("Find/Replace Address/Text Dialog");
    jPanel1 = new JPanel();
    jPanel1.setBorder(new EmptyBorder(10, 10, 10, 10));
    jPanel1.setPreferredSize(new Dimension(450, 340));
    jPanel1.setLayout(new GridLayout(1, 1, 10, 5));
    jPanel2 = new JPanel();
    jPanel2.setLayout(new BorderLayout());
    jPanel2top = new JPanel();
    jPanel2bottom = new JPanel();
    jPanel2.add(jPanel2top, BorderLayout.NORTH);
    jPanel2.add(jPanel2bottom, BorderLayout.SOUTH);
    jPanelFindReplace = new JPanel();
    jButtonReplace = new JButton();
    jButtonCancel = new JButton();
    jButtonFind = new JButton();
    jLabelCount = new JLabel();
    jLabelHelp = new JLabel();
    jLabel1 = new JLabel();
    jTextField1 = new JTextField();
    jLabel2 = new JLabel();
    jTextField2 = new JTextField();
    jCheckBoxSelectAll = new JCheckBox("Select all");
    // Copies the box's state to every listed item, so Replace ends up enabled exactly when
    // everything is checked and disabled when everything is unchecked.
    jCheckBoxSelectAll.addActionListener((ActionEvent ae) -> {
      int n = listModel.getSize();
      // With no results there is nothing to check; the box also stays disabled until a search
      // finds something.
      if (n <= 0)
        return;
      for (int i = 0; i < n; i++) {
        CheckableItem item = listModel.getElementAt(i);
        item.setSelected(jCheckBoxSelectAll.isSelected());
      }
      jButtonReplace.setEnabled(jCheckBoxSelectAll.isSelected());
      jListResult.repaint();
    });
    // Enabled by addDataToList once a search returns at least one name.
    jCheckBoxSelectAll.setEnabled(false);
    jListResult = new JList<>(listModel);
    jListResult.setCellRenderer(new CheckListRenderer());
    // Single selection only governs the highlight; the checked state lives in each CheckableItem
    // and is toggled by the mouse listener below.
    jListResult.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jListResult.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent me) {
        // locationToIndex maps the click to the nearest cell and returns -1 only when there is no
        // item.
        int idx = jListResult.locationToIndex(me.getPoint());
        // no item under the mouse (empty list)
        if (idx < 0)
          return;
        CheckableItem item = listModel.getElementAt(idx);
        // A left click toggles the item, then Replace is enabled if any item is checked and Select
        // all is ticked only if all are; a right click instead asks the editor to mark the
        // component named by the item's text.
        if (SwingUtilities.isLeftMouseButton(me)) {
          item.setSelected(!item.isSelected());
          jButtonReplace.setEnabled(checkSelected(false));
          jCheckBoxSelectAll.setSelected(checkSelected(true));
          jListResult.repaint();
        }
        else if (SwingUtilities.isRightMouseButton(me))
          parentEditor.markComponent(parentEditor, item.toString());
      }
    });
    jScrollPane = new JScrollPane(jListResult);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setResizable(false);
    jPanelFindReplace.setBorder(new EmptyBorder(10, 10, 0, 10));
    // Three rows of two cells: the find label and field, the replace label and field, then the
    // Select all box and the found count.
    jPanelFindReplace.setLayout(new GridLayout(3, 2, 10, 5));
    jLabel1.setText("Find text:");
    jPanelFindReplace.add(jLabel1);
    // Enter in the find field runs a search, the same as the Find button.
    jTextField1.addActionListener((ActionEvent e) -> {
      doSearch();
    });
    jPanelFindReplace.add(jTextField1);
    jLabel2.setText("Replace with:");
    jPanelFindReplace.add(jLabel2);
    jPanelFindReplace.add(jTextField2);
    jPanelFindReplace.add(jCheckBoxSelectAll);
    jLabelCount.setText("Components found: 0");
    jPanelFindReplace.add(jLabelCount);
    jPanel1.add(jScrollPane);
    this.getContentPane().add(jPanelFindReplace, BorderLayout.NORTH);
    this.getContentPane().add(jPanel1, BorderLayout.CENTER);
    jLabelHelp.setText(HELPSTRING);
    jPanel2top.add(jLabelHelp);
    jButtonFind.setText("Find");
    jButtonFind.addActionListener((ActionEvent ae) -> {
      doSearch();
    });
    jPanel2bottom.add(jButtonFind);
    jButtonReplace.setText("Replace");
    // When Select all is ticked, null is passed instead of a name list; otherwise only the checked
    // names are collected. Afterwards the inspector tree is refreshed and the frame disposed.
    // Nothing happens if no editor was bound.
    jButtonReplace.addActionListener((ActionEvent ae) -> {
      if (parentEditor != null) {
        if (jCheckBoxSelectAll.isSelected())
          parentEditor.doReplace(backGroundComponent, null, jTextField1.getText(), jTextField2.getText());
        else {
          ArrayList<String> selected = new ArrayList<>();
          for (int i = 0; i < listModel.getSize(); i++) {
            CheckableItem item = listModel.getElementAt(i);
            if (item.isSelected())
              selected.add(item.toString());
          }
          parentEditor.doReplace(backGroundComponent, selected, jTextField1.getText(), jTextField2.getText());
        }
        parentEditor.updateInspectorTree();
        dispose();
      }
    });
    // Disabled until an item is checked; the list and Select all listeners keep it in step.
    jButtonReplace.setEnabled(false);
    this.getRootPane().setDefaultButton(jButtonReplace);
    jPanel2bottom.add(jButtonReplace);
    jButtonCancel.setText("Cancel");
    jButtonCancel.addActionListener((ActionEvent ae) -> {
      dispose();
    });
    jPanel2bottom.add(jButtonCancel);
    this.getContentPane().add(jPanel2, BorderLayout.SOUTH);
    this.pack();
  }

  private void doSearch() {
    if (parentEditor != null) {
      // Results, Select all and the count are reset before the empty-text check, so searching for
      // nothing leaves an empty list.
      listModel.removeAllElements();
      jCheckBoxSelectAll.setSelected(false);
      jButtonReplace.setEnabled(false);
      jLabelCount.setText("Components found: 0");
      if (jTextField1.getText() == null || jTextField1.getText().length() == 0)
        return;
      // findText runs on the layered pane given to the last showDialog call.
      addDataToList(parentEditor.findText(backGroundComponent, jTextField1.getText()));
    }
  }

  public void showDialog(Component parent, DOOCSLayeredPane bg) {
    // A parent that is not an EditorPanel leaves the editor from an earlier call in place, while
    // the layered pane is always replaced.
    if (parent instanceof EditorPanel)
      parentEditor = (EditorPanel)parent;
    backGroundComponent = bg;
    listModel.removeAllElements();
    clearText();
    jButtonReplace.setEnabled(false);
    this.setLocationRelativeTo(parent);
    this.setVisible(true);
  }

  /**
   * An empty result keeps Select all disabled and leaves the count at the 0 that doSearch already
   * set. Otherwise, for example, three names add three unchecked items and show "Components found:
   * 3".
   */
  private void addDataToList(ArrayList<String> strs) {
    if (!strs.isEmpty()) {
      for (int i = 0; i < strs.size(); i++)
        listModel.addElement(new CheckableItem(strs.get(i)));
      jLabelCount.setText("Components found: " + strs.size());
      jCheckBoxSelectAll.setEnabled(true);
    }
    else
      jCheckBoxSelectAll.setEnabled(false);
  }

  /**
   * With notSelected true, returns true only when every item is checked; with false, returns true
   * when at least one is. For items checked, unchecked, checked this gives false and true
   * respectively, and an empty list gives false either way.
   */
  private boolean checkSelected(boolean notSelected) {
    int n = listModel.getSize();
    if (n <= 0)
      return false;
    if (notSelected) {
      for (int i = 0; i < n; i++) {
        if (!listModel.getElementAt(i).isSelected())
          return false;
      }
      return true;
    }
    else {
      for (int i = 0; i < n; i++) {
        if (listModel.getElementAt(i).isSelected())
          return true;
      }
      return false;
    }
  }

  /**
   * Written as HTML so the JLabel renders the line breaks and coloured headings.
   */
  private final String HELPSTRING = "<html><font color='#0000FF'>How to use:</font><br>1. Enter the text you want to search for<br>2. Select the components you want to change<br>3. Press Replace<br><font color='#0000FF'>Right click</font> on the component in the list selects it in the editor.</html>";
}
