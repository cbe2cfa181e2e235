/*
 * Drives an audio indicator label that either loops a loaded .wav clip or plays a tone whose pitch
 * follows a monitored DOOCS value. In "Play .wav file" mode the file or URL setters decode audio
 * into a Clip, and run mode loops it whenever the volume is above zero. In "Dynamic Beep" mode,
 * setRunMode starts a monitor thread whose dataCallback turns each value into a frequency and
 * builds a fresh five-second tone stream, while the run() thread copies whatever stream is current
 * into a SourceDataLine. The stopState flag links the monitor start threads with setRunMode(false)
 * and address changes, so a subscription created after a cancel is cleared again. Volume is held
 * both as a band name for the icon and XML and as a linear 0 to 1 gain applied to the clip and the
 * line.
 */
package JalveZo;

import CyvoTec.CyvoTecAxis;

import GarroLix.JSVNFileInfo;

import editor.jddd;
import editor.undo.SetProperty;

import java.io.IOException;
import java.util.ArrayList;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;

public class DOOCSAudio extends javax.swing.JLabel implements Runnable, DOOCSComponent, java.awt.event.MouseListener, EqCallback {

    /**
     * Reader thread running run(); a new one is created by every startThreads call in beep mode.
     */
    private transient volatile Thread th;
    /**
     * Loop flag for run(); stopThreads sets it, and startThreads clears it before a new reader
     * starts.
     */
    private boolean stop = false;
    /**
     * Holds only the first monitor error or wrong-type message; later callbacks leave it
     * unchanged, and getErrorMessage reports it.
     */
    private String errorMessage = null;
    //stopState is to decide after monitor callback is finished, whether the monitor should be deleted or not
    protected boolean stopState = false;
    /**
     * Selects the mode; only "Play .wav file" and "Dynamic Beep" are offered, and any value other
     * than "Play .wav file" is treated as the beep mode by the parameter list and startMonitors.
     */
    private String doocsFunction = "Play .wav file";
    private String doocsAudioFile = null;
    private String doocsAudioURL = null;
    /**
     * Band name that picks the icon and is written to XML; one of the four choices from
     * getDOOCSPropertyAllowedValues.
     */
    private String doocsVolume = "muted";
    private String doocsAddress = null;
    private String fullDoocsAddress = null;
    private String doocsToolTipText = null;
    /**
     * Seconds passed to the monitor; zero selects the other monitor mode and makes reconnect
     * resubscribe.
     */
    private float doocsUpdateTime = 1.0F;
    /**
     * rangeMax and rangeMin span the monitored values that map onto fMax and fMin; they only take
     * effect through freqScale and freqOffset.
     */
    private float doocsRangeMax = 100.0F;
    private float doocsRangeMin = 1.0F;
    /**
     * Linear gain from 0.0 to 1.0 used by setVolume and to decide whether the clip should loop.
     */
    private double doocsVolumeDouble = 0.0;
    private boolean doocsScale = true;
    private String doocsLayer = "NONE";
    private boolean doocsRunMode = false;
    private java.awt.Rectangle m_initialBounds;
    /**
     * Decoded .wav audio; null when no file or URL loaded or when running headless.
     */
    private transient javax.sound.sampled.Clip clip = null;
    //Audio related
    private final javax.sound.sampled.DataLine.Info dataLineInfo;
    /**
     * Opened only by run() and cleared when that reader ends, so in "Play .wav file" mode it stays
     * null.
     */
    private javax.sound.sampled.SourceDataLine line = null;
    //DOOCS address
    private EqAdr adrData = null;

    /**
     * The call object and both data buffers are reused by every subscription made in startMonitors
     * and are released in dispose.
     */
    private final EqCall eq = new EqCall();
    private final EqData ed = new EqData();
    private final EqData data = new EqData();
    //monitor handles for get_monitor's
    private int adrDataId = 0;
    //node enabled
    private boolean doocsEnabled = true;

    private final javax.swing.ImageIcon iconmute = new javax.swing.ImageIcon(getClass().getClassLoader().getResource("icons/Components/additional/audio-volume-muted.png"));
    private final javax.swing.ImageIcon iconlow = new javax.swing.ImageIcon(getClass().getClassLoader().getResource("icons/Components/additional/audio-volume-low.png"));
    private final javax.swing.ImageIcon iconmedium = new javax.swing.ImageIcon(getClass().getClassLoader().getResource("icons/Components/additional/audio-volume-medium.png"));
    private final javax.swing.ImageIcon iconhigh = new javax.swing.ImageIcon(getClass().getClassLoader().getResource("icons/Components/additional/audio-volume-high.png"));

    // AUDIO STUFF
    transient javax.sound.sampled.AudioFormat audioFormat;
    /**
     * 160000 bytes hold 80000 16-bit samples, which is five seconds at 16 kHz; createBeep
     * overwrites it on every callback.
     */
    private final byte[] audioData = new byte[160000];
    // 16kHz, 16-bit, mono, signed
    private static final float sampleRate = 16000.0f;
    private static final int sampleSizeInBits = 16;
    private static final int channels = 1;
    private static final int bytesPerSamp = 2;
    /**
     * The tone spans fMin to fMax Hz, so a value at rangeMin sounds at 300 Hz and one at rangeMax
     * at 1000 Hz.
     */
    private static final int fMin = 300;
    private static final int fMax = 1000;
    /**
     * Both start at zero and are set only by the range setters, as freq = freqScale * value +
     * freqOffset.
     */
    private float freqScale, freqOffset;
    /**
     * Replaced by createBeep on each callback; run() reads from whichever stream is current, so a
     * new value takes over after the chunk being read.
     */
    private transient volatile javax.sound.sampled.AudioInputStream audioInputStream;

    public DOOCSAudio() {
        setOpaque(false);
        setIcon(iconmute);
        final int width = iconmute.getIconWidth();
        final int height = iconmute.getIconHeight();
        setPreferredSize(new java.awt.Dimension(width, height));
        setSize(new java.awt.Dimension(width, height));
        // Big-endian signed 16 kHz mono format; it matches the byte order ByteBuffer uses by
        // default in createBeep.
        this.audioFormat = new javax.sound.sampled.AudioFormat(sampleRate, sampleSizeInBits, channels, true, true);
        // Built once from the constructor format, so run() always requests a line of this format
        // even after fillAudioClip has replaced audioFormat.
        this.dataLineInfo = new javax.sound.sampled.DataLine.Info(javax.sound.sampled.SourceDataLine.class, audioFormat);
        // the tone's mapping for the default range, which the XML never sets
        setDoocsRangeMax(doocsRangeMax);
    }

    /**
     * Setting stop ends the run() loop, which then drains, stops and closes the line; the clip is
     * rewound so the next loop starts from its first frame.
     */
    public void stopThreads() {
        this.stop = true;
        if (clip != null && clip.isRunning()) {
            clip.stop();
            clip.setFramePosition(0);
        }
    }

    /**
     * In beep mode a new reader thread plays the generated tone; otherwise an already loaded clip
     * starts looping, but only when the volume is audible.
     */
    public void startThreads() {
        this.stop = false;
        if (getDoocsFunction().equalsIgnoreCase("Dynamic Beep")) {
            th = new Thread(this);
            th.start();
        } else if (clip != null && !clip.isRunning() && doocsVolumeDouble > 0) {
            clip.loop(javax.sound.sampled.Clip.LOOP_CONTINUOUSLY);
        }
    }

    @Override
    public void setDnDText(String str) {
    }

    @Override
    public String getDnDText() {
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }

    public void setDoocsFunction(final String function) {
        this.doocsFunction = function;
    }

    public String getDoocsFunction() {
        return doocsFunction;
    }

    /**
     * A non-null file clears the URL so only one source is stored and saved; the old clip is
     * closed and dropped before loading.
     */
    public void setDoocsAudioFile(final String file) {
        if (file != null) {
            doocsAudioURL = null;
        }
        doocsAudioFile = file;
        if (clip != null) {
            clip.close();
        }
        clip = null;
        if (doocsAudioFile != null) {
            // The file path is resolved through DOOCSParameter, and the audio bytes come from its
            // buf field; a null result or null buffer leaves clip null.
            final JSVNFileInfo fInfo = DOOCSParameter.getDoocsFilePath(doocsAudioFile, this);
            if (fInfo != null) {
                if (fInfo.buf != null) {
                    try (javax.sound.sampled.AudioInputStream stream = javax.sound.sampled.AudioSystem.getAudioInputStream(new java.io.ByteArrayInputStream(fInfo.buf))) {
                        fillAudioClip(stream);
                    } catch (IOException | javax.sound.sampled.UnsupportedAudioFileException e) {
                        ShowException.show(null, "DOOCSAudio", e);
                    }
                }
            }
        }
        // Reapplies the stored gain because a freshly opened clip starts at its own default gain.
        setVolume(doocsVolumeDouble);
    }

    public String getDoocsAudioFile() {
        return doocsAudioFile;
    }

    /**
     * A non-null URL clears the file name; unlike the file setter, the existing clip is kept
     * unless a new one is loaded.
     */
    public void setDoocsAudioURL(final String url) {
        if (url != null) {
            doocsAudioFile = null;
        }
        doocsAudioURL = url;
        // Strings of three characters or fewer, including the empty string, are stored but not
        // loaded.
        if (doocsAudioURL != null && doocsAudioURL.length() > 3) {
            try (javax.sound.sampled.AudioInputStream stream = javax.sound.sampled.AudioSystem.getAudioInputStream(new java.net.URI(doocsAudioURL).toURL())) {
                fillAudioClip(stream);
            } catch (IOException | javax.sound.sampled.UnsupportedAudioFileException | java.net.URISyntaxException e) {
                ShowException.show(null, "DOOCSAudio", e);
            }
        }
    }

    public String getDoocsAudioURL() {
        return doocsAudioURL;
    }

    /**
     * Sets the band name and gain together, updates the icon, and starts or stops the clip loop to
     * match the new gain.
     */
    public void setDoocsVolume(final String volume, final double value) {
        doocsVolume = volume;
        doocsVolumeDouble = value;
        if (volume.equalsIgnoreCase("muted")) {
            // A value above 1.0 means "use the band's preset": setDOOCSParameter passes 2.0, so
            // "medium" from XML becomes 0.66, while the slider passes its exact fraction, such as
            // 0.5, which is kept. A name outside the four leaves the icon and the passed value
            // unchanged.
            if (value > 1.0) {
                doocsVolumeDouble = 0.0;
            }
            setIcon(iconmute);
        }
        if (volume.equalsIgnoreCase("low")) {
            if (value > 1.0) {
                doocsVolumeDouble = 0.33;
            }
            setIcon(iconlow);
        }
        if (volume.equalsIgnoreCase("medium")) {
            if (value > 1.0) {
                doocsVolumeDouble = 0.66;
            }
            setIcon(iconmedium);
        }
        if (volume.equalsIgnoreCase("high")) {
            if (value > 1.0) {
                doocsVolumeDouble = 1.0;
            }
            setIcon(iconhigh);
        }
        // Looping starts here only in run mode, so changing the volume in the editor never plays
        // the clip.
        if (isRunMode() && doocsVolumeDouble > 0 && clip != null && !clip.isRunning()) {
            clip.loop(javax.sound.sampled.Clip.LOOP_CONTINUOUSLY);
        }
        // At zero gain the clip is stopped and rewound rather than left playing silently.
        if (doocsVolumeDouble == 0 && clip != null && clip.isRunning()) {
            clip.stop();
            clip.setFramePosition(0);
        }
        setVolume(doocsVolumeDouble);
    }

    public String getDoocsVolume() {
        return doocsVolume;
    }

    public void setDoocsAddress(final String address) {
        doocsAddress = address;
    }

    public String getDoocsAddress() {
        return doocsAddress;
    }

    @Override
    public void setFullDoocsAddress(final String address) {
        // A null address is ignored, and an address equal to the current one apart from case
        // changes nothing.
        if (address == null) {
            return;
        }
        if (this.fullDoocsAddress == null || !this.fullDoocsAddress.equalsIgnoreCase(address)) {
            this.fullDoocsAddress = address;
            if (adrData != null) {
                // The previous subscription is cleared before the address is replaced, so only one
                // monitor stays active.
                eq.clear_monitor(adrDataId);
            }
            // Set first so any start thread still pending for the old address skips or undoes its
            // subscription.
            stopState = true;

            // An invalid address leaves adrData null, which makes startMonitors return without
            // subscribing.
            adrData = new EqAdr(this.fullDoocsAddress);
            if (!EqAdr.isValidAdr(this.fullDoocsAddress)) {
                adrData = null;
            } else if (this.doocsRunMode) {

                // Resubscribing happens at once only in run mode; in the editor the address is
                // stored and setRunMode(true) subscribes later.
                stopState = false;
                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (stopState) {
                                System.out.println("Was canceled before!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                            } else {
                                startMonitors();
                                // If setRunMode(false) or another address change ran while
                                // startMonitors was subscribing, the monitor just created is
                                // removed again.
                                if (adrData != null && stopState) {
                                    eq.clear_monitor(adrDataId);
                                    System.out.println("Was canceled after --> remove monitor!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("Exception in startMonitoring!!!!!!!!!!!!!!!!!  " + e.toString() + " Adr:" + getFullDoocsAddress());
                        }
                    }
                };
                thread.setName("startMonitor");
                thread.start();
            }
        }

    }

    @Override
    public String getFullDoocsAddress() {
        return this.fullDoocsAddress;
    }

    @Override
    public void setDoocsToolTipText(final String ttt) {
        doocsToolTipText = ttt;
    }

    @Override
    public String getDoocsToolTipText() {
        return doocsToolTipText;
    }

    public void setDoocsUpdateTime(final float time) {
        doocsUpdateTime = time;
    }

    public float getDoocsUpdateTime() {
        return doocsUpdateTime;
    }

    public void setDoocsRangeMax(final float max) {
        doocsRangeMax = max;
        // Float division, because the range is a float: with max 100 and min 1, freqScale is 700 /
        // 99 ≈ 7.07 and freqOffset is 300 − 7.07 ≈ 292.93. Equal max and min give an infinite
        // scale.
        freqScale = (fMax - fMin) / (doocsRangeMax - doocsRangeMin);
        freqOffset = fMin - freqScale * doocsRangeMin;
    }

    public float getDoocsRangeMax() {
        return doocsRangeMax;
    }

    public void setDoocsRangeMin(final float min) {
        doocsRangeMin = min;
        // Same mapping as in setDoocsRangeMax, so the order in which the two limits are set does
        // not matter.
        freqScale = (fMax - fMin) / (doocsRangeMax - doocsRangeMin);
        freqOffset = fMin - freqScale * doocsRangeMin;
    }

    public float getDoocsRangeMin() {
        return doocsRangeMin;
    }

    @Override
    public void setDoocsScale(final boolean scale) {
        doocsScale = scale;
    }

    @Override
    public boolean getDoocsScale() {
        return doocsScale;
    }

    @Override
    public void setDoocsLayer(final String layer) {
        doocsLayer = layer;
    }

    @Override
    public String getDoocsLayer() {
        return doocsLayer;
    }

    public void setDoocsEnabled(final boolean ena) {
        doocsEnabled = ena;
        if (this.doocsRunMode) {
            setEnabled(this.doocsEnabled);
        }
    }

    public boolean getDoocsEnabled() {
        return doocsEnabled;
    }

    /**
     * Subscribes the callback to adrData; called only from the start threads.
     */
    private void startMonitors() {
        if (this.adrData == null) {
            return;
        }
        // Clip playback needs no data, so only the beep mode subscribes.
        if (this.getDoocsFunction().equalsIgnoreCase("Play .wav file")) {
            return;
        }

        data.init();
        // An update time of zero passes mode argument 1 to get_monitor, and any other time passes
        // 3; the returned handle is kept for clear_monitor.
        if (doocsUpdateTime == 0.0) {
            data.init();
            adrDataId = eq.get_monitor(adrData, ed, data, 1, doocsUpdateTime, this, null);
        } else {
            adrDataId = eq.get_monitor(adrData, ed, data, 3, doocsUpdateTime, this, null);
        }
    }

    @Override
    public void setRunMode(final boolean bRun) {
        doocsRunMode = bRun;
        // A node disabled by doocsEnabled stays disabled in run mode; otherwise enablement follows
        // run mode.
        if (doocsEnabled) {
            setEnabled(bRun);
        } else {
            setEnabled(false);
        }
        if (bRun) {
            stopState = false;
            // Subscription runs off the calling thread; stopState, reset just before, lets a later
            // stop cancel it before or after it subscribes.
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        if (stopState) {
                            System.out.println("Was canceled before!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                        } else {
                            startMonitors();
                            if (adrData != null && stopState) {
                                eq.clear_monitor(adrDataId);
                                System.out.println("Was canceled after --> remove monitor!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Exception in startMonitoring!!!!!!!!!!!!!!!!!  " + e.toString() + " Adr:" + getFullDoocsAddress());
                    }
                }
            };
            thread.setName("startMonitor");
            thread.start();
            // Starts the beep reader or the clip loop, depending on the function.
            startThreads();
            // The listener opens the volume slider on a click, so it is attached only while
            // running.
            addMouseListener(this);
        } else {
            // Set first so a start thread still in progress removes the monitor it creates.
            stopState = true;
            if (adrData != null) {
                eq.clear_monitor(adrDataId);
            }
            stopThreads();
            removeMouseListener(this);
        }
    }

    @Override
    public boolean isRunMode() {
        return doocsRunMode;
    }

    @Override
    public void setInitialBounds(java.awt.Rectangle bounds) {
        m_initialBounds = bounds;
    }

    @Override
    public java.awt.Rectangle getInitialBounds() {
        return m_initialBounds;
    }

    /**
     * The editable parameters depend on the function: clip mode exposes the file and URL, beep
     * mode exposes the address, update time and range. getDOOCSXmlStructure uses the same list, so
     * only the current mode's settings are saved.
     */
    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        if (doocsFunction.equalsIgnoreCase("Play .wav file")) {
            DOOCSParameter[] parameters = {
                new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                new DOOCSParameter("function", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
                new DOOCSParameter("audioFile", jddd.ParameterTypes.AUDIOFILE, jddd.Levels.NORMAL),
                new DOOCSParameter("audioURL", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                new DOOCSParameter("volume", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
                new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
                new DOOCSParameter("enabled", jddd.ParameterTypes.BOOLEAN, jddd.Levels.EXPERT),
                new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
                new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
            };
            return parameters;
        } else {
            DOOCSParameter[] parameters = {
                new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                new DOOCSParameter("function", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
                new DOOCSParameter("adr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL),
                new DOOCSParameter("updateTime", jddd.ParameterTypes.FLOAT, jddd.Levels.NORMAL),
                new DOOCSParameter("rangeMax", jddd.ParameterTypes.FLOAT, jddd.Levels.NORMAL),
                new DOOCSParameter("rangeMin", jddd.ParameterTypes.FLOAT, jddd.Levels.NORMAL),
                new DOOCSParameter("volume", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
                new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
                new DOOCSParameter("enabled", jddd.ParameterTypes.BOOLEAN, jddd.Levels.EXPERT),
                new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
                new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
            };
            return parameters;
        }
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(final String parameter) {
        // Returns null for every parameter other than function and volume.
        if (parameter.equalsIgnoreCase("function")) {
            String[] allowedValues = {"Play .wav file", "Dynamic Beep"};
            return allowedValues;
        }
        if (parameter.equalsIgnoreCase("volume")) {
            String[] allowedValues = {"muted", "low", "medium", "high"};
            return allowedValues;
        }
        return null;
    }

    /**
     * Writes name and bounds as attributes, then one child element for each other listed parameter
     * whose value is neither null nor its default.
     */
    @Override
    public StringBuffer getDOOCSXmlStructure() {
        final StringBuffer xmlStructure = new StringBuffer("<DOOCSAudio ");

        xmlStructure.append("name=\"").append(DOOCSParameter.correct(this.getName())).append("\" ");
        xmlStructure.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(this.getBounds())).append("\">");

        Object paramValue;
        final DOOCSParameter param[] = getDOOCSParameterList();
        for (int i = 0; i < param.length; i++) {
            if (!param[i].parameter.equalsIgnoreCase("name") && !param[i].parameter.equalsIgnoreCase("bounds")) {
                paramValue = getDOOCSParameter(param[i].parameter);
                if (paramValue != null) {
                    // Each clause skips one parameter when its text equals the field's initial
                    // value. For example, rangeMax 100.0 prints as "100.0" and is omitted, while
                    // 50.0 is written as <rangeMax>50.0</rangeMax>.
                    if ((!param[i].parameter.equalsIgnoreCase("function") || !paramValue.toString().equalsIgnoreCase("Play .wav file"))
                        && (!param[i].parameter.equalsIgnoreCase("audioURL") || !paramValue.toString().equalsIgnoreCase(""))
                        && (!param[i].parameter.equalsIgnoreCase("audioFile") || !paramValue.toString().equalsIgnoreCase(""))
                        && (!param[i].parameter.equalsIgnoreCase("volume") || !paramValue.toString().equalsIgnoreCase("muted"))
                        && (!param[i].parameter.equalsIgnoreCase("adr") || !paramValue.toString().equalsIgnoreCase(""))
                        && (!param[i].parameter.equalsIgnoreCase("updateTime") || !paramValue.toString().equalsIgnoreCase("1.0"))
                        && (!param[i].parameter.equalsIgnoreCase("rangeMax") || !paramValue.toString().equalsIgnoreCase("100.0"))
                        && (!param[i].parameter.equalsIgnoreCase("rangeMin") || !paramValue.toString().equalsIgnoreCase("1.0"))
                        && (!param[i].parameter.equalsIgnoreCase("toolTipText") || !paramValue.toString().equalsIgnoreCase(""))
                        && (!param[i].parameter.equalsIgnoreCase("layer") || !paramValue.toString().equalsIgnoreCase("NONE"))
                        && (!param[i].parameter.equalsIgnoreCase("enabled") || !paramValue.toString().equalsIgnoreCase("true"))
                        && (!param[i].parameter.equalsIgnoreCase("scale") || !paramValue.toString().equalsIgnoreCase("true"))) {
                        xmlStructure.append("<").append(param[i].parameter).append(">");
                        xmlStructure.append(DOOCSParameter.correct(paramValue.toString()));
                        xmlStructure.append("</").append(param[i].parameter).append(">");
                    }
                }
            }
        }
        xmlStructure.append("</DOOCSAudio>\n");
        return xmlStructure;
    }

    /**
     * Dispatches parameter names, ignoring case, to the setters; numeric and boolean values are
     * parsed from text here, so malformed numbers throw NumberFormatException.
     */
    @Override
    public void setDOOCSParameter(final String parameter, final String value) {
        if (parameter.equalsIgnoreCase("name")) {
            setName(value);
        } else if (parameter.equalsIgnoreCase("function")) {
            setDoocsFunction(value);
        } else if (parameter.equalsIgnoreCase("audioFile")) {
            setDoocsAudioFile(value);
        } else if (parameter.equalsIgnoreCase("audioURL")) {
            setDoocsAudioURL(value);
        } else if (parameter.equalsIgnoreCase("volume")) {
            // 2.0 is above 1.0, so the band's preset gain is used.
            setDoocsVolume(value, 2.0);
        } else if (parameter.equalsIgnoreCase("adr")) {
            setDoocsAddress(value);
        } else if (parameter.equalsIgnoreCase("updateTime")) {
            setDoocsUpdateTime(Float.parseFloat(value));
        } else if (parameter.equalsIgnoreCase("rangeMax")) {
            setDoocsRangeMax(Float.parseFloat(value));
        } else if (parameter.equalsIgnoreCase("rangeMin")) {
            setDoocsRangeMin(Float.parseFloat(value));
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            setDoocsToolTipText(value);
        } else if (parameter.equalsIgnoreCase("layer")) {
            setDoocsLayer(value);
        } else if (parameter.equalsIgnoreCase("enabled")) {
            setDoocsEnabled(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("scale")) {
            setDoocsScale(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("bounds")) {
            setBounds(DOOCSParameter.convertToBounds(value));
        } else if (parameter.equalsIgnoreCase("size")) {
            // Size is derived from the icon and bounds, so it is not applied and no repaint
            // follows.
            return;
        } else if (parameter.equalsIgnoreCase("runMode")) {
            setRunMode(Boolean.parseBoolean(value));
        } else {
            System.out.println("DOOCSAudio.setDOOCSParameter: wrong parameter " + parameter);
        }
        repaint();
    }

    /**
     * Returns the values boxed, so numeric and boolean entries arrive as Float and Boolean; "size"
     * and "runMode" can be read even though they are not in the parameter lists.
     */
    @Override
    public Object getDOOCSParameter(final String parameter) {
        if (parameter.equalsIgnoreCase("name")) {
            return getName();
        } else if (parameter.equalsIgnoreCase("function")) {
            return getDoocsFunction();
        } else if (parameter.equalsIgnoreCase("audioFile")) {
            return getDoocsAudioFile();
        } else if (parameter.equalsIgnoreCase("audioURL")) {
            return getDoocsAudioURL();
        } else if (parameter.equalsIgnoreCase("volume")) {
            return getDoocsVolume();
        } else if (parameter.equalsIgnoreCase("adr")) {
            return getDoocsAddress();
        } else if (parameter.equalsIgnoreCase("updateTime")) {
            return getDoocsUpdateTime();
        } else if (parameter.equalsIgnoreCase("rangeMax")) {
            return getDoocsRangeMax();
        } else if (parameter.equalsIgnoreCase("rangeMin")) {
            return getDoocsRangeMin();
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            return getDoocsToolTipText();
        } else if (parameter.equalsIgnoreCase("layer")) {
            return getDoocsLayer();
        } else if (parameter.equalsIgnoreCase("enabled")) {
            return getDoocsEnabled();
        } else if (parameter.equalsIgnoreCase("scale")) {
            return getDoocsScale();
        } else if (parameter.equalsIgnoreCase("bounds")) {
            return DOOCSParameter.getDoocsBounds(getBounds());
        } else if (parameter.equalsIgnoreCase("size")) {
            return DOOCSParameter.getDoocsSize(getSize());
        } else if (parameter.equalsIgnoreCase("runMode")) {
            return isRunMode();
        } else {
            System.out.println("DOOCSAudio.getDOOCSParameter: wrong parameter " + parameter);
            return null;
        }
    }

    @Override
    public void addDOOCSMouseListener(final javax.swing.event.MouseInputListener ml) {
        addMouseListener(ml);
        addMouseMotionListener(ml);
    }

    @Override
    public void mouseEntered(final java.awt.event.MouseEvent evt) {
    }

    @Override
    public void mouseExited(final java.awt.event.MouseEvent evt) {
    }

    @Override
    public void mouseReleased(final java.awt.event.MouseEvent evt) {
    }

    @Override
    public void mousePressed(final java.awt.event.MouseEvent evt) {
    }

    @Override
    public void mouseClicked(final java.awt.event.MouseEvent evt) {
        // The slider appears only once something can play, meaning a loaded clip or a line opened
        // by the beep reader, and only in run mode.
        if (clip != null || line != null) {
            if (doocsRunMode) {
                // The 0 to 100 slider starts at the current gain, so 0.66 opens at 66.
                final javax.swing.JSlider slider = new javax.swing.JSlider(javax.swing.JSlider.VERTICAL, 0, 100, (int) (doocsVolumeDouble * 100));
                slider.setPaintLabels(true);
                slider.setPaintTicks(true);
                slider.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
                
                slider.addChangeListener((javax.swing.event.ChangeEvent e) -> {
                    // Maps the slider into bands passed with the exact fraction: 0 is muted, up to
                    // 0.33 is low, up to 0.66 is medium, and up to 1.0 is high. For example, 50
                    // becomes "medium" with 0.5.
                    doocsVolumeDouble = (double) slider.getValue() / 100;
                    if (doocsVolumeDouble == 0.0) {
                        setDoocsVolume("muted", doocsVolumeDouble);
                    }
                    if (doocsVolumeDouble > 0.0 && doocsVolumeDouble <= 0.33) {
                        setDoocsVolume("low", doocsVolumeDouble);
                    }
                    if (doocsVolumeDouble > 0.33 && doocsVolumeDouble <= 0.66) {
                        setDoocsVolume("medium", doocsVolumeDouble);
                    }
                    if (doocsVolumeDouble > 0.66 && doocsVolumeDouble <= 1.0) {
                        setDoocsVolume("high", doocsVolumeDouble);
                    }
                });
                final javax.swing.JPopupMenu pop = new javax.swing.JPopupMenu();
                pop.add(slider);
                pop.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        }
    }

    /**
     * Converts linear gain to decibels as 20·log10(gain) for both the clip and the line: 1.0 gives
     * 0 dB, 0.66 about −3.6 dB and 0.33 about −9.6 dB.
     */
    public void setVolume(final double gain) {
        if (clip != null) {
            final javax.sound.sampled.FloatControl gainControl
                = (javax.sound.sampled.FloatControl) clip.getControl(javax.sound.sampled.FloatControl.Type.MASTER_GAIN);
            // silence maps to the lowest gain the control accepts
            final float dB = (float) Math.max(gainControl.getMinimum(), Math.log(gain) / Math.log(10.0) * 20.0);
            gainControl.setValue(dB);
        }
        if (line != null) {
            final javax.sound.sampled.FloatControl gainControl
                = (javax.sound.sampled.FloatControl) line.getControl(javax.sound.sampled.FloatControl.Type.MASTER_GAIN);
            final float dB = (float) Math.max(gainControl.getMinimum(), Math.log(gain) / Math.log(10.0) * 20.0);
            gainControl.setValue(dB);
        }
    }

    private void fillAudioClip(javax.sound.sampled.AudioInputStream stream) {

        // Without a display no clip is opened, so clip keeps its current value.
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            return;
        }
        try {
            // Closing the previous clip releases its line before a new one is requested.
            if (clip != null) {
                clip.close();
            }
            audioFormat = stream.getFormat();
            // Non-signed encodings are converted to signed big-endian PCM with the same rate,
            // sample size, channels and frame size; the converted format also becomes the shared
            // audioFormat.
            if (audioFormat.getEncoding() != javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED) {
                audioFormat = new javax.sound.sampled.AudioFormat(javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED, audioFormat.getSampleRate(),
                    audioFormat.getSampleSizeInBits(), audioFormat.getChannels(), audioFormat.getFrameSize(),
                    audioFormat.getFrameRate(), true);
                stream = javax.sound.sampled.AudioSystem.getAudioInputStream(audioFormat, stream);
            }
            // The buffer size asks for the whole stream, frames times frame size, so the clip can
            // hold all of it for looping.
            final javax.sound.sampled.DataLine.Info info = new javax.sound.sampled.DataLine.Info(javax.sound.sampled.Clip.class, stream.getFormat(),
                    (int) stream.getFrameLength() * audioFormat.getFrameSize());
            clip = (javax.sound.sampled.Clip) javax.sound.sampled.AudioSystem.getLine(info);
            clip.open(stream);
        } catch (IOException | javax.sound.sampled.LineUnavailableException e) {
            ShowException.show(null, "DOOCSAudio", e);
        } catch (IllegalArgumentException e) {
            // getLine throws IllegalArgumentException when no line supports the requested format.
            ShowException.show(null, "DOOCSAudio", "Your computer does not support audio output.");
        }
    }

    /**
     * Fills audioData with a tone and wraps it as a new stream that run() then plays.
     */
    private void createBeep(double freq) {
        final java.nio.ByteBuffer byteBuffer = java.nio.ByteBuffer.wrap(audioData);
        final java.nio.ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        final int byteLength = audioData.length;
        final int sampLength = byteLength / bytesPerSamp;
        // Each sample is placed at cnt / 16000 seconds, so the 80000 samples cover five seconds.
        for (int cnt = 0; cnt < sampLength; cnt++) {
            final double time = cnt / sampleRate;
            // Mixes freq with freq/1.8 and freq/1.5 and divides by three to keep the result within
            // ±1; at 300 Hz the parts are 300, about 167 and 200 Hz.
            final double sinValue = (Math.sin(2 * Math.PI * freq * time) + Math.sin(2 * Math.PI * (freq / 1.8) * time) + Math.sin(2 * Math.PI * (freq / 1.5) * time)) / 3.0;
            // Scaling by 16000 keeps every sample inside the 16-bit range.
            shortBuffer.put((short) (sinValue * 16000));
        }

        try (final java.io.InputStream byteArrayInputStream = new java.io.ByteArrayInputStream(audioData)) {
            // The length is given in frames; with 2-byte frames that is 80000.
            final javax.sound.sampled.AudioFormat beepFormat = dataLineInfo.getFormats()[0];
            audioInputStream = new javax.sound.sampled.AudioInputStream(byteArrayInputStream, beepFormat, audioData.length / beepFormat.getFrameSize());
        } catch (IOException ex) {
            ShowException.show(null, "DOOCSAudio", ex);
        }
    }

    /**
     * Runs for each monitor update: a numeric value becomes a frequency and a new tone, while
     * errors and other types only record the first message.
     */
    @Override
    public void dataCallback(EqData dataOut, Object userData) {
        double value;
        double freq;
        if (dataOut.error() == 0) {
            // numeric DOOCS data types only
            if (dataOut.type() == 2 || dataOut.type() == 1
                || dataOut.type() == 28 || dataOut.type() == 100
                || dataOut.type() == 105 || dataOut.type() == 117) {

                value = dataOut.get_float(0);
                // Only the first element is used. With range 1 to 100, a value of 50 gives 7.07 ·
                // 50 + 292.93 ≈ 646 Hz.
                freq = freqScale * value + freqOffset;

                createBeep(freq);
            } else {
                if (errorMessage == null) {
                    errorMessage = "Wrong data type!";
                    System.out.println(CyvoTecAxis.actualTimeAsString()+" "+DOOCSParameter.getFullName(this) + ": " + errorMessage);
                }
            }
        } else {
            if (errorMessage == null) {
                errorMessage = dataOut.get_string_arg();
                System.out.println(CyvoTecAxis.actualTimeAsString()+" "+DOOCSParameter.getFullName(this) + ": " + fullDoocsAddress + ": " + errorMessage);
            }
        }
    }

    @Override
    public void run() {
        int numRead;
        int offset;
        try {
            // The line is requested and opened with the constructor's format, which the tone
            // uses.
            final javax.sound.sampled.SourceDataLine ownLine = (javax.sound.sampled.SourceDataLine) javax.sound.sampled.AudioSystem.getLine(dataLineInfo);
            line = ownLine;
            ownLine.open(dataLineInfo.getFormats()[0]);
            ownLine.start();

            final byte[] buf = new byte[ownLine.getBufferSize()];

            // Loops until stopThreads sets stop or a newer reader replaces this one; before the
            // first callback and after a stream ends, it spins waiting for createBeep to supply a
            // new stream.
            while (!stop && th == Thread.currentThread()) {
                if (audioInputStream == null) {
                    continue;
                }
                numRead = audioInputStream.read(buf, 0, buf.length);
                // A negative count marks the end of the current stream; the loop keeps polling
                // until a newer stream replaces it.
                if (numRead < 0) {
                    continue;
                }

                offset = 0;
                // write may accept fewer bytes than offered, so the rest of the chunk is written
                // until all numRead bytes are queued.
                while (offset < numRead) {
                    offset += ownLine.write(buf, offset, numRead - offset);
                }
            }
            // Draining plays out the queued samples before the line is stopped.
            ownLine.drain();
            ownLine.stop();
            ownLine.close();
            if (line == ownLine) {
                line = null;
            }
        } catch (IOException ex) { } catch (javax.sound.sampled.LineUnavailableException ex) {
            System.out.println("LineUnavailableException: " + ex);
        } catch (IllegalArgumentException iae) {
            System.out.println("IllegalArgumentException: " + iae);
        }
    }

    /**
     * The label has no orientation, so the flip and rotate methods return the change list
     * unchanged.
     */
    @Override
    public ArrayList<SetProperty> flipHorizontal(final ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    public ArrayList<SetProperty> flipVertical(final ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    public ArrayList<SetProperty> rotateLeft(final ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    public ArrayList<SetProperty> rotateRight(final ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Only monitors with update time zero are resubscribed, by leaving and re-entering run mode,
     * which also restarts the audio threads.
     */
    @Override
    public void reconnect() {
        if (isRunMode() && doocsUpdateTime == 0.0) {
            setRunMode(false);
            setRunMode(true);
        }
    }

    /**
     * Releases the call object and both data buffers.
     */
    @Override
    public void dispose() {
        eq.free();
        ed.free();
        data.free();
    }

}
