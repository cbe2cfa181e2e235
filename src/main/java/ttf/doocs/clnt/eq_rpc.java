/*
 * The type codes of control-system data, as EqData.type() gives them. The field names are what
 * the user sees for a code (DOOCSDial and EqData.type_string look them up by reflection).
 */
package ttf.doocs.clnt;

/**
 * Only constants: they are compared with EqDataUnion.data_sel, and because code looks up the field
 * names by reflection, renaming a field changes the text users see for its code.
 */
public class eq_rpc {

    public static final int DATA_NULL = 0;
    public static final int DATA_INT = 1;
    public static final int DATA_FLOAT = 2;
    public static final int DATA_STR = 3;
    public static final int DATA_BOOL = 4;
    public static final int DATA_STRING = 5;
    public static final int DATA_DOUBLE = 6;
    public static final int DATA_TEXT = 7;
    /**
     * The codes are not contiguous: 8 to 11, 17, 21 and 23 have no constant here, so a reflective
     * lookup of such a code finds no name.
     */
    public static final int DATA_TDS = 12;
    public static final int DATA_XY = 13;
    public static final int DATA_IIII = 14;
    public static final int DATA_IFFF = 15;
    public static final int DATA_USTR = 16;
    public static final int DATA_TTII = 18;
    public static final int DATA_SPECTRUM = 19;
    public static final int DATA_XML = 20;
    public static final int DATA_IMAGE = 22;
    public static final int DATA_GSPECTRUM = 24;
    public static final int DATA_SHORT = 25;
    public static final int DATA_LONG = 26;
    public static final int DATA_USHORT = 27;
    public static final int DATA_UINT = 28;
    public static final int DATA_ULONG = 29;
    /**
     * From 100 up the codes carry the A_ prefix, except DATA_MDA_FLOAT; DATA_A_BYTE pairs by name
     * with the dA_BYTE structure, which has its own dimensions, not with a bare byte array.
     */
    public static final int DATA_A_FLOAT = 100;
    public static final int DATA_A_TDS = 101;
    public static final int DATA_A_XY = 102;
    public static final int DATA_A_USTR = 103;
    public static final int DATA_A_INT = 105;
    public static final int DATA_A_BYTE = 106;
    public static final int DATA_A_XYZS = 108;
    public static final int DATA_MDA_FLOAT = 109;
    public static final int DATA_A_DOUBLE = 110;
    public static final int DATA_A_SHORT = 113;
    public static final int DATA_A_LONG = 114;
    public static final int DATA_A_USHORT = 116;
    public static final int DATA_A_UINT = 117;
    public static final int DATA_A_ULONG = 118;
    public static final int DATA_A_THUMBNAIL = 120;
    /**
     * The time-stamped arrays start at 1001; 121 to 1000 have no constant here.
     */
    public static final int DATA_A_TS_INT = 1001;
    public static final int DATA_A_TS_FLOAT = 1002;
    public static final int DATA_A_TS_USTR = 1006;
    public static final int DATA_A_TS_SPECTRUM = 1013;
    public static final int DATA_A_TS_GSPECTRUM = 1015;
    public static final int DATA_A_KEYVAL = 1016;
}
