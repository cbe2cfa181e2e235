/*
 * Image ROI block with 2 region(s) of interest (layout of ttf2_image_roi).
 */
package daq;

public class ttf2_image_roi2 extends ttf2_image_roi {
    public ttf2_image_roi2() {
        super(2);
    }
}
