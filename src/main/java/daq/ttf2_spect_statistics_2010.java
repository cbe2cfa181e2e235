/*
 * Statistics of one spectrum sub-channel in a 2010 block: a mask of the valid values and 32
 * floats (24 statistics, see Event_HH.SPEC_STAT_*, then 8 timing values).
 */
package daq;

import java.nio.ByteBuffer;

public class ttf2_spect_statistics_2010 {
    public static final int my_size = 4 + 32 * 4;
    public int mask;
    public float[] val = new float[32];

    public void fill(ByteBuffer b) {
        mask = b.getInt();
        for (int i = 0; i < val.length; i++) val[i] = b.getFloat();
    }
}
