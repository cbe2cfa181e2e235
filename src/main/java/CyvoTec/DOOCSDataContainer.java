/*
 * The data of one plot channel and everything done with it: reading the address (once and by a
 * monitor whose replies come to dataCallback), units and scaling from the server, autoscale,
 * drawing through the plot's transform, tool tips, the nearest point for the cursor, math over a
 * selection, the low-pass filter, and writing the data as text. This base class serves a scalar:
 * its one value is drawn as a dashed line across the plot. The subclasses hold spectra, XY
 * points, histories and the derived curves.
 */
package CyvoTec;

import CyvoTec.utils.msTimeRange;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dUSTR;

public class DOOCSDataContainer implements EqCallback {

    public DOOCSChannel channel;
    /** Scratch points for the transform: data (pt_s) to pixel (pt). */
    public Point2D pt = new Point2D.Double();
    public Point2D pt_s = new Point2D.Double();
    /** Data to pixel transform, set by setTransform from the plot's transform. */
    public AffineTransform tr = new AffineTransform();
    public float[] dataArray = new float[1];
    /** Number of valid values in dataArray (base and history). */
    protected int dataLen = 0;
    /** x of each value when the data brings its own (files, derived curves); else null. */
    protected double[] xArray;
    public EqAdr ea = new EqAdr();
    /** Request (ed) and reply (data) of the reads and the monitor. */
    public EqData ed = new EqData();
    public EqData data = new EqData();
    public EqCall eq = new EqCall();
    public int eaId = 0;
    public String errorMsg = "", descriptionMsg = "", eguText = "", mathResult = null;
    public boolean hasData = false, hasNewData = false, wasCleared = false;
    public long updateCounter = 0;
    /** Low-pass state per sample: three filter stages and a flag "started". */
    public float[][] filter_chain;
    public long lastRedraw = 0;
    /** Range of this channel before normalising (normalized plots). */
    public double normalizedYmin = 0, normalizedYmax = 1;
    /** Results of the last math function, for the legend and for tests. */
    public double[] mathValues;

    public DOOCSDataContainer(DOOCSChannel ch) {
        channel = ch;
    }

    // ---------- life cycle ----------

    /** Sets the address and reads the units once. */
    protected void init() {
        if (channel.doocsAdr != null && channel.doocsAdr.startsWith("file:")) {
            if (this instanceof DOOCSDataContainerXY) {
                feedXYFiles();
            } else {
                loadFile(new java.io.File(channel.doocsAdr.substring(5)));
            }
            return;
        }
        descriptionMsg = facDev2Desc(channel.doocsAdr);
        ea.adr(channel.doocsAdr);
        if (channel.doocsReadEGU && channel.plot.doocsRunMode && ea.isValidFullAdr()) {
            readEGU(new EqAdr(channel.doocsAdr + ".EGU"));
        }
    }

    /** Starts the monitor of the address; replies come to dataCallback with user data 1. */
    void startMonitoring() {
        init();
        if (ea.isValidFullAdr() && channel.plot.doocsRunMode) {
            data.init();
            ed.init();
            eq.clear_monitor(eaId);
            eaId = eq.get_monitor(ea, ed, data, 3, channel.plot.doocsUpdateTime, this, 1);
        }
    }

    void cancel() {
        eq.clear_monitor(eaId);
        eaId = 0;
    }

    void remove() {
        cancel();
    }

    public void refresh() {
        cancel();
        startMonitoring();
    }

    public void plotWasCleared() {
        wasCleared = true;
    }

    public void recalc() {
        resetFilter();
    }

    /** A reference curve's source changed; only derived containers act on it. */
    public void refWasUpdated(boolean amount, msTimeRange range) {
    }

    /** Returns whether new data came since the last call. */
    public boolean update() {
        synchronized (channel.plot.SyncLock) {
            boolean flag = hasNewData;
            hasNewData = false;
            return flag;
        }
    }

    public void printDebugInfo() {
        System.out.println(getClass().getSimpleName() + " " + channel.doocsAdr + " hasData=" + hasData + " n=" + getDataLength()
                + " err=" + errorMsg + " updates=" + updateCounter);
    }

    @Override
    public void dataCallback(EqData dataOut, Object userData) {
        if (dataOut == null) {
            return;
        }
        synchronized (channel.plot.SyncLock) {
            if (dataOut.error() != 0) {
                errorMsg = dataOut.get_string();
                hasData = false;
            } else {
                errorMsg = "";
                dataArray[0] = dataOut.get_float(0);
                dataLen = 1;
                evaluateFilter();
                hasData = true;
            }
            hasNewData = hasData;
            updateCounter++;
        }
        channel.plot.scheduleRepaint();
    }

    // ---------- units ----------

    /**
     * Reads the unit property eaa (".EGU": a USTR with log flag, range and unit text) and names
     * the channel after the property. The text
     * becomes "[unit]"; with the y axis' scale taken from the server, the first channel's range
     * and log flag set the y axis.
     */
    public void readEGU(EqAdr eaa) {
        if (!channel.doocsReadEGU) {
            return;
        }
        String prop = eaa.toString();
        descriptionMsg = facDev2Desc(prop.endsWith(".EGU") ? prop.substring(0, prop.length() - 4) : prop);
        EqData out = new EqData();
        eq.get(eaa, new EqData(), out);
        if (out.error() != 0) {
            eguText = "";
            return;
        }
        String s = out.get_string_arg().trim();
        eguText = s.isEmpty() ? "" : "[" + s + "]";
        dUSTR ustr = out.get_ustr(0);
        CyvoTecAxis y = channel.plot.cyvoTecAxisY;
        boolean first = channel.plot.doocsAdrList.channels.indexOf(channel) == 0;
        if (ustr != null && y.isScaleFromServer && first && channel.plot.isInInit() && !channel.plot.isNormalized) {
            y.setIsLog(ustr.i1_data == 1);
            if (ustr.f1_data == 0 && ustr.f2_data == 0) {
                y.setAutoScale(true);
            } else {
                y.setAutoScale(false);
                y.setActMinMax(ustr.f1_data, ustr.f2_data);
            }
        }
    }

    public String getEguText() {
        return eguText;
    }

    public String getXEguText() {
        return "";
    }

    public String getXDescText() {
        return "";
    }

    /** "FAC/DEV/LOC/PROP" without the facility, as a first description. */
    public String facDev2Desc(String adr) {
        if (adr == null) {
            return "";
        }
        int i = adr.indexOf('/');
        return i > 0 && adr.indexOf('/', i + 1) > 0 ? adr.substring(i + 1) : adr;
    }

    // ---------- texts ----------

    public String getStatusMsg(int idx) {
        if (errorMsg != null && errorMsg.length() > 0) {
            return errorMsg + " in " + channel.doocsAdr;
        }
        return descriptionMsg;
    }

    public String getLegendMsg() {
        String egu = getEguText();
        return getStatusMsg(0) + (egu == null || egu.isEmpty() ? "" : " " + egu);
    }

    public String getStatistics() {
        return "";
    }

    /** HTML tool tip for the point (dataX, dataY) in axis units (log10 on a log axis). */
    public String getToolTipText(double dataX, double dataY, double sigmaY, String adrString, String yExtra, Color fg) {
        CyvoTecAxis xa = channel.plot.cyvoTecAxisX, ya = channel.plot.cyvoTecAxisY;
        double x = xa.isLog ? Math.pow(10, dataX) : dataX;
        double y = ya.isLog ? Math.pow(10, dataY) : dataY;
        String tfg = String.format("style='color:#%06X;'", fg.getRGB() & 0xFFFFFF);
        String tcol = String.format("<span style='color:#%06X;'>&#9679;&nbsp;</span>", channel.lineColor.getRGB() & 0xFFFFFF);
        String xs = xa.isTime ? CyvoTecSelection.timeToString(x) : String.format(Locale.ENGLISH, "%g", x);
        String sig = sigmaY != 0 ? String.format(Locale.ENGLISH, " &plusmn;%g", sigmaY) : "";
        if (channel.plot.crossDP.isCrossVisible()) {
            return String.format(Locale.ENGLISH, "<html><div %s>%s &Delta;X=%g &nbsp;<br/>%s &Delta;Y=%g %s &nbsp;<br/> %s : %s &nbsp;</div></html>",
                    tfg, tcol, x - channel.plot.crossDP.getDataX(), tcol, y - channel.plot.crossDP.getDataY(), eguText, yExtra, adrString);
        }
        return String.format(Locale.ENGLISH, "<html><div %s>%s X=%s &nbsp;<br/>%s Y=%g%s %s &nbsp;<br/> %s : %s &nbsp;</div></html>",
                tfg, tcol, xs, tcol, y, sig, eguText, yExtra, adrString);
    }

    public String getLocationAdr(int idx) {
        return channel.doocsAdr;
    }

    // ---------- data access ----------

    public void setResolution(int res) {
    }

    public float[] getSelectedData() {
        return dataArray;
    }

    public int getDataLength() {
        return dataLen;
    }

    public double getDataInc() {
        return 1.0;
    }

    public double getDataOffset() {
        return 0.0;
    }

    public double getYData(int idx) {
        return idx >= 0 && idx < getDataLength() && idx < dataArray.length ? dataArray[idx] : 0.0;
    }

    public double getSigmaData(int idx) {
        return 0.0;
    }

    public double getXData(int idx) {
        if (xArray != null) {
            return idx >= 0 && idx < dataLen ? xArray[idx] : 0.0;
        }
        return getDataOffset() + idx * getDataInc();
    }

    /** Takes n points as this container's data. */
    protected void setPoints(double[] x, double[] y, int n) {
        synchronized (channel.plot.SyncLock) {
            xArray = java.util.Arrays.copyOf(x, n);
            dataArray = new float[Math.max(1, n)];
            for (int i = 0; i < n; i++) {
                dataArray[i] = (float) y[i];
            }
            dataLen = n;
            hasData = n > 0;
            hasNewData = true;
            updateCounter++;
        }
        channel.plot.scheduleRepaint();
    }

    /**
     * Reads the first data block of a text file as "Show as text..." writes it: a header line
     * "# ADDRESS  TYPE  time", an optional "# xStart xInc START INC", then one point a line as
     * "x y", "x: y" or only y (x then counts from START by INC). A second header ends the block.
     * Returns {x, y}; type[0] gets the type name of the header.
     */
    public static double[][] readText(java.io.File f, String[] type) throws IOException {
        java.util.List<String> lines = java.nio.file.Files.readAllLines(f.toPath());
        double start = 0, inc = 1;
        double[] x = new double[lines.size()], y = new double[lines.size()];
        int n = 0;
        boolean header = false;
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty()) {
                continue;
            }
            String[] w = t.replace(":", " ").split("\\s+");
            if (t.startsWith("#")) {
                if (t.startsWith("# xStart xInc") && w.length >= 5) {
                    start = Double.parseDouble(w[3]);
                    inc = Double.parseDouble(w[4]);
                } else if (w.length >= 3 && w[2].startsWith("DATA_")) {
                    if (header && n > 0) {
                        break;
                    }
                    header = true;
                    if (type != null) {
                        type[0] = w[2];
                    }
                }
                continue;
            }
            try {
                if (w.length >= 2) {
                    x[n] = Double.parseDouble(w[0]);
                    y[n] = Double.parseDouble(w[1]);
                } else {
                    x[n] = start + n * inc;
                    y[n] = Double.parseDouble(w[0]);
                }
                n++;
            } catch (NumberFormatException e) {
                // a text line is no point
            }
        }
        return new double[][]{java.util.Arrays.copyOf(x, n), java.util.Arrays.copyOf(y, n)};
    }

    /**
     * Hands an XY container its files as monitor replies: one file of "x y" lines, or (with a
     * second "file:" address) the x values from the first file and the y values from the second.
     */
    private void feedXYFiles() {
        try {
            double[][] a = readText(new java.io.File(channel.doocsAdr.substring(5)), null);
            String second = channel.doocsSecondAdr;
            boolean two = second != null && second.startsWith("file:");
            ((DOOCSDataContainerXY) this).hasYchannel = two;
            descriptionMsg = new java.io.File(channel.doocsAdr.substring(5)).getName();
            if (two) {
                dataCallback(values(a[1]), 1);
                dataCallback(values(readText(new java.io.File(second.substring(5)), null)[1]), 2);
            } else {
                EqData d = new EqData();
                d.allocate_array(102, a[0].length, 0);
                for (int i = 0; i < a[0].length; i++) {
                    d.set((float) a[0][i], (float) a[1][i], i);
                }
                dataCallback(d, 1);
            }
        } catch (IOException | RuntimeException e) {
            errorMsg = "read file error: " + e.getMessage();
        }
    }

    private static EqData values(double[] v) {
        EqData d = new EqData();
        d.allocate_array(100, v.length, 0);
        for (int i = 0; i < v.length; i++) {
            d.set((float) v[i], i);
        }
        return d;
    }

    /** Loads the file named by a "file:" address as this container's data. */
    protected boolean loadFile(java.io.File f) {
        try {
            double[][] d = readText(f, null);
            descriptionMsg = f.getName();
            errorMsg = d[0].length == 0 ? "no data in " + f.getName() : "";
            setPoints(d[0], d[1], d[0].length);
            return d[0].length > 0;
        } catch (IOException | RuntimeException e) {
            errorMsg = "read file error: " + e.getMessage();
            hasData = false;
            return false;
        }
    }

    /** y at the sample nearest to x. */
    public double getYofT(double x) {
        int i = getIndexOfT(x);
        return i < 0 ? 0.0 : getYData(i);
    }

    /** Index of the sample nearest to x, -1 without data. */
    public int getIndexOfT(double x) {
        int n = getDataLength(), best = -1;
        double d = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double e = Math.abs(getXData(i) - x);
            if (e < d) {
                d = e;
                best = i;
            }
        }
        return best;
    }

    public boolean hasValidData() {
        return hasData;
    }

    // ---------- autoscale ----------

    public void autoScaleX(CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        if (getDataLength() < 2 && !(this instanceof DOOCSDataContainerHist)) {
            return; // a scalar is drawn across any x range
        }
        for (int i = 0; i < getDataLength(); i++) {
            double x = getXData(i);
            if (!Double.isNaN(x) && !(xaxis.isLog && x <= 0)) {
                xaxis.autoMin = Math.min(xaxis.autoMin, x);
                xaxis.autoMax = Math.max(xaxis.autoMax, x);
            }
        }
    }

    /** Widens the y auto range by the samples that lie in the shown x range. */
    public void autoScaleY(CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        int n = getDataLength();
        for (int i = 0; i < n; i++) {
            double x = getXData(i), y = getYData(i), d = Math.abs(getSigmaData(i));
            if (n > 1 && (x < xaxis.actMin || x > xaxis.actMax)) {
                continue;
            }
            if (Double.isNaN(y) || (yaxis.isLog && y - d <= 0)) {
                continue;
            }
            yaxis.autoMin = Math.min(yaxis.autoMin, y - d);
            yaxis.autoMax = Math.max(yaxis.autoMax, y + d);
        }
    }

    // ---------- filter ----------

    /** Starts the low-pass anew at the next reading. */
    public void resetFilter() {
        if (filter_chain != null) {
            for (float[] f : filter_chain) {
                f[3] = 0;
            }
        }
    }

    /**
     * With the LowPass math function, smooths each sample over successive readings by three
     * first-order stages in a row (a third-order low pass with no overshoot on a step).
     */
    public void evaluateFilter() {
        if (channel.getMathType() != CyvoTecSelection.MathType.LowPass) {
            return;
        }
        int n = Math.min(getDataLength(), dataArray.length);
        if (filter_chain == null || filter_chain.length < n) {
            filter_chain = new float[n][4];
        }
        final float k = 0.5f;
        for (int j = 0; j < n; j++) {
            float[] f = filter_chain[j];
            float x = dataArray[j];
            if (f[3] == 0) {
                f[0] = f[1] = f[2] = x;
                f[3] = 1;
            } else {
                f[0] += k * (x - f[0]);
                f[1] += k * (f[0] - f[1]);
                f[2] += k * (f[1] - f[2]);
            }
            dataArray[j] = f[2];
        }
    }

    // ---------- drawing ----------

    /**
     * Takes the plot's data-to-pixel transform; with offset the pixels are those of the plot,
     * without they are those of the data area (where the channels draw).
     */
    public void setTransform(boolean offset) {
        tr = new AffineTransform(channel.plot.doocsAdrList.transformer);
        if (channel.plot.isNormalized && normalizedYmax > normalizedYmin) {
            double d = normalizedYmax - normalizedYmin;
            tr.concatenate(new AffineTransform(1, 0, 0, 1 / d, 0, -normalizedYmin / d));
        }
        if (offset) {
            tr.preConcatenate(AffineTransform.getTranslateInstance(channel.plot.cyvoTecAxisX.p0X, channel.plot.cyvoTecAxisY.p0Y));
        }
    }

    public void paintComponent(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        synchronized (channel.plot.SyncLock) {
            setTransform(false);
            drawData(g, xaxis, yaxis, channel.lineColor);
        }
    }

    /** Computes the math function over the selection (again when doRecalc) and draws its curve. */
    public void paintMathFct(Graphics g, CyvoTecMath fct, CyvoTecSelection sel, CyvoTecAxis xaxis, CyvoTecAxis yaxis, boolean doRecalc) {
        if (fct == null) {
            return;
        }
        synchronized (channel.plot.SyncLock) {
            if (doRecalc || mathResult == null) {
                mathResult = fct.calc(this, sel);
            }
            fct.paint(g, this, xaxis, yaxis);
        }
    }

    /** Draws the samples in the channel's style; a single value as a dashed line across. */
    protected void drawData(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis, Color col) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setStroke(channel.strokeSize);
        int n = getDataLength();
        if (!hasData || n == 0) {
            return;
        }
        CyvoTecDataPoint dp = new CyvoTecDataPoint(g, xaxis, yaxis, channel, col, tr, n);
        dp.setBarBase(yaxis.isLog ? Math.log10(yaxis.actMin) : 0.0);
        if (n == 1 && !(this instanceof DOOCSDataContainerHist)) {
            dp.drawDashed(xaxis.actMin, getYData(0), xaxis.actMax, getYData(0), 0, 0, 0, false, false);
            return;
        }
        double xp = getXData(0), yp = getYData(0);
        dp.draw(xp, yp, xp, yp, getStatus(0), getSigmaData(0), 0, true, channel.lineStyle, channel.marks);
        for (int i = 1; i < n; i++) {
            double x = getXData(i), y = getYData(i);
            dp.draw(xp, yp, x, y, getStatus(i), getSigmaData(i), 0, false, channel.lineStyle, channel.marks);
            xp = x;
            yp = y;
        }
        dp.drawRemaining();
    }

    /** Status word of sample i (0 = fine); histories keep one per sample. */
    public int getStatus(int idx) {
        return 0;
    }

    /**
     * Draws from pixel (x2,y2) (previous) to (x1,y1) (this point) in the channel's line style,
     * with its mark at (x1,y1); y0 is the pixel row of the bar and fill base.
     */
    protected void drawDataPoint(Graphics2D g, int x1, int y1, int x2, int y2, int y0, boolean first, boolean b1, boolean b2) {
        Color c = g.getColor();
        if (!first) {
            switch (channel.lineStyle) {
                case NoLine:
                    break;
                case StepLine:
                case StepLineFilled:
                    g.drawLine(x2, y2, x1, y2);
                    g.drawLine(x1, y2, x1, y1);
                    break;
                case LineFilled:
                    g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 90));
                    g.fillPolygon(new int[]{x2, x1, x1, x2}, new int[]{y2, y1, y0, y0}, 4);
                    g.setColor(c);
                    g.drawLine(x2, y2, x1, y1);
                    break;
                case Bar:
                case BarFilled:
                case VarBar:
                    break;
                default:
                    g.drawLine(x2, y2, x1, y1);
                    break;
            }
        }
        switch (channel.lineStyle) {
            case Bar:
            case BarFilled:
            case VarBar:
                g.drawLine(x1, y0, x1, y1);
                break;
            default:
                break;
        }
        int r = 3;
        switch (channel.marks) {
            case Dot: g.fillOval(x1 - 2, y1 - 2, 4, 4); break;
            case Cross: g.drawLine(x1 - r, y1, x1 + r, y1); g.drawLine(x1, y1 - r, x1, y1 + r); break;
            case CrossSmall: g.drawLine(x1 - 2, y1, x1 + 2, y1); g.drawLine(x1, y1 - 2, x1, y1 + 2); break;
            case Square: g.drawRect(x1 - r, y1 - r, 2 * r, 2 * r); break;
            case Cross45: g.drawLine(x1 - r, y1 - r, x1 + r, y1 + r); g.drawLine(x1 - r, y1 + r, x1 + r, y1 - r); break;
            case Circle: g.drawOval(x1 - r, y1 - r, 2 * r, 2 * r); break;
            case Triangle: g.drawPolygon(new int[]{x1 - r, x1 + r, x1}, new int[]{y1 + r, y1 + r, y1 - r}, 3); break;
            case Diamond: g.drawPolygon(new int[]{x1 - r, x1, x1 + r, x1}, new int[]{y1, y1 - r, y1, y1 + r}, 4); break;
            default: break;
        }
    }

    /** Offers each shown sample to dp, in plot pixels. */
    public void findClosestDataPoint(DOOCSFindDataPoint dp, CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        synchronized (channel.plot.SyncLock) {
            setTransform(true);
            if (!hasData) {
                return;
            }
            for (int i = 0; i < getDataLength(); i++) {
                double x = getXData(i), y = getYData(i);
                if (getDataLength() == 1 && !(this instanceof DOOCSDataContainerHist)) {
                    x = (xaxis.actMin + xaxis.actMax) / 2;
                }
                // a normalised plot's y axis runs over the normalised values, which the transform makes
                double yShown = channel.plot.isNormalized && normalizedYmax > normalizedYmin
                        ? (y - normalizedYmin) / (normalizedYmax - normalizedYmin) : y;
                if (x < xaxis.actMin || x > xaxis.actMax || yShown < yaxis.actMin || yShown > yaxis.actMax) {
                    continue;
                }
                double tx = xaxis.isLog ? Math.log10(x) : x, ty = yaxis.isLog ? Math.log10(y) : y;
                pt_s.setLocation(tx, ty);
                tr.transform(pt_s, pt);
                dp.find((int) pt.getX(), (int) pt.getY(), tx, ty, getSigmaData(i), getLocationAdr(i), getStatusMsg(i), channel, "");
            }
        }
    }

    // ---------- text output ----------

    /** Writes the data to a file as print(PrintStream) does. */
    public void print(String fileName) {
        try (PrintStream ps = new PrintStream(new FileOutputStream(fileName))) {
            print(ps);
        } catch (IOException e) {
            System.err.println("DOOCSDataContainer.print: " + e);
        }
    }

    /** A header line and then "x y" for each sample in the shown x range. */
    public void print(PrintStream stream) {
        synchronized (channel.plot.SyncLock) {
            stream.println(data.getHeaderString(channel.doocsAdr));
            CyvoTecAxis xa = channel.plot.cyvoTecAxisX;
            for (int i = 0; i < getDataLength(); i++) {
                double x = getXData(i);
                if (getDataLength() == 1 || (x >= xa.actMin && x <= xa.actMax)) {
                    stream.println(x + " " + getYData(i));
                }
            }
        }
        if (mathResult != null && mathResult.length() > 2) {
            stream.println("#Math result = " + mathResult);
        }
        stream.flush();
    }
}
