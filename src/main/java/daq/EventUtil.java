/*
 * Helpers for the DAQ stream: the data format of the last frame received, the decoding family
 * (structure type) of each data type, the sub-channels of the spectrum types, values of slow-data
 * blocks, linac names and the fixed-width names in headers.
 */
package daq;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ttf.doocs.clnt.EqData;

public class EventUtil {

    private static volatile boolean data_format_2010 = true;

    /** Sub-channel names of the data types that carry several spectra or values. */
    private static final String[] UPD = {"EVENT", "VALUE", "STATUS", "TIME"};
    private static final String[][] SUBCH = new String[64][];
    static {
        String[] xyq = {"X", "Y", "Q"}, iq = {"I", "Q"}, xv = {"X", "V"}, ch = {"CH"};
        set(xyq, 6, 38); set(new String[] {"X", "Y", "I", "Q"}, 7, 39); set(new String[] {"X", "Y", "C"}, 8, 40);
        set(ch, 9, 12, 41, 44); set(new String[] {"Q"}, 10, 42); set(iq, 11, 43, 19, 51);
        set(xv, 14, 15, 20, 21, 46); set(new String[] {"PM", "E1", "E2", "E3"}, 16, 48);
        set(new String[] {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"}, 17, 49);
        set(new String[] {"MCP1", "MCP2", "MCP3", "MCP4", "PHD1", "PHD2", "MCP5", "MCP6"}, 18, 50);
        set(new String[] {"ROI1"}, 24); set(new String[] {"ROI1", "ROI2"}, 25); set(new String[] {"ROI1", "ROI2", "ROI3"}, 26);
        int[][] nch = {{45, 2}, {47, 4}, {52, 6}, {53, 8}, {60, 3}, {61, 5}, {62, 7}};
        for (int[] n : nch) {
            String[] s = new String[n[1]];
            for (int i = 0; i < s.length; i++) s[i] = "CH" + (i + 1);
            set(s, n[0]);
        }
        set(UPD, 1, 33);
    }

    private static void set(String[] names, int... dtypes) {
        for (int d : dtypes) SUBCH[d] = names;
    }

    public static void set_data_format_2010(boolean f) {
        data_format_2010 = f;
    }

    public static boolean is_data_format_2010() {
        return data_format_2010;
    }

    /** Environment and update events carry slow data. */
    public static boolean is_slow_event(int evtype) {
        return evtype == Event_HH.TTF2_EVTYPE.TTF2_EV_ENV || evtype == Event_HH.TTF2_EVTYPE.TTF2_EV_UPD;
    }

    /**
     * Decoding family of a data type: 0 plain EqData block, 16 name/value pairs, 22 image, 103
     * update values, 1013 spectra, 1015 2010 spectra with statistics; -1 unknown.
     */
    public int get_data_structure_type(int dtype) {
        switch (dtype) {
            case 23: return 0;
            case 22: return 16;
            case 13: case 27: return 22;
            case 1: case 3: case 4: case 5: case 33: case 35: case 36: case 37: return 103;
            case 28: return 1015;
            default:
        }
        if ((dtype >= 6 && dtype <= 12) || (dtype >= 14 && dtype <= 21) || (dtype >= 24 && dtype <= 26)) return 1013;
        if ((dtype >= 38 && dtype <= 53) || (dtype >= 60 && dtype <= 62)) return 1015;
        return -1;
    }

    /** Each update value takes 272 bytes: a 256-byte name, status, time (s, us) and the value. */
    public int get_number_of_upd_channels_2010(ChannelHeader2010 h) {
        int n = (h.ldata - ChannelHeader2010.size()) / 272;
        return n < 0 ? 0 : n;
    }

    /** Number of sub-channels of a data type, or the number of spectra the data holds. */
    public static int get_channel_number(int dtype, EqData d) {
        if (d != null && d.array_length() > 0) return d.array_length();
        dtype &= 0xffff;
        return dtype < SUBCH.length && SUBCH[dtype] != null ? SUBCH[dtype].length : 1;
    }

    /** Name of sub-channel subch of a data type, prefixed by base and a dot when base is given. */
    public static String get_chan_name(int dtype, int subch, String base) {
        dtype &= 0xffff;
        String[] n = dtype < SUBCH.length ? SUBCH[dtype] : null;
        String s = n != null && subch >= 0 && subch < n.length ? n[subch] : "CH" + (subch + 1);
        return base == null ? s : base + "." + s;
    }

    /** The data type under which a value read from a file is kept in the cache. */
    public static int get_default_data_type(EqData d) {
        switch (d.type()) {
            case 22: return 27;
            case 103: return 33;
            case 1013: return 9;
            case 1015: return 41;
            default: return 23;
        }
    }

    /** Names of the block types whose bits are set in mask, joined by sep (a space when null). */
    public static String block_name_from_mask(int mask, String sep, int first) {
        StringBuilder sb = new StringBuilder();
        int off = mask < 0 ? 32 : 0;
        mask &= 0x7fffffff;
        for (int j = first; j < 31; j++) {
            if ((mask & (1 << j)) != 0) {
                if (sb.length() > 0) sb.append(sep == null ? " " : sep);
                sb.append(DaqEvent.sblock_types_a[j + off][0]);
            }
        }
        return sb.toString();
    }

    /** Index of a linac name in DaqEvent.TTF2_ADM_ROOT_DIR (any case), -1 when unknown. */
    public static int GetLinacIndex(String linac) {
        for (int i = 0; linac != null && i < DaqEvent.TTF2_ADM_ROOT_DIR.length; i++) {
            if (DaqEvent.TTF2_ADM_ROOT_DIR[i].equalsIgnoreCase(linac)) return i;
        }
        return -1;
    }

    public static int ttf2_slow_block_first_time_s(ttf2_slow_data_block_2010 b) { return b.entries > 0 ? b.time_s[0] : 0; }
    public static int ttf2_slow_block_first_time_us(ttf2_slow_data_block_2010 b) { return b.entries > 0 ? b.time_us[0] : 0; }
    public static int ttf2_slow_block_first_evid(ttf2_slow_data_block_2010 b) { return b.entries > 0 ? b.evid[0] : 0; }
    public static int ttf2_slow_block_last_time_s(ttf2_slow_data_block_2010 b) { return b.entries > 0 ? b.time_s[b.entries - 1] : 0; }
    public static int ttf2_slow_block_last_time_us(ttf2_slow_data_block_2010 b) { return b.entries > 0 ? b.time_us[b.entries - 1] : 0; }
    public static int ttf2_slow_block_last_evid(ttf2_slow_data_block_2010 b) { return b.entries > 0 ? b.evid[b.entries - 1] : 0; }
    public static int ttf2_slow_block_first_time_s(ttf2_slow_data_block_2024 b) { return b.entries > 0 ? b.time_s[0] : 0; }
    public static int ttf2_slow_block_first_time_us(ttf2_slow_data_block_2024 b) { return b.entries > 0 ? b.time_us[0] : 0; }
    public static long ttf2_slow_block_first_evid(ttf2_slow_data_block_2024 b) { return b.entries > 0 ? b.evid[0] : 0; }
    public static int ttf2_slow_block_last_time_s(ttf2_slow_data_block_2024 b) { return b.entries > 0 ? b.time_s[b.entries - 1] : 0; }
    public static int ttf2_slow_block_last_time_us(ttf2_slow_data_block_2024 b) { return b.entries > 0 ? b.time_us[b.entries - 1] : 0; }
    public static long ttf2_slow_block_last_evid(ttf2_slow_data_block_2024 b) { return b.entries > 0 ? b.evid[b.entries - 1] : 0; }

    /** A name in a fixed-width field, up to the first zero byte. */
    static String name_from_bytes(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1).trim();
    }

    /** A name in a zero-filled field of len bytes. */
    static byte[] name_to_bytes(String s, int len) {
        byte[] n = s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
        return Arrays.copyOf(n, len);
    }
}
