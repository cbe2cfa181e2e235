/* One key/value text as bytes. */
package ttf.doocs.clnt;

public class dKEYVAL {

    public byte[] val;
}
