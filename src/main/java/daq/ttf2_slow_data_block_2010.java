/*
 * A 2010 slow-data block, the 32-bit twin of ttf2_slow_data_block_2024: the 12-byte header,
 * header.channels_number names of 256 bytes, the entry count, per entry seconds, microseconds and
 * a 32-bit event id, one float data column and one int status column per channel, and a 4-byte
 * tail with the block length.
 */
package daq;

import java.nio.ByteBuffer;

public class ttf2_slow_data_block_2010 {
    public ttf2_daq_slow_data_header header = new ttf2_daq_slow_data_header();
    public String[] chan_names;
    public int[] time_s, time_us, evid;
    public float[][] data;
    public int[][] status;
    public EventTail tail = new EventTail();
    public int entries;

    /** Decodes the block; a short or inconsistent array throws BufferUnderflowException. */
    public void fill(byte[] dt) {
        ByteBuffer b = header.fill(dt);
        if (b == null) return;
        int nch = header.channels_number;
        if (nch < 0 || nch > b.remaining() / 256) throw new java.nio.BufferUnderflowException();
        chan_names = new String[nch];
        for (int i = 0; i < nch; i++) {
            chan_names[i] = EventUtil.name_from_bytes(dt, b.position(), 256);
            b.position(b.position() + 256);
        }
        entries = b.getInt();
        if (entries < 0 || (long) entries * (12 + nch * 8L) + 4 > b.remaining()) throw new java.nio.BufferUnderflowException();
        time_s = new int[entries];
        time_us = new int[entries];
        evid = new int[entries];
        for (int[] col : new int[][] {time_s, time_us, evid}) for (int k = 0; k < entries; k++) col[k] = b.getInt();
        data = new float[nch][entries];
        for (float[] col : data) for (int k = 0; k < entries; k++) col[k] = b.getFloat();
        status = new int[nch][entries];
        for (int[] col : status) for (int k = 0; k < entries; k++) col[k] = b.getInt();
        tail.event_length = b.getInt();
    }

    /** The block bytes for the given columns (the writer's counterpart of fill). */
    public static byte[] get_buffer(String[] names, int[] ts, int[] tus, int[] ev, float[][] val, int[][] sts) {
        int n = ts.length, len = 12 + names.length * 256 + 4 + n * (12 + names.length * 8) + 4;
        ByteBuffer b = ByteBuffer.allocate(len);
        b.putInt(ttf2_daq_slow_data_header.TTF2_SLOW_DATA_PATTERN_2010).putInt(len).putInt(names.length);
        for (String s : names) b.put(EventUtil.name_to_bytes(s, 256));
        b.putInt(n);
        for (int[] col : new int[][] {ts, tus, ev}) for (int v : col) b.putInt(v);
        for (float[] col : val) for (float v : col) b.putFloat(v);
        for (int[] col : sts) for (int v : col) b.putInt(v);
        return b.putInt(len).array();
    }
}
