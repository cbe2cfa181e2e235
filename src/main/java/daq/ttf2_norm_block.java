/*
 * Common layout of the old spectrum blocks (the same bytes as a spectrum channel of a raw event):
 * float start, float inc, nfields per-channel floats, int ndata, then nchan x ndata floats.
 */
package daq;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ttf2_norm_block {
    public float start, inc;
    public float[] fields;
    public int ndata;
    public float[] data;
    private final int nchan;

    ttf2_norm_block(int nfields, int nchan) {
        fields = new float[nfields];
        this.nchan = nchan;
    }

    /** A block shorter than its values throws BufferUnderflowException. */
    public void fill(byte[] buf) {
        ByteBuffer b = ByteBuffer.wrap(buf);
        start = b.getFloat();
        inc = b.getFloat();
        for (int i = 0; i < fields.length; i++) fields[i] = b.getFloat();
        ndata = b.getInt();
        if (ndata < 0 || ndata > b.remaining() / 4 / nchan) throw new BufferUnderflowException();
        data = new float[ndata * nchan];
        b.asFloatBuffer().get(data);
    }
}
