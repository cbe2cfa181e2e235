/*
 * Image ROI block with 3 region(s) of interest (layout of ttf2_image_roi).
 */
package daq;

public class ttf2_image_roi3 extends ttf2_image_roi {
    public ttf2_image_roi3() {
        super(3);
    }
}
