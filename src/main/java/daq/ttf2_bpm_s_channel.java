/*
 * Per-channel values in front of the data of a sector BPM spectrum block (floats, big-endian).
 */
package daq;

public class ttf2_bpm_s_channel {
    public float X, Y, C;

    public static int get_size_nodata() {
        return 3 * 4;
    }
}
