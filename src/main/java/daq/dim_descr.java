/*
 * Description of one dimension of a channel's value: number, name, text, units and the statistics
 * kept for it.
 */
package daq;

import java.util.Vector;

public class dim_descr {
    public int dim;
    public String dim_name = "";
    public String dim_desc = "";
    public String units = "";
    public int nstats;
    public Vector<stat_descr> stats = new Vector<stat_descr>();

    /**
     * Fills blank texts from a description of the same dimension and adds the statistics it lacks;
     * true when nothing was done.
     */
    public boolean extend(dim_descr from) {
        if (from == null || from.dim != dim) return true;
        if (dim_name.isEmpty() && from.dim_name != null) dim_name = from.dim_name;
        if (dim_desc.isEmpty() && from.dim_desc != null) dim_desc = from.dim_desc;
        if (units.isEmpty() && from.units != null) units = from.units;
        for (stat_descr s : from.stats) {
            boolean found = false;
            for (stat_descr m : stats) found |= m.stat == s.stat;
            if (!found) stats.add(s);
        }
        nstats = stats.size();
        return false;
    }
}
