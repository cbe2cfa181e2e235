/*
 * Holds one DOOCS channel's spectrum-like readings for a plot and draws them. The monitor callback
 * dataCallback copies each reply from EqData into dataArray, along with the sigma and status
 * arrays, the x start and increment, and the group fields, all under the plot's SyncLock. init and
 * startMonitoring set the address and open a map-mode monitor; its first reply carries user data 1
 * and records the native increment, length and start. On every plot cycle, update asks setXRange
 * whether the visible x range or the resolution needs a different request window, and if so it
 * re-subscribes. Drawing, autoscaling, cursor lookup, statistics and printing then read the stored
 * arrays, laying out group spectra as nGroups blocks of nGroupSize samples with a gap between
 * blocks.
 */
package CyvoTec;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import ttf.doocs.clnt.ENS_DB;
import ttf.doocs.clnt.ENSinfo;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dIMH;
import ttf.doocs.clnt.dUSTR;
import ttf.doocs.clnt.time_t;

//-----------------------------------------------------------------
//--------- class DOOCSDataContainerSpect -------------------------
//-----------------------------------------------------------------
// Container of data of one channel (EqData)
// Used to plot spectrum
//-----------------------------------------------------------------

public class DOOCSDataContainerSpect extends DOOCSDataContainer implements EqCallback {

    /**
     * Upper bound on samples kept from one reading: the callback clips the row count to it, and
     * setXRange never asks for more points than this.
     */
    int maxLength = 6 * 1024 * 1024; // maximum number of samples
    /**
     * Initial size of dataArray and of dataLength[1] before the first callback arrives.
     */
    int defaultLength = 2 * 1024; // 2k default

    /**
     * Output buffer for the comment bytes written by get_spectrum, get_gspectrum and
     * get_image_comm; dataLength[0] says how many bytes are valid, and the decoders drop the last
     * of them before trimming.
     */
    byte[] dataComment = new byte[80]; // max 80  characters
    String comment;
    /**
     * Two-element out-parameter so the library call can return both lengths; index 1 is the number
     * of valid entries in dataArray, which every reader uses instead of dataArray.length.
     */
    int[] dataLength = new int[2]; // comment length, size of float array
    /**
     * X of the first sample of the latest reading; copied into sampleStart at the end of each
     * callback.
     */
    public float xStart;
    /**
     * Sample spacing of the latest reading; copied into sampleIncrement, with zero replaced by 1.
     */
    public float xInc;
    /**
     * Out-parameter of get_spectrum and get_gspectrum: element 0 becomes xStart and element 1
     * becomes xInc.
     */
    float[] dataInc = new float[2]; // x start and increment
    /**
     * Out-parameter of get_gspectrum: element 0 becomes nGroups and element 1 becomes nGroupSize.
     */
    int[] groups = new int[2];      // Group spectrum group counters
    /**
     * groupInc[0] is the gap between the last sample of one group and the first sample of the
     * next, in units of sampleIncrement; getXData steps (groupInc[0] + nGroupSize - 1) increments
     * from one group start to the next.
     */
    float[] groupInc = new float[2];
    /**
     * Bit i set means getStatistics lists statistics[i] under lineTitle[i]; the image path clears
     * it to zero.
     */
    int[] statisticsMask = new int[1];
    float[] statistics = new float[24]; // statistics values of group spectrum
    int[] timing_params = new int[8]; // 8 int raw params

    /**
     * Spacing used by drawing, getXData and index lookup; forced to 1 when the reading reports
     * zero, so the divisions in getYofT and getIndexOfT never divide by zero.
     */
    float sampleIncrement = 1.0f; // X-Increment between two samples (1/W)
    float sampleStart = 0.0f; // X-start position of sample array

    /**
     * Allocated only when the channel interpretation is YWithSigma and stays null otherwise, which
     * is why getSigmaData checks for null.
     */
    float[] sigmaArray; // sigma of each data point
    /**
     * Allocated for type 21 readings; filled from column 3 in the YWithSigma branch of the
     * callback.
     */
    int[] statusArray; // status of each data point
    /**
     * For group spectra, element 0 becomes bufferNumber.
     */
    int[] dataStatus = new int[1]; // Out: #rec
    time_t[] dataTime = new time_t[1];

    /**
     * Set by init only for the protocols it accepts and cleared again by certain read errors;
     * setXRange sends a start/resolution/length window to the server only while this is true.
     */
    protected boolean setRequestRange = false; // request data with given start and len

    /**
     * Selected spectrum range in x units, copied by setXRange from the plot's local or global
     * selection.
     */
    private int startS = 0;
    private int stopS = 0;
    /**
     * Shown as "Buf=" in the status text; taken from dataStatus for group spectra, from mpnum for
     * ordinary spectra and from header.event for images.
     */
    protected long bufferNumber;

    // set request range of EqData object for memory efficient plotting of given x-range and resolution
    private int dataP1=-1,dataP2=0,dataP3=0,dataP4=0;
    /**
     * setResolution maps -1 to 0; setXRange uses a positive value directly as resolutionReq and
     * uses 1 for any negative value other than -2.
     */
    private int resolution = 1;     // 0: auto res, -2: auto res 1/4, >0: given res (-1 => auto res)
    /**
     * Reduction factor sent to the server through ed.set; startMonitoring resets it to 1, and the
     * callback copies it into resolutionResult for type 19 replies.
     */
    protected int resolutionReq = 1;
    protected int resolutionResult = 1;
    /**
     * Client-side decimation step chosen while drawing; getStatusMsg shows it in place of
     * resolutionReq whenever it is not 1.
     */
    protected int resolutionDraw = 1;
    /**
     * Set by the callback when a reading at resolution 1 has fewer than 2500 points; from then on
     * calResolution always returns 1, and nothing in this class clears it again.
     */
    protected boolean useFullResolution = false;
    /**
     * Latches true in getStatusMsg once bufferNumber has been non-zero, so the "Buf=" text keeps
     * appearing afterwards.
     */
    private boolean bufferAvailable = false;
    
    /**
     * update returns this flag and then clears it, so each callback reports new data to exactly
     * one plot cycle.
     */
    protected boolean hasNewDataOnce = false; // keep hasNewData for one update

    
    // this data are from the server map (used with respect to the registered spectrum update rate):
    protected float nativeIncrement = 1.0f; // X-Increment
    /**
     * Recorded, together with nativeIncrement and nativeStart, only from callbacks with user data
     * 1; calResolution, setXRange and autoScaleX treat these as the unreduced sample grid.
     */
    protected int nativeLength;     // size of float array
    protected float nativeStart;
    
    /**
     * True after type 24 readings and after single-line images, false after type 19; it selects
     * the grouped layout in drawing, x mapping, index lookup, autoscaling and statistics.
     */
    protected boolean groupSpectrum = false;
    protected int nGroupSize = 0;
    protected int nGroups = 0;
    
    /**
     * True after type 19 and type 24 readings and after images with a usable header, false
     * otherwise; setXRange only requests ranged data while it is true, and drawDataSpectrum draws
     * a single non-spectrum value as a dashed line.
     */
    protected boolean isSpectrumType = true;
    

    // --------------- constructor ----------------

    public DOOCSDataContainerSpect(DOOCSChannel ch) {
        // The base class receives the channel first; the fields below are then prepared for the
        // first callback.
        super(ch);
        channel = ch; // channel data of container
        pt = new Point();

        // init all variables
        dataArray = new float[defaultLength];
        // Matches the 80-byte comment buffer and the defaultLength data buffer, so the stored
        // lengths agree with the arrays before any reply has arrived.
        dataLength[0] = 80;
        dataLength[1] = defaultLength;
        // Gives the library calls and get_timestamp a non-null element to fill.
        dataTime[0] = new time_t();

        xStart = 0.0f;
        xInc = 1.0f;
    }
    
    protected dUSTR xeguUstr = null;

    // ----------- custom destructor ---------------
    @Override
    void remove() {
        // Releases the large buffers after the base class has torn the channel down.
        super.remove();
        dataArray = null;
        dataLength = null;
        dataTime = null;
    }
    
    @Override
    public void plotWasCleared() {
        // While wasCleared is set, the next callback skips repainting the old curve into the
        // persistence buffer; drawData clears the flag once new data has been drawn.
        wasCleared = true; // don't show old data if plot has performed a clear
        resetFilter(); // reset data filter of running average type
    }
    
    @Override
    public void recalc() {
        // Running-average state depends on the scaling, so it restarts whenever the plot
        // recalculates.
        resetFilter(); // reset data filter of running average type after scaling has changed
    }    

    
    //----------------------------------------------
    //------------ callback ------------------------
    //----------------------------------------------

    @Override
    public void dataCallback(EqData dataOut, Object userData) {
        // called by doocs when data available
        int code = 0;
        // Null replies are ignored entirely: no flags, messages or counters change.
        if (dataOut == null) {
            return;
        }
        // lock access to data structure
        synchronized (channel.plot.SyncLock) {
            // persistance mode. Draw old data in background image buffer, then update new data
            if (channel.isVisible && channel.plot.getPersistanceMode()
                    && channel.plot.getOffscreenGraphics() != null
                    && !wasCleared) { // wasCleared => don't show old data
                // Persistence mode: the previous curve is painted over in the plot's clear colour
                // before the arrays are overwritten; the new curve is drawn in the line colour
                // further down, so only the latest reading stays visible in the offscreen image.
                setTransform(false);
                drawData(channel.plot.getOffscreenGraphics(), 
                        channel.plot.cyvoTecAxisX, channel.plot.cyvoTecAxisY, channel.plot.clearColor);
            }

            try {
                // A non-zero error stores the server's error text and marks the container as
                // empty; the stored arrays are left as they were.
                int i = dataOut.error();
                if (i != 0) {
                    errorMsg = dataOut.get_string();
                    hasData = false;
                    // these errors require a new request setup
                    if (i == 73
                            || i == 45
                            || i == 2
                            || i == 38) {
                        // For the listed error codes the ranged-request mode is dropped, and the
                        // address and data object are re-initialised so that the next request is a
                        // plain one.
                        setRequestRange = false;
                        ea.adr(channel.doocsAdr); // re-init _ed
                        data.init();

                    }

                } else {
                    // ---------- ordinary spectrum ----------
                    int len = dataOut.get_numberOfRows();
                    // Rows beyond maxLength are ignored.
                    if (len > maxLength) {
                        len = maxLength; // maximum limit
                    }

                    // ---------- re-allocate buffers to increase them ----------
                    if (dataLength[1] < len) {
                        // The buffer only grows, and only when the last valid length is smaller
                        // than the new row count, so dataArray.length may exceed dataLength[1].
                        dataArray = new float[len]; // re-allocate buffer
                    }

                    // ---------- sigma array ----------
                    if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma
                            && (sigmaArray == null
                            || sigmaArray.length != len)) {
                        // Reallocated whenever its length differs from the row count, so the sigma
                        // array always matches the current reading exactly.
                        sigmaArray = new float[len];
                    }

                    // ---------- status array ----------
                    if (dataOut.type() == 21
                            && (statusArray == null
                            || statusArray.length != len)) {
                        // Same rule as for sigma: the status array is resized to the row count of
                        // type 21 readings.
                        statusArray = new int[len];
                    }

                    if (channel.getMathType() == CyvoTecSelection.MathType.LowPass
                            && (filter_chain == null
                            || filter_chain.length < len)) {
                        // Four floats per sample, grown only; the filter state is reset whenever
                        // the array is reallocated, so no old state carries over to the new
                        // samples.
                        filter_chain = new float[len][4]; // 3 column complex of 3rd order Bessel filter + X0
                        resetFilter();
                    }

                    // ---------- read data ----------
                    hasData = true;
                    // An empty error message makes getStatusMsg show the description instead of an
                    // error.
                    errorMsg = "";

                    try {

                        // Only type 19 replies come back reduced by the server, so only they keep
                        // the requested resolution as the result; every other type counts as
                        // resolution 1.
                        if (dataOut.type() == 19) {
                            // ---------- spectrum type ----------
                            resolutionResult = resolutionReq;
                            isSpectrumType = true;
                        } else {
                            resolutionResult = 1;
                            isSpectrumType = false;
                        }
                        
                        // A global spectrum range applies to every reading type and takes
                        // precedence over all the type-specific branches below.
                        if (channel.plot.useGlobalTimeRange
                                && channel.plot.cyvoTecSelection.isGlobalSpectRangeDefined()) {
                            //------------- spectxrange interaction: keep only results with index in specified range
                            comment = dataOut.get_spec_comm();
                            dataLength[1] = len; // max length
                            xInc = dataOut.get_increment();
                            // The sentinel marks xStart as not yet set; the first in-range index j
                            // sets xStart = (get_start() + j) * xInc, e.g. start 100, j 5 and
                            // increment 0.5 give 52.5.
                            xStart = -1111111.0f;
                            
                            int cnt = 0; // select valid data points in X-range
                            
                            // In-range samples are packed at the front of the arrays: if indices
                            // 10 to 19 pass isInSpectRange, they land in dataArray[0..9] and the
                            // count ends at 10.
                            for (int j = 0; j < dataLength[1]; j++) {
                                if (channel.plot.cyvoTecSelection.isInSpectRange(j, j)) {
                                    
                                    if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma) {
                                        dataArray[cnt] = dataOut.get_float_2D(j, 0);
                                        // sigmaArray was allocated above because the
                                        // interpretation is YWithSigma.
                                        sigmaArray[cnt] = dataOut.get_float_2D(j, 1);
                                    } else {
                                        dataArray[cnt] = dataOut.get_float(j);
                                    }
                                    
                                    if (xStart == -1111111.0f) {
                                        xStart = (dataOut.get_start() + j) * xInc;
                                    }
                                    cnt++;
                                }
                            }
                            dataLength[1] = cnt; // set actual number of entries
                            
                            code = 1;

                        } else if (dataOut.type() == 24) {
                            // ---------- group spectrum ----------
                            
                            isSpectrumType = true;
                            
                            // Fills all out-parameter arrays in one call, including dataLength and
                            // dataArray itself.
                            code = dataOut.get_gspectrum(dataComment, dataLength,
                                    dataInc, groups, groupInc, dataStatus, dataTime,
                                    statisticsMask, statistics, timing_params, dataArray);
                            xStart = dataInc[0]; // 1st ELEMENT
                            xInc = dataInc[1]; // 2nd ELEMENT
                            // The group count and group size define the layout used by getXData,
                            // getYofT and drawDataGSpectrum.
                            nGroups = groups[0];
                            nGroupSize = groups[1];

                            if (dataLength[0] > 0) {
                                // Keeps the first dataLength[0] - 1 comment bytes and trims them;
                                // e.g. a length of 12 keeps 11 bytes.
                                comment = new String(dataComment, StandardCharsets.UTF_8).substring(0, dataLength[0] - 1).trim();
                                // Here the buffer number is taken from dataStatus[0], and only
                                // when a comment is present.
                                bufferNumber = dataStatus[0];
                            } else {
                                comment = "";
                            }
                            groupSpectrum = true;

                        } else if (dataOut.type() == 19) {
                            // ---------- ordinary spectrum ----------

                            code = dataOut.get_spectrum(dataComment, dataLength,
                                    dataInc, dataStatus, dataTime, dataArray);
                            // The server's start and increment replace the values from the
                            // previous reading.
                            xStart = dataInc[0]; // 1st ELEMENT
                            xInc = dataInc[1]; // 2nd ELEMENT

                            if (dataLength[0] > 0) {
                                comment = new String(dataComment, StandardCharsets.UTF_8).substring(0, dataLength[0] - 1).trim();
                                // For ordinary spectra the buffer number is the reply's mpnum,
                                // again only when a comment is present.
                                bufferNumber = dataOut.mpnum();
                            } else {
                                comment = "";
                            }
                            groupSpectrum = false;
                            
                            
                      // ---------- ordinary spectrum IMAGE -----------
                            
                      } else if (dataOut.type() == 22) {
                            isSpectrumType = true;
                            // Image replies are decoded here from raw bytes; only single-line
                            // images become plottable samples.
                            byte[] iba = dataOut.get_image_bytes();
                            dIMH header = dataOut.get_image_header();
                            code = 1;
                            
                              // Without a usable header (aoi_height of -1 or a non-zero
                              // image_format) nothing is decoded and the reading counts as
                              // non-spectrum.
                              if (header.aoi_height != -1 && header.image_format==0) {

                              // The x start, increment and group layout travel in the header's
                              // spare fields.
                              xStart = header.fspare2;
                              xInc = header.fspare3;

                              groupInc[0] = header.fspare4;
                              nGroups =  header.ispare2;
                              nGroupSize = header.ispare3;

                              // Images carry no statistics, so getStatistics lists nothing for
                              // them.
                              statisticsMask[0] =  0;

                              dataOut.get_timestamp(dataTime, null, null);

                              int signed=header.ispare4;
                              int ebit=header.ebitpp;
                              int bpp=header.bpp;
                              // The mask keeps the low ebit bits, and sign_bit is the highest of
                              // them; e.g. ebit 12 gives mask 0xFFF and sign bit 0x800.
                              int ebit_mask= ((1 << ebit)-1);
                              int sign_bit = (1<<(ebit-1));

                              int comm_len = dataOut.get_image_comm_len();
                              dataOut.get_image_comm(dataComment, comm_len);

                              // The comment length comes from the image call rather than from
                              // get_spectrum.
                              dataLength[0] = comm_len;
                              if (comm_len == 0) {
                                comment = "";
                              } else
                                comment = new String(dataComment, StandardCharsets.UTF_8).substring(0, comm_len-1).trim();

                              // For images, the header's event field is used as the buffer number.
                              bufferNumber = header.event;

                              if (header.image_format==0) {
                                  
                                // Only images that are one row high are converted; taller images
                                // leave dataArray as it was.
                                if (header.aoi_height==1||header.height==1) {
                                    
                                        if (dataArray.length<header.aoi_width)
                                                dataArray = new float[header.aoi_width];

                                        int ind = 0;

                                        if (bpp == 1) {
                                            int l;
                                            for (l=0;l<header.aoi_width;l++) {
                                                // With one byte per pixel, each byte is masked down
                                                // to the significant bits.
                                                int asInt = iba[l] & ebit_mask;

                                            // For signed data, a set sign bit fills every bit
                                            // above the mask; e.g. ebit 8 and byte 0xF0 become
                                            // 0xFFFFFFF0, which is -16.
                                            if (signed==1)
                                                if ((asInt & sign_bit) != 0)
                                                    asInt = 0xffffffff ^ ebit_mask | asInt;

                                            dataArray[l] = asInt;
                                            }

                                        } else if (bpp == 2) {
                                            // With two bytes per pixel the high byte comes first
                                            // and the loop advances l twice per sample, while ind
                                            // counts samples; e.g. ebit 12 and bytes 0x0A, 0xBC
                                            // give 0xABC, which sign-extends to -1348.
                                            for (int l=0;l<2*header.aoi_width;l++) {
                                                    int asInt = (((iba[l] & (ebit_mask>>8)) <<8) | (iba[l+1] & 0xFF));
                                                    l++;
                                            if (signed==1)
                                                if (( asInt & sign_bit) != 0)
                                                    asInt = 0xffffffff ^ ebit_mask | asInt;

                                            dataArray[ind++] = asInt;

                                            }
                                        }
                                }

                                // The valid length is set to the image width, bounded by the buffer.
                                dataLength[1] = Math.min(header.aoi_width, dataArray.length);

                                // Single-line images are drawn with the grouped layout, using the
                                // group fields taken from the header.
                                groupSpectrum = true;
                          } else
                              isSpectrumType = false;

                         
                    } else
                          isSpectrumType = false;


                    } else {

                            // ---------- ordinary spectrum ----------
                            comment = dataOut.get_spec_comm();
                            // All other types are read row by row with the full row count; the
                            // comment comes from get_spec_comm rather than from the byte buffer.
                            dataLength[1] = len; // max length
                            if (dataLength[1] > 0) {
                                // code stays 0 for an empty reply, and hasData is cleared below in
                                // that case.
                                code = 1;
                            }
                            xInc = dataOut.get_increment();
                            // A zero increment would collapse every sample onto one x position, so
                            // it is replaced by 1.
                            if (xInc == 0) {
                                xInc = 1.0f;
                            }

                            // With two or more columns, the channel interpretation decides which
                            // column, or which combination of columns, becomes the plotted value.
                            if (dataOut.get_numberOfCols() > 1) {
                                switch (channel.interpretation) {
                                    case YWithSigma:
                                        for (int j = 0; j < dataLength[1]; j++) {
                                            dataArray[j] = dataOut.get_float_2D(j, 0);
                                            sigmaArray[j] = dataOut.get_float_2D(j, 1);
                                            if (dataOut.type() == 21) {
                                                // Status values are read from column 3 of type 21
                                                // replies.
                                                statusArray[j] = (int) dataOut.get_float_2D(j, 3);
                                            }
                                        }   break;

                                    case I:
                                        for (int j = 0; j < dataLength[1]; j++) {
                                            dataArray[j] = dataOut.get_float_2D(j, 0); // real part
                                        }   break;

                                    case Q:
                                        for (int j = 0; j < dataLength[1]; j++) {
                                            dataArray[j] = dataOut.get_float_2D(j, 1); // imaginary part
                                        }   break;

                                    case Phase: {
                                        double x, y;
                                        for (int j = 0; j < dataLength[1]; j++) {
                                            x = dataOut.get_double_2D(j, 0);
                                            y = dataOut.get_double_2D(j, 1);
                                            // The angle is atan2(column 1, column 0), the phase of I + iQ; 1 and 1
                                            // give 45 degrees.
                                            dataArray[j] =
                                                    (float) (57.29578 * Math.atan2(y, x)); // atan2() result in rad
                                            // must be scaled to degrees
                                        }
                                        break;

                                    }
                                    default: {
                                        double d;
                                        for (int j = 0; j < dataLength[1]; j++) {
                                            d = dataOut.get_double_2D(j, 0) * dataOut.get_double_2D(j, 0)
                                                    + dataOut.get_double_2D(j, 1) * dataOut.get_double_2D(j, 1);
                                            // Magnitude is sqrt(re² + im²), e.g. 3 and 4 give 5;
                                            // zero is stored directly without calling sqrt.
                                            if (d != 0.0) {
                                                dataArray[j] = (float) Math.sqrt(d); // magnitude
                                            } else {
                                                dataArray[j] = 0.0f;
                                            }
                                        }   break;

                                    }
                                }
                            } else {
                                // simple 1D-array
                                for (int j = 0; j < dataLength[1]; j++) {
                                    // Single-column data is copied as it is.
                                    dataArray[j] = dataOut.get_float(j);
                                }
                            }
                            
                        } // !DATA_GSPECTRUM

                    // Applies the channel's data filter to whatever the branch above stored.
                    evaluateFilter();

                    // sampleIncrement and sampleStart are the values that drawing and index lookup
                    // use, so they are only updated after a successful read.
                    sampleIncrement = xInc;
                    if (sampleIncrement == 0) {
                        sampleIncrement = 1.0f;
                    }
                    sampleStart = xStart; // store initial start

                    // A small reading at full resolution, e.g. 2000 points, latches
                    // useFullResolution, and auto resolution then stops reducing the data.
                    if (resolutionReq == 1 && dataLength[1] < 2500) {
                        useFullResolution = true; // use same resolution as server has already...          
                    } 

                    // userData is the Integer given to get_monitor: 1 from startMonitoring and 0
                    // from update's re-subscription, so only the first map reply records the
                    // native grid.
                    if ((Integer) userData == 1) {
                        nativeIncrement = sampleIncrement;
                        nativeLength = len;
                        nativeStart = xStart;
                    }

                    // If no branch reported success, the container counts as empty even though its
                    // arrays may already have been overwritten.
                    if (code == 0) {
                        hasData = false;
                    }

                } catch (Exception e) {
                    // A failure while reading leaves hasData false and puts the exception text
                    // into the status message.
                    hasData = false;
                    errorMsg = "Can't read: " + e.getMessage();
                }

                // draw new data into background image
                if (channel.isVisible && channel.plot.getPersistanceMode()
                        && channel.plot.getOffscreenGraphics() != null) {
                    // The new curve goes into the persistence buffer in the channel's line colour,
                    // whether or not the plot was cleared.
                    setTransform(false);
                    drawData(channel.plot.getOffscreenGraphics(),
                            channel.plot.cyvoTecAxisX, channel.plot.cyvoTecAxisY, channel.lineColor);
                }
                // A repaint is scheduled after errors too, so the error message becomes visible.
                channel.plot.scheduleRepaint(); // update plot
            }
            // ---------- catch errors -----------
            } catch (Exception e) {
                // Catches failures outside the read block, such as errors raised while drawing
                // into the persistence buffer.
                errorMsg = "Read ERROR!" + e.toString();
                hasData = false;
            }
        
        } // synchronized block over

        // Runs outside the lock: on the first map reply, an autoscaled x axis is fitted to the
        // native spectrum length.
        if ((Integer) userData == 1 && channel.plot.cyvoTecAxisX.getAutoScale()) { // first spectrum from map
            channel.plot.autoScaleX(); // set x-axis range dep. on initial spectrum size
        }

        // Every non-null callback increments updateCounter, while both new-data flags simply
        // follow hasData.
        synchronized (channel.plot.SyncLock) {
            hasNewData = hasData; // new data has arrived and is available now
            hasNewDataOnce = hasData;
        }
        updateCounter++;

    } // --------------- end callback ---------------------
  
    
    //----------------------------------------------
    //---------- read EGU strings of device --------
    //----------------------------------------------

    public void readEGU() {
        // Does nothing unless the channel asks for engineering units.
        if (channel.doocsReadEGU) {

            // The base class reads the property's .EGU sub-address first.
            EqAdr eaa = new EqAdr(channel.doocsAdr + ".EGU");
            super.readEGU(eaa); // read EGU of property

            // check for .COMMENT
            descriptionMsg = facDev2Desc(channel.doocsAdr);
            // Blocking read of .COMMENT that reuses ed and data; a reply shorter than 2 characters
            // falls back to the address-derived description, and exceptions leave that default in
            // place.
            eaa.adr(channel.doocsAdr + ".COMMENT"); // complete address to server
            try {
                data.init();
                eq.get(eaa, ed, data); // blocks!
                if (data.error() == 0) {
                    descriptionMsg = data.get_string_arg().trim();
                    if (descriptionMsg.length() < 2) {
                        descriptionMsg = facDev2Desc(channel.doocsAdr);
                    }
                }
            } catch (Exception ex) {
            }

            // check for .XEGU
            String xeguText;
            // A successful .XEGU read sets the bracketed x-axis unit text, and its dUSTR may carry
            // scale settings for the x axis.
            eaa.adr(channel.doocsAdr + ".XEGU"); // complete address to server
            try {
                data.init();
                eq.get(eaa, ed, data); // blocks!
                
                if (data.error() == 0) {
                    xeguText = "[" + data.get_string_arg().trim() + "]";
                    dUSTR ustr = data.get_ustr(0);
                    
                    // scale from server
                    if (channel.plot.cyvoTecAxisX.isScaleFromServer
                            && (channel.plot.isInInit() || ustr!=xeguUstr)) {
                        
                        // Server scaling is applied only when the axis takes its scale from the
                        // server and either the plot is initialising or the dUSTR object differs
                        // by reference from the one last applied.
                        if  (ustr != null) {
                            int i=ustr.i1_data;

                           // An i1_data of 1 selects a logarithmic axis and also turns the grid
                           // on; any other value selects a linear axis and leaves the grid setting
                           // untouched.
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
                            // Both limits at zero mean autorange; otherwise the axis is fixed to
                            // f1..f2, e.g. 0 and 100.
                            if (f1 == 0.0 && f2 == 0.0) { // autorange
                                channel.plot.cyvoTecAxisX.setAutoScale(true);
                            } else {
                                channel.plot.cyvoTecAxisX.setAutoScale(false);
                                channel.plot.cyvoTecAxisX.setActMinMax(f1, f2);
                            }
                        }
                    } // ----------- end scale from server        
                    // Remembered so that the same object is not applied again on the next read.
                    xeguUstr = ustr;
                    
                } else {
                    // On a server error the text is emptied and the remembered object is dropped,
                    // so the next successful read applies its scale again.
                    xeguText = "";
                    xeguUstr = null;
                }
            } catch (Exception ex) {
                // An exception empties the text but keeps the remembered dUSTR.
                xeguText = "";
            }

            // finish with XEGU info text
            channel.plot.cyvoTecAxisX.eguText = xeguText;

        } // !doocsReadEGU
    }

    // --------------------------------------------------
    // monitor one channel. Use auxiliary callback with plot (user data 1)
    // called if run mode is selected and after a replot
    // --------------------------------------------------
    @Override
    void startMonitoring() {
        // init resolves the address, reads the data once and may enable ranged requests before the
        // monitor starts.
        init();

        if (ea.isValidFullAdr()) { // the only case where we can expect callback here
            data.init();

            if (channel.plot.doocsRunMode) {
                // Clearing ed removes any earlier request window, so the first map reply is the
                // full native spectrum, and the resolution starts again at 1.
                ed.init();
                resolutionReq = 1;
                
                // The old monitor is removed first so that two subscriptions never feed this
                // container at the same time.
                eq.clear_monitor(eaId);
                // eaId holds the handle that a later clear_monitor call removes.
                eaId = eq.get_monitor(ea, ed, data, 3, 
                        channel.plot.doocsUpdateTime, this, 1); // mode = 3 (map), reuse old ed and data structures
                // first spectrum call has user data 1 to get 'nativeIncrement' determined

            }
        }
    }
    
    // ------------- initialize channel or get Data only once ----------
    @Override
    protected void init() {
        // The status shows "no data" until the first callback replaces it.
        errorMsg = "no data";
        descriptionMsg = facDev2Desc(channel.doocsAdr);

        ea.adr(channel.doocsAdr);
        // Outside run mode only the address is set, with no read, no unit lookup and no ranged
        // requests.
        if (!channel.plot.doocsRunMode) {
            return;
        }
        
        // Blocking read that also resolves the address used by the ENS lookup.
        eq.get(ea, ed, data); // Read data at least once and get internal address reference
        ENSinfo info = ENS_DB.getInstance().find(ea);
        
        if (info != null && (info.protocol == 1 || info.protocol == 5)) { // only these protocols support ranged requests
            if (ea.isValidFullAdr()) {
                // Engineering units are read only on this path, i.e. for the accepted protocols
                // with a valid full address.
                readEGU(); // read EGU once for each channel
            }
            // set data request box
            setRequestRange = true; // request ranged data

        }
    }

    
    // resolution reduction factor for the current x-axis range
    private int calResolution() {
        int res = 1;
        // After the latch is set, auto resolution never reduces the data.
        if (useFullResolution) {
            return 1;
        }
        double xmin = channel.plot.cyvoTecAxisX.actMin;
        double xmax = channel.plot.cyvoTecAxisX.actMax;

        int pl = channel.plot.cyvoTecAxisX.pixelLength;

        // rel is the number of native samples per pixel; e.g. a range of 0..10000 on 1000 pixels
        // with increment 1 gives 10, so resolution 0 returns 10 and resolution -2 returns 2 (from
        // 2.5); every other resolution value returns 1.
        double rel = (xmax - xmin) / (float) pl / nativeIncrement;
        if (resolution == 0) {
            if (rel > 1) { // more than one sample per pixel
                res = (int) (rel);
            }
        } else if (resolution == -2) {
            if (rel > 4) { // max 1/4 of samples per pixel
                res = (int) (rel * 0.25);
            }
        }
        return res;
    }

    
    /**
     * set new data range in EqData object to implement fast zooming without new
     * monitor connection for MAP-Type (type == 3) property
     *
     * @return true if data request has to be updated
     */
    private boolean setXRange() {
        // calculate needed range if not full resolution
        boolean rtn = false;
        
        // With no local or global selection, the request window follows the visible axis range and
        // the chosen resolution.
        if (!channel.plot.cyvoTecSelection.isSpectRangeDefined()
                && !channel.plot.cyvoTecSelection.isGlobalSpectRangeDefined()) {
            
            if (resolution == 0 || resolution == -2) { // full auto resolution
                resolutionReq = calResolution();
            } else if (resolution > 0) { // use given res 
                resolutionReq = resolution;
            } else { // default           
                resolutionReq = 1;
            }
            
            int n = maxLength;
            double xmin = channel.plot.cyvoTecAxisX.actMin;
            double xmax = channel.plot.cyvoTecAxisX.actMax;

            // Requests 1.2 times the visible span in native samples, divided by the resolution;
            // e.g. a span of 1000 with increment 1 and resolution 2 gives 600.
            double length = Math.abs(1.2f * (xmax - xmin) / nativeIncrement / resolutionReq);
            int len = (int) length;
            if (len < n) {
                n = len;
            }
            // The window is kept between 1 sample and maxLength samples.
            if (n < 1) {
                n = 1;
            }

            // The start index is xmin divided by the native increment and truncated, e.g. 250 /
            // 0.5 gives 500; nativeStart is not subtracted.
            int newP2 = (int) (xmin / nativeIncrement);

            // handle groupspectrum via general get, since it isn't range optimized on server side!
            if ((resolution >= 0 || resolution == -2) && setRequestRange && isSpectrumType
                    && !((this instanceof DOOCSDataContainerSpectXY)) && !groupSpectrum) {
                
                // A ranged window is used only for spectrum types on the accepted protocols,
                // excluding the XY subclass and group spectra; a change in any of the four
                // parameters asks update to re-subscribe.
                if (dataP1 != -1 || dataP2 != newP2 || dataP3 != resolutionReq || dataP4 != n) {
                    rtn = true;
                }
                // -1 is written as the first request parameter, alongside start, resolution and
                // length.
                dataP1 = -1; // buffer number
                dataP2 = newP2; // start;
                dataP3 = resolutionReq; // resolution
                dataP4 = n; // length

                ed.set(dataP1, dataP2, dataP3, dataP4);
                
            } else {
                // in none-analyse-mode: request everything from server
                // for groupSpectrum: first time range would be determined via messages, then 
                // requested via update
                if (ed.type() != 0) {
                    // A change is reported only when ed.type() is non-zero before ed.init() resets
                    // it, so falling back to a full request triggers one re-subscription and no
                    // more.
                    rtn = true;
                }
                ed.init();
            }
            
        } else { // range selected => display selected spectrum with full resolution
            
            // A local spectrum selection takes priority over the global one.
            if (channel.plot.cyvoTecSelection.isSpectRangeDefined()) {
                startS = (int) channel.plot.cyvoTecSelection.getSpectRangeMin();
                stopS = (int) channel.plot.cyvoTecSelection.getSpectRangeMax();
                
            } else {
                startS = (int) channel.plot.cyvoTecSelection.getGlobalSpectRangeMin();
                stopS = (int) channel.plot.cyvoTecSelection.getGlobalSpectRangeMax();
            }

            int n = maxLength;
            // Covers the selected span plus one sample, capped at maxLength; e.g. 100..200 at
            // increment 0.5 gives 201, truncated to an int.
            if (((stopS - startS) / sampleIncrement) < n) {
                n = (int) ((stopS - startS) / sampleIncrement + 1);
            }
            // for group and map use ordinary map function (without start optimization)
            int inc = 1; // full res
               
            // For other protocols or types this path changes nothing, and the method returns
            // false.
            if (setRequestRange && isSpectrumType) {
                // Start index in samples, e.g. 100 / 0.5 gives 200.
                int newStart = (int) (startS / sampleIncrement); // map start advance on server: start * increment
               
                if (dataP1 != -1 || dataP2 != newStart || dataP3 != inc || dataP4 != n) {
                    rtn = true;
                }
                dataP1 = -1;
                dataP2 = newStart;
                dataP3 = inc; // increment
                dataP4 = n; // n

                ed.set(dataP1, dataP2, dataP3, dataP4);
                // The reply is then read through the type 19 spectrum branch of the callback.
                data.set_type(19); // spectrum

            }             
        }
        return rtn;

    }

    /**
     * Checks for a range change only while data is present and the plot is in run mode; the method
     * returns true at most once per callback, whether or not the monitor was renewed.
     */
    @Override
    public boolean update() {
        // update data in monitor mode from SPECTRUM Devices
        // called during each plot cycle
        
        if (hasData && channel.plot.doocsRunMode && setXRange()) {
            // range has changed: delete existing monitor and renew subscription
            cancel(); // delete monitor
            // The plot is cleared so that data from the old window is not shown until the new
            // monitor answers.
            channel.plot.scheduleClearPlot(); // clear plot to avoid old data to be displayed until new data arrives

            try { // wait some time for plot to clear (otherwise data may be cleared immediately after arrival)
                // This sleep blocks the calling plot cycle for 100 ms.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
            // Both flags are cleared so that stale data is not reported as new before the first
            // reply of the new monitor.
            hasNewData = false;
            hasNewDataOnce = false;
            // User data 0 keeps the native grid recorded from the first map reply; ed now holds
            // the window set by setXRange.
            eaId = eq.get_monitor(ea, ed, data, 3, channel.plot.doocsUpdateTime,
                    this, 0); // do a new map-get with changed ed for the good resolution and range ect.
        } 

        // The flag is read and reset together, so a second call in the same cycle returns false.
        boolean flag;
        synchronized (channel.plot.SyncLock) {
            flag = hasNewDataOnce;
            hasNewDataOnce = false;
        }
        
        return flag;
    }
    

    // --------------------------------------------------
    // return status message of this channel for drawing
    // --------------------------------------------------
    @Override
    public String getStatusMsg(int idx) {
        // Any error text takes precedence over all other status information.
        if (errorMsg != null && errorMsg.length() > 0) {
            return errorMsg + " in " + channel.doocsAdr;
        }

        // Once a buffer number has been seen, "Buf=" keeps being shown even after bufferNumber
        // returns to 0.
        if (bufferNumber != 0) bufferAvailable = true;
        
        // The drawing decimation is shown when it is not 1; otherwise the requested server
        // resolution is shown.
        int res = (resolutionDraw == 1) ? resolutionReq : resolutionDraw;

        // When a math result exists, only the description is shown.
        if (mathResult != null) {
            return descriptionMsg;
        } else if (dataLength[0] > 0 && bufferAvailable) {
            // E.g. buffer 17 at resolution 4 gives "desc; Buf=17 Res=1/4".
            if (res != 1) {
                return descriptionMsg + "; Buf=" + bufferNumber + " Res=1/" + res;
            } else {
                return descriptionMsg + "; Buf=" + bufferNumber;
            }
        } else if (res != 1) {
            return descriptionMsg + " Res=1/" + res;
        } else {
            return descriptionMsg;
        }
    }

    // --------------------------------------------------
    // autoscale
    // --------------------------------------------------
    @Override
    public void autoScaleX(CyvoTecAxis xaxis,  CyvoTecAxis yaxis) {
        // Group spectra span sampleStart + (nGroups * groupInc[0] + nativeLength) *
        // sampleIncrement, e.g. start 0, 3 groups, gap 10, length 300 and increment 1 give 330;
        // other spectra span the native start plus nativeLength native increments.
        if (hasData && data.error() == 0) {
            if (groupSpectrum) {
                xaxis.autoMin = sampleStart;
                xaxis.autoMax = sampleStart + nGroups*groupInc[0]*sampleIncrement + nativeLength * sampleIncrement; // still without 0-point !!!
            } else {
                xaxis.autoMin = nativeStart;
                xaxis.autoMax = nativeStart + nativeLength * nativeIncrement; // still without 0-point !!!
            }
        }
    }

    @Override
    public void autoScaleY(CyvoTecAxis xaxis,  CyvoTecAxis yaxis) {
        double xMin = xaxis.actMin;
        double xMax = xaxis.actMax;

        double d = 0.0;
        double x, y;

        // Only widens the existing autoMin and autoMax, so the caller must reset them first; only
        // samples whose x lies inside the current x range count, unless there is just one sample.
        if (hasData && data.error() == 0 && dataLength[1] > 0) {

            for (int i = 0; i < dataLength[1]; i++) {
                // determine min and max value to scale coordinate system for first time
                x = (groupSpectrum && nGroupSize > 0) ? getXData(i) : sampleStart + sampleIncrement*i;
                if (dataLength[1] <=1 || (
                        !(x < xMin) && !(x > xMax)) ) { // still max auto scale

                    // On a log axis, non-positive values are skipped.
                    if (!yaxis.isLog || !(dataArray[i] <= 0.0)) {

                        y = dataArray[i];
                        if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma) {
                            d = Math.abs(sigmaArray[i]);
                        }

                        // With sigma, the range covers y ± |sigma|, e.g. y 5 with sigma 2 covers
                        // 3..7; on a log axis a non-positive lower edge skips the point.
                        if (!yaxis.isLog || !(y - d <= 0.0)) {
                            if (y + d > yaxis.autoMax) {
                                yaxis.autoMax = y + d;
                            }
                            if (y - d < yaxis.autoMin) {
                                yaxis.autoMin = y - d;
                            }
                        }
                    }
                }
            }
        }
    }

    // --------------------------------------------------
    // request data with new range
    // --------------------------------------------------
    /**
     * request data with new range (used for network optimization)
     *
     * @param res requested resolution (1: full, 2: 1/2, 3: 1/3, ..., 0 or -1: auto)
     */
    @Override
    public void setResolution(int res) {
        // -1 and 0 both select full automatic resolution.
        if (res == -1) {
            res = 0;
        }
        resolution = res;
    }

    
    // --------------------------------------------------
    // return data array and data length
    // --------------------------------------------------
    @Override
    public float[] getSelectedData() {
        // Returns the internal buffer itself; only the first getDataLength() entries are valid.
        return dataArray;
    }

    @Override
    public int getDataLength() {
        return dataLength[1];
    }

    @Override
    public double getDataInc() {
        return sampleIncrement;
    }

    @Override
    public double getDataOffset() {
        return sampleStart;
    }

    @Override
    public double getYData(int idx) {
        // Indices outside the buffer give 0 instead of throwing.
        if (idx >= 0 && idx < dataArray.length) {
            return dataArray[idx];
        }
        return 0.0;
    }

    @Override
    public double getSigmaData(int idx) {
        // Returns 0 when there is no sigma array or the index is outside it.
        if (idx >= 0 && sigmaArray != null && idx < sigmaArray.length) {
            return sigmaArray[idx];
        }
        return 0.0;
    }
    
    @Override
    public double getXData(int idx) {
        if (groupSpectrum) {
           // Splits the index into a group number and an offset within the group; e.g. group size
           // 100, gap 10, increment 1, start 0 and index 250 give group 2 and offset 50, at x = 2
           // * 109 + 50 = 268.
           int m = idx/nGroupSize;
           int k = idx-m*nGroupSize;
           return sampleStart + m*(groupInc[0]+nGroupSize-1.0f)*sampleIncrement + k*sampleIncrement; // still without 0-point !!!
        } else       
           return sampleStart + sampleIncrement * idx; // still without 0-point !!!
    }

    @Override
    public double getYofT(double x) {
        int i, idx;

        if (groupSpectrum) {            
            // dG is the distance from one group start to the next, (groupInc[0] + nGroupSize - 1)
            // increments; this inverts getXData, so x 268 in the example above gives group 2,
            // offset 50, index 250.
            double dG = (double)groupInc[0]*sampleIncrement+(nGroupSize-1)*sampleIncrement;
            i = (int) ((x-sampleStart)/dG); // index of group
            // Positions before the first group give 0.
            if (i < 0) { return 0.0f; }
           
            double xRel = x-sampleStart-i*dG;
            if (xRel<0) xRel = 0;
            
            idx = (int)( Math.round(xRel/getDataInc()) + i*nGroupSize);
        } else {         
            // Non-grouped data rounds to the nearest sample, and positions before the start clamp
            // to index 0.
            idx = (int) Math.round((x - getDataOffset()) / getDataInc());
            if (idx < 0) {
                idx = 0;
            }
        }
            
        // Indices at or above getDataLength give 0; other indices go through getYData's bounds check.
        if (idx >= getDataLength()) {
            return 0.0;
        } else {
            return getYData(idx);
        }
    }
    
    @Override
    public int getIndexOfT(double x) {
        int i, idx;
        
       // Same mapping as getYofT, but returns the index itself.
       if (groupSpectrum) {            
            double dG = (double)groupInc[0]*sampleIncrement+(nGroupSize-1)*sampleIncrement;
            i = (int) ((x-sampleStart)/dG); // index of group
            if (i < 0) { return 0; }
           
            double xRel = x-sampleStart-i*dG;
            if (xRel<0) xRel = 0;
            
            idx = (int)( Math.round(xRel/getDataInc()) + i*nGroupSize);
       } else {         
        idx = (int) Math.round((x - getDataOffset()) / getDataInc());
        if (idx < 0) {
            idx = 0;
        }
       }
        
        // Positions past the end map to the last valid index.
        if (idx >= getDataLength()) {
            return getDataLength()-1;
        } else {
            return idx;
        }
    }
    
    /**
     * Labels in statistics-mask bit order: bit i of statisticsMask selects lineTitle[i] together
     * with statistics[i].
     */
    public String[] lineTitle = {
        "Min",
        "Max",
        "Mean",
        "RMS/CofM",
        "Sigma",
        "PV_ON",
        "PV_A0",
        "PV_A1",
        "PV_A2",
        "PS_ON",
        "PS_A0",
        "PS_A1",
        "PS_A2",
        "ImWidth",
        "ImHeight",
        "ImBPP",
        "DAQFlag",
        "X0",
        "Y0",
        "HS",
        "VS",
        "Angle",
        "CW",
        "CS",
        "SPARE0",
        "SPARE1",
        "SPARE2",
        "SPARE3",
        "SPARE4",
        "SPARE5",
        "SPARE6",
        "SPARE7"
    };

    // list of statistics values selected by the statistics mask
    @Override
    public String getStatistics() {
        StringBuilder tmp = new StringBuilder();
        
        // Only group spectra produce statistics; every other reading returns an empty string.
        if (groupSpectrum) {
            for (int i = 0; i < statistics.length; i++) {
               if ((statisticsMask[0] >> i & 1) == 1) {
                  // Each selected value becomes an HTML bullet line formatted with %g; e.g. mask
                  // 0b101 lists Min and Mean.
                  String str = String.format("%s %s: %g<br/>", "&#8226;", lineTitle[i], statistics[i]);
                  tmp.append(str);
        
               }
            } 
        }
        return tmp.toString();
    }

    @Override
    public void print(PrintStream stream) {

        // get time stamp
        String timeStr = data.getHeaderString(channel.doocsAdr);
        // The header line with the time stamp is printed before any samples.
        stream.println(timeStr);

        // The lock keeps the callback from replacing data while it is being printed.
        synchronized (channel.plot.SyncLock) {
            
            // Images are decoded again from data with the same masking and sign rules as the
            // callback, and each sample is printed as "x: value".
            if (data.type() == 22) {
                            byte[] iba = data.get_image_bytes();
                            dIMH header = data.get_image_header();
                            
                            if (header.aoi_height>0
                                    ||header.image_format==0) {

                              float image_xStart = header.fspare2;
                              float image_xInc = header.fspare3;

                              int signed=header.ispare4;
                              int ebit=header.ebitpp;
                              int bpp=header.bpp;
                              int ebit_mask= ((1 << ebit)-1);
                              int sign_bit = (1 << (ebit-1));

                              // Grown to aoi_width for single-row images before decoding.
                              float[] imagedataArray = new float[1];

                              if (header.image_format==0) {
                                if (header.aoi_height==1||header.height==1) {                                  
                                        if (imagedataArray.length<header.aoi_width)
                                                imagedataArray = new float[header.aoi_width];

                                        int ind = 0;

                                        if (bpp == 1) {
                                            int l;
                                            for (l=0;l<header.aoi_width;l++) {

                                                int asInt = iba[l] & ebit_mask;

                                            if (signed==1)
                                                if (( asInt & sign_bit) != 0)
                                                    asInt = 0xffffffff ^ ebit_mask | asInt;

                                            imagedataArray[l] = asInt;

                                            // x comes from the header's start and increment; the
                                            // stream is flushed every 256 samples.
                                            stream.println((image_xStart+ l*image_xInc) + ": " + imagedataArray[l]);
                                            if (l % 256 == 0) {
                                                stream.flush();
                                            }
                                            }
                                        } else if (bpp == 2) {
                                        // Two bytes per sample, high byte first; the loop header
                                        // advances l by 2, and ind counts the samples printed.
                                        for (int l=0;l<2*header.aoi_width;l++,l++) {
                                            int asInt = (((iba[l] & (ebit_mask>>8)) <<8) | (iba[l+1] & 0xFF));

                                            if (signed==1)
                                                if (( asInt & sign_bit) != 0)
                                                    asInt = 0xffffffff ^ ebit_mask | asInt;

                                            imagedataArray[ind] = asInt;
                                            
                                            stream.println((image_xStart + ind*image_xInc) + ": " + imagedataArray[ind]);
                                            if (ind % 256 == 0) {
                                                stream.flush();
                                            }
                                            ind++;
                                        }
                                    }
                                  }
                                }
                            }

            } else          
            for (int i = 0; i < data.get_numberOfRows(); i++) {
                float x = (float) getXData(i);
                if (x >= channel.plot.cyvoTecAxisX.actMin && x <= channel.plot.cyvoTecAxisX.actMax) {

                    stream.println(data.get_string(i));
                    if (i % 256 == 0) {
                        stream.flush();
                    }
                }
            }
        }
        // A math result longer than 2 characters is added at the end as a comment line.
        if (mathResult != null && mathResult.length() > 2) {
            stream.println("#Math result = " + mathResult);
        }
    }

    @Override
    public boolean hasValidData() {
        // Data counts as valid only when it was read and the data object reports no error.
        return hasData && data.error() == 0;
    }

    // --------------------------------------------------
    // draw data into given dest with axis info
    // --------------------------------------------------
    @Override
    protected void drawData(Graphics g, CyvoTecAxis xaxis, 
            CyvoTecAxis yaxis, Color col) {
        // Group spectra and single-line images use the grouped drawing; everything else is drawn
        // as one continuous spectrum.
        if (groupSpectrum) {
            drawDataGSpectrum(g, xaxis, yaxis, col);
        } else {
            drawDataSpectrum(g, xaxis, yaxis, col);
        }
        if (hasData && data.error() == 0 && getDataLength() > 0) {
            // wasCleared is reset only after a valid, non-empty draw, so a cleared plot keeps
            // skipping persistence repaints until then.
            wasCleared = false; // if every point has been drawn reset cleared flag
        }
    }

    protected void drawDataSpectrum(Graphics g, CyvoTecAxis xaxis, 
            CyvoTecAxis yaxis, Color col) {
        
        double xPrev, yPrev, x, y;

        Graphics2D g2d = (Graphics2D) g; // for line stroke
        // The channel's stroke sets the line width for everything drawn below.
        g2d.setStroke(channel.strokeSize); // set line width

        if (hasData && data.error() == 0) {
            // The data point helper is sized to the valid sample count and carries the channel's
            // transform tr.
            CyvoTecDataPoint dataPoint =
                    new CyvoTecDataPoint(g, xaxis, yaxis, channel, col, tr, dataLength[1]);

            String tmp;
            // A non-empty comment from the byte buffer replaces the status description.
            if (dataLength[0] > 0) {
                tmp = new String(dataComment, StandardCharsets.UTF_8).substring(0, dataLength[0] - 1).trim();
                if (tmp.length() > 0) {
                    descriptionMsg = tmp;
                }
            }

            // calculate y for start point (avoid different colors in dataPoint.draw())
            yPrev = 0.0;
            // The bar base sits at the bottom of a log axis (log10 of actMin) and at zero on a
            // linear axis.
            if (yaxis.isLog) {
                y = Math.log10(yaxis.actMin);
            } else {
                y = 0.0;
            }

            dataPoint.setBarBase(y); // y base for bar chart

            // A single value that is not a spectrum is drawn as a dashed line across the plot:
            // vertical at x = value for Q, horizontal at y = value otherwise.
            if (getDataLength() == 1 && !isSpectrumType) { // plot 1 point of scalar property as horizontal line
                
                if (channel.interpretation == DOOCSChannel.Interpretation.Q) {
                    // plot vertical line at x-pos given by i-value
                    yPrev = yaxis.actMin;
                    y = yaxis.actMax;
                    x = getYData(0); // read real part
                    dataPoint.drawDashed(x, yPrev, x, y, 0, 0, 0, false, false);
                } else {
                    // plot horizontal line at y-pos given by q-value
                    xPrev = xaxis.actMin;
                    x = xaxis.actMax;
                    y = getYData(0);
                    dataPoint.drawDashed(xPrev, y, x, y, 0, 0, 0, false, false);
                }

            } else if (getDataLength() > 0) {
                
                x = sampleStart; // start value
                y = getYData(0);

                int inc;

                
                // translate data if resolution != 1
                if (resolution == 0 && dataLength[1] > 8192) {
                    inc = calResolution();
                } else {
                    inc = 1;
                }
                    
                resolutionDraw = inc;

                // The first call gets the first-point flag and a dummy previous point, so the line
                // starts at sample 0.
                xPrev = x - inc;
                int pl = channel.plot.cyvoTecAxisX.pixelLength;
                // rel is the number of drawn samples per pixel; e.g. a span of 1000 on 500 pixels
                // at increment 1 and step 1 gives 2, so compression is on when no marks are set.
                double rel = (xaxis.actMax - xaxis.actMin) / (pl * sampleIncrement * inc);
                boolean compress = rel > 1 && channel.marks == DOOCSChannel.Marks.None; // more than 1 data point per pixel without marks

                if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma) {
                    dataPoint.draw(xPrev, yPrev, x, y, 0, sigmaArray[0], 0, true,
                            channel.lineStyle, channel.marks);
                } else {
                    dataPoint.draw(xPrev, y, x, y, 0, 0, 0, true, compress);
                }

                xPrev = x;
                yPrev = y;

                // draw rest of data array
                for (int i = 1; i < getDataLength(); i = i + inc) {

                    // x is recomputed from the index, so with step inc only every inc-th sample is
                    // drawn.
                    x = sampleStart + sampleIncrement * i;
                    y = getYData(i);
                    
                    if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma) {
                        dataPoint.draw(xPrev, yPrev, x, y, 0, sigmaArray[i], 0, false,
                                channel.lineStyle, channel.marks);
                    } else {

                    dataPoint.draw(xPrev, yPrev, x, y, 0, 0, 0, false, compress);
                    }

                    xPrev = x;
                    yPrev = y;

                } // for <1
                // A single sample is drawn across the whole x range without a line or marks.
                if (getDataLength() == 1) { // if only 1 point to be presented
                    dataPoint.draw(xaxis.actMin, y, xaxis.actMax, y, 0, 0, 0, 
                            false, DOOCSChannel.LineStyle.NoLine, DOOCSChannel.Marks.None);
                } else {
                    // Flushes points that compression held back.
                    dataPoint.drawRemaining(); // draw missing multipoints
                }
            }
        }
    }

    
    protected void drawDataGSpectrum(Graphics g, CyvoTecAxis xaxis, 
            CyvoTecAxis yaxis, Color col) {
        double xPrev, yPrev, x, y;
        int idx;

        Graphics2D g2d = (Graphics2D) g; // for line stroke
        g2d.setStroke(channel.strokeSize); // set line width

        if (hasData && data.error() == 0) {
            CyvoTecDataPoint dataPoint =
                    new CyvoTecDataPoint(g, xaxis, yaxis, channel, col, tr, dataLength[1]);

            String tmp;
            if (dataLength[0] > 0) {
                tmp = new String(dataComment, StandardCharsets.UTF_8).substring(0, dataLength[0] - 1).trim();
                if (tmp.length() > 0) {
                    descriptionMsg = tmp;
                }
            }

            // Empty data returns after the description update, so nothing is drawn.
            if (getDataLength() < 1) return; 
            
            x = sampleStart; // start value

            // calculate y for start point (avoid different colors in dataPoint.draw())
            if (yaxis.isLog) {
                y = Math.log10(yaxis.actMin);
            } else {
                y = 0.0;
            }
           
            dataPoint.setBarBase(y); // y base for bar chart

            
            y = getYData(0);

            int inc;

            // translate data if resolution != 1
            if (resolution == 0 && dataLength[1] > 8192) {
                inc = calResolution();
            } else {
                inc = 1;
            }
            resolutionDraw = inc;
            
            xPrev = x - sampleIncrement;
            int pl = channel.plot.cyvoTecAxisX.pixelLength;
            // Here rel is x units per pixel per step, not samples; compression starts above 3,
            // e.g. a span of 3000 on 1000 pixels gives exactly 3 and stays uncompressed; inc only
            // scales rel here, since the group loop visits every sample.
            double rel = (xaxis.actMax - xaxis.actMin) / (float) pl / inc;
            boolean compress = rel > 3 && channel.marks == DOOCSChannel.Marks.None; // more than 3 units per pixel without marks

            if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma && !compress) {
                dataPoint.draw(xPrev, y, x, y, 0, 0, 0, true,
                                channel.lineStyle, channel.marks);
            } else {
                dataPoint.draw(xPrev, y, x, y, 0, 0, 0, true, compress);
            }
            
            yPrev = y;
            idx = 0;
            
            // draw rest of data array
            for (int iGrp=0; iGrp < nGroups; iGrp++) {
                // Group start matching getXData: sampleStart + (nGroupSize - 1 + groupInc[0]) *
                // sampleIncrement * iGrp.
                double xGrp = sampleStart + ((nGroupSize - 1) * sampleIncrement + groupInc[0] * sampleIncrement) * iGrp;
                
                // The first point of each group starts a new line, so no segment crosses the gap
                // between groups.
                boolean isFristLine = true;
                xPrev = xGrp-sampleIncrement;
                for (int iCnt = 0; iCnt < nGroupSize; iCnt++) {
                    x = xGrp + iCnt*sampleIncrement;
                    // Once idx reaches the valid length the remaining slots are skipped, even
                    // though the loops run to nGroups * nGroupSize.
                    if (idx < getDataLength()) {
                        y = getYData(idx);

                        if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma && !compress) {
                            dataPoint.draw(xPrev, yPrev, x, y, 0, 0, 0, isFristLine,
                                    channel.lineStyle, channel.marks);
                        } else {
                            dataPoint.draw(xPrev, yPrev, x, y, 0, 0, 0, isFristLine, compress);
                        }
                        
                        xPrev = x;
                        yPrev = y;
                        
                        isFristLine = false;
                        idx++;
                    }
                }               
                // Held-back points are flushed after each group, and a single-sample reading is
                // drawn as a horizontal line.
                if (getDataLength() == 1) { // if only 1 point to be presented
                    dataPoint.draw(xaxis.actMin, y, xaxis.actMax, y, 0, 0, 0, 
                            false, DOOCSChannel.LineStyle.NoLine, DOOCSChannel.Marks.None);
                } else {
                    dataPoint.drawRemaining(); // draw missing multipoints
                }
            }           
        }
    }    
    
}
