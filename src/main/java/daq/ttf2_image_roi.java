/*
 * Common layout of the image ROI blocks: the parameters, n statistics records, n (start,
 * increment, count) triples, then the n projections, as a raw event carries them.
 */
package daq;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ttf2_image_roi {
    public ttf2_image_roi_param param = new ttf2_image_roi_param();
    public ttf2_image_roi_data stat = new ttf2_image_roi_data();
    private final int n;

    ttf2_image_roi(int n) {
        this.n = n;
    }

    public void fill(byte[] buf) {
        ByteBuffer b = ByteBuffer.wrap(buf);
        param.fill(b);
        ttf2_image_roi_stat[] st = {stat.stat1, stat.stat2, stat.stat3};
        for (int i = 0; i < n; i++) st[i].fill(b);
        for (int i = 0; i < n; i++) {
            float s = b.getFloat(), inc = b.getFloat();
            int nd = b.getInt();
            if (nd < 0 || nd > b.remaining() / 4) throw new BufferUnderflowException();
            if (i == 0) { stat.start1 = s; stat.inc1 = inc; stat.ndata1 = nd; }
            else if (i == 1) { stat.start2 = s; stat.inc2 = inc; stat.ndata2 = nd; }
            else { stat.start3 = s; stat.inc3 = inc; stat.ndata3 = nd; }
            stat.init_data(i);
        }
        for (float[] d : new float[][] {stat.data1, stat.data2, stat.data3}) {
            if (d != null) for (int k = 0; k < d.length; k++) d[k] = b.getFloat();
        }
    }
}
