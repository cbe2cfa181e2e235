/* Two times and two ints. */
package ttf.doocs.clnt;

public class dTTII {

    public time_t tm1;
    public time_t tm2;
    public int i1_data;
    public int i2_data;
}
