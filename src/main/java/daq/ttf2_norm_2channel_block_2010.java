/*
 * 2010 two channel spectrum block: 2 sub-channels in the layout of ttf2_spect_block_2010.
 */
package daq;

public class ttf2_norm_2channel_block_2010 extends ttf2_spect_block_2010 {
    public static final int NCHAN = 2;
    public static int my_size_no_data = size_no_data(NCHAN);

    public ttf2_norm_2channel_block_2010() {
        super(NCHAN);
    }
}
