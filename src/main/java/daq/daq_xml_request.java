/*
 * A request to the DAQ archive server: request type, time range (Unix seconds), run range,
 * experiment, data and control folders, channels (with the part of a spectrum wanted), files,
 * communication and scan mode. get_xml_request writes it with the daq_request_tags prefixes, each
 * value closed by "'/>", and parse_xml_request reads such text back.
 */
package daq;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class daq_xml_request implements RunCtlTags {
    /** 1 named channels, 2 all channels, 3 only the channel list. */
    public int req_type = 1;
    public long tstart, tstop;
    public int run_first, run_last;
    public String exp = "", ddir = "", cdir = "";
    public String linac = DaqEvent.TTF2_ADM_ROOT_DIR[0];
    public Vector<daq_channel_entry> daq_chans = new Vector<daq_channel_entry>();
    public Vector<String> files = new Vector<String>();
    /** 2 asks for handshake: every event is confirmed by the client. */
    public int comm_mode;
    public int scan_mode;

    public daq_xml_request(String lnc) {
        if (lnc != null && !lnc.isEmpty()) linac = lnc;
    }

    public String get_xml_request() {
        StringBuilder sb = new StringBuilder(daq_request_tags[0] + "\n");
        val(sb, 13, linac);
        val(sb, 1, "" + req_type);
        val(sb, 2, "" + tstart);
        val(sb, 3, "" + tstop);
        if (run_first != 0) val(sb, 4, "" + run_first);
        if (run_last != 0) val(sb, 5, "" + run_last);
        if (!exp.isEmpty()) val(sb, 6, exp);
        if (!ddir.isEmpty()) val(sb, 7, ddir);
        if (!cdir.isEmpty()) val(sb, 8, cdir);
        for (daq_channel_entry c : daq_chans) {
            sb.append(daq_request_tags[9]).append(c.name).append("' start='").append(c.prms.start).append("' inc='")
                    .append(c.prms.inc).append("' length='").append(c.prms.length).append("'/>\n");
        }
        for (String f : files) val(sb, 10, f);
        if (comm_mode != 0) val(sb, 11, "" + comm_mode);
        if (scan_mode != 0) val(sb, 12, "" + scan_mode);
        return sb.append(daq_request_tags[15]).append("\n").toString();
    }

    private static void val(StringBuilder sb, int tag, String v) {
        sb.append(daq_request_tags[tag]).append(v).append("'/>\n");
    }

    /** Element name behind a tag prefix, e.g. "ReqType" for "<ReqType type='". */
    private static String elem(int tag) {
        String t = daq_request_tags[tag];
        int sp = t.indexOf(' ');
        return t.substring(1, sp < 0 ? t.length() - 1 : sp);
    }

    /** Attribute name behind a tag prefix, e.g. "type" for "<ReqType type='". */
    private static String attr(int tag) {
        String t = daq_request_tags[tag];
        return t.substring(t.indexOf(' ') + 1, t.indexOf("='"));
    }

    /** Reads a request written by get_xml_request: 0 ok, -1 not parsable, -2 bad number. */
    public int parse_xml_request(String xml) {
        daq_chans.clear();
        files.clear();
        final int[] err = {0};
        DefaultHandler h = new DefaultHandler() {
            @Override
            public void startElement(String uri, String ln, String qn, Attributes a) {
                try {
                    for (int t = 1; t < 15; t++) {
                        if (!qn.equalsIgnoreCase(elem(t))) continue;
                        String v = a.getValue(attr(t));
                        if (v == null) return;
                        switch (t) {
                            case 1: req_type = Integer.parseInt(v.trim()); break;
                            case 2: tstart = Long.parseLong(v.trim()); break;
                            case 3: tstop = Long.parseLong(v.trim()); break;
                            case 4: run_first = Integer.parseInt(v.trim()); break;
                            case 5: run_last = Integer.parseInt(v.trim()); break;
                            case 6: exp = v; break;
                            case 7: ddir = v; break;
                            case 8: cdir = v; break;
                            case 9: {
                                daq_channel_entry c = new daq_channel_entry(v);
                                if (a.getValue("start") != null) c.prms.start = Integer.parseInt(a.getValue("start"));
                                if (a.getValue("inc") != null) c.prms.inc = Integer.parseInt(a.getValue("inc"));
                                if (a.getValue("length") != null) c.prms.length = Integer.parseInt(a.getValue("length"));
                                daq_chans.add(c);
                                break;
                            }
                            case 10: files.add(v); break;
                            case 11: comm_mode = Integer.parseInt(v.trim()); break;
                            case 12: scan_mode = Integer.parseInt(v.trim()); break;
                            case 13: linac = v; break;
                            default:
                        }
                        return;
                    }
                } catch (NumberFormatException e) {
                    err[0] = -2;
                }
            }
        };
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.newSAXParser().parse(new InputSource(new StringReader(xml)), h);
        } catch (Exception e) {
            return -1;
        }
        return err[0];
    }

    /** Takes over all values of r (the lists are copied); true when r is null. */
    public boolean copy(daq_xml_request r) {
        if (r == null) return true;
        req_type = r.req_type; tstart = r.tstart; tstop = r.tstop; run_first = r.run_first; run_last = r.run_last;
        exp = r.exp; ddir = r.ddir; cdir = r.cdir; linac = r.linac; comm_mode = r.comm_mode; scan_mode = r.scan_mode;
        daq_chans = new Vector<daq_channel_entry>(r.daq_chans);
        files = new Vector<String>(r.files);
        return false;
    }

    public void print_xml_request() {
        System.out.print(get_xml_request());
    }
}
