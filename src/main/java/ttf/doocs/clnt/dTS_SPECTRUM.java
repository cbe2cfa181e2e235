/* A time-stamped spectrum. */
package ttf.doocs.clnt;

/**
 * Keeps its time stamp inline as three fields instead of a dTSH.
 */
public class dTS_SPECTRUM {

    public dSPECTRUM sp;
    public int tsec;
    public short tmsec;
    public short tstatus;
}
