/*
 * The raw block of an EqData: time, error, microseconds, the two mp words, four unused words and
 * the value itself in data_u, whose data_sel is the type code.
 */
package ttf.doocs.clnt;

public class EqDataBlock {

    public time_t tm = new time_t();
    public int error;
    public int tm_usec;
    public int mp_lo;
    public int mp_hi;
    public int unused0, unused1, unused2, unused3;
    public EqDataUnion data_u = new EqDataUnion();
}
