/*
 * Frame header of an old image block: width, height, x and y start, bytes per pixel, horizontal
 * and vertical binning, frame, event number and data length (ten ints, big-endian).
 */
package daq;

import java.nio.ByteBuffer;

public class ttf2_image_frame_header {
    int w, h, x_start, y_start, bpp, hbin, vbin;
    public int frame, event_nm, length;

    void fill(ByteBuffer b) {
        w = b.getInt(); h = b.getInt(); x_start = b.getInt(); y_start = b.getInt(); bpp = b.getInt();
        hbin = b.getInt(); vbin = b.getInt(); frame = b.getInt(); event_nm = b.getInt(); length = b.getInt();
    }

    public int GET_WIDTH() { return w; }
    public int GET_HEIGHT() { return h; }
    public int GET_XSTART() { return x_start; }
    public int GET_YSTART() { return y_start; }
    public int GET_BPP() { return bpp; }
    public int GET_HBIN() { return hbin; }
    public int GET_VBIN() { return vbin; }
}
