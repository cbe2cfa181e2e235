/*
 * Old-format sector BPM spectrum block: start, increment, 3 per-channel values, the number of
 * values per sub-channel, then the values of 3 sub-channels one after the other.
 */
package daq;

public class ttf2_norm_bpm_s_block extends ttf2_norm_block {
    public ttf2_norm_bpm_s_block() {
        super(3, 3);
    }
}
