/* A time-stamped user structure. */
package ttf.doocs.clnt;

public class dTS_USTR {

    public dTSH hdr;
    public dUSTR val;
}
