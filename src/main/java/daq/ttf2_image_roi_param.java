/*
 * Parameters of the image regions of interest: size, depth, flags, origin, binning, angle and eight
 * free parameters (76 bytes, big-endian).
 */
package daq;

import java.nio.ByteBuffer;

public class ttf2_image_roi_param {
    public int w, h, bpp, flag, x0, y0, hs, vs;
    public float angle;
    public int cw, cs;
    public float[] prm = new float[8];

    public void fill(ByteBuffer b) {
        w = b.getInt(); h = b.getInt(); bpp = b.getInt(); flag = b.getInt();
        x0 = b.getInt(); y0 = b.getInt(); hs = b.getInt(); vs = b.getInt();
        angle = b.getFloat();
        cw = b.getInt(); cs = b.getInt();
        for (int i = 0; i < 8; i++) prm[i] = b.getFloat();
    }
}
