/* One int and three floats. */
package ttf.doocs.clnt;

public class dIFFF {

    public int i1_data;
    public float f1_data;
    public float f2_data;
    public float f3_data;
}
