/*
 * Reads DAQ files that hold the event stream as the data link receives it: events (a 36-byte
 * EventHeader, server blocks, channels) and slow-data frames, which are skipped. Channels and time
 * range come from a daq_xml_request (no channels: all channels of the first event; times 0: no
 * limit). The subclasses know the server-block and channel-header layout of their format and
 * build their channel entries.
 */
package daq;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

abstract class ttf2_raw_reader<E> {
    protected final daq_xml_request request;
    protected final Map<String, String> nicknames = new HashMap<String, String>();
    protected final Vector<String> file_list = new Vector<String>();
    protected final ttf2_daq_point start = new ttf2_daq_point(), stop = new ttf2_daq_point();
    protected String last_error = "";
    protected int debug;
    private int nchans = -1;
    private int file_idx;
    private DataInputStream in;

    ttf2_raw_reader(daq_xml_request req) {
        request = req;
        file_list.addAll(req.files);
        if (!req.daq_chans.isEmpty()) nchans = req.daq_chans.size();
        // find the first and last event time of the selected range
        Vector<E> res = new Vector<E>();
        boolean first = true;
        while (next(res) == 0) {
            if (first) { start.time.set_time(event.time_up, event.time_low); start.event_number = event.event_number; first = false; }
            stop.time.set_time(event.time_up, event.time_low);
            stop.event_number = event.event_number;
        }
        close();
        file_idx = 0;
        last_error = first ? "No events found" : "";
    }

    /** Event header of the last event read. */
    protected EventHeader event;

    /** Pattern the event headers of this format carry. */
    abstract int event_pattern();

    /** Reads one server block of event evh from in and adds its wanted channels to res. */
    abstract void read_block(DataInputStream in, EventHeader evh, Vector<E> res) throws IOException;

    boolean wanted(String chname) {
        if (request.daq_chans.isEmpty()) return true;
        for (daq_channel_entry c : request.daq_chans) if (c.name.startsWith(chname)) return true;
        return false;
    }

    private int next(Vector<E> res) {
        try {
            while (true) {
                if (in == null) {
                    if (file_idx >= file_list.size()) return 1;
                    in = new DataInputStream(new BufferedInputStream(new FileInputStream(file_list.get(file_idx++))));
                }
                int pattern;
                try {
                    pattern = in.readInt();
                } catch (EOFException e) {
                    close();
                    continue;
                }
                if (pattern == ttf2_daq_slow_data_header.TTF2_SLOW_DATA_PATTERN_2010
                        || pattern == ttf2_daq_slow_data_header.TTF2_SLOW_DATA_PATTERN_2024) {
                    int len = in.readInt();
                    in.skipBytes(len - 8);
                    continue;
                }
                byte[] h = new byte[EventHeader.size()];
                ByteBuffer.wrap(h).putInt(pattern);
                in.readFully(h, 4, h.length - 4);
                EventHeader evh = new EventHeader();
                if (pattern != event_pattern() || evh.fill(h)) {
                    last_error = "Bad event pattern " + Integer.toHexString(pattern) + " in " + file_list.get(file_idx - 1);
                    close();
                    return -1;
                }
                res.clear();
                for (int i = 0; i < evh.num_svr_block; i++) read_block(in, evh, res);
                event = evh;
                if (request.tstart > 0 && evh.time_up < request.tstart) continue;
                if (request.tstop > 0 && evh.time_up > request.tstop) continue;
                if (nchans < 0) nchans = res.size();
                return 0;
            }
        } catch (IOException e) {
            last_error = e.toString();
            close();
            return -1;
        }
    }

    private void close() {
        try {
            if (in != null) in.close();
        } catch (IOException e) {
            last_error = e.toString();
        }
        in = null;
    }

    /** Reads the next event of the range into res; 0 when one was read. */
    public int get_data(Object ref, Vector<E> res, int n) {
        return next(res);
    }

    public int get_number_of_channels() { return Math.max(nchans, 0); }
    public String get_last_error() { return last_error; }
    public int get_debug() { return debug; }
    public daq_xml_request get_request() { return request; }
    public Vector<String> get_file_list() { return file_list; }
    public ttf2_daq_point get_start_point() { return start; }
    public ttf2_daq_point get_stop_point() { return stop; }
    /** Seconds between the files' time zone and UTC; the files hold UTC. */
    public int get_tz_shift_s() { return 0; }
    public String get_nickname(String chname) { return nicknames.get(chname); }
    /** The reader knows no descriptions beyond the channel names. */
    public Vector<chan_descr> get_descr_list() {
        Vector<chan_descr> v = new Vector<chan_descr>();
        for (daq_channel_entry c : request.daq_chans) {
            chan_descr d = new chan_descr();
            d.daq_name = c.name;
            v.add(d);
        }
        return v;
    }
}
