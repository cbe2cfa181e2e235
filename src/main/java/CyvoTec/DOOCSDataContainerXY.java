/*
 * Caches one plot channel's points as parallel float arrays of X and Y values, filled from DOOCS
 * monitor callbacks. The points come either from one address whose elements are (x, y) pairs or
 * from two addresses that deliver one axis each. startMonitoring must run first: it registers the
 * monitors and decides which mode dataCallback uses. The callbacks write the arrays under
 * channel.plot.SyncLock, which findClosestDataPoint and print also take. Autoscaling, hit-testing,
 * drawing, tooltips and printing then read the same arrays, limited by getDataLength().
 */
package CyvoTec;

import JalveZo.DOOCSParameter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dUSTR;

/**
 * Units from readEGU and error texts are kept separately for the X address (the *2 fields) and for
 * the Y address (the inherited fields), so each axis can be labelled and reported on its own.
 */
public class DOOCSDataContainerXY extends DOOCSDataContainer {

    // Data
    private float[] dataX;
    /**
     * Point caches that only ever grow; arrayLength holds their capacity, which can exceed the
     * number of valid points.
     */
    private float[] dataY;
    private float[] sigmaArray;
    /**
     * Upper bound on points read per update: 65536 * 96 = 6,291,456.
     */
    int maxLength = 65536 * 96;
    int defaultLength = 2048;
    /**
     * Tracked separately because in two-address mode each callback fills only one axis;
     * getDataLength() uses the smaller of the two.
     */
    private int dataLengthX = 0, dataLengthY = 0;
    private int arrayLength = 0;
    /**
     * Set in startMonitoring when a second address exists; it makes dataCallback fill only one
     * array per callback.
     */
    public boolean hasYchannel = false;
    protected boolean setRequestRange = true;
    protected int resolutionReq = 1;
    protected int resolutionResult = 1;
    protected int resolutionDraw = 1;
    /**
     * The unit structure seen at the last XEGU read; readEGU compares it by reference to decide
     * whether to apply the server's X scaling again.
     */
    protected dUSTR xeguUstr = null;
    protected EqAdr ea2;
    protected EqData data2;
    /**
     * Monitor handle for the second address, cleared in cancel() and before re-registering.
     */
    protected int ea2Id = 0;
    // Miscellaneous
    public String eguText2 = "";
    public String errorMsg2 = "";
    public String descriptionMsg2 = "";

    /**
     * Creates a new instance of DOOCSDataContainerXY
     */
    public DOOCSDataContainerXY(DOOCSChannel ch) {
        super(ch);
        dataX = new float[defaultLength];
        dataY = new float[defaultLength];
        arrayLength = defaultLength;
    }

    /**
     * Update Data for this Channel
     */
    @Override
    public void dataCallback(EqData dataOut, Object userData) {

        // The lock keeps drawing and cursor lookup from seeing arrays half overwritten by this
        // callback.
        synchronized (channel.plot.SyncLock) {
            // In persistence mode the previous trace is erased by redrawing it in the clear
            // colour; this must happen before the arrays are overwritten, or the old points are
            // lost.
            if (channel.isVisible && channel.plot.getPersistanceMode() && channel.plot.getOffscreenGraphics() != null) {
                // if the channel is visible and we are in persistant mode,
                // draw the old data in clear mode
                setTransform(false);
                drawData(channel.plot.getOffscreenGraphics(), channel.plot.cyvoTecAxisX, channel.plot.cyvoTecAxisY, channel.plot.clearColor);
            }

            try {
                int i = dataOut.error();
                if (i != 0) {
                    // userData is the Integer tag passed to get_monitor: 1 for the X or single
                    // address, 2 for the second address, so bit 2 selects which error field to
                    // set.
                    if ((((Integer) userData).intValue() & 2) == 0) {
                        // Code 124 is reported as stale data; the redraw at the end of this
                        // callback also skips drawing for it.
                        if (i == 124) {
                            errorMsg = "stale data";
                        } else {
                            errorMsg = dataOut.get_string();
                        }
                        hasData = false;
                        // For these codes the address object is reset from channel.doocsAdr and
                        // the data buffer is reinitialised.
                        if (i == 73
                                || i == 45
                                || i == 2
                                || i == 38) {
                            setRequestRange = false; //don't ask hist server
                            ea.adr(channel.doocsAdr);
                            data.init();
                        }
                    } else {

                        if (i == 124) {
                            errorMsg2 = "stale data";
                        } else {
                            errorMsg2 = dataOut.get_string();
                        }
                        hasData = false;
                        if (i == 73
                                || i == 45
                                || i == 2
                                || i == 38) {
                            ea2.adr(channel.doocsSecondAdr);
                            data2.init();
                        }
                    }
                } else {
                    int len = dataOut.array_length();
                    // A zero array length with a non-zero type is read as a single scalar point.
                    if (len == 0 && dataOut.type() != 0) {
                        len = 1; //scalar case
                    }
                    // Longer arrays are truncated: with 7,000,000 elements, only the first
                    // 6,291,456 are read.
                    if (len > maxLength) {
                        len = maxLength;
                    }
                    // The caches are reallocated only to grow; a shorter update reuses them, and
                    // the length fields stop reads at the new count. For example, after 4096
                    // points a 100-point update keeps the capacity at 4096.
                    if (arrayLength < len) {
                        dataX = Arrays.copyOf(dataX, len);
                        dataY = Arrays.copyOf(dataY, len);
                        arrayLength = len;
                    }
                    // The sigma array is resized to exactly len whenever its length differs, except by
                    // an X callback in two-address mode, which leaves the Y sigma alone.
                    if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma
                            && (!hasYchannel || (((Integer) userData).intValue() & 2) != 0)
                            && (sigmaArray == null || sigmaArray.length != len)) {
                        sigmaArray = new float[len];
                    }
                    hasData = true;
                    // clear error message
                    if ((((Integer) userData).intValue() & 2) == 0) {
                        errorMsg = "";
                    } else {
                        errorMsg2 = "";
                    }
                    try {
                        // In two-address mode an X callback fills only dataX. A Y callback fills
                        // dataY and, for YWithSigma, takes the value from column 0 and sigma from
                        // column 1.
                        if (hasYchannel) {
                            if ((((Integer) userData).intValue() & 2) == 0) {
                                for (int j = 0; j < len; j++) {
                                    dataX[j] = dataOut.get_float(j);
                                }
                                dataLengthX = len;
                            } else {

                                for (int j = 0; j < len; j++) {
                                    if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma) {
                                        dataY[j] = dataOut.get_float_2D(j, 0);
                                        sigmaArray[j] = dataOut.get_float_2D(j, 1);
                                    } else {
                                        dataY[j] = dataOut.get_float(j);
                                    }
                                }
                                dataLengthY = len;
                            }
                        } else {
                            // In single-address mode each element j carries x in column 0 and y in
                            // column 1.
                            for (int j = 0; j < len; j++) {
                                // copy to cache arrays
                                dataX[j] = dataOut.get_float_2D(j, 0); // channel index, scalar index
                                dataY[j] = dataOut.get_float_2D(j, 1);
                            }
                            dataLengthX = len;
                            dataLengthY = len;
                        }

                    } catch (Exception e) {
                        hasData = false;
                        if ((((Integer) userData).intValue() & 2) == 0) {
                            errorMsg = "Can't read X: " + e.getMessage();
                        } else {
                            errorMsg2 = "Can't read Y: " + e.getMessage();
                        }
                    }
                }
            } catch (Exception e) {
                if ((((Integer) userData).intValue() & 2) == 0) {
                    errorMsg = "Read ERROR!" + e.toString();
                } else {
                    errorMsg2 = "Read ERROR!" + e.toString();
                }
                hasData = false;
            }
            // update() reports this flag to the plot.
            hasNewData = hasData;
            updateCounter++;
            // After the update the new trace is drawn into the offscreen image in the channel
            // colour, and a repaint is scheduled.
            if (channel.isVisible && channel.plot.getPersistanceMode() && channel.plot.getOffscreenGraphics() != null) {
                setTransform(false);
                // unless the data is stale, draw the new data in the configured color
                if (dataOut.error() != 124) {
                    drawData(channel.plot.getOffscreenGraphics(), channel.plot.cyvoTecAxisX, channel.plot.cyvoTecAxisY, channel.lineColor);
                }
                // Repaint it
                channel.plot.scheduleRepaint();
            }
        }
    }

    @Override
    public boolean update() {
        return hasNewData;
    }

    @Override
    void cancel() {
        // Besides the inherited cleanup, this stops the second monitor, frees its buffer and
        // resets lastRedraw to 0.
        super.cancel();
        if (channel.doocsSecondAdr != null) {
            eq.clear_monitor(ea2Id);
        }
        if (data2 != null) {
            data2.free();
        }
        lastRedraw = 0;
    }

    @Override
    void startMonitoring() {
        // Order matters: init() runs first, monitors are registered only for a valid address and
        // only in run mode, and the X monitor is tagged 1 and the Y monitor 2 for dataCallback.
        init();
        if (ea.isValidFullAdr()) {
            data.init();
            if (channel.plot.doocsRunMode) {
                ed.init();
                // The monitor under the previous id is released before a new one is requested.
                eq.clear_monitor(eaId);
                eaId = eq.get_monitor(ea, ed, data, 3, channel.plot.doocsUpdateTime, this, Integer.valueOf(1));
                if (channel.doocsSecondAdr != null) {
                    hasYchannel = true;
                    // ea2 and data2 are created once and reused when monitoring restarts.
                    if (ea2 == null) {
                        ea2 = new EqAdr(channel.doocsSecondAdr);
                    }
                    if (data2 == null) {
                        data2 = new EqData();
                    }
                    ed.init();
                    data2.init();
                    eq.clear_monitor(ea2Id);
                    ea2Id = eq.get_monitor(ea2, ed, data2, 3, channel.plot.doocsUpdateTime, this, Integer.valueOf(2));
                }
            }
        }
    }

    /**
     * If data description/unit/scaling is not set by the plot, ask for
     * it from the server
     **/
    @Override
    public void readEGU(EqAdr ea) {
        // With a second address, the first read fills description and unit for X. These are copied
        // to the X axis label and the *2 fields, then the second read on the second address's EGU
        // property overwrites the inherited fields with the Y values.
        super.readEGU(ea); // read X from super, second time - X and Y
        if (channel.doocsSecondAdr != null) {
            channel.plot.cyvoTecAxisX.eguText = getEguText();
            descriptionMsg2 = descriptionMsg;
            eguText2 = getEguText();
            EqAdr eaTmp = new EqAdr();
            eaTmp.adr(channel.doocsSecondAdr + ".EGU");
            super.readEGU(eaTmp);
        }
        // The unit text is trimmed and bracketed, so " mm " becomes "[mm]"; on an error status or
        // an exception the X label is set empty.
        if (channel.doocsReadEGU) { // allows to read eng units for X lin/log autoscaling
            String xeguText;
            EqAdr eaa = new EqAdr(channel.doocsAdr + ".XEGU");
            try {
                data.init();
                eq.get(eaa, ed, data);
                if (data.error() == 0) {
                    xeguText = "[" + data.get_string_arg().trim() + "]";
                    dUSTR ustr = data.get_ustr(0);
                    // Server scaling is applied only when the X axis takes its scale from the
                    // server, and then only during plot init or when the returned unit structure
                    // is a different object from the last one.
                    if (channel.plot.cyvoTecAxisX.isScaleFromServer
                            && (channel.plot.isInInit() || ustr != xeguUstr)) {
                        if (ustr != null) { // for workaround when ustr is null
                            int i = ustr.i1_data;
                            // A value of 1 selects a logarithmic axis and turns the grid on; any
                            // other value selects a linear axis and leaves the grid setting alone.
                            if (i == 1) {
                                channel.plot.cyvoTecAxisX.setIsLog(true);
                            } else {
                                channel.plot.cyvoTecAxisX.setIsLog(false);
                            }
                            if (i == 1) {
                                channel.plot.cyvoTecAxisX.setHasGrid(true);
                            }
                            double f1 = ustr.f1_data;
                            double f2 = ustr.f2_data;
                            // Both bounds zero means autoscale; otherwise f1..f2 becomes the fixed
                            // range, for example 0 and 10 give 0..10.
                            if (f1 == 0 && f2 == 0) {
                                channel.plot.cyvoTecAxisX.setAutoScale(true);
                            } else {
                                channel.plot.cyvoTecAxisX.setAutoScale(false);
                                channel.plot.cyvoTecAxisX.setActMinMax(f1, f2);
                            }
                        }
                    }
                    // Remembered even when scaling was not applied, so the next read compares
                    // against it.
                    xeguUstr = ustr;
                } else {
                    xeguText = "";
                    xeguUstr = null;//for workaround no ustr
                }
            } catch (Exception e) {
                xeguText = "";
            }
            channel.plot.cyvoTecAxisX.eguText = xeguText;
        }
    }

    /**
     * Get the minimum and maximum X values for this channel
     *
     * @param xaxis The x-axis data object
     * @param yaxis The y-axis data object
     */
    @Override
    public void autoScaleX(CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        // Walk through the data and find minimum/maximum values
        for (int i = 0; i < getDataLength(); i++) {
            // The loop only widens the existing autoMin/autoMax, so the caller must reset them
            // first; several channels can then share one range.
            double x = dataX[i];
            if (x > xaxis.autoMax) {
                xaxis.autoMax = x;
            }
            if (x < xaxis.autoMin) {
                xaxis.autoMin = x;
            }
        }
    }

    /**
     * Get the minimum and maximum Y values for this channel
     *
     * @param xaxis The x-axis data object
     * @param yaxis The y-axis data object
     */
    @Override
    public void autoScaleY(CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        double d = 0.0;

        // Walk through the data and find minimum/maximum values
        for (int i = 0; i < getDataLength(); i++) {
            double y = dataY[i];
            // On a log axis, non-positive values are skipped because they have no logarithm.
            if (y <= 0 && yaxis.isLog) {
                continue;
            }
            // The range is widened by the absolute sigma: y = 3 with sigma -0.5 covers 2.5..3.5.
            if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma) {
                d = Math.abs(sigmaArray[i]);
            }
            // On a log axis a point is also skipped when its lower error bar reaches zero, such as
            // y = 0.5 with sigma 1.
            if (yaxis.isLog && (y - d) <= 0) {
                continue;
            }

            if ((y + d) > yaxis.autoMax) {
                yaxis.autoMax = y + d;
            }
            if ((y - d) < yaxis.autoMin) {
                yaxis.autoMin = y - d;
            }
        }
    }

    @Override
    public double getXData(int idx) {
        // Out-of-range indices return 0 instead of throwing.
        if ((idx < getDataLength()) && (idx >= 0)) {
            return (dataX[idx]);
        } else {
            return (0);
        }
    }

    @Override
    public double getYData(int idx) {
        if ((idx < getDataLength()) && (idx >= 0)) {
            return (dataY[idx]);
        } else {
            return (0);
        }
    }

    /**
     * Get the number of points in the container
     */
    @Override
    public int getDataLength() {
        // With 100 X values and 80 Y values, only 80 points are valid.
        return (dataLengthX < dataLengthY) ? dataLengthX : dataLengthY;
    }

    @Override
    public String getStatusMsg(int idx) {
        // Errors take precedence over descriptions, and an X error over a Y error; idx is ignored.
        // Without errors and with two addresses, the Y description comes first and the X one
        // follows "X=".
        if (errorMsg != null && errorMsg.length() > 0) {
            return (errorMsg + " in X:" + channel.doocsAdr);
        }
        if (errorMsg2 != null && errorMsg2.length() > 0) {
            return (errorMsg2 + " in Y: " + channel.doocsSecondAdr);
        }
        if (channel.doocsSecondAdr != null) {
            return descriptionMsg + " " + eguText + ";X= "
                    + descriptionMsg2 + " " + eguText2;

        }
        return (descriptionMsg + " " + eguText);
    }

    @Override
    public String getLegendMsg() {
        return getStatusMsg(0);
    }

    @Override
    public String getToolTipText(double dataX, double dataY, double sigmaY, String adrString,
                                 String yExtra, Color fg) {
        double x, y;

        // The coordinates arrive in axis space, so on a log axis they are converted back: 2
        // becomes 100.
        if (channel.plot.cyvoTecAxisX.isLog) {
            x = Math.pow(10, dataX);
        } else {
            x = dataX;
        }
        if (channel.plot.cyvoTecAxisY.isLog) {
            y = Math.pow(10, dataY);
        } else {
            y = dataY;
        }

        // Colours are written as six hex digits with the alpha byte masked off.
        String tfg = String.format("style='color:#%06X;'", fg.getRGB() & 0xFFFFFF);
        String tcol = String.format("<span style='color:#%06X;'>&#9679;&nbsp;</span>", channel.lineColor.getRGB() & 0xFFFFFF);
        // While the cross cursor is shown, the tooltip gives the differences from the cross
        // position instead of absolute values.
        if (channel.plot.crossDP.isCrossVisible()) {
            return String.format(Locale.ENGLISH, "<html><div %s>%s &Delta;X=%g &nbsp;<br/>%s &Delta;Y=%g %s &nbsp;<br/> %s : %s &nbsp;</div></html>",
                tfg, tcol, x - channel.plot.crossDP.getDataX(), tcol, y - channel.plot.crossDP.getDataY(),
                eguText, yExtra, adrString);
        } else {
            //if it is dBm
            if (eguText.startsWith("[dBm]")) {
                //convert Log value to engineering
                String eng = DOOCSParameter.convertToEngineering((Math.pow(10, y / 10.0) / 1000), 2);
                return String.format(Locale.ENGLISH, "<html><div %s>%s X=%g &nbsp;<br/>%s Y=%g %s = %sW&nbsp;<br/> %s : %s &nbsp;</div></html>",
                    tfg, tcol, x, tcol, y, eguText, eng, yExtra, adrString);
            } else {
                return String.format(Locale.ENGLISH, "<html><div %s>%s X=%g &nbsp;<br/>%s Y=%g %s &nbsp;<br/> %s : %s &nbsp;</div></html>",
                    tfg, tcol, x, tcol, y, eguText, yExtra, adrString);
            }
        }
    }

    @Override
    public String getXEguText() {
        return eguText2;
    }

    @Override
    public String getXDescText() {
        return descriptionMsg2;
    }

    // This method is used by the cross cursor
    @Override
    public void findClosestDataPoint(DOOCSFindDataPoint dp, CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        synchronized (channel.plot.SyncLock) {
            double xmin = xaxis.actMin;
            double xmax = xaxis.actMax;
            double ymin = yaxis.actMin;
            double ymax = yaxis.actMax;
            int x2, y2;
            // Bounds and points are compared in log10 space on log axes, where non-positive values
            // map to -20 as in drawData. Only points inside the visible range are offered to dp,
            // with sigma 0.
            setTransform(true);

            if (!hasData) {
                return;
            }
            // Handle log mode
            if (xaxis.isLog) {
                xmin = Math.log10(xmin);
                xmax = Math.log10(xmax);
            }
            if (yaxis.isLog) {
                ymin = Math.log10(ymin);
                ymax = Math.log10(ymax);
            }
            for (int i = 0; i < getDataLength(); i++) {
                // Get the next set of data points
                double x = dataX[i];
                double y = dataY[i];

                // Handle log mode
                if (xaxis.isLog) {
                    if (x <= 0) {
                        x = -20;
                    } else {
                        x = Math.log10(x);
                    }
                }
                if (yaxis.isLog) {
                    if (y <= 0) {
                        y = -20;
                    } else {
                        y = Math.log10(y);
                    }
                }
                pt_s.setLocation(x, y);
                tr.transform(pt_s, pt);
                x2 = (int) pt.getX();
                y2 = (int) pt.getY();

                if (!((x >= xmin) && (x <= xmax) && (y >= ymin) && (y <= ymax))) {
                    continue;
                }
                dp.find(x2, y2, x, y, 0.0, getLocationAdr(0), getStatusMsg(i), channel, "");
            }

        }
    }

    /**
     * Draw the data points
     *
     * @param g     The graphics context
     * @param xaxis The x-axis data object
     * @param yaxis The y-axis data object
     */
    @Override
    public void drawData(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis, Color col) {
        int x1, x2, y1, y2;
        int y0;
        boolean firstPoint = true;
        boolean valueIsNaN = false;
        double x, y;
        Point2D po = new Point2D.Double();

        // Reference channels are not drawn by this container.
        if (channel.isRefChannel) {
            // Do nothing....
        } else {
            x2 = 0;
            y2 = 0;

            Graphics2D g2d = (Graphics2D) g;
            g2d.setColor(col);
            g2d.setStroke(channel.strokeSize);
            Rectangle clip = g2d.getClipBounds();

            // y0 is the screen row of the value 0 at the left edge of the axis; it is passed to
            // drawDataPoint as a baseline.
            x = xaxis.actMin;
            y = 0.0;

            // Handle log mode
            if (yaxis.isLog) {
                y = Math.log10(y);
            }
            po.setLocation(x, y);
            tr.transform(po, pt);
            y0 = (int) pt.getY();

            for (int i = 0; i < getDataLength(); i++) {
                // Get the next set of data points
                x = dataX[i];
                y = dataY[i];

                // A NaN breaks the line: the NaN point and the first valid point after it both
                // start a new segment.
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    firstPoint = true;
                    valueIsNaN = true;
                } else if (valueIsNaN) {
                    firstPoint = true;
                    valueIsNaN = false;
                }

                // Handle log mode
                if (xaxis.isLog) {
                    if (x <= 0) {
                        x = -20;
                    } else {
                        x = Math.log10(x);
                    }
                }
                if (yaxis.isLog) {
                    if (y <= 0) {
                        y = -20;
                    } else {
                        y = Math.log10(y);
                    }
                }
                pt_s.setLocation(x, y);
                tr.transform(pt_s, pt);

                // Get the screen coordinates
                x1 = (int) pt.getX();
                y1 = (int) pt.getY();

                // avoid to draw outside canvas by using the clip rect
                if (clip != null && (x1 < clip.x || x1 > clip.x + clip.width)) {
                    x2 = x1;
                    y2 = y1;
                    firstPoint = false;
                    continue;
                }

                if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma) {
                }

                drawDataPoint(g2d, x1, y1, x2, y2, y0, firstPoint, false, false);
                x2 = x1;
                y2 = y1;
                firstPoint = false;
            }//for data
        }
    }

    @Override
    public void print(PrintStream stream) {
        synchronized (channel.plot.SyncLock) {
            if (stream == null) {
                return;
            }
            try {
                EqData xyData = new EqData();
                // The points are copied into a new EqData array and written with the X address as
                // its label; any failure is only printed to standard error.
                xyData.allocate_array(102, getDataLength(), 0);
                for (int i = 0; i < getDataLength(); i++) {
                    float x = (float) getXData(i);
                    float y = (float) getYData(i);
                    xyData.set(x, y, i);
                }
                xyData.saveToStream(stream, channel.doocsAdr);
            } catch (Exception ex) {
                System.err.println("DOOCSDataContainerXY: " + ex);
            }
        }
    }
}
