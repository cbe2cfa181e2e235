/*
 * Runs the plot inside a parsed panel against the TEST.FAC/DEMO server and checks data containers,
 * axes, legend, rubber-band zoom, autoscale, text export and its reopening as a file channel, and
 * an XML save/parse round trip. The static helpers open, waitFor, data, has and paint are shared
 * with CyvoTecMathTest. Tests that change a server value read the old one first and put it back in
 * finally.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import JalveZo.DOOCSLayeredPane;
import xmlparser.DOOCSParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/** The plot in a panel, its channels on the stand-in, zoom, autoscale and "Show as text...". */
class CyvoTec_2Test {

    /** Parses a panel holding the plot element and starts it. */
    static CyvoTec_2 open(String plot) {
        // DOOCSParser.inherit merges the plot's "//ARRAYS/SPECTRUM" with the panel's
        // TEST.FAC/DEMO// into a full address; the jddd wrapper is allowed because the parser also
        // accepts the root's first child.
        String xml = "<jddd><DOOCSLayeredPane name=\"p\" bounds=\"0,0,600,400\"><adr>TEST.FAC/DEMO//</adr>" + plot + "</DOOCSLayeredPane></jddd>";
        DOOCSLayeredPane panel = new DOOCSLayeredPane();
        DOOCSParser.parseStringBuffer(panel, xml.getBytes());
        // parseStringBuffer has already run inherit, so full addresses are set before run mode
        // starts the plot.
        panel.setRunMode(true);
        // The plot is the panel's only child.
        return (CyvoTec_2) panel.getComponent(0);
    }

    /**
     * Polls up to 100 × 50 ms = 5 s, then checks once more so a timeout fails with the message.
     */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean(), "condition not reached");
    }

    static DOOCSDataContainer data(CyvoTec_2 plot, int ch) {
        return plot.doocsAdrList.channels.get(ch).dataContainer;
    }

    static boolean has(CyvoTec_2 plot, int ch, int n) {
        DOOCSDataContainer c = data(plot, ch);
        // A missing container counts as not ready, and the length must match exactly so an earlier
        // value of another length does not pass.
        return c != null && c.hasData && c.getDataLength() == n;
    }

    /**
     * Painting into an off-screen image sets the axes' pixel positions, so callers paint before
     * reading p0X or p1Y.
     */
    static BufferedImage paint(CyvoTec_2 plot) {
        BufferedImage img = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
        plot.paint(img.getGraphics());
        return img;
    }

    @Test
    void spectrumAndXYOfThePanelFollowTheStandIn() throws Exception {
        CyvoTec_2 plot = open("<CyvoTec_2 name=\"plot\" bounds=\"0,0,600,400\"><plotType>PLOTXY</plotType>"
                + "<adr0>//ARRAYS/SPECTRUM</adr0><adr1>//ARRAYS/XY</adr1><yScaleFromServer>false</yScaleFromServer></CyvoTec_2>");
        waitFor(() -> has(plot, 0, 64) && has(plot, 1, 6));
        assertTrue(data(plot, 0) instanceof DOOCSDataContainerSpectXY);
        assertTrue(data(plot, 1) instanceof DOOCSDataContainerXY);
        assertEquals(1.0, data(plot, 0).getXData(2));
        assertEquals(0.364, data(plot, 0).getYData(2), 1e-6);
        assertEquals(9.0, data(plot, 1).getYData(3));
        waitFor(() -> plot.cyvoTecAxisX.actMax == 32.0 && plot.cyvoTecAxisY.actMax >= 25);
        waitFor(() -> "a damped sine [V]".equals(plot.cyvoTecLegend.getLine(0)));
        // a value set through the stand-in is shown within one update
        EqAdr adr = new EqAdr("TEST.FAC/DEMO/ARRAYS/SPECTRUM");
        EqCall eq = new EqCall();
        EqData old = new EqData(), in = new EqData();
        eq.get(adr, new EqData(), old);
        try {
            in.set("0 2 1 2 3");
            // 0 is EqErrors.NO_ERROR.
            assertEquals(0, eq.set(adr, in, new EqData(), "test"));
            waitFor(() -> has(plot, 0, 3));
            assertEquals(4.0, data(plot, 0).getXData(2));
            waitFor(() -> plot.cyvoTecAxisX.actMax == 6.0);
        } finally {
            eq.set(adr, old, new EqData(), "test");
            plot.dispose();
        }
    }

    @Test
    void rubberbandZoomsAndAutoscaleReturns() throws Exception {
        CyvoTec_2 plot = open("<CyvoTec_2 name=\"plot\" bounds=\"0,0,600,400\"><adr0>//ARRAYS/SPECTRUM</adr0></CyvoTec_2>");
        waitFor(() -> has(plot, 0, 64) && plot.cyvoTecAxisX.actMax == 32.0);
        assertEquals(-1.0, plot.cyvoTecAxisY.actMin); // the range of ".EGU"
        assertEquals("[us]", plot.cyvoTecAxisX.eguText);
        paint(plot);
        CyvoTecAxis x = plot.cyvoTecAxisX, y = plot.cyvoTecAxisY;
        // A quarter and half of the axis width; on an axis of 0..32 that becomes 8..16.
        int x1 = x.p0X + (x.p1X - x.p0X) / 4, x2 = x.p0X + (x.p1X - x.p0X) / 2;
        // From the y axis start to its middle, halving the −1..1 range to 0..1.
        plot.zoom(x1, y.p0Y, x2, (y.p0Y + y.p1Y) / 2);
        assertEquals(8.0, x.actMin, 0.1);
        assertEquals(16.0, x.actMax, 0.1);
        assertEquals(0.0, y.actMin, 0.01);
        assertEquals(1.0, y.actMax, 0.01);
        // A zoom switches autoscale off until autoScale is called.
        assertFalse(x.getAutoScale());
        // A rectangle only 2 pixels wide is rejected and keeps the previous zoom.
        plot.zoom(x1, y.p0Y, x1 + 2, y.p1Y); // too small: nothing happens
        assertEquals(8.0, x.actMin, 0.1);
        plot.autoScale();
        assertEquals(0.0, x.actMin);
        assertEquals(32.0, x.actMax);
        assertEquals(-0.8, y.actMin, 1e-9); // data -0.552..0.823 with a margin, on ticks
        assertEquals(1.0, y.actMax, 1e-9);
        plot.dispose();
    }

    /** Clicks "Show as text..." in the plot's popup and returns the file's lines. */
    static List<String> showAsText(CyvoTec_2 plot) throws Exception {
        // Clicks the item by its label; the click closes the popup, which assertNull checks.
        plot.showPopup(10, 10);
        for (java.awt.Component c : plot.getVisiblePopup().getComponents()) {
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals("Show as text...")) {
                ((JMenuItem) c).doClick();
            }
        }
        assertNull(plot.activePopup);
        // Every export overwrites the same jdddPlot file in java.io.tmpdir, so each reopening must
        // follow its own export directly.
        return Files.readAllLines(new File(System.getProperty("java.io.tmpdir"), "jdddPlot").toPath());
    }

    @Test
    void historyAndSpectrumWrittenAsTextOpenAgainAsFileChannels() throws Exception {
        CyvoTec_2 hist = open("<CyvoTec_2 name=\"h\" bounds=\"0,0,600,400\"><plotType>PLOTHIST</plotType><adr0>//SCALARS/INT.HIST</adr0></CyvoTec_2>");
        // History x values are epoch seconds, so actMax above 1e9 shows the x axis has scaled to
        // the times.
        waitFor(() -> has(hist, 0, 13) && hist.cyvoTecAxisX.getAutoScale() && hist.cyvoTecAxisX.actMax > 1e9);
        DOOCSDataContainer h = data(hist, 0);
        // The 13 points span one hour.
        assertEquals(3600, h.getXData(12) - h.getXData(0), 1);
        assertEquals(41.16, h.getYData(12), 1e-4);
        List<String> lines = showAsText(hist);
        assertTrue(lines.get(0).startsWith("# TEST.FAC/DEMO/SCALARS/INT  DATA_A_TDS"));
        // One header line plus 13 data lines.
        assertEquals(14, lines.size());
        CyvoTec_2 back = open("<CyvoTec_2 name=\"b\" bounds=\"0,0,600,400\"><plotType>PLOTHIST</plotType><adr0>file:"
                + new File(System.getProperty("java.io.tmpdir"), "jdddPlot") + "</adr0></CyvoTec_2>");
        waitFor(() -> has(back, 0, 13));
        for (int i = 0; i < 13; i++) {
            // Exact equality: the text keeps full precision, so a reopened file reproduces every
            // point.
            assertEquals(h.getXData(i), data(back, 0).getXData(i));
            assertEquals(h.getYData(i), data(back, 0).getYData(i));
        }
        hist.dispose();
        back.dispose();

        CyvoTec_2 sp = open("<CyvoTec_2 name=\"s\" bounds=\"0,0,600,400\"><adr0>//ARRAYS/SPECTRUM</adr0></CyvoTec_2>");
        waitFor(() -> has(sp, 0, 64) && sp.cyvoTecAxisX.actMax == 32.0);
        assertEquals(66, showAsText(sp).size()); // x start/increment, header, 64 values
        CyvoTec_2 sBack = open("<CyvoTec_2 name=\"sb\" bounds=\"0,0,600,400\"><adr0>file:"
                + new File(System.getProperty("java.io.tmpdir"), "jdddPlot") + "</adr0></CyvoTec_2>");
        waitFor(() -> has(sBack, 0, 64));
        assertTrue(data(sBack, 0) instanceof DOOCSDataContainerSpectFile);
        // 64 values from 0 in steps of 0.5 end at 31.5.
        assertEquals(31.5, data(sBack, 0).getXData(63));
        assertEquals(data(sp, 0).getYData(20), data(sBack, 0).getYData(20), 1e-6);
        sp.dispose();
        sBack.dispose();
    }

    @Test
    void savedPlotParsesAgainWithItsChannelsAndSettings() {
        // Built without the parser; the asserted XML lists the parameters in the order they were
        // set and the default bounds 0,0,300,200.
        CyvoTec_2 plot = new CyvoTec_2();
        plot.setName("plot");
        plot.setDOOCSParameter("plotType", "PLOTHIST");
        plot.setDOOCSParameter("adr0", "//SCALARS/INT");
        plot.setDOOCSParameter("lineColor0", "1,2,3");
        plot.setDOOCSParameter("adr1", "//SCALARS/FLOAT");
        plot.setDOOCSParameter("yIsLog", "true");
        String xml = plot.getDOOCSXmlStructure().toString();
        assertEquals("<CyvoTec_2 name=\"plot\" bounds=\"0,0,300,200\">\n<plotType>PLOTHIST</plotType><adr0>//SCALARS/INT</adr0>"
                + "<lineColor0>1,2,3</lineColor0><adr1>//SCALARS/FLOAT</adr1><yIsLog>true</yIsLog></CyvoTec_2>\n", xml);
        DOOCSLayeredPane panel = new DOOCSLayeredPane();
        DOOCSParser.parseStringBuffer(panel, ("<jddd><DOOCSLayeredPane name=\"p\" bounds=\"0,0,300,200\">" + xml + "</DOOCSLayeredPane></jddd>").getBytes());
        // Parsing the saved XML and saving again must yield the same text, settings and channel
        // order included.
        assertEquals(xml, ((CyvoTec_2) panel.getComponent(0)).getDOOCSXmlStructure().toString());
    }
}
