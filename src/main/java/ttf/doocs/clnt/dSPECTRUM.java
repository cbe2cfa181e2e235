/* A spectrum: comment, time, x start and increment, status and the values. */
package ttf.doocs.clnt;

public class dSPECTRUM {

    public byte[] comment;
    public time_t tm;
    public float s_start;
    public float s_inc;
    public int status;
    public float[] d_spect_array;
}
