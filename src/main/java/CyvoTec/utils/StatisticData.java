/*
 * Weighted statistics of a curve: sum of weights, extremes with their x and status, means,
 * variances and the x-y covariance. add(StatisticData) merges another part into this one, so the
 * pieces that SDWeighted cuts from a curve add up to the statistics of the whole window.
 */
package CyvoTec.utils;

public class StatisticData {

    public long count = 0;            // number of samples fully inside
    public double wSum = 0;           // sum of weights
    public double yMin = Double.POSITIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
    public double yMinX, yMaxX;       // x where the extremes are
    public int sumStatus = 0, yMinStatus = 0, yMaxStatus = 0;
    public double xMean = 0, yMean = 0;
    public double xVar = 0, yVar = 0, xyVar = 0;

    public StatisticData() {
    }

    /** Merges d into this one, weighting both by their wSum. */
    public void add(StatisticData d) {
        if (d.wSum <= 0) {
            return;
        }
        count += d.count;
        sumStatus |= d.sumStatus;
        if (d.yMin < yMin) {
            yMin = d.yMin;
            yMinX = d.yMinX;
            yMinStatus = d.yMinStatus;
        }
        if (d.yMax > yMax) {
            yMax = d.yMax;
            yMaxX = d.yMaxX;
            yMaxStatus = d.yMaxStatus;
        }
        double w = wSum + d.wSum, a = wSum / w, b = d.wSum / w;
        double xm = a * xMean + b * d.xMean, ym = a * yMean + b * d.yMean;
        xVar = a * (xVar + (xMean - xm) * (xMean - xm)) + b * (d.xVar + (d.xMean - xm) * (d.xMean - xm));
        yVar = a * (yVar + (yMean - ym) * (yMean - ym)) + b * (d.yVar + (d.yMean - ym) * (d.yMean - ym));
        xyVar = a * (xyVar + (xMean - xm) * (yMean - ym)) + b * (d.xyVar + (d.xMean - xm) * (d.yMean - ym));
        xMean = xm;
        yMean = ym;
        wSum = w;
    }

    /** Standard deviation of y. */
    public double ySigma() {
        return Math.sqrt(Math.max(yVar, 0));
    }

    /** Slope of the least-squares line. */
    public double slope() {
        return xVar > 0 ? xyVar / xVar : 0;
    }

    /** y of the least-squares line at x = 0. */
    public double offset() {
        return yMean - slope() * xMean;
    }
}
