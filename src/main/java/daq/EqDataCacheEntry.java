/*
 * One named entry of a cache record: the channel name and its data with data and device type.
 */
package daq;

public class EqDataCacheEntry {
    public String name;
    public EqDataDtype data;

    public void print() {
        System.out.print(" name: " + name);
        if (data != null) {
            System.out.print(" dtype: " + data.dtype + " devtype: " + data.devtype);
            if (data.data != null) System.out.print(" " + data.data.get_string());
        }
        System.out.println("");
    }
}
