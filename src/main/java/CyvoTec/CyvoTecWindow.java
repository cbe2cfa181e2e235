/*
 * A window with a plot of one address (being written; the full class follows).
 */
package CyvoTec;

import java.awt.Component;

import javax.swing.JFrame;

public class CyvoTecWindow extends JFrame {

    public static int pWinScaleX = 100, pWinScaleY = 100;

    public static CyvoTecWindow showHist(String adr, Component owner) {
        return null;
    }

    public static CyvoTecWindow showSpectum(String adr, Component owner) {
        return null;
    }

    public static CyvoTecWindow showXY(String adr, Component owner) {
        return null;
    }

    public static CyvoTecWindow showStatusRegisterHist(String adr, Component owner) {
        return null;
    }
}
