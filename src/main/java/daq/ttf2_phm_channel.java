/*
 * Per-channel values in front of the data of a photo monitor spectrum block (floats, big-endian).
 */
package daq;

public class ttf2_phm_channel {
    public float I, Q;

    public static int get_size_nodata() {
        return 2 * 4;
    }
}
