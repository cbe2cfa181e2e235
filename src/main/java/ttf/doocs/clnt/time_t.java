/*
 * A time in seconds, as the control system sends it.
 */
package ttf.doocs.clnt;

public class time_t {

    public int value;

    public time_t() {
    }

    public time_t(int value) {
        this.value = value;
    }
}
