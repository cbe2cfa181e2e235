/*
 * The editable list of a DOOCSLocationChooser that completes what is typed: the first item that
 * starts with the typed text (in any case) is marked in the list and filled in after the text.
 */
package JalveZo;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.text.JTextComponent;

public class AutoComplete extends JComboBox<String> {

    public AutoComplete() {
        setEditable(true);
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                DOOCSComboBox.markSelected(AutoComplete.this);
            }
        });
        final JTextComponent field = (JTextComponent) getEditor().getEditorComponent();
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED || e.getKeyChar() == '\b' || e.getKeyChar() == '\n'
                        || e.getKeyCode() == KeyEvent.VK_DELETE) {
                    return;
                }
                String typed = field.getText();
                String[] s = complete(typed).split(";");
                if (s.length == 4 && s[1].length() > typed.length()) {
                    field.setText(s[1]);
                    field.select(typed.length(), s[1].length());
                }
            }
        });
    }

    /**
     * Marks the first item starting with the text in the list and returns ";item;start;end": the
     * completed text and the part of it that was filled in (none when no item fits).
     */
    public String complete(String text) {
        for (int i = 0; i < getItemCount(); i++) {
            String item = getItemAt(i);
            if (item.toLowerCase().startsWith(text.toLowerCase())) {
                if (getUI().getAccessibleChild(this, 0) instanceof BasicComboPopup) {
                    javax.swing.JList<?> list = ((BasicComboPopup) getUI().getAccessibleChild(this, 0)).getList();
                    list.setSelectedIndex(i);
                    list.ensureIndexIsVisible(i);
                }
                return ";" + item + ";" + text.length() + ";" + item.length();
            }
        }
        return ";" + text + ";" + text.length() + ";" + text.length();
    }

    /** The list popup, sized to show the items as it opens below the field. */
    public JPopupMenu getPopupMenu() {
        return DOOCSComboBox.listPopup(this);
    }
}
