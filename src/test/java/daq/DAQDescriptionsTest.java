/*
 * Each test builds daq objects in memory, with no file or server, by setting their public fields
 * directly. It then checks them after a write-and-parse cycle or through the table model and
 * statistics calls. Parsing status codes are checked too: 0 for success, negative values for
 * replies that are empty or lack a request.
 */
package daq;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** Description, request and reply XML round trips; VSModel; channel statistics; stream tables. */
class DAQDescriptionsTest {

    @Test
    void channelDescriptionsRoundTrip() {
        chan_descr d = new chan_descr();
        d.daq_name = "FLASH.RF/A1/AMPL";
        d.prop_name = "AMPL";
        d.units = "MV";
        // The text contains <, > and &, so writing must escape them and parsing must restore them.
        d.prop_desc = "amplitude <A1> & phase";
        d.stream = 3;
        d.dtype = 1 << 9;
        d.set_point = true;
        bit_descr b = new bit_descr();
        b.bit = 2;
        b.bit_name = "ON";
        d.bits.add(b);
        // The count fields nbits, ndims and nstats are set by hand, next to the lists they
        // describe.
        d.nbits = 1;
        dim_descr dim = new dim_descr();
        dim.dim = 1;
        dim.dim_name = "time";
        stat_descr st = new stat_descr();
        st.stat = 3;
        st.stat_name = "RMS";
        dim.stats.add(st);
        dim.nstats = 1;
        d.dims.add(dim);
        d.ndims = 1;
        Vector<chan_descr> v = new Vector<chan_descr>();
        v.add(d);
        String xml = new chan_descriptions(v).write_to_xmlstring(-1);
        chan_descriptions back = new chan_descriptions(xml);
        // 0 means the XML parsed; FindChannel then finds the channel by its DAQ name.
        assertEquals(0, back.parse_chan_descr());
        chan_descr r = back.FindChannel("FLASH.RF/A1/AMPL");
        assertEquals("MV", r.units);
        assertEquals("amplitude <A1> & phase", r.prop_desc);
        assertEquals(3, r.stream);
        assertEquals(1 << 9, r.dtype);
        assertTrue(r.set_point);
        assertEquals("ON", r.bits.get(0).bit_name);
        assertEquals(2, r.bits.get(0).bit);
        assertEquals("RMS", r.dims.get(0).stats.get(0).stat_name);
        // The dtype bit 1 << 9 survives the round trip and maps to the block name SINGLE.
        assertEquals("SINGLE", EventUtil.block_name_from_mask(r.dtype, null, 0));
    }

    @Test
    void requestAndReplyRoundTrip() {
        daq_xml_reply rep = new daq_xml_reply("FLASH");
        rep.request.daq_chans.add(new daq_channel_entry("A/B/C"));
        rep.request.tstart = 1700000000;
        rep.request.tstop = 1700000900;
        rep.request.comm_mode = 2;
        rep.port = 4712;
        rep.host = "localhost";
        rep.evid64bitmode = true;
        rep.events = 9;
        rep.t_start_sec = 1700000001;
        rep.add_found_file("/daq/f1.raw");
        rep.add_channel("A/B/X");
        daq_xml_reply back = new daq_xml_reply("FLASH");
        // The reply's own XML output parses back with status 0, request fields included.
        assertEquals(0, back.parse_xml_reply(rep.get_xml_reply()));
        assertEquals(4712, back.port);
        assertEquals("localhost", back.host);
        assertTrue(back.evid64bitmode);
        assertEquals(9, back.events);
        assertEquals(1700000001, back.t_start_sec);
        assertEquals("/daq/f1.raw", back.file_list.get(0));
        assertEquals("A/B/X", back.nf_chan_list.get(0));
        assertEquals("A/B/C", back.request.daq_chans.get(0).name);
        assertEquals(1700000900, back.request.tstop);
        assertEquals(2, back.request.comm_mode);
        assertEquals(-7, back.parse_xml_reply("<DAQReply></DAQReply>"), "no request in the reply");
        assertEquals(-5, back.parse_xml_reply(""), "empty reply");
    }

    @Test
    void runListInATable() {
        Vector<RunCtlEntry> v = new Vector<RunCtlEntry>();
        v.add(new RunCtlEntry(5, "REAL", 0, 3600, "linac", "s1", 4, 17));
        v.add(new RunCtlEntry(6, "TEST", 3600, 7200, "linac", "s1", 1, 21));
        // One header per column, eight in all, in the order of RunCtlEntry's eight constructor
        // arguments; row 1 thus gives run 6 in column 0 and 21 in column 7.
        String[][] h = {{"Run"}, {"Type"}, {"Start"}, {"End"}, {"Exp"}, {"Stream"}, {"Files"}, {"Fids"}};
        VSModel m = new VSModel(v, h, null, 0);
        JTable t = new JTable(m);
        assertEquals(2, t.getRowCount());
        assertEquals(6, t.getValueAt(1, 0));
        assertEquals("TEST", t.getValueAt(1, 1));
        assertEquals(21, t.getValueAt(1, 7));
        assertFalse(m.isCellEditable(0, 1));
        // Cells are read-only until set_editable(true); column 0 stays read-only even then.
        m.set_editable(true);
        assertTrue(m.isCellEditable(0, 1));
        assertFalse(m.isCellEditable(0, 0));
    }

    @Test
    void channelStatisticsAreRunningMeans() {
        DAQChannelParamsEntry e = new DAQChannelParamsEntry();
        e.SetDoStatistics(true);
        int mean = DAQChannelParamsEntry.get_function_as_int(DAQChannelParamsEntry.FuncType.MEAN);
        // Three updates of index 3 with MEAN give (2 + 4 + 9) / 3 = 5.
        for (double d : new double[] {2, 4, 9}) e.UpdateStatistics(3, mean, d);
        assertEquals(5.0, e.GetStatistics(3, mean), 1e-9);
        // A reset sets the statistic of index 3 back to 0.
        e.ResetStatistics(3);
        assertEquals(0.0, e.GetStatistics(3, mean));
        e.SetDoStatistics(false);
        // With statistics off, an update returns 0 and the value 7 is not added.
        assertEquals(0.0, e.UpdateStatistics(3, mean, 7));
    }
}
