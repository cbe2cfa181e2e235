/*
 * Image ROI block with 1 region(s) of interest (layout of ttf2_image_roi).
 */
package daq;

public class ttf2_image_roi1 extends ttf2_image_roi {
    public ttf2_image_roi1() {
        super(1);
    }
}
