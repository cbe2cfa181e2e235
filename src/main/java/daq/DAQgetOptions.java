/*
 * Carries the parameters of a data request: an event number, a time stamp, an optional channel
 * name and an access code, with setters and a debug printer.
 */
package daq;

public class DAQgetOptions
{
    public long evnum = 0;
    public time_stamp time = new time_stamp();
    String chan = null;
    public int access = 0;
    
    public DAQgetOptions() {}
    public DAQgetOptions(int ev) {evnum=ev;}
    /**
     * Stores the timeup and timelow of ts into this object's own time instance instead of keeping
     * ts itself.
     */
    public DAQgetOptions(time_stamp ts) {time.set_time(ts.timeup,ts.timelow);}
    public DAQgetOptions(long ev, time_stamp ts, String ch, int op)
    {
        evnum=ev;
        time.set_time(ts.timeup,ts.timelow);
        chan=ch;
        access = op;
    }
    public String   get_channel(){ return chan; }
    public String   set_channel(String ch){ chan = ch; return chan; }
    public void set_access(int ac){ access = ac; }
    public int  get_access(){ return access; }
    public time_stamp set_time(time_stamp ts)
    {
        time.set_time(ts.timeup, ts.timelow);
        return time;
    }
    public time_stamp set_time(int ts, int tus)
    {
        time.set_time(ts,tus);
        return time;
    }
    public long set_evnum(long ev)
    {
        // Negative event numbers are clamped to 0.
        if(ev < 0) evnum = 0;
        else evnum = ev;
        return evnum;
    }
    public void print() //Debug function
    {
        System.out.print("DAQgetOptions: "+time.timeup+":"+time.timelow+"_"+evnum);
        // The access code prints in hexadecimal with no newline, so the channel text or the empty
        // println ends the output line.
        System.out.printf("access: %x", access);
        if(chan!=null) System.out.println(" channel:"+chan);
        else System.out.println("");
    }
}
