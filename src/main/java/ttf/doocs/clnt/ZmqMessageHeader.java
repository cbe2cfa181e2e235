/* The header frame of a ZMQ message: version, message type, user and group id, address and server. */
package ttf.doocs.clnt;

public class ZmqMessageHeader {

    public short version;
    public short type;
    public int uid;
    public int gid;
    public String address;
    public String server;
}
