/*
 * Generic spectrum block (2012): the number of channels, then per channel a
 * ttf2_spect_header_2010, one statistics record and header.get_data_size() floats.
 */
package daq;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class ttf2_generic_spect_2012 {
    public int number_of_channels;
    public Vector<ttf2_generic_spect_channel> chans = new Vector<ttf2_generic_spect_channel>();

    public void fill(byte[] buf) {
        ByteBuffer b = ByteBuffer.wrap(buf);
        number_of_channels = b.getInt();
        chans.clear();
        for (int i = 0; i < number_of_channels; i++) {
            ttf2_generic_spect_channel c = new ttf2_generic_spect_channel();
            c.header.fill(b);
            c.statistics[0].fill(b);
            int n = c.header.get_data_size();
            if (n < 0 || n > b.remaining() / 4) throw new BufferUnderflowException();
            c.data = new float[n];
            b.asFloatBuffer().get(c.data);
            b.position(b.position() + n * 4);
            chans.add(c);
        }
    }

    /** Size of the values of channel ch in bytes. */
    public int get_size_data(int ch) {
        return chans.get(ch).data.length * 4;
    }
}
