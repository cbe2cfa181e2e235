/*
 * Per-channel values in front of the data of a coupler interlock spectrum block (floats, big-endian).
 */
package daq;

public class ttf2_clpintl_channel {
    public float PM, e_minus1, e_minus2, e_minus3;

    public static int get_size_nodata() {
        return 4 * 4;
    }
}
