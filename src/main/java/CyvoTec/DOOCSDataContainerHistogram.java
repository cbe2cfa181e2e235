/*
 * A histogram of the values of an address: of the elements of each reading when it is an array,
 * else of the values gathered since the start. x is the centre of each of the bins between the
 * smallest and the largest value, y the count of values in it.
 */
package CyvoTec;

import ttf.doocs.clnt.EqData;

public class DOOCSDataContainerHistogram extends DOOCSDataContainer {

    public int bins = 20;
    private double[] gathered = new double[256];
    private int nGathered = 0;

    public DOOCSDataContainerHistogram(DOOCSChannel ch) {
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
        errorMsg = "";
        int n = dataOut.length();
        double[] v;
        if (n > 1) {
            v = new double[n];
            for (int j = 0; j < n; j++) {
                v[j] = dataOut.get_float(j);
            }
        } else {
            if (nGathered == gathered.length) {
                gathered = java.util.Arrays.copyOf(gathered, nGathered * 2);
            }
            gathered[nGathered++] = dataOut.get_double(0);
            v = gathered;
            n = nGathered;
        }
        double[][] h = histogram(v, n, bins);
        setPoints(h[0], h[1], h[0].length);
    }

    /** Counts the n values in bins equal parts of min..max: {bin centres, counts}. */
    public static double[][] histogram(double[] v, int n, int bins) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, v[i]);
            max = Math.max(max, v[i]);
        }
        if (n == 0) {
            return new double[][]{new double[0], new double[0]};
        }
        if (max == min) {
            return new double[][]{{min}, {n}};
        }
        double w = (max - min) / bins;
        double[] c = new double[bins], k = new double[bins];
        for (int b = 0; b < bins; b++) {
            c[b] = min + (b + 0.5) * w;
        }
        for (int i = 0; i < n; i++) {
            k[Math.min(bins - 1, (int) ((v[i] - min) / w))]++;
        }
        return new double[][]{c, k};
    }

    /** The bins' range with one bin more on each side, so the outer bars show whole. */
    @Override
    public void autoScaleX(CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        int n = getDataLength();
        if (n == 0) {
            return;
        }
        double w = n > 1 ? getXData(1) - getXData(0) : 0.5;
        xaxis.autoMin = Math.min(xaxis.autoMin, getXData(0) - w);
        xaxis.autoMax = Math.max(xaxis.autoMax, getXData(n - 1) + w);
    }

    @Override
    public String getLegendMsg() {
        return "Histogram of " + super.getLegendMsg();
    }
}
