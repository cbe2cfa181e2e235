/*
 * Fixed part of a spectrum channel in a raw event that every spectrum type has: start, increment
 * and the value count.
 */
package daq;

public class spectr_block {
    public static int get_size_nodata() {
        return 3 * 4;
    }
}
