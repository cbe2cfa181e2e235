/*
 * Old-format gun interlock spectrum block: start, increment, 8 per-channel values, the number of
 * values per sub-channel, then the values of 8 sub-channels one after the other.
 */
package daq;

public class ttf2_norm_gunintl_block extends ttf2_norm_block {
    public ttf2_norm_gunintl_block() {
        super(8, 8);
    }
}
