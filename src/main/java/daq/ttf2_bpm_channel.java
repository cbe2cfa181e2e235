/*
 * Per-channel values in front of the data of a BPM spectrum block (floats, big-endian).
 */
package daq;

public class ttf2_bpm_channel {
    public float X, Y;

    public static int get_size_nodata() {
        return 2 * 4;
    }
}
