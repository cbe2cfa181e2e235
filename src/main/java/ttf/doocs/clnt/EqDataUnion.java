/*
 * The value of an EqData block. data_sel is the type code (see eq_rpc) and says which of the
 * fields holds the value; the others stay unused.
 */
package ttf.doocs.clnt;

/**
 * A tagged holder: a reader compares data_sel with the eq_rpc codes and reads only the matching
 * field, for example data_sel 105 (DATA_A_INT) with d_int_array.
 */
public class EqDataUnion {

    public int data_sel;

    public int d_int;
    public float d_float;
    public int d_bool;
    public double d_double;
    public short d_short;
    public long d_long;
    /**
     * d_ushort is a signed Java short, so a value above 32767 reads negative unless masked with
     * 0xFFFF; d_ulong in a signed long behaves the same above Long.MAX_VALUE.
     */
    public short d_ushort;
    public int d_uint;
    public long d_ulong;
    public dTEXT d_text;
    public dXML d_xml;
    public dTDS d_tds;
    public dXY d_xy;
    public dIIII d_iiii;
    public dIFFF d_ifff;
    public dTTII d_ttii;
    public dSPECTRUM d_spectrum;
    public dGSPECTRUM d_gspectrum;
    public dIMAGE d_image;
    public dA_BYTE d_byte_struct;
    public dMDAF d_mdaf;

    /**
     * The array fields carry no separate count, so each array's length is its element count.
     */
    public float[] d_float_array;
    public double[] d_double_array;
    public int[] d_int_array;
    public short[] d_short_array;
    public long[] d_long_array;
    public short[] d_ushort_array;
    public int[] d_uint_array;
    public long[] d_ulong_array;
    public dTDS[] d_tds_array;
    public dXY[] d_xy_array;
    public dUSTR[] d_ustr_array;
    public dXYZS[] d_xyzs_array;
    public dTHUMBNAIL[] d_thumbnail_array;
    public dTS_SPECTRUM[] d_ts_spectrum_array;
    public dTS_GSPECTRUM[] d_ts_gspectrum_array;
    public dKEYVAL[] d_keyval_array;
    public dTS_INT[] d_ts_int_array;
    public dTS_FLOAT[] d_ts_float_array;
    public dTS_USTR[] d_ts_ustr_array;
}
