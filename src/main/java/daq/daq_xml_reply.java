/*
 * Holds a DAQ server's reply to a data request and converts it in both directions. get_xml_reply
 * writes the request part and the statistics fields as tagged text, and parse_xml_reply reads such
 * text from a string or a file. Parsing first cuts out the embedded request block and gives it to
 * a daq_xml_request. It then optionally builds a chan_descriptions from a channel-description
 * block, and finally runs a SAX parse with this object as the handler. startElement fills the
 * public fields, using the rootf and statf flags. get_int reports failed conversions through the
 * shared conv_error field.
 */
package daq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The tag arrays used unqualified below (daq_reply_tags, daq_reply_tags_s, daq_reply_attrs,
 * daq_request_tags, TTF2_CHAN_DESCR_TAGS) come through RunCtlTags. Extending DefaultHandler lets
 * parse_xml_reply hand this object to the SAX parser as its callback target.
 */
public class daq_xml_reply extends DefaultHandler implements RunCtlTags {

    /**
     * rootf is set by the root reply tag and cleared in endDocument. statf is set by the
     * statistics tag. Statistics child tags are read only while both flags are true.
     */
    boolean rootf, statf;
    /**
     * Holds 0 after a successful get_int or get_float and -1 after a null or unparsable value.
     * Callers test it right after each call, because -1 is also a valid parsed number.
     */
    int conv_error; // error flag for conversion from xml message to int columns
    /**
     * Result of the last parse_xml_reply: 0 on success, or a negative code from the request
     * parser, the channel-description parser or the SAX stage.
     */
    private int error; // error code to be returned
    public daq_xml_request request;// requested paramter
    //
    public int t_start_sec;
    public int t_stop_sec; // start and stop time in secs where data found
    public int files; // number of files found
    public int fids; // number of fids found
    public int events; // number of events/slow control entries
    public int data_loc;// number of data times found
    /**
     * Replaced by the constructor argument only when that argument is non-null and non-empty.
     */
    public String linac = DaqEvent.TTF2_ADM_ROOT_DIR[0]; // LINAC name used for this server 
    /**
     * These three lists stay null until the first add_* call or a copy. Readers must test for null
     * before iterating.
     */
    public Vector<String> nf_chan_list; // list of channels not found
    public Vector<String> nf_file_list;// list of files not found
    public Vector<String> file_list;// list of files found (either Evio, Fid or D0)
    /**
     * -1 marks "not set". get_xml_reply writes this element only when avail differs from -1.
     */
    public int avail;// number of "free server connections"
    // additional parameter
    public int port;// port that should be used for request
    public boolean evid64bitmode;// If set the events will be in 64Bit format
    public String host;// Host where to send request
    public String reason; // reason for e.g. failure/success of request, or further information    
    public chan_descriptions chan_descr;

    /**
     * A null or empty name only prints a message and keeps the current linac value.
     */
    private void SetLinacName(String lnc) {
        if (lnc == null || lnc.isEmpty()) {
            System.out.println("daq_xml_reply() SetLinacName() invalid LINAC name");
        } else {
            this.linac = lnc;
        }
    }

    /**
     * Starts with -1 for the time bounds and avail as "not set" markers, with zero counts and null
     * lists, and an empty request for the linac that parse_xml_reply or copy replaces.
     */
    public daq_xml_reply(String lnc) {
        SetLinacName(lnc);
        request = new daq_xml_request(this.linac);
        t_start_sec = -1;
        t_stop_sec = -1; // start and stop time in secs since 1970 where data found
        files = 0; // number of files found
        fids = 0; // number of fids found
        events = 0; // number of events/slow control entries
        data_loc = 0;// number of data times found
        file_list = null;
        nf_chan_list = null;
        nf_file_list = null;
        avail = -1;
        port = 0;
        evid64bitmode = false;
        host = null;
        reason = null;
        chan_descr = null;
    }

    /**
     * Appends without checking for duplicates and returns the new size. For example, the first
     * call creates the list and returns 1.
     */
    public int add_channel(String chan) {
        if (nf_chan_list == null) {
            nf_chan_list = new Vector<String>();
        }
        nf_chan_list.add(chan);
        return nf_chan_list.size();
    }

    public int add_file(String file) {
        if (nf_file_list == null) {
            nf_file_list = new Vector<String>();
        }
        nf_file_list.add(file);
        return nf_file_list.size();
    }

    public int add_found_file(String file) {
        if (file_list == null) {
            file_list = new Vector<String>();
        }
        file_list.add(file);
        return file_list.size();
    }

    /**
     * Emits the opening reply tag, then the request's own XML, then the optional port/host and
     * reason elements. Next comes the statistics block, holding only fields that differ from their
     * unset values, with each list entry as its own element, followed by the closing tags. Each
     * value is placed between a prefix from daq_reply_tags and a closing "'/>". For example, files
     * = 3 yields daq_reply_tags[6] + "3'/>".
     */
    public String get_xml_reply() {
        String out = new String();
        String evid64bit = null;
        if (evid64bitmode) {
            evid64bit = new String("Yes");
        } else {
            evid64bit = new String("No");
        }
        // start of report tag
        // start of request part
        StringBuffer req_out = new StringBuffer(daq_reply_tags[0] + "\n");
        // add request
        req_out.append(request.get_xml_request());
        // add Port
        if (port != 0 && host != null) {
            // Written only when both port and host are set. EvId64bitmode is written as Yes or No,
            // which matches the "Yes" test in startElement.
            req_out.append(daq_reply_tags[1] + port + "' host='" + host + "' EvId64bitmode='" + evid64bit + "'/>\n");
        }
        if (reason != null) {
            req_out.append(daq_reply_tags[2] + reason + "'/>\n");
        }
        //
        req_out.append(daq_reply_tags[3] + "\n");
        // Time bounds are written only when positive, so both the -1 marker and 0 are left out.
        if (t_start_sec > 0) {
            req_out.append(daq_reply_tags[4] + t_start_sec + "'/>\n");
        }
        if (t_stop_sec > 0) {
            req_out.append(daq_reply_tags[5] + t_stop_sec + "'/>\n");
        }
        // Counts of zero are omitted. On parsing, startDocument resets them to 0, so zero survives
        // the round trip.
        if (files != 0) {
            req_out.append(daq_reply_tags[6] + files + "'/>\n");
        }
        if (fids != 0) {
            req_out.append(daq_reply_tags[7] + fids + "'/>\n");
        }
        if (events != 0) {
            req_out.append(daq_reply_tags[8] + events + "'/>\n");
        }
        if (data_loc != 0) {
            req_out.append(daq_reply_tags[9] + data_loc + "'/>\n");
        }
        // add files
        if (file_list != null) {
            for (int i = 0; i < file_list.size(); i++) {
                req_out.append(daq_reply_tags[10] + file_list.elementAt(i) + "'/>\n");
            }
        }
        // add not found channels
        if (nf_chan_list != null) {
            for (int i = 0; i < nf_chan_list.size(); i++) {
                req_out.append(daq_reply_tags[11] + nf_chan_list.elementAt(i) + "'/>\n");
            }
        }
        // nf_file_list
        if (nf_file_list != null) {
            for (int i = 0; i < nf_file_list.size(); i++) {
                req_out.append(daq_reply_tags[12] + nf_file_list.elementAt(i) + "'/>\n");
            }
        }
        if (avail != -1) {
            req_out.append(daq_reply_tags[13] + avail + "'/>\n");
        }
        // end of statistics
        req_out.append(daq_reply_tags[14] + "\n");
        // end of report
        req_out.append(daq_reply_tags[15] + "\n");
        //
        return req_out.toString();
    }

    /**
     * Multiplies by 1000 to get milliseconds and formats the result in the default time zone as
     * date, "T", time. This is the same layout get_time_in_sec accepts.
     */
    public String print_time_stamp(long secs) {
        Date today = new Date();
        today.setTime(secs * 1000);
        String dateformat = "yyyy-MM-dd";
        String timeformat = "HH:mm:ss";
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateformat);
        SimpleDateFormat timeFormatter = new SimpleDateFormat(timeformat);
        return new String(dateFormatter.format(today) + "T" + timeFormatter.format(today));
    }

    /**
     * Runs at the start of every SAX parse. It resets the counts, the not-found lists, avail,
     * port, host, the 64-bit flag and reason. t_start_sec, t_stop_sec, file_list and chan_descr
     * keep whatever values they had before.
     */
    @Override
    public void startDocument() throws SAXException {
        // reset all parameters
        new daq_xml_request(linac);
        files = 0; // number of files found
        fids = 0; // number of fids found
        events = 0; // number of events/slow control entries
        data_loc = 0;// number of data times found
        nf_chan_list = null;
        nf_file_list = null;
        avail = -1;
        port = 0;
        host = null;
        evid64bitmode = false;
        reason = null;
    }

    /**
     * Clearing rootf means a later parse on the same object ignores tags until it sees the root
     * tag again.
     */
    @Override
    public void endDocument() throws SAXException {
        rootf = false;
    }

    /**
     * Splits at "T", joins the first two pieces with "_", and parses the result as
     * "yyyy-MM-dd_HH:mm:ss" in the default time zone. It returns whole seconds as an int. Null
     * input, input without a "T", or a parse failure all give -1. Text after a second "T" is
     * dropped, because only spl[0] and spl[1] are used.
     */
    public int get_time_in_sec(String date) {
        if (date != null) {
            String dateformat = "yyyy-MM-dd_HH:mm:ss";
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateformat);
            String spl[] = date.split("T");
            if (spl.length < 2) {
                return -1;
            }
            // the 'T' separator is replaced by '_' to match the format
            String date2 = new String(spl[0] + "_" + spl[1]);
            try {
                java.util.Date dt = dateFormatter.parse(date2);
                if (dt == null) {
                    return -1;
                } else {
                    return (int) (dt.getTime() / 1000);
                }
            } catch (ParseException ex) {
                System.out.println("Exception: " + ex.toString());
                return -1;
            }
        }
        // no time set
        return -1;
    }

    /**
     * Tags are matched by qualified name, ignoring case. Every tag before the root tag is ignored.
     * All values come from attributes, never from element text.
     */
    @Override
    public void startElement(String sURI, String sLocalName, String sQualifName, Attributes attAttributes) throws org.xml.sax.SAXException {
        String evid64bit = null;
        if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[0])) {
            rootf = true;
            return;
        }
        // root element
        if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[0])) {
            rootf = true;
            return;
        }
        if (rootf) {
            // statistic
            if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[3])) {
                statf = true;
                return;
            }
            // The port comes from the "rep" attribute and is stored only if get_int succeeds. host
            // is taken as given and may become null. evid64bitmode is only ever set to true here,
            // so it depends on startDocument resetting it to false.
            if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[1])) {
                // port number
                if (attAttributes.getValue("rep") != null) {
                    int num = get_int(attAttributes.getValue("rep"));
                    if (conv_error == 0) {
                        this.port = num;
                    }
                }
                this.host = attAttributes.getValue("host");
                evid64bit = attAttributes.getValue("EvId64bitmode");
                if (evid64bit != null && evid64bit.equals("Yes")) {
                    this.evid64bitmode = true;
                }
            } else if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[2])) {
                this.reason = attAttributes.getValue(daq_reply_attrs[2]);
            } else {
                // statistic stuff
                if (statf) {
                    // time parameter, start with stop time
                    if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[5])) {
                        int num = get_int(attAttributes.getValue(daq_reply_attrs[5]));
                        if (conv_error == 0) {
                            this.t_stop_sec = num;
                        }
                    } else if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[4])) {
                        int num = get_int(attAttributes.getValue(daq_reply_attrs[4]));
                        if (conv_error == 0) {
                            this.t_start_sec = num;
                        }
                    } // event parameter
                    else if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[6])) {
                        int num = get_int(attAttributes.getValue(daq_reply_attrs[6]));
                        if (conv_error == 0) {
                            this.files = num;
                        }
                    } else if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[7])) {
                        int num = get_int(attAttributes.getValue(daq_reply_attrs[7]));
                        if (conv_error == 0) {
                            this.fids = num;
                        }
                    } else if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[8])) {
                        int num = get_int(attAttributes.getValue(daq_reply_attrs[8]));
                        if (conv_error == 0) {
                            this.events = num;
                        }
                    } else if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[9])) {
                        int num = get_int(attAttributes.getValue(daq_reply_attrs[9]));
                        if (conv_error == 0) {
                            this.data_loc = num;
                        }
                    } // data statistics
                    else if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[13])) {
                        int num = get_int(attAttributes.getValue(daq_reply_attrs[13]));
                        if (conv_error == 0) {
                            this.avail = num;
                        }
                    } // not found lists
                    else if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[11])) {
                        String ch = attAttributes.getValue(daq_reply_attrs[11]);
                        if (ch != null) {
                            add_channel(ch);
                        }
                    } else if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[12])) {
                        String fl = attAttributes.getValue(daq_reply_attrs[12]);
                        if (fl != null) {
                            add_file(fl);
                        }
                    } else if (sQualifName.equalsIgnoreCase(daq_reply_tags_s[10])) {
                        String fl = attAttributes.getValue(daq_reply_attrs[10]);
                        if (fl != null) {
                            add_found_file(fl);
                        }

                    }
                } // statf
            }
        } // rootf
    }

    /**
     * Left empty because every value is read in startElement.
     */
    @Override
    public void endElement(String sURI, String sSimpleName, String sQualifName) throws org.xml.sax.SAXException {
    }

    /**
     * Element text is ignored, since the reply carries all its data in attributes.
     */
    @Override
    public void characters(char[] text, int start, int length) {
    }

    /**
     * Strips one newline, either at the end (cutting at the first newline) or at the start. Then
     * it parses with Integer.valueOf. For example, "42\n" and "\n42" both give 42 with conv_error
     * 0, while "4x" gives -1 with conv_error -1. Other whitespace is not removed, so " 42" fails.
     */
    public int get_int(String dt) {
        if (dt == null) {
            conv_error = -1;
            return -1;
        } else {
            conv_error = 0;
        }
        // strip a leading or trailing newline from the attribute value
        if (dt.endsWith("\n")) {
            dt = dt.substring(0, dt.indexOf("\n"));
        } else if (dt.startsWith("\n")) {
            dt = dt.substring(dt.indexOf("\n") + 1);
        }
        try {
            Integer out = Integer.valueOf(dt);
            return out;
        } catch (NumberFormatException e) {
            conv_error = -1;
            return -1;
        }
    }

    /**
     * Resets conv_error to 0, then sets it to -1 and returns -1 when the text is not a float.
     */
    public float get_float(String dt) {
        conv_error = 0;
        try {
            Float out = Float.valueOf(dt);
            return out;
        } catch (NumberFormatException e) {
            conv_error = -1;
            return -1;
        }
    }

    /**
     * Input that contains no "<" is treated as a file path and read fully; otherwise the input is
     * the XML itself. Return codes: -4 on a read error, -5 if the file is not found, -6 on a close
     * error, and -7 if the request start or end tag is missing. Parser creation and SAX errors
     * give -1, an I/O error during parsing gives -2, and failures of the request or
     * channel-description parsers return their own codes.
     */
    public int parse_xml_reply(String input_str) {
        String xml = null;
        error = 0;
        // check if filename or string
        if (input_str.indexOf("<") == -1) {
            System.out.println("parse_xml_request() Reading file: " + input_str);
            File file = new File(input_str);
            if (file.exists() && file.canRead()) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(file));
                    StringBuffer sb = new StringBuffer();
                    char[] cBuf = new char[512];
                    try {
                        // Reads 512-char chunks until read returns -1, appending only the i
                        // characters actually read.
                        for (int i = 0; ((i = reader.read(cBuf)) > -1);) {
                            sb.append(cBuf, 0, i);
                        }
                    } catch (IOException e) {
                        return -4;
                    }
                    xml = new String(sb.toString());
                } catch (FileNotFoundException ex) {
                    return -5;
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        return -6;
                    }
                }
            } else {
                return -5;
            }
        } else {
            // input is a string itself
            xml = new String(input_str);
        }
        // OK, now in xml a a complete xml daq request report

        // check if the tag of the daq report is included
        if (xml.indexOf(daq_request_tags[0]) != -1 && xml.indexOf(daq_request_tags[15]) != -1) {
            // Spans from the first request start tag through the end of the first request end tag,
            // including the end tag itself.
            String req = xml.substring(xml.indexOf(daq_request_tags[0]), xml.indexOf(daq_request_tags[15]) + daq_request_tags[15].length());
            if (req != null && req.length() > 0) {
                request = new daq_xml_request(linac);
                if ((error = request.parse_xml_request(req)) != 0) {
                    System.out.println("Failed to parse request:");
                    System.out.println(req);
                    return error;
                }
                // The request block is removed before the SAX pass, so the handler sees only reply
                // tags. Pattern.quote makes regex characters in the request text match literally.
                xml = xml.replaceFirst(Pattern.quote(req), "");
            }
            // check if the tag of the chan description is included
            String start_tag = new String("<" + TTF2_CHAN_DESCR_TAGS[0] + ">");
            String end_tag = new String("</" + TTF2_CHAN_DESCR_TAGS[0] + ">");
            if (xml.indexOf(start_tag) != -1) {
                String desc = xml.substring(xml.indexOf(start_tag), xml.indexOf(end_tag) + end_tag.length());
                if (desc != null && desc.length() > 0) {
                    chan_descr = new chan_descriptions(desc);
                    if ((error = chan_descr.parse_chan_descr()) != 0) {
                        System.out.println("Failed to parse chan_descriptions:");
                        System.out.println(desc);
                        return error;
                    }
                    xml = xml.replaceFirst(Pattern.quote(desc), "");
                }
            }
            // parse xml stuff of daq possibly with other things in front/behind

            SAXParser parser;
            try {
                javax.xml.parsers.SAXParserFactory spfactory = SAXParserFactory.newInstance();
                // External general and parameter entities are switched off before the parser is
                // created, so the SAX pass does not load entity content from outside the string.
                spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser = spfactory.newSAXParser();
            } catch (Exception e) {
                System.err.println("error: Unable to instantiate parser ");
                error = -1;
                return error;
            }
            // cut off everything from the last NUL character on
            String intxml;
            // Cuts the text at the last NUL character. A single trailing NUL terminator is
            // removed, and any earlier NULs stay in the text.
            if (xml.lastIndexOf(0) != -1) {
                intxml = xml.substring(0, xml.lastIndexOf(0));
            } else {
                intxml = xml;
            }
            StringReader strReader = new StringReader(intxml);
            try {
                // Drives startDocument, startElement and endDocument on this object, which fill
                // the reply fields.
                parser.parse(new InputSource(strReader), this);
            } catch (SAXException e) {
                error = -1;
            } catch (IOException e) {
                error = -2;
            }
            return error;
        }
        System.out.println("No " + daq_request_tags[0] + " or " + daq_request_tags[15]);
        System.out.println(xml);
        return -7;
    }

    /**
     * Copies the request through daq_xml_request.copy. If that returns true, this method returns
     * true at once and copies nothing else; otherwise it copies every field and returns false. The
     * lists and chan_descr are shared by reference, so a later add_* call on either object changes
     * both.
     */
    public boolean copy(daq_xml_reply rep) {
        if (this.request == null) {
            this.request = new daq_xml_request(this.linac);
        }
        if (this.request.copy(rep.request)) {// requested paramter
            return true;
        }
        this.t_start_sec = rep.t_start_sec;
        this.t_stop_sec = rep.t_stop_sec; // start and stop time in secs since 1970 where data found
        this.files = rep.files; // number of files found
        this.fids = rep.fids; // number of fids found
        this.events = rep.events; // number of events/slow control entries
        this.data_loc = rep.data_loc;// number of data times found
        //
        this.nf_chan_list = rep.nf_chan_list;  // list of channels not found
        this.nf_file_list = rep.nf_file_list;// list of files not found
        this.file_list = rep.file_list;// list of files found (either Evio, Fid or D0)
        this.avail = rep.avail; //
        // additional parameter
        this.port = rep.port;// port that should be used for request
        this.host = rep.host;
        this.evid64bitmode = rep.evid64bitmode;
        this.reason = rep.reason; // reason for e.g. failure of request
        this.chan_descr = rep.chan_descr;
        return false;
    }

    /**
     * Prints a summary to standard output. Numeric fields appear only when positive, lists only
     * when non-empty, and null list entries are skipped.
     */
    public void print() {
        System.out.println("DAQ XML REPLY");
        if (request != null) {
            request.print_xml_request();
        }
        if (port != 0 && host != null) {
            System.out.println("Port: " + port + " Host:" + host);
        } else {
            System.out.println("Port: " + port);
        }
        if (evid64bitmode) {
            System.out.println("EvId64bit: Yes");
        } else {
            System.out.println("EvId64bit: No");
        }
        if (reason != null) {
            System.out.println("Comment: " + reason);
        }
        System.out.println("Statistics");
        if (t_start_sec > 0) {
            System.out.println("TStart: " + t_start_sec);
        }
        if (t_stop_sec > 0) {
            System.out.println("TStop: " + t_stop_sec);
        }
        if (files > 0) {
            System.out.println("Files: " + files);
        }
        if (fids > 0) {
            System.out.println("FIds: " + fids);
        }
        if (events > 0) {
            System.out.println("Files: " + events);
        }
        if (data_loc > 0) {
            System.out.println("Files: " + data_loc);
        }
        if (avail > 0) {
            System.out.println("Free Connections: " + avail);
        }
        if (file_list != null && file_list.size() != 0) {
            System.out.println("Files found");
            for (int i = 0; i < file_list.size(); i++) {
                if (file_list.elementAt(i) != null) {
                    System.out.println("[" + i + "] " + file_list.elementAt(i));
                }
            }
        }
        if (nf_chan_list != null && nf_chan_list.size() != 0) {
            System.out.println("Channels not found");
            for (int i = 0; i < nf_chan_list.size(); i++) {
                if (nf_chan_list.elementAt(i) != null) {
                    System.out.println("[" + i + "] " + nf_chan_list.elementAt(i));
                }
            }
        }
        if (nf_file_list != null && nf_file_list.size() != 0) {
            System.out.println("Files not found");
            for (int i = 0; i < nf_file_list.size(); i++) {
                if (nf_file_list.elementAt(i) != null) {
                    System.out.println("[" + i + "] " + nf_file_list.elementAt(i));
                }
            }
        }
        if (chan_descr != null) {
            chan_descr.print(-1);
        }
    }
}
