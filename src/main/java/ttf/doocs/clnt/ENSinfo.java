/* What the name service knows about an address; protocol is the server's protocol number. */
package ttf.doocs.clnt;

public class ENSinfo {

    public int protocol;
}
