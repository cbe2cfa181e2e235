/*
 * A point of a DAQ file set: the time of an event and its event number.
 */
package daq;

public class ttf2_daq_point {
    public time_stamp time = new time_stamp();
    public long event_number;
}
