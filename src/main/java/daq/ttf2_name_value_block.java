/*
 * Name/value block (big-endian): id, 80-byte comment, pair count, then the pairs (80-byte name,
 * float value), as a raw event carries it.
 */
package daq;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ttf2_name_value_block {
    public int id;
    public byte[] comment = new byte[Event_HH.STRING_LENGTH];
    public int ndata;
    public ttf2_name_value_channel[] data;

    public void fill(byte[] buf) {
        ByteBuffer b = ByteBuffer.wrap(buf);
        id = b.getInt();
        b.get(comment);
        ndata = b.getInt();
        if (ndata < 0 || ndata > b.remaining() / 84) throw new BufferUnderflowException();
        data = new ttf2_name_value_channel[ndata];
        for (int i = 0; i < ndata; i++) {
            data[i] = new ttf2_name_value_channel();
            b.get(data[i].name);
            data[i].value = b.getFloat();
        }
    }
}
