/*
 * Statistics and projections (start, increment, values) of up to three regions of interest.
 */
package daq;

public class ttf2_image_roi_data {
    public ttf2_image_roi_stat stat1 = new ttf2_image_roi_stat();
    public ttf2_image_roi_stat stat2 = new ttf2_image_roi_stat();
    public ttf2_image_roi_stat stat3 = new ttf2_image_roi_stat();
    public float start1, inc1, start2, inc2, start3, inc3;
    public int ndata1, ndata2, ndata3;
    public float[] data1, data2, data3;

    /** Allocates the first projection for ndata1 values. */
    public void init_data() {
        init_data(0);
    }

    /** Allocates projection which (0..2) for its value count. */
    public void init_data(int which) {
        if (which == 0) data1 = new float[ndata1];
        else if (which == 1) data2 = new float[ndata2];
        else data3 = new float[ndata3];
    }
}
