/*
 * The amplitude spectrum (DFT) of a signal: each reading of the address (a spectrum or an array
 * of samples) is transformed; x is the frequency in 1/(x unit of the signal), y the amplitude of
 * the sine at that frequency.
 */
package CyvoTec;

import ttf.doocs.clnt.EqData;

public class DOOCSDataContainerDFT extends DOOCSDataContainer {

    public DOOCSDataContainerDFT(DOOCSChannel ch) {
        super(ch);
    }

    @Override
    public void dataCallback(EqData dataOut, Object userData) {
        if (dataOut == null) {
            return;
        }
        if (dataOut.error() != 0) {
            errorMsg = dataOut.get_string();
            hasData = false;
            return;
        }
        int n = dataOut.length();
        double[] y = new double[n];
        for (int j = 0; j < n; j++) {
            y[j] = dataOut.get_float(j);
        }
        double dt = dataOut.type() == 19 ? dataOut.get_increment() : 1.0;
        errorMsg = "";
        transform(y, n, dt == 0 ? 1.0 : dt);
    }

    /** Takes the DFT of the n samples y, dt apart, as this container's data. */
    void transform(double[] y, int n, double dt) {
        double[][] r = dft(y, n, dt);
        setPoints(r[0], r[1], r[0].length);
    }

    /**
     * Amplitude spectrum of n samples dt apart: {frequencies k/(n dt), amplitudes} for k = 0 ..
     * n/2, the amplitude being that of the sine (k = 0: the mean).
     */
    public static double[][] dft(double[] y, int n, double dt) {
        int m = n / 2 + 1;
        double[] f = new double[m], a = new double[m];
        for (int k = 0; k < m; k++) {
            double re = 0, im = 0;
            for (int j = 0; j < n; j++) {
                double w = 2 * Math.PI * k * j / n;
                re += y[j] * Math.cos(w);
                im -= y[j] * Math.sin(w);
            }
            f[k] = k / (n * dt);
            a[k] = Math.hypot(re, im) * (k == 0 || 2 * k == n ? 1.0 : 2.0) / n;
        }
        return new double[][]{f, a};
    }
}
