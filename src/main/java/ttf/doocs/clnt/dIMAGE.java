/* An image: header, time (seconds and microseconds), status, comment and the pixel bytes. */
package ttf.doocs.clnt;

import java.nio.ByteBuffer;

public class dIMAGE {

    public dIMH hdr;
    public time_t sec;
    public time_t usec;
    public int status;
    public int comment_len;
    public byte[] comment;
    public ByteBuffer bbuf;
}
