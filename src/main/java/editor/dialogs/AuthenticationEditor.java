/*
 * Asks for a user name and password, e.g. for the panel repository.
 */
package editor.dialogs;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class AuthenticationEditor {

    private final String title;
    private final JTextField nameField;
    private final JPasswordField passwordField;

    /** Name and password (either may be null) fill the fields. */
    public AuthenticationEditor(String name, String password, String title) {
        this.title = title;
        nameField = new JTextField(name == null ? System.getProperty("user.name") : name, 16);
        passwordField = new JPasswordField(password == null ? "" : password, 16);
    }

    /** Modal; returns {name, password}, the password "CANCEL" when cancelled. */
    public String[] showDialog(Component parent) {
        JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
        panel.add(new JLabel("Name:"));
        panel.add(nameField);
        panel.add(new JLabel("Password:"));
        panel.add(passwordField);
        // the password field gets the focus when the name is known
        passwordField.addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent e) {
                SwingUtilities.invokeLater(() -> (nameField.getText().isEmpty() ? nameField : passwordField).requestFocusInWindow());
            }
            public void ancestorRemoved(AncestorEvent e) {}
            public void ancestorMoved(AncestorEvent e) {}
        });
        int ok = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (ok != JOptionPane.OK_OPTION) {
            return new String[] {nameField.getText(), "CANCEL"};
        }
        return new String[] {nameField.getText(), new String(passwordField.getPassword())};
    }
}
