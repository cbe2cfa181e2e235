/*
 * Description of one statistic kept for a dimension of a channel: number, name, text and units.
 */
package daq;

public class stat_descr {
    public int stat;
    public String stat_name = "";
    public String stat_desc = "";
    public String units = "";
}
