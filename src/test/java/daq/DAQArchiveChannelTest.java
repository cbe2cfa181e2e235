package daq;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** J12: a time-window request through DAQConnect to the archive stand-in, events into the cache. */
class DAQArchiveChannelTest {
    static final String AMPL = "FLASH.RF/A1/AMPL";
    static final String DATA = "FLASH.RF/A1/AMPL 1700000000 250000 1000 20.0\n"
            + "FLASH.RF/A1/AMPL 1700000010 250000 1001 20.5\n"
            + "FLASH.RF/A1/AMPL 1700000020 500000 1002 21.0\n"
            + "FLASH.RF/A1/PHASE 1700000020 500000 1002 3.0\n";

    static DAQeqData request(DAQArchiveServer srv, String chan) throws Exception {
        DAQeqData dq = new DAQeqData(new String[] {chan}, 1700000000, 1700000015, "linac", "/daq_data/flash2/LINAC", "FLASH");
        dq.set_daq_server("localhost:" + srv.getPort());
        assertFalse(dq.start_receiver());
        for (int i = 0; i < 500 && !dq.if_thread_is_over(); i++) Thread.sleep(20);
        assertTrue(dq.if_thread_is_over());
        return dq;
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void windowOfOneChannelArrivesInTheCache(boolean evid64) throws Exception {
        DAQArchiveServer srv = new DAQArchiveServer(0, new StringReader(DATA), evid64);
        srv.start();
        try {
            DAQeqData dq = request(srv, AMPL);
            assertEquals(DAQeqData.DAQ_DATA_STS_OK, dq.status());
            assertEquals(evid64, dq.is_evid64bitmode());
            assertEquals(2, dq.get_number_of_entries()); // the third value lies after the window
            long[] ev = new long[1];
            assertFalse(dq.get_monitor(ev, 0));
            assertEquals(1000, ev[0]);
            assertFalse(dq.get_monitor(ev, 1));
            assertEquals(1001, ev[0]);
            // by time, as the plot asks: 1700000010.3 s lies within the cache's tolerance of .25
            DAQgetOptions op = new DAQgetOptions(0, new time_stamp(1700000010, 300000), AMPL, 4 | 512);
            DAQeqResult r = dq.get_monitor(op);
            assertEquals(DAQeqData.DAQ_DATA_OK, r.status & DAQeqData.DAQ_DATA_OK);
            assertEquals(20.5f, r.data.get(0).data.get_float(1));
            assertEquals(1001, r.data.get(0).data.get_int(0));
            assertEquals(103, r.data.get(0).data.type());
        } finally {
            srv.stop();
        }
    }

    @Test
    void unknownChannelShowsTheServersReason() throws Exception {
        DAQArchiveServer srv = new DAQArchiveServer(0, new StringReader(DATA), false);
        srv.start();
        try {
            DAQeqData dq = request(srv, "FLASH.RF/A9/NONE");
            assertEquals(DAQeqData.DAQ_DATA_STS_ERROR, dq.status());
            assertTrue(dq.get_reply().contains("FLASH.RF/A9/NONE"), dq.get_reply());
        } finally {
            srv.stop();
        }
    }

    @Test
    void noServerIsAConnectError() throws Exception {
        DAQeqData dq = new DAQeqData(new String[] {AMPL}, 1700000000, 1700000015, "linac", "", "FLASH");
        dq.set_daq_server("localhost:1");
        dq.start_receiver();
        for (int i = 0; i < 500 && !dq.if_thread_is_over(); i++) Thread.sleep(20);
        assertEquals(DAQeqData.DAQ_DATA_STS_CONNECT_ERROR, dq.status());
        assertTrue(dq.connect_status_string().contains("localhost:1"));
    }
}
