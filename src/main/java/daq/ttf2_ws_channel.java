/*
 * Per-channel values in front of the data of a wire scanner spectrum block (floats, big-endian).
 */
package daq;

public class ttf2_ws_channel {
    public float X, V;

    public static int get_size_nodata() {
        return 2 * 4;
    }
}
