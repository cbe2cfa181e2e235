/*
 * One updated value in the old format (big-endian): a 80-byte property name, status, time (s, us)
 * and the float value.
 */
package daq;

import java.nio.ByteBuffer;

public class ttf2_upd_data_block {
    public byte[] upd_prop = new byte[80];
    public int upd_ch_status;
    public time_stamp upd_ch_time = new time_stamp();
    public float upd_ch_data;

    public void fill(byte[] buf) {
        ByteBuffer b = ByteBuffer.wrap(buf);
        b.get(upd_prop);
        upd_ch_status = b.getInt();
        upd_ch_time.set_time(b.getInt(), b.getInt());
        upd_ch_data = b.getFloat();
    }
}
