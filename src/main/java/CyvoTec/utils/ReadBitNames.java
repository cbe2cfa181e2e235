/*
 * Names of the bits of a status word. The server keeps them in the property "<adr>.BITNAMES", one
 * USTR per bit: its number in the int field and its name as text. preDefBits names bits that have
 * no list.
 */
package CyvoTec.utils;

import java.awt.Component;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dUSTR;

public class ReadBitNames {

    /** "bit 0" .. "bit 63" */
    public static String[] preDefBits = new String[64];

    static {
        for (int i = 0; i < preDefBits.length; i++) {
            preDefBits[i] = "bit " + i;
        }
    }

    /**
     * The names by bit number, read from "<adr>.BITNAMES"; null when the address has none. A bit
     * missing from the list gets its preDefBits name.
     */
    public static String[] readBitNames(String adr, Component comp) {
        if (adr == null || !EqAdr.isValidAdr(adr)) {
            return null;
        }
        EqCall eq = new EqCall();
        EqData out = new EqData();
        eq.get(new EqAdr(adr + ".BITNAMES"), new EqData(), out);
        if (out.error() != 0 || out.length() == 0) {
            return null;
        }
        int n = 0;
        for (int i = 0; i < out.length(); i++) {
            dUSTR u = out.get_ustr(i);
            n = Math.max(n, (u == null ? i : u.i1_data) + 1);
        }
        String[] names = new String[Math.min(n, 64)];
        for (int i = 0; i < names.length; i++) {
            names[i] = preDefBits[i];
        }
        for (int i = 0; i < out.length(); i++) {
            dUSTR u = out.get_ustr(i);
            int bit = u == null ? i : u.i1_data;
            if (bit >= 0 && bit < names.length) {
                names[bit] = out.get_string_arg(i).trim();
            }
        }
        return names;
    }
}
