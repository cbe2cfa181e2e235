/* A point in space with a status and a location name. */
package ttf.doocs.clnt;

public class dXYZS {

    public int status;
    public float x, y, z;
    public byte[] loc;
}
