/*
 * Byte ring buffer that a data link may fill; the link asks only for its size and the bytes in
 * use to decide whether an announced block fits.
 */
package daq;

public class RNG_RingBuffer {
    private final int size;
    private int used;

    public RNG_RingBuffer(int size) {
        this.size = size;
    }

    public int size() {
        return size;
    }

    public int bytesUsed() {
        return used;
    }
}
