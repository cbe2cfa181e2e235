/*
 * 2010 coupler interlock spectrum block: 4 sub-channels in the layout of ttf2_spect_block_2010.
 */
package daq;

public class ttf2_norm_cplintl_block_2010 extends ttf2_spect_block_2010 {
    public static final int NCHAN = 4;
    public static int my_size_no_data = size_no_data(NCHAN);

    public ttf2_norm_cplintl_block_2010() {
        super(NCHAN);
    }
}
