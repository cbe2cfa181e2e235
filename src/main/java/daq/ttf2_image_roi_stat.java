/*
 * Statistics of one region of interest: mean, maximum, centre of mass, sigma, peak value and peak
 * sum (each an int and three floats) and eight fit parameters (80 bytes, big-endian).
 */
package daq;

import java.nio.ByteBuffer;

import ttf.doocs.clnt.dIFFF;

public class ttf2_image_roi_stat {
    public float mean, max, cofm, sig;
    public dIFFF pv = new dIFFF();
    public dIFFF ps = new dIFFF();
    public float[] prm = new float[8];

    public void fill(ByteBuffer b) {
        mean = b.getFloat(); max = b.getFloat(); cofm = b.getFloat(); sig = b.getFloat();
        for (dIFFF p : new dIFFF[] {pv, ps}) {
            p.i1_data = b.getInt();
            p.f1_data = b.getFloat(); p.f2_data = b.getFloat(); p.f3_data = b.getFloat();
        }
        for (int i = 0; i < 8; i++) prm[i] = b.getFloat();
    }
}
