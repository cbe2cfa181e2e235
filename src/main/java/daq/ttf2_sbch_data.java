/*
 * Event header and channel header of one channel read from an old-format file.
 */
package daq;

public class ttf2_sbch_data {
    public EventHeader evhd = new EventHeader();
    public ChannelHeader chhd = new ChannelHeader();
}
