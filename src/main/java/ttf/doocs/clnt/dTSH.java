/* The time stamp of a time-stamped value: seconds, milliseconds and status. */
package ttf.doocs.clnt;

public class dTSH {

    public int tsec;
    public short tmsec;
    public short status;
}
