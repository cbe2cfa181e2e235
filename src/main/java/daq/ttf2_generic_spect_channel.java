/*
 * One channel of a generic spectrum block: its header, one statistics record and its values.
 */
package daq;

public class ttf2_generic_spect_channel {
    public ttf2_spect_header_2010 header = new ttf2_spect_header_2010();
    public ttf2_spect_statistics_2010[] statistics = {new ttf2_spect_statistics_2010()};
    public float[] data;
}
