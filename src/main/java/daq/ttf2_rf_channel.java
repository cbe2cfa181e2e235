/*
 * Per-channel values in front of the data of a RF spectrum block (floats, big-endian).
 */
package daq;

public class ttf2_rf_channel {
    public float I, Q;

    public static int get_size_nodata() {
        return 2 * 4;
    }
}
