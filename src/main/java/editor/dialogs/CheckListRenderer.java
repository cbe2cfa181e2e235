/*
 * Draws a CheckableItem as a check box with its name, in the list's colours.
 */
package editor.dialogs;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Paints every cell of a list of CheckableItems with this one reused check box: the item supplies
 * the text and the check mark, while the background, foreground, font and enabled state follow the
 * list and whether the row is selected.
 */
public class CheckListRenderer extends JCheckBox implements ListCellRenderer<CheckableItem> {

  @Override
  public Component getListCellRendererComponent(JList<? extends CheckableItem> list, CheckableItem value, int index, boolean isSelected, boolean cellHasFocus) {
    setText(value.toString());
    setSelected(value.isSelected());
    setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
    setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
    setFont(list.getFont());
    setEnabled(list.isEnabled());
    return this;
  }
}
