/*
 * Old-format BPM spectrum block: start, increment, 2 per-channel values, the number of
 * values per sub-channel, then the values of 3 sub-channels one after the other.
 */
package daq;

public class ttf2_norm_bpm_block extends ttf2_norm_block {
    public ttf2_norm_bpm_block() {
        super(2, 3);
    }
}
