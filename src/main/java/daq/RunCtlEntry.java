/*
 * One run of the DAQ run catalogue: number, type, start and end (Unix seconds), experiment,
 * stream, number of files and first file id.
 */
package daq;

import java.util.Calendar;

public class RunCtlEntry {
    private final int run, files, fid;
    private final String type, exp, stream;
    private final long start, end;

    public RunCtlEntry(int run, String type, long start, long end, String exp, String stream, int files, int fid) {
        this.run = run; this.type = type; this.start = start; this.end = end;
        this.exp = exp; this.stream = stream; this.files = files; this.fid = fid;
    }

    public int get_run() { return run; }
    public String get_type_str() { return type; }
    public long get_start() { return start; }
    public long get_end() { return end; }
    public String get_exp() { return exp; }
    public String get_stream() { return stream; }
    public int get_files() { return files; }
    public int get_fid() { return fid; }

    /** The year the run started in (local time). */
    public int get_year() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start * 1000);
        return c.get(Calendar.YEAR);
    }
}
