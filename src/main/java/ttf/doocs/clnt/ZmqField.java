/* One named field of a ZMQ message frame: its type code, element count and value. */
package ttf.doocs.clnt;

public class ZmqField {

    public String name;
    public int type;
    public int size;
    public Object value;

    public ZmqField(String name, int type, int size, Object value) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.value = value;
    }
}
