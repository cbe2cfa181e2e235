/*
 * One record of EqDataCache with a 32-bit event number: time stamp, event number, flags and the
 * entries of the channels of that event.
 */
package daq;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class EqDataCacheRecord {
    public time_stamp time = new time_stamp();
    public int event_number;
    public int flags;
    public Vector<EqDataCacheEntry> entry = new Vector<EqDataCacheEntry>();

    public time_stamp get_time() {
        return time;
    }

    /** Local date and time, e.g. "05-Mar-2024  10:15:00.250" (timelow in microseconds). */
    public String get_time_string() {
        Date d = new Date(time.timeup * 1000L + time.timelow / 1000);
        return new SimpleDateFormat("dd-MMM-yyyy").format(d) + " " + new SimpleDateFormat(" HH:mm:ss.SSS").format(d);
    }

    public int get_evtnum() {
        return event_number;
    }

    public Vector<EqDataCacheEntry> get_entry_vector() {
        return entry;
    }

    public int size() {
        return entry.size();
    }

    public void print() {
        System.out.println("Cache Record:" + time.timeup + ":" + time.timelow + "_" + event_number + "flags:" + flags);
        for (int i = 0; i < entry.size(); i++) {
            System.out.print("Entry:" + i);
            entry.elementAt(i).print();
        }
    }
}
