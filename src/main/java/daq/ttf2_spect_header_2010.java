/*
 * Fixed part in front of the data of a 2010 spectrum block: start, increment, groups, group size,
 * group increment, status and the number of values per sub-channel (28 bytes, big-endian).
 */
package daq;

import java.nio.ByteBuffer;

import ttf.doocs.clnt.dGSPECTRUM;

public class ttf2_spect_header_2010 {
    public static final int my_size = 28;
    public dGSPECTRUM gs = new dGSPECTRUM();
    int ndata;

    public void fill(ByteBuffer b) {
        gs.s_start = b.getFloat();
        gs.s_inc = b.getFloat();
        gs.groups = b.getInt();
        gs.group_size = b.getInt();
        gs.group_inc = b.getFloat();
        gs.status = b.getInt();
        ndata = b.getInt();
    }

    /** Number of values of each sub-channel. */
    public int get_data_size() {
        return ndata;
    }
}
