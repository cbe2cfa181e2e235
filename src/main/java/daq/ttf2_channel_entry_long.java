/*
 * One channel of an event read by ttf2_daq_reader: its headers and its payload bytes (element 0).
 */
package daq;

import java.util.Vector;

public class ttf2_channel_entry_long {
    public ttf2_sbch_data sbchdata = new ttf2_sbch_data();
    public Vector<byte[]> data = new Vector<byte[]>();
}
