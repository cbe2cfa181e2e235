/*
 * Represents one plotted signal. It keeps the channel address strings and picks one
 * DOOCSDataContainer variant from the plot type and the address prefix ("file:", "daq:" or a
 * DOOCS-style path), then owns that container. Lifecycle, scaling, painting, printing and tooltip
 * calls are forwarded to the container. Display settings (color, stroke, line style, marks,
 * interpretation) live here, and changing them asks the owning plot to repaint or update. The
 * usual order is: construct, then setDoocsAdr/createContainer or init, then startMonitoring, then
 * repeated update and paint, then cancel or remove. The channel shares the plot's colorIndex,
 * doocsAdrList.countChannels and plotDataType with its owning plot.
 */
package CyvoTec;

import CyvoTec.utils.EventNumberDialog;
import CyvoTec.utils.InterpretationComboBox;
import CyvoTec.utils.MarksComboBox;
import CyvoTec.utils.PlotDataTable;
import CyvoTec.utils.StyleComboBox;
import CyvoTec.utils.msTimeRange;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.PrintStream;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/**
 * class handles individual channel and owns dataContainer
 *
 */
public class DOOCSChannel {

    /**
     * Stays null until createContainer finds a matching source, and remove clears it again. Nearly
     * every forwarding method checks it for null first.
     */
    public DOOCSDataContainer dataContainer;    // holds the data 
    /**
     * Container of another channel that reference DFT or histogram containers read from. It is set
     * by clone, and remove cancels and clears it.
     */
    public DOOCSDataContainer refContainer;
    public java.awt.Color lineColor; // the line color
    public String regexFilter;        // regular expression of keywords for filter
    public String filter = "none";    // filter name
    /**
     * Assigned in update from the plot's running channel counter. It is used as the data-table row
     * and as the match key in setDataParameter.
     */
    public int channelIndex;         // channel position, set during update
    public boolean isRefChannel = false; // reference channel
    /**
     * initSpect and initDFT set this to true, and initXY sets or clears it for some sources. It is
     * exposed through isTD.
     */
    private boolean isTd = false;                 // time domain data

    /**
     * Delegates to remove, so it stops monitoring, drops both containers and lowers the plot's
     * channel count.
     */
    void dispose() {
        remove();
    }

    public enum LineStyle {

        /**
         * The two CandleStick styles get special handling in setLineStyle and isCandleStick. The
         * histogram init routines force BarFilled or StepLine.
         */
        NoLine,
        Line,
        LineFit,
        LineFilled,
        Bar,
        BarFilled,
        VarBar,
        CandleStickFull,
        CandleStickAvr,
        StepLine,
        StepLineFilled
    }                                            // type of line style representation 
    public LineStyle lineStyle = LineStyle.Line; // line style
    /**
     * getStrokeSize reads back only the width, cast to int.
     */
    public java.awt.BasicStroke strokeSize;                // size of the line plot in number of pixels

    public enum Marks {

        None,
        Dot,
        Cross,
        CrossSmall,
        Square,
        Cross45,
        Circle,
        Triangle,
        Diamond
    }                                            // type of line marks
    public Marks marks = Marks.None;       // do we have marks and which type

    public enum Interpretation {

        /**
         * getIndexFromInterpretation maps these values to a wave index. setInterpretation also
         * accepts a name followed by a space and extra text.
         */
        Standard,
        Amplitude,
        Phase,
        I,
        Q,
        Chan0,
        Chan1,
        Chan2,
        Chan3,
        Chan4,
        Chan5,
        Chan6,
        Chan7,
        Chan8,
        Chan9,
        YWithSigma
    }

    public Interpretation interpretation = Interpretation.Standard;

    /**
     * This is static, and every constructor replaces it with a 1-pixel dashed stroke (4 on, 2
     * off). All channels therefore share the instance built most recently.
     */
    public static java.awt.BasicStroke strokeMath;

    public CyvoTec_2 plot;
    public String doocsAdr;
    public String doocsSecondAdr;

    /**
     * Stored by createMathFct and handed to the container in paintMathFct together with the
     * selection.
     */
    private CyvoTecMath mathFct;
    public CyvoTecSelection selection;

    /**
     * Cleared when a "file:" address is resolved. It can be changed through setReadEgu or the
     * "readEgu" channel parameter.
     */
    public boolean doocsReadEGU = true;

    /**
     * createContainer sets this only when a container was actually built, and nothing here resets
     * it. autoScaleX, autoScaleY and paintComponent skip the channel while it is false.
     */
    public boolean isInitialized = false;
    public boolean isVisible = true;
    /**
     * Set by the PLOTXY probe to record whether reading the address with ".HIST" appended
     * succeeded.
     */
    public boolean isHist = false;

    /**
     * A non-empty message takes precedence over the container's legend text and status text.
     */
    public String chanErrorMsg = null;
    public DOOCSInfoTip infoTip;
    protected boolean hasDataTip = false;

    /**
     * isOnDataTip stores the hit index here, and getDataTipText and getDataTipPosition later read
     * it. isOnDataTip must therefore be called before either of them.
     */
    private int detectedIndex;

    // variables for the data source
    public enum DataSource {

        /**
         * Source kinds handed to the init routines. Each routine maps only some of them to a
         * container and leaves dataContainer null for the rest.
         */
        NONE,
        DOOCS,
        FILE,
        DOOCS_HIST,
        DAQ,
        DOOCS_SPECT,
        DOOCS_XY,
        DOOCS_XY2,
        DOOCS_DFT
    };                         // enum for source types of the data container

    /**
     * createColorByIndex reads this table with i % 63, so the index wraps around. For example,
     * colorIndex 70 selects entry 7.
     */
    public static final java.awt.Color[] colTab = new java.awt.Color[]{
            new java.awt.Color(51, 0, 102), // 0: deep blue
            new java.awt.Color(0, 250, 0), // 1: green
            new java.awt.Color(0, 0, 250), // 2: blue
            new java.awt.Color(250, 200, 0), // 3: yellow
            new java.awt.Color(0, 250, 250), // 4: turquoise
            new java.awt.Color(250, 0, 250), // 5: pink
            new java.awt.Color(80, 130, 250), // 6: blue
            new java.awt.Color(250, 130, 130), // 7: orange
            new java.awt.Color(130, 250, 0), // 8: lime
            new java.awt.Color(0, 250, 130), // 9: aqua green
            new java.awt.Color(200, 130, 0), // 10: orange brown
            new java.awt.Color(0, 130, 250), // 11: azure blue
            new java.awt.Color(130, 0, 250), // 12: violet blue
            new java.awt.Color(130, 250, 130), // 13: bright green
            new java.awt.Color(130, 80, 250), // 14: medium blue
            new java.awt.Color(200, 130, 130), // 15: grey pink

            new java.awt.Color(0, 130, 0), // 16: dark green
            new java.awt.Color(130, 0, 0), // 17: dark red
            new java.awt.Color(0, 0, 130), // 18: dark blue
            new java.awt.Color(0, 130, 130), // 19
            new java.awt.Color(130, 130, 0), // 20
            new java.awt.Color(130, 0, 130), // 21

            new java.awt.Color(120, 200, 120), // 22
            new java.awt.Color(100, 100, 100), // 23
            new java.awt.Color(0, 150, 50), // 24
            new java.awt.Color(0, 200, 150), // 25
            new java.awt.Color(80, 200, 50), // 26
            new java.awt.Color(150, 200, 200), // 27
            new java.awt.Color(80, 200, 250), // 28
            new java.awt.Color(80, 150, 200), // 29
            new java.awt.Color(80, 250, 50), //  30
            new java.awt.Color(80, 150, 250), //  31
            new java.awt.Color(0, 200, 100), //  32
            new java.awt.Color(0, 250, 120), //  33
            new java.awt.Color(0, 250, 200), //  34
            new java.awt.Color(50, 150, 0), //  35
            new java.awt.Color(50, 200, 0), //  36
            new java.awt.Color(50, 50, 100), //  37
            new java.awt.Color(50, 50, 200), //  38
            new java.awt.Color(80, 250, 0), //  39
            new java.awt.Color(80, 50, 50), //  40
            new java.awt.Color(80, 50, 150), //  41
            new java.awt.Color(80, 50, 250), //  42
            new java.awt.Color(80, 100, 50), //  43
            new java.awt.Color(80, 100, 100), //  44
            new java.awt.Color(80, 150, 50), //  45
            new java.awt.Color(80, 100, 150), //  46
            new java.awt.Color(80, 150, 250), //  47
            new java.awt.Color(80, 150, 150), //  48
            new java.awt.Color(120, 100, 200), //  49
            new java.awt.Color(80, 150, 100), //  50
            new java.awt.Color(120, 150, 200), //  51
            new java.awt.Color(80, 200, 50), //  52
            new java.awt.Color(80, 200, 150), //  53
            new java.awt.Color(120, 200, 250), //  54
            new java.awt.Color(80, 250, 50), //  55
            new java.awt.Color(80, 200, 200), //  56
            new java.awt.Color(120, 200, 100), //  57
            new java.awt.Color(80, 250, 250), //  58
            new java.awt.Color(80, 250, 100), //  59
            new java.awt.Color(100, 250, 250), //  60
            new java.awt.Color(120, 250, 200), //  61
            new java.awt.Color(150, 250, 250), //  62
            new java.awt.Color(250, 250, 250), //  63
            new java.awt.Color(50, 250, 150),};            //  64

    /**
     * Palette used instead of colTab when the plot type is PLOTHIST, indexed the same way with i %
     * 63.
     */
    protected static final java.awt.Color[] colTabHist = new java.awt.Color[] {
    	new java.awt.Color(255, 255, 150),	// 0
    	new java.awt.Color(255, 0, 255),	// 1
    	new java.awt.Color(255, 205, 5),	// 2
    	new java.awt.Color(5, 50, 255),		// 3
    	new java.awt.Color(255, 50, 5),		// 4
    	new java.awt.Color(5, 255, 5),		// 5
    	new java.awt.Color(170, 120, 5),	// 6
    	new java.awt.Color(5, 130, 130),	// 7
    	new java.awt.Color(130, 5, 255),	// 8
    	new java.awt.Color(255, 5, 120),	// 9
    	new java.awt.Color(50, 130, 255),	// 10
    	new java.awt.Color(255, 130, 5),	// 11
    	new java.awt.Color(130, 255, 5),	// 12
    	new java.awt.Color(130, 5, 130),	// 13
    	new java.awt.Color(130, 175, 5),	// 14
    	new java.awt.Color(55, 130, 130),	// 15
    	new java.awt.Color(255, 130, 255),	// 16
    	new java.awt.Color(130, 255, 255),	// 17
    	new java.awt.Color(255, 255, 130),	// 18
    	new java.awt.Color(255, 130, 130),	// 19
    	new java.awt.Color(130, 130, 255),	// 20
    	new java.awt.Color(130, 255, 130),	// 21
    	new java.awt.Color(135, 55, 135),	// 22
    	new java.awt.Color(155, 155, 155),	// 23
    	new java.awt.Color(255, 105, 205),	// 24
    	new java.awt.Color(255, 55, 105),	// 25
    	new java.awt.Color(175, 55, 205),	// 26
    	new java.awt.Color(105, 55, 55),	// 27
    	new java.awt.Color(175, 55, 5),		// 28
    	new java.awt.Color(175, 105, 55),	// 29
    	new java.awt.Color(175, 5, 205),	// 30
    	new java.awt.Color(175, 105, 5),	// 31
    	new java.awt.Color(255, 55, 155),	// 32
    	new java.awt.Color(255, 5, 135),	// 33
    	new java.awt.Color(255, 5, 55),		// 34
    	new java.awt.Color(205, 105, 255),	// 35
    	new java.awt.Color(205, 55, 255),	// 36
    	new java.awt.Color(205, 205, 155),	// 37
    	new java.awt.Color(205, 205, 55),	// 38
    	new java.awt.Color(175, 5, 255),	// 39
    	new java.awt.Color(175, 205, 205),	// 40
    	new java.awt.Color(175, 205, 105),	// 41
    	new java.awt.Color(175, 205, 5),	// 42
    	new java.awt.Color(175, 155, 205),	// 43
    	new java.awt.Color(175, 155, 155),	// 44
    	new java.awt.Color(175, 105, 205),	// 45
    	new java.awt.Color(175, 155, 105),	// 46
    	new java.awt.Color(175, 105, 5),	// 47
    	new java.awt.Color(175, 105, 105),	// 48
    	new java.awt.Color(135, 155, 55),	// 49
    	new java.awt.Color(175, 105, 155),	// 50
    	new java.awt.Color(135, 105, 55),	// 51
    	new java.awt.Color(175, 55, 205),	// 52
    	new java.awt.Color(175, 55, 105),	// 53
    	new java.awt.Color(135, 55, 5),		// 54
    	new java.awt.Color(175, 5, 205),	// 55
    	new java.awt.Color(175, 55, 55),	// 56
    	new java.awt.Color(135, 55, 155),	// 57
    	new java.awt.Color(175, 5, 5),		// 58
    	new java.awt.Color(175, 5, 155),	// 59
    	new java.awt.Color(155, 5, 5),		// 60
    	new java.awt.Color(135, 5, 55),		// 61
    	new java.awt.Color(105, 5, 5),		// 62
    	new java.awt.Color(5, 5, 5),		// 63
    	new java.awt.Color(205, 5, 155),}; // 64
    
    /**
     * Fixed status colors returned by getErrorColor, which picks one from the status bits passed
     * to it.
     */
    public static final java.awt.Color colRed = new java.awt.Color(1.0f, 0.0f, 0.0f);
    public static final java.awt.Color colOff = new java.awt.Color(.5f, .5f, .5f);
    public static final java.awt.Color colTrans = new java.awt.Color(1.0f, 1.0f, 0.0f);
    public static final java.awt.Color colAlt = new java.awt.Color(1.0f, 0.0f, 1.0f);
    public static final java.awt.Color colOffLine = new java.awt.Color(.25f, .25f, .25f);
    /**
     * getErrorColor returns one of these two when bit 0x8000 is set; bit 0 decides which.
     */
    public static final java.awt.Color colORnoError = java.awt.Color.CYAN;
    public static final java.awt.Color colORwError = java.awt.Color.ORANGE;

    //#########################################################################################################
    //#########################################################################################################
    //#########################################################################################################
    //#########################################################################################################
    /**
     * DOOCSChannel constructor
     *
     * @param p pointer of plot
     * @param adr plot channel name
     * @param adr2 channel name of 2nd axis
     */
    public DOOCSChannel(CyvoTec_2 p, String adr, String adr2) {
        // No container is built here. The caller must follow up with setDoocsAdr, createContainer
        // or init before data can be shown.
        plot = p;
        doocsAdr = adr;
        doocsSecondAdr = adr2;
        dataContainer = null;
        chanErrorMsg = null;
        // The color comes from the plot's current colorIndex, and the index is then advanced so
        // the next channel created on this plot gets the next palette entry.
        lineColor = createColorByIndex(p.colorIndex, p.getBackground());
        plot.colorIndex++;
        // Default 2-pixel solid stroke, replaced later by setStrokeSize.
        strokeSize = new java.awt.BasicStroke(2.0f);
        float[] dash = {4.0f, 2.0f};
        // Rebuilds the shared static dashed stroke with identical parameters on every
        // construction.
        strokeMath = new java.awt.BasicStroke(
                1.0f, // Width
                java.awt.BasicStroke.CAP_BUTT, // End cap
                java.awt.BasicStroke.JOIN_MITER, // Join style
                10.0f, // Miter limit
                dash, // Dash pattern
                0.0f);                                    // Dash phase
        // The info tip is bound to the plot. cancel, isOnDataTip and paintComponent use it without
        // a null check.
        infoTip = new DOOCSInfoTip(p);
    }

    /**
     * Builds a new channel on plotSrc with the source channel's addresses and color. For reference
     * plot types, the source's container becomes the new channel's refContainer, and init() then
     * builds the reference container through setDoocsAdr and createContainer using plotSrc's plot
     * type. A source without a container only causes a console message, and the copy continues.
     * Constructing the copy advances plotSrc.colorIndex even though the color is overwritten
     * afterwards.
     */
    static DOOCSChannel clone(CyvoTec_2 plotSrc, CyvoTec_2 p, DOOCSChannel chan, CyvoTec_2.PlotType plotT) {
        if (chan.dataContainer == null) {
            System.out.println("Ref == NULL!! "+chan.toString());
        }
        DOOCSChannel ch = new DOOCSChannel(plotSrc, chan.doocsAdr, chan.doocsSecondAdr);
        // Only the two reference plot types get a refContainer and an immediate init. For all
        // other types the copy has no container until init or setDoocsAdr is called.
        if((plotT == CyvoTec_2.PlotType.PLOTDFTREF) || (plotT == CyvoTec_2.PlotType.PLOTHISTOGRAMREF)) {
            ch.refContainer = chan.dataContainer;
            // dataContainer is still null here, so init goes through setDoocsAdr to create the
            // container before calling its init.
            ch.init();
        }
        // Assigned after the constructor so the copy keeps the source's color instead of the next
        // palette entry.
        ch.lineColor = chan.lineColor;
        ch.doocsAdr = chan.doocsAdr;
        ch.doocsSecondAdr = chan.doocsSecondAdr;
        return ch;
    }
    //#########################################################################################################
    //#########################################################################################################
    //#########################################################################################################
    //#########################################################################################################

    /**
     * set new DOOCS address and second address and make a new dataContainer if needed
     *
     * @param adr new plot channel name
     * @param adr2 channel name of 2nd axis
     */
    public void setDoocsAdr(String adr, String adr2) {
        // A null address is ignored and the existing container stays in place.
        if (adr == null) {
            return;
        }
        // A trailing ".HIST" is removed, so "A/B/C/D.HIST" becomes "A/B/C/D". History display is
        // instead selected by the plot type and the probe in createContainer.
        if (adr.endsWith(".HIST")) {
            adr = adr.substring(0, adr.length() - 5);
        }
        // The address counts as changed when no previous address exists or the text differs.
        boolean adrHasChanged = ((doocsAdr == null) || !doocsAdr.contentEquals(adr));
        if (!adrHasChanged && (adr2 != null)) {
            adrHasChanged = (doocsSecondAdr == null) || !doocsSecondAdr.contentEquals(adr2);
        }
        // The container is rebuilt on a change or when none exists yet. The old container is
        // cancelled first so its monitoring stops before it is replaced.
        if (adrHasChanged || (dataContainer == null)) {
            if (dataContainer != null) {
                dataContainer.cancel();
            }
            createContainer(adr, adr2);
        }
    }

    /**
     * Cancels this channel and any reference container, then drops both. The decrement keeps the
     * plot's channel count in step, since update increments the same counter.
     */
    public void remove() {
        cancel();
        dataContainer = null;
        if(refContainer != null) {
            refContainer.cancel();
            refContainer = null;
        }
        plot.doocsAdrList.countChannels--;
    }

    public void plotWasCleared() {
        if (dataContainer != null) {
            dataContainer.plotWasCleared();
        }
    }

    /**
     * Only non-reference channels forward the notice. dataContainer is dereferenced directly, so
     * it must already exist.
     */
    public void refWasUpdated(boolean amount, msTimeRange range) {
        if(!isRefChannel) {
            dataContainer.refWasUpdated(amount, range);
        }
    }

    /**
     * Recomputes both the own container and the reference container when present.
     */
    public void recalc() {
        if (dataContainer != null) {
            dataContainer.recalc();
        }
        if(refContainer != null) {
            refContainer.recalc();
        }
    }

    /**
     * For this channel's plot, returns colTabHist for PLOTHIST and colTab otherwise, wrapping with
     * i % 63. For example, i = 65 returns entry 2.
     */
    public java.awt.Color createColorByIndex(int i, Color bg) {
        if(plot.plotType == CyvoTec_2.PlotType.PLOTHIST) {
        	return colTabHist[i%63];
        }	
        return colTab[i % 63];
    }
    
    /**
     * Static variant with the same palette choice, for callers that know only the plot and not a
     * channel.
     */
    public static java.awt.Color createColorByIndex(int i, CyvoTec_2 p) {
        if(p.plotType == CyvoTec_2.PlotType.PLOTHIST) {
        	return colTabHist[i%63];
        }	
        return colTab[i % 63];
    }

    //###################################################################
    // handle life cycle methods
    //###################################################################
    void initDFTRef(DataSource src, File file) {
        // Always builds the reference DFT container on refContainer, whatever the source. The EGU
        // text is copied from the reference when it exists.
        dataContainer = new DOOCSDataContainerRefDFT(this, refContainer);
        if(refContainer != null) {
            dataContainer.eguText = refContainer.eguText;
        }
    }
    /**
     * Builds the reference histogram container. The reference's EGU text labels the plot's x axis,
     * and the style is forced to filled bars.
     */
    void initHISTOGRAMRef(DataSource src, File file) {
        dataContainer = new DOOCSDataContainerRefHISTOGRAM(this, refContainer);
        if(refContainer != null) {
            plot.cyvoTecAxisX.setEguText(refContainer.eguText);
        }
        lineStyle = LineStyle.BarFilled;        
    }

    /**
     * Only a DOOCS source yields a histogram container; any other source leaves dataContainer
     * null.
     */
    void initHISTOGRAM(DataSource src, File file) {
        switch (src) {
            case DOOCS:
                dataContainer = new DOOCSDataContainerHistogram(this);
                break;
            default:
                dataContainer = null;
                break;
        }
        lineStyle = LineStyle.BarFilled;        
    }

    /**
     * Handles DOOCS spectrum and file spectrum sources. isTd is set to true even when no container
     * was created.
     */
    void initSpect(DataSource src, File file) {
        switch (src) {
            case DOOCS_SPECT:
                dataContainer = new DOOCSDataContainerSpect(this);
                break;
            case FILE:
                dataContainer = new DOOCSDataContainerSpectFile(this, file);
                break;
            default:
                dataContainer = null;
                break;
        }
        isTd = true;
    }

    /**
     * Handles DOOCS DFT and file DFT sources, and marks the channel as time domain in every case.
     */
    void initDFT(DataSource src, File file) {
        switch (src) {
            case DOOCS_DFT:
                dataContainer = new DOOCSDataContainerDFT(this);
                break;
            case FILE:
                dataContainer = new DOOCSDataContainerDFTFile(this);
                break;
            default:
                dataContainer = null;
                break;
        }
        isTd = true;
    }

    /**
     * The DAQ name string, with its "daq:" prefix already removed, is passed to the DAQ spectrum
     * container.
     */
    void initSpectDAQ(DataSource src, String file) {
        switch (src) {
            case DAQ:
                dataContainer = new DOOCSDataContainerSpectDAQ(this, file);
                break;
            default:
                dataContainer = null;
                break;
        }
    }

    /**
     * DOOCS and FILE sources both get the same DOOCS history container, and DAQ gets the DAQ name.
     * Every case switches the style to StepLine.
     */
    void initHist(DataSource src, File file, String strFile) {
        switch (src) {

            case DOOCS:
                dataContainer = new DOOCSDataContainerHist(this);
                break;
            case FILE:
                dataContainer = new DOOCSDataContainerHist(this);
                break;

            case DAQ:
                dataContainer = new DOOCSDataContainerHistDAQ(this, strFile);
                break;
            default:
                dataContainer = null;
                break;
        }
        lineStyle = LineStyle.StepLine;
    }

    /**
     * DOOCS builds a Location container and DOOCS_XY builds an XY container. createContainer
     * chooses between them by looking for "*" in the location part of the address.
     */
    void initLocation(DataSource src, File file) {
        switch (src) {
            case DOOCS:
                dataContainer = new DOOCSDataContainerLocation(this);
                break;
            case DOOCS_XY:
                dataContainer = new DOOCSDataContainerXY(this);
                break;
            case FILE:
                dataContainer = new DOOCSDataContainerLocationFile(this, file);
                break;
            default:
                dataContainer = null;
                break;
        }
    }

    /**
     * Besides choosing the container, the XY, XY2, HIST and SPECT cases overwrite the plot's
     * plotDataType, so the plot's data type follows what the address probe found. The XY cases
     * also clear isTd, and the SPECT case sets it.
     */
    void initXY(DataSource src, File file, File file2) {
        switch (src) {
            case DOOCS:
                dataContainer = new DOOCSDataContainer(this);
                break;
            case DOOCS_XY:
                dataContainer = new DOOCSDataContainerXY(this);
                plot.plotDataType = CyvoTec_2.PlotType.PLOTXY;
                isTd = false;
                break;
            case DOOCS_XY2:
                dataContainer = new DOOCSDataContainerXY(this);
                plot.plotDataType = CyvoTec_2.PlotType.PLOTXY2;
                isTd = false;
                break;
            case DOOCS_HIST:
                dataContainer = new DOOCSDataContainerHistXY(this);
                plot.plotDataType = CyvoTec_2.PlotType.PLOTHIST;
                break;
            case DOOCS_SPECT:
                dataContainer = new DOOCSDataContainerSpectXY(this);
                plot.plotDataType = CyvoTec_2.PlotType.PLOTSPECTRUM;
                isTd = true;
                break;
            case FILE:
                // For a file pair, the XY container is used when a second file was supplied; a
                // single file falls back to the history-XY container.
                if (file2 != null) {
                    dataContainer = new DOOCSDataContainerXY(this);
                } else {
                    dataContainer = new DOOCSDataContainerHistXY(this);
                }
                break;

            default:
                dataContainer = null;
                break;
        }

    }

    /**
     * Applies saved display settings, and all of them are skipped when marks is null. Each string
     * must equal an enum constant name, otherwise valueOf throws IllegalArgumentException.
     */
    void init(String marks, String lineStyle, int strokeSize, String interpret) {
        if (marks != null) {
            setLineMark(marks);
        }
        if (marks != null) {
            setLineStyle(lineStyle);
            setStrokeSize(strokeSize);
            setInterpretation(interpret);
        }
    }
    //###################################################################

    /**
     * create an appropriate DataContainer for the given diagram channel name
     *
     * @param adr plot channel name
     * @param adr2 channel name of 2nd axis
     */
    void createContainer(String adr, String adr2) {
        // A null address leaves the channel untouched.
        if(adr == null) {
            return;
        }
        // The addresses are stored even if no container comes out of the checks below.
        doocsAdr = adr;
        doocsSecondAdr = adr2;

        // need to check if we have a doocs address
        //===================================
        String tmp = doocsAdr;
        // Treats the text as a DOOCS-style address only if it has at least 5 characters, is not
        // "file:" or "daq:", and still contains a "/" (not leading) after the first two "/"-separated
        // segments are dropped. "FAC/DEV/LOC/PROP" leaves "LOC/PROP", so it qualifies.
        // "FAC/DEV/PROP" leaves "PROP", so it does not.
        boolean chAdr = true;
        if (tmp.length() < 5) {
            chAdr = false;
        }
        if (tmp.startsWith("file:") || tmp.startsWith("daq:")) {
            chAdr = false;
        } else {
            if (tmp.contains("/")) {
                tmp = tmp.substring(tmp.indexOf("/") + 1);
            }
            if (tmp.contains("/")) {
                tmp = tmp.substring(tmp.indexOf("/") + 1);
            }
            if (!tmp.contains("/")) {
                chAdr = false;
            }
            if (tmp.startsWith("/")) {
                chAdr = false;
            }
        }
        // A remaining text that starts with "epics:" overrides the checks above and is handled as
        // a channel address.
        if (tmp.startsWith("epics:")) {
            chAdr = true;
        }
        //===================================


        if (chAdr) {
            // The container kind follows the plot type. Plot types not listed here leave
            // dataContainer null and isInitialized unchanged.
            switch (plot.plotType) {
                case PLOTSPECTRUM:
                    initSpect(DataSource.DOOCS_SPECT, null);
                    break;
                case PLOTDFT:
                    initDFT(DataSource.DOOCS_DFT, null);
                    break;
                case PLOTHIST:
                    initHist(DataSource.DOOCS, null, null);
                    break;
                case PLOTXY2:
                    initXY(DataSource.DOOCS_XY2, null, null);
                    break;
                case PLOTDFTREF:
                    initDFTRef(DataSource.DOOCS, null);
                    break;
                case PLOTHISTOGRAMREF:
                    initHISTOGRAMRef(DataSource.DOOCS, null);
                    break;
                case PLOTHISTOGRAM:
                    initHISTOGRAM(DataSource.DOOCS, null);
                    break;
                case PLOTXY:
                    //DOOCSAdr CAN BE 2dim Location or a fit Channel. if .HIST is found it's hist
                    EqAdr eqAdr = new EqAdr(doocsAdr);
                    if (eqAdr.isValidAdr()) {
                        EqData inData = new EqData();
                        EqData resData = new EqData();
                        EqCall eqCall = new EqCall();
                        eqCall.get(eqAdr, inData, resData);
                        // A successful read with more than one element is split by column count.
                        // Multi-column data becomes an XY container unless the data type is 19,
                        // which gets a spectrum-XY container. Single-column data also gets
                        // spectrum-XY.
                        if ((resData.error() == 0) && (resData.array_length() > 1)) {
                            if (resData.get_numberOfCols() > 1) {
                            	if (resData.type() != 19) {
	                                /*recpoints with two dimension arrays: 
	                                 * TTF2.MAGNETS/LO.C2TL.A1/BPM8/H_POS
	                                 * TTF2.MAGNETS/CORR.C2TL.A1/VKV3.MVC3.A1/CURRENT
	                                 * TTF2.MAGNETS/CORR.C2TL.A1/KLE.MVC4.A1/CURRENT
	                                 */
	                                initXY(DataSource.DOOCS_XY, null, null); 
                            	}else { 
                            		/*recpoints with amplitude waves:
                            		 * MLC.GEN/LLRF.AM.BPRC/AM/LUTH		8 waves
                            		 * MLC.GEN/LLRF.PM.BPRC.SGM/PM/LUTH	4 wave
                            		 */
                            		initXY(DataSource.DOOCS_SPECT, null, null); 
                            	}
                            } else {
                                initXY(DataSource.DOOCS_SPECT, null, null); // spectrum Adr, Fit
                            }
                        } else { // error or array length <= 1
                            // A failed read or a scalar result lands here. If the plot already
                            // holds spectrum data, a plain DOOCS container is used. Otherwise
                            // ".HIST" is probed. Both probe outcomes build the history-XY
                            // container, and only isHist records whether the history read
                            // succeeded.
                            if (plot.plotDataType == CyvoTec_2.PlotType.PLOTSPECTRUM) {
                                // might be a scalar or old recpoint without array_length
                                initXY(DataSource.DOOCS, null, null); // scalar
                            } else {
                                // try EqAdr+".HIST" to check if we can read History
                                eqAdr = new EqAdr(doocsAdr + ".HIST");
                                eqCall.get(eqAdr, inData, resData);
                                if (resData.error() == 0) {
                                    isHist = true;
                                    initXY(DataSource.DOOCS_HIST, null, null);
                                } else {
                                    isHist = false;
                                    initXY(DataSource.DOOCS_HIST, null, null);
                                }
                            }
                        }
                        // The probe's call and data objects are released here. This runs only on
                        // the valid-address path, since only that path created them.
                        eqCall.free();
                        inData.free();
                        resData.free();
                    }
                    break;
                case PLOTLOCATION:
                    // A "*" in the location part selects the Location container, and any other
                    // valid address selects XY. An invalid address leaves no container.
                    eqAdr = new EqAdr(doocsAdr);
                    if (eqAdr.isValidAdr()) {
                        if (eqAdr.location().indexOf("*") >= 0) {
                            initLocation(DataSource.DOOCS, null);
                        } else {
                            initLocation(DataSource.DOOCS_XY, null);
                        }
                    }
                    break;
            }
        } else {
            // Handles everything that failed the address check: "file:" paths, "daq:" names and
            // other text.
            String fName = doocsAdr;
            if (fName.startsWith("file:")) {
                // The 5-character "file:" prefix is removed, so "file:/tmp/a.dat" becomes
                // "/tmp/a.dat". EGU reading is turned off for file data.
                fName = fName.substring(5);
                doocsReadEGU = false;
                try {

                    java.io.File file = new java.io.File(fName);
                    // An unreadable or missing file builds no container and records its absolute
                    // path in chanErrorMsg, which then replaces the legend text.
                    if (file.canRead()) { //  file exist

                        switch (plot.plotType) {
                            case PLOTSPECTRUM:
                                initSpect(DataSource.FILE, file);
                                break;
                            case PLOTHIST:
                                initHist(DataSource.FILE, file, null);
                                break;
                            case PLOTXY2: { // 2Dim
                                // If the second address starts with "file:", its File is passed
                                // and initXY picks the XY container; otherwise a single file is
                                // used. A null second address throws here, and the catch below
                                // turns that into the channel error message.
                                String fName2 = doocsSecondAdr;
                                if (fName2.startsWith("file:")) {
                                    fName2 = fName2.substring(5);
                                    java.io.File file2 = new java.io.File(fName2);
                                    initXY(DataSource.FILE, file, file2);
                                } else {
                                    initXY(DataSource.FILE, file, null);
                                }
                                break;
                            }
                            case PLOTXY:
                                initXY(DataSource.FILE, file, null);
                                break;
                            case PLOTDFTREF:
                                initDFTRef(DataSource.FILE, file);
                                break;
                            case PLOTHISTOGRAMREF:
                                initHISTOGRAMRef(DataSource.FILE, file);
                                break;
                            case PLOTLOCATION:
                                initLocation(DataSource.FILE, file);
                                break;
                            case PLOTHISTOGRAM:
                                initHISTOGRAM(DataSource.FILE, file);
                                break;

                        }
                    } else { // file does not exist or can't be read
                        String str = file.getAbsolutePath();
                        chanErrorMsg = "Can't read file error: " + str;
                    }
                } catch (Exception e) {
                    // can't construct this file
                    chanErrorMsg = "read file error: " + e.toString();
                }
            } else if (fName.startsWith("daq:")) { // daq:daq_name
                // The 4-character "daq:" prefix is removed, and the remaining name is handed to
                // the DAQ containers. Plot types not listed get no container.
                fName = fName.substring(4);
                switch (plot.plotType) {
                    case PLOTSPECTRUM:
                        initSpectDAQ(DataSource.DAQ, fName);
                        break;
                    case PLOTHIST:
                        initHist(DataSource.DAQ, null, fName);
                        break;
                    case PLOTDFTREF:
                        initDFTRef(DataSource.DAQ, null);
                        break;

                }
            } else {
                // Any other text still gets a DOOCS spectrum container when the plot is a spectrum
                // plot.
                if (plot.plotType == CyvoTec_2.PlotType.PLOTSPECTRUM) {
                    initSpect(DataSource.DOOCS_SPECT, null);
                }
            }
        }
        // isInitialized is set only when some branch produced a container.
        if (dataContainer != null) {
            isInitialized = true;
        }
    }  //createContainer
    //###################################################################

    public void findClosestDataPoint(DOOCSFindDataPoint dp, CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        // Hidden channels and channels without a container are left out of the nearest-point
        // search.
        if ((dataContainer != null) && (isVisible)) {
            dataContainer.findClosestDataPoint(dp, xaxis, yaxis);
        }
    }

    /**
     * Returns an empty string when there is no container.
     */
    public String getToolTipText(double dataX, double dataY, double sigmaY, String adrString, String yExtra, Color fg) {
        if (dataContainer != null) {
            return dataContainer.getToolTipText(dataX, dataY, sigmaY, adrString, yExtra, fg);
        }
        return ("");
    }

    /**
     * The index is stored in detectedIndex for the later text and position lookups. A hidden
     * channel stores 1 without asking the tip.
     */
    public int isOnDataTip(int x, int y) { // check if mouse is on a dataTip; returns index of dataTip
        if (isVisible) {
            detectedIndex = infoTip.isOnIndex(x, y);
        } else {
            detectedIndex = 1;
        }
        return detectedIndex;
    }

    public boolean isTD() { // this is time domain data
        return isTd;
    }

    public boolean isCandleStick() { // channel renders a candleStick
        // The same test setLineStyle uses to decide whether a style change needs a full update.
        return ((lineStyle == LineStyle.CandleStickFull) || (lineStyle == LineStyle.CandleStickAvr));
    }

    public String getDataTipText() {
        return infoTip.getText(detectedIndex);
    }

    public java.awt.Point getDataTipPosition() {
        return infoTip.getPosition(detectedIndex);
    }

    public boolean hasDataTips() {
        return hasDataTip;
    }

    /**
     * Only channels with a container are added to the legend list, and each added channel
     * schedules a plot repaint.
     */
    public void setLegend(java.util.List<DOOCSChannel> listChan) {
        if (dataContainer != null) {
            listChan.add(this);
            plot.scheduleRepaint();
        }

    }

    public int getIndexFromInterpretation(EqData ed) {
        int i = 0;
        switch (interpretation) {
            case Amplitude:
            case Chan0:
                i = 0;
                break;
            case Phase:
            case Q:
            case Chan1:
                i = 1;
                break;
            case Chan2:
                i = 2;
                break;
            case Chan3:
                i = 3;
                break;
            case Chan4:
                i = 4;
                break;
            case Chan5:
                i = 5;
                break;
            case Chan6:
                i = 6;
                break;
            case Chan7:
                i = 7;
                break;
            case Chan8:
                i = 8;
                break;
            case Chan9:
                i = 9;
                break;
            case Standard:
            case I:
            case YWithSigma:
            default:
                // pick the wave index from the data type
                switch (ed.type()) {
                    case 13:
                    case 19:
                    case 21:
                    case 101:
                    case 102:
                    case 107:
                    case 108:
                    case 1008:
                    case 1013:
                    case 1014:
                    case 1015:
                        i = 1;
                        break;
                    default:
                        i = 0;
                        break;
                }
        }
        return i;
    }

    /**
     * The row number is the channelIndex assigned during the latest update.
     */
    void setDataTable(PlotDataTable table) {
        table.setRow(channelIndex, this);
    }

    /**
     * Acts only on the channel whose channelIndex equals index. The parameter prefix decides which
     * combo-box type obj is cast to, so a mismatched obj throws ClassCastException.
     */
    void setDataParameter(int index, String parameter, Object obj) {
        if (channelIndex == index) {
            if (parameter.startsWith("Style")) {
                lineStyle = ((StyleComboBox) obj).getStyle();
            } else if (parameter.startsWith("Marks")) {
                marks = ((MarksComboBox) obj).getStyle();
            } else if (parameter.startsWith("interpretation")) {
                interpretation = ((InterpretationComboBox) obj).getStyle();
            }
        }
    }

    /**
     * Style, Marks and interpretation values must be enum names. "visible" follows
     * Boolean.parseBoolean, which is case-insensitive. "readEgu" is true only when the value
     * starts with lowercase "true".
     */
    void setChannelParameter(String parameter, String value) {
        if (parameter.startsWith("Style")) {
            setLineStyle(value);
        } else if (parameter.startsWith("Marks")) {
            setLineMark(value);
        } else if (parameter.startsWith("visible")) {
            isVisible = Boolean.parseBoolean(value);
        } else if (parameter.startsWith("interpretation")) {
            setInterpretation(value);
        } else if (parameter.startsWith("readEgu")) {
            boolean flag = false;
            if (value.startsWith("true")) {
                flag = true;
            }
            setReadEgu(flag);
        }
    }

    //###################################################################
    // life cycle methods
    //###################################################################
    /**
     * @return String with legend channel name
     */
    public String getLegendString() {
        // Same text, without a color override.
        return getLegendString(null);
    }

    /**
     * The text is the error message alone if one is set. Otherwise it is an optional normalized
     * range, the container's legend message and the math result. For example, a normalized range
     * of 0.00123 to 42 is written as "0.00123 ... 42.0 : " by %.3g.
     */
    public String getLegendString(java.awt.Color col) { // col is not null if it should be written in different color 
        StringBuilder tmp = new StringBuilder();
        if (chanErrorMsg != null && chanErrorMsg.length() > 0) {
            tmp.append(chanErrorMsg);
        } else {
            if (dataContainer != null) {
                if (plot.isNormalized) {
                	tmp.append(String.format("%.3g", dataContainer.normalizedYmin)).append(" ... ").append(String.format("%.3g", dataContainer.normalizedYmax)).append(" : ");
                }
                tmp.append(dataContainer.getLegendMsg());
                // A math result is appended only when it is longer than one character. It is
                // followed by three non-breaking spaces, which trim() keeps because trim removes
                // only characters up to U+0020.
                if (dataContainer.mathResult != null && dataContainer.mathResult.length() > 1) {
                    tmp.append(" : ");
                    tmp.append(dataContainer.mathResult);
                    tmp.append("\u00a0\u00a0\u00a0");
                }
            } else {
                tmp.append("Error: no data");
            }
        }

        // remove spaces before and behind
        String tmps = tmp.toString().trim();

        // re-wrap html text with the wanted color
        if (tmps.contains("<html>")) {
            tmps = tmps.replaceAll("<html>", "");
            tmps = tmps.replaceAll("</html>", "");
            if (chanErrorMsg != null && chanErrorMsg.length() > 0) {
                tmps = "<html><font color=\"red\">" + tmps + "</font></html>";
            } else {
                if (col == null) {
                    tmps = "<html>" + tmps + "</html>";
                } else {
                    tmps = "<html><font color=\"rgb(" + col.getRed() + "," + col.getGreen() + "," + col.getBlue() + ")\">" + tmps + "</font></html>";
                }
            }
        }
        return tmps;
    }

    /**
     * @return true if there was an error
     */
    public boolean getLegendError() {
        // Same emptiness test as getLegendString, so an empty message counts as no error.
        if (chanErrorMsg != null && chanErrorMsg.length() > 0) {
            return true;
        }
        return false;
    }

    public String getRegexFilter() {
        return regexFilter;
    }

    public void setRegexFilter(String fil) {
        regexFilter = fil;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String fil) {
        filter = fil;
    }

    public java.awt.Color getLineColor() {
        return lineColor;
    }

    /**
     * Triggers a legend refresh on the plot's address list so the new color shows there.
     */
    public void setLineColor(java.awt.Color col) {
        lineColor = col;
        plot.doocsAdrList.setLegend();
    }

    /**
     * The float line width is truncated to an int.
     */
    public int getStrokeSize() {
        return (int) strokeSize.getLineWidth();
    }

    /**
     * Replaces the stroke with a solid one that uses BasicStroke's default cap and join.
     */
    public void setStrokeSize(int s) {
        strokeSize = new java.awt.BasicStroke(s);
    }

    /**
     * valueOf throws for an unknown name before any state changes. Choosing a candle style always
     * tells the plot to show candle sticks. A full plot update is scheduled only when moving
     * between candle and non-candle styles; other style changes schedule nothing here.
     */
    public void setLineStyle(String value) {
        LineStyle oldSt = lineStyle;

        lineStyle = LineStyle.valueOf(value);
        boolean oldIsStick = false;
        boolean newIsStick = false;
        if ((oldSt == LineStyle.CandleStickAvr) || (oldSt == LineStyle.CandleStickFull)) {
            oldIsStick = true;
        }
        if ((lineStyle == LineStyle.CandleStickAvr) || (lineStyle == LineStyle.CandleStickFull)) {
            newIsStick = true;
        }
        if ((lineStyle == LineStyle.CandleStickAvr) || (lineStyle == LineStyle.CandleStickFull)) {
            plot.setShowCandleStick();
        }
        if(oldIsStick != newIsStick) {
            plot.scheduleUpdate();
        }
    }

    public String getLineStyle() {
        return lineStyle.name();
    }

    /**
     * Only the text before the first space is used, so "Chan3 extra" selects Chan3. A value with a
     * leading space is looked up whole, so valueOf throws. A repaint is scheduled only when the
     * interpretation actually changes.
     */
    public void setInterpretation(String value) {
        int i = value.indexOf(" ");
        Interpretation interpOld = interpretation;
        if (i > 0) {
            interpretation = Interpretation.valueOf(value.substring(0, i));
        } else {
            interpretation = Interpretation.valueOf(value);
        }
        if (interpOld != interpretation) {
            plot.scheduleRepaint();
        }
    }

    public String getInterpretation() {
        return interpretation.name();
    }

    /**
     * valueOf throws for unknown names, and a repaint happens only on a change.
     */
    public void setLineMark(String value) {
        Marks marksOld = marks;
        marks = Marks.valueOf(value);
        if (marksOld != marks) {
            plot.scheduleRepaint();
        }
    }

    public String getLineMark() {
        return marks.name();
    }

    public boolean getReadEgu() {
        return doocsReadEGU;
    }

    public void setReadEgu(boolean flag) {
        doocsReadEGU = flag;
    }

    public void autoScaleX(CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        // Skipped until a container exists and isInitialized is set, and also while the channel is
        // hidden.
        if (isInitialized && isVisible) {
            if (dataContainer != null) {
                dataContainer.autoScaleX(xaxis, yaxis);
            }
        }
    }

    /**
     * In normalized mode, the axis's auto range is reset to +1e21/-1e21 so the container can
     * narrow it to the data. The result is rounded by linRoundNormalized and stored as the
     * container's normalized range. The axis is then set to 0..1 so all normalized channels share
     * one scale. Returns true only in normalized mode and only when the stored range changed; in
     * plain mode it always returns false.
     */
    public boolean autoScaleY(CyvoTecAxis xaxis, CyvoTecAxis yaxis) { // return if autoScale has changed axis
    	boolean hasChanged = false;
        if (isInitialized && (dataContainer != null) && (isVisible)) {
            if(plot.isNormalized) {
                yaxis.autoMin = 1.E21;
                yaxis.autoMax = -1.E21;
            	dataContainer.autoScaleY(xaxis, yaxis);
                Point2D.Double res = yaxis.linRoundNormalized(yaxis.autoMin, yaxis.autoMax);
                if((dataContainer.normalizedYmin != res.x) || (dataContainer.normalizedYmax != res.y)) {
                    hasChanged = true;
                }
                dataContainer.normalizedYmin = res.x;
                dataContainer.normalizedYmax = res.y;
                yaxis.autoMin = 0;
                yaxis.autoMax = 1.0;
            	
            } else {
            	dataContainer.autoScaleY(xaxis, yaxis);
            }
        }
        return hasChanged;
    }

    /**
     * Set by cancel and cleared by startMonitoring. update and the monitor thread read it to skip
     * work after a cancel.
     */
    protected volatile boolean stopState = false;
    /**
     * Stops the container and the info tip. The reference container is cancelled only by remove.
     */
    public void cancel() {
        stopState = true;
        if (dataContainer != null) {
            dataContainer.cancel();
        }
        infoTip.cancel();
    }

    /**
     * Start monitoring after this channel has been canceled before and was restored now
     *
     */
    public void startMonitoring() {
        // The container is started on a background thread so the caller is not blocked. stopState
        // is checked both before and after the start, so a cancel that arrives while the start is
        // running cancels the container again. Exceptions are printed to the console, and the
        // container is cancelled when a cancel has arrived.
        if (dataContainer != null) {
        	stopState = false;
        	Thread thread = new Thread("DOOCSChannel start monitor") {
        		@Override
        		public void run() {
        			final DOOCSDataContainer dc = dataContainer;
               	 	try {
                	if(dc != null) {
                        if (stopState) {
                            System.out.println("Was canceled before!!!!!!!!!!!!!!!!!  " + doocsAdr);
                            return;
                        }
                        dc.startMonitoring();
                        if (stopState) {
                            dc.cancel();
                            System.out.println("Was canceled after --> start monitor!!!!!!!!!!!!!!!!!  " + doocsAdr);
                        }
                	}
                        } catch (Exception e) {
                            System.out.println("Exception in startMonitoring!!!!!!!!!!!!!!!!!  " + e.toString() + " Adr:" + doocsAdr);
                            if (stopState && dc != null) {
                                dc.cancel();
                            }
                        }
        			
        		}
        	};
        	thread.start();
        }            // if


    } //startMonitoring
    //###################################################################

    /**
     * call init for this channel. The advanced classes implement there
     * speciality This will init the request once
     */
    public void init() {
        // Without a container, one is first created from the stored addresses. If none can be
        // made, nothing is initialized.
        if (dataContainer != null) {
            dataContainer.init();
        } else {
            setDoocsAdr(doocsAdr, doocsSecondAdr);
            if (dataContainer != null) {
                dataContainer.init();
            }
        }

    }

    /**
     * call the refresh for this channel.
     * The advanced classes implement there speciality
     */
    public void refresh() {
        // Forwarded only when a container exists.
        if (dataContainer != null) {
            dataContainer.refresh();
        }
    }

    /**
     *
     * @return true if there are new waves to be monitored
     */
    boolean update() {
        // Returns the container's update result. Nothing is done after cancel. A repaint is
        // scheduled when the container reports a new non-null error message. Hidden channels are
        // not updated but still take the next value of the shared counter, so channels updated in
        // turn get consecutive indices.
        boolean flag = false;
        if (!stopState) {                                    // check if have been canceled
            if (dataContainer != null) {
                if ((isVisible)) {
                    String oldErr = dataContainer.errorMsg;
                    flag |= dataContainer.update();
                    if ((dataContainer.errorMsg != null) && !dataContainer.errorMsg.equals(oldErr)) {
                        plot.scheduleRepaint();
                    }
                }
                channelIndex = plot.doocsAdrList.countChannels; // set new index
                plot.doocsAdrList.countChannels++;          // increment counter
            }
        }

        return (flag);
    }

    public void printDebugInfo() {
        if (dataContainer != null) {
            dataContainer.printDebugInfo();
        }
    }

    public void fillDaqChannels() {
        // Only "daq:" addresses register their name, without the prefix, with the shared
        // event-number dialog; all other addresses are ignored.
        String fName = doocsAdr;
        if (fName.startsWith("daq:")) { // daq:daq_name
            fName = fName.substring(4);
            EventNumberDialog.getInstance().addChannel(fName);
        }
    }

    public void print(String fileName) {
        // Hidden channels and channels without a container are not printed.
        if ((dataContainer != null) && (isVisible)) {
            dataContainer.print(fileName);
        }
    }

    public void print(PrintStream stream) {
        if ((dataContainer != null) && (isVisible)) {
            dataContainer.print(stream);
        }
    }

    /**
     * Returns lineColor when status coloring is off or the plot is a location plot. With bit
     * 0x8000 set, bit 0 chooses between the two fixed colors, so 0x8001 returns colORwError.
     * Otherwise the low four bits choose: 1 to 4 and 6 map to fixed colors, and any other value
     * keeps lineColor. For example, 0x12 has low bits 2 and returns colOff.
     */
    public java.awt.Color getErrorColor(int lastSts) {
        if (!plot.getShowStatusColor()) {
            return (lineColor);
        }
        if (plot instanceof CyvoTecLocation) {
            return (lineColor);
        }

        int i = lastSts & 0xf;
        if ((lastSts & 0x8000) != 0) {

            if ((lastSts & 1) != 0) {
                return (colORwError); // orange or warning
            } else {
                return (colORnoError); //cyan 
            }

        }
        switch (i) {
            case 1:
                return (colRed); // error 
            case 2:
                return (colOff); // off
            case 3:
                return (colTrans); // transition
            case 4:
                return (colAlt); // alt
            case 6:
                return (colOffLine); // off-line
        }
        return (lineColor);
    }

    public void setResolution(int res) {
        // Forwarded only when a container exists.
        if (dataContainer != null) {
            dataContainer.setResolution(res);
        }
    }

    //###################################################################
    // Math functions
    //###################################################################
    public void createMathFct(CyvoTecMath fct, CyvoTecSelection sel) {
        // A null function also clears the container's mathResult, so the legend drops the math
        // text. A repaint is scheduled in every case.
        mathFct = fct;
        selection = sel;
        if (fct == null) {
            removeMathFct();
        }
        plot.scheduleRepaint();
    }

    public void removeMathFct() {
        if (dataContainer != null) {
            dataContainer.mathResult = null;
        }
    }

    public CyvoTecSelection.MathType getMathType() {
        // Returns MathType.NULL when no selection has been set.
        if (selection != null) {
            return (selection.getMathFct());
        }
        return (CyvoTecSelection.MathType.NULL);
    }

    public void paintMathFct(java.awt.Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis, boolean doRecalc) {
        if ((dataContainer != null) && (selection != null) && (isVisible)) {
            // The container's transform is switched off before math painting. A NULL math type
            // clears the stored result instead, which removes it from the legend.
            if (selection.mathType != CyvoTecSelection.MathType.NULL) {
                dataContainer.setTransform(false);
                dataContainer.paintMathFct(g, mathFct, selection, xaxis, yaxis, doRecalc);
            } else {
                    dataContainer.mathResult = null;
            }
        }
    }

//###################################################################
    // rendering methods
    //###################################################################

    void paintComponent(java.awt.Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis) { // paint the concrete data container and the info tip
        // The container is painted only when it is initialized and visible. The info tip is drawn
        // in the channel's line color only when the plot shows data tips.
        if (isInitialized && dataContainer != null && (isVisible)) {
            dataContainer.paintComponent(g, xaxis, yaxis);
        }
        if (infoTip != null && (plot.showDataTip) && (isVisible)) {
            g.setColor(lineColor);
            infoTip.paintComponent(g);
        }
    }

    /**
     * paint the status or error message at the given position if the legend is not visible
     *
     * @param g
     *
     * @param x0 x position of start point
     * @param y0 y position of start point
     * @param width width of plot
     * @param height height of plot
     */
    void paintLegend(java.awt.Graphics g, int x0, int y0, int width, int height) {
        // Draws only while the plot's legend component is hidden. A set chanErrorMsg is drawn in
        // red. Otherwise the container's first status message is drawn, or an empty string when
        // there is none.
        java.awt.Graphics2D g2d = (java.awt.Graphics2D) g;
        String stsMsg;

        // add error message
        if (chanErrorMsg != null) {
            stsMsg = chanErrorMsg;
        } else {
            stsMsg = "";
        }
        if ((dataContainer != null) && (dataContainer.getStatusMsg(0) != null)) {
            stsMsg = dataContainer.getStatusMsg(0);
        }

        //=======
        if (!plot.cyvoTecLegend.isVisible()) {
            if (chanErrorMsg != null && chanErrorMsg.length() > 0) {
                g2d.setColor(java.awt.Color.RED);
                g2d.drawString(chanErrorMsg, x0, y0);
            } else {                         // write only here if legend is not in extra window

                g2d.drawString(stsMsg, x0, y0);
            }
        }


    }

    /**
     * Returns the pixel width of the EGU text it drew so the caller can place the next text after
     * it, or 0 when there is no text.
     */
    int paintEGU(java.awt.Graphics g, int x0, int y0, int width, int height) {
        String egu = null;
        java.awt.Graphics2D g2d = (java.awt.Graphics2D) g;
        if (dataContainer != null) {
            egu = dataContainer.getEguText();
        }
        if (egu != null) {
            g2d.drawString(egu, x0, y0);
            return ((int) g2d.getFontMetrics().getStringBounds(egu, g).getWidth());
        }
        return (0);
    }

//###################################################################
    //###################################################################
} //DOOCSChannel
