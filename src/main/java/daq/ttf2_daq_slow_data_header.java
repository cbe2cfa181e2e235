/*
 * Reads and holds the fixed 12-byte header of a slow-data block: a pattern word, a block length
 * and a channel count, each a big-endian 32-bit int. fill parses the header from a byte array and
 * returns the ByteBuffer positioned after it, so the caller can keep reading. fillin reads the
 * same three ints from a DataInput. A pattern of 0 marks the header as unset, and is_evid64bit
 * tells the two accepted pattern values apart.
 */
package daq;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ttf2_daq_slow_data_header {

    /**
     * 0 means unset or rejected, and is_valid tests exactly that.
     */
    int pattern; // pattern identify the data type (now: slow data)
    public int data_length; // size of block
    public int channels_number; // number of channels in the list following

    public ttf2_daq_slow_data_header() {
        pattern = 0;
        data_length = 0;
        channels_number = 0;
    }
    /**
     * Three 4-byte ints: pattern, data_length and channels_number.
     */
    public final static int my_size = 4 + 4 + 4;

    public static int size() {
        return my_size;
    }

    public void clear() {
        pattern = 0;
        data_length = 0;
        channels_number = 0;
    }
    /**
     * fill and fillin accept only TTF2_SLOW_DATA_PATTERN_2010 and TTF2_SLOW_DATA_PATTERN_2024. The
     * SWAP constants are not used in this class.
     */
    public static final int TTF2_SLOW_DATA_PATTERN_2010 = 0xffeeffcc;
    public static final int TTF2_SLOW_DATA_PATTERN_SWAP_2010 = 0xccffeeff;
    public static final int TTF2_SLOW_DATA_PATTERN_2024 = 0xffeeffff;
    public static final int TTF2_SLOW_DATA_PATTERN_SWAP_2024 = 0xffffeeff;

    public void copy(ttf2_daq_slow_data_header eh) {
        if (eh == null) {
            this.clear();
        } else {
            pattern = eh.pattern;
            data_length = eh.data_length;
            channels_number = eh.channels_number;
        }
    }

    /**
     * Builds a big-endian int from buf[pos] through buf[pos+3], with the first byte most
     * significant. For example, bytes {0, 0, 1, 2} give 258. pos + 3 must lie within buf.
     */
    public static int BytesToInt(byte[] buf, int pos) {
        int value = (((buf[pos++] & 0xff) << 24)
                + ((buf[pos++] & 0xff) << 16)
                + ((buf[pos++] & 0xff) << 8)
                + (buf[pos] & 0xff));
        return value;

    }

    public boolean is_valid() {
        if (pattern != 0) {
            return true;
        }
        return false;
    }

    public void print() {
        if (is_valid()) {
            if (!is_evid64bit()) {
                System.out.println("ttf2_daq_slow_data_header: len: " + data_length + " #channels: " + channels_number);
            } else {
                System.out.println("ttf2_daq_slow_data_header2024: len: " + data_length + " #channels: " + channels_number);
            }
        } else {
            System.out.println("ttf2_daq_slow_data_header NOT SET");
        }
    }

    /**
     * Data shorter than 12 bytes returns null and leaves the fields unchanged. An unknown pattern
     * resets pattern to 0 and returns null without reading the other two ints.
     */
    public ByteBuffer fill(byte[] data) {
        if (data != null && data.length >= my_size) {
            ByteBuffer buf = ByteBuffer.wrap(data);
            pattern = buf.getInt();
            if (pattern != TTF2_SLOW_DATA_PATTERN_2010 && pattern != TTF2_SLOW_DATA_PATTERN_2024) {
                pattern = 0;
                return null;
            }
            data_length = buf.getInt();
            channels_number = buf.getInt();
            return buf;
        }
        return null;
    }

    /**
     * Returns 0 on success and -3 on an unknown pattern, in which case only the pattern int has
     * been consumed. It returns -4 on an IOException such as end of stream, which can leave the
     * fields partly updated.
     */
    public int fillin(DataInput in) {
        try {
            pattern = in.readInt();
            if (pattern != TTF2_SLOW_DATA_PATTERN_2010 && pattern != TTF2_SLOW_DATA_PATTERN_2024) {
                pattern = 0;
                return -3;
            }
            data_length = in.readInt();
            channels_number = in.readInt();
            return 0;
        } catch (IOException ex) {
            System.out.println("Fillin: " + ex.getMessage());
            return -4;
        }
    }

    //------------------------------------------------------------------------------------------------
    // ADM events with 64bit Event IDs  
    boolean is_evid64bit() {
        // print uses this to choose the header label it prints.
        if (pattern == TTF2_SLOW_DATA_PATTERN_2024) {
            return true;
        }
        return false;
    }
}
