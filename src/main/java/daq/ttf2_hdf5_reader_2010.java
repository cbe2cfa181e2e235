/*
 * Reader of DAQ data kept in HDF5 files (read with the jHDF package). A file holds one row per
 * event in the root datasets time_s, time_us (int) and evid (int or long); every group that holds
 * a dataset "value" is a channel named by its path without the leading slash, e.g.
 * /FLASH.RF/A1/AMPL. A value row of one float is a scalar, delivered as a user string (type 103:
 * event, value, status from the optional "status" dataset, time, name); a longer row is a
 * spectrum (type 1013) with the group attributes "start" and "inc". Channels and time range come
 * from a daq_xml_request as for the raw readers.
 */
package daq;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import io.jhdf.HdfFile;
import io.jhdf.api.Attribute;
import io.jhdf.api.Dataset;
import io.jhdf.api.Group;
import io.jhdf.api.Node;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dSPECTRUM;
import ttf.doocs.clnt.time_t;

public class ttf2_hdf5_reader_2010 {
    private final daq_xml_request request;
    private final Vector<String> file_list = new Vector<String>();
    private final ttf2_daq_point start = new ttf2_daq_point(), stop = new ttf2_daq_point();
    private String last_error = "";
    private int debug;
    /** Events of all files in order: file index, row. */
    private final List<int[]> rows = new ArrayList<int[]>();
    private final List<File> files = new ArrayList<File>();
    private final List<Object[]> times = new ArrayList<Object[]>();
    private final Vector<String> chans = new Vector<String>();
    private int pos;

    public ttf2_hdf5_reader_2010(daq_xml_request req) {
        request = req;
        file_list.addAll(req.files);
        for (int f = 0; f < file_list.size(); f++) {
            try (HdfFile h = new HdfFile(new File(file_list.get(f)))) {
                Object[] t = {h.getDatasetByPath("time_s").getData(), h.getDatasetByPath("time_us").getData(),
                    h.getDatasetByPath("evid").getData()};
                times.add(t);
                files.add(new File(file_list.get(f)));
                int[] ts = (int[]) t[0];
                for (int r = 0; r < ts.length; r++) {
                    if (req.tstart > 0 && ts[r] < req.tstart) continue;
                    if (req.tstop > 0 && ts[r] > req.tstop) continue;
                    rows.add(new int[] {times.size() - 1, r});
                }
                if (chans.isEmpty()) collect(h, chans);
            } catch (RuntimeException e) {
                last_error = "Can't read " + file_list.get(f) + ": " + e.getMessage();
            }
        }
        if (!rows.isEmpty()) {
            point(start, rows.get(0));
            point(stop, rows.get(rows.size() - 1));
        } else if (last_error.isEmpty()) {
            last_error = "No events found";
        }
    }

    private void point(ttf2_daq_point p, int[] row) {
        Object[] t = times.get(row[0]);
        p.time.set_time(((int[]) t[0])[row[1]], ((int[]) t[1])[row[1]]);
        p.event_number = ((Number) Array.get(t[2], row[1])).longValue();
    }

    /** The wanted channels: groups holding "value" (all of them when the request names none). */
    private void collect(Group g, Vector<String> out) {
        for (Node n : g.getChildren().values()) {
            if (!n.isGroup()) continue;
            Group c = (Group) n;
            String name = c.getPath().replaceAll("^/+|/+$", "");
            boolean want = request.daq_chans.isEmpty();
            for (daq_channel_entry e : request.daq_chans) want |= e.name.equals(name);
            if (c.getChildren().containsKey("value") && want) out.add(name);
            collect(c, out);
        }
    }

    /** The values of the next event, one EqData per channel; null when no event is left. */
    public List<EqData> get_as_eq_data(Object ref, int n) {
        if (pos >= rows.size()) return null;
        int[] row = rows.get(pos++);
        Object[] t = times.get(row[0]);
        int ts = ((int[]) t[0])[row[1]], tus = ((int[]) t[1])[row[1]];
        int ev = ((Number) Array.get(t[2], row[1])).intValue();
        List<EqData> out = new ArrayList<EqData>();
        try (HdfFile h = new HdfFile(files.get(row[0]))) {
            for (String ch : chans) {
                Group g = (Group) h.getByPath("/" + ch);
                Object v = Array.get(((Dataset) g.getChild("value")).getData(), row[1]);
                EqData d = new EqData();
                if (v instanceof Number) {
                    int st = 0;
                    if (g.getChild("status") != null) st = ((int[]) ((Dataset) g.getChild("status")).getData())[row[1]];
                    d.set(ev, ((Number) v).floatValue(), st, ts, ch, 0);
                } else {
                    dSPECTRUM sp = new dSPECTRUM();
                    sp.comment = ch.getBytes();
                    sp.tm = new time_t(ts);
                    sp.status = ev;
                    sp.s_start = attr(g, "start");
                    sp.s_inc = attr(g, "inc");
                    sp.d_spect_array = (float[]) v;
                    d.set_ts_spect(sp.tm, (short) (tus / 1000), (short) ev, sp, 0);
                }
                out.add(d);
            }
        } catch (RuntimeException e) {
            last_error = e.getMessage();
            return null;
        }
        return out;
    }

    private static float attr(Group g, String name) {
        Attribute a = g.getAttribute(name);
        return a == null ? 0f : ((Number) (a.isScalar() ? a.getData() : Array.get(a.getData(), 0))).floatValue();
    }

    public int get_number_of_channels() { return chans.size(); }
    /** The files hold no separate descriptions, so this equals the channel count. */
    public int get_number_of_channels_and_descriptions() { return chans.size(); }
    public String get_last_error() { return last_error; }
    public int get_debug() { return debug; }
    public daq_xml_request get_request() { return request; }
    public Vector<String> get_file_list() { return file_list; }
    public ttf2_daq_point get_start_point() { return start; }
    public ttf2_daq_point get_stop_point() { return stop; }

    public Vector<chan_descr> get_descr_list() {
        Vector<chan_descr> v = new Vector<chan_descr>();
        for (String c : chans) {
            chan_descr d = new chan_descr();
            d.daq_name = c;
            v.add(d);
        }
        return v;
    }
}
