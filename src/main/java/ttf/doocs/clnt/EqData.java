/*
 * The data of one control-system call: a type code (see eq_rpc), an error code with its text, a
 * time and the value, all kept in an EqDataBlock. Scalars, structures, arrays, spectra, group
 * spectra, images and time-stamped spectra are read and written through the get_* and set*
 * methods. An index picks an array element; for a structure (IIII, IFFF, USTR, TTII) it picks a
 * field of the (first) structure, and for a scalar it is ignored.
 */
package ttf.doocs.clnt;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds one call's data in an EqDataBlock whose union field data_sel is the type code. Scalars and
 * structures sit directly in union fields. Arrays are found by name through reflection: arrayField
 * maps the type to a field name, and holder gives the object that carries that field. Nearly every
 * reader and writer goes through array, element and grow, so a type code missing from arrayField
 * is treated as a scalar everywhere.
 */
public class EqData {

    /**
     * Owns all values, the type, the error code and the time; get_Block hands out this same
     * object, so changes made through it show here.
     */
    private EqDataBlock blk = new EqDataBlock();
    /**
     * Set only through set_errorText. When set, it replaces the EqErrors lookup that get_string
     * uses for a non-zero error code.
     */
    private String errorText = null;

    public EqData() {
    }

    /** Empties the data: no type, no error, no value. */
    public void init() {
        // Makes a new block rather than clearing the old one, so a block taken earlier through
        // get_Block is no longer tied to this data.
        blk = new EqDataBlock();
        errorText = null;
    }

    public void free() {
        init();
    }

    /** Makes this a copy of the other data; nothing is shared afterwards. */
    public void copy_from(EqData other) {
        // Uses copy, which rebuilds objects of this package field by field and shares objects from
        // other packages. The error text is an immutable String, so sharing it is harmless.
        blk = (EqDataBlock) copy(other.blk);
        errorText = other.errorText;
    }

    public EqDataBlock get_Block() {
        return blk;
    }

    public int type() {
        return blk.data_u.data_sel;
    }

    public void set_type(int type) {
        blk.data_u.data_sel = type;
    }

    /** The name of the type code, e.g. "DATA_INT". */
    public String type_string() {
        // Reads the public fields of eq_rpc through reflection and returns the name of the first
        // one whose int value equals the current type.
        for (Field f : eq_rpc.class.getFields()) {
            try {
                if (f.getInt(null) == type()) {
                    return f.getName();
                }
            } catch (IllegalAccessException e) {
                // Stops scanning and falls back to the "type N" text below.
                break;
            }
        }
        return "type " + type();
    }

    public int error() {
        return blk.error;
    }

    public void set_error(int error) {
        blk.error = error;
    }

    public void set_errorText(String text) {
        errorText = text;
    }

    public void set_time(int sec) {
        blk.tm.value = sec;
    }

    /** The time of element i in milliseconds; the data's own time for types without one. */
    public long get_time(int i) {
        // element gives null for data without an array, so scalars always reach the last line.
        Object e = element(i);
        if (e instanceof dTDS) {
            // Histories and USTR elements carry whole seconds only.
            return ((dTDS) e).tm.value * 1000L;
        } else if (e instanceof dUSTR) {
            return ((dUSTR) e).tm.value * 1000L;
        } else if (e instanceof dTS_SPECTRUM) {
            // A time-stamped spectrum adds its own milliseconds, e.g. tsec 100 and tmsec 250 give
            // 100250.
            return ((dTS_SPECTRUM) e).tsec * 1000L + ((dTS_SPECTRUM) e).tmsec;
        }
        // Example: tm 100 and tm_usec 250000 give 100000 + 250 = 100250 ms; integer division drops
        // the sub-millisecond part.
        return blk.tm.value * 1000L + blk.tm_usec / 1000;
    }

    public int mpnum() {
        return blk.mp_lo;
    }

    // ---------- sizes ----------

    /** Number of elements of an array, spectrum or history; 0 for scalars and structures. */
    public int array_length() {
        Object a = array();
        // Type 16 keeps its single USTR in d_ustr_array but counts as a structure, so it reports
        // 0.
        return (a == null || type() == 16) ? 0 : Array.getLength(a);
    }

    /** Number of values: the array length, or 1 for a scalar. */
    public int length() {
        // Empty data (type 0) gives 0, a type 16 USTR gives 1, and any other type without an array
        // gives 1.
        return array() != null && type() != 16 ? array_length() : (type() == 0 ? 0 : 1);
    }

    public int get_numberOfRows() {
        return length();
    }

    public int get_numberOfCols() {
        // History (101) and XY (102) rows have two columns (time/value and x/y); all other types
        // have one.
        return (type() == 101 || type() == 102) ? 2 : 1;
    }

    // ---------- numbers ----------

    public int get_int() {
        return get_int(0);
    }

    public int get_int(int i) {
        // Goes through lnum so that 64-bit and unsigned values are not rounded by a double before
        // the narrowing cast.
        return (int) lnum(i);
    }

    public long get_long() {
        return get_long(0);
    }

    public long get_long(int i) {
        return lnum(i);
    }

    public short get_short() {
        return get_short(0);
    }

    public short get_short(int i) {
        return (short) lnum(i);
    }

    public float get_float() {
        return get_float(0);
    }

    public float get_float(int i) {
        return (float) num(i);
    }

    public double get_double() {
        return get_double(0);
    }

    public double get_double(int i) {
        return num(i);
    }

    /** Column col of row row: x/y for XY arrays, time/value for histories, fields for USTR. */
    public float get_float_2D(int row, int col) {
        return (float) get_double_2D(row, col);
    }

    /**
     * Rows come from element, so for scalars e is null and only column 0 gives a value.
     */
    public double get_double_2D(int row, int col) {
        Object e = element(row);
        if (e instanceof dXY) {
            return col == 0 ? ((dXY) e).x_data : ((dXY) e).y_data;
        } else if (e instanceof dTDS) {
            // Column 0 of a history row is the time in whole seconds.
            return col == 0 ? ((dTDS) e).tm.value : ((dTDS) e).data;
        } else if (e instanceof dUSTR) {
            return fields((dUSTR) e, col);
        }
        // Column 0 of a plain array or scalar is the value itself; any other column is 0.
        return col == 0 ? num(row) : 0;
    }

    /**
     * Scalar and structure types are answered by the switch. Every other type falls through to the
     * array lookup below, where i picks the element.
     */
    private double num(int i) {
        EqDataUnion u = blk.data_u;
        switch (type()) {
            case 1: return u.d_int;
            case 2: return u.d_float;
            case 4: return u.d_bool;
            case 6: return u.d_double;
            case 25: return u.d_short;
            case 26: return u.d_long;
            // The mask reads the stored bits as unsigned: a stored -1 gives 65535.
            case 27: return u.d_ushort & 0xffff;
            // A stored -1 gives 4294967295.
            case 28: return u.d_uint & 0xffffffffL;
            // A value at or above 2^63 looks negative as a long. Halving it unsigned and doubling
            // it again loses only the lowest bit, e.g. all ones gives about 1.8446744073709552E19.
            case 29: return u.d_ulong >= 0 ? u.d_ulong : (u.d_ulong >>> 1) * 2.0;
            case 3: case 5: case 7:
                try {
                    // Parses the text form. For a call with an error this is the error text, and
                    // any text that is not a number reads as 0.
                    return Double.parseDouble(get_string().trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            case 12: return u.d_tds.data;
            // Index 0 or below reads x; any positive index reads y.
            case 13: return i <= 0 ? u.d_xy.x_data : u.d_xy.y_data;
            // i picks a structure field: 0 to 3 select a field, negative means 0, and higher
            // indexes give 0.
            case 14: return pick(i, u.d_iiii.i1_data, u.d_iiii.i2_data, u.d_iiii.i3_data, u.d_iiii.i4_data);
            case 15: return pick(i, u.d_ifff.i1_data, u.d_ifff.f1_data, u.d_ifff.f2_data, u.d_ifff.f3_data);
            case 18: return pick(i, u.d_ttii.tm1.value, u.d_ttii.tm2.value, u.d_ttii.i1_data, u.d_ttii.i2_data);
            // Reads the fields of the first USTR only: i1, f1, f2, then the time.
            case 16: case 103: return u.d_ustr_array == null ? 0 : fields(u.d_ustr_array[0], i);
            default:
        }
        Object e = element(i);
        if (e instanceof Number) {
            // Unsigned integer arrays go through lnum, which widens short and int elements without
            // their sign; e.g. a short -1 in type 116 gives 65535.
            return type() == 116 || type() == 117 || type() == 118 ? lnum(i) : ((Number) e).doubleValue();
        } else if (e instanceof dTDS) {
            return ((dTDS) e).data;
        } else if (e instanceof dXY) {
            return ((dXY) e).y_data;
        } else if (e instanceof dTHUMBNAIL) {
            return ((dTHUMBNAIL) e).average;
        } else if (e instanceof dTS_INT) {
            return ((dTS_INT) e).val;
        } else if (e instanceof dTS_FLOAT) {
            return ((dTS_FLOAT) e).val;
        }
        // Elements that are missing or of no listed kind read as 0.
        return 0;
    }

    private long lnum(int i) {
        EqDataUnion u = blk.data_u;
        // Elements are fetched only for array types, since codes below 100 keep their value in the
        // union.
        Object e = type() >= 100 ? element(i) : null;
        switch (type()) {
            // Returns the long directly, so a value like 2^53 + 1 survives; a detour through a
            // double would round it.
            case 26: return u.d_long;
            case 29: return u.d_ulong;
            case 28: return u.d_uint & 0xffffffffL;
            // The casts rely on the element box matching the array field: long arrays give Long,
            // 116 gives Short, 117 gives Integer.
            case 114: case 118: return e == null ? 0 : (Long) e;
            case 116: return e == null ? 0 : (Short) e & 0xffff;
            case 117: return e == null ? 0 : (Integer) e & 0xffffffffL;
            // Other types take num's double and truncate it toward zero: 7.9 gives 7 and -7.9
            // gives -7.
            default: return (long) num(i);
        }
    }

    /**
     * Example: pick(5, a, b, c, d) gives 0 and pick(-1, a, b, c, d) gives a.
     */
    private static double pick(int i, double... v) {
        return i < v.length ? v[Math.max(i, 0)] : 0;
    }

    private static double fields(dUSTR s, int i) {
        // A USTR with no time reads 0 as its fourth field.
        return s == null ? 0 : pick(i, s.i1_data, s.f1_data, s.f2_data, s.tm == null ? 0 : s.tm.value);
    }

    // ---------- texts ----------

    /** The value as text; the error text when the call failed. */
    public String get_string() {
        EqDataUnion u = blk.data_u;
        // Checked before the type, so a failed call of any type shows only its error text.
        if (error() != 0) {
            return errorText != null ? errorText : EqErrors.getErrorString(error());
        }
        switch (type()) {
            case 0: return "";
            // The bytes are decoded with the platform's default charset.
            case 3: case 5: case 7: return u.d_text == null ? "" : new String(u.d_text.d_text_array);
            case 20: return u.d_xml == null ? "" : new String(u.d_xml.d_xml_array);
            case 12: return text(u.d_tds);
            case 13: return text(u.d_xy);
            case 14: return u.d_iiii.i1_data + " " + u.d_iiii.i2_data + " " + u.d_iiii.i3_data + " " + u.d_iiii.i4_data;
            case 15: return u.d_ifff.i1_data + " " + u.d_ifff.f1_data + " " + u.d_ifff.f2_data + " " + u.d_ifff.f3_data;
            // Type 16 shows its single USTR as five space-separated fields.
            case 16: return text(element(0));
            case 18: return u.d_ttii.tm1.value + " " + u.d_ttii.tm2.value + " " + u.d_ttii.i1_data + " " + u.d_ttii.i2_data;
            case 22: return u.d_image == null ? "" : "image " + u.d_image.hdr.width + "x" + u.d_image.hdr.height;
            default:
        }
        if (array() == null) {
            // Scalars not handled above, such as numbers, are formatted by number with their
            // type's notation.
            return number(0);
        }
        StringBuilder sb = new StringBuilder();
        // Elements are joined by single spaces, e.g. an int array {1, 2, 3} gives "1 2 3".
        for (int i = 0; i < array_length(); i++) {
            sb.append(i > 0 ? " " : "").append(get_string(i));
        }
        return sb.toString();
    }

    /** Element i as text; for a scalar the whole value. */
    public String get_string(int i) {
        // Errors, scalars and the type 16 structure have no element text, so the whole value is
        // returned.
        if (error() != 0 || array() == null || type() == 16) {
            return get_string();
        }
        Object e = element(i);
        // Numeric elements keep their type's float or unsigned formatting; structured elements use
        // the space-joined field text.
        return e instanceof Number ? number(i) : text(e);
    }

    /** Like get_string, but a USTR gives only its text. */
    public String get_string_arg() {
        // Without an error, both USTR types show only the text of the first element.
        return (type() == 16 || type() == 103) && error() == 0 ? get_string_arg(0) : get_string();
    }

    public String get_string_arg(int i) {
        Object e = element(i);
        if (e instanceof dUSTR && error() == 0) {
            // A USTR with no text gives an empty string rather than null.
            return ((dUSTR) e).str_data == null ? "" : new String(((dUSTR) e).str_data);
        }
        return get_string(i);
    }

    private String number(int i) {
        switch (type()) {
            // Float types print as floats, so a float array element of 1 shows "1.0".
            case 2: case 100: case 19: case 24: return Float.toString(get_float(i));
            case 6: case 110: return Double.toString(get_double(i));
            // Unsigned 64-bit values print without sign: all ones shows 18446744073709551615.
            case 29: case 118: return Long.toUnsignedString(get_long(i));
            default: return Long.toString(get_long(i));
        }
    }

    /**
     * Formats one structured element as its fields separated by spaces; unknown or missing
     * elements give "".
     */
    private static String text(Object e) {
        if (e instanceof dTDS) {
            return ((dTDS) e).tm.value + " " + ((dTDS) e).data;
        } else if (e instanceof dXY) {
            return ((dXY) e).x_data + " " + ((dXY) e).y_data;
        } else if (e instanceof dUSTR) {
            dUSTR s = (dUSTR) e;
            return s.i1_data + " " + s.f1_data + " " + s.f2_data + " " + (s.tm == null ? 0 : s.tm.value)
                    + " " + (s.str_data == null ? "" : new String(s.str_data));
        } else if (e instanceof dTHUMBNAIL) {
            return ((dTHUMBNAIL) e).time_sec_0 + " " + ((dTHUMBNAIL) e).average;
        } else if (e instanceof dTS_INT) {
            return ((dTS_INT) e).hdr.tsec + " " + ((dTS_INT) e).val;
        } else if (e instanceof dTS_FLOAT) {
            return ((dTS_FLOAT) e).hdr.tsec + " " + ((dTS_FLOAT) e).val;
        }
        return "";
    }

    // ---------- structures ----------

    public dIIII get_iiii() {
        // Returns the live structure, so changes to it change this data; null when the type
        // differs.
        return type() == 14 ? blk.data_u.d_iiii : null;
    }

    public dIFFF get_ifff() {
        return type() == 15 ? blk.data_u.d_ifff : null;
    }

    public dTTII get_ttii() {
        return type() == 18 ? blk.data_u.d_ttii : null;
    }

    public dUSTR get_ustr() {
        return get_ustr(0);
    }

    public dUSTR get_ustr(int i) {
        Object e = element(i);
        return e instanceof dUSTR ? (dUSTR) e : null;
    }

    public dTS_SPECTRUM get_ts_spectrum(int i) {
        Object e = element(i);
        return e instanceof dTS_SPECTRUM ? (dTS_SPECTRUM) e : null;
    }

    public dTS_GSPECTRUM get_ts_gspectrum(int i) {
        Object e = element(i);
        return e instanceof dTS_GSPECTRUM ? (dTS_GSPECTRUM) e : null;
    }

    public dKEYVAL[] get_keys() {
        return type() == 1016 ? blk.data_u.d_keyval_array : null;
    }

    // ---------- spectra ----------

    public String get_spec_comm() {
        // Reads the comment of a spectrum (19) or group spectrum (24), decoded and trimmed; any
        // other type, or a missing spectrum, gives "".
        byte[] c = type() == 19 && blk.data_u.d_spectrum != null ? blk.data_u.d_spectrum.comment
                : type() == 24 && blk.data_u.d_gspectrum != null ? blk.data_u.d_gspectrum.comment : null;
        return c == null ? "" : new String(c).trim();
    }

    public float get_start() {
        // Types other than the two spectrum types give 0.
        return type() == 19 ? blk.data_u.d_spectrum.s_start : type() == 24 ? blk.data_u.d_gspectrum.s_start : 0;
    }

    public float get_increment() {
        return type() == 19 ? blk.data_u.d_spectrum.s_inc : type() == 24 ? blk.data_u.d_gspectrum.s_inc : 0;
    }

    /**
     * Copies a spectrum out: len = {comment length + 1, value count}, inc = {start, increment}.
     * Arrays that are too short get what fits. Returns 1, or 0 when this is no spectrum.
     */
    public int get_spectrum(byte[] comment, int[] len, float[] inc, int[] status, time_t[] time, float[] data) {
        // The caller's arrays need room: len and inc two elements each, status and time one each.
        dSPECTRUM s = blk.data_u.d_spectrum;
        if (type() != 19 || s == null) {
            return 0;
        }
        spectrumOut(s.comment, s.d_spect_array, comment, len, data);
        inc[0] = s.s_start;
        inc[1] = s.s_inc;
        status[0] = s.status;
        // A spectrum with no time reports 0 seconds.
        time[0] = new time_t(s.tm == null ? 0 : s.tm.value);
        return 1;
    }

    /** Like get_spectrum for a group spectrum; groups = {groups, group size}. */
    public int get_gspectrum(byte[] comment, int[] len, float[] inc, int[] groups, float[] groupInc,
            int[] status, time_t[] time, int[] statMask, float[] stats, int[] timing, float[] data) {
        dGSPECTRUM s = blk.data_u.d_gspectrum;
        if (type() != 24 || s == null) {
            return 0;
        }
        // Group spectra share the comment and value handling with get_spectrum.
        spectrumOut(s.comment, s.d_gspect_array, comment, len, data);
        inc[0] = s.s_start;
        inc[1] = s.s_inc;
        groups[0] = s.groups;
        groups[1] = s.group_size;
        groupInc[0] = s.group_inc;
        status[0] = s.status;
        time[0] = new time_t(s.tm == null ? 0 : s.tm.value);
        statMask[0] = s.stat_mask;
        // Statistics and timing values are copied only as far as both arrays reach.
        fit(s.statistics, stats);
        fit(s.timing_params, timing);
        return 1;
    }

    private static void spectrumOut(byte[] c, float[] v, byte[] comment, int[] len, float[] data) {
        // A missing comment counts as length 0, so len[0] becomes 1.
        c = c == null ? new byte[0] : c;
        fit(c, comment);
        // Reports the full comment length plus one even when the buffer was shorter: a comment
        // "abc" gives 4.
        len[0] = c.length + 1;
        // Reports how many values were actually copied: 100 values into a 50-element buffer gives
        // 50.
        len[1] = v == null ? 0 : Math.min(v.length, data.length);
        fit(v, data);
    }

    private static void fit(Object from, Object to) {
        if (from != null && to != null) {
            // Copies the shorter length; both arguments must be arrays of the same element kind
            // for arraycopy to accept them.
            System.arraycopy(from, 0, to, 0, Math.min(Array.getLength(from), Array.getLength(to)));
        }
    }

    // ---------- images ----------

    public void set_image(byte[] val, int len, dIMH hdr) {
        set_type(22);
        dIMAGE img = blk.data_u.d_image = new dIMAGE();
        // Copies the header and stores len as its length.
        img.hdr = (dIMH) copy(hdr);
        img.hdr.length = len;
        // Keeps only the first len bytes; copyOf pads with zeros when len exceeds val.
        img.bbuf = ByteBuffer.wrap(java.util.Arrays.copyOf(val, len));
        img.sec = new time_t();
        img.usec = new time_t();
        // The time parts and the comment start fresh; set_timestamp and set_image_comm fill them
        // in later.
        img.comment = new byte[0];
    }

    public void set_image_comm(byte[] comment) {
        // Needs an image set beforehand through set_image; the comment is cloned, so later changes
        // by the caller do not show.
        blk.data_u.d_image.comment = comment.clone();
        blk.data_u.d_image.comment_len = comment.length;
    }

    public void set_timestamp(time_t sec, time_t usec, int status) {
        // Copies the values, so the caller's time_t objects stay separate from this data.
        blk.data_u.d_image.sec = new time_t(sec.value);
        blk.data_u.d_image.usec = new time_t(usec.value);
        blk.data_u.d_image.status = status;
    }

    public byte[] get_image_bytes() {
        dIMAGE img = type() == 22 ? blk.data_u.d_image : null;
        // array gives the buffer's backing bytes themselves, so writing to the result changes the
        // image.
        return img == null || img.bbuf == null ? new byte[0] : img.bbuf.array();
    }

    public dIMH get_image_header() {
        return type() == 22 && blk.data_u.d_image != null ? blk.data_u.d_image.hdr : null;
    }

    public int get_image_comm_len() {
        return type() == 22 && blk.data_u.d_image != null ? blk.data_u.d_image.comment_len : 0;
    }

    public void get_image_comm(byte[] buf, int len) {
        if (get_image_comm_len() > 0) {
            // Copies no more than len, the buffer's size and the comment length allow.
            System.arraycopy(blk.data_u.d_image.comment, 0, buf, 0, Math.min(Math.min(len, buf.length), get_image_comm_len()));
        }
    }

    /** Time (seconds, microseconds) and status of an image, or the data's time; null arrays are skipped. */
    public void get_timestamp(time_t[] sec, time_t[] usec, int[] status) {
        dIMAGE img = type() == 22 ? blk.data_u.d_image : null;
        if (sec != null) {
            // Data that is not an image reports the data's own time in seconds, microseconds and
            // status 0.
            sec[0] = new time_t(img != null ? img.sec.value : blk.tm.value);
        }
        if (usec != null) {
            usec[0] = new time_t(img != null ? img.usec.value : blk.tm_usec);
        }
        if (status != null) {
            status[0] = img != null ? img.status : 0;
        }
    }

    // ---------- setting scalars and structures ----------

    public void set(int value) {
        // A data already typed unsigned int keeps its type and stores the bits; set(-1) then reads
        // 4294967295. Any other type becomes signed int.
        if (type() == 28) {
            blk.data_u.d_uint = value;
        } else {
            set_type(1);
            blk.data_u.d_int = value;
        }
    }

    public void set(float value) {
        set_type(2);
        blk.data_u.d_float = value;
    }

    public void set(double value) {
        set_type(6);
        blk.data_u.d_double = value;
    }

    public void set(short value) {
        if (type() == 27) {
            // The same rule for unsigned short: a data already typed 27 stays 27.
            blk.data_u.d_ushort = value;
        } else {
            set_type(25);
            blk.data_u.d_short = value;
        }
    }

    public void set(long value) {
        // And for unsigned long: a data typed 29 stays 29, otherwise it becomes signed 64-bit.
        if (type() == 29) {
            blk.data_u.d_ulong = value;
        } else {
            set_type(26);
            blk.data_u.d_long = value;
        }
    }

    public void set_bool(int value) {
        set_type(4);
        blk.data_u.d_bool = value;
    }

    /** A text; the text types 3, 5 and 7 stay, anything else becomes type 5. */
    public void set(String value) {
        // Types 3, 5 and 7 keep their code; any other type turns into type 5.
        if (type() != 3 && type() != 5 && type() != 7) {
            set_type(5);
        }
        blk.data_u.d_text = new dTEXT();
        // Encoded with the platform's default charset.
        blk.data_u.d_text.d_text_array = value.getBytes();
    }

    public void set_xml(String value) {
        set_type(20);
        blk.data_u.d_xml = new dXML();
        blk.data_u.d_xml.d_xml_array = value.getBytes();
    }

    public void set(int i1, int i2, int i3, int i4) {
        dIIII v = new dIIII();
        v.i1_data = i1;
        v.i2_data = i2;
        v.i3_data = i3;
        v.i4_data = i4;
        set(v);
    }

    public void set(dIIII value) {
        set_type(14);
        // Stores a copy, so later changes to value do not reach this data.
        blk.data_u.d_iiii = (dIIII) copy(value);
    }

    public void set(int i1, float f1, float f2, float f3) {
        dIFFF v = new dIFFF();
        v.i1_data = i1;
        v.f1_data = f1;
        v.f2_data = f2;
        v.f3_data = f3;
        set(v);
    }

    public void set(dIFFF value) {
        set_type(15);
        blk.data_u.d_ifff = (dIFFF) copy(value);
    }

    public void set(time_t tm1, time_t tm2, int i1, int i2) {
        set_type(18);
        dTTII v = blk.data_u.d_ttii = new dTTII();
        // Only the time values are taken, not the caller's time_t objects.
        v.tm1 = new time_t(tm1.value);
        v.tm2 = new time_t(tm2.value);
        v.i1_data = i1;
        v.i2_data = i2;
    }

    public void set(dSPECTRUM value) {
        set_type(19);
        blk.data_u.d_spectrum = (dSPECTRUM) copy(value);
    }

    public void set(dGSPECTRUM value) {
        set_type(24);
        blk.data_u.d_gspectrum = (dGSPECTRUM) copy(value);
    }

    public void set_byte(dA_BYTE value) {
        set_type(106);
        blk.data_u.d_byte_struct = (dA_BYTE) copy(value);
    }

    // ---------- setting array elements ----------

    /** Makes this an array of the type with n empty elements. */
    public void allocate_array(int type, int n, int unused) {
        // The third argument is ignored. A type without an array field only gets its code set.
        // Otherwise any old array is replaced by n zeros or n nulls.
        set_type(type);
        Field f = arrayField();
        if (f != null) {
            put(f, Array.newInstance(f.getType().getComponentType(), n));
        }
    }

    public void set(float value, int i) {
        // The natural type applies only to empty data. Example: a fresh data with set(1.5f, 3)
        // becomes type 100 with {0, 0, 0, 1.5}.
        put(i, value, (long) value, 100);
    }

    public void set(double value, int i) {
        put(i, value, (long) value, 110);
    }

    public void set(int value, int i) {
        put(i, value, value, 105);
    }

    public void set(short value, int i) {
        put(i, value, value, 113);
    }

    public void set(long value, int i) {
        put(i, value, value, 114);
    }

    public void set(float x, float y, int i) {
        dXY v = new dXY();
        v.x_data = x;
        v.y_data = y;
        set(v, i);
    }

    /** A USTR element from a DAQ value: event number, value, status, time and name. */
    public void set(int evnum, float value, int status, int time_s, String name, int i) {
        // The status is kept in the float field f2_data.
        dUSTR v = new dUSTR();
        v.i1_data = evnum;
        v.f1_data = value;
        v.f2_data = status;
        v.tm = new time_t(time_s);
        v.str_data = name.getBytes();
        set(v, i);
    }

    public void set(dXY value, int i) {
        putElement(102, i, value);
    }

    public void set(dUSTR value, int i) {
        putElement(103, i, value);
    }

    public void set(dXYZS value, int i) {
        putElement(108, i, value);
    }

    public void set(dTHUMBNAIL value, int i) {
        putElement(120, i, value);
    }

    public void set(dTS_INT value, int i) {
        putElement(1001, i, value);
    }

    public void set(dTS_FLOAT value, int i) {
        putElement(1002, i, value);
    }

    public void set(dTS_USTR value, int i) {
        putElement(1006, i, value);
    }

    /** Stores spectrum i of a time-stamped spectrum array (type 1013). Returns 0 on failure. */
    public int set_ts_spect(time_t tm, short msec, short status, dSPECTRUM sp, int i) {
        // Copies the spectrum first; the no_copy variant stores the caller's object itself, so
        // later changes to it show here.
        return set_ts_spect_no_copy(tm, msec, status, (dSPECTRUM) copy(sp), i);
    }

    public int set_ts_spect_no_copy(time_t tm, short msec, short status, dSPECTRUM sp, int i) {
        // A negative index or a missing spectrum stores nothing and returns 0.
        if (i < 0 || sp == null) {
            return 0;
        }
        dTS_SPECTRUM v = new dTS_SPECTRUM();
        v.sp = sp;
        v.tsec = tm.value;
        v.tmsec = msec;
        v.tstatus = status;
        putElement(1013, i, v);
        return 1;
    }

    /** Stores group spectrum i of a time-stamped group spectrum array (type 1015). */
    public int set_ts_gspect_no_copy(time_t tm, short msec, short status, dGSPECTRUM gs, int i) {
        // Same rules as set_ts_spect_no_copy: the group spectrum is stored as given, not copied.
        if (i < 0 || gs == null) {
            return 0;
        }
        dTS_GSPECTRUM v = new dTS_GSPECTRUM();
        v.hdr = new dTSH();
        v.hdr.tsec = tm.value;
        v.hdr.tmsec = msec;
        v.hdr.status = status;
        v.val = gs;
        putElement(1015, i, v);
        return 1;
    }

    private void putElement(int natural, int i, Object value) {
        Field f = arrayField();
        // When the current array does not hold exactly this element class, the data switches to
        // the element's own array type; the array of the new type is used from then on.
        if (f == null || f.getType().getComponentType() != value.getClass()) {
            set_type(natural);
            f = arrayField();
        }
        // Grows the array to at least i + 1 elements and keeps the old ones; a gap stays null,
        // e.g. storing at 5 into a 3-element array leaves 3 and 4 null.
        Object a = grow(f, i + 1);
        // Time-stamped spectra are stored as given because their callers decide on copying; every
        // other element is copied.
        Array.set(a, i, value instanceof dTS_SPECTRUM || value instanceof dTS_GSPECTRUM ? value : copy(value));
    }

    /** Element i of a numeric array, or the scalar when this is none; a fresh data becomes the given array type. */
    private void put(int i, double d, long l, int natural) {
        // Only empty data takes the natural type; a typed data keeps its type and converts the
        // value to it.
        if (type() == 0) {
            set_type(natural);
        }
        Field f = arrayField();
        if (f == null || !f.getType().getComponentType().isPrimitive()) {
            // Scalars and object arrays take the value as text of their own type. Example: an int
            // scalar given 7.9f gets l = 7 and so 7; a float scalar gets "7.900000095367432".
            set_from_string(type() == 2 || type() == 6 ? Double.toString(d) : Long.toString(l));
            return;
        }
        // A negative index is clamped to 0 before growing.
        Object a = grow(f, Math.max(i, 0) + 1);
        Class<?> c = a.getClass().getComponentType();
        i = Math.max(i, 0);
        if (c == float.class) {
            Array.setFloat(a, i, (float) d);
        } else if (c == double.class) {
            Array.setDouble(a, i, d);
        } else if (c == int.class) {
            Array.setInt(a, i, (int) l);
        } else if (c == short.class) {
            Array.setShort(a, i, (short) l);
        } else if (c == long.class) {
            Array.setLong(a, i, l);
        } else {
            // Any other primitive array is assumed to be a byte array; the value is cut to its low
            // 8 bits, e.g. 300 gives 44.
            Array.setByte(a, i, (byte) l);
        }
    }

    // ---------- texts to values ----------

    /** Sets the value from its text, read as the current type (a fresh data becomes a text). */
    public void set_from_string(String s) {
        // Whitespace separates the tokens. Blank text gives one empty token, which every number
        // parser below rejects.
        String[] t = s.trim().split("\\s+");
        int type = type();
        switch (type) {
            // Text types and empty data keep s exactly as given, untrimmed.
            case 0: case 3: case 5: case 7: set(s); return;
            case 20: set_xml(s); return;
            // Parsing as a long lets "4294967295" pass; cast to int it becomes -1, and set keeps
            // type 28, which reads back 4294967295.
            case 1: case 28: set((int) Long.parseLong(t[0])); return;
            case 2: set(Float.parseFloat(t[0])); return;
            case 4: set_bool(Integer.parseInt(t[0])); return;
            case 6: set(Double.parseDouble(t[0])); return;
            // Same for 16 bits: "65535" becomes (short) -1, which type 27 reads as 65535.
            case 25: case 27: set((short) Integer.parseInt(t[0])); return;
            case 26: set(Long.parseLong(t[0])); return;
            // Accepts the full unsigned range, e.g. "18446744073709551615" stores the bits of -1.
            case 29: set(Long.parseUnsignedLong(t[0])); return;
            case 14: set(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])); return;
            case 15: set(Integer.parseInt(t[0]), Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])); return;
            case 16: case 103:
                dUSTR u = new dUSTR();
                u.i1_data = Integer.parseInt(t[0]);
                u.f1_data = Float.parseFloat(t[1]);
                u.f2_data = Float.parseFloat(t[2]);
                u.tm = new time_t(Integer.parseInt(t[3]));
                // The fifth part keeps its inner spaces: "3 1.5 0 100 beam pos" gives i1 3, f1
                // 1.5, f2 0, time 100 and text "beam pos".
                String[] r = s.trim().split("\\s+", 5);
                u.str_data = (r.length > 4 ? r[4] : "").getBytes();
                // Replaces any old array with a single element before storing.
                allocate_array(type, 1, 0);
                set(u, 0);
                return;
            case 19:
                dSPECTRUM sp = new dSPECTRUM();
                sp.comment = new byte[0];
                // The spectrum takes the data's time. The first two tokens are start and
                // increment, e.g. "0 0.5 1 2 3" gives three values.
                sp.tm = new time_t(blk.tm.value);
                sp.s_start = Float.parseFloat(t[0]);
                sp.s_inc = Float.parseFloat(t[1]);
                sp.d_spect_array = new float[t.length - 2];
                for (int i = 2; i < t.length; i++) {
                    sp.d_spect_array[i - 2] = Float.parseFloat(t[i]);
                }
                set(sp);
                return;
            case 22:
                dIMH h = new dIMH();
                // Tokens are width, height and bytes per pixel, then one byte per pixel: "2 1 1 10
                // 20" gives a 2x1 image.
                h.width = h.aoi_width = Integer.parseInt(t[0]);
                h.height = h.aoi_height = Integer.parseInt(t[1]);
                h.bpp = Integer.parseInt(t[2]);
                h.ebitpp = 8 * h.bpp;
                h.hbin = h.vbin = 1;
                byte[] px = new byte[t.length - 3];
                for (int i = 3; i < t.length; i++) {
                    px[i - 3] = (byte) Integer.parseInt(t[i]);
                }
                set_image(px, px.length, h);
                return;
            case 101: case 102:
                // Tokens come in pairs; an odd last token is dropped, so 5 tokens give 2 elements.
                allocate_array(type, t.length / 2, 0);
                for (int i = 0; i + 1 < t.length; i += 2) {
                    if (type == 102) {
                        set(Float.parseFloat(t[i]), Float.parseFloat(t[i + 1]), i / 2);
                    } else {
                        dTDS v = new dTDS();
                        v.tm = new time_t(Integer.parseInt(t[i]));
                        v.data = Float.parseFloat(t[i + 1]);
                        v.status = new u_char();
                        // Stores the new history element directly, without the copy that set
                        // applies.
                        Array.set(array(), i / 2, v);
                    }
                }
                return;
            default:
                Field f = arrayField();
                // Scalar structures and other object arrays have no text form here; only primitive
                // arrays go on.
                if (f == null || !f.getType().getComponentType().isPrimitive()) {
                    throw new IllegalArgumentException("cannot set " + type_string() + " from text");
                }
                // One element per token, each parsed by the indexed variant below.
                allocate_array(type, t.length, 0);
                for (int i = 0; i < t.length; i++) {
                    set_from_string(t[i], i);
                }
        }
    }

    /** Sets element i from its text; for a scalar the value. */
    public void set_from_string(String s, int i) {
        Field f = arrayField();
        // Scalars and object arrays ignore the index and take the whole text.
        if (f == null || !f.getType().getComponentType().isPrimitive()) {
            set_from_string(s);
        } else if (f.getType().getComponentType() == float.class || f.getType().getComponentType() == double.class) {
            // Floating arrays parse a double; integer arrays parse a long, so "1.5" in an int
            // array throws NumberFormatException.
            double d = Double.parseDouble(s.trim());
            put(i, d, (long) d, type());
        } else {
            long l = Long.parseLong(s.trim());
            put(i, l, l, type());
        }
    }

    // ---------- output ----------

    /** One line naming the address, the type and the data's time. */
    public String getHeaderString(String adr) {
        // The time is whole seconds, formatted in the default time zone.
        return "# " + adr + "  " + type_string() + "  "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(blk.tm.value * 1000L));
    }

    /** Writes the header line and then one line per value. */
    public void saveToStream(PrintStream out, String adr) {
        out.println(getHeaderString(adr));
        // Empty data writes only the header; a scalar writes one line.
        for (int i = 0; i < length(); i++) {
            out.println(get_string(i));
        }
        out.flush();
    }

    // ---------- where the arrays are kept ----------

    /** The object holding the array of the current type, made when missing. */
    private Object holder() {
        // Spectra, byte and MDAF arrays live inside a nested structure that is created on first
        // use, so even a read such as array() can create it. All other arrays sit in the union
        // itself.
        EqDataUnion u = blk.data_u;
        switch (type()) {
            case 19: return u.d_spectrum != null ? u.d_spectrum : (u.d_spectrum = new dSPECTRUM());
            case 24: return u.d_gspectrum != null ? u.d_gspectrum : (u.d_gspectrum = new dGSPECTRUM());
            case 106: return u.d_byte_struct != null ? u.d_byte_struct : (u.d_byte_struct = new dA_BYTE());
            case 109: return u.d_mdaf != null ? u.d_mdaf : (u.d_mdaf = new dMDAF());
            default: return u;
        }
    }

    /**
     * Types sharing a field: 16 and 103 use d_ustr_array, and 105 and 111 use d_int_array. Null
     * marks a type without an array.
     */
    private Field arrayField() {
        String name;
        switch (type()) {
            case 19: name = "d_spect_array"; break;
            case 24: name = "d_gspect_array"; break;
            case 106: name = "d_byte_array"; break;
            case 109: name = "d_farray"; break;
            case 100: name = "d_float_array"; break;
            case 101: name = "d_tds_array"; break;
            case 102: name = "d_xy_array"; break;
            case 16: case 103: name = "d_ustr_array"; break;
            case 105: case 111: name = "d_int_array"; break;
            case 108: name = "d_xyzs_array"; break;
            case 110: name = "d_double_array"; break;
            case 113: name = "d_short_array"; break;
            case 114: name = "d_long_array"; break;
            case 116: name = "d_ushort_array"; break;
            case 117: name = "d_uint_array"; break;
            case 118: name = "d_ulong_array"; break;
            case 120: name = "d_thumbnail_array"; break;
            case 1001: name = "d_ts_int_array"; break;
            case 1002: name = "d_ts_float_array"; break;
            case 1006: name = "d_ts_ustr_array"; break;
            case 1013: name = "d_ts_spectrum_array"; break;
            case 1015: name = "d_ts_gspectrum_array"; break;
            case 1016: name = "d_keyval_array"; break;
            default: return null;
        }
        try {
            return holder().getClass().getField(name);
        } catch (NoSuchFieldException e) {
            // Raised when the holder class has no public field of that name.
            throw new IllegalStateException(e);
        }
    }

    private Object array() {
        Field f = arrayField();
        try {
            return f == null ? null : f.get(holder());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void put(Field f, Object a) {
        try {
            f.set(holder(), a);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The array of the current type with at least n elements. */
    private Object grow(Field f, int n) {
        // Only grows, never shrinks. Example: a length of 4 with n 6 gives a new array of 6
        // holding the first 4 values.
        Object a = array();
        if (a == null || Array.getLength(a) < n) {
            Object b = Array.newInstance(f.getType().getComponentType(), n);
            fit(a, b);
            put(f, a = b);
        }
        return a;
    }

    private Object element(int i) {
        Object a = array();
        // Negative indexes read element 0; indexes past the end give null, and primitive elements
        // come back boxed.
        i = Math.max(i, 0);
        return a == null || i >= Array.getLength(a) ? null : Array.get(a, i);
    }

    /** A deep copy of a value of this package (arrays included); other objects are shared. */
    private static Object copy(Object o) {
        if (o == null) {
            return null;
        }
        Class<?> c = o.getClass();
        if (c.isArray()) {
            // Arrays are rebuilt: primitive contents are copied in bulk, object elements one by
            // one through copy.
            Object a = Array.newInstance(c.getComponentType(), Array.getLength(o));
            if (c.getComponentType().isPrimitive()) {
                fit(o, a);
            } else {
                for (int i = 0; i < Array.getLength(o); i++) {
                    Array.set(a, i, copy(Array.get(o, i)));
                }
            }
            return a;
        }
        if (c.getPackage() != EqData.class.getPackage()) {
            // Objects from other packages, such as Strings or an image's ByteBuffer, are shared
            // rather than copied.
            return o;
        }
        try {
            // Needs a no-argument constructor; only public fields, inherited ones included, are
            // copied, and any other field keeps its constructor value.
            Object n = c.getDeclaredConstructor().newInstance();
            for (Field f : c.getFields()) {
                f.set(n, copy(f.get(o)));
            }
            return n;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
