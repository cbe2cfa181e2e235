/*
 * Common layout of the 2010 spectrum blocks: a ttf2_spect_header_2010, one statistics record per
 * sub-channel, then the values of all sub-channels one after the other. The subclasses only fix
 * the number of sub-channels.
 */
package daq;

import java.nio.ByteBuffer;

public class ttf2_spect_block_2010 {
    public ttf2_spect_header_2010 header = new ttf2_spect_header_2010();
    public ttf2_spect_statistics_2010[] statistics;
    public float[] data;

    ttf2_spect_block_2010(int nchan) {
        statistics = new ttf2_spect_statistics_2010[nchan];
        for (int i = 0; i < nchan; i++) statistics[i] = new ttf2_spect_statistics_2010();
    }

    static int size_no_data(int nchan) {
        return ttf2_spect_header_2010.my_size + nchan * ttf2_spect_statistics_2010.my_size;
    }

    /** Reads the header and the statistics from the buffer's position, not the values. */
    public void fill_nodata(ByteBuffer b) {
        header.fill(b);
        for (ttf2_spect_statistics_2010 s : statistics) s.fill(b);
    }

    /** Reads the whole block; a short array throws BufferUnderflowException. */
    public void fill(byte[] buf) {
        ByteBuffer b = ByteBuffer.wrap(buf);
        fill_nodata(b);
        int n = header.get_data_size() * statistics.length;
        if (n < 0 || n > b.remaining() / 4) throw new java.nio.BufferUnderflowException();
        data = new float[n];
        b.asFloatBuffer().get(data);
    }
}
