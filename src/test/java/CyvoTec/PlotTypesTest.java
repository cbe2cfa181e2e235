/*
 * Opens single plots from XML through the CyvoTec_2Test helpers, waits for their channels to fill
 * and checks the computed curves. These cover a DFT with a frozen reference copy, a histogram, a
 * location plot, XY2 plots, selection math and a chosen time range. Each test disposes its plot,
 * and the last one also resets the static global time range flag, since CyvoTecSelection state
 * outlives a single plot.
 */
package CyvoTec;

import static CyvoTec.CyvoTec_2Test.data;
import static CyvoTec.CyvoTec_2Test.has;
import static CyvoTec.CyvoTec_2Test.open;
import static CyvoTec.CyvoTec_2Test.paint;
import static CyvoTec.CyvoTec_2Test.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The other plot types, the XY2 plot, the selection with its math, the time range calendar. */
class PlotTypesTest {

    @Test
    void dftHistogramLocationAndReferenceShowTheirCurves() throws Exception {
        CyvoTec_2 dft = open("<CyvoTec_2 name=\"d\" bounds=\"0,0,600,400\"><plotType>PLOTDFT</plotType><adr0>//ARRAYS/SINE</adr0></CyvoTec_2>");
        // 64 samples give 64 / 2 + 1 = 33 frequency bins.
        waitFor(() -> has(dft, 0, 33));
        DOOCSDataContainer d = data(dft, 0);
        int peak = 0;
        // Index of the largest amplitude, the first one on ties.
        for (int i = 1; i < 33; i++) {
            peak = d.getYData(i) > d.getYData(peak) ? i : peak;
        }
        assertEquals(1.25, d.getXData(peak), 1e-6); // 8 periods in 64 samples 0.1 apart
        assertEquals(1.0, d.getYData(peak), 1e-3);
        dft.addReferences();
        DOOCSDataContainer ref = data(dft, 1);
        assertTrue(ref instanceof DOOCSDataContainerRefDFT);
        waitFor(() -> has(dft, 1, 33));
        assertEquals(d.getYData(peak), ref.getYData(peak));
        // Overwriting the live container leaves the reference unchanged, so addReferences must
        // copy the values rather than share them.
        d.setPoints(new double[]{0}, new double[]{5}, 1); // the live curve moves, the copy stays
        assertEquals(1.0, ref.getYData(peak), 1e-3);
        dft.dispose();

        CyvoTec_2 hg = open("<CyvoTec_2 name=\"h\" bounds=\"0,0,600,400\"><plotType>PLOTHISTOGRAM</plotType><adr0>//ARRAYS/COUNTS</adr0></CyvoTec_2>");
        waitFor(() -> has(hg, 0, 20));
        DOOCSDataContainer h = data(hg, 0);
        assertEquals(1.0, h.getYData(0));
        assertEquals(2.0, h.getYData(6));
        assertEquals(3.0, h.getYData(13));
        assertEquals(4.0, h.getYData(19));
        assertEquals(3.925, h.getXData(19), 1e-9);
        hg.dispose();

        CyvoTec_2 loc = open("<CyvoTecLocation name=\"l\" bounds=\"0,0,600,400\"><adr0>TEST.FAC/BPM/BPM*/X</adr0></CyvoTecLocation>");
        // The wait also requires the fourth reading to have replaced NaN, so all four wildcard
        // matches have arrived before point 2 is read.
        waitFor(() -> has(loc, 0, 4) && !Float.isNaN(loc.doocsAdrList.channels.get(0).dataContainer.dataArray[3]));
        assertEquals(-0.2, data(loc, 0).getYData(2), 1e-6);
        // Each point keeps the address the wildcard expanded to.
        assertEquals("TEST.FAC/BPM/BPM3/X", data(loc, 0).getLocationAdr(2));
        loc.dispose();
    }

    @Test
    void xy2PlotsXAgainstYAndSavesItself() throws Exception {
        // The newline after the opening tag and the one at the end are part of the expected saved
        // form, which must equal this text exactly.
        String xml = "<CyvoTecXY2 name=\"xy\" bounds=\"0,0,600,400\">\n<adr0>//ARRAYS/A_FLOAT</adr0><adrY0>//ARRAYS/A_INT</adrY0><lineMark0>Circle</lineMark0></CyvoTecXY2>\n";
        CyvoTec_2 xy = open(xml);
        assertTrue(xy instanceof CyvoTecXY2);
        waitFor(() -> has(xy, 0, 8));
        assertEquals(2.5, data(xy, 0).getXData(2));
        assertEquals(4.0, data(xy, 0).getYData(2));
        double xMax = 0;
        for (int i = 0; i < 8; i++) {
            xMax = Math.max(xMax, data(xy, 0).getXData(i)); // 7.5, unless another test wrote A_FLOAT
        }
        final double m = xMax;
        // The x axis is expected to rescale to the largest X value.
        waitFor(() -> xy.cyvoTecAxisX.actMax == m);
        // Run mode ends before saving, and the saved structure must round-trip to the input XML.
        xy.setRunMode(false);
        assertEquals(xml, xy.getDOOCSXmlStructure().toString());
        xy.dispose();
    }

    /** The X values stay when the Y file outgrows the buffer that both share. */
    @Test
    void xy2KeepsXWhenYOutgrowsTheBuffer(@TempDir Path dir) throws Exception {
        // 100 X rows against 3000 Y rows; X row i holds i + 0.5, so point 2 must still read 2.5
        // after Y has filled the shared buffer.
        StringBuilder xs = new StringBuilder(), ys = new StringBuilder();
        for (int i = 0; i < 100; i++) xs.append(i + " " + (i + 0.5) + "\n");
        for (int i = 0; i < 3000; i++) ys.append(i + " " + (2 * i) + "\n");
        Path fx = Files.writeString(dir.resolve("x"), xs), fy = Files.writeString(dir.resolve("y"), ys);
        CyvoTec_2 xy = open("<CyvoTecXY2 name=\"xy\" bounds=\"0,0,600,400\"><adr0>file:" + fx + "</adr0><adrY0>file:" + fy + "</adrY0></CyvoTecXY2>");
        waitFor(() -> has(xy, 0, 100));
        assertEquals(2.5, data(xy, 0).getXData(2));
        xy.dispose();
    }

    @Test
    void selectionGivesTheMathOfTheSelectedPoints() throws Exception {
        CyvoTec_2 plot = open("<CyvoTec_2 name=\"s\" bounds=\"0,0,600,400\"><adr0>//ARRAYS/SPECTRUM</adr0><yScaleFromServer>false</yScaleFromServer></CyvoTec_2>");
        // Waits until the x axis has rescaled to 32 as well as until all 64 points have arrived.
        waitFor(() -> has(plot, 0, 64) && plot.cyvoTecAxisX.actMax == 32.0);
        paint(plot);
        CyvoTecAxis x = plot.cyvoTecAxisX, y = plot.cyvoTecAxisY;
        // x 0..8 over the whole height: samples 0..16, the first half period of the sine
        plot.select(x.p0X, y.p0Y - 5, x.p0X + (x.p1X - x.p0X) / 4, y.p1Y + 5);
        assertEquals(0.0, plot.selectionXMin(), 0.1);
        assertEquals(8.0, plot.selectionXMax(), 0.1);
        plot.cyvoTecSelection.setMathFct(CyvoTecSelection.MathType.MINMAX);
        paint(plot);
        DOOCSDataContainer c = data(plot, 0);
        assertArrayEquals(new double[]{0, 0.823, 0.823, 0, 3.5}, c.mathValues, 1e-6);
        assertEquals("a damped sine [V] : Min=0.000, Max=0.8230, Max-Min=0.8230\u00a0\u00a0\u00a0", plot.doocsAdrList.channels.get(0).getLegendString());
        plot.cyvoTecSelection.setMathFct(CyvoTecSelection.MathType.MEAN);
        paint(plot);
        double sum = 0;
        int n = 0;
        // The mean is recomputed here over the points inside the selection; with x 0..8 at 0.5 per
        // point that is about 16 points, and the tolerance of 1 allows for the edges.
        for (int i = 0; i < 64; i++) {
            if (c.getXData(i) >= plot.selectionXMin() && c.getXData(i) <= plot.selectionXMax()) {
                sum += c.getYData(i);
                n++;
            }
        }
        assertEquals(16, n, 1);
        assertEquals(sum / n, c.mathValues[0], 1e-9);
        // Clearing the selection widens it back to the whole x range, so its maximum returns to
        // 32.
        plot.clearSelection();
        assertEquals(32.0, plot.selectionXMax());
        plot.dispose();
    }

    @Test
    void chosenTimeRangeStaysOnAHistoryPlotAndBecomesTheGlobalOne() throws Exception {
        CyvoTec_2 plot = open("<CyvoTec_2 name=\"h\" bounds=\"0,0,600,400\"><plotType>PLOTHIST</plotType><useGlobalTimeRange>true</useGlobalTimeRange><adr0>//SCALARS/FLOAT</adr0></CyvoTec_2>");
        waitFor(() -> has(plot, 0, 13));
        // The range starts at the fourth point and spans 5400 on the time axis.
        double from = data(plot, 0).getXData(3), to = from + 5400;
        plot.setTimeRange(from, to); // what the calendars' OK does
        assertEquals(from, plot.cyvoTecAxisX.actMin);
        assertEquals(to, plot.cyvoTecSelection.getGlobalTimeRangeMax());
        Thread.sleep(300); // updates keep the chosen range
        assertEquals(to, plot.cyvoTecAxisX.actMax);
        plot.dispose();
        // setTimeRange also set the static global range, so the flag is cleared for the tests that
        // follow.
        CyvoTecSelection.globalTimeRangeDefined = false;
    }
}
