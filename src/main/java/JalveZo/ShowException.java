/*
 * Reports an error to the user: printed, and shown in a dialog when there is a screen.
 */
package JalveZo;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public class ShowException {

    /** The message is a text or an exception. */
    public static void show(Component parent, String title, Object message) {
        System.err.println(title + ": " + message);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(parent, String.valueOf(message), title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
