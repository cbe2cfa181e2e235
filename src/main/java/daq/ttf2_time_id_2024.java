/*
 * Time and 64-bit event id of one 2024 DAQ record.
 */
package daq;

public class ttf2_time_id_2024 {
    public time_stamp time = new time_stamp();
    public long event_number;
}
