/* A time-stamped float. */
package ttf.doocs.clnt;

public class dTS_FLOAT {

    public dTSH hdr;
    public float val;
}
