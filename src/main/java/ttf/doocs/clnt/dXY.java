/* One x/y point. */
package ttf.doocs.clnt;

public class dXY {

    public float x_data;
    public float y_data;
}
