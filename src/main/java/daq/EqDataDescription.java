/*
 * Description of one data item of a list read from a file: its type and, for keyed data, the keys.
 */
package daq;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dKEYVAL;

public class EqDataDescription {
    public int type;
    public String[] keys;

    public EqDataDescription(EqData d) {
        type = d.type();
        dKEYVAL[] k = d.get_keys();
        if (k != null) {
            keys = new String[k.length];
            for (int i = 0; i < k.length; i++) keys[i] = k[i].val == null ? "" : new String(k[i].val);
        }
    }
}
