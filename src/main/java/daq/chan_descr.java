/*
 * Describes one data-acquisition channel: its stream, bitmask of event types, data type, database
 * key, names, units, and optional lists of bit and dimension descriptions. A description can be
 * printed for inspection, filled in from another description of the same property through extend,
 * and serialised as a nested element through toXML using tag names from TTF2_CHAN_DESCR_TAGS. Both
 * print and toXML use nbits and ndims to decide whether to output the lists at all, and then walk
 * the actual vectors. extend keeps nbits and ndims equal to the vector sizes.
 */
package daq;

import java.util.Vector;

public class chan_descr implements RunCtlTags {
    public int stream = 0;
    public int ev_type = 0;
    public int count = 0;
    public int dtype = 0;
    /**
     * -1 marks an unset key, and extend treats any value of 0 or below as unset.
     */
    public int db_key = -1;
    /**
     * Strings start empty rather than null. extend treats both an empty string and "Not set" as a
     * blank to be filled.
     */
    public String prop_name = new String("");
    public String daq_name = new String("");
    public String prop_desc = new String("");
    public String units = new String("");
    public int max_size = 0;
    public int nbits = 0;
    /**
     * nbits is meant to equal bits.size(). print reports an error when nbits is zero but the
     * vector has entries.
     */
    public Vector<bit_descr> bits = new Vector<bit_descr>();
    public int ndims = 0;
    public Vector<dim_descr> dims = new Vector<dim_descr>();
    public String sb_name = new String("");
    public boolean set_point = false;
    public String subsystem = new String("");
    public String responsible = new String("");

    public chan_descr() {
    }

    /**
     * Copies field by field, so the bits and dims vectors are shared with the source. Adding or
     * extending entries through one object changes the other as well.
     */
    public chan_descr(chan_descr in) {
        stream = in.stream;
        ev_type = in.ev_type;
        count = in.count;
        dtype = in.dtype;
        db_key = in.db_key;
        prop_name = in.prop_name;
        daq_name = in.daq_name;
        prop_desc = in.prop_desc;
        units = in.units;
        max_size = in.max_size;
        nbits = in.nbits;
        bits = in.bits;
        ndims = in.ndims;
        dims = in.dims;
        sb_name = in.sb_name;
        set_point = in.set_point;
        subsystem = in.subsystem;
        responsible = in.responsible;
    }

    public void print() {
        // A description counts as initialised when either its DAQ name or its property name is
        // non-empty.
        if (daq_name.length() > 0 || prop_name.length() > 0) {
            System.out.println("=======================================================");
            System.out.println(" stream   : " + stream);
            // Each set bit j of ev_type prints the first cell of row j of DaqEvent.event_types_a.
            // For example, ev_type 5 prints rows 0 and 2. The label is printed once, just before
            // the first set bit, so ev_type 0 prints only an empty line.
            int mask = ev_type;
            int events = 0;
            for (int j = 0; j < 32; j++) {
                if ((1 << j & mask) != 0) {
                    if (events == 0) {
                        System.out.print("event types: (" + ev_type + ")");
                        events++;
                    }
                    System.out.print(" " + DaqEvent.event_types_a[j][0]);
                }
            }
            System.out.println("");
            // A negative dtype has its sign bit cleared, and the remaining set bits index
            // sblock_types_a from row 32 upward, for bit positions below 31. For example,
            // 0x80000002 leaves mask 2 and prints row 33.
            mask = dtype;
            events = 0;
            boolean plus = false;
            if (mask < 0) {
                mask &= 0x7fffffff;
                plus = true;
            }
            for (int j = 0; j < 64; j++) {
                // Unlike the event-type label, this label is printed on the first pass whether or
                // not any bit is set, so it also appears for dtype 0.
                if (events == 0) {
                    System.out.print("data type: (" + dtype + ")");
                    events++;
                }
                if ((1L << j & mask) != 0) {
                    if (!plus)
                        System.out.print(" " + DaqEvent.sblock_types_a[j][0]);
                    else {
                        if (j < 31)
                            System.out.print(" " + DaqEvent.sblock_types_a[j + 32][0]);
                    }
                }
            }
            System.out.println("");
            System.out.println("ServerBlock: " + sb_name);
            System.out.println("Subsystem  : " + subsystem);
            System.out.println("Set point  : " + set_point);
            System.out.println("\tcount  :" + count);
            System.out.println("\tdb_key :" + db_key);
            System.out.println("\tprop   :" + prop_name);
            System.out.println("\tname   :" + daq_name);
            System.out.println("\tdesc   :" + prop_desc);
            System.out.println("\tunits  :" + units);
            System.out.println("\tmax_sz :" + max_size);
            // Bit entries print only when nbits is non-zero, but the loop runs over bits.size().
            if (nbits != 0) {
                System.out.println("\t\t# bits :" + nbits);
                for (int jj = 0; jj < bits.size(); jj++) {
                    bit_descr b_ent = bits.elementAt(jj);
                    System.out.println("\t\tbit    : " + b_ent.bit);
                    System.out.println("\t\tname   : " + b_ent.bit_name);
                    System.out.println("\t\tdesc   : " + b_ent.bit_desc);
                }
            } else {
                if (bits != null && bits.size() != 0) {
                    System.out.println("ERROR: bits = 0, but bits.size() > 0");
                }
            }
            // Dimension entries follow the same rule as bits, gated by ndims and iterated over
            // dims.size().
            if (ndims != 0) {
                System.out.println("\t\t# dims : " + ndims);
                for (int jj = 0; jj < dims.size(); jj++) {
                    dim_descr d_ent = dims.elementAt(jj);
                    System.out.println("\t\tid     : " + d_ent.dim);
                    System.out.println("\t\tname   : " + d_ent.dim_name);
                    System.out.println("\t\tdesc   : " + d_ent.dim_desc);
                    System.out.println("\t\tunits  : " + d_ent.units);
                }
            } else {
                if (dims != null && dims.size() != 0) {
                    System.out.println("ERROR: dims = 0, but dims.size() > 0");
                }

            }
        } else
            System.out.println("Description is not initialized");
    }

    /**
     * Fills gaps in this description from another one with the same property name. It returns
     * true, changing nothing, when from is null or the names differ, and false after merging. A
     * field is overwritten only while it still holds its default: zero for ints, 0 or below for
     * db_key and max_size, false for set_point, and empty or "Not set" for strings. For example,
     * stream 0 with from.stream 3 becomes 3, while stream 2 stays 2. prop_name and responsible are
     * never changed.
     */
    public boolean extend(chan_descr from) {
        if (from == null || !prop_name.equals(from.prop_name))
            return true;
        if (stream == 0) stream = from.stream;
        if (ev_type == 0) ev_type = from.ev_type;
        if (count == 0) count = from.count;
        if (dtype == 0) dtype = from.dtype;
        if (db_key <= 0) db_key = from.db_key;

        if (max_size <= 0) max_size = from.max_size;
        if (set_point == false) set_point = from.set_point;
        if ((daq_name.length() == 0 || daq_name.equals("Not set")) && from.daq_name != null)
            daq_name = from.daq_name;
        if ((prop_desc.length() == 0 || prop_desc.equals("Not set")) && from.prop_desc != null)
            prop_desc = from.prop_desc;
        if ((units.length() == 0 || units.equals("Not set")) && from.units != null)
            units = from.units;
        if ((sb_name.length() == 0 || sb_name.equals("Not set")) && from.sb_name != null)
            sb_name = from.sb_name;
        if ((subsystem.length() == 0 || subsystem.equals("Not set")) && from.subsystem != null)
            subsystem = from.subsystem;
        // Bits are matched by bit number. A matching entry is merged through its own extend, and
        // an unmatched incoming entry is appended as the same object, not a copy. For example, own
        // bits {0,2} merged with {2,5} extend bit 2, append bit 5, and set nbits to 3.
        if (from.bits != null) {
            for (int kk = 0; kk < from.bits.size(); kk++) {
                int found = -1;
                // Recreates the vector if it was nulled, so the merge can append to it.
                if (bits == null) bits = new Vector<bit_descr>();
                for (int mm = 0; mm < bits.size(); mm++) {
                    if (bits.get(mm).bit == from.bits.get(kk).bit) {
                        found = mm;
                        bits.get(mm).extend(from.bits.get(kk));
                    }
                }
                if (found < 0) {
                    bits.add(from.bits.get(kk));
                }
            }
            nbits = bits.size();
        }

        // Dimensions merge the same way, matched by dim id, and ndims is then reset to the vector
        // size.
        if (from.dims != null) {
            for (int kk = 0; kk < from.dims.size(); kk++) {
                int found = -1;
                if (dims == null) dims = new Vector<dim_descr>();
                for (int mm = 0; mm < dims.size(); mm++) {
                    if (dims.get(mm).dim == from.dims.get(kk).dim) {
                        found = mm;
                        dims.get(mm).extend(from.dims.get(kk));
                    }
                }
                if (found < 0) {
                    dims.add(from.dims.get(kk));
                }
            }
            ndims = dims.size();
        }
        return false;
    }

    /**
     * Builds the XML text by string concatenation. The outer element uses tag index 1, and child
     * elements follow in a fixed order that is not the tag-index order: stream, ev_type, dtype,
     * db_key, count, sb_name, prop_name, daq_name, set_point, subsystem, units, prop_desc and
     * max_size. Numbers are inserted as their string form, and texts with &, < and > as entities.
     */
    public String toXML() {
        String towrite = new String("<" + TTF2_CHAN_DESCR_TAGS[1] + ">\n");
        // stream
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[3] + ">");
        towrite = towrite.concat("" + stream);
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[3] + ">\n");
        // ev_type
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[2] + ">");
        towrite = towrite.concat("" + ev_type);
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[2] + ">\n");
        // data type
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[17] + ">");
        towrite = towrite.concat("" + dtype);
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[17] + ">\n");
        // db_key
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[21] + ">");
        towrite = towrite.concat("" + db_key);
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[21] + ">\n");
        // data count
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[18] + ">");
        towrite = towrite.concat("" + count);
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[18] + ">\n");
        // server block name
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[16] + ">");
        towrite = towrite.concat(xmlText("" + sb_name));
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[16] + ">\n");
        // prop name
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[4] + ">");
        towrite = towrite.concat(xmlText("" + prop_name));
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[4] + ">\n");
        // daq name
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[5] + ">");
        towrite = towrite.concat(xmlText("" + daq_name));
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[5] + ">\n");
        // is it setpoint ?
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[19] + ">");
        // The boolean is written as 1 or 0 rather than true or false.
        if (set_point) towrite = towrite.concat("1");
        else towrite = towrite.concat("0");
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[19] + ">\n");
        // subsystem name
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[20] + ">");
        // Unlike the other fields, subsystem is passed to concat directly without a "" prefix, so
        // it must be non-null here.
        towrite = towrite.concat(xmlText(subsystem));
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[20] + ">\n");
        // units
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[7] + ">");
        towrite = towrite.concat(xmlText("" + units));
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[7] + ">\n");
        // prop_desc
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[6] + ">");
        towrite = towrite.concat(xmlText("" + prop_desc));
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[6] + ">\n");
        // max_size
        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[8] + ">");
        towrite = towrite.concat("" + max_size);
        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[8] + ">\n");

        // Each bit becomes an element whose opening tag is followed directly by the bit number as
        // text. Name and description child elements come next, then the closing tag. Bit 3, for
        // instance, starts with the index-9 tag, then "3", then a newline.
        if (nbits > 0) {
            for (int mm = 0; mm < bits.size(); mm++) {
                bit_descr bit = bits.get(mm);
                towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[9] + ">" + bit.bit + "\n");
                towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[10] + ">");
                towrite = towrite.concat(xmlText("" + bit.bit_name));
                towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[10] + ">\n");
                towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[11] + ">");
                towrite = towrite.concat(xmlText("" + bit.bit_desc));
                towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[11] + ">\n");
                towrite += new String("</" + TTF2_CHAN_DESCR_TAGS[9] + ">\n");
            }
        }
        // Each dimension is written the same way, with its id as text and then name, units and
        // description children, in that order.
        if (ndims > 0) {
            for (int mm = 0; mm < dims.size(); mm++) {
                dim_descr dim = dims.get(mm);
                towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[12] + ">" + dim.dim + "\n");
                towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[13] + ">");
                towrite = towrite.concat(xmlText("" + dim.dim_name));
                towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[13] + ">\n");
                towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[15] + ">");
                towrite = towrite.concat(xmlText("" + dim.units));
                towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[15] + ">\n");
                towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[14] + ">");
                towrite = towrite.concat(xmlText("" + dim.dim_desc));
                towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[14] + ">\n");
                // Statistic elements are written only when nstats is positive, iterating over
                // stats.size(). Each one holds its id as text, then name, units and description.
                if (dim.nstats > 0) {
                    for (int nn = 0; nn < dim.stats.size(); nn++) {
                        stat_descr stat = dim.stats.get(nn);
                        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[22] + ">" + stat.stat + "\n");
                        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[23] + ">");
                        towrite = towrite.concat(xmlText("" + stat.stat_name));
                        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[23] + ">\n");
                        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[25] + ">");
                        towrite = towrite.concat(xmlText("" + stat.units));
                        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[25] + ">\n");
                        towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[24] + ">");
                        towrite = towrite.concat(xmlText("" + stat.stat_desc));
                        towrite = towrite.concat("</" + TTF2_CHAN_DESCR_TAGS[24] + ">\n");
                        towrite += new String("</" + TTF2_CHAN_DESCR_TAGS[22] + ">\n");
                    }
                }
                towrite += new String("</" + TTF2_CHAN_DESCR_TAGS[12] + ">\n");
            }
        }
        // Closes the outer element. The caller receives the complete element text, ending in a
        // newline.
        towrite += new String("</" + TTF2_CHAN_DESCR_TAGS[1] + ">\n");
        return towrite;
    }

    /** The text with &, < and > written as entities, so that a parse gives it back. */
    private static String xmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
