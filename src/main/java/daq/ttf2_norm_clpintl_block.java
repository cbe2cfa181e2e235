/*
 * Old-format coupler interlock spectrum block: start, increment, 4 per-channel values, the number of
 * values per sub-channel, then the values of 4 sub-channels one after the other.
 */
package daq;

public class ttf2_norm_clpintl_block extends ttf2_norm_block {
    public ttf2_norm_clpintl_block() {
        super(4, 4);
    }
}
