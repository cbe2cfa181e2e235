/*
 * Per-channel values in front of the data of a zero-suppressed BPM spectrum block (floats, big-endian).
 */
package daq;

public class ttf2_bpm_z_channel {
    public float X, Y, I, Q;

    public static int get_size_nodata() {
        return 4 * 4;
    }
}
