/* One history point: time, value and status byte. */
package ttf.doocs.clnt;

public class dTDS {

    public time_t tm;
    public float data;
    public u_char status;
}
