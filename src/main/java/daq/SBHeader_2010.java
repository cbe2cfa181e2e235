/*
 * Header of one server block in a 2010 event (288 bytes, big-endian): pattern 0xFBABBAFF, total
 * block length with header, macro pulse number, time (s, us), 256-byte server name, trigger mask,
 * status and number of channels.
 */
package daq;

import java.nio.ByteBuffer;

public class SBHeader_2010 {
    public static final int TTF2_SERVER_BLOCK_HEADER_PATTERN_2010 = 0xFBABBAFF;
    public static final int TTF2_SVR_LNAME = 256;
    public static final int my_size = 5 * 4 + TTF2_SVR_LNAME + 3 * 4;
    public int pattern, ltotal, mpulse, time_up, time_low;
    public String server;
    public int tmask, status, nchan;

    public static int size() {
        return my_size;
    }

    /** true when the array is short or the pattern is wrong. */
    public boolean fill(byte[] data) {
        if (data == null || data.length < my_size) return true;
        ByteBuffer b = ByteBuffer.wrap(data);
        pattern = b.getInt();
        if (pattern != TTF2_SERVER_BLOCK_HEADER_PATTERN_2010) return true;
        ltotal = b.getInt(); mpulse = b.getInt(); time_up = b.getInt(); time_low = b.getInt();
        server = EventUtil.name_from_bytes(data, b.position(), TTF2_SVR_LNAME);
        b.position(b.position() + TTF2_SVR_LNAME);
        tmask = b.getInt(); status = b.getInt(); nchan = b.getInt();
        return false;
    }

    /** The header bytes, the writer's counterpart of fill. */
    public byte[] get_buffer() {
        ByteBuffer b = ByteBuffer.allocate(my_size);
        b.putInt(TTF2_SERVER_BLOCK_HEADER_PATTERN_2010).putInt(ltotal).putInt(mpulse).putInt(time_up).putInt(time_low);
        b.put(EventUtil.name_to_bytes(server, TTF2_SVR_LNAME));
        b.putInt(tmask).putInt(status).putInt(nchan);
        return b.array();
    }
}
