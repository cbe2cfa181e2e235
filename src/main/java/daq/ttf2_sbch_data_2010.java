/*
 * Event header and channel header of one channel read from a 2010-format file.
 */
package daq;

public class ttf2_sbch_data_2010 {
    public EventHeader evhd = new EventHeader();
    public ChannelHeader2010 chhd = new ChannelHeader2010();
}
