/*
 * Reader of old-format DAQ files. A server block is an 80-byte header (pattern 0xFBABBAFF, total
 * length, macro pulse, time s/us, 48-byte server name, trigger mask, status, channel count)
 * followed by its channels, each a ChannelHeader and ldata - ChannelHeader.size() payload bytes.
 */
package daq;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ttf2_daq_reader extends ttf2_raw_reader<ttf2_channel_entry_long> {
    public static final int SB_HEADER_SIZE = 80;

    public ttf2_daq_reader(daq_xml_request req) {
        super(req);
    }

    int event_pattern() {
        return EventHeader.TTF2_EVENT_PATTERN;
    }

    void read_block(DataInputStream in, EventHeader evh, Vector<ttf2_channel_entry_long> res) throws IOException {
        byte[] sb = new byte[SB_HEADER_SIZE];
        in.readFully(sb);
        int nchan = EventHeader.BytesToInt(sb, SB_HEADER_SIZE - 4);
        for (int j = 0; j < nchan; j++) {
            ttf2_channel_entry_long e = new ttf2_channel_entry_long();
            byte[] ch = new byte[ChannelHeader.size()];
            in.readFully(ch);
            e.sbchdata.chhd.fill(ch);
            byte[] payload = new byte[e.sbchdata.chhd.ldata - ChannelHeader.size()];
            in.readFully(payload);
            if (!wanted(e.sbchdata.chhd.chname)) continue;
            e.sbchdata.evhd.copy(evh);
            e.data.add(payload);
            res.add(e);
        }
    }
}
