/* An XML text as bytes. */
package ttf.doocs.clnt;

public class dXML {

    public byte[] d_xml_array;
}
