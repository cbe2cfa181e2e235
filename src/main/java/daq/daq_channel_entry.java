/*
 * A channel named in a request, with the part of its spectrum that is wanted.
 */
package daq;

public class daq_channel_entry {
    public String name;
    public ttf2_chan_prms prms = new ttf2_chan_prms();

    public daq_channel_entry(String name) {
        this.name = name;
    }
}
