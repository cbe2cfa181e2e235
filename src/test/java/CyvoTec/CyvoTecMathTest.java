/*
 * Checks the plot selection's math functions on curves with known answers, duration weighting of
 * history statistics, clipping in SDXWeighted, and one low-pass step per reading. The curves are
 * written to temporary files and opened as file channels through the static helpers of
 * CyvoTec_2Test. Each math check sets a type on the selection, repaints, then reads the channel's
 * mathValues.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import static CyvoTec.CyvoTec_2Test.data;
import static CyvoTec.CyvoTec_2Test.open;
import static CyvoTec.CyvoTec_2Test.paint;
import static CyvoTec.CyvoTec_2Test.waitFor;

import CyvoTec.CyvoTecSelection.MathType;
import CyvoTec.utils.SDXWeighted;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dTHUMBNAIL;

/** The selection's math through the plot, on curves whose answers are known; the weighted statistics. */
class CyvoTecMathTest {

    /**
     * One directory for the whole class; files are named plotType plus index, so the spectrum
     * curves (PLOTSPECTRUM0..2) and the history curve (PLOTHIST0) never overwrite each other.
     */
    @TempDir
    static Path dir;

    /** A plot of the given plotType with one file channel per curve ("x y" lines), all of it selected. */
    static CyvoTec_2 selected(String plotType, String... curves) throws Exception {
        StringBuilder xml = new StringBuilder("<CyvoTec_2 name=\"m\" bounds=\"0,0,600,400\"><plotType>" + plotType + "</plotType>");
        for (int i = 0; i < curves.length; i++) {
            Path f = Files.writeString(dir.resolve(plotType + i), curves[i]);
            xml.append("<adr" + i + ">file:" + f + "</adr" + i + ">");
        }
        CyvoTec_2 plot = open(xml + "</CyvoTec_2>");
        // All channels must hold data before autoScale, otherwise the range would span only the
        // curves already read.
        waitFor(() -> plot.doocsAdrList.channels.stream().allMatch(ch -> ch.isInitialized && ch.dataContainer.hasData));
        plot.autoScale();     // the axes over all curves now, not as the last cycle left them
        paint(plot);
        CyvoTecAxis x = plot.cyvoTecAxisX, y = plot.cyvoTecAxisY;
        // Selects the whole x range of the axis, offset by 5 pixels at each y end so points at the
        // extremes lie inside.
        plot.select(x.p0X, y.p0Y - 5, x.p1X, y.p1Y + 5);
        return plot;
    }

    /**
     * What the returned entries mean depends on the type: FITLINE gives slope then offset, ACTUAL
     * gives y then x of the last point.
     */
    static double[] math(CyvoTec_2 plot, MathType t, int ch) {
        plot.cyvoTecSelection.setMathFct(t);
        paint(plot);
        return data(plot, ch).mathValues;
    }

    @Test
    void mathFunctionsOfKnownCurves() throws Exception {
        StringBuilder line = new StringBuilder(), sine = new StringBuilder(), gauss = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            double x = i * 0.25;                                               // 0 .. 9.75
            // y = 2x + 1, so FITLINE must give {2, 1}, and the last point x 9.75 gives y 20.5 for
            // ACTUAL.
            line.append(x + " " + (2 * x + 1) + "\n");
            // Amplitude 0.5 at 0.4 cycles per x unit over 10 units is exactly 4 whole periods, so
            // RMS is 0.5/√2 and the DFT finds 0.4 and 0.5.
            sine.append(x + " " + 0.5 * Math.sin(2 * Math.PI * 0.4 * x) + "\n");   // 4 periods in 40 steps
            // A Gaussian of height 3, centre 5, sigma 0.8 on an offset of 2, asserted in that
            // order as g[0] to g[3].
            gauss.append(x + " " + (2 + 3 * Math.exp(-(x - 5) * (x - 5) / (2 * 0.8 * 0.8))) + "\n");
        }
        CyvoTec_2 plot = selected("PLOTSPECTRUM", line.toString(), sine.toString(), gauss.toString());
        assertArrayEquals(new double[]{2, 1}, math(plot, MathType.FITLINE, 0), 1e-6);
        assertArrayEquals(new double[]{20.5, 9.75}, math(plot, MathType.ACTUAL, 0), 1e-6);
        assertArrayEquals(new double[]{0.5 / Math.sqrt(2), 0.5 / Math.sqrt(2)}, math(plot, MathType.RMS, 1), 1e-6);
        double[] dft = math(plot, MathType.DFT, 1);
        assertEquals(0.4, dft[0], 1e-6);
        assertEquals(0.5, dft[1], 1e-6);
        double[] g = math(plot, MathType.GAUSS, 2);
        assertEquals(3, g[0], 1e-3);
        assertEquals(5, g[1], 1e-6);
        // Sigma from a fit over points 0.25 apart is held only to 1e-2.
        assertEquals(0.8, g[2], 1e-2);
        assertEquals(2, g[3], 1e-3);
        // text writes slope and offset with three decimals.
        assertEquals("y=2.000*x+1.000", CyvoTecMath.text(MathType.FITLINE, math(plot, MathType.FITLINE, 0)));
        plot.dispose();
    }

    @Test
    void historyMeanAndRmsWeightEachValueByItsDuration() throws Exception {
        // 1 for 3 s, then 5 for 1 s: time-weighted mean 2 (not 11/3), sigma sqrt(3)
        CyvoTec_2 plot = selected("PLOTHIST", "1700000000 1\n1700000003 5\n1700000004 5\n");
        // Weights 3 s and 1 s: mean square (3·1 + 1·25)/4 = 7 gives RMS √7, and variance 7 − 2² =
        // 3; the last sample only closes the interval of the 5.
        assertArrayEquals(new double[]{Math.sqrt(7), Math.sqrt(3), 2}, math(plot, MathType.MEAN, 0), 1e-9);
        plot.dispose();
        // samples that cover no time: the plain mean, not the RMS
        assertEquals("Mean=2.000", CyvoTecMath.text(MathType.MEAN, CyvoTecMath.timeWeighted(new double[]{5, 5}, new double[]{1, 3}, 2, 5)));
    }

    @Test
    void weightedStatisticsClipLinesAndThumbnailsToTheWindow() {
        // The window is x 1..3 and y −10..10.
        SDXWeighted sd = new SDXWeighted(1, -10, 3, 10);
        // The segment's weight is its clipped x length 2, and a line uniform over 1..3 has
        // variance (3 − 1)²/12 = 1/3.
        sd.add(0, 0, 4, 4, 0, 2);          // y = x, clipped to x 1..3
        assertEquals(2, sd.wSum, 1e-12);
        assertEquals(2, sd.yMean, 1e-12);
        assertEquals(1.0 / 3, sd.yVar, 1e-12);   // uniform over 1..3
        assertEquals(1.0 / 3, sd.xyVar, 1e-12);
        assertEquals(1, sd.slope(), 1e-12);
        assertEquals(1, sd.yMin, 1e-12);
        assertEquals(3, sd.yMax, 1e-12);
        assertEquals(2, sd.sumStatus);
        // A segment with no x extent adds nothing, so wSum stays 2.
        sd.add(2, 6, 2, 8, 0, 0);          // no x length: no weight
        assertEquals(2, sd.wSum, 1e-12);

        dTHUMBNAIL t = new dTHUMBNAIL();   // 10 s from t=2, values 4..6, mean 5
        t.time_sec_0 = 2;
        t.data_min = 4;
        t.data_max = 6;
        t.average = 5;
        t.deviation = 0.5;
        t.count = 10;
        SDXWeighted th = new SDXWeighted(0, 0, 7, 100);
        // The stretch 2..12 overlaps the window 0..7 for 5 s, so wSum is 5, xMean is the middle
        // 4.5, and yVar is deviation² = 0.25.
        th.add(t, 12);                    // half of it lies in 0..7
        assertEquals(5, th.wSum, 1e-12);
        assertEquals(5, th.yMean, 1e-12);
        assertEquals(0.25, th.yVar, 1e-12);
        assertEquals(4.5, th.xMean, 1e-12);
    }

    @Test
    void lowPassOfAPlotStepsOncePerReading() throws Exception {
        // The server value is shared with CyvoTec_2Test, so it is saved, changed and restored in
        // finally.
        EqAdr adr = new EqAdr("TEST.FAC/DEMO/ARRAYS/SPECTRUM");
        EqCall eq = new EqCall();
        EqData old = new EqData(), in = new EqData();
        eq.get(adr, new EqData(), old);
        // Spectrum input is x start, x increment, then the values: here start 0, increment 1,
        // values 1 and 1.
        in.set("0 1 1 1");
        eq.set(adr, in, new EqData(), "test");
        CyvoTec_2 plot = CyvoTec_2Test.open("<CyvoTec_2 name=\"plot\" bounds=\"0,0,600,400\"><adr0>//ARRAYS/SPECTRUM</adr0><mathFunction>LowPass</mathFunction></CyvoTec_2>");
        try {
            // the first plot cycle asks anew for the shown x range, which starts the filter again: wait past it
            CyvoTec_2Test.waitFor(() -> CyvoTec_2Test.has(plot, 0, 2) && CyvoTec_2Test.data(plot, 0).updateCounter >= 3);
            // Only one filter step from 1 toward 9 must land at the asserted 2; further steps on a
            // repeated reading would move it on.
            in.set("0 1 9 9");
            eq.set(adr, in, new EqData(), "test");
            // Polls at most 200 × 10 ms = 2 s for the first value to leave 1.
            for (int i = 0; i < 200 && CyvoTec_2Test.data(plot, 0).getYData(0) == 1; i++) {
                Thread.sleep(10);
            }
            assertEquals(2.0, CyvoTec_2Test.data(plot, 0).getYData(0), 1e-6);
        } finally {
            // Restores the saved value even after a failed assertion, so later tests read the
            // original spectrum.
            eq.set(adr, old, new EqData(), "test");
            plot.dispose();
        }
    }
}
