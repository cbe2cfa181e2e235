/*
 * Checks an event cache that keeps a bounded number of records and finds them by event number or
 * by time stamp. Each record holds named channel entries. Records come either from the rec helper
 * or from byte images built with the program's own writers: DAQArchiveServer, ChannelHeader2010,
 * SBHeader_2010 and the slow data block. daq_data_to_cache decodes those images into records. Each
 * test builds its own cache, so no state passes between tests, and decoded results are read back
 * through FindRecord and FindChannel.
 */
package daq;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dTS_GSPECTRUM;

/** The cache's lookups and its decoders on bytes made by the program's writers. */
class EqDataCacheTest {
    /**
     * Key bits for the Find*Record calls, alone or joined with |. TIME or EVNUM chooses whether
     * the search goes by time or by event number, and NOTSEEN skips records marked seen. A key of
     * 0 selects nothing, as asserted below.
     */
    static final int TIME = 0x200, EVNUM = 0x400, NOTSEEN = 0x800;

    /**
     * Builds a record with one channel entry named C holding an empty EqDataDtype. ts is the whole
     * seconds and tus the sub-second part of the record's time.
     */
    static EqDataCacheRecord rec(int ev, int ts, int tus) {
        EqDataCacheRecord r = new EqDataCacheRecord();
        r.event_number = ev;
        r.time.set_time(ts, tus);
        EqDataCacheEntry e = new EqDataCacheEntry();
        e.name = "C";
        e.data = new EqDataDtype();
        r.entry.add(e);
        return r;
    }

    @Test
    void lookupsByEventNumberAndTime() {
        EqDataCache c = new EqDataCache(10);
        for (int i = 0; i < 5; i++) c.AddRecord(rec(100 + 2 * i, 1000 + i, 0)); // 100..108 at 1000..1004 s
        assertEquals(100, c.FindFirstRecord(EVNUM).event_number);
        assertEquals(108, c.FindLastRecord(TIME).event_number);
        assertNull(c.FindFirstRecord(0), "without a key bit nothing is found");
        assertEquals(104, c.FindRecord(104).event_number);
        assertNull(c.FindRecord(105));
        assertEquals(106, c.FindNextRecord(105).event_number);
        assertEquals(102, c.FindPrevRecord(103).event_number);
        // 1002 s plus 50000 lies between record 104 (1002 s) and record 106 (1003 s), and is close
        // enough to 104 to match it.
        assertEquals(104, c.FindRecord(new time_stamp(1002, 50000)).event_number);
        assertNull(c.FindRecord(new time_stamp(1002, 200000)), "beyond the 91 ms tolerance");
        // Half a second past 1002 s matches no record, so the next record is 106 (1003 s) and the
        // previous one is 104 (1002 s).
        assertEquals(106, c.FindNextRecord(new time_stamp(1002, 500000)).event_number);
        assertEquals(104, c.FindPrevRecord(new time_stamp(1002, 500000)).event_number);
        // Marking 100 as seen makes the NOTSEEN search skip it and return 102.
        c.SetRecordSeen(true, c.FindRecord(100));
        assertEquals(102, c.FindFirstRecord(EVNUM | NOTSEEN).event_number);
        assertFalse(c.RemRecord(c.FindRecord(102)));
        assertNull(c.FindRecord(102));
        // Five records minus the removed one leaves 4.
        assertEquals(4, c.GetNRecords());
        assertNull(new EqDataCache(10).FindRecord(104), "an empty cache has no record");
    }

    @Test
    void eqDataListWithAnIdIsStoredWithItsEntries() {
        EqData d = new EqData();
        d.set_type(16);
        d.set_from_string("0 0 0 0 A/B/C");
        ttf2_time_id_2024 id = new ttf2_time_id_2024();
        id.event_number = 77;
        id.time.set_time(1700000000, 0);
        EqDataCache c = new EqDataCache(10);
        // The trailing 0 passes no key bits. A return of 0 is the result asserted for every
        // accepted input in this class, and the record takes its event number 77 from the id.
        assertEquals(0, c.daq_data_to_cache(Arrays.asList(d), id, 0));
        assertEquals("A/B/C", c.FindRecord(77).entry.get(0).name);
    }

    @Test
    void multiBlockEventDoesNotAddAReusedRecordAgain() {
        // One update event is encoded, and its block after the event header is cut out to be
        // written twice under a new header whose length covers both copies.
        byte[] one = DAQArchiveServer.event(false, Arrays.asList(value("A/B/C", 42, 3.5f)));
        int blk = one.length - EventHeader.size();
        ByteArrayOutputStream ev = new ByteArrayOutputStream();
        ev.writeBytes(DAQArchiveServer.header(42, 1700000000, 250000, 2, EventHeader.size() + 2 * blk));
        ev.write(one, EventHeader.size(), blk);
        ev.write(one, EventHeader.size(), blk);
        // Depth 3 with two records already held leaves room for just the decoded event's record,
        // so any second add would evict an older record.
        EqDataCache c = new EqDataCache(3);
        c.AddRecord(rec(1, 1, 0));
        c.AddRecord(rec(2, 2, 0));
        assertEquals(0, c.daq_data_to_cache((EventHeader) null, ev.toByteArray(), TIME));
        assertNotNull(c.FindRecord(2), "the reused record is not added twice, so record 2 stays");
    }

    @Test
    void addAtDepthEvictsTheOldest() {
        EqDataCache c = new EqDataCache(3);
        // Four adds into depth 3 drop the oldest, event 10, so the earliest time left belongs to
        // event 11.
        for (int i = 0; i < 4; i++) c.AddRecord(rec(10 + i, 500 + i, 0));
        assertEquals(3, c.GetNRecords());
        assertTrue(c.IsFull());
        assertEquals(11, c.FindFirstRecord(TIME).event_number);
        // In 64-bit mode the 2024 records take event numbers above the int range, 2^40 + i. The
        // same depth rule applies, so 2^40 is evicted and 2^40 + 1 comes first.
        c.switch_to_evid64bitmode(true);
        for (int i = 0; i < 4; i++) {
            EqDataCacheRecord_2024 r = new EqDataCacheRecord_2024();
            r.event_number = (1L << 40) + i;
            r.time.set_time(500 + i, 0);
            r.entry.add(rec(0, 0, 0).entry.get(0));
            c.AddRecord(r);
        }
        assertEquals(3, c.GetNRecords());
        assertEquals((1L << 40) + 1, c.FindFirstRecord_2024(EVNUM).event_number);
    }

    /** A 2CHAN_2010 spectrum channel: header, two statistics records, then both spectra. */
    static byte[] spectrumChannel(String name, float[] a, float[] b) {
        // The payload holds the fixed part plus two spectra of a.length floats each, at 4 bytes
        // per float, hence 8 * a.length. This means b must be as long as a.
        ByteBuffer p = ByteBuffer.allocate(ttf2_norm_2channel_block_2010.my_size_no_data + 8 * a.length);
        // The first float, 1.5, is read back as s_start, and a.length is the last value of the
        // fixed part.
        p.putFloat(1.5f).putFloat(0.5f).putInt(0).putInt(0).putFloat(0).putInt(0).putInt(a.length);
        // Each statistics record is the int 7 followed by 32 floats valued s * 100 + k. Record 1
        // therefore holds 100 to 131, and its element 2 is 102, as the decoding test checks.
        for (int s = 0; s < 2; s++) {
            p.putInt(7);
            for (int k = 0; k < 32; k++) p.putFloat(s * 100 + k);
        }
        for (float v : a) p.putFloat(v);
        for (float v : b) p.putFloat(v);
        ChannelHeader2010 ch = new ChannelHeader2010();
        ch.chname = name;
        ch.dtype = 45;
        // ldata counts the channel header and the payload together.
        ch.ldata = ChannelHeader2010.size() + p.capacity();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(ch.get_buffer());
        o.writeBytes(p.array());
        return o.toByteArray();
    }

    static DAQArchiveServer.Value value(String chan, long ev, float v) {
        DAQArchiveServer.Value x = new DAQArchiveServer.Value();
        x.chan = chan;
        x.ev = ev;
        x.ts = 1700000000;
        x.tus = 250000;
        x.val = v;
        return x;
    }

    @Test
    void decodesA32BitEventWithUpdateValueAndSpectrum() {
        byte[] upd = DAQArchiveServer.event(false, Arrays.asList(value("A/B/C", 42, 3.5f)));
        // updChan is the size of the single channel: the update event minus its event header and
        // its SB header. Those bytes are copied from the tail of upd.
        int updChan = upd.length - EventHeader.size() - SBHeader_2010.size();
        byte[] spect = spectrumChannel("A/B/SPECT", new float[] {1, 2, 3}, new float[] {4, 5, 6});
        SBHeader_2010 sb = new SBHeader_2010();
        // A fresh SB header declares both channels and a total length covering itself and the two
        // channel images.
        sb.nchan = 2;
        sb.ltotal = SBHeader_2010.size() + updChan + spect.length;
        ByteArrayOutputStream ev = new ByteArrayOutputStream();
        ev.writeBytes(DAQArchiveServer.header(42, 1700000000, 250000, 1, EventHeader.size() + sb.ltotal));
        ev.writeBytes(sb.get_buffer());
        ev.write(upd, upd.length - updChan, updChan);
        ev.writeBytes(spect);
        EqDataCache c = new EqDataCache(10);
        assertEquals(0, c.daq_data_to_cache((EventHeader) null, ev.toByteArray(), 0));
        EqDataCacheRecord r = c.FindRecord(42);
        assertEquals(250000, r.time.timelow);
        assertEquals(3.5f, c.FindChannel(r, "A/B/C").data.data.get_float(1));
        EqDataCacheEntry s = c.FindChannel(r, "A/B/SPECT");
        assertEquals(1015, s.data.data.type());
        // Index 1 selects the second spectrum, which is b.
        dTS_GSPECTRUM g = s.data.data.get_ts_gspectrum(1);
        assertArrayEquals(new float[] {4, 5, 6}, g.val.d_gspect_array);
        assertEquals(1.5f, g.val.s_start);
        assertEquals(102f, g.val.statistics[2]);
    }

    @Test
    void decodesA64BitEvent() {
        // 2^33 + 5 does not fit an int, so only a cache switched to 64-bit mode accepts it. An
        // unswitched cache returns -7 for the same bytes.
        long ev = (1L << 33) + 5;
        EqDataCache c = new EqDataCache(10);
        c.switch_to_evid64bitmode(true);
        byte[] b = DAQArchiveServer.event(true, Arrays.asList(value("A/B/C", ev, 7f), value("A/B/D", ev, 8f)));
        assertEquals(0, c.daq_data_to_cache((EventHeader_2024) null, b, 0));
        EqDataCacheRecord_2024 r = c.FindRecord_2024(ev);
        assertEquals(ev, r.event_number);
        assertEquals(8f, c.FindChannel(r, "A/B/D").data.data.get_float(1));
        assertEquals(-7, new EqDataCache(10).daq_data_to_cache((EventHeader_2024) null, b, 0), "32-bit cache");
    }

    @Test
    void storesASlowDataBlockAsOneRecord() {
        // Channels S/T/X and S/T/Y over three events at times 1000 to 1002. The array {50, 60, 70}
        // gives the event numbers, and the last arrays give per-channel values and status.
        byte[] b = ttf2_slow_data_block_2010.get_buffer(new String[] {"S/T/X", "S/T/Y"}, new int[] {1000, 1001, 1002},
                new int[] {0, 0, 0}, new int[] {50, 60, 70}, new float[][] {{1, 2, 3}, {4, 5, 6}}, new int[][] {{0, 0, 0}, {0, 1, 0}});
        ttf2_daq_slow_data_header h = new ttf2_daq_slow_data_header();
        assertNotNull(h.fill(b));
        EqDataCache c = new EqDataCache(10);
        assertEquals(0, c.daq_data_to_cache(h, b, 0));
        EqDataCacheRecord r = c.FindRecord(60); // inside the block's event range
        // The whole block becomes one record keyed by its first event, 50, and its first time,
        // 1000, so a search for 60 lands on it.
        assertEquals(50, r.event_number);
        assertEquals(1000, r.time.timeup);
        ttf2_slow_data_block_2010 s = r.entry.get(0).data.slblock;
        assertEquals("S/T/Y", s.chan_names[1]);
        assertEquals(6f, s.data[1][2]);
        assertEquals(1, s.status[1][1]);
    }
}
