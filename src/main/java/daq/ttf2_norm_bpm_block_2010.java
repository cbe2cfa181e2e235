/*
 * 2010 BPM spectrum block: 3 sub-channels in the layout of ttf2_spect_block_2010.
 */
package daq;

public class ttf2_norm_bpm_block_2010 extends ttf2_spect_block_2010 {
    public static final int NCHAN = 3;
    public static int my_size_no_data = size_no_data(NCHAN);

    public ttf2_norm_bpm_block_2010() {
        super(NCHAN);
    }
}
