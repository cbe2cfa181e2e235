/*
 * Extended image block: the 25 fields of Event_HH.ttf2_image_ext_frame_head in their declared
 * order (big-endian), then fh.length bytes of pixels, as a raw event carries an image.
 */
package daq;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Decodes an extended image block from a byte array. fill reads the frame head field by field
 * through a big-endian ByteBuffer, then copies exactly fh.length pixel bytes into data.
 */
public class ttf2_image_ext_block {
    /**
     * The head type is an inner class of Event_HH, so an Event_HH instance is created only to
     * build it.
     */
    public Event_HH.ttf2_image_ext_frame_head fh = new Event_HH().new ttf2_image_ext_frame_head();
    public byte[] data;

    public void fill(byte[] buf) {
        ByteBuffer b = ByteBuffer.wrap(buf);
        fh.width = b.getInt(); fh.height = b.getInt(); fh.aoi_width = b.getInt(); fh.aoi_height = b.getInt();
        fh.x_start = b.getInt(); fh.y_start = b.getInt(); fh.bpp = b.getInt(); fh.ebitpp = b.getInt();
        fh.hbin = b.getInt(); fh.vbin = b.getInt(); fh.source_format = b.getInt(); fh.image_format = b.getInt();
        fh.frame = b.getInt(); fh.event = b.getInt();
        fh.scale_x = b.getFloat(); fh.scale_y = b.getFloat(); fh.image_rotation = b.getFloat();
        fh.fspare2 = b.getFloat(); fh.fspare3 = b.getFloat(); fh.fspare4 = b.getFloat();
        fh.image_flags = b.getInt(); fh.ispare2 = b.getInt(); fh.ispare3 = b.getInt(); fh.ispare4 = b.getInt();
        fh.length = b.getInt();
        // A negative length, or one beyond the bytes left, throws before allocating; bytes after
        // the pixels are ignored.
        if (fh.length < 0 || fh.length > b.remaining()) throw new BufferUnderflowException();
        data = new byte[fh.length];
        b.get(data);
    }
}
