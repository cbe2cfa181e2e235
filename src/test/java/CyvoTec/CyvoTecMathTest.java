package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import CyvoTec.CyvoTecSelection.MathType;
import CyvoTec.utils.SDXWeighted;

import org.junit.jupiter.api.Test;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dTHUMBNAIL;

/** J11: the math functions and the weighted statistics on data whose answers are known. */
class CyvoTecMathTest {

    private static final double[] X = {0, 1, 2, 3, 4}, Y = {1, 3, 5, 7, 9}; // y = 2x + 1

    @Test
    void mathFunctionsOfKnownData() {
        assertArrayEquals(new double[]{5}, CyvoTecMath.compute(MathType.MEAN, X, Y, 5), 1e-12);
        assertArrayEquals(new double[]{Math.sqrt(33), Math.sqrt(8)}, CyvoTecMath.compute(MathType.RMS, X, Y, 5), 1e-12);
        assertArrayEquals(new double[]{1, 9, 8, 0, 4}, CyvoTecMath.compute(MathType.MINMAX, X, Y, 5), 1e-12);
        assertArrayEquals(new double[]{2, 1}, CyvoTecMath.compute(MathType.FITLINE, X, Y, 5), 1e-12);
        assertArrayEquals(new double[]{9, 4}, CyvoTecMath.compute(MathType.ACTUAL, X, Y, 5), 1e-12);
        assertNull(CyvoTecMath.compute(MathType.FITLINE, X, Y, 1));
        assertNull(CyvoTecMath.compute(MathType.MEAN, X, Y, 0));

        int n = 41;
        double[] x = new double[n], g = new double[n], s = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = i * 0.25;                                               // 0 .. 10
            g[i] = 2 + 3 * Math.exp(-(x[i] - 5) * (x[i] - 5) / (2 * 0.8 * 0.8));
            s[i] = 0.5 * Math.sin(2 * Math.PI * 0.4 * x[i]);               // 4 periods in 40 steps
        }
        double[] gauss = CyvoTecMath.compute(MathType.GAUSS, x, g, n);
        assertEquals(3, gauss[0], 1e-3);
        assertEquals(5, gauss[1], 1e-9);
        assertEquals(0.8, gauss[2], 1e-2);
        assertEquals(2, gauss[3], 1e-3);
        double[] dft = CyvoTecMath.compute(MathType.DFT, x, s, n - 1);
        assertEquals(0.4, dft[0], 1e-9);
        assertEquals(0.5, dft[1], 1e-9);
        assertEquals("y=2.000*x+1.000", CyvoTecMath.text(MathType.FITLINE, new double[]{2, 1}));
    }

    @Test
    void historyMeanAndRmsWeightEachValueByItsDuration() {
        // 1 for 3 s, then 5 for 1 s: time-weighted mean 2, sigma sqrt(3)
        double[] r = CyvoTecMath.timeWeighted(new double[]{0, 3}, new double[]{1, 5}, 2, 4);
        assertEquals(2, r[2], 1e-12);
        assertEquals(Math.sqrt(3), r[1], 1e-12);
        assertEquals(Math.sqrt(7), r[0], 1e-12);
    }

    @Test
    void weightedStatisticsClipLinesAndThumbnailsToTheWindow() {
        SDXWeighted sd = new SDXWeighted(1, -10, 3, 10);
        sd.add(0, 0, 4, 4, 0, 2);          // y = x, clipped to x 1..3
        assertEquals(2, sd.wSum, 1e-12);
        assertEquals(2, sd.yMean, 1e-12);
        assertEquals(1.0 / 3, sd.yVar, 1e-12);   // uniform over 1..3
        assertEquals(1.0 / 3, sd.xyVar, 1e-12);
        assertEquals(1, sd.slope(), 1e-12);
        assertEquals(1, sd.yMin, 1e-12);
        assertEquals(3, sd.yMax, 1e-12);
        assertEquals(2, sd.sumStatus);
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
        th.add(t, 12);                    // half of it lies in 0..7
        assertEquals(5, th.wSum, 1e-12);
        assertEquals(5, th.yMean, 1e-12);
        assertEquals(0.25, th.yVar, 1e-12);
        assertEquals(4.5, th.xMean, 1e-12);
    }

    @Test
    void lowPassFollowsAStepWithoutOvershoot() {
        CyvoTec_2 plot = new CyvoTec_2();
        DOOCSChannel ch = plot.doocsAdrList.addChannel("TEST.FAC/DEMO/SCALARS/FLOAT", null);
        plot.cyvoTecSelection.setMathFct(MathType.LowPass);
        DOOCSDataContainer c = new DOOCSDataContainer(ch);
        c.dataLen = 1;
        c.dataArray[0] = 0;
        c.evaluateFilter();
        double prev = 0;
        for (int i = 0; i < 30; i++) {
            c.dataArray[0] = 1;
            c.evaluateFilter();
            assertTrue(c.dataArray[0] >= prev && c.dataArray[0] <= 1);
            prev = c.dataArray[0];
        }
        assertEquals(0.5 * 0.5 * 0.5, firstStep(c), 1e-6);
        assertEquals(1, prev, 1e-3);
    }

    /** A plot's low pass steps once per reading of its spectrum: 1 -> 9 shows 2.0 first (three stages of 1/2). */
    @Test
    void lowPassOfAPlotStepsOncePerReading() throws Exception {
        EqAdr adr = new EqAdr("TEST.FAC/DEMO/ARRAYS/SPECTRUM");
        EqCall eq = new EqCall();
        EqData old = new EqData(), in = new EqData();
        eq.get(adr, new EqData(), old);
        in.set("0 1 1 1");
        eq.set(adr, in, new EqData(), "test");
        CyvoTec_2 plot = CyvoTec_2Test.open("<CyvoTec_2 name=\"plot\" bounds=\"0,0,600,400\"><adr0>//ARRAYS/SPECTRUM</adr0><mathFunction>LowPass</mathFunction></CyvoTec_2>");
        try {
            // the first plot cycle asks anew for the shown x range, which starts the filter again: wait past it
            CyvoTec_2Test.waitFor(() -> CyvoTec_2Test.has(plot, 0, 2) && CyvoTec_2Test.data(plot, 0).updateCounter >= 3);
            in.set("0 1 9 9");
            eq.set(adr, in, new EqData(), "test");
            for (int i = 0; i < 200 && CyvoTec_2Test.data(plot, 0).getYData(0) == 1; i++) {
                Thread.sleep(10);
            }
            assertEquals(2.0, CyvoTec_2Test.data(plot, 0).getYData(0), 1e-6);
        } finally {
            eq.set(adr, old, new EqData(), "test");
            plot.dispose();
        }
    }

    private static double firstStep(DOOCSDataContainer c) {
        c.resetFilter();
        c.dataArray[0] = 0;
        c.evaluateFilter();
        c.dataArray[0] = 1;
        c.evaluateFilter();
        return c.dataArray[0];
    }
}
