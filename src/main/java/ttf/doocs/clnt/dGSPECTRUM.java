/* A group spectrum: a spectrum made of groups, with statistics and timing parameters. */
package ttf.doocs.clnt;

public class dGSPECTRUM {

    public byte[] comment;
    public int id;
    public time_t tm;
    public float s_start;
    public float s_inc;
    public int status;
    public int groups;
    public int group_size;
    public float group_inc;
    public int stat_mask;
    public float[] statistics;
    public int[] timing_params;
    public float[] d_gspect_array;
}
