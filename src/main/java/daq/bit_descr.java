/*
 * Description of one bit of a channel's value: number, name and text.
 */
package daq;

public class bit_descr {
    public int bit;
    public String bit_name = "";
    public String bit_desc = "";

    /** Fills a blank name or text from a description of the same bit; true when nothing was done. */
    public boolean extend(bit_descr from) {
        if (from == null || from.bit != bit) return true;
        if (bit_name.isEmpty() && from.bit_name != null) bit_name = from.bit_name;
        if (bit_desc.isEmpty() && from.bit_desc != null) bit_desc = from.bit_desc;
        return false;
    }
}
