/* The header of an image: size, area of interest, pixel format, binning and spare fields. */
package ttf.doocs.clnt;

public class dIMH {

    public int width, height, aoi_width, aoi_height, x_start, y_start;
    public int bpp, ebitpp, hbin, vbin, source_format, image_format, frame, event;
    public float scale_x, scale_y, image_rotation, fspare2, fspare3, fspare4;
    public int image_flags, ispare2, ispare3, ispare4, length;
}
