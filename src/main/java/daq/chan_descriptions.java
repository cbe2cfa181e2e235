/*
 * Loads channel descriptions from XML into a Vector of chan_descr records, and prints or writes
 * them back out as text or XML. parse_chan_descr takes either a file path or XML text from
 * input_str and runs a SAX parse with this object as the handler. During the parse, startElement,
 * characters and endElement share several pieces of state: the current channel, dim, bit and stat
 * records, the accumulated Content text, and one flag per tag. A finished channel is appended to
 * chans when its element closes. The print, write and lookup methods only read chans, so a parse
 * (or the Vector constructor) must come first.
 */
package daq;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class is its own SAX handler. The parse callbacks write straight into the fields below, so
 * one instance must not run two parses at once, and each parse replaces the previous chans.
 */
public class chan_descriptions extends DefaultHandler implements RunCtlTags
{
    /**
     * Parsed channel records, in document order. The field is set to null at the start of every
     * parse and recreated when the root element opens, so it stays null if the input never opens a
     * root element.
     */
    public Vector<chan_descr> chans;

    /**
     * Result code of the last parse_chan_descr run: 0, -1 for a SAX error, or -2 for an I/O error
     * during the parse itself.
     */
    private int error;
    /**
     * Records being filled during a parse. chan is the open channel, and dims, bits and stats
     * point at the most recently created dim, bit and stat entries that later name, desc and units
     * elements write into.
     */
    private chan_descr chan;
    private dim_descr dims;
    private bit_descr bits;
    private stat_descr stats;
    /**
     * One flag per recognised element. A flag is set in startElement when its tag opens and
     * cleared once its text has been stored. rootf and chanf record being inside the root element
     * and inside a channel element.
     */
    boolean rootf, chanf, stream, ev_type, count, dtype, prop_name, daq_name, prop_desc, units, max_size, bit, bit_name, bit_desc,
      dim, dim_name, dim_desc, dim_units, stat, stat_name, stat_desc, stat_units, sb_name, set_point, db_key, subsys;
    /**
     * Text collected by characters since the last start tag. It is cleared in startElement and
     * read in endElement or, for dim, bit and stat numbers, at the next start tag.
     */
    private String Content;
    /**
     * Status of the last get_int or get_float call: 0 on success, -1 when the text was not a
     * number. Callers test it because -1 is also a value a successful parse can return.
     */
    private int conv_error = 0;
    /**
     * Holds either a file path or the XML text itself; parse_chan_descr tells them apart by
     * whether a '<' character occurs anywhere in it.
     */
    private String input_str = null;
    /**
     * Four candidate locations of the master description file, one per TTF2_ROOT_DIR entry, all
     * sharing the same relative path under adm.
     */
    public static final String[] MASTER_DESCRIPTIONS_FILE_NAME = { 
        TTF2_ROOT_DIR[0] + "adm/ttf2_daq_channel_descriptions.xml",
        TTF2_ROOT_DIR[1] + "adm/ttf2_daq_channel_descriptions.xml",
        TTF2_ROOT_DIR[2] + "adm/ttf2_daq_channel_descriptions.xml",
        TTF2_ROOT_DIR[3] + "adm/ttf2_daq_channel_descriptions.xml"
    };

//------------------------------------------------------------------------------------------------

    public chan_descriptions(String input)
    {
        // Only stores the input; nothing is parsed until parse_chan_descr() is called.
        this.input_str = input;
    }

//------------------------------------------------------------------------------------------------
    
    public chan_descriptions(Vector<chan_descr> inchans)
    {
        // Wraps the given Vector without copying it. Later changes made through this object, such
        // as EventTypeToNumber, alter the caller's records.
        this.chans = inchans;
    }

//------------------------------------------------------------------------------------------------

    public int parse_chan_descr(String input)
    {
        // Replaces any previously stored input, so the result reflects only this string.
        this.input_str = input;
        return parse_chan_descr();
    }

//------------------------------------------------------------------------------------------------

    public int read_from_file(File file)
    {
        // A null file returns -1 at once, the same code a SAX parse error gives.
        if (file == null)
            return -1;

        // The absolute path is passed through input_str and goes down the file branch of
        // parse_chan_descr as long as it contains no '<'.
        this.input_str = file.getAbsolutePath();
        return parse_chan_descr();
    }

//-----------------------------------------------------------------------------------------------------------------

    public void EventTypeToNumber()
    {
        // Converts each channel's ev_type from a bit mask to the index of its highest set bit, in
        // place. Calling it a second time would treat the index as a mask and convert it again.
        if (this.chans != null && this.chans.size() > 0)
        {
            for (int i = 0; i < this.chans.size(); i++)
            {
                chan_descr ent = this.chans.elementAt(i);
                int mask = ent.ev_type;
                int events = 0, j;

                // The empty loop stops at the first shift that leaves zero, so j ends one past the
                // highest set bit. Example: mask 10 (binary 1010) shifts to 5, 2, 1, then 0 at j =
                // 4, giving ev_type 3. A mask of 0 gives -1. A negative mask never shifts to zero
                // because the shift keeps the sign, so j reaches 32 and the result is 31.
                for (j = 0; j < 32 && (mask>>j) != 0; j++); // get bit number of the last "1" in the mask
                ent.ev_type = (j-1);
            }
        }
    }

//-----------------------------------------------------------------------------------------------------------------

    public void DataTypeToNumber()
    {
        // Applies the same highest-set-bit conversion as EventTypeToNumber to dtype, and prints
        // one line per channel to standard output with the old mask and the new index.
        if (this.chans != null && this.chans.size() > 0)
        {
            for (int i = 0; i < this.chans.size(); i++)
            {
                chan_descr ent = this.chans.elementAt(i);
                int mask = ent.dtype;
                int events = 0, j;
                // Example: dtype 4 (binary 100) shifts to 2, 1, then 0 at j = 3 and becomes 2;
                // dtype 1 becomes 0; dtype 0 becomes -1.
                for (j = 0; j < 32 && (mask>>j) != 0; j++); // get bit number of the last "1" in the mask
                ent.dtype = (j-1);
                System.out.println(ent.daq_name+" EvType: old:"+mask+" new: "+ent.dtype);
            }
        }
    }

//-----------------------------------------------------------------------------------------------------------------

    public void print(int which) // if which < 0 : prints out all entries
    {                            // else           : prints out entry # which
        chan_descr ent;
        // first and last bound a half-open range. which = 2 covers index 2 only (last becomes 3),
        // while a negative which covers 0 to size - 1. A non-negative which must be below
        // chans.size(), since elementAt throws beyond that.
        int first = which, last = which;

        if (which < 0)
        {
            first = 0;
        }

        if (this.chans != null && this.chans.size() > 0)
        {
            if (which < 0)
            {
                last = this.chans.size();
            }
            else
            {
                last++;
            }

            for (int i = first; i < last; i++)
            {
                ent = this.chans.elementAt(i);
                System.out.println("--------------[" + i + "]-----------------");
                System.out.println(" stream   : " + ent.stream);
                // Each set bit j of ev_type is shown as the first column of row j of
                // event_types_a. ev_type must therefore still be a mask here, not the index
                // EventTypeToNumber produces.
                int mask = ent.ev_type;
                int events = 0;
                for (int j = 0; j < 32; j++)
                {
                    if (((mask >> j) & 1) != 0) // bit #j is set
                    {
                        if (events == 0)
                            System.out.print("event types: (" + ent.ev_type + ")");

                        System.out.print(" " + event_types_a[j][0]);
                        events++;
                    }
                }
                System.out.println("");
                events = 0;
                if (events == 0)
                    System.out.print("data type: (" + ent.dtype + ")");

                // The data type is shown as the block name EventUtil derives from the dtype mask,
                // so dtype must also still be a mask.
                System.out.print(" " + EventUtil.block_name_from_mask(ent.dtype,null,0));

                System.out.println("");

                System.out.println("\tServer Block :" + ent.sb_name);
                System.out.println("\tSubsystem    :" + ent.subsystem);
                System.out.println("\tSet point    :" + ent.set_point);
                System.out.println("\tResponsible  :" + ent.responsible);
                System.out.println("\tdb_key :" + ent.db_key);
                System.out.println("\tcount  :" + ent.count);
                System.out.println("\tprop   :" + ent.prop_name);
                System.out.println("\tname   :" + ent.daq_name);
                System.out.println("\tdesc   :" + ent.prop_desc);
                System.out.println("\tunits  :" + ent.units);
                System.out.println("\tmax_sz :" + ent.max_size);

                // nbits counts the bit entries added during parsing. A non-empty bits list with
                // nbits 0 means the two are out of step, and this is reported instead of printed.
                if (ent.nbits != 0)  // print bit info
                {
                    System.out.println("\t\t# bits :" + ent.nbits);
                    for (int jj = 0; jj < ent.bits.size(); jj++)
                    {
                        bit_descr b_ent = ent.bits.elementAt(jj);

                        System.out.println("\t\tbit    : " + b_ent.bit);
                        System.out.println("\t\tname   : " + b_ent.bit_name);
                        System.out.println("\t\tdesc   : " + b_ent.bit_desc);
                    }
                }
                else if (ent.bits != null && ent.bits.size() != 0)
                {
                    System.out.println("ERROR: bits = 0, but bits.size() > 0");
                }

                // ndims and nstats are raised together with the dims and stats lists in
                // startElement. Once a count is non-zero, the list sizes drive the loops.
                if (ent.ndims != 0) // print dim info
                {
                    System.out.println("\t\t# dims : " + ent.ndims);
                    for (int jj = 0; jj < ent.dims.size(); jj++)
                    {
                        dim_descr d_ent = ent.dims.elementAt(jj);

                        System.out.println("\t\tid     : " + d_ent.dim);
                        System.out.println("\t\tname   : " + d_ent.dim_name);
                        System.out.println("\t\tdesc   : " + d_ent.dim_desc);
                        System.out.println("\t\tunits  : " + d_ent.units);

                        // Statistics belong to a dim, not to the channel, so they are listed under
                        // the dim they were parsed into.
                        if (d_ent.nstats > 0)  // print statistics info
                        {
                            System.out.println("\t\t# statistics values : " + d_ent.nstats);
                            if (d_ent.stats != null && d_ent.stats.size() > 0)
                            {
                                for (int kk = 0; kk < d_ent.stats.size(); kk++)
                                {
                                    stat_descr stat = d_ent.stats.get(kk);

                                    System.out.println("\t\t#     : " + stat.stat);
                                    System.out.println("\t\tname   : " + stat.stat_name);
                                    System.out.println("\t\tdesc   : " + stat.stat_desc);
                                    System.out.println("\t\tunits  : " + stat.units);
                                }
                            }
                            else if (d_ent.stats != null && d_ent.stats.size() != 0)
                            {
                                System.out.println("ERROR: stats == 0, but stat.size() > 0");
                            }
                        }
                    }
                }
                else if (ent.dims != null && ent.dims.size() != 0)
                {
                    System.out.println("ERROR: ndims == 0, but dims.size() > 0");
                }
            }
        }
        else
        {
            // Reached both when chans is null, meaning no root element was parsed, and when it is
            // empty.
            System.out.println("No descriptions found");
        }
    }

//------------------------------------------------------------------------------------------------

    public String write_to_xmlstring(int which) // if which < 0 : write out all entries
    {                                    // else           : write out entry # which
        chan_descr ent;
        // Remains null when there are no channels; write_to_xmlfile relies on that null to write a
        // placeholder line instead.
        String towrite=null;
        int first = which, last = which;

        if (which < 0)
        {
            first = 0;
        }

        if (this.chans != null && this.chans.size() > 0)
        {
            if (which < 0)
            {
                // Uses the same range rule as print: a negative which writes every entry,
                // otherwise only entry which, and it must be below chans.size().
                last = this.chans.size();
            }
            else
            {
                last++;
            }

            // ---------------- write header -----------------
            towrite = new String("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n");
            // TTF2_CHAN_DESCR_TAGS[0] is the same root tag startElement looks for, so the output
            // can be fed back to parse_chan_descr.
            towrite += new String("<" + TTF2_CHAN_DESCR_TAGS[0] + ">\n");
            Date today = new Date();
            SimpleDateFormat sdfD = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm:ss");
            String dateD = sdfD.format(today);
            String dateT = sdfT.format(today);
            // The isodate element joins the local date and time with a T, in the form
            // yyyy-MM-ddTHH:mm:ss, taken when the string is built.
            towrite += new String("<isodate>" + dateD + "T" + dateT + "</isodate>\n");


            // ---------------- write data -----------------
            for (int i = first; i < last; i++)
            {
                ent = this.chans.elementAt(i);
                // Each entry's own toXML supplies its element text; entries are concatenated in
                // chans order.
                towrite += ent.toXML();
            }

            towrite += new String("</" + TTF2_CHAN_DESCR_TAGS[0] + ">\n");
        }

        return towrite;
    }

//------------------------------------------------------------------------------------------------

    public void write_to_xmlfile(BufferedWriter writer, int which) // if which < 0 : write out all entries
    {                                    // else           : write out entry # which
        // Builds the whole document in memory first, then hands it to the writer in a single call.
        String towrite=write_to_xmlstring(which);
        if (towrite != null)
        {
            try
            {
                writer.write(towrite);
            }
            catch (IOException e)
            {
                // Write failures are only reported on standard error and not rethrown, so the
                // caller cannot tell from the return that nothing was written.
                System.err.println("Failed to write channel list");
            }
        }
        else
        {
            try
            {
                towrite = new String("No descriptions found\n");
                writer.write(towrite);
            }
            catch (IOException e)
            {
                System.err.println("Failed to write channel list (NO CANNELS FOUND)");
            }
        }
    }
//------------------------------------------------------------------------------------------------

    public void write_to_file(BufferedWriter writer, int which, boolean how) // if which < 0 : write out all entries
    {                                    // else           : write out entry # which
        // how = true writes the full form with streams, event types, data type, count and max
        // size. how = false writes only the index, property, channel name, description, units, and
        // bit and dim details.
        chan_descr ent;
        String towrite;
        int first = which, last = which;

        if (which < 0)
        {
            first = 0;
        }

        // The range rule matches print: a negative which lists all entries, otherwise entry which
        // alone.
        if (this.chans != null && this.chans.size() > 0)
        {
            if (which < 0)
            {
                last = this.chans.size();
            }
            else
            {
                last++;
            }

            try
            {
                for (int i = first; i < last; i++)
                {
                    ent = this.chans.elementAt(i);
                    // In the short form the index bracket has no newline, so the first
                    // tab-indented line follows it on the same line.
                    if(how == true)
                        towrite = new String("[" + i + "]\n");
                    else
                        towrite = new String("[" + i + "]");

                    writer.write(towrite);

                    // Streams are listed as bit positions. Example: stream 5 (binary 101) is
                    // written as " streams: (101)", then "->" and " 0 2" on the next line.
                    int mask = ent.stream;
                    // events counts the set bits seen so far, so the heading is written only
                    // before the first one.
                    int events = 0;
                    for (int j = 0; j < 32; j++)
                    {
                        if (((mask >> j) & 1) != 0) // bit #j is set
                        {
                            if (events == 0 && how)
                            {
                                towrite = new String(" streams: (" + Integer.toBinaryString(ent.stream) + ")\n->");
                                writer.write(towrite);
                            }
                            if(how)
                            {
                                towrite = new String(" " + j);
                                writer.write(towrite);
                            }
                            events++;
                        }
                    }
                    
                    if(how)
                        writer.write("\n");

                    events = 0;
                    // The same bit walk is repeated for ev_type, this time writing names from
                    // event_types_a instead of positions. ev_type must still be a mask.
                    mask = ent.ev_type;
                    for (int j = 0; j < 32; j++)
                    {
                        if (((mask >> j) & 1) != 0) // bit #j is set
                        {
                            if (events == 0 && how)
                            {
                                towrite = new String(" event types: (" + Integer.toBinaryString(ent.ev_type) + ")\n->");
                                writer.write(towrite);
                            }
                            if(how)
                            {
                                towrite = new String(" " + event_types_a[j][0]);
                                writer.write(towrite);
                            }
                            events++;
                        }
                    }
                    if(how)
                        writer.write("\n");

                    if (how)
                    {
                        towrite = new String(" data type: (" + Integer.toBinaryString(ent.dtype) + ")\n->");
                        writer.write(towrite);
                    }
                    if(how)
                    {
                        towrite = new String(" " + EventUtil.block_name_from_mask(ent.dtype,null,0) + "\n");
                        writer.write(towrite);
                    }
                    if(how)
                        writer.write("\n");

                    if(how)
                    {
                        towrite = new String("\tcount       :" + ent.count + "\n");
                        writer.write(towrite);
                    }
                    // These four lines are written in both forms, each ending in its own newline.
                    towrite = new String("\tDOOCS prop :" + ent.prop_name + "\n");
                    writer.write(towrite);
                    towrite = new String("\tDAQ channel:" + ent.daq_name + "\n");
                    writer.write(towrite);
                    towrite = new String("\tdesc       :" + ent.prop_desc + "\n");
                    writer.write(towrite);
                    towrite = new String("\tunits      :" + ent.units + "\n");
                    writer.write(towrite);

                    if(how)
                    {
                        towrite = new String("\tmax_sz     :" + ent.max_size + "\n");
                        writer.write(towrite);
                    }

                    // As in print, nbits decides whether bit details are written, and a mismatch
                    // with the list size is written as an error line instead.
                    if (ent.nbits != 0)  // print bit info
                    {
                        towrite = new String("\t\t# bits :" + ent.nbits + "\n");
                        writer.write(towrite);

                        for (int jj = 0; jj < ent.bits.size(); jj++)
                        {
                            bit_descr b_ent = ent.bits.elementAt(jj);

                            towrite = new String("\t\tbit    : " + b_ent.bit + "\n");
                            writer.write(towrite);
                            towrite = new String("\t\tname   : " + b_ent.bit_name + "\n");
                            writer.write(towrite);
                            towrite = new String("\t\tdesc   : " + b_ent.bit_desc + "\n");
                            writer.write(towrite);
                        }
                    }
                    else if (ent.bits != null && ent.bits.size() != 0)
                    {
                        towrite = new String("ERROR: bits = 0, but bits.size() > 0\n");
                        writer.write(towrite);
                    }

                    // dims are written with their id, name, description and units, then any
                    // statistics entries parsed under that dim.
                    if (ent.ndims != 0) // print dim info
                    {
                        towrite = new String("\t\t# dims : " + ent.ndims + "\n");
                        writer.write(towrite);

                        for (int jj = 0; jj < ent.dims.size(); jj++)
                        {
                            dim_descr d_ent = ent.dims.elementAt(jj);

                            towrite = new String("\t\tid     : " + d_ent.dim + "\n");
                            writer.write(towrite);
                            towrite = new String("\t\tname   : " + d_ent.dim_name + "\n");
                            writer.write(towrite);
                            towrite = new String("\t\tdesc   : " + d_ent.dim_desc + "\n");
                            writer.write(towrite);
                            towrite = new String("\t\tunits  : " + d_ent.units + "\n");
                            writer.write(towrite);

                            if (d_ent.nstats > 0)  // print statistics info
                            {
                                towrite = new String("\t\t# statistics values : " + d_ent.nstats + "\n");
                                writer.write(towrite);
                                if (d_ent.stats != null && d_ent.stats.size() > 0)
                                {
                                    for (int kk = 0; kk < d_ent.stats.size(); kk++)
                                    {
                                        stat_descr stat = d_ent.stats.get(kk);

                                        towrite = new String("\t\t#     : " + stat.stat + "\n");
                                        writer.write(towrite);
                                        towrite = new String("\t\tname   : " + stat.stat_name + "\n");
                                        writer.write(towrite);
                                        towrite = new String("\t\tdesc   : " + stat.stat_desc + "\n");
                                        writer.write(towrite);
                                        towrite = new String("\t\tunits  : " + stat.units + "\n");
                                        writer.write(towrite);
                                    }
                                }
                                else if (d_ent.stats != null && d_ent.stats.size() != 0)
                                {
                                    towrite = new String("ERROR: stats == 0, but stat.size() > 0\n");
                                    writer.write(towrite);
                                }
                            }
                        }
                    }
                    else if (ent.dims != null && ent.dims.size() != 0)
                    {
                        towrite = new String("ERROR: dims = 0, but dims.size() > 0\n");
                        writer.write(towrite);
                    }
                }
            }
            catch (IOException e)
            {
                // An I/O error stops the listing at the failing entry; whatever was already
                // written stays in the writer.
                System.err.println("Failed to write channel list");
            }
        }
        else
        {
            try
            {
                towrite = new String("No descriptions found\n");
                writer.write(towrite);
            }
           catch (IOException e)
           {
                System.err.println("Failed to write channel list (NO CANNELS FOUND)");
           }
        }
    }
//-----------------------------------------------------------------------------------------------------------------

    public void startDocument() throws SAXException
    {
        // Clearing chans means callers see null rather than the previous parse's data if the new
        // document never opens its root element.
        this.chans = null;
        chan = null;
        dims = null;
        bits = null;
    }

//-----------------------------------------------------------------------------------------------------------------

    public void endDocument() throws SAXException
    {
        // With chanf false, endElement stores no text until a new channel element opens.
        rootf = true;
        chanf = false;
    }

//-----------------------------------------------------------------------------------------------------------------

    public void startElement(String sURI, String sLocalName, String sQualifName, Attributes attAttributes) throws SAXException
    {
        int i_data;

        // The root element starts a fresh chans Vector. It must open before any channel, since
        // channel elements are only recognised while rootf is set.
        if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[0]))
        {
            rootf = true;
            chanf = false;
            chans = new Vector<chan_descr>();
            chan = null;
            return;
        }
        else if (rootf && sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[1]))
        {
            chanf = true;
            // A channel element starts a new record with defaults: numbers 0, strings null, no
            // bits or dims, set_point false and db_key -1. Fields whose element is missing or not
            // numeric keep these values.
            chan = new chan_descr();
            chan.stream = 0;
            chan.ev_type = 0;
            chan.count = 0;
            chan.dtype = 0;
            chan.prop_name = null;
            chan.daq_name = null;
            chan.prop_desc = null;
            chan.units = null;
            chan.max_size = 0;
            chan.nbits = 0;
            chan.bits = null;
            chan.ndims = 0;
            chan.dims = null;
            chan.sb_name = null;
            chan.set_point = false;
            chan.db_key = -1;
            chan.subsystem = null;

            // All tag flags are cleared so that a flag left set in the previous channel cannot
            // store text into this one.
            stream = ev_type = count = dtype = prop_name = daq_name = prop_desc = units = dim_units=
                    max_size = bit = bit_name = bit_desc = dim = dim_name = dim_desc = dim_units = 
                    stat = stat_name = stat_desc = stat_units = 
                    sb_name = set_point = db_key = subsys = false;
            return;
        }

        // A dim element's number is not read at its end tag but when the next element starts, with
        // Content still holding the text collected since the dim tag opened. Creating the
        // dim_descr here, before its name, desc and units children arrive, gives endElement a
        // record to store them in. The entry is appended and counted even when the number fails to
        // parse; only its dim field is then left unset by this code.
        if (dim)
        {
            if(chan.dims == null)
            {
               chan.dims = new Vector<dim_descr>();
            }
            dims = new dim_descr();
            chan.dims.add(dims);
            chan.ndims++;

            i_data = get_int(Content);
            if (conv_error == 0)
                dims.dim = i_data;

            dim = false;
        }
        // Bit entries follow the same deferred pattern as dims. Each one is created at the next
        // start tag, appended to chan.bits, counted in nbits, and given its number from the
        // collected text when that text parses.
        if (bit)
        {
            if(chan.bits == null)
            {
               chan.bits = new Vector<bit_descr>();
            }
            bits = new bit_descr();
            chan.bits.add(bits);
            chan.nbits++;

            i_data = get_int(Content);
            if (conv_error == 0)
                bits.bit = i_data;

            bit = false;
        }
        // A stat entry is attached to the most recent dim of the parse. If no dim has been created
        // yet, the stat number is dropped and no entry is made.
        if (stat)
        {
            if(dims != null)
            {
                if(dims.stats == null)
                {
                   dims.stats = new Vector<stat_descr>();
                }
                stats = new stat_descr();
                dims.stats.add(stats);
                dims.nstats++;

                i_data = get_int(Content);
                if (conv_error == 0)
                    stats.stat = i_data;
            }

            stat = false;
        }
        // Clearing Content must come after the three deferred blocks above, which still read the
        // previous element's text.
        Content = new String(); // clear Content

        // Tag names are matched case-insensitively and only inside a channel. Unrecognised tags
        // set no flag, and their text is ignored.
        if (rootf && chanf)
        {            
            if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[2]))
                ev_type = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[3]))
                stream = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[18]))
                count = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[17]))
                dtype = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[4]))
                prop_name = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[5]))
                daq_name = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[6]))
                prop_desc = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[7]))
                units = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[8]))
                max_size = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[9])) // bit
                bit = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[10])) // bit_name
                bit_name = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[11])) // bit_desc
                bit_desc = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[12])) // dim
                dim = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[13])) // dim_name
                dim_name = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[14])) // dim_desc
                dim_desc = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[15])) // dim_units
                dim_units = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[16])) 
                sb_name = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[19])) 
                set_point = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[21])) 
                db_key = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[20])) 
                subsys = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[22])) //stat
                stat = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[23])) //stat_name
                stat_name = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[24])) //stat_desc
                stat_desc = true;
            else if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[25])) //stat_units
                stat_units = true;
        }
    }

//-----------------------------------------------------------------------------------------------------------------

    public void endElement(String sURI, String sSimpleName, String sQualifName) throws SAXException
    {
        int i_data;

        if (rootf && chanf)
        {
            // Empty or whitespace-only text becomes "Not set". String fields store it as is, and
            // get_int rejects it, so numeric fields keep their defaults. Example: an empty count
            // element leaves chan.count at 0.
            if (Content.trim().equals("")) // empty contents was given => replace it with a placeholder
                Content = new String("Not set");


            // Numeric fields are overwritten only when get_int succeeds. Text such as "abc" leaves
            // the value set at channel start.
            if (ev_type)
            {
                i_data = get_int(Content);
                if (conv_error == 0)
                    chan.ev_type = i_data;

                ev_type = false;
            }
            if (stream)
            {
                i_data = get_int(Content);
                if (conv_error == 0)
                    chan.stream = i_data;

                stream = false;
            }
            if (count)
            {
                i_data = get_int(Content);
                if (conv_error == 0)
                    chan.count = i_data;

                count = false;
            }
            if (dtype)
            {
                i_data = get_int(Content);
                if (conv_error == 0)
                    chan.dtype = i_data;

                dtype = false;
            }
            if (prop_name)
            {
                chan.prop_name = new String(Content);
                prop_name = false;
            }
            if (daq_name)
            {
                chan.daq_name = new String(Content);
                daq_name = false;
            }
            if (prop_desc)
            {
                chan.prop_desc = new String(Content);
                prop_desc = false;
            }
            if (units)
            {
                chan.units = new String(Content);
                units = false;
            }
            if (max_size)
            {
                i_data = get_int(Content);
                if (conv_error == 0)
                    chan.max_size = i_data;

                max_size = false;
            }
            // Names, descriptions and units go to the latest bit, dim or stat entry created by
            // startElement. When no such entry exists, the flag stays set and the text is not
            // stored.
            if (bits != null && bit_name)
            {
                bits.bit_name = new String(Content);
                bit_name = false;
            }
            if (bits != null && bit_desc)
            {
                bits.bit_desc = new String(Content);
                bit_desc = false;
            }
            if (dims != null && dim_name)
            {
                dims.dim_name = new String(Content);
                dim_name = false;
            }
            if (dims != null && dim_desc)
            {
                dims.dim_desc = new String(Content);
                dim_desc = false;
            }
            if (dims != null && dim_units)
            {
                dims.units = new String(Content);
                dim_units = false;
            }
            if (dims != null && stats != null && dims.stats != null && stat_name)
            {
                stats.stat_name = new String(Content);
                stat_name = false;
            }
            if (dims != null && stats != null && stat_desc)
            {
                stats.stat_desc = new String(Content);
                stat_desc = false;
            }
            if (dims != null && stats != null && stat_units)
            {
                stats.units = new String(Content);
                stat_units = false;
            }
            if (sb_name)
            {
                chan.sb_name = new String(Content);
                sb_name = false;
            }
            // Any positive integer marks the channel as a set point. Zero, negatives or
            // non-numeric text leave it false.
            if (set_point)
            {
                i_data = get_int(Content);
                if (conv_error == 0 && i_data > 0)
                   chan.set_point = true;
                set_point = false;
            }
            if (db_key)
            {
                // db_key keeps -1 from channel start unless the text parses as an integer.
                i_data = get_int(Content);
                if (conv_error == 0)
                    chan.db_key = i_data;
                db_key = false;
            }
            if (subsys)
            {
                chan.subsystem = new String(Content);
                subsys = false;
            }
            
            // The channel is appended only when its own end tag closes and chans exists, that is,
            // after the root element has opened. Clearing chan and chanf afterwards stops later
            // text from reaching it.
            if (sQualifName.equalsIgnoreCase(TTF2_CHAN_DESCR_TAGS[1]) && chan != null && chans != null)
            {
                chans.add(chan); // finish reading the entry => add it to chans
                chan = null;
                chanf = false;
            }
        }
    }

//-----------------------------------------------------------------------------------------------------------------


    public void characters(char[] text, int start, int length)
    {
        // SAX may deliver one element's text over several calls, so the pieces are appended rather
        // than assigned.
        Content += new String(text, start, length);
    }

//-----------------------------------------------------------------------------------------------------------------

    public int get_int(String dt)
    {
        conv_error = 0;
        // For text ending in a newline, everything from the first newline on is dropped: "12\n"
        // and "12\n  \n" both parse as 12.
        if (dt.endsWith("\n"))
        {
            dt = dt.substring(0, dt.indexOf("\n"));
        }
        else if (dt.startsWith("\n"))
        {
            dt = dt.substring(dt.indexOf("\n") + 1);
        }

        try
        {
            // Other leading or trailing whitespace, such as "12 ", makes Integer.valueOf throw,
            // which yields -1 with conv_error -1.
            Integer out = Integer.valueOf(dt).intValue();
            return out;
        }
        catch (NumberFormatException e)
        {
            conv_error = -1;
            return -1;
        }
    }

//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public float get_float(String dt)
    {
        // Follows the same contract as get_int: returns -1.0f and sets conv_error to -1 on
        // non-numeric text. Callers must check conv_error, since -1.0 can be a real value.
        conv_error = 0;
       
        try
        {
            Float out = Float.valueOf(dt).floatValue();
            return out;
        }
        catch (NumberFormatException e)
        {
            conv_error = -1;
            return -1.0f;
        }
    }

//-----------------------------------------------------------------------------------------------------------------

    // returns: 0 - all fine
    //         -1 - error during parsing <xml_string> file
    //         -2 - IO error while reading from <xml_string>
    //         -3 - no input string was given
    //         -4 cannot perform I/O operations on the file
    //         -5 file does not exist or you don't have enough privileges to read it 
    //         -6 cannot close the file
    public int parse_chan_descr()
    {
        // error is reset first so a previous failure does not leak into this result. The early
        // returns below report their own codes without setting it.
        error = 0;
        if (this.input_str == null)
            return -3;

        String xml = null;
        // Input with no '<' is taken as a path and read whole into memory; anything else is
        // treated as the document itself.
        if(this.input_str.indexOf("<") == -1)  // this must be a file name
        {
            System.out.println("Reading file: " + this.input_str);
            File file = new File(this.input_str);
            if (!file.exists() || !file.canRead())
            {
                return -5;
            }
            BufferedReader reader = null;
            try
            {
               reader = new BufferedReader(new FileReader(file));
               StringBuffer sb = new StringBuffer();
               // Characters are read in 512-char chunks and appended until read returns -1 at end
               // of file.
               char[] cBuf = new char[512];
               try
               {
                   int i=0;
                   while( (i=reader.read(cBuf)) > -1)
                   {
                       sb.append(cBuf,0,i);
                   }
               }
               catch (IOException e)
               {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e2)
                    {
                    }
                    return -4;
               }
               xml = new String(sb.toString());
            }
            catch (FileNotFoundException ex)
            {
                return -5;
            }

            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    return -6;
                }
            }
        }
        else // this should be the xml itself
        {
            xml = new String(this.input_str);
        }

        // Both branches above assign xml or return, so this check only guards the later parse
        // against a null string.
        if(xml == null)
        {
            return -3;
        }

        SAXParser parser;
        try
        {
            SAXParserFactory spfactory = SAXParserFactory.newInstance();
            // do not resolve external entities
            spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser = spfactory.newSAXParser();
        }
        catch (Exception e)
        {
            System.err.println("error: Unable to instantiate parser ");
            error = -1;
            return error;
        }

        String intxml;
        // lastIndexOf(0) looks for the NUL character. Text from the last NUL onward is dropped, so
        // a buffer padded after the closing tag still parses. Without a NUL, the whole text is
        // used.
        if (xml.lastIndexOf(0) != -1) // cut off at the last NUL character
        {
            intxml = xml.substring(0, xml.lastIndexOf(0));
        }
        else
        {
            intxml = xml;
        }


        StringReader strReader = new StringReader(intxml);

        try
        {
            // Passing this object as the handler routes every callback into its fields, so chans
            // holds the result once parse returns. A SAX error part-way through may leave chans
            // partly filled.
            parser.parse(new InputSource(strReader), this);  // parsing itself
        }
        catch (SAXException e)
        {
            this.error = -1;
        }
        catch (java.io.IOException e)
        {
            this.error = -2;
        }

        // Returns 0 only when the parse finished without a SAX or I/O exception.
        return this.error;
    }

//-----------------------------------------------------------------------------------------------------------------

    public chan_descr FindChannel(String ch) // finds the channel with the name 'ch' and return it. 
    {                                        // if channel was not found returns null if something went wrong returns null too
        // Performs a linear scan in chans order and returns the first channel whose daq_name
        // equals ch exactly and case-sensitively. A later channel with the same name is never
        // found.
        chan_descr out=null;

        if(chans != null)
        {
            for(int i=0; i<chans.size(); i++)
            {
                if(chans.elementAt(i).daq_name != null && chans.elementAt(i).daq_name.equals(ch))
                {
                    out = chans.elementAt(i);
                    return out;
                }
            }
            return out; // return null there was no channel with this name
        }
        return out; // return null if chans==null
    }

//-----------------------------------------------------------------------------------------------------------------

    // copies selected (in list) channel descriptions. Returns a Vector of the copied descriptions.
    public Vector<chan_descr> GetDescriptionsForList(Vector<String> list)
    {
        // Names that are not found are skipped silently. The output follows the order of list, so
        // a repeated name yields repeated copies.
        Vector<chan_descr> out = new Vector<chan_descr>();
        if(list != null && list.size() > 0)
        {
             for(int i=0; i<list.size();i++)
             {
                 chan_descr entry = this.FindChannel(list.get(i));
                 // Each match is added as a new chan_descr built by its copy constructor, not as
                 // the stored record itself.
                 if(entry != null)
                     out.add(new chan_descr(entry));
             }
        }
        else if((list == null || list.size() == 0) && this.chans != null) // whole list
        {
            for(int i=0; i<this.chans.size();i++)
            {
                chan_descr entry = this.chans.elementAt(i);
                if(entry != null)
                   out.add(new chan_descr(entry));
            }
        }

        return out;
    }

//-----------------------------------------------------------------------------------------------------------------
    // does not make a new copy of the chan_descr. It just puts chan_descr point into a new container
    public Vector<chan_descr> GetDescriptionsForList(String[] list)
    {
        // Unlike the Vector overload, this one adds the stored records themselves, so edits to the
        // returned entries also change chans.
        Vector<chan_descr> out = new Vector<chan_descr>();
        if(list != null && list.length > 0)
        {
             for(int i=0; i<list.length;i++)
             {
                 chan_descr entry = this.FindChannel(list[i]);
                 if(entry != null)
                     out.add(entry);
             }
        }
        else if((list == null || list.length == 0) && this.chans != null) // whole list
        {
            // A null or empty array selects every channel, again sharing the records rather than
            // copying them.
            for(int i=0; i<this.chans.size();i++)
            {
                chan_descr entry = this.chans.elementAt(i);
                if(entry != null)
                {
                   out.add(entry);
                }
            }
        }

        return out;
    }
}
//=================================================================================================
