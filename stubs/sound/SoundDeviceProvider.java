/*
 * Stand-in for a sound device (a sound card and its driver) on a machine that has none. Registered
 * as a MixerProvider through META-INF/services, it offers one mixer whose Clip and SourceDataLine
 * take the data in the format they are opened with, advance their position with the clock as a
 * device plays, and discard the sound; both have the MASTER_GAIN control. It offers its mixer only
 * while no other provider (the JDK's, for a real device) has a mixer with a SourceDataLine, so
 * AudioSystem, which asks the class path's providers first, still takes a real device.
 */
package sound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers one mixer whose Clips and SourceDataLines of signed PCM discard their sound and advance
 * their frame position with System.nanoTime() at the format's frame rate. getMixerInfo shows this
 * mixer only while no other provider found by ServiceLoader has a mixer that supports
 * SourceDataLine.
 */
public class SoundDeviceProvider extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Sound device stand-in", "jddd", "plays nothing", "1.0") {
    };
    private static final Device DEVICE = new Device();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return realDevice() ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not the stand-in's mixer: " + info);
        }
        return DEVICE;
    }

    /** True when another provider has a mixer that plays a SourceDataLine. */
    private static boolean realDevice() {
        for (MixerProvider provider : ServiceLoader.load(MixerProvider.class)) {
            for (Mixer.Info info : provider instanceof SoundDeviceProvider ? new Mixer.Info[0] : provider.getMixerInfo()) {
                if (provider.getMixer(info).isLineSupported(new Line.Info(SourceDataLine.class))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The one mixer: any number of Clips and SourceDataLines of signed PCM, either byte order. */
    static class Device implements Mixer {

        private static final AudioFormat[] FORMATS = {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)};
        private static final Line.Info[] SOURCES = {
            new DataLine.Info(Clip.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED),
            new DataLine.Info(SourceDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED)};
        /** The lines open now. */
        private final List<Line> lines = new ArrayList<>();

        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return SOURCES.clone();
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? SOURCES.clone() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(SOURCES[0]) || info.matches(SOURCES[1]);
        }

        @Override
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            return new Output(this, info.matches(SOURCES[0]) ? SOURCES[0] : SOURCES[1]);
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public synchronized Line[] getSourceLines() {
            return lines.toArray(new Line[0]);
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        /**
         * In this stub the mixer's open and close do nothing and isOpen always returns true,
         * whereas a javax.sound mixer reports false until it is opened.
         */
        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no control " + control);
        }

        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    /**
     * A Clip (it keeps the data it is opened with and plays it once or in a loop) or a
     * SourceDataLine (write waits while its buffer is full, as a device that plays it empties it).
     */
    static class Output implements Clip, SourceDataLine {

        private final Device device;
        private final DataLine.Info info;
        private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {
        };
        private AudioFormat format;
        private int bufferSize;
        /** The clip's length in frames. */
        private int frameLength;
        /** The frames played up to the last start or stop. */
        private long played;
        /** The frames played when the sound ends: those written to a line, or the end of a clip's last loop. */
        private long end;
        /** System.nanoTime() at the start; -1 while stopped. */
        private long started = -1;
        private boolean open;

        Output(Device device, Line.Info info) {
            this.device = device;
            this.info = (DataLine.Info) info;
        }

        private boolean isClip() {
            return info.getLineClass() == Clip.class;
        }

        /** The frames played so far, at the format's frame rate while running. */
        private synchronized long frames() {
            long now = started < 0 ? played : played + (long) ((System.nanoTime() - started) / 1e9 * format.getFrameRate());
            return Math.min(now, end);
        }

        @Override
        public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
            // The data and offset are ignored, and only bufferSize sets frameLength, so this
            // stub's clip holds no samples, unlike a javax.sound Clip, which loads the given data.
            open(format, bufferSize);
            frameLength = bufferSize / format.getFrameSize();
        }

        @Override
        public void open(AudioInputStream stream) throws IOException {
            byte[] data = stream.readAllBytes();
            open(stream.getFormat(), data, 0, data.length);
        }

        @Override
        public void open(AudioFormat format) {
            open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
        }

        /**
         * An already open line is not rejected here: it is reset and added to device.lines again,
         * while javax.sound throws IllegalStateException when an open line is opened.
         */
        @Override
        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            played = end = 0;
            open = true;
            synchronized (device) {
                device.lines.add(this);
            }
        }

        @Override
        public synchronized int write(byte[] b, int off, int len) {
            if (started >= 0 && frames() == end) {
                // played out: the new data plays from now on
                played = end;
                started = System.nanoTime();
            }
            // A len that is not a whole number of frames is not rejected: the rest is dropped from
            // end. A javax.sound SourceDataLine throws IllegalArgumentException instead.
            end += len / format.getFrameSize();
            try {
                while (started >= 0 && (end - frames()) * format.getFrameSize() > bufferSize) {
                    wait(10);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        @Override
        public synchronized void start() {
            if (started < 0) {
                if (isClip()) {
                    end = played - played % Math.max(1, frameLength) + frameLength;
                }
                started = System.nanoTime();
            }
        }

        @Override
        public synchronized void loop(int count) {
            stop();
            start();
            end = count == LOOP_CONTINUOUSLY ? Long.MAX_VALUE : end + (long) count * frameLength;
        }

        @Override
        public synchronized void stop() {
            played = frames();
            started = -1;
        }

        @Override
        public synchronized boolean isRunning() {
            return started >= 0 && (!isClip() || frames() < end);
        }

        @Override
        public boolean isActive() {
            return isRunning();
        }

        @Override
        public synchronized void drain() {
            try {
                while (started >= 0 && frames() < end) {
                    wait(10);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public synchronized void flush() {
            end = played = frames();
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public long getLongFramePosition() {
            return isClip() ? frames() % Math.max(1, frameLength) : frames();
        }

        @Override
        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() / format.getFrameRate() * 1e6);
        }

        @Override
        public synchronized void setFramePosition(int frames) {
            played = frames;
            end = Math.max(end, played);
        }

        @Override
        public void setMicrosecondPosition(long microseconds) {
            setFramePosition((int) (microseconds * format.getFrameRate() / 1e6));
        }

        /**
         * Loop points are ignored, so loop always repeats the whole clip, unlike a javax.sound
         * Clip, which loops between the given points.
         */
        @Override
        public void setLoopPoints(int start, int end) {
        }

        @Override
        public int getFrameLength() {
            return frameLength;
        }

        @Override
        public long getMicrosecondLength() {
            return (long) (frameLength / format.getFrameRate() * 1e6);
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        @Override
        public synchronized int available() {
            return isClip() ? 0 : bufferSize - (int) (end - frames()) * format.getFrameSize();
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public Line.Info getLineInfo() {
            return info;
        }

        @Override
        public void open() {
            open(new AudioFormat(16000f, 16, 1, true, true));
        }

        @Override
        public void close() {
            stop();
            open = false;
            synchronized (device) {
                device.lines.remove(this);
            }
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public Control[] getControls() {
            return new Control[] {gain};
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return control == FloatControl.Type.MASTER_GAIN;
        }

        @Override
        public Control getControl(Control.Type control) {
            if (control != FloatControl.Type.MASTER_GAIN) {
                throw new IllegalArgumentException("no control " + control);
            }
            return gain;
        }

        /**
         * Listeners are dropped and never get OPEN, START, STOP or CLOSE events, unlike a
         * javax.sound line.
         */
        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }
}
