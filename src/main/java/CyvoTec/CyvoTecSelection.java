/*
 * Holds one rectangular selection drawn over a plot, stored both as axis values and as pixel
 * bounds, and turns it into a time range for history plots or a spectrum range for spectrum plots.
 * A mouse drag enters through the pixel form of setRange, which converts pixels to axis values and
 * classifies each edge against the axis ends, then passes the values to the double form, which
 * copies them into the local time or spectrum range and, when this instance owns it, into the
 * static global ranges shared by every selection. Static fields also hold the current event
 * number, the actual time and the DAQ channel counters, so all instances see one set of them. Most
 * setters end by refreshing the event number dialog and scheduling a repaint; paintComponent then
 * clips the selection to the visible axes, fills and outlines it, and writes back the pixel bounds
 * of the full selection.
 */
package CyvoTec;

import CyvoTec.utils.EventNumberDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;

/**
 *
 * @see   javax.swing.JComponent
 * this class holds the selected data range in the values for the x and y axis's
 *
 */
public class CyvoTecSelection extends JComponent {
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public enum MathType { NULL, RMS, MINMAX, MEAN, FITLINE, DFT, GAUSS, ACTUAL, LowPass };
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public MathType   mathType = MathType.NULL;
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public enum SelectionType { NULL, TIMERANGE, SPECTRANGE, POINT };
    public SelectionType      type = SelectionType.NULL;
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    private boolean           isActiveFlag;
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public enum SelectionAxisType { BOTHIN, MINLIMIT, MAXLIMIT, MINMAXLIMIT };
    // xType == MINLIMIT if the min value is at or below the axis start,
    // xType == MINMAXLIMIT if both min and max values are out of the range
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public SelectionAxisType  xType, yType;
    /**
     * Selection bounds in axis units, written by both setRange forms and by setGlobalRange and
     * copied into the time or spectrum ranges; on a log axis these are the real values, not their
     * logarithms.
     */
    private double            xMin=0.0, xMax=0.0, yMin=0.0, yMax=0.0;
    /**
     * Selection bounds in component pixels; because screen y grows downward, iyMin holds the
     * larger pixel y (the lower edge, the smaller axis value) and iyMax the smaller one.
     */
    private int               ixMin, ixMax, iyMin, iyMax;
    // found date min and max
    public double timeRangeMin = 0.0;
    /**
     * Together with timeRangeMin this is the local time range in seconds, the unit timeToString
     * expects when it multiplies by 1000.
     */
    public double timeRangeMax = 0.0;
    /**
     * Set true by every time-range setter and never cleared in this class; while false,
     * isInTimeRange accepts every interval and setRange leaves the time range alone.
     */
    public boolean            timeRangeDefined=false;
    /**
     * Point of interest inside the local time range; setTimeRange moves it to the range midpoint
     * whenever a new range no longer contains it.
     */
    public double timeActual=0.0;
    // found spectrum min max
    public double spectRangeMin=0.0, spectRangeMax=0.0;
    /**
     * Cleared by resetSpectRange; while set, isInSpectRange tests against the local range ahead of
     * the global one.
     */
    public boolean            spectRangeDefined=false;
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public static double globalTimeRangeMin=0.0, globalTimeRangeMax=0.0;
    /**
     * Static, so one global time and spectrum range is shared by all selections; an instance that
     * writes them through setGlobalTimeRange or setGlobalSpectRange sets its own ownership flag
     * below.
     */
    public static boolean     globalTimeRangeDefined=false;
    /**
     * Set once this instance writes the global time range and never cleared here; it makes
     * setRange and setTimeRange(double, double) forward changes to the global range, lets
     * setActive(false) drop the global range, and selects the magenta "T" style when painting.
     */
    private boolean      thisDefinesGlobalTime = false;
    /**
     * Same role for the global spectrum range; while set, setRange updates the spectrum range in
     * spectrum plots even when the local range is undefined.
     */
    private boolean      thisDefinesGlobalSpect = false;
    /**
     * Global actual time in seconds; globalActualTime holds the same instant in milliseconds, and
     * setGlobalTimeActual and setGlobalActualTime each keep the pair in step.
     */
    public static double globalTimeActual=0.0;
    public static double globalSpectRangeMin=0.0, globalSpectRangeMax=0.0;
    /**
     * Cleared by resetGlobalSpectRange; while set, every selection is painted in the magenta "t"
     * style, whichever instance owns the range.
     */
    public static boolean     globalSpectRangeDefined=false;
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public static long        eventActual=0, eventFirst=0, eventLast=0;
    /**
     * Set by setEventActual with a non-zero number and cleared whenever a local or global time
     * range changes to different bounds, so an event chosen for an earlier range is not reported
     * by getEventActual.
     */
    public static boolean     eventDefined=false;
    /**
     * Both counters return to zero every time the global time range is set and are raised one at a
     * time only through the static increment methods.
     */
    public static int globalDaqChannelCount=0;
    public static int globalDaqChannelsReceived=0;
    public static long globalActualEvent=0;
    public static long globalActualTime=0;
    /**
     * Left null until the first paint, which assigns a translucent green (alpha 60 of 255).
     */
    public Color selectionColor;

    /**
     * Four one-pixel dashed strokes sharing one pattern but with different dash phases; strokeIdx
     * picks the next one on each paint.
     */
    public Stroke stroke[];
    private int strokeIdx;
    /**
     * Scratch point overwritten by every calcPoint call; pt keeps the last transformed point.
     */
    private Point2D pt_s;
    private Point2D pt;
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    private transient DOOCSAdrList list;
    /**
     * Supplies axis geometry (pixel ends p0X, p1X, p0Y, p1Y and visible ranges actMin, actMax),
     * the plot type, the painting transform and repaint scheduling.
     */
    protected CyvoTec_2 plot;

    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public CyvoTecSelection(DOOCSAdrList l, CyvoTec_2 p) {
        super();
        // The selection starts active, with no math function and NULL type; xType and yType stay
        // null until setRange runs with doType set or a time-range setter assigns them.
        list = l;
        plot = p;
        pt = new Point2D.Double();          // for paint

         // dashed lines with shifting dash phase
        float[] dashValues = { 10, 10 };
        // A dash period is 20 pixels (10 drawn, 10 skipped), so phases 0, 5, 10 and 15 shift the
        // pattern by a quarter period each; using them in turn makes the outline move across
        // successive repaints.
        stroke = new BasicStroke[4];
        stroke[0] = new BasicStroke(1 , BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, dashValues, 0);
        stroke[1] = new BasicStroke(1 , BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, dashValues, 5);
        stroke[2] = new BasicStroke(1 , BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, dashValues, 10);
        stroke[3] = new BasicStroke(1 , BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, dashValues, 15);
        strokeIdx = 0;
        isActiveFlag = true;
    }

    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setLegend(List<DOOCSChannel> listCh) {}
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setType(SelectionType sel) {
        type = sel;
    }
    //--------------------------------------------------------------
    // set the application / export values out of the plot values
    public void setRange(double xmin, double ymin, double xmax, double ymax) {
        xMin = xmin;
        xMax = xmax;
        yMin = ymin;
        yMax = ymax;

        // A history plot updates its time range here only when one is already defined, so a first
        // drag does not create a time range by itself; the global range follows only when this
        // instance owns it.
        if (plot.plotType == CyvoTec_2.PlotType.PLOTHIST && timeRangeDefined) {
            setTimeRange();
            if (thisDefinesGlobalTime) {
                setGlobalTimeRange();
            }
        }
        // In the owner case setSpectRange runs even with no local range, and it then marks the
        // local range defined.
        if (plot.plotType == CyvoTec_2.PlotType.PLOTSPECTRUM && (spectRangeDefined || thisDefinesGlobalSpect)) {
            setSpectRange();
            if (thisDefinesGlobalSpect) {
                setGlobalSpectRange();
            }
        }
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    // define a global range from application
    public void setGlobalRange(double xmin, double ymin, double xmax, double ymax) {
        // Unlike setRange this ignores the plot type and refreshes whichever global ranges are
        // already defined; both called methods set their ownership flag, so this instance becomes
        // owner of each global range it refreshes, while undefined global ranges stay undefined.
        xMin = xmin;
        xMax = xmax;
        yMin = ymin;
        yMax = ymax;
        if (globalTimeRangeDefined) {
            setGlobalTimeRange();
        }
        if (globalSpectRangeDefined) {
            setGlobalSpectRange();
        }
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    // set the application / export values out of the plot values
    public void setRange(int ix1, int iy1, int ix2, int iy2, boolean doType) {
        // Pixel width of the x axis; a zero width gives infinite or NaN axis values below, since
        // each division is done in double.
        int dscale = plot.cyvoTecAxisX.p1X - plot.cyvoTecAxisX.p0X;
        // Sort the corners so mx1/mx2 are the left/right pixel x and my1/my2 the lower/upper pixel
        // y; the larger pixel y, my1, maps to the smaller axis value.
        int mx1 = Math.min(ix1, ix2);
        int mx2 = Math.max(ix1, ix2);
        int my1 = Math.max(iy1, iy2);
        int my2 = Math.min(iy1, iy2);
        ixMin = mx1;
        iyMin = my1;
        ixMax = mx2;
        iyMax = my2;

        // convert the pixel positions to axis values
        double x;
        double x2;
        double y;
        double y2;
        int x0 = plot.cyvoTecAxisX.p0X;
        int x1 = plot.cyvoTecAxisX.p1X;
        int y0 = plot.cyvoTecAxisY.p0Y;
        int y1 = plot.cyvoTecAxisY.p1Y;

        // Linear interpolation of the pixel position across the visible range, on log10 of the
        // range for a log axis and raised back to a power of ten. Linear example: p0X 50, p1X 450,
        // range 0..100, mx1 150 gives (100/400)*100 = 25. Log example: range 1..1000, mx1 250
        // gives (200/400)*3 + 0 = 1.5, so x = 10^1.5, about 31.6.
        if (plot.cyvoTecAxisX.isLog) {
            x = ((double)(mx1-x0) / dscale) * (Math.log10(plot.cyvoTecAxisX.actMax)-Math.log10(plot.cyvoTecAxisX.actMin)) + Math.log10(plot.cyvoTecAxisX.actMin);
            x = Math.pow(10.0, x);
            x2 =((double)(mx2-x0) / dscale) * (Math.log10(plot.cyvoTecAxisX.actMax)-Math.log10(plot.cyvoTecAxisX.actMin)) + Math.log10(plot.cyvoTecAxisX.actMin);
            x2 = Math.pow(10.0, x2);
        } else {
            x = (double)(mx1-x0) / (double)(dscale) * (plot.cyvoTecAxisX.actMax-plot.cyvoTecAxisX.actMin) + plot.cyvoTecAxisX.actMin;
            x2 = (double)(mx2-x0) / (double)(dscale) * (plot.cyvoTecAxisX.actMax-plot.cyvoTecAxisX.actMin) + plot.cyvoTecAxisX.actMin;
        }

        // The y scale measures up from p1Y, the pixel that maps to actMin. Example: p0Y 20, p1Y
        // 220, range 0..10, my1 170 gives (50/200)*10 = 2.5.
        dscale = y1 - y0;
        if (plot.cyvoTecAxisY.isLog) {
            y = (double)(y1-my1) / (double)(dscale) * (Math.log10(plot.cyvoTecAxisY.actMax)-Math.log10(plot.cyvoTecAxisY.actMin)) + Math.log10(plot.cyvoTecAxisY.actMin);
            y = Math.pow(10.0, y);
            y2 = (double)(y1-my2) / (double)(dscale) * (Math.log10(plot.cyvoTecAxisY.actMax)-Math.log10(plot.cyvoTecAxisY.actMin)) + Math.log10(plot.cyvoTecAxisY.actMin);
            y2 = Math.pow(10.0, y2);
        } else {
            y = (double)(y1-my1) / (double)(dscale) * (plot.cyvoTecAxisY.actMax-plot.cyvoTecAxisY.actMin) + plot.cyvoTecAxisY.actMin;
            y2 = (double)(y1 - my2) / (double)(dscale) * (plot.cyvoTecAxisY.actMax-plot.cyvoTecAxisY.actMin) + plot.cyvoTecAxisY.actMin;
        }
        
        // Classify each edge against the axis ends: x is MINLIMIT when the left edge is at or left
        // of p0X, MAXLIMIT when the right edge is at or right of p1X, MINMAXLIMIT when both; for y
        // the bottom edge at or below p1Y gives MINLIMIT and the top edge at or above p0Y gives
        // MAXLIMIT. Example: axis 50..450, drag 30..200 gives MINLIMIT. With MINMAXLIMIT the
        // getters return the live axis limits instead of stored values.
        if (doType) {
            if (mx1 <= x0) {
                if (mx2 >= x1) {
                    xType = SelectionAxisType.MINMAXLIMIT;
                } else {
                    xType = SelectionAxisType.MINLIMIT;
                }
            } else {
                if (mx2 >= x1) {
                    xType = SelectionAxisType.MAXLIMIT;
                } else {
                    xType = SelectionAxisType.BOTHIN;
                }
            }
            if (my2 <= y0) {
                if (my1 >= y1) {
                    yType = SelectionAxisType.MINMAXLIMIT;
                } else {
                    yType = SelectionAxisType.MAXLIMIT;
                }
            } else {
                if (my1 >= y1) {
                    yType = SelectionAxisType.MINLIMIT;
                } else {
                    yType = SelectionAxisType.BOTHIN;
                }
            }
        }
        // if doType = false, the xType and yType stays unchanged
        setRange(x, y, x2, y2);
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    // test if one point is in (x, y), axis range
    public boolean isIn(double x, double y) {
        // Bounds come from the plot's selection methods, not from this object's fields, and all
        // four edges count as inside; with x bounds 1..5 a point at x 5 is inside.
        double minX = plot.selectionXMin();
        double maxX = plot.selectionXMax();
        double minY = plot.selectionYMin();
        double maxY = plot.selectionYMax();
        boolean flag = (y >= minY && y <= maxY);
        flag = flag && (x >= minX && x <= maxX);
        return flag;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void update() {
        // The range, actual-time and event setters call this so the shared dialog shows their new
        // values.
        EventNumberDialog.getInstance().updateData();
    }
    //--------------------------------------------------------------
    // seconds to date string
    public static String timeToString(double sec) {
        // Seconds become milliseconds by a truncating cast, so 1.2345 s becomes 1234 ms and
        // anything below a millisecond is dropped.
        return timeToString((long)(sec*1000.0));
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    // returns a pretty String representation of the date
    public static String timeToString(long milli) {
        // Date and time are formatted separately and joined with a space; the time pattern itself
        // starts with a space, so the result carries two spaces between them. Both formatters are
        // created on each call and use the default time zone and locale, which also decides the
        // month name.
        Date date = new Date(milli);
        String dateformat = "dd-MMM-yyyy";
        String timeformat = " HH:mm:ss.SSS";
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateformat);
        SimpleDateFormat timeFormatter = new SimpleDateFormat(timeformat);
        return dateFormatter.format(date)+" "+timeFormatter.format(date);
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getTimeRangeMin() {
        return timeRangeMin;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getTimeRangeMax() {
        return timeRangeMax;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getTimeActual() {
        return timeActual;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getGlobalTimeRangeMin() {
        return globalTimeRangeMin;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getGlobalTimeRangeMax() {
        return globalTimeRangeMax;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getGlobalSpectRangeMin() {
        return globalSpectRangeMin;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getGlobalSpectRangeMax() {
        return globalSpectRangeMax;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getGlobalTimeActual() {
        return globalTimeActual;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public long getEventActual() {
        // A stored event counts only after setEventActual got a non-zero value and no time range
        // has changed since; otherwise 0 is returned.
        if (eventDefined) return eventActual;
        else return 0;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public long getEventFirst() {
        return eventFirst;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public long getEventLast() {
        return eventLast;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getSpectRangeMin() {
        return spectRangeMin;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getSpectRangeMax() {
        return spectRangeMax;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public boolean isSpectRangeDefined() {
        return spectRangeDefined;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public boolean isTimeRangeDefined() {
        return timeRangeDefined;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public boolean isGlobalTimeRangeDefined() {
        return globalTimeRangeDefined;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setGlobalTimeRangeDefined(boolean def) {
        globalTimeRangeDefined = def;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public boolean isGlobalSpectRangeDefined() {
        return globalSpectRangeDefined;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public boolean isEventDefined() {
        return eventDefined;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public String getTimeRangeMinString() {
        return timeToString(timeRangeMin);
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public String getTimeRangeMaxString() {
        return timeToString(timeRangeMax);
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public String getTimeActualString() {
        return timeToString(timeActual);
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public String getGlobalTimeRangeMinString() {
        return timeToString(globalTimeRangeMin);
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public String getGlobalTimeRangeMaxString() {
        return timeToString(globalTimeRangeMax);
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public String getGlobalTimeActualString() {
        return timeToString(globalTimeActual);
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public String getEventActualString() {
        // Formats the stored number even when eventDefined is false, where getEventActual would
        // return 0.
        return String.format("%d", eventActual);
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public String getEventFirstString() {
        return String.format("%d", eventFirst);
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public String getEventLastString() {
        return String.format("%d", eventLast);
    }
    //--------------------------------------------------------------
    // this is the PLOTHIST function
    public void setTimeRange() {
        timeRangeDefined = true;
        // Takes the current x bounds. Example: bounds 100..200 with timeActual 50 moves timeActual
        // to 150, while a timeActual of 120 stays.
        if (! (timeRangeMin == xMin && timeRangeMax == xMax)) {
            eventDefined = false;
        }
        timeRangeMin = xMin;
        timeRangeMax = xMax;
        if (! (timeActual >= xMin && timeActual <= xMax)) {
            timeActual = (xMin+xMax)/2.0;
        }
        // MINMAXLIMIT makes getYMin and getYMax return the whole visible y range, so a time
        // selection always spans the full plot height.
        yType = SelectionAxisType.MINMAXLIMIT; // set here to MINMAXLIMIT
        update();
        plot.scheduleRepaint();
    }
    //--------------------------------------------------------------
    // this is the PLOTHIST function
    public void setGlobalTimeRange() {
        timeRangeDefined = true;
        thisDefinesGlobalTime = true;
        // The event is dropped only when the bounds really change, so repeating the same range
        // keeps the chosen event.
        if (! (globalTimeRangeMin == xMin && globalTimeRangeMax == xMax)) {
            eventDefined = false;
        }
        globalTimeRangeMin = xMin;
        globalTimeRangeMax = xMax;
        // The millisecond copy is rewritten only when the actual time moves. Example: range 10..20
        // s with actual time 5 s becomes 15 s and 15000 ms.
        if (! (globalTimeActual >= xMin && globalTimeActual <= xMax)) {
            globalTimeActual = (xMin+xMax)/2.0;
            globalActualTime = (long)(globalTimeActual*1000.0);
        }
        yType = SelectionAxisType.MINMAXLIMIT; // set here to MINMAXLIMIT
        // The DAQ counters restart at zero on every call, even when the bounds did not change.
        globalDaqChannelCount = 0;
        globalDaqChannelsReceived = 0;
        update();
        plot.scheduleRepaint();
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public static int getGlobalDaqChannelCount() {
        return globalDaqChannelCount;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public static void incGlobalDaqChannelCount() {
        globalDaqChannelCount++;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public static int getGlobalDaqChannelsReceived() {
        return globalDaqChannelsReceived;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public static void incGlobalDaqChannelsReceived() {
        globalDaqChannelsReceived++;
    }
    //--------------------------------------------------------------
    // this is the PLOTHIST function
    public void setTimeRange(double startT, double stopT) {
        timeRangeDefined = true;
        // Explicit bounds; unlike the no-argument form this leaves timeActual alone and neither
        // refreshes the dialog nor repaints. An owner forwards the same bounds to the global
        // range, which also resets the DAQ counters.
        if (! (timeRangeMin == startT && timeRangeMax == stopT)) {
            eventDefined = false;
        }
        timeRangeMin = startT;
        timeRangeMax = stopT;
        if (thisDefinesGlobalTime) setGlobalTimeRange(startT, stopT);
        yType = SelectionAxisType.MINMAXLIMIT; // set here to MINMAXLIMIT
    }
    //--------------------------------------------------------------
    // this is the PLOTHIST function
    public void setGlobalTimeRange(double startT, double stopT) {
        timeRangeDefined = true;
        thisDefinesGlobalTime = true;
        // Unlike the no-argument form this keeps globalTimeActual even when it falls outside the
        // new range, and does not refresh or repaint.
        if (! (globalTimeRangeMin == startT && globalTimeRangeMax == stopT)) {
            eventDefined = false;
        }
        globalTimeRangeMin = startT;
        globalTimeRangeMax = stopT;
        yType = SelectionAxisType.MINMAXLIMIT; // set here to MINMAXLIMIT
        // BOTHIN makes getXMin and getXMax return the stored xMin and xMax rather than the axis
        // limits.
        xType = SelectionAxisType.BOTHIN; // set here to BOTHIN
        globalDaqChannelCount = 0;
        globalDaqChannelsReceived = 0;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setSpectRange() {
        spectRangeDefined = true;
        // Only the x bounds are used; the y bounds play no part in a spectrum range.
        spectRangeMin = xMin;
        spectRangeMax = xMax;
        update();
        plot.scheduleRepaint();
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void resetSpectRange() {
        // Only the flag is cleared and the old bounds remain; isInSpectRange then falls back to
        // the global range, or accepts everything.
        spectRangeDefined = false;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void resetGlobalSpectRange() {
        globalSpectRangeDefined = false;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setSpectRange(double startT, double stopT) {
        // Explicit bounds; unlike the no-argument form this does not refresh the dialog.
        spectRangeDefined = true;
        spectRangeMin = startT;
        spectRangeMax = stopT;
        plot.scheduleRepaint();
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setGlobalSpectRange() {
        globalSpectRangeDefined = true;
        // From here on setRange keeps both the local and the global spectrum range equal to the
        // dragged x bounds in spectrum plots.
        thisDefinesGlobalSpect = true;
        globalSpectRangeMin = xMin;
        globalSpectRangeMax = xMax;
        update();
        plot.scheduleRepaint();
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setTimeActual(double t) {
        timeActual = t;
        update();
        plot.scheduleRepaint();
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setGlobalTimeActual(double t) {
        globalTimeActual = t;
        // Example: 12.5 s gives 12500 ms. This repaints the plot directly instead of scheduling a
        // repaint.
        globalActualTime = (long)(t*1000.0);
        update();
        plot.repaint();
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setEventActual(long evt) {
        eventActual = evt;
        // A zero event number is stored but leaves eventDefined as it was, so it neither marks an
        // event defined nor clears an earlier one.
        if (evt != 0) {
            eventDefined = true;
        }
        update();
        plot.scheduleRepaint();
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setEventFirst(long evt) {
        eventFirst = evt;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setEventLast(long evt) {
        eventLast = evt;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    // true if min..max lies inside the (global) spectrum range
    public boolean isInSpectRange(double min, double max) {
        // Containment test with inclusive ends, local range first, then global, with everything
        // passing when neither is defined. With range 10..20, 12..18 and 10..20 pass but 8..15
        // fails.
        if (spectRangeDefined) {
            if (min >= spectRangeMin && max <= spectRangeMax) {
                return true;
            } else {
                return false;
            }
        } else if (globalSpectRangeDefined) {
            if (min >= globalSpectRangeMin && max <= globalSpectRangeMax) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    // false if min..max lies completely outside the time range
    public boolean isInTimeRange(double min, double max) {
        if (timeRangeDefined) {
            // Overlap test: false only when the interval ends before the range starts or lies
            // wholly above it. With range 10..20, 5..12 and 15..30 pass, 1..9 and 21..30 fail, and
            // touching an end passes.
            if (max < timeRangeMin ||
               (max > timeRangeMax && min > timeRangeMax)) {
                return false;
            } else {
                return true;
            }
        } else {
           return true;
        }
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    // false if min..max lies completely outside the global time range
    public boolean isInGlobalTimeRange(double min, double max) {
        // Same overlap test against the shared global range.
        if (globalTimeRangeDefined) {
            if (max < globalTimeRangeMin ||
               (max > globalTimeRangeMax && min > globalTimeRangeMax)) {
                return false;
            } else {
                return true;
            }
        } else {
           return true; // no global selection defined
        }
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getXMin() {
        // With MINMAXLIMIT the live axis minimum is returned, so a selection that spanned the
        // whole axis keeps spanning it after zoom or rescale.
        if (xType == SelectionAxisType.MINMAXLIMIT) {
            return plot.cyvoTecAxisX.actMin;
        } else {
            return xMin;
        }
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getXMax() {
        // Also falls back to the axis maximum while xType is still null, the state before any
        // doType pass or time-range setter.
        if (xType == SelectionAxisType.MINMAXLIMIT || xType == null) {
            return plot.cyvoTecAxisX.actMax;
        } else {
            return xMax;
        }
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getYMin() {
        // Time-range setters force yType to MINMAXLIMIT, so for time selections this is always the
        // axis minimum.
        if (yType == SelectionAxisType.MINMAXLIMIT) {
            return plot.cyvoTecAxisY.actMin;
        } else {
            return yMin;
        }
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public double getYMax() {
        if (yType == SelectionAxisType.MINMAXLIMIT) {
            return plot.cyvoTecAxisY.actMax;
        } else {
            return yMax;
        }
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public int getXMinAbs() {
        // Pixel values from the last setRange(int...) call or from the last paint, which
        // overwrites them with the unclipped selection's pixels.
        return ixMin;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public int getXMaxAbs() {
        return ixMax;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public int getYMinAbs() {
        return iyMin;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public int getYMaxAbs() {
        return iyMax;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public boolean isActive() {
        return isActiveFlag;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public void setActive(boolean flag) {
        isActiveFlag = flag;
        // Deactivating hides the component and, if this instance wrote the global time range,
        // marks it undefined so isInGlobalTimeRange accepts everything; the global bounds and the
        // ownership flag are kept.
        if (!flag) {
            setVisible(flag);
            if (thisDefinesGlobalTime) {
                globalTimeRangeDefined = false;
            }
        }
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public static long getGlobalActualEvent() {
        return globalActualEvent;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public static void setGlobalActualEvent(long globalActualEvent) {
        // Written through the class name because the parameter shadows the static field.
        CyvoTecSelection.globalActualEvent = globalActualEvent;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public static long getGlobalActualTime() {
        return globalActualTime;
    }
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    public static void setGlobalActualTime(long globalActualTime) {
        CyvoTecSelection.globalActualTime = globalActualTime;
        // Example: 1500 ms sets globalTimeActual to 1.5 s. Unlike setGlobalTimeActual there is no
        // dialog refresh or repaint.
        globalTimeActual = (double)globalActualTime/1000.0;
    }

    public void setMathFct(MathType mt) {
        // The type is stored first, so it is already in place when the address list is called with
        // this selection.
        mathType = mt;
        // force re-calculation
        list.createMathFct(null, this);
    }

    public MathType getMathFct() {
        return mathType;
    }

    public static String getMathFctString(MathType mt) {
        // NULL and any unlisted value fall to "Off"; a null argument throws NullPointerException,
        // as a switch on an enum does.
        switch (mt) {
            case RMS:
                return "RMS";
            case MINMAX:
                return "MinMax";
            case MEAN:
                return "Mean";
            case FITLINE:
                return "Fit Line";
            case DFT:
                return "DFT";
            case GAUSS:
                return "Gauss";
            case ACTUAL:
                return "Actual Value";
            case LowPass:
                return "LowPass";
            default:
                return "Off";
        }
    }

    public String getMathFctString() {
        return getMathFctString(mathType);
    }

    // in: axis coords x, y, out: graphic coords
    public Point2D calcPoint(CyvoTec_2 plot, AffineTransform tr, double x, double y) {
        // Log axes feed log10 of the value into the transform, and zero or negative values are
        // pinned to -20 because log10 would give -Infinity or NaN. The plot parameter shadows the
        // field; paintComponent adds the axis origin to the result where it needs component
        // pixels.
        Point2D p = new Point2D.Double();
        
        // correct, if one of the axis's is log scale
        if (plot.cyvoTecAxisX.isLog) {
            if (x <= 0.0) {
                x = -20;
            } else {
                x = Math.log10(x);
            }
        }
        if (plot.cyvoTecAxisY.isLog) {
            if (y <= 0.0) {
                y = -20;
            } else {
                y = Math.log10(y);
            }
        }

        pt_s = new Point2D.Double();
        pt_s.setLocation(x, y);
        tr.transform(pt_s, p);
        return p;
    }

    @Override
    public void paintComponent(Graphics g) {
        // Rectangles wider or taller than this many pixels are not drawn at all.
        final int len = 100000;
        Graphics2D g2d;       

        g2d = (Graphics2D)g;

        // Both axes spanning fully means the selection covers the whole plot, so nothing is
        // painted and the stored pixel bounds keep their old values.
        if ((xType == SelectionAxisType.MINMAXLIMIT) && (yType == SelectionAxisType.MINMAXLIMIT)) return; // no selection

        int xleft = plot.cyvoTecAxisX.p0X;
        int ytop  = plot.cyvoTecAxisY.p0Y;

        // Transform taken from the plot's address list; its output is offset by xleft and ytop
        // below.
        AffineTransform tr = plot.doocsAdrList.transformer;
         // the full selection, clipped below to the visible axis range
        double xFull, xMaxFull, yFull, yMaxFull, x, y, xmax, ymax;
        x = xFull = plot.selectionXMin();
        xmax = xMaxFull = plot.selectionXMax();
        y = yFull = plot.selectionYMin();
        ymax = yMaxFull = plot.selectionYMax();

        // Nothing is drawn when the selection lies entirely outside the visible range on either
        // axis.
        if (y > plot.cyvoTecAxisY.actMax) {
            return;
        }
        if (ymax < plot.cyvoTecAxisY.actMin) {
            return;
        }
        if (x > plot.cyvoTecAxisX.actMax) {
            return;
        }
        if (xmax < plot.cyvoTecAxisX.actMin) {
            return;
        }
        // Clip to the visible range so the rectangle stays inside the plot; the unclipped bounds
        // stay in xFull..yMaxFull for the pixel bounds stored at the end.
        if (x < plot.cyvoTecAxisX.actMin) {
            x = plot.cyvoTecAxisX.actMin;
        }
        if (xmax > plot.cyvoTecAxisX.actMax) {
            xmax = plot.cyvoTecAxisX.actMax;
        }
        if (y < plot.cyvoTecAxisY.actMin) {
            y = plot.cyvoTecAxisY.actMin;
        }
        if (ymax > plot.cyvoTecAxisY.actMax) {
            ymax = plot.cyvoTecAxisY.actMax;
        }

        // Corners are converted to pixels one at a time, with negative pixel coordinates clamped
        // to 0.
        pt = calcPoint(plot, tr, x, y);
        int x1 = (int)pt.getX()+xleft;
        int y1 = (int)pt.getY()+ytop;
        if (y1 < 0) {
            y1 = 0;
        }
        if (x1 < 0) {
            x1 = 0;
        }

        pt = calcPoint(plot, tr, xmax, ymax);
        int x2 = (int)pt.getX()+xleft;
        int y2 = (int)pt.getY()+ytop;

        if (y2 < 0) {
            y2 = 0;
        }

        if (x2 < 0) {
            x2 = 0;
        }

        // A left corner that lands right of the right corner leaves nothing to draw.
        if (x1 > x2) {
             return;
        }

        
        if (selectionColor == null) {
            selectionColor = new Color(100, 250, 100, 60);
        }
        g2d.setColor(selectionColor);

        // break this, if the drawing is too big
        if (Math.abs(x2-x1) > len || Math.abs(y2-y1) > len) {
            return;
        } else {
            // Drawn from corner (x1, y2) with absolute sizes, so the size does not depend on which
            // corner pixel is larger.
            g2d.fillRect(x1, y2, Math.abs(x2-x1), Math.abs(y2-y1));

            // 0 is a plain selection with a cyan outline; 1 means this instance owns the global
            // time range, magenta with "T"; 2 applies whenever any global spectrum range is
            // defined, magenta with "t", and overrides 1, so the actual-time line is then not
            // drawn.
            int flag = 0;
            if (this.thisDefinesGlobalTime) flag = 1;
            if (globalSpectRangeDefined) flag = 2;
            if (flag > 0) {
                g2d.setColor(Color.MAGENTA);
            } else {
                g2d.setColor(Color.CYAN);
            }
            // The modulo keeps strokeIdx in 0..3 before use, so each paint takes the next
            // phase-shifted stroke.
            strokeIdx %= 4;
            g2d.setStroke(stroke[strokeIdx]);
            strokeIdx++;

            g2d.drawRect(x1, y2, Math.abs(x2-x1), Math.abs(y2-y1));

            // Labels sit at the horizontal midpoint of the rectangle with y1 as baseline.
            if (flag == 1) g2d.drawString("T", Math.abs(x2+x1)/2, y1);
            if (flag == 2) g2d.drawString("t", Math.abs(x2+x1)/2, y1);

            // mark the actual global time inside the selection
            if (flag == 1) {
                // The actual global time is drawn as a vertical line only when its pixel x falls
                // between the rectangle's edges.
                pt = calcPoint(plot, tr, globalTimeActual, y);
                int xt = (int)pt.getX()+xleft;
                if (xt >= x1 && xt <= x2) {
                    g2d.drawLine(xt, y1, xt, y2);
                }
            }


            // store the pixel bounds of the full selection
            pt = calcPoint(plot, tr, xFull, yFull);
            // Pixel bounds of the unclipped selection, offset by the axis origin, so getXMinAbs
            // and the others reflect the last paint; iyMin gets the larger pixel y and iyMax the
            // smaller, as in setRange.
            x1 = (int)pt.getX();
            y1 = (int)pt.getY();
            
            pt = calcPoint(plot, tr, xMaxFull, yMaxFull);
            x2 = (int)pt.getX();
            y2 = (int)pt.getY();

            ixMin = x1+xleft;
            ixMax = x2+xleft;
            iyMax = Math.min(y1, y2)+ytop;
            iyMin = Math.max(y1, y2)+ytop;
        }
    }
}
