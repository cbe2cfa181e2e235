/*
 * One run in the archive's tape store: number, type, year, time it was removed from disk (Unix
 * seconds, 0 when still there), experiment, stream, number of files and first file id.
 */
package daq;

public class DccpCtlEntry {
    private final int run, year, files, fid;
    private final String type, exp, stream;
    private final long removed;

    public DccpCtlEntry(int run, String type, int year, long removed, String exp, String stream, int files, int fid) {
        this.run = run; this.type = type; this.year = year; this.removed = removed;
        this.exp = exp; this.stream = stream; this.files = files; this.fid = fid;
    }

    public int get_run() { return run; }
    public String get_type_str() { return type; }
    public int get_year() { return year; }
    public long get_removed() { return removed; }
    public String get_exp() { return exp; }
    public String get_stream() { return stream; }
    public int get_files() { return files; }
    public int get_fid() { return fid; }
}
