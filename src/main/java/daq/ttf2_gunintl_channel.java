/*
 * Per-channel values in front of the data of a gun interlock spectrum block (floats, big-endian).
 */
package daq;

public class ttf2_gunintl_channel {
    public float f1, f2, f3, f4, f5, f6, f7, f8;

    public static int get_size_nodata() {
        return 8 * 4;
    }
}
