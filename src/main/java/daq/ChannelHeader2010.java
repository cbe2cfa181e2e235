/*
 * Header of one channel in a 2010 server block (268 bytes, big-endian): 256-byte channel name,
 * data type (device type in the upper 16 bits), length of header plus payload, error.
 */
package daq;

import java.nio.ByteBuffer;

public class ChannelHeader2010 {
    public static final int TTF2_CHAN_LNAME = 256;
    public String chname = "";
    public int dtype, ldata, error;

    public static int size() {
        return TTF2_CHAN_LNAME + 3 * 4;
    }

    public void clear() {
        chname = "";
        dtype = ldata = error = 0;
    }

    public void fill(byte[] data) {
        chname = EventUtil.name_from_bytes(data, 0, TTF2_CHAN_LNAME);
        ByteBuffer b = ByteBuffer.wrap(data, TTF2_CHAN_LNAME, 12);
        dtype = b.getInt();
        ldata = b.getInt();
        error = b.getInt();
    }

    public byte[] get_buffer() {
        return ByteBuffer.allocate(size()).put(EventUtil.name_to_bytes(chname, TTF2_CHAN_LNAME))
                .putInt(dtype).putInt(ldata).putInt(error).array();
    }
}
