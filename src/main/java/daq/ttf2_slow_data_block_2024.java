/*
 * Decodes one slow-data block into column arrays. After the header come header.channels_number
 * names of 256 bytes each, then an entry count. Then follow per-entry seconds, microseconds and
 * 64-bit event-ID arrays, one float data column and one int status column per channel, and a
 * trailing 64-bit length stored in tail. fillin reads this layout from a DataInput and fill reads
 * it from a byte array, while fillin_nodata and fill_nodata stop earlier. Arrays are indexed
 * [channel][entry], and time_s, time_us and evid are shared across channels by entry index.
 */
package daq;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ttf2_slow_data_block_2024 {

    public ttf2_daq_slow_data_header header = new ttf2_daq_slow_data_header();// always header.pattern == TTF2_SLOW_DATA_PATTERN_2024
    String chan_names[]; // channel names, each stored in 256 bytes
    int time_s[]; // set time_s.length
    int time_us[]; // set time_us.length
    long evid[]; // set evid.lengths
    float data[][];// set data.length ans data[i].length
    int status[][];// set status.length ans stauts[i].length
    // is the same as 32 bit mode
    EventTail_2024 tail = new EventTail_2024();
    // helper
    int entries; // number of entries in time/evid/data/status
    /**
     * Minimum byte-array length that fill and fill_nodata accept before looking at the header,
     * which by itself takes 12 bytes.
     */
    static final int size_no_data = 24;

    /**
     * Does nothing and returns true only when both counts are at most 0. Otherwise it replaces the
     * header with a fresh unset one and allocates all arrays with names set to empty strings, then
     * returns false. For example, chans = 2 and entr = 0 gives two zero-length data and status
     * columns.
     */
    public boolean create_arrays(int chans, int entr) {
        if (chans <= 0 && entr <= 0) {// apparently no channels to copy
            return true;
        }
        header = new ttf2_daq_slow_data_header();
        chan_names = new String[chans];
        for (int i = 0; i < chans; i++) {
            chan_names[i] = new String();
        }
        time_s = new int[entr];
        time_us = new int[entr];
        evid = new long[entr];
        data = new float[chans][];
        for (int i = 0; i < chans; i++) {
            data[i] = new float[entr];
        }
        status = new int[chans][];
        for (int i = 0; i < chans; i++) {
            status[i] = new int[entr];
        }
        return false;
    }

    /**
     * Reads the header, the channel names and the entry count, and returns 0 when they are read.
     * If the header pattern is rejected, nothing more is read and 0 is still returned, so callers
     * check header.is_valid(). Names are decoded with the platform charset and trimmed, which
     * removes padding characters up to the space character.
     */
    public int fillin_nodata(DataInput in) {
        try {
            //
            header.fillin(in);
            if (header.is_valid()) {
                // A negative count would make the name loop meaningless, so it is turned into an
                // IOException and reported as -4.
                if (header.channels_number < 0) {
                    throw new IOException("invalid number of channels: " + header.channels_number);
                }
                List<String> names = new ArrayList<String>();
                for (int i = 0; i < header.channels_number; i++) {
                    byte[] name = new byte[256];
                    in.readFully(name);
                    names.add(new String(name).trim());
                }
                chan_names = names.toArray(new String[0]);
                //
                entries = in.readInt();
                if (entries < 0) {
                    throw new IOException("invalid number of entries: " + entries);
                }
                //
            }
            return 0;
        } catch (IOException ex) {
            System.out.println("Fillin: " + ex.getMessage());
            return -4;
        }
    }

    /**
     * Column sizes are computed in long before read_bytes checks them. For example, 3 entries and
     * 2 channels read 12 + 12 + 24 bytes of times and IDs, 24 of data, 24 of status and 8 for the
     * tail: 104 bytes after the count.
     */
    public int fillin(DataInput in) {
        try {
            if (fillin_nodata(in) == 0 && header.is_valid()) {
                byte btime_s[] = read_bytes(in, (long) entries * 4);
                ByteBuffer bbtime_s = ByteBuffer.wrap(btime_s);
                time_s = new int[entries];
                // The ByteBuffer uses its default big-endian order, the same byte order as
                // DataInput.readInt.
                bbtime_s.asIntBuffer().get(time_s);
                //
                byte btime_us[] = read_bytes(in, (long) entries * 4);
                ByteBuffer bbtime_us = ByteBuffer.wrap(btime_us);
                time_us = new int[entries];
                bbtime_us.asIntBuffer().get(time_us);
                //
                byte bevid[] = read_bytes(in, (long) entries * 8);
                ByteBuffer bbevid = ByteBuffer.wrap(bevid);
                evid = new long[entries];
                bbevid.asLongBuffer().get(evid);
                //
                data = new float[header.channels_number][];
                for (int i = 0; i < header.channels_number; i++) {
                    byte bdata[] = read_bytes(in, (long) entries * 4);
                    ByteBuffer bbdata = ByteBuffer.wrap(bdata);
                    data[i] = new float[entries];
                    bbdata.asFloatBuffer().get(data[i]);
                }
                status = new int[header.channels_number][];
                for (int i = 0; i < header.channels_number; i++) {
                    byte bstatus[] = read_bytes(in, (long) entries * 4);
                    ByteBuffer bbstatus = ByteBuffer.wrap(bstatus);
                    status[i] = new int[entries];
                    bbstatus.asIntBuffer().get(status[i]);
                }
                tail.event_length = in.readLong();
            }
            return 0;
        } catch (IOException ex) {
            System.out.println("Fillin: " + ex.getMessage());
            return -4;
        }
    }

    /**
     * Reads exactly count bytes in chunks of at most 8192. A large declared count therefore does
     * not allocate its full buffer before the bytes arrive. A stream that ends early makes
     * readFully throw EOFException, which callers report as -4.
     */
    private static byte[] read_bytes(DataInput in, long count) throws IOException {
        if (count < 0 || count > Integer.MAX_VALUE) {
            throw new IOException("invalid block size: " + count);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        long left = count;
        while (left > 0) {
            int n = (int) Math.min(chunk.length, left);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            left -= n;
        }
        return out.toByteArray();
    }

    /**
     * Parses only the header. It returns the buffer positioned after the header, or null when the
     * array is short or the pattern is rejected.
     */
    public ByteBuffer fill_nodata(byte[] dt) {
        if (dt != null && dt.length >= size_no_data) {
            return header.fill(dt);
        }
        return null;
    }

    /**
     * Returns false on success and true when the array is too short or the counts don't fit the
     * remaining bytes. A rejected pattern leaves the header unset and still returns false, so
     * callers also check header.is_valid().
     */
    public boolean fill(byte[] dt) {
        if (dt != null && dt.length >= size_no_data) {
            ByteBuffer buf = fill_nodata(dt);
            if (header.is_valid()) {
                // Each name takes 256 bytes. The product is formed in long so that a large count
                // cannot overflow before the comparison.
                if (header.channels_number < 0 || (long) header.channels_number * 256 > buf.remaining()) {
                    return true;
                }
                // read in of data
                chan_names = new String[header.channels_number];
                for (int i = 0; i < header.channels_number; i++) {
                    byte[] name = new byte[256];
                    buf.get(name);
                    chan_names[i] = new String(name).trim();
                    System.out.println("fill() name[" + i + "] " + chan_names[i]);
                }
                //
                entries = buf.getInt();
                System.out.println("ENTRIES:" + entries);
                // Each entry needs 4 + 4 + 8 bytes of times and ID, plus 8 per channel for one
                // float and one status int; the tail adds 8 more. For example, 3 entries and 2
                // channels need 3 × (16 + 16) + 8 = 104 bytes after the count.
                long needed = (long) entries * (4 + 4 + 8 + (long) header.channels_number * 8) + 8;
                if (entries < 0 || needed > buf.remaining()) {
                    return true;
                }
                time_s = new int[entries];
                // asIntBuffer and the similar views read from the current position without moving
                // buf. The position is therefore advanced by hand after each column, or the next
                // column would read the same bytes again.
                buf.asIntBuffer().get(time_s);
                buf.position(buf.position() + entries * 4);
                //
                time_us = new int[entries];
                buf.asIntBuffer().get(time_us);
                buf.position(buf.position() + entries * 4);
                //
                evid = new long[entries];
                buf.asLongBuffer().get(evid);
                buf.position(buf.position() + entries * 8);
                //
                data = new float[header.channels_number][];
                for (int i = 0; i < header.channels_number; i++) {
                    data[i] = new float[entries];
                    buf.asFloatBuffer().get(data[i]);
                    buf.position(buf.position() + entries * 4);
                }
                status = new int[header.channels_number][];
                for (int i = 0; i < header.channels_number; i++) {
                    status[i] = new int[entries];
                    buf.asIntBuffer().get(status[i]);
                    buf.position(buf.position() + entries * 4);
                }
                //
                tail.event_length = buf.getLong();
                //
            }
            return false;
        }
        return true;
    }
}
