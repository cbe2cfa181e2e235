/*
 * Old image block: a ttf2_image_frame_header followed by fh.length bytes of pixels.
 */
package daq;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ttf2_image_block {
    public ttf2_image_frame_header fh = new ttf2_image_frame_header();
    public byte[] data;

    public void fill(byte[] buf) {
        ByteBuffer b = ByteBuffer.wrap(buf);
        fh.fill(b);
        if (fh.length < 0 || fh.length > b.remaining()) throw new BufferUnderflowException();
        data = new byte[fh.length];
        b.get(data);
    }
}
