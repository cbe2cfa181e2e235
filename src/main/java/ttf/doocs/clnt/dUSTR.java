/* A user structure: one int, two floats, a time and a text. */
package ttf.doocs.clnt;

public class dUSTR {

    public int i1_data;
    public float f1_data;
    public float f2_data;
    public time_t tm;
    public byte[] str_data;
}
