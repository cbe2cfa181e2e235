/*
 * Reader of 2010-format DAQ files: each server block is an SBHeader_2010 followed by its channels,
 * each a ChannelHeader2010 and ldata - ChannelHeader2010.size() payload bytes.
 */
package daq;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Splits each 2010 server block into channel entries. It reads the SBHeader_2010, then for each of
 * its nchan channels reads a ChannelHeader2010 and the payload after it. Only channels that
 * wanted() accepts are kept, each with a copy of the event header.
 */
public class ttf2_daq_reader_2010 extends ttf2_raw_reader<ttf2_channel_entry_long_2010> {

    public ttf2_daq_reader_2010(daq_xml_request req) {
        super(req);
    }

    int event_pattern() {
        return EventHeader.TTF2_EVENT_PATTERN_2010;
    }

    void read_block(DataInputStream in, EventHeader evh, Vector<ttf2_channel_entry_long_2010> res) throws IOException {
        byte[] sb = new byte[SBHeader_2010.size()];
        in.readFully(sb);
        SBHeader_2010 sbh = new SBHeader_2010();
        // A true result from fill means the header was rejected, so the block is abandoned instead
        // of looping over an unchecked nchan.
        if (sbh.fill(sb)) throw new IOException("bad server block header");
        for (int j = 0; j < sbh.nchan; j++) {
            ttf2_channel_entry_long_2010 e = new ttf2_channel_entry_long_2010();
            byte[] ch = new byte[ChannelHeader2010.size()];
            in.readFully(ch);
            e.sbchdata.chhd.fill(ch);
            byte[] payload = new byte[e.sbchdata.chhd.ldata - ChannelHeader2010.size()];
            // The payload is read before the wanted check, so a skipped channel still leaves the
            // stream at the next channel header.
            in.readFully(payload);
            if (!wanted(e.sbchdata.chhd.chname)) continue;
            e.sbchdata.evhd.copy(evh);
            e.data.add(payload);
            res.add(e);
        }
    }
}
