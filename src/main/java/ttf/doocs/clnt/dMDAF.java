/* A multi-dimensional float array (up to six dimensions) with a comment. */
package ttf.doocs.clnt;

public class dMDAF {

    public byte[] comment;
    public int dimn;
    public int[] dims;
    public float[] d_farray;
}
