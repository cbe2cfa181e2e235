/*
 * Stand-in for the DAQ archive server, which cannot be had here. It listens on a local port (the
 * port of the daqServer setting, host:port) for a request written by daq_xml_request, answers with
 * the reply XML that daq_xml_reply parses (data host and port, 64-bit event mode, or the reason
 * why nothing can be sent), and then streams the events of the requested channels and time window
 * through the server side of DataLink, in the framing DataLink.ReceiveEvent reads. Each event
 * holds one update channel (data type 33) per requested channel; a last header with event number
 * -1 ends the stream. The client's PAUSE, RESUME and handshake frames are honoured.
 *
 * Its data come from daq_server_data.txt beside it (or a file given as argument), one value a
 * line: channel, time in seconds (0 or less: seconds before the request came), microseconds,
 * event number, value.
 *
 * Run: java daq.DAQArchiveServer [-64] [port] [datafile]
 */
package daq;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DAQArchiveServer implements Runnable {
    /** One line of the data file. */
    static class Value {
        String chan;
        int ts, tus, status;
        long ev;
        float val;

        /** This value with a time of 0 or less counted back from now. */
        Value at(int now) {
            Value w = new Value();
            w.chan = chan;
            w.ts = ts <= 0 ? ts + now : ts;
            w.tus = tus;
            w.status = status;
            w.ev = ev;
            w.val = val;
            return w;
        }
    }

    private final List<Value> values = new ArrayList<Value>();
    private final boolean evid64;
    private final ServerSocket server;

    public DAQArchiveServer(int port, Reader data, boolean evid64) throws IOException {
        this.evid64 = evid64;
        try (BufferedReader r = new BufferedReader(data)) {
            for (String l; (l = r.readLine()) != null;) {
                String[] f = l.trim().split("\\s+");
                if (f.length < 5 || f[0].startsWith("#")) continue;
                Value v = new Value();
                v.chan = f[0];
                v.ts = Integer.parseInt(f[1]);
                v.tus = Integer.parseInt(f[2]);
                v.ev = Long.parseLong(f[3]);
                v.val = Float.parseFloat(f[4]);
                values.add(v);
            }
        }
        server = new ServerSocket(port);
    }

    /** The server with its own data file. */
    public DAQArchiveServer(int port, boolean evid64) throws IOException {
        this(port, new InputStreamReader(DAQArchiveServer.class.getResourceAsStream("daq_server_data.txt"), StandardCharsets.UTF_8), evid64);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(this, "DAQArchiveServer");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Answers requests until stop. */
    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                ByteArrayOutputStream req = new ByteArrayOutputStream();
                InputStream in = s.getInputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0;) req.write(b, 0, n);
                s.getOutputStream().write(answer(req.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                if (!server.isClosed()) System.out.println("DAQArchiveServer: " + e);
            }
        }
    }

    /** The reply to one request; when there are data, a DataLink starts serving them. */
    String answer(String xml) throws IOException {
        daq_xml_request req = new daq_xml_request(null);
        daq_xml_reply rep = new daq_xml_reply(null);
        rep.evid64bitmode = evid64;
        if (req.parse_xml_request(xml) != 0) {
            rep.reason = "Can't parse the request";
            return rep.get_xml_reply();
        }
        rep.request.copy(req);
        TreeMap<Long, List<Value>> events = new TreeMap<Long, List<Value>>();
        int now = (int) (System.currentTimeMillis() / 1000);
        for (daq_channel_entry c : req.daq_chans) {
            boolean known = false;
            for (Value w : values) {
                if (!w.chan.equals(c.name)) continue;
                Value v = w.at(now);
                known = true;
                if (v.ts >= req.tstart && v.ts <= req.tstop) events.computeIfAbsent(v.ev, k -> new ArrayList<Value>()).add(v);
            }
            if (!known) rep.add_channel(c.name);
        }
        if (rep.nf_chan_list != null) {
            rep.reason = "Channel(s) not found in the archive: " + String.join(", ", rep.nf_chan_list);
            return rep.get_xml_reply();
        }
        if (events.isEmpty()) {
            rep.reason = "No data for the requested time range";
            return rep.get_xml_reply();
        }
        DataLink dl = new DataLink();
        if (dl.SocketSetup(0) != DataLink.SUCCESS) {
            rep.reason = "Can't open a data port";
            return rep.get_xml_reply();
        }
        rep.port = dl.sock.getLocalPort();
        rep.host = "localhost";
        rep.events = events.size();
        rep.t_start_sec = events.firstEntry().getValue().get(0).ts;
        rep.t_stop_sec = events.lastEntry().getValue().get(0).ts;
        List<List<Value>> list = new ArrayList<List<Value>>(events.values());
        Thread t = new Thread(() -> serve(dl, list, req.comm_mode == 2), "DAQArchiveServer data");
        t.setDaemon(true);
        t.start();
        return rep.get_xml_reply();
    }

    /** Sends the events, then the end marker, following the client's control frames. */
    private void serve(DataLink dl, List<List<Value>> events, boolean handshake) {
        try {
            if (dl.Connect() != DataLink.SUCCESS) return;
            DataInputStream in = new DataInputStream(dl.input);
            for (List<Value> ev : events) {
                byte[] b = event(evid64, ev);
                if (dl.SendRequest(b, b.length) != DataLink.SUCCESS) return;
                if (handshake) control(in);
                while (in.available() > 0) {
                    long n = control(in);
                    if (n == -2) return;
                    // paused: wait for RESUME (heartbeats repeat the -1)
                    while (n == -1) n = control(in);
                    if (n == -2) return;
                }
            }
            byte[] end = evid64 ? header2024(-1, 0, 0, 0, EventHeader_2024.size()) : header(-1, 0, 0, 0, EventHeader.size());
            dl.SendRequest(end, end.length);
            while (control(in) != -2) {
                // the client may still send frames until it closes
            }
        } catch (IOException e) {
            // the client closed the link
        } finally {
            dl.SocketRelease();
        }
    }

    /** Reads one control frame (header and tail) and returns its event number. */
    private long control(DataInputStream in) throws IOException {
        byte[] f = new byte[evid64 ? EventHeader_2024.size() + EventTail_2024.my_size : EventHeader.size() + EventTail.my_size];
        in.readFully(f);
        if (evid64) {
            EventHeader_2024 h = new EventHeader_2024();
            return h.fill(f) ? -2 : h.event_number;
        }
        EventHeader h = new EventHeader();
        return h.fill(f) ? -2 : h.event_number;
    }

    /** One event holding an update channel per value, all of one event number and time. */
    static byte[] event(boolean evid64, List<Value> ev) {
        Value first = ev.get(0);
        ByteArrayOutputStream chans = new ByteArrayOutputStream();
        for (Value v : ev) {
            ChannelHeader2010 ch = new ChannelHeader2010();
            ch.chname = v.chan;
            ch.dtype = Event_HH.TTF2_SUBBLOCK_TYPE.TTF2_UPD_BLOCK_2010;
            ch.ldata = ChannelHeader2010.size() + 272;
            chans.writeBytes(ch.get_buffer());
            chans.writeBytes(ByteBuffer.allocate(272).put(EventUtil.name_to_bytes(v.chan, 256)).putInt(v.status)
                    .putInt(v.ts).putInt(v.tus).putFloat(v.val).array());
        }
        byte[] c = chans.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (evid64) {
            int len = EventHeader_2024.size() + SBHeader_2024.size() + c.length;
            out.writeBytes(header2024(first.ev, first.ts, first.tus, 1, len));
            ByteBuffer sb = ByteBuffer.allocate(SBHeader_2024.size());
            sb.putLong(SBHeader_2024.TTF2_SERVER_BLOCK_HEADER_PATTERN_2024).putLong(SBHeader_2024.size() + c.length)
                    .putLong(first.ev).putInt(first.ts).putInt(first.tus).put(EventUtil.name_to_bytes("DAQ_STANDIN", 256))
                    .putInt(0).putInt(0).putInt(ev.size());
            out.writeBytes(sb.array());
        } else {
            int len = EventHeader.size() + SBHeader_2010.size() + c.length;
            out.writeBytes(header(first.ev, first.ts, first.tus, 1, len));
            SBHeader_2010 sb = new SBHeader_2010();
            sb.ltotal = SBHeader_2010.size() + c.length;
            sb.mpulse = (int) first.ev;
            sb.time_up = first.ts;
            sb.time_low = first.tus;
            sb.server = "DAQ_STANDIN";
            sb.nchan = ev.size();
            out.writeBytes(sb.get_buffer());
        }
        out.writeBytes(c);
        return out.toByteArray();
    }

    static byte[] header(long ev, int ts, int tus, int nblocks, int len) {
        EventHeader h = new EventHeader();
        h.pattern = EventHeader.TTF2_EVENT_PATTERN_2010;
        h.event_number = (int) ev;
        h.time_up = ts;
        h.time_low = tus;
        h.num_svr_block = nblocks;
        h.event_length = len;
        return h.get_buffer(null);
    }

    static byte[] header2024(long ev, int ts, int tus, int nblocks, int len) {
        EventHeader_2024 h = new EventHeader_2024();
        h.pattern = EventHeader_2024.TTF2_EVENT_PATTERN_2024;
        h.event_number = ev;
        h.time_up = ts;
        h.time_low = tus;
        h.num_svr_block = nblocks;
        h.event_length = len;
        return h.get_buffer(null);
    }

    public static void main(String[] args) throws IOException {
        boolean e64 = args.length > 0 && args[0].equals("-64");
        int i = e64 ? 1 : 0;
        int port = args.length > i ? Integer.parseInt(args[i]) : 4711;
        DAQArchiveServer s = args.length > i + 1 ? new DAQArchiveServer(port, new FileReader(args[i + 1]), e64) : new DAQArchiveServer(port, e64);
        System.out.println("DAQ archive stand-in on port " + s.getPort() + (e64 ? " (64-bit events)" : ""));
        s.run();
    }
}
