/*
 * Holds EqDataDtype items, one cache record chosen by the 64-bit flag (the other stays null) and a
 * status that starts at -1.
 */
package daq;

import java.util.Vector;

public class DAQeqResult
{
    public Vector<EqDataDtype> data;
    public EqDataCacheRecord rec;
    public EqDataCacheRecord_2024 rec2024;
    public int status;
    public DAQeqResult(boolean evid64bitmode)
    {
    	data = new Vector<EqDataDtype>();
    	if(!evid64bitmode) rec = new EqDataCacheRecord();
    	else rec2024 = new EqDataCacheRecord_2024();
        status = -1;
     }
}
