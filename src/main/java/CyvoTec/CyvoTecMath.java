/*
 * A math function over the part of a curve inside the plot's selection (or the shown range when
 * there is none): RMS, min/max, mean, a fitted line, the main frequency (DFT), a Gaussian, the
 * actual value, or the running low pass (which the container applies to its data). calc gives the
 * text for the legend and keeps the numbers in the container's mathValues; paint draws the result
 * (mean line, fitted line, Gaussian, min and max lines) over the curve.
 */
package CyvoTec;

import CyvoTec.utils.SDXWeighted;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Locale;

public class CyvoTecMath {

    public final CyvoTecSelection.MathType type;

    public CyvoTecMath(CyvoTecSelection.MathType type) {
        this.type = type;
    }

    /** Computes the function over the samples of c inside the selection; returns the legend text. */
    public String calc(DOOCSDataContainer c, CyvoTecSelection sel) {
        int n = c.getDataLength();
        double[] x = new double[n], y = new double[n];
        int m = 0;
        for (int i = 0; i < n; i++) {
            double xi = c.getXData(i), yi = c.getYData(i);
            if (sel.isIn(xi, yi) && !Double.isNaN(yi)) {
                x[m] = xi;
                y[m] = yi;
                m++;
            }
        }
        double[] r = c instanceof DOOCSDataContainerHist && (type == CyvoTecSelection.MathType.MEAN || type == CyvoTecSelection.MathType.RMS)
                ? timeWeighted(x, y, m, c.channel.plot.selectionXMax()) : compute(type, x, y, m);
        c.mathValues = r;
        return text(type, r);
    }

    /**
     * The numbers of a function over the first n points: MEAN {mean}; RMS {rms, sigma}; MINMAX
     * {min, max, max-min, x of min, x of max}; FITLINE {slope, offset}; GAUSS {amplitude, centre,
     * sigma, base}; DFT {frequency, amplitude} of the strongest line; ACTUAL {last y}; LowPass {}.
     * Null when there are no points (FITLINE, GAUSS and DFT need two).
     */
    public static double[] compute(CyvoTecSelection.MathType t, double[] x, double[] y, int n) {
        if (n < 1 || t == CyvoTecSelection.MathType.NULL) {
            return null;
        }
        double sum = 0, sum2 = 0;
        for (int i = 0; i < n; i++) {
            sum += y[i];
            sum2 += y[i] * y[i];
        }
        double mean = sum / n;
        switch (t) {
            case MEAN:
                return new double[]{mean};
            case RMS:
                return new double[]{Math.sqrt(sum2 / n), Math.sqrt(Math.max(0, sum2 / n - mean * mean))};
            case MINMAX: {
                int lo = 0, hi = 0;
                for (int i = 1; i < n; i++) {
                    if (y[i] < y[lo]) lo = i;
                    if (y[i] > y[hi]) hi = i;
                }
                return new double[]{y[lo], y[hi], y[hi] - y[lo], x[lo], x[hi]};
            }
            case FITLINE: {
                if (n < 2) return null;
                double mx = 0, sxx = 0, sxy = 0;
                for (int i = 0; i < n; i++) mx += x[i];
                mx /= n;
                for (int i = 0; i < n; i++) {
                    sxx += (x[i] - mx) * (x[i] - mx);
                    sxy += (x[i] - mx) * (y[i] - mean);
                }
                double b = sxx > 0 ? sxy / sxx : 0;
                return new double[]{b, mean - b * mx};
            }
            case GAUSS: {
                if (n < 2) return null;
                double base = y[0], top = y[0];
                for (int i = 1; i < n; i++) {
                    base = Math.min(base, y[i]);
                    top = Math.max(top, y[i]);
                }
                double w = 0, wx = 0, wxx = 0;
                for (int i = 0; i < n; i++) {
                    double wi = y[i] - base;
                    w += wi;
                    wx += wi * x[i];
                }
                if (w <= 0) return null;
                double c = wx / w;
                for (int i = 0; i < n; i++) wxx += (y[i] - base) * (x[i] - c) * (x[i] - c);
                return new double[]{top - base, c, Math.sqrt(wxx / w), base};
            }
            case DFT: {
                if (n < 2) return null;
                double dx = (x[n - 1] - x[0]) / (n - 1);
                int best = 1;
                double bestA = -1;
                for (int k = 1; k <= n / 2; k++) {
                    double re = 0, im = 0;
                    for (int i = 0; i < n; i++) {
                        double a = 2 * Math.PI * k * i / n;
                        re += (y[i] - mean) * Math.cos(a);
                        im -= (y[i] - mean) * Math.sin(a);
                    }
                    double amp = 2 * Math.hypot(re, im) / n;
                    if (amp > bestA) {
                        bestA = amp;
                        best = k;
                    }
                }
                return new double[]{dx > 0 ? best / (n * dx) : 0, bestA};
            }
            case ACTUAL:
                return new double[]{y[n - 1], x[n - 1]};
            default:
                return new double[0];
        }
    }

    /**
     * Mean {mean} or RMS {rms, sigma} of a history, each value weighted by how long it was in
     * force (up to the next sample, the last one up to xEnd).
     */
    static double[] timeWeighted(double[] x, double[] y, int n, double xEnd) {
        if (n < 1) {
            return null;
        }
        SDXWeighted sd = new SDXWeighted(x[0], -Double.MAX_VALUE, Math.max(xEnd, x[n - 1]), Double.MAX_VALUE);
        for (int i = 0; i < n; i++) {
            double to = i + 1 < n ? x[i + 1] : Math.max(xEnd, x[i]);
            sd.add(x[i], y[i], to, y[i], 0, 0);
        }
        if (sd.wSum <= 0) {
            double[] rs = compute(CyvoTecSelection.MathType.RMS, x, y, n);
            return new double[]{rs[0], rs[1], compute(CyvoTecSelection.MathType.MEAN, x, y, n)[0]};
        }
        double sigma = sd.ySigma();
        return new double[]{Math.sqrt(sd.yMean * sd.yMean + sigma * sigma), sigma, sd.yMean};
    }

    static String text(CyvoTecSelection.MathType t, double[] r) {
        if (r == null) {
            return CyvoTecSelection.getMathFctString(t) + ": no data";
        }
        switch (t) {
            case MEAN: return f("Mean=%.4g", r.length > 2 ? r[2] : r[0]);
            case RMS: return f("RMS=%.4g, sigma=%.4g", r[0], r[1]);
            case MINMAX: return f("Min=%.4g, Max=%.4g, Max-Min=%.4g", r[0], r[1], r[2]);
            case FITLINE: return f("y=%.4g*x%+.4g", r[0], r[1]);
            case GAUSS: return f("Gauss: A=%.4g, x0=%.4g, sigma=%.4g", r[0], r[1], r[2]);
            case DFT: return f("DFT: f=%.4g, A=%.4g", r[0], r[1]);
            case ACTUAL: return f("Actual=%.4g", r[0]);
            default: return CyvoTecSelection.getMathFctString(t);
        }
    }

    private static String f(String fmt, Object... a) {
        return String.format(Locale.ENGLISH, fmt, a);
    }

    /** Draws the result over the curve with the dashed math stroke (data-area pixels). */
    public void paint(Graphics g, DOOCSDataContainer c, CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        double[] r = c.mathValues;
        if (r == null || r.length == 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setStroke(DOOCSChannel.strokeMath);
        g2.setColor(c.channel.lineColor);
        double x0 = c.channel.plot.selectionXMin(), x1 = c.channel.plot.selectionXMax();
        switch (type) {
            case MEAN:
                line(g2, c, xaxis, yaxis, x0, r.length > 2 ? r[2] : r[0], x1, r.length > 2 ? r[2] : r[0]);
                break;
            case MINMAX:
                line(g2, c, xaxis, yaxis, x0, r[0], x1, r[0]);
                line(g2, c, xaxis, yaxis, x0, r[1], x1, r[1]);
                break;
            case FITLINE:
                line(g2, c, xaxis, yaxis, x0, r[1] + r[0] * x0, x1, r[1] + r[0] * x1);
                break;
            case GAUSS: {
                double xp = x0, yp = gauss(r, x0);
                for (int i = 1; i <= 100; i++) {
                    double x = x0 + (x1 - x0) * i / 100, y = gauss(r, x);
                    line(g2, c, xaxis, yaxis, xp, yp, x, y);
                    xp = x;
                    yp = y;
                }
                break;
            }
            default:
                break;
        }
    }

    private static double gauss(double[] r, double x) {
        return r[3] + r[0] * Math.exp(-(x - r[1]) * (x - r[1]) / (2 * r[2] * r[2]));
    }

    private static void line(Graphics2D g, DOOCSDataContainer c, CyvoTecAxis xa, CyvoTecAxis ya, double x0, double y0, double x1, double y1) {
        Point2D a = c.tr.transform(new Point2D.Double(xa.isLog ? Math.log10(x0) : x0, ya.isLog ? Math.log10(y0) : y0), null);
        Point2D b = c.tr.transform(new Point2D.Double(xa.isLog ? Math.log10(x1) : x1, ya.isLog ? Math.log10(y1) : y1), null);
        g.drawLine((int) a.getX(), (int) a.getY(), (int) b.getX(), (int) b.getY());
    }
}
