/*
 * Holds one cache record: a time stamp, an event number, status flags and a vector of
 * EqDataCacheEntry entries. The accessors hand out the stored objects themselves. get_time_string
 * renders the stamp as local date and time text, print dumps the record and each entry to standard
 * output, and copy takes over the values of another record.
 */
package daq;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

//-------------------------------------------------------------------------------------
/**
 * <CODE>EqDataCacheRecord_2024</CODE> contains one record of <CODE>EqDataCache</CODE>
 *
 */
public class EqDataCacheRecord_2024 {
    /** Equipment data buffer time stamp
      */
    public time_stamp  time;
    /** Event number this data associated with
     */
    public long    event_number;

        /** Flags specifying data status
         */
    public int     flags;

    /** Vector of <CODE>EqDataCacheEntry</CODE> entries
     */
    public Vector<EqDataCacheEntry> entry = new Vector<EqDataCacheEntry>();

    /** Default constructor
     */
    public EqDataCacheRecord_2024()
    {
        // event_number is left at its default of zero, and entry is already an empty Vector from
        // its field initialiser, so size() starts at 0.
        this.time = new time_stamp();
        this.flags  = 0;
    }
    /** Get equipment data time
      *
      * @return time time value
      */
    public time_stamp get_time()
    {
        return this.time;
    }
    /** Get equipment data time  in string format
      *
      * @return date/time string
      */
    public String get_time_string()
    {
        String dateformat = "dd-MMM-yyyy";
        String timeformat = " HH:mm:ss.SSS";

        // timeup is scaled from seconds to milliseconds and timelow is divided by 1000 as
        // microseconds; for example timeup 10 and timelow 2500000 give 10000 + 2500 = 12500 ms.
        // The long factor keeps the product in long arithmetic.
        Date today = new Date(this.time.timeup*(long)(1000)+this.time.timelow/1000);
        SimpleDateFormat  dateFormatter = new SimpleDateFormat(dateformat);
        SimpleDateFormat  timeFormatter = new SimpleDateFormat(timeformat);
        // timeformat already starts with a space and another is added here, so date and time are
        // separated by two spaces; both formatters use the default locale and time zone.
        return new String(dateFormatter.format(today)+" "+timeFormatter.format(today));
    }

    /** Get event number for the  record
     *
     * @return event number
     */
    public long get_evtnum()
    {
        return this.event_number;
    }

    /** Get vector of equipment data entries
     *
     * @return Vector of stored entries
     */
    public Vector<EqDataCacheEntry>get_entry_vector()
    {
        // Returns the field itself, so callers that add or remove entries change this record.
        return this.entry;
    }
    /** Get size of equipment data cache
     *
     * @return number of entries
     */
    public int
    size()
    {
        return this.entry.size();
    }
    /** Print cache record
     *
     */
    public void
    print()
    {
        System.out.println("Cache Record:"+this.time.timeup+":"+this.time.timelow+"_"+this.event_number+"flags:"+this.flags);
        if( !this.entry.isEmpty())
        {
            for(int i=0; i < this.entry.size(); i++)
            {
                EqDataCacheEntry  ent = this.entry.elementAt(i);
                System.out.print("Entry:"+i);
                ent.print();
            }
        }
    }
    /** Copy data from from
     *
     */
    public void
    copy(EqDataCacheRecord from)
    {
        // time is assigned by reference, so this record and from share one time_stamp object
        // afterwards; entry becomes whatever from.get_entry_vector() returns.
        this.time = from.time;
        this.event_number = from.event_number;
        this.flags        = from.flags ;
        this.entry        = from.get_entry_vector();
    }
}
