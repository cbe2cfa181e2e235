/*
 * The plot: a panel component showing the curves of its channels (spectra, XY points,
 * histories, ...) over an x and a y axis, with title and legend. In run mode its channels monitor
 * their addresses and an update thread asks them each cycle for new data, autoscales the axes
 * that are set to it and repaints. A drag with the left button zooms into the dragged rectangle
 * (both axes stop autoscaling); a double click or the popup's "Autoscale" goes back. A drag with
 * shift held marks a selection, over which the popup's math functions are computed. The right
 * button opens the popup, whose "Show as text..." writes the shown data to
 * <java.io.tmpdir>/jdddPlot. Tool tips give the nearest data point.
 */
package CyvoTec;

import CyvoTec.utils.PlotDataTable;
import JalveZo.DOOCSComponent;
import JalveZo.DOOCSParameter;
import editor.jddd;
import editor.undo.SetProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.MouseInputListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A plot component fed by its channels. In run mode a daemon thread calls updateOnce, sleeping 100
 * ms between calls. paintComponent lays out title, legend and data area again on every paint, then
 * draws the axes and curves. Parameters set by name go to the plot's own fields first; names the
 * plot does not handle go to the channel list and both axes. The XML writer leaves out any value
 * that equals its default.
 */
public class CyvoTec_2 extends JComponent implements DOOCSComponent {

    /**
     * The constant names are also the allowed values and the stored text of the plotType
     * parameter: setDOOCSParameter reads them back with valueOf, so a stored name that is no
     * longer a constant throws IllegalArgumentException.
     */
    public enum PlotType {
        PLOTSPECTRUM, PLOTDFT, PLOTHIST, PLOTXY, PLOTXY2, PLOTDFTREF, PLOTHISTOGRAM, PLOTHISTOGRAMREF, PLOTLOCATION
    }

    /** What the plot shows; picks the kind of data container for each channel. */
    public PlotType plotType;
    /** What the channels found at their addresses (an XY plot may hold a spectrum or a history). */
    public PlotType plotDataType;
    /** Palette index of the next channel. */
    public int colorIndex = 0;
    /**
     * layoutPlot gives both axes the same four pixel corners of the data area. The x axis uses
     * p0X/p1X and the y axis uses p0Y/p1Y, as pixelToValue shows.
     */
    public CyvoTecAxis cyvoTecAxisX = new CyvoTecAxis("x"), cyvoTecAxisY = new CyvoTecAxis("y");
    /**
     * Holds the channels. Every channel loop in this class goes through its channels list, which
     * addReferences extends with copies.
     */
    public DOOCSAdrList doocsAdrList;
    /**
     * Built in the constructor from the channel list and this plot, so the list must exist first.
     */
    public CyvoTecSelection cyvoTecSelection;
    /**
     * A child component that layoutPlot places under the title; its height is the number of its
     * components times lineHeight.
     */
    public CyvoTecLegend cyvoTecLegend = new CyvoTecLegend();
    /** The cross cursor; tool tips give distances to it while it is shown. */
    public DOOCSFindDataPoint crossDP = new DOOCSFindDataPoint(0, 0);
    /** Taken by monitor callbacks, painting and printing, so data does not change under them. */
    public final Object SyncLock = new Object();
    /**
     * isNormalized makes autoScaleY set y to 0..1 even while the y axis does not autoscale.
     * doocsRunMode mirrors runMode. useGlobalTimeRange makes setTimeRange pass its range on to the
     * selection.
     */
    public boolean isNormalized = false, showDataTip = false, useGlobalTimeRange = false, doocsRunMode = false;
    /** Seconds between monitor readings. */
    public float doocsUpdateTime = 1.0f;
    /** Background of the data area; in overwrite mode old curves are drawn over in it. */
    public Color clearColor = new Color(255, 255, 255);
    /** The data area in plot pixels. */
    public int dataAreaX0, dataAreaY0, dataAreaX1, dataAreaY1;
    /** The popup menu, or its submenu opened from the HTML5 runner, while it is open, else null. */
    public JPopupMenu activePopup = null;

    /**
     * Colours and fonts are kept as the text of their parameters and converted on every paint, so
     * getDOOCSParameter returns them exactly as set. The initial values match DEFAULTS, so a fresh
     * plot writes none of them to the XML.
     */
    private String titleText = "", titleColor = "51,51,51", titleFont = "Arial,1,14", legendFont = "Arial,0,10";
    private String bgColor = "220,220,220", scaleColor = "51,51,51";
    private boolean showTitle = true, showLegend = true, showToolTips = false, border = false, omitXscale = false, omitYscale = false;
    private boolean overwriteMode = false, persistenceMode = true, showStatusColor = true, showCandleStick = false;
    /**
     * Passed to the channel list both when the parameter is set and on each start of run mode.
     */
    private int xResolution = -1;
    /**
     * These fields are only stored and returned by the accessors near the end of the class.
     */
    private String fullDoocsAddress = "", dndText = null, toolTip = "", layer = "NONE";
    /**
     * inInit becomes true when run mode starts and stays true until autoScale, zoom or
     * setTimeRange clears it; isInInit reports it.
     */
    private boolean doocsScale = true, runMode = false, inInit = false;
    private Rectangle initialBounds;
    /**
     * Written by scheduleUpdate from any thread, and read and cleared by the update thread, hence
     * volatile.
     */
    private volatile boolean needUpdate = false;
    /**
     * updateLoop compares this field with its own thread on every cycle, so setting it to null or
     * to a newer thread ends the old loop.
     */
    private volatile Thread updateThread;
    /**
     * The curve image of overwrite mode. scheduleClearPlot drops it and getOffscreenGraphics makes
     * a new one at the size of the data area.
     */
    private BufferedImage offscreen;
    /**
     * rubberStart is the press point and rubberEnd the last drag point. rubberEnd stays null until
     * the first drag, so a click without a drag neither zooms nor draws a rectangle.
     */
    private Point rubberStart, rubberEnd;
    private boolean rubberIsSelection = false;
    /**
     * The legend strings of the last cycle joined by newlines; setLegend is queued only when they
     * change.
     */
    private String legendTexts = "";

    public CyvoTec_2() {
        this(PlotType.PLOTSPECTRUM);
    }

    /**
     * plotType and plotDataType both start as t. The x axis is a time axis only for PLOTHIST, and
     * layoutPlot later recomputes that from plotDataType.
     */
    public CyvoTec_2(PlotType t) {
        plotType = t;
        plotDataType = t;
        cyvoTecAxisX.isTime = t == PlotType.PLOTHIST;
        // The list must come before the selection, which takes it in its constructor.
        doocsAdrList = new DOOCSAdrList(this);
        cyvoTecSelection = new CyvoTecSelection(doocsAdrList, this);
        // With no layout manager the legend only gets the bounds that layoutPlot sets. The size is
        // 300 x 200 until bounds are set.
        setLayout(null);
        add(cyvoTecLegend);
        setBackground(DOOCSParameter.convertToColor(bgColor));
        setSize(300, 200);
        // One adapter handles presses, drags, releases and clicks; it is registered as both mouse
        // listener and motion listener below.
        MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Platforms differ in whether the popup trigger comes on press or on release, so
                // both handlers check it.
                if (e.isPopupTrigger()) {
                    showPopup(e.getX(), e.getY());
                } else if (SwingUtilities.isLeftMouseButton(e) && inDataArea(e.getX(), e.getY())) {
                    rubberStart = e.getPoint();
                    rubberEnd = null;
                    rubberIsSelection = e.isShiftDown();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (rubberStart != null) {
                    rubberEnd = e.getPoint();
                    repaint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A release of button 3 opens the popup even where isPopupTrigger is false on
                // release.
                if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                    showPopup(e.getX(), e.getY());
                    return;
                }
                // Zoom or selection only after a real drag. zoom still ignores rectangles narrower
                // or lower than 4 pixels.
                if (rubberStart != null && rubberEnd != null) {
                    rubberEnd = e.getPoint();
                    if (rubberIsSelection) {
                        select(rubberStart.x, rubberStart.y, rubberEnd.x, rubberEnd.y);
                    } else {
                        zoom(rubberStart.x, rubberStart.y, rubberEnd.x, rubberEnd.y);
                    }
                }
                // Reached after every non-popup release, so each drag starts fresh and the
                // rectangle disappears.
                clearRubberband();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double click returns both axes to autoscale, undoing zooms and time
                // ranges.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    autoScale();
                }
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    // ---------- run mode and the update cycle ----------

    @Override
    public void setRunMode(boolean bRun) {
        // Repeating the current mode returns at once, so monitoring is never started twice and no
        // second update thread is made.
        if (bRun == runMode) {
            return;
        }
        runMode = bRun;
        doocsRunMode = bRun;
        if (bRun) {
            // inInit stays true until the user zooms, autoscales or picks a time range.
            inInit = true;
            doocsAdrList.startMonitoring();
            doocsAdrList.setResolution(xResolution);
            // The thread is named after the component; as a daemon it does not keep the JVM
            // running.
            updateThread = new Thread(this::updateLoop, "CyvoTec update " + getName());
            updateThread.setDaemon(true);
            updateThread.start();
        } else {
            // Monitoring is cancelled first. interrupt wakes the thread from its sleep, and
            // nulling the field ends the loop even if the interrupt is consumed somewhere else.
            doocsAdrList.cancel();
            if (updateThread != null) {
                updateThread.interrupt();
                updateThread = null;
            }
        }
    }

    @Override
    public boolean isRunMode() {
        return runMode;
    }

    private void updateLoop() {
        // ends when run mode is switched off, even if an update swallowed the interrupt
        while (updateThread == Thread.currentThread()) {
            // A cycle therefore takes about 100 ms plus the time of updateOnce; doocsUpdateTime
            // plays no part in this loop.
            updateOnce();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One plot cycle: channel updates, autoscale when new data came, legend (also for a new error text), repaint. */
    public boolean updateOnce() {
        // newData comes from the channels; needUpdate comes from scheduleUpdate since the last
        // cycle.
        boolean newData = doocsAdrList.update();
        if (newData || needUpdate) {
            // The flag is cleared before autoscaling, so a scheduleUpdate that arrives during this
            // cycle survives and triggers the next cycle.
            needUpdate = false;
            autoScaleX();
            autoScaleY();
            scheduleRepaint();
        }
        // The legend strings are rebuilt every cycle. A changed error text therefore reaches the
        // legend even when no new data arrived.
        StringBuilder sb = new StringBuilder();
        for (DOOCSChannel ch : doocsAdrList.channels) {
            sb.append(ch.getLegendString()).append('\n');
        }
        if (!sb.toString().equals(legendTexts)) {
            legendTexts = sb.toString();
            // This runs on the update thread, so the legend components are changed later on the
            // event thread.
            SwingUtilities.invokeLater(doocsAdrList::setLegend);
        }
        return newData;
    }

    /**
     * Swing's repaint may be called from any thread; it only queues a paint.
     */
    public void scheduleRepaint() {
        repaint();
    }

    /** Autoscale and repaint in the next cycle. */
    public void scheduleUpdate() {
        needUpdate = true;
    }

    /** Wipes drawn curves (overwrite mode) and tells the channels, before data of a new range. */
    public void scheduleClearPlot() {
        // Taken under SyncLock so that paintComponent never draws an image that is being dropped.
        // The next getOffscreenGraphics makes a new image filled with clearColor.
        synchronized (SyncLock) {
            offscreen = null;
        }
        // Each channel is told before the next cycle autoscales and repaints.
        for (DOOCSChannel ch : doocsAdrList.channels) {
            ch.plotWasCleared();
        }
        scheduleUpdate();
        repaint();
    }

    public boolean isInInit() {
        return inInit;
    }

    /**
     * Only switches the mode on; nothing here turns it off again.
     */
    public void setShowCandleStick() {
        showCandleStick = true;
    }

    public boolean getShowStatusColor() {
        return showStatusColor;
    }

    /** True when curves are drawn into an image as data comes (overwrite mode). */
    public boolean getPersistanceMode() {
        return overwriteMode;
    }

    /** Graphics of the curve image of the data area in overwrite mode, else null. */
    public Graphics getOffscreenGraphics() {
        // Returns null outside overwrite mode, so callers must check for null.
        if (!overwriteMode) {
            return null;
        }
        // Kept to at least 1 x 1, because BufferedImage rejects zero sizes. Before the first
        // layout all area edges are 0, which gives a 1 x 1 image.
        int w = Math.max(1, dataAreaX1 - dataAreaX0), h = Math.max(1, dataAreaY1 - dataAreaY0);
        // A change of size replaces the image and loses the curves drawn so far; the new image
        // starts filled with clearColor.
        if (offscreen == null || offscreen.getWidth() != w || offscreen.getHeight() != h) {
            offscreen = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics g = offscreen.getGraphics();
            g.setColor(clearColor);
            g.fillRect(0, 0, w, h);
            g.dispose();
        }
        // Each call returns a new Graphics, which the caller must dispose, as paintComponent does.
        return offscreen.getGraphics();
    }

    // ---------- axes ----------

    /** Sets the x range from the channels when the x axis autoscales. */
    public void autoScaleX() {
        // While zoomed or on a chosen time range the x axis does not autoscale, so the range
        // stays.
        if (!cyvoTecAxisX.autoScale) {
            return;
        }
        synchronized (SyncLock) {
            // The axis is reset, each channel is given both axes under the lock, and applyAuto
            // then sets the range.
            cyvoTecAxisX.resetAuto();
            for (DOOCSChannel ch : doocsAdrList.channels) {
                ch.autoScaleX(cyvoTecAxisX, cyvoTecAxisY);
            }
            cyvoTecAxisX.applyAuto(false);
        }
    }

    /** Sets the y range from the channels when the y axis autoscales (0..1 when normalised). */
    public void autoScaleY() {
        // Runs when the y axis autoscales or the plot is normalised; returns only when neither
        // holds.
        if (!cyvoTecAxisY.autoScale && !isNormalized) {
            return;
        }
        synchronized (SyncLock) {
            cyvoTecAxisY.resetAuto();
            for (DOOCSChannel ch : doocsAdrList.channels) {
                ch.autoScaleY(cyvoTecAxisX, cyvoTecAxisY);
            }
            // Normalising overrides whatever the channels gave: the range becomes 0..1.
            if (isNormalized) {
                cyvoTecAxisY.setActMinMax(0, 1);
            } else {
                cyvoTecAxisY.applyAuto(true);
            }
        }
    }

    /** Both axes back to autoscale. */
    public void autoScale() {
        // Channels recalculate before the ranges are taken from them, and the plot is then cleared
        // so the overwrite image starts fresh at the new scale.
        inInit = false;
        cyvoTecAxisX.setAutoScale(true);
        cyvoTecAxisY.setAutoScale(true);
        for (DOOCSChannel ch : doocsAdrList.channels) {
            ch.recalc();
        }
        autoScaleX();
        autoScaleY();
        scheduleClearPlot();
    }

    /** Value at pixel p (plot coordinates) of the axis. */
    double pixelToValue(CyvoTecAxis a, int p) {
        // Example: with p0X=50, p1X=450, tMin=0 and tMax=100, pixel 150 gives f=0.25 and value 25.
        // The y fraction counts up from the bottom: with p0Y=20, p1Y=220, pixel 70 gives f=0.75.
        double f = a == cyvoTecAxisX ? (double) (p - a.p0X) / (a.p1X - a.p0X) : (double) (a.p1Y - p) / (a.p1Y - a.p0Y);
        double t = a.tMin() + f * (a.tMax() - a.tMin());
        // On a log axis t is an exponent: t=2 gives 100.
        return a.isLog ? Math.pow(10, t) : t;
    }

    /** Zooms to the pixel rectangle; both axes then keep that range. Tiny rectangles do nothing. */
    public void zoom(int x1, int y1, int x2, int y2) {
        // A drag shorter than 4 pixels in either direction counts as a slip and changes nothing.
        if (Math.abs(x2 - x1) < 4 || Math.abs(y2 - y1) < 4) {
            return;
        }
        inInit = false;
        // The pixels are converted with the axes as laid out at the last paint, before autoscale
        // is switched off.
        double xa = pixelToValue(cyvoTecAxisX, x1), xb = pixelToValue(cyvoTecAxisX, x2);
        double ya = pixelToValue(cyvoTecAxisY, y1), yb = pixelToValue(cyvoTecAxisY, y2);
        // With both axes fixed, the autoscale calls of the update cycle return early, so the zoom
        // stays until autoScale.
        cyvoTecAxisX.setAutoScale(false);
        cyvoTecAxisY.setAutoScale(false);
        cyvoTecAxisX.setActMinMax(xa, xb);
        cyvoTecAxisY.setActMinMax(ya, yb);
        for (DOOCSChannel ch : doocsAdrList.channels) {
            ch.recalc();
        }
        scheduleClearPlot();
    }

    /** Marks the pixel rectangle as selection: a time range on history plots, else a range. */
    public void select(int x1, int y1, int x2, int y2) {
        // plotDataType decides, so an XY plot whose channels found a history also gets a time
        // range.
        boolean hist = plotDataType == PlotType.PLOTHIST;
        cyvoTecSelection.setType(hist ? CyvoTecSelection.SelectionType.TIMERANGE : CyvoTecSelection.SelectionType.SPECTRANGE);
        cyvoTecSelection.setVisible(true);
        cyvoTecSelection.setRange(x1, y1, x2, y2, true);
        // The time range is taken only after setRange has stored the pixel rectangle.
        if (hist) {
            cyvoTecSelection.setTimeRange();
        }
        scheduleRepaint();
    }

    public void clearSelection() {
        // Type NULL, an empty spectral range and an undefined time range together make
        // hasSelection false. scheduleUpdate then autoscales and repaints in the next cycle.
        cyvoTecSelection.setType(CyvoTecSelection.SelectionType.NULL);
        cyvoTecSelection.resetSpectRange();
        cyvoTecSelection.timeRangeDefined = false;
        scheduleUpdate();
        repaint();
    }

    private boolean hasSelection() {
        // A selection counts only with a non-NULL type and a set xType.
        return cyvoTecSelection.type != CyvoTecSelection.SelectionType.NULL && cyvoTecSelection.xType != null;
    }

    public double selectionXMin() {
        // Without a selection the math range falls back to the shown axis range; for example
        // selectionXMin is then the x axis actMin.
        return hasSelection() ? cyvoTecSelection.getXMin() : cyvoTecAxisX.actMin;
    }

    public double selectionXMax() {
        return hasSelection() ? cyvoTecSelection.getXMax() : cyvoTecAxisX.actMax;
    }

    public double selectionYMin() {
        return hasSelection() ? cyvoTecSelection.getYMin() : cyvoTecAxisY.actMin;
    }

    public double selectionYMax() {
        return hasSelection() ? cyvoTecSelection.getYMax() : cyvoTecAxisY.actMax;
    }

    boolean inDataArea(int x, int y) {
        // All four edges are inclusive, the same area the rubberband may start in.
        return x >= dataAreaX0 && x <= dataAreaX1 && y >= dataAreaY0 && y <= dataAreaY1;
    }

    /** Drops a zoom rubberband left from a drag. */
    public void clearRubberband() {
        rubberStart = null;
        rubberEnd = null;
        repaint();
    }

    // ---------- painting ----------

    /** Places title, legend and data area for the current size and sets the axes and transform. */
    void layoutPlot() {
        // The x axis text font also sizes the label room of the y axis.
        FontMetrics tf = getFontMetrics(DOOCSParameter.convertToFont(titleFont));
        FontMetrics af = getFontMetrics(DOOCSParameter.convertToFont(cyvoTecAxisX.textFont));
        // 4 pixels of margin, plus a line for the title only when the title is shown and not
        // empty.
        int top = 4 + (showTitle && !titleText.isEmpty() ? tf.getHeight() : 0);
        // A hidden legend takes no height.
        int nLegend = showLegend ? cyvoTecLegend.getComponentCount() : 0;
        int legendH = nLegend * cyvoTecLegend.lineHeight();
        cyvoTecLegend.setVisible(showLegend);
        Rectangle lb = new Rectangle(8, top, Math.max(0, getWidth() - 16), legendH);
        // The bounds are set and validated only when they change, so repaints do not lay out the
        // legend each time.
        if (!lb.equals(cyvoTecLegend.getBounds())) {
            cyvoTecLegend.setBounds(lb);
            cyvoTecLegend.validate();
        }
        // A 6 pixel gap between the legend and the data area.
        top += legendH + 6;
        // The room for the y labels is the width of "-0.0000e-00" plus the tick length, plus the x
        // axis spaceLeft. For example, a text width of 60, a tick of 5 and spaceLeft 0 give left =
        // 71.
        int left = 6 + cyvoTecAxisX.spaceLeft + (omitYscale ? 0 : af.stringWidth("-0.0000e-00") + cyvoTecAxisY.tickLength);
        // The scale takes two lines of axis text plus the tick and 4 pixels; with the x scale
        // omitted only a 6 pixel margin remains.
        int bottom = omitXscale ? 6 : af.getHeight() * 2 + cyvoTecAxisX.tickLength + 4;
        dataAreaX0 = left;
        dataAreaY0 = top;
        // The data area is at least 10 x 10, even if that reaches past the component. With width
        // 50 and left 71, dataAreaX1 becomes 81.
        dataAreaX1 = Math.max(left + 10, getWidth() - 12);
        dataAreaY1 = Math.max(top + 10, getHeight() - bottom);
        // Both axes get all four corners, because each picks the pair that matches its direction.
        for (CyvoTecAxis a : new CyvoTecAxis[]{cyvoTecAxisX, cyvoTecAxisY}) {
            a.p0X = dataAreaX0;
            a.p1X = dataAreaX1;
            a.p0Y = dataAreaY0;
            a.p1Y = dataAreaY1;
        }
        cyvoTecAxisX.pixelLength = dataAreaX1 - dataAreaX0;
        cyvoTecAxisY.pixelLength = dataAreaY1 - dataAreaY0;
        // Recomputed from plotDataType on every layout, so the x axis turns into a time axis once
        // channels report history data.
        cyvoTecAxisX.isTime = plotDataType == PlotType.PLOTHIST;
        // Rebuilt on every paint from the current axis ranges, so the channels' transform follows
        // zooms and autoscale.
        doocsAdrList.transformer = transformOf(dataAreaX1 - dataAreaX0, dataAreaY1 - dataAreaY0);
    }

    /** Data (log10 on log axes) to pixels of a w x h data area. */
    AffineTransform transformOf(int w, int h) {
        // Example: w=400, h=200, x 0..100 and y -1..1 give sx=4 and sy=-100. y=-1 then maps to
        // 200, the bottom, and y=1 maps to 0, the top.
        double x0 = cyvoTecAxisX.tMin(), x1 = cyvoTecAxisX.tMax(), y0 = cyvoTecAxisY.tMin(), y1 = cyvoTecAxisY.tMax();
        double sx = w / (x1 - x0), sy = -h / (y1 - y0);
        return new AffineTransform(sx, 0, 0, sy, -x0 * sx, h - y0 * sy);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy, so colour and font changes do not reach the caller's Graphics; the copy
        // is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        // Must come first, because everything below uses the data area, the axes and the transform
        // that it sets.
        layoutPlot();
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
        if (border) {
            g2.setColor(DOOCSParameter.convertToColor(scaleColor));
            g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
        int w = dataAreaX1 - dataAreaX0, h = dataAreaY1 - dataAreaY0;
        // d is translated to and clipped by the data area; the extra pixel keeps the right and
        // bottom edges inside.
        Graphics2D d = (Graphics2D) g2.create(dataAreaX0, dataAreaY0, w + 1, h + 1);
        // getOffscreenGraphics makes sure the image exists at the current size before it is drawn.
        // Holding the lock keeps channels from changing it while it is drawn.
        if (overwriteMode && runMode) {
            synchronized (SyncLock) {
                getOffscreenGraphics().dispose();
                d.drawImage(offscreen, 0, 0, null);
            }
        } else {
            // Outside overwrite mode, or while stopped, the area is cleared and the channels draw
            // their curves again below.
            d.setColor(clearColor);
            d.fillRect(0, 0, w + 1, h + 1);
        }
        Color sc = DOOCSParameter.convertToColor(scaleColor);
        cyvoTecAxisX.paint(g2, sc, omitXscale);
        cyvoTecAxisY.paint(g2, sc, omitYscale);
        // In overwrite run mode the curves come from the image. Math functions are drawn on every
        // paint in both modes.
        for (DOOCSChannel ch : doocsAdrList.channels) {
            if (!(overwriteMode && runMode)) {
                ch.paintComponent(d, cyvoTecAxisX, cyvoTecAxisY);
            }
            ch.paintMathFct(d, cyvoTecAxisX, cyvoTecAxisY, true);
        }
        d.dispose();
        // The selection is painted in plot coordinates, after the data area Graphics has been
        // disposed.
        if (cyvoTecSelection.isVisible() && hasSelection()) {
            cyvoTecSelection.paintComponent(g2);
        }
        paintTexts(g2);
        // The cross spans the whole data area at the pixel of the found point's data coordinates.
        if (crossDP.isCrossVisible()) {
            g2.setColor(Color.RED);
            g2.drawLine(cyvoTecAxisX.toPixel(crossDP.getDataX()), dataAreaY0, cyvoTecAxisX.toPixel(crossDP.getDataX()), dataAreaY1);
            g2.drawLine(dataAreaX0, cyvoTecAxisY.toPixel(crossDP.getDataY()), dataAreaX1, cyvoTecAxisY.toPixel(crossDP.getDataY()));
        }
        // A zoom band is black and a selection band magenta. Taking the minimum corner and
        // absolute sizes lets the drag go in any direction.
        if (rubberStart != null && rubberEnd != null) {
            g2.setColor(rubberIsSelection ? Color.MAGENTA : Color.BLACK);
            g2.drawRect(Math.min(rubberStart.x, rubberEnd.x), Math.min(rubberStart.y, rubberEnd.y),
                    Math.abs(rubberEnd.x - rubberStart.x), Math.abs(rubberEnd.y - rubberStart.y));
        }
        g2.dispose();
    }

    /** Title, the y unit, and the channels' status texts when the legend is hidden. */
    private void paintTexts(Graphics2D g) {
        // The title is centred, with its baseline at 2 pixels plus the ascent.
        if (showTitle && !titleText.isEmpty()) {
            g.setFont(DOOCSParameter.convertToFont(titleFont));
            g.setColor(DOOCSParameter.convertToColor(titleColor));
            FontMetrics fm = g.getFontMetrics();
            g.drawString(titleText, (getWidth() - fm.stringWidth(titleText)) / 2, 2 + fm.getAscent());
        }
        g.setFont(DOOCSParameter.convertToFont(legendFont));
        // Units go on one line at the top left of the data area; each advances x by the width
        // paintEGU returns plus 6 pixels.
        int x = dataAreaX0 + 4, y = dataAreaY0 + g.getFontMetrics().getAscent() + 2;
        for (DOOCSChannel ch : doocsAdrList.channels) {
            g.setColor(ch.lineColor);
            if (!omitYscale) {
                x += ch.paintEGU(g, x, y, getWidth(), getHeight()) + 6;
            }
        }
        // Legend texts start one line lower. y moves on only while the legend component is hidden,
        // so with a visible legend every paintLegend call gets the same y.
        y += g.getFontMetrics().getHeight();
        for (DOOCSChannel ch : doocsAdrList.channels) {
            g.setColor(ch.lineColor);
            ch.paintLegend(g, dataAreaX0 + 4, y, getWidth(), getHeight());
            if (!cyvoTecLegend.isVisible()) {
                y += g.getFontMetrics().getHeight();
            }
        }
    }

    // ---------- tool tips ----------

    @Override
    public JToolTip createToolTip() {
        // The initializer sets PlotToolTipUI, and the empty updateUI keeps the tool tip from
        // replacing that UI with the look and feel's default.
        JToolTip tip = new JToolTip() {
            {
                setUI(new PlotToolTipUI(CyvoTec_2.this));
            }

            @Override
            public void updateUI() {
            }
        };
        tip.setComponent(this);
        return tip;
    }

    /** The nearest data point to the mouse, or null. */
    public DOOCSFindDataPoint findDataPoint(int x, int y) {
        // The search starts at the mouse pixel and each channel may improve it; null when no
        // channel found a point.
        DOOCSFindDataPoint dp = new DOOCSFindDataPoint(x, y);
        for (DOOCSChannel ch : doocsAdrList.channels) {
            ch.findClosestDataPoint(dp, cyvoTecAxisX, cyvoTecAxisY);
        }
        return dp.isFound() ? dp : null;
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // Without showToolTips there is no tip; setShowToolTips also registers the plot with the
        // ToolTipManager.
        if (!showToolTips) {
            return null;
        }
        // A data tip under the mouse comes before the nearest point, and the first channel that
        // reports one wins.
        for (DOOCSChannel ch : doocsAdrList.channels) {
            if (ch.isOnDataTip(e.getX(), e.getY()) >= 0 && ch.getDataTipText() != null) {
                return ch.getDataTipText();
            }
        }
        DOOCSFindDataPoint dp = findDataPoint(e.getX(), e.getY());
        if (dp == null) {
            return null;
        }
        return dp.channel.getToolTipText(dp.dataX, dp.dataY, dp.sigma, dp.adr, dp.status, Color.BLACK);
    }

    // ---------- popup ----------

    public JPopupMenu getVisiblePopup() {
        return activePopup;
    }

    /** Opens the popup at (x,y); without a screen it is only laid out, so it can be drawn. */
    public void showPopup(int x, int y) {
        // A new popup is built for each opening, so its actions use this click's x and y.
        JPopupMenu pm = createPopup(x, y);
        activePopup = pm;
        // A closing popup clears activePopup only if it is still the current one, so an older
        // popup closing cannot remove a newer one.
        pm.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                if (activePopup == pm) {
                    activePopup = null;
                }
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        // Without a screen, or while the plot is not shown, the popup is only sized and laid out
        // and stays in activePopup.
        if (isShowing() && !GraphicsEnvironment.isHeadless()) {
            pm.show(this, x, y);
        } else {
            pm.setSize(pm.getPreferredSize());
            pm.doLayout();
        }
    }

    /**
     * Every item clears activePopup before its action runs.
     */
    private JMenuItem item(String text, Runnable r) {
        JMenuItem it = new JMenuItem(text);
        it.addActionListener(e -> {
            activePopup = null;
            r.run();
        });
        return it;
    }

    JPopupMenu createPopup(int x, int y) {
        JPopupMenu pm = new JPopupMenu();
        pm.add(item("Autoscale", this::autoScale));
        JCheckBoxMenuItem leg = new JCheckBoxMenuItem("Legend", showLegend);
        leg.addActionListener(e -> {
            showLegend = leg.isSelected();
            repaint();
        });
        pm.add(leg);
        JCheckBoxMenuItem tips = new JCheckBoxMenuItem("Tool tips", showToolTips);
        tips.addActionListener(e -> setShowToolTips(tips.isSelected()));
        pm.add(tips);
        // The point's x is written as time on a time axis, else with %.4g, so 1234.5 becomes
        // "1235". Locale.ENGLISH keeps '.' as the decimal sign.
        pm.add(item("Data tip here", () -> {
            DOOCSFindDataPoint dp = findDataPoint(x, y);
            if (dp != null) {
                String xs = cyvoTecAxisX.isTime ? CyvoTecSelection.timeToString(dp.getDataX())
                        : String.format(java.util.Locale.ENGLISH, "%.4g", dp.getDataX());
                dp.channel.infoTip.add(new Point(dp.px, dp.py), String.format(java.util.Locale.ENGLISH, "X=%s Y=%.4g", xs, dp.getDataY()));
                dp.channel.hasDataTip = true;
                showDataTip = true;
            }
        }));
        // The label is chosen when the popup is built. Removing the cross replaces it with a new
        // point at (0,0) on which setCrossVisible(true) is never called.
        pm.add(item(crossDP.isCrossVisible() ? "Remove cross cursor" : "Cross cursor here", () -> {
            DOOCSFindDataPoint dp = crossDP.isCrossVisible() ? null : findDataPoint(x, y);
            if (dp != null) {
                dp.setCrossVisible(true);
                crossDP = dp;
            } else {
                crossDP = new DOOCSFindDataPoint(0, 0);
            }
            repaint();
        }));
        JMenu math = new JMenu("Math");
        math.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.isPopupTrigger()) { // the HTML5 runner's click: the submenu is only laid out, as in showPopup
                    activePopup = math.getPopupMenu();
                    activePopup.setSize(activePopup.getPreferredSize());
                    activePopup.doLayout();
                }
            }
        });
        // One item for each math function; the next update cycle shows the result.
        for (CyvoTecSelection.MathType mt : CyvoTecSelection.MathType.values()) {
            math.add(item(CyvoTecSelection.getMathFctString(mt), () -> {
                cyvoTecSelection.setMathFct(mt);
                scheduleUpdate();
            }));
        }
        pm.add(math);
        // These entries appear only when they apply: clearing needs a selection, a time range
        // needs history data, and references need a DFT or histogram plot type.
        if (hasSelection()) {
            pm.add(item("Clear selection", this::clearSelection));
        }
        if (plotDataType == PlotType.PLOTHIST) {
            pm.add(item("Time range...", this::chooseTimeRange));
        }
        if (plotType == PlotType.PLOTDFT || plotType == PlotType.PLOTHISTOGRAM) {
            pm.add(item("Reference curves", this::addReferences));
        }
        boolean daq = false;
        // Any channel with an address starting with "daq:" adds the DAQ entry; channels without an
        // address are skipped.
        for (DOOCSChannel ch : doocsAdrList.channels) {
            daq |= ch.doocsAdr != null && ch.doocsAdr.startsWith("daq:");
        }
        if (daq) {
            pm.add(item("DAQ events...", () -> {
                for (DOOCSChannel ch : doocsAdrList.channels) {
                    ch.fillDaqChannels();
                }
                if (!GraphicsEnvironment.isHeadless()) {
                    CyvoTec.utils.EventNumberDialog.getInstance().show();
                }
            }));
        }
        // The table is built even without a screen; only the window needs one.
        pm.add(item("Channels...", () -> {
            PlotDataTable t = doocsAdrList.createDataTable();
            if (!GraphicsEnvironment.isHeadless()) {
                JFrame f = new JFrame("Channels of " + getName());
                f.add(new JScrollPane(t));
                f.pack();
                f.setVisible(true);
            }
        }));
        // The file written by showAsText is read back into a 30 x 60 text area; both the writing
        // and the reading use the platform charset.
        pm.add(item("Show as text...", () -> {
            File file = showAsText();
            if (file != null && !GraphicsEnvironment.isHeadless()) {
                try {
                    JFrame f = new JFrame(file.getPath());
                    f.add(new JScrollPane(new JTextArea(new String(Files.readAllBytes(file.toPath())), 30, 60)), BorderLayout.CENTER);
                    f.pack();
                    f.setVisible(true);
                } catch (IOException ex) {
                    System.err.println("CyvoTec_2: " + ex);
                }
            }
        }));
        return pm;
    }

    /** Opens two calendars, from and to, for the time range of this history plot. */
    void chooseTimeRange() {
        // The calendars are made even without a screen; only the dialog needs one.
        DataChooser[] dc = createTimeRangeChoosers();
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        javax.swing.JPanel both = new javax.swing.JPanel(new java.awt.GridLayout(1, 2, 10, 0));
        both.add(dc[0]);
        both.add(dc[1]);
        // The range is taken only when the user presses OK.
        if (javax.swing.JOptionPane.showConfirmDialog(this, both, "Time range of " + getName(),
                javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE) == javax.swing.JOptionPane.OK_OPTION) {
            applyTimeRange(dc[0], dc[1]);
        }
    }

    /** Calendars set to the shown time range: {from, to}. */
    public DataChooser[] createTimeRangeChoosers() {
        java.util.Calendar from = java.util.Calendar.getInstance(), to = java.util.Calendar.getInstance();
        // Seconds become milliseconds and the cast drops any fraction: 1.0005 s becomes 1000 ms.
        from.setTimeInMillis((long) (cyvoTecAxisX.actMin * 1000));
        to.setTimeInMillis((long) (cyvoTecAxisX.actMax * 1000));
        return new DataChooser[]{new DataChooser(from, false), new DataChooser(to, false)};
    }

    /** Takes the calendars' times as the time range. */
    public void applyTimeRange(DataChooser from, DataChooser to) {
        // Milliseconds back to seconds, so the range keeps whole milliseconds.
        setTimeRange(from.get_calendar().getTimeInMillis() / 1000.0, to.get_calendar().getTimeInMillis() / 1000.0);
    }

    /**
     * Shows the time range start..stop (seconds) and keeps it; a plot that follows the global time
     * range sets that range too, so all such plots (and DAQ channels) take it.
     */
    public void setTimeRange(double start, double stop) {
        // The x axis is fixed to the range and the y axis is left alone; channels recalculate for
        // the range and the plot is cleared.
        inInit = false;
        cyvoTecAxisX.setAutoScale(false);
        cyvoTecAxisX.setActMinMax(start, stop);
        if (useGlobalTimeRange) {
            cyvoTecSelection.setGlobalTimeRange(start, stop);
        }
        for (DOOCSChannel ch : doocsAdrList.channels) {
            ch.recalc();
        }
        scheduleClearPlot();
    }

    /**
     * Adds to this DFT or histogram plot a reference copy of each live channel's curve, which
     * stays while the live curves move; when there are copies already, takes them again.
     */
    public void addReferences() {
        // On a second call the existing copies take the live curves again and no new channels are
        // made.
        boolean again = false;
        for (DOOCSChannel ch : doocsAdrList.channels) {
            // Only reference channels whose container is a DOOCSDataContainerRefDFT are taken
            // again.
            if (ch.isRefChannel && ch.dataContainer instanceof DOOCSDataContainerRefDFT) {
                ((DOOCSDataContainerRefDFT) ch.dataContainer).takeCopy();
                again = true;
            }
        }
        if (again) {
            scheduleUpdate();
            return;
        }
        // Any plot type other than PLOTDFT gives histogram references; the popup offers this only
        // for DFT and histogram plots.
        PlotType ref = plotType == PlotType.PLOTDFT ? PlotType.PLOTDFTREF : PlotType.PLOTHISTOGRAMREF;
        PlotType own = plotType;
        // Goes over a copy of the list, because copies are added during the loop; the new ones are
        // therefore not visited again.
        for (DOOCSChannel ch : new ArrayList<>(doocsAdrList.channels)) {
            if (ch.isRefChannel || ch.dataContainer == null) {
                continue;
            }
            // The finally block restores the plot type even when clone throws.
            plotType = ref; // the copy's container follows the plot type while it is made
            DOOCSChannel r;
            try {
                r = DOOCSChannel.clone(this, this, ch, ref);
            } finally {
                plotType = own;
            }
            r.isRefChannel = true;
            // Each copy gets a darker colour of its original, so both curves can be told apart.
            r.lineColor = ch.lineColor.darker();
            // Each copy starts monitoring at once, whether or not the plot is in run mode.
            r.startMonitoring();
            doocsAdrList.channels.add(r);
        }
        scheduleUpdate();
    }

    /** Writes the shown data of all channels to <java.io.tmpdir>/jdddPlot; returns the file. */
    public File showAsText() {
        // The file name is fixed, so each call overwrites the text of the previous one.
        File file = new File(System.getProperty("java.io.tmpdir"), "jdddPlot");
        // The stream is closed by try-with-resources. A file that cannot be opened throws
        // FileNotFoundException, an IOException, and gives null.
        try (PrintStream ps = new PrintStream(new FileOutputStream(file))) {
            doocsAdrList.print(ps);
            return file;
        } catch (IOException e) {
            System.err.println("CyvoTec_2.showAsText: " + e);
            return null;
        }
    }

    void setShowToolTips(boolean flag) {
        showToolTips = flag;
        if (flag) {
            // Swing asks getToolTipText only of registered components, so this switch is what
            // really turns the tips on and off.
            ToolTipManager.sharedInstance().registerComponent(this);
        } else {
            ToolTipManager.sharedInstance().unregisterComponent(this);
        }
    }

    // ---------- parameters ----------

    /** Own parameters and their defaults (left out of the XML). */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        // Pairs of parameter name and default. The LinkedHashMap keeps this order for the
        // parameter list and the XML.
        String[] d = {"plotType", "", "titleText", "", "titleColor", "51,51,51", "titleFont", "Arial,1,14",
            "legendFont", "Arial,0,10", "bgColor", "220,220,220", "scaleColor", "51,51,51", "clearColor", "255,255,255",
            "showTitle", "true", "showLegend", "true", "showToolTips", "false", "updateTime", "1.0", "border", "false",
            "omitXscale", "false", "omitYscale", "false", "yNormalized", "false", "overwriteMode", "false",
            "persistenceMode", "true", "showDataTip", "false", "showStatusColor", "true", "mathFunction", "Off",
            "useGlobalTimeRange", "false", "xResolution", "-1", "toolTipText", "", "layer", "NONE", "scale", "true"};
        for (int i = 0; i < d.length; i += 2) {
            DEFAULTS.put(d[i], d[i + 1]);
        }
    }

    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        // The list starts with the name, then the plot's own parameters, then the bounds and, for
        // all but XY2, the parts.
        List<DOOCSParameter> l = new ArrayList<>();
        l.add(new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL));
        for (String n : DEFAULTS.keySet()) {
            String d = DEFAULTS.get(n);
            if (this instanceof CyvoTecXY2 && (n.equals("plotType") || n.equals("useGlobalTimeRange") || n.equals("toolTipText"))) {
                continue; // fixed for XY2, or unknown to its XML writer
            }
            // The type follows from the default and the name: "showTitle" with "true" is BOOLEAN,
            // "bgColor" is COLOR, and "updateTime" with "1.0" is STRING.
            jddd.ParameterTypes t = d.equals("true") || d.equals("false") ? jddd.ParameterTypes.BOOLEAN
                    : n.endsWith("Color") ? jddd.ParameterTypes.COLOR : n.endsWith("Font") ? jddd.ParameterTypes.FONT
                    : n.equals("layer") ? jddd.ParameterTypes.LAYER : n.equals("plotType") || n.equals("mathFunction")
                    ? jddd.ParameterTypes.CHOICE : jddd.ParameterTypes.STRING;
            // Only "scale" gets the SCALE level; the others are NORMAL.
            l.add(new DOOCSParameter(n, t, n.equals("scale") ? jddd.Levels.SCALE : jddd.Levels.NORMAL));
        }
        l.add(new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE));
        if (!(this instanceof CyvoTecXY2)) { // the XY2 plot adds the parts to the list itself
            add(l, doocsAdrList.getDOOCSParameterList());
            add(l, cyvoTecAxisX.getDOOCSParameterList());
            add(l, cyvoTecAxisY.getDOOCSParameterList());
        }
        return l.toArray(new DOOCSParameter[0]);
    }

    private static void add(List<DOOCSParameter> l, DOOCSParameter[] a) {
        for (DOOCSParameter p : a) {
            l.add(p);
        }
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        // The enum names, in declaration order; valueOf in setDOOCSParameter reads them back.
        if (parameter.equals("plotType")) {
            String[] s = new String[PlotType.values().length];
            for (int i = 0; i < s.length; i++) {
                s[i] = PlotType.values()[i].name();
            }
            return s;
        }
        // The display strings of the math functions, which setDOOCSParameter also accepts.
        if (parameter.equals("mathFunction")) {
            String[] s = new String[CyvoTecSelection.MathType.values().length];
            for (int i = 0; i < s.length; i++) {
                s[i] = CyvoTecSelection.getMathFctString(CyvoTecSelection.MathType.values()[i]);
            }
            return s;
        }
        // Any other parameter is answered by the channel list.
        return doocsAdrList.getDOOCSPropertyAllowedValues(parameter);
    }

    /** The element named as the class, with name and bounds as attributes and the values that differ from the defaults. */
    @Override
    public StringBuffer getDOOCSXmlStructure() {
        // The simple class name becomes the tag, so each subclass writes its own element.
        String tag = getClass().getSimpleName();
        StringBuffer sb = new StringBuffer("<" + tag + " ");
        sb.append("name=\"").append(DOOCSParameter.correct(getName())).append("\" ");
        sb.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(getBounds())).append("\">\n");
        for (DOOCSParameter p : getDOOCSParameterList()) {
            String n = p.parameter;
            if (n.equals("name") || n.equals("bounds")) {
                continue;
            }
            Object v = getDOOCSParameter(n);
            // Values are compared as text: showTitle true gives "true", and updateTime 1.0f gives
            // "1.0", so both match DEFAULTS and are left out. Empty "adr..." values and part
            // defaults are skipped as well.
            if (v == null || v.toString().equals(DEFAULTS.get(n)) || (n.startsWith("adr") && v.toString().isEmpty())
                    || v.toString().equals(partDefault(n))) {
                continue;
            }
            sb.append("<").append(n).append(">").append(DOOCSParameter.correct(v.toString())).append("</").append(n).append(">");
        }
        sb.append("</").append(tag).append(">\n");
        return sb;
    }

    /** Default of an axis or channel parameter, as text. */
    private String partDefault(String n) {
        // Example: "xMin" gives "0.0" and "yLimitMax" gives "1.0E10".
        if (n.matches("[xy](Min|DefaultMin)")) return "0.0";
        if (n.matches("[xy](Max|DefaultMax)")) return "1000.0";
        if (n.matches("[xy]LimitMin")) return "-1000000.0";
        if (n.matches("[xy]LimitMax")) return "1.0E10";
        if (n.matches("[xy](IsLog|IsInt|HasGrid|ShowMinMaxOnly)")) return "false";
        if (n.matches("[xy](AutoScale|ShowText|ScaleFromServer)")) return "true";
        if (n.matches("[xy]StrokeSize")) return "1";
        if (n.matches("[xy]TickLength")) return "5";
        if (n.matches("[xy]TextFont")) return "Arial,1,12";
        if (n.matches("[xy]TextColor")) return "51,51,51";
        if (n.equals("xSpaceLeft")) return "0";
        if (n.matches("lineStyle\\d+")) return "Line";
        if (n.matches("lineWidth\\d+")) return "2";
        if (n.matches("lineMark\\d+")) return "None";
        if (n.matches("interpretation\\d+")) return "Standard";
        if (n.matches("visible\\d+")) return "true";
        // "lineColor" has 9 characters, so "lineColor3" gives index 3, and the default is the
        // colour createColorByIndex makes for that index.
        if (n.matches("lineColor\\d+")) {
            return DOOCSParameter.getDoocsColor(DOOCSChannel.createColorByIndex(Integer.parseInt(n.substring(9)), this));
        }
        return null;
    }

    @Override
    public void setDOOCSParameter(String parameter, String value) {
        // A null value is ignored and causes no repaint.
        if (value == null) {
            return;
        }
        // Most fields take the trimmed text; titleText and toolTipText keep the raw value, with
        // its spaces.
        String v = value.trim();
        switch (parameter) {
            case "name": setName(v); break;
            case "bounds": setBounds(DOOCSParameter.convertToBounds(v)); break;
            // The empty default is ignored; a name that is not a constant makes valueOf throw
            // IllegalArgumentException.
            case "plotType":
                if (!v.isEmpty()) {
                    plotType = PlotType.valueOf(v);
                    plotDataType = plotType;
                    cyvoTecAxisX.isTime = plotType == PlotType.PLOTHIST;
                }
                break;
            case "titleText": titleText = value; break;
            case "titleColor": titleColor = v; break;
            case "titleFont": titleFont = v; break;
            case "legendFont": legendFont = v; cyvoTecLegend.setLegendFont(DOOCSParameter.convertToFont(v)); break;
            case "bgColor": bgColor = v; setBackground(DOOCSParameter.convertToColor(v, this)); break;
            case "scaleColor": scaleColor = v; break;
            case "clearColor": clearColor = DOOCSParameter.convertToColor(v, this); break;
            case "showTitle": showTitle = Boolean.parseBoolean(v); break;
            case "showLegend": showLegend = Boolean.parseBoolean(v); break;
            case "showToolTips": setShowToolTips(Boolean.parseBoolean(v)); break;
            // Text that does not parse throws NumberFormatException here; the boolean cases give
            // false for any text but "true", ignoring case.
            case "updateTime": doocsUpdateTime = Float.parseFloat(v); break;
            case "border": border = Boolean.parseBoolean(v); break;
            case "omitXscale": omitXscale = Boolean.parseBoolean(v); break;
            case "omitYscale": omitYscale = Boolean.parseBoolean(v); break;
            case "yNormalized": isNormalized = Boolean.parseBoolean(v); break;
            case "overwriteMode": overwriteMode = Boolean.parseBoolean(v); break;
            case "persistenceMode": persistenceMode = Boolean.parseBoolean(v); break;
            case "showDataTip": showDataTip = Boolean.parseBoolean(v); break;
            case "showStatusColor": showStatusColor = Boolean.parseBoolean(v); break;
            case "useGlobalTimeRange": useGlobalTimeRange = Boolean.parseBoolean(v); break;
            // Passed to the list at once as well as at the next start of run mode.
            case "xResolution": xResolution = Integer.parseInt(v); doocsAdrList.setResolution(xResolution); break;
            case "toolTipText": setDoocsToolTipText(value); break;
            case "layer": layer = v; break;
            case "scale": doocsScale = Boolean.parseBoolean(v); break;
            case "runMode": setRunMode(Boolean.parseBoolean(v)); break;
            // Matches the display string or the enum name, ignoring case; with no match the
            // function stays unchanged.
            case "mathFunction":
                for (CyvoTecSelection.MathType mt : CyvoTecSelection.MathType.values()) {
                    if (CyvoTecSelection.getMathFctString(mt).equalsIgnoreCase(v) || mt.name().equalsIgnoreCase(v)) {
                        cyvoTecSelection.setMathFct(mt);
                    }
                }
                break;
            // Any other name goes, untrimmed, to the channel list and both axes in turn.
            default:
                doocsAdrList.setDOOCSParameter(parameter, value);
                cyvoTecAxisX.setDOOCSParameter(parameter, value);
                cyvoTecAxisY.setDOOCSParameter(parameter, value);
                break;
        }
        // Repaints after every accepted parameter.
        repaint();
    }

    @Override
    public Object getDOOCSParameter(String parameter) {
        // Booleans and the float come back boxed, which is why the XML writer compares them
        // through toString.
        switch (parameter) {
            case "name": return getName();
            case "bounds": return DOOCSParameter.getDoocsBounds(getBounds());
            case "plotType": return plotType.name();
            case "titleText": return titleText;
            case "titleColor": return titleColor;
            case "titleFont": return titleFont;
            case "legendFont": return legendFont;
            case "bgColor": return bgColor;
            case "scaleColor": return scaleColor;
            case "clearColor": return DOOCSParameter.getDoocsColor(clearColor);
            case "showTitle": return showTitle;
            case "showLegend": return showLegend;
            case "showToolTips": return showToolTips;
            case "updateTime": return doocsUpdateTime;
            case "border": return border;
            case "omitXscale": return omitXscale;
            case "omitYscale": return omitYscale;
            case "yNormalized": return isNormalized;
            case "overwriteMode": return overwriteMode;
            case "persistenceMode": return persistenceMode;
            case "showDataTip": return showDataTip;
            case "showStatusColor": return showStatusColor;
            case "useGlobalTimeRange": return useGlobalTimeRange;
            case "xResolution": return xResolution;
            case "toolTipText": return toolTip;
            case "layer": return layer;
            case "scale": return doocsScale;
            case "runMode": return runMode;
            case "mathFunction": return cyvoTecSelection.getMathFctString();
            default:
                break;
        }
        // For other names the channel list is asked first, then the x axis, then the y axis; the
        // first non-null answer wins.
        Object r = doocsAdrList.getDOOCSParameter(parameter);
        if (r == null) {
            r = cyvoTecAxisX.getDOOCSParameter(parameter);
        }
        return r != null ? r : cyvoTecAxisY.getDOOCSParameter(parameter);
    }

    @Override public void setDnDText(String text) { dndText = text; }
    @Override public String getDnDText() { return dndText; }
    @Override public void setFullDoocsAddress(String address) { fullDoocsAddress = address; }
    @Override public String getFullDoocsAddress() { return fullDoocsAddress; }
    @Override public void setDoocsToolTipText(String ttt) { toolTip = ttt == null ? "" : ttt; }
    @Override public String getDoocsToolTipText() { return toolTip; }
    @Override public void setDoocsScale(boolean scale) { doocsScale = scale; }
    @Override public boolean getDoocsScale() { return doocsScale; }
    @Override public void setDoocsLayer(String l) { layer = l; }
    @Override public String getDoocsLayer() { return layer; }
    @Override public void setInitialBounds(Rectangle bounds) { initialBounds = bounds; }
    @Override public Rectangle getInitialBounds() { return initialBounds; }
    @Override public void addDOOCSMouseListener(MouseInputListener ml) { addMouseListener(ml); addMouseMotionListener(ml); }
    /**
     * Flipping and rotating change nothing on a plot; the list of changes is returned as given.
     */
    @Override public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) { return change; }
    @Override public ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> change) { return change; }
    @Override public ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> change) { return change; }
    @Override public ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> change) { return change; }

    /** The channels' error texts, one a line; null when all are fine. */
    @Override
    public String getErrorMessage() {
        // Only channels that report a legend error add their message; without any, the result is
        // null.
        StringBuilder sb = new StringBuilder();
        for (DOOCSChannel ch : doocsAdrList.channels) {
            if (ch.getLegendError()) {
                sb.append(ch.chanErrorMsg).append('\n');
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    @Override
    public void reconnect() {
        // In run mode, stopping cancels monitoring and ends the thread, and starting again opens
        // new monitors and a new thread; while stopped nothing happens.
        if (runMode) {
            setRunMode(false);
            setRunMode(true);
        }
    }

    @Override
    public void dispose() {
        // Stops the update thread and monitoring before each channel is disposed.
        setRunMode(false);
        for (DOOCSChannel ch : doocsAdrList.channels) {
            ch.dispose();
        }
    }

    @Override
    public String toString() {
        // The component name, which is null until setName is called.
        return getName();
    }
}
