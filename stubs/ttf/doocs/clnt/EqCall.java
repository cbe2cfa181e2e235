/*
 * Stand-in for the control system's call interface, the part that talks to the servers. It serves
 * an in-memory set of devices read once from the data file devices.txt (the file named by the
 * setting "eqcall.devices" of editor.StartParameters, else the classpath resource ttf/doocs/clnt/devices.txt, else
 * stubs/ttf/doocs/clnt/devices.txt in the working folder). get, set, names, get_option and the
 * monitors work on that set; a set is seen by the next get and by running monitors. An address
 * that is not in the set answers with an error code and text, as a server would.
 */
package ttf.doocs.clnt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class EqCall {

    /** One served property: its full name, its value and a count of the sets so far. */
    private static class Property {
        String name;
        EqData data = new EqData();
        int version;
    }

    /** The back end of a facility or device ("FAC" or "FAC/DEV", upper case) as the data file names it. */
    private static final Map<String, String> backEnds = new HashMap<>();
    /** The served properties by upper-case address. */
    private static final Map<String, Property> properties = load();
    /** One timer thread runs the callbacks of all monitors. */
    private static final Timer timer = new Timer("EqCall monitors", true);
    private static int nextId = 1;

    private final Map<Integer, TimerTask> monitors = new HashMap<>();

    public EqCall() {
    }

    /** Reads the property into out; returns its error code (0 = done). */
    public int get(EqAdr adr, EqData in, EqData out) {
        synchronized (properties) {
            Property p = find(adr, out);
            if (p != null) {
                out.copy_from(p.data);
            }
            return out.error();
        }
    }

    /**
     * Writes in to the property. A value of another type is converted through its text (a whole
     * float or double without its ".0"), so an int set on an unsigned property, a double on an int
     * or a text on a number works as on a server.
     */
    public int set(EqAdr adr, EqData in, EqData out, String user) {
        synchronized (properties) {
            Property p = find(adr, out);
            if (p == null) {
                return out.error();
            }
            EqData value = new EqData();
            value.copy_from(in.type() == p.data.type() ? in : p.data);
            try {
                if (in.type() != p.data.type()) {
                    boolean whole = (in.type() == 2 || in.type() == 6) && in.get_double() == in.get_long();
                    value.set_from_string(whole ? Long.toString(in.get_long()) : in.get_string());
                }
            } catch (RuntimeException e) {
                return fail(out, EqErrors.WRONG_VALUE, adr);
            }
            value.set_error(0);
            value.set_time((int) (System.currentTimeMillis() / 1000));
            p.data = value;
            p.version++;
            out.init();
            return 0;
        }
    }

    /**
     * Lists the names at the first part of the address that holds a "*" (e.g. "F/D/L/*" lists the
     * properties of F/D/L) as a USTR array, one name per element.
     */
    public EqData names(EqAdr adr) {
        String[] want = {adr.facility(), adr.device(), adr.location(), adr.property()};
        int level = 0;
        while (level < 3 && (want[level] == null || want[level].indexOf('*') < 0)) {
            level++;
        }
        Pattern glob = Pattern.compile((want[level] == null ? "*" : want[level]).replace(".", "\\.").replace("*", ".*"),
                Pattern.CASE_INSENSITIVE);
        List<String> found = new ArrayList<>();
        synchronized (properties) {
            for (Property p : properties.values()) {
                String[] part = p.name.split("/", 4);
                boolean match = glob.matcher(part[level]).matches() && !found.contains(part[level]);
                for (int i = 0; i < level && match; i++) {
                    match = part[i].equalsIgnoreCase(want[i]);
                }
                if (match) {
                    found.add(part[level]);
                }
            }
        }
        EqData out = new EqData();
        if (found.isEmpty()) {
            fail(out, EqErrors.UNKNOWN_DEVICE, adr);
            return out;
        }
        out.allocate_array(103, found.size(), 0);
        for (int i = 0; i < found.size(); i++) {
            out.set(0, 0f, 0, 0, found.get(i), i);
        }
        return out;
    }

    /** Key 1 asks for the back end that serves the address: its device's, else its facility's, else DOOCS. */
    public String get_option(EqAdr adr, int key) {
        String device = (adr.facility() + "/" + adr.device()).toUpperCase();
        String facility = device.substring(0, device.indexOf('/'));
        return key == 1 ? backEnds.getOrDefault(device, backEnds.getOrDefault(facility, "DOOCS")) : "";
    }

    /**
     * Starts a monitor that reads the property into out and calls cb from the timer thread: mode 1
     * at the start and after each change, mode 3 every period seconds (at least 0.1 s). Returns the
     * id for clear_monitor.
     */
    public int get_monitor(EqAdr adr, EqData in, EqData out, int mode, float period, EqCallback cb, Object userData) {
        final EqAdr a = new EqAdr(adr.toString());
        TimerTask task = new TimerTask() {
            int seen = Integer.MIN_VALUE;

            @Override
            public void run() {
                int version;
                synchronized (properties) {
                    Property p = properties.get(a.toString().toUpperCase());
                    version = p == null ? -1 : p.version;
                }
                if (mode != 1 || version != seen) {
                    seen = version;
                    get(a, in, out);
                    try {
                        cb.dataCallback(out, userData);
                    } catch (RuntimeException e) {
                        // a failing callback must not stop the timer thread of all monitors
                        e.printStackTrace();
                    }
                }
            }
        };
        int id;
        synchronized (EqCall.class) {
            id = nextId++;
        }
        synchronized (monitors) {
            monitors.put(id, task);
        }
        timer.schedule(task, 0, mode == 1 ? 100 : Math.max(100, (long) (period * 1000)));
        return id;
    }

    public void clear_monitor(int id) {
        TimerTask task;
        synchronized (monitors) {
            task = monitors.remove(id);
        }
        if (task != null) {
            task.cancel();
        }
    }

    /** Sets need no rights here, so the name service handle is only taken. */
    public void authorization(ENS_DB ens) {
    }

    /** Stops all monitors of this call object. */
    public void free() {
        synchronized (monitors) {
            for (TimerTask task : monitors.values()) {
                task.cancel();
            }
            monitors.clear();
        }
    }

    /** True when some property of the address's device is served. */
    static boolean serves(EqAdr adr) {
        String device = adr.facility() + "/" + adr.device() + "/";
        synchronized (properties) {
            for (String key : properties.keySet()) {
                if (key.startsWith(device.toUpperCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Property find(EqAdr adr, EqData out) {
        Property p = properties.get(adr.toString().toUpperCase());
        if (p == null) {
            String location = adr.facility() + "/" + adr.device() + "/" + adr.location() + "/";
            boolean known = properties.keySet().stream().anyMatch(k -> k.startsWith(location.toUpperCase()));
            fail(out, known ? EqErrors.UNKNOWN_PROPERTY : EqErrors.UNKNOWN_DEVICE, adr);
        }
        return p;
    }

    private static int fail(EqData out, int code, EqAdr adr) {
        out.init();
        out.set_error(code);
        out.set_errorText(EqErrors.getErrorString(code) + ": " + adr);
        out.set_time((int) (System.currentTimeMillis() / 1000));
        return code;
    }

    /**
     * Reads the data file. A line is "FAC/DEV/LOC/PROP TYPE VALUE", TYPE an eq_rpc name without
     * "DATA_" or a type number, VALUE as EqData.set_from_string reads it (left out: no value). A_TDS
     * times of 0 or less count seconds back from now; a repeated A_USTR address adds one element.
     * A line "FAC BACKEND NAME" or "FAC/DEV BACKEND NAME" names the back end that get_option reports.
     */
    private static Map<String, Property> load() {
        Map<String, Property> map = new LinkedHashMap<>();
        String file = editor.StartParameters.getInstance().getDevicesFile();
        int now = (int) (System.currentTimeMillis() / 1000);
        try (InputStream in = file != null ? new FileInputStream(file)
                : EqCall.class.getResource("devices.txt") != null ? EqCall.class.getResourceAsStream("devices.txt")
                : new FileInputStream("stubs/ttf/doocs/clnt/devices.txt");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] t = line.trim().split("\\s+", 3);
                if (t.length < 2 || t[0].startsWith("#")) {
                    continue;
                }
                if (t[1].equals("BACKEND")) {
                    backEnds.put(t[0].toUpperCase(), t[2]);
                    continue;
                }
                int type = t[1].matches("\\d+") ? Integer.parseInt(t[1]) : eq_rpc.class.getField("DATA_" + t[1]).getInt(null);
                String value = t.length > 2 ? t[2] : "";
                if (type == 101) {
                    StringBuilder sb = new StringBuilder();
                    String[] v = value.split("\\s+");
                    for (int i = 0; i + 1 < v.length; i += 2) {
                        int tm = Integer.parseInt(v[i]);
                        sb.append(tm <= 0 ? now + tm : tm).append(' ').append(v[i + 1]).append(' ');
                    }
                    value = sb.toString();
                }
                Property p = map.get(t[0].toUpperCase());
                EqData d = new EqData();
                d.set_type(type);
                if (t.length > 2) {
                    d.set_from_string(value);
                }
                if (p != null && type == 103) {
                    p.data.set(d.get_ustr(0), p.data.array_length());
                    continue;
                }
                p = new Property();
                p.name = t[0];
                p.data = d;
                p.data.set_time(now);
                map.put(t[0].toUpperCase(), p);
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            System.err.println("EqCall: can't read the devices file: " + e);
        }
        return map;
    }
}
