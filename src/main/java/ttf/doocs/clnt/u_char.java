/* One unsigned byte of a control-system structure. */
package ttf.doocs.clnt;

public class u_char {

    public byte value;
}
