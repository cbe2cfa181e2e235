/*
 * Old-format wire scanner spectrum block: start, increment, 2 per-channel values, the number of
 * values per sub-channel, then the values of 2 sub-channels one after the other.
 */
package daq;

public class ttf2_ws_ws_block extends ttf2_norm_block {
    public ttf2_ws_ws_block() {
        super(2, 2);
    }
}
