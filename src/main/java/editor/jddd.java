/*
 * Settings shared by the runtime and the editor: the look and feel, the handler of uncaught
 * exceptions, whether the program runs at the site, and the kinds and levels of component
 * parameters that the property table offers.
 */
package editor;

import JalveZo.ShowException;

import javax.swing.UIManager;

public class jddd {

    /** Set at start from DOOCSParameter.isAtDesy(). */
    public static boolean isAtDesy = false;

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
}
