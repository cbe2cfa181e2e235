/*
 * A window with a plot of one address: its history, its spectrum, its XY points or the history
 * of a status register. Components open it from their popups or clicks. pWinScaleX/Y give the
 * size in percent of the default for the next window only.
 */
package CyvoTec;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class CyvoTecWindow extends JFrame {

    /** Width and height of the next window in percent of 600 x 400; reset after each window. */
    public static int pWinScaleX = 100, pWinScaleY = 100;
    public final CyvoTec_2 plot;

    public CyvoTecWindow(CyvoTec_2 plot, String title) {
        super(title);
        this.plot = plot;
        setContentPane(plot);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                plot.dispose();
            }
        });
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /** A plot of the type with one channel on adr, as the windows show it. */
    static CyvoTec_2 createPlot(CyvoTec_2.PlotType type, String adr) {
        CyvoTec_2 p = new CyvoTec_2(type);
        p.setName(adr);
        p.doocsAdrList.addChannel(adr, null);
        p.setDOOCSParameter("showToolTips", "true");
        p.setDOOCSParameter("xHasGrid", "true");
        p.setDOOCSParameter("yHasGrid", "true");
        if (type == CyvoTec_2.PlotType.PLOTHIST) {
            p.setDOOCSParameter("clearColor", "0,0,0"); // the history palette is made for a dark ground
        }
        return p;
    }

    /** Opens the plot in a window beside the owner and starts it; null without a screen. */
    static CyvoTecWindow open(CyvoTec_2 p, String title, Component owner) {
        int w = 600 * pWinScaleX / 100, h = 400 * pWinScaleY / 100;
        pWinScaleX = 100;
        pWinScaleY = 100;
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("CyvoTecWindow: no display for " + title);
            return null;
        }
        CyvoTecWindow win = new CyvoTecWindow(p, title);
        win.setSize(w, h);
        win.setLocationRelativeTo(owner);
        win.setVisible(true);
        p.setRunMode(true);
        return win;
    }

    public static CyvoTecWindow showHist(String adr, Component owner) {
        return open(createPlot(CyvoTec_2.PlotType.PLOTHIST, adr), "History " + adr, owner);
    }

    public static CyvoTecWindow showSpectum(String adr, Component owner) {
        return open(createPlot(CyvoTec_2.PlotType.PLOTSPECTRUM, adr), "Spectrum " + adr, owner);
    }

    public static CyvoTecWindow showXY(String adr, Component owner) {
        return open(createPlot(CyvoTec_2.PlotType.PLOTXY, adr), "XY " + adr, owner);
    }

    /** The history of a status word, drawn as steps on an integer axis. */
    public static CyvoTecWindow showStatusRegisterHist(String adr, Component owner) {
        CyvoTec_2 p = createPlot(CyvoTec_2.PlotType.PLOTHIST, adr);
        p.setDOOCSParameter("yIsInt", "true");
        p.setDOOCSParameter("lineStyle0", "StepLine");
        return open(p, "Status history " + adr, owner);
    }
}
