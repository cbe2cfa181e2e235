/* A text as bytes. */
package ttf.doocs.clnt;

public class dTEXT {

    public byte[] d_text_array;
}
