/*
 * Builds a request for the DAQ archive server and fetches the server's reply. connect sends the
 * request XML to the server named in the settings (daqServer, host:port) or by set_daq_server,
 * reads the reply XML until the server closes the connection and parses it into a daq_xml_reply,
 * which names the host and port the data will come from. status() tells how far this got:
 * 0 idle, 2 connecting, 3 waiting for the reply, 4 reply received, 1 connect error, 13 bad reply.
 */
package daq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import editor.StartParameters;

public class DAQConnect {
    public static final int IDLE = 0, CONNECT_ERROR = 1, CONNECTING = 2, WAITING = 3, CONNECTED = 4, BAD_REPLY = 13;
    /** Request type that asks only for the channel list. */
    public static final int REQ_CHAN_LIST = 3;

    private final daq_xml_request request;
    private final String linac;
    private String server;
    private volatile int status = IDLE;
    private String local_error = "";
    private String reply_text;
    private daq_xml_reply reply;
    private volatile Socket sock;

    public DAQConnect(String linac) {
        this.linac = linac;
        request = new daq_xml_request(linac);
        server = StartParameters.getInstance().getDaqServer();
    }

    public void set_daq_server(String s) {
        server = s;
    }

    public int status() {
        return status;
    }

    /** Sends the request and waits for the reply; the ref argument is not used. */
    public void connect(Object ref) {
        status = CONNECTING;
        int colon = server == null ? -1 : server.lastIndexOf(':');
        if (colon < 0) {
            fail(CONNECT_ERROR, "No DAQ server set (daqServer=host:port)");
            return;
        }
        try (Socket s = new Socket()) {
            sock = s;
            s.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1).trim())), 5000);
            status = WAITING;
            s.getOutputStream().write(request.get_xml_request().getBytes(StandardCharsets.UTF_8));
            s.shutdownOutput();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
            reply_text = out.toString(StandardCharsets.UTF_8);
        } catch (IOException | NumberFormatException e) {
            fail(CONNECT_ERROR, "DAQ server " + server + ": " + e.getMessage());
            return;
        } finally {
            sock = null;
        }
        daq_xml_reply r = new daq_xml_reply(linac);
        int err = r.parse_xml_reply(reply_text);
        if (err != 0) {
            fail(BAD_REPLY, "Bad reply from DAQ server (" + err + ")");
            return;
        }
        reply = r;
        status = CONNECTED;
    }

    private void fail(int st, String msg) {
        local_error = msg;
        status = st;
    }

    /** Closes a connection that is still waiting. */
    public void stop_connect() {
        Socket s = sock;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                local_error = e.getMessage();
            }
        }
    }

    public daq_xml_reply get_server_reply() {
        return reply;
    }

    public String get_local_error() {
        return local_error;
    }

    /** The server's reason text when it gave one, else the reply itself or the local error. */
    public String get_reply() {
        if (reply != null && reply.reason != null) return reply.reason;
        if (reply_text != null) return reply_text;
        return local_error;
    }

    public String status_string() {
        switch (status) {
            case IDLE: return "DAQ: idle";
            case CONNECTING: return "DAQ: connecting to " + server;
            case WAITING: return "DAQ: waiting for the server's reply";
            case CONNECTED: return "DAQ: connected";
            case BAD_REPLY: return local_error;
            default: return local_error.isEmpty() ? "DAQ: connect error" : local_error;
        }
    }

    public boolean if_just_get_chan_list() {
        return request.req_type == REQ_CHAN_LIST;
    }

    public void print_request() {
        request.print_xml_request();
    }

    public int set_scan_mode(int m) {
        request.scan_mode = m;
        return m;
    }

    public int get_scan_mode() {
        return request.scan_mode;
    }

    public Vector<chan_descr> get_chan_list() {
        return reply == null || reply.chan_descr == null ? null : reply.chan_descr.chans;
    }

    public chan_descriptions get_chan_descriptions() {
        return reply == null ? null : reply.chan_descr;
    }

    public Vector<String> get_file_list() {
        return reply == null ? null : reply.file_list;
    }

    public daq_xml_request get_request() {
        return request;
    }

    public void set_request_type(int t) { request.req_type = t; }
    public void add_channel(String ch) { request.daq_chans.add(new daq_channel_entry(ch)); }
    public void add_file(String f) { request.files.add(f); }
    public void set_experiment(String e) { request.exp = e; }
    public String get_experiment() { return request.exp; }
    public void set_data_dir(String d) { request.ddir = d; }
    public void set_ctl_dir(String d) { request.cdir = d; }
    public void set_start_time(int t) { request.tstart = t; }
    public void set_stop_time(int t) { request.tstop = t; }
    public long get_start_time() { return request.tstart; }
    public long get_stop_time() { return request.tstop; }
    public void set_run_first(int r) { request.run_first = r; }
    public void set_run_last(int r) { request.run_last = r; }
}
