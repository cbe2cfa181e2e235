/*
 * Each test writes a small data file into a JUnit temporary directory and builds a reader from a
 * daq_xml_request that names the file and channels. The reader is wrapped in a DAQeqData, whose
 * receiver thread receive runs to the end, and read then fetches one channel of one event from the
 * cache. Files in the 2010 format are built by DAQArchiveServer.event, the older format by
 * oldEvent, and HDF5 files by the jhdf writer.
 */
package daq;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.WritableGroup;

/** A DAQeqData over each file reader fills its cache from a small file. */
class DAQFileReadersTest {
    @TempDir
    Path dir;

    static daq_xml_request request(String file, String... chans) {
        // The old-format and HDF5 tests pass no channel, yet still read X/Y/Z and both HDF5
        // channels.
        daq_xml_request r = new daq_xml_request("FLASH");
        r.files.add(file);
        for (String c : chans) r.daq_chans.add(new daq_channel_entry(c));
        return r;
    }

    /** Receives everything. */
    static DAQeqData receive(DAQeqData dq) throws InterruptedException {
        // start_receiver returns false when the start succeeded.
        assertFalse(dq.start_receiver());
        // Waits at most 500 × 10 ms (about 5 s); the status must be OK whether or not the thread
        // has ended.
        for (int i = 0; i < 500 && !dq.if_thread_is_over(); i++) Thread.sleep(10);
        assertEquals(DAQeqData.DAQ_DATA_STS_OK, dq.status());
        return dq;
    }

    /** Channel chan of event ev. */
    static EqDataDtype read(DAQeqData dq, long ev, String chan) {
        DAQgetOptions op = new DAQgetOptions();
        op.set_evnum(ev);
        op.set_channel(chan);
        op.access = 4 | 1024;
        DAQeqResult r = dq.get_monitor(op);
        // The low bit of status must be set, and the message shows the full status when it is not.
        assertEquals(1, r.status & 1, "status " + r.status);
        return r.data.get(0);
    }

    /** An old-format event: an 80-byte server block header, then one channel: its 44-byte header and its data. */
    static byte[] oldEvent(int ev, int time, String chname, int dtype, byte[] data) {
        ChannelHeader ch = new ChannelHeader();
        ch.chname = chname;
        ch.dtype = dtype;
        // ldata counts the channel header plus its data.
        ch.ldata = ChannelHeader.size() + data.length;
        ByteBuffer sb = ByteBuffer.allocate(ttf2_daq_reader.SB_HEADER_SIZE + ch.ldata);
        // Magic number, total block length, event number, time and a zero, five ints in all.
        sb.putInt(0xFBABBAFF).putInt(sb.capacity()).putInt(ev).putInt(time).putInt(0);
        // The channel count goes into the last 4 bytes of the header; the skipped bytes stay zero
        // because allocate zero-fills.
        sb.position(ttf2_daq_reader.SB_HEADER_SIZE - 4);
        sb.putInt(1).put(ch.get_buffer()).put(data);
        EventHeader h = new EventHeader();
        h.pattern = EventHeader.TTF2_EVENT_PATTERN;
        h.event_number = ev;
        h.time_up = time;
        h.num_svr_block = 1;
        // The event length covers the event header plus the whole server block.
        h.event_length = EventHeader.size() + sb.capacity();
        return ByteBuffer.allocate(h.event_length).put(h.get_buffer(null)).put(sb.array()).array();
    }

    @Test
    void reader2010() throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            // Events 10, 11 and 12, with A/B/C values 0, 1.5 and 3.0.
            f.writeBytes(DAQArchiveServer.event(false, Arrays.asList(EqDataCacheTest.value("A/B/C", 10 + i, i * 1.5f),
                    EqDataCacheTest.value("A/B/D", 10 + i, 100 + i))));
        }
        Path p = dir.resolve("run.raw");
        Files.write(p, f.toByteArray());
        ttf2_daq_reader_2010 rd = new ttf2_daq_reader_2010(request(p.toString(), "A/B/C", "A/B/D"));
        assertEquals(2, rd.get_number_of_channels());
        DAQeqData dq = receive(new DAQeqData(rd));
        // Event 12 is i = 2, so A/B/C holds 2 × 1.5 = 3.0.
        assertEquals(3.0f, read(dq, 12, "A/B/C").data.get_float(1));
        assertEquals(3, dq.get_number_of_entries());
        receive(dq);                                                    // the receiver runs again after it ended
    }

    @Test
    void aRequestedChannelDoesNotSelectLongerNames() throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            f.writeBytes(DAQArchiveServer.event(false, Arrays.asList(EqDataCacheTest.value("A/B/C", 10 + i, i),
                    EqDataCacheTest.value("A/B/C/X", 10 + i, 100 + i))));
        }
        Path p = dir.resolve("prefix.raw");
        Files.write(p, f.toByteArray());
        // Three entries, one per event for A/B/C alone; A/B/C/X merely starts with the requested
        // name.
        assertEquals(3, receive(new DAQeqData(new ttf2_daq_reader_2010(request(p.toString(), "A/B/C")))).get_number_of_entries());
    }

    @Test
    void timeWindow() throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++) {
            DAQArchiveServer.Value v = EqDataCacheTest.value("A/B/C", 200 + i, i);
            // Events 200 to 204 are stamped 1700000000 to 1700000004.
            v.ts = 1700000000 + i;
            f.writeBytes(DAQArchiveServer.event(false, Arrays.asList(v)));
        }
        Path p = dir.resolve("window.raw");
        Files.write(p, f.toByteArray());
        daq_xml_request r = request(p.toString(), "A/B/C");
        r.tstart = 1700000001;
        // The window from 1700000001 to 1700000003 keeps events 201 to 203, and event 201 (i = 1)
        // holds 1.
        r.tstop = 1700000003;
        DAQeqData dq = receive(new DAQeqData(new ttf2_daq_reader_2010(r)));
        assertEquals(3, dq.get_number_of_entries());
        assertEquals(1f, read(dq, 201, "A/B/C").data.get_float(1));
    }

    @Test
    void readerOldFormat() throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            // one 96-byte update value
            ByteBuffer upd = ByteBuffer.allocate(96).put(EventUtil.name_to_bytes("X/Y/Z", 80)).putInt(0).putInt(1700000000 + i).putInt(0).putFloat(7 + i);
            f.writeBytes(oldEvent(20 + i, 1700000000 + i, "UPD", 1, upd.array()));
        }
        Path p = dir.resolve("old.raw");
        Files.write(p, f.toByteArray());
        ttf2_daq_reader rd = new ttf2_daq_reader(request(p.toString()));
        // The stop point is the last event's time, 1700000000 + 2.
        assertEquals(1700000002, rd.get_stop_point().time.timeup);
        // Event 21 is i = 1, so X/Y/Z holds 7 + 1 = 8.
        assertEquals(8f, read(receive(new DAQeqData(rd)), 21, "X/Y/Z").data.get_float(1));
    }

    @Test
    void readerOldFormatRequestStartingPastASpectrumKeepsItEmpty() throws Exception {
        // one RF spectrum: start 0, inc 1, 2 fields, 4 values per sub-channel
        ByteBuffer rf = ByteBuffer.allocate(4 * (5 + 2 * 4)).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putInt(4);
        for (int i = 0; i < 8; i++) rf.putFloat(i);
        Path p = dir.resolve("spectrum.raw");
        Files.write(p, oldEvent(30, 1700000000, "R/F/S", 11, rf.array()));
        daq_xml_request r = request(p.toString(), "R/F/S");
        // A start of 50 lies past the 4 values, yet the event still yields one, empty, entry.
        r.daq_chans.get(0).prms.start = 50;
        assertEquals(1, receive(new DAQeqData(new ttf2_daq_reader(r))).get_number_of_entries());
    }

    @Test
    void readerHdf5() throws Exception {
        File p = dir.resolve("run.h5").toFile();
        // try-with-resources closes the writer, so the file is complete before the reader opens
        // it.
        try (WritableHdfFile h = HdfFile.write(p.toPath())) {
            h.putDataset("time_s", new int[] {1700000000, 1700000001});
            h.putDataset("time_us", new int[] {0, 500000});
            // Two events, 30 and 31, with time given as seconds plus microseconds.
            h.putDataset("evid", new int[] {30, 31});
            WritableGroup b = h.putGroup("A").putGroup("B");
            b.putGroup("C").putDataset("value", new float[] {2.5f, 3.5f});
            WritableGroup s = b.putGroup("S");
            // Each event has a two-value spectrum whose start and inc are stored as group
            // attributes.
            s.putDataset("value", new float[][] {{1, 2}, {3, 4}});
            s.putAttribute("start", 10f);
            s.putAttribute("inc", 0.5f);
        }
        ttf2_hdf5_reader_2010 rd = new ttf2_hdf5_reader_2010(request(p.getPath()));
        // The channels are named by their group paths, A/B/C and A/B/S.
        assertEquals(2, rd.get_number_of_channels());
        DAQeqData dq = receive(new DAQeqData(rd));
        assertEquals(3.5f, read(dq, 31, "A/B/C").data.get_float(1));
        // Event 31 takes the second row of each dataset: 3.5 for A/B/C and {3, 4} for A/B/S.
        assertArrayEquals(new float[] {3, 4}, read(dq, 31, "A/B/S").data.get_ts_spectrum(0).sp.d_spect_array);
    }
}
