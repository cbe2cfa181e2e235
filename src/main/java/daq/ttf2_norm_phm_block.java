/*
 * Old-format photo monitor spectrum block: start, increment, 2 per-channel values, the number of
 * values per sub-channel, then the values of 2 sub-channels one after the other.
 */
package daq;

public class ttf2_norm_phm_block extends ttf2_norm_block {
    public ttf2_norm_phm_block() {
        super(2, 2);
    }
}
