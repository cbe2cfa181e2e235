/*
 * Part of a spectrum channel a request asks for: number of values, first value and step.
 */
package daq;

public class ttf2_chan_prms {
    public int length, start, inc;
}
