/* A time-stamped int. */
package ttf.doocs.clnt;

public class dTS_INT {

    public dTSH hdr;
    public int val;
}
