/* A time-stamped group spectrum. */
package ttf.doocs.clnt;

public class dTS_GSPECTRUM {

    public dTSH hdr;
    public dGSPECTRUM val;
}
