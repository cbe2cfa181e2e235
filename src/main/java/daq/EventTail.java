/*
 * The 4-byte tail of a 32-bit event: the event length once more, big-endian.
 */
package daq;

import java.nio.ByteBuffer;

public class EventTail {
    public int event_length;
    public static final int my_size = 4;

    public byte[] get_buffer(byte[] ebuf) {
        byte[] buf = (ebuf == null || ebuf.length < my_size) ? new byte[my_size] : ebuf;
        ByteBuffer.wrap(buf).putInt(event_length);
        return buf;
    }
}
