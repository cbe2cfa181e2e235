/* Four ints. */
package ttf.doocs.clnt;

/**
 * Holds a DATA_IIII (14) value, reached through EqDataUnion.d_iiii.
 */
public class dIIII {

    public int i1_data;
    public int i2_data;
    public int i3_data;
    public int i4_data;
}
