/* A two-dimensional byte array with offsets and an option word. */
package ttf.doocs.clnt;

public class dA_BYTE {

    public int x_dim, y_dim, x_offset, y_offset, option;
    public byte[] d_byte_array;
}
