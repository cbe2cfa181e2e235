/*
 * A DAQ time stamp: seconds since 1970 (timeup) and microseconds within the second (timelow).
 */
package daq;

public class time_stamp {
    public int timeup;
    public int timelow;

    public time_stamp() {
    }

    public time_stamp(int up, int low) {
        set_time(up, low);
    }

    public void set_time(int up, int low) {
        timeup = up;
        timelow = low;
    }
}
