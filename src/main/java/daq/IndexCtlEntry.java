/*
 * Index of one DAQ file: file number, run, number of events, file time, first and last event
 * number and the times of the first and last event (Unix seconds).
 */
package daq;

public class IndexCtlEntry {
    private final int filen, run;
    public int events, event_first, event_last;
    public long tfile, evfirst, evlast;

    public IndexCtlEntry(int filen, int run, int events, long tfile, int event_first, int event_last, long evfirst, long evlast) {
        this.filen = filen; this.run = run; this.events = events; this.tfile = tfile;
        this.event_first = event_first; this.event_last = event_last; this.evfirst = evfirst; this.evlast = evlast;
    }

    public int get_filen() { return filen; }
    public int get_run() { return run; }
}
