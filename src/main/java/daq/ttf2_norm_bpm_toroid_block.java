/*
 * Old-format toroid spectrum block: start, increment, 1 per-channel value, the number of
 * values per sub-channel, then the values of 1 sub-channel one after the other.
 */
package daq;

public class ttf2_norm_bpm_toroid_block extends ttf2_norm_block {
    public ttf2_norm_bpm_toroid_block() {
        super(1, 1);
    }
}
