/*
 * One channel of an event read by ttf2_daq_reader_2010: its headers and its payload bytes
 * (element 0).
 */
package daq;

import java.util.Vector;

public class ttf2_channel_entry_long_2010 {
    public ttf2_sbch_data_2010 sbchdata = new ttf2_sbch_data_2010();
    public Vector<byte[]> data = new Vector<byte[]>();
}
