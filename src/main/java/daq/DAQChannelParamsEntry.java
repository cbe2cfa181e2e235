/*
 * Holds display and acquisition settings for one named channel: a sample window, a vertical range,
 * an averaging count, a step derived from a frequency, a selected reduction function, and on/off
 * flags for 64 subchannels. The FuncType enum, the functions name table and the hint table share
 * one index order, so the switch methods map each constant to the same slot in all three.
 * Alongside, it keeps a per-subchannel, per-function table of running averages that
 * UpdateStatistics fills only after SetDoStatistics(true), and that ResetStatistics zeroes.
 */
package daq;

import java.text.NumberFormat;

public class DAQChannelParamsEntry
{
    private String chan = "NotSet";
    public float first_sample = 700.f, last_sample = 700.f;
    public float first_y = 0, last_y = 480.f;
    public int samples_mean = 1, step=1;
    public boolean insamples = true;
    public int firstbunch = 700;
    private boolean chanon[];
    public int devtype = 0;
    public boolean scaled = true;
    

    public enum FuncType { MEAN, MAX, MIN, DIFF, RMS, COFM, ARRAY };
    /**
     * Display names in the same order as the FuncType constants; the statistics tables are sized
     * from its length, so adding an entry widens every subchannel row.
     */
    final public static String[] functions = { "mean", "max", "min", "maxdiff", "RMS", "CofM", "Array"};
    /**
     * Formula hints in the same index order as functions.
     */
    private String [] FuncTypeStr = { "sum(data)/n", "max(data)", "min(data)", "max(max(data) - min(data))", "sqrt(sum(data*data)/n)", "sum(data*x)/sum(data)", "float[]" };

    public FuncType get_function()
	{ return funcType;}
    /**
     * A null argument falls back to the currently selected funcType.
     */
    public String get_function(FuncType t)
	{
	    FuncType lt = t;
	    if(lt==null) lt = funcType;
	    switch(lt)
		{
		case MEAN: return functions[0];
		case MAX: return functions[1];
		case MIN: return functions[2];
		case DIFF: return functions[3];
		case RMS: return functions[4];
		case COFM: return functions[5];
		case ARRAY: return functions[6];
		}
	    return null;
	}
    /**
     * Gives the index into functions, FuncTypeStr and the statistics columns for t; being static,
     * it has no selected function to fall back on.
     */
    public static int get_function_as_int(FuncType t)
	{
	    FuncType lt = t;
	    switch(lt)
		{
		case MEAN: return 0;
		case MAX: return 1;
		case MIN: return 2;
		case DIFF: return 3;
		case RMS: return 4;
		case COFM: return 5;
		case ARRAY: return 6;
		}
	    return -1;
	}
    public String get_function_hint(FuncType t)
	{
	    FuncType lt = t;
	    if(lt==null) lt = funcType;
            switch(lt)
                {
                case MEAN: return FuncTypeStr[0];
                case MAX: return FuncTypeStr[1];
                case MIN: return FuncTypeStr[2];
                case DIFF: return FuncTypeStr[3];
                case RMS: return FuncTypeStr[4];
                case COFM: return FuncTypeStr[5];
                case ARRAY: return FuncTypeStr[6];
                }
            return null;
	}
    public FuncType set_function(FuncType f)
	{  funcType=f; return f; }
    
    /**
     * Selected reduction; defaults to MEAN, and supplies the fallback for the null-argument
     * lookups above.
     */
    public FuncType funcType = FuncType.MEAN;
    
    //statistics
    boolean do_stats;
    /**
     * statistics[ch][t] holds the running average for subchannel ch under function index t, and
     * nstat[ch][t] holds how many values went into it.
     */
    double statistics[][];
    int nstat[][];
    
    public DAQChannelParamsEntry()
    {
        chanon = new boolean[64];
        for(int i=0;i<chanon.length;i++) chanon[i]=false;
        statistics = new double[64][];
        nstat = new int[64][];
        // Each of the 64 subchannels gets one zeroed average and count per function.
        for(int ch=0;ch<64;ch++)
        {
            statistics[ch] = new double[functions.length];
            nstat[ch] = new int[functions.length];
            for(int i=0;i<functions.length;i++) {statistics[ch][i]=0.;nstat[ch][i]=0;}
        }
        // Statistics start disabled, so UpdateStatistics returns 0 until SetDoStatistics(true) is
        // called.
        do_stats = false;
    }
    public DAQChannelParamsEntry(String title, float fs, float ls, int s, float freq)
    {
            chan = title;
            first_sample = fs;
            last_sample = ls;
            samples_mean = s;
            // Converts the frequency into an integer step by truncation, e.g. freq 250 gives 4 and
            // freq 3 gives 333.
            step = (int)(1000./(double)freq);
            chanon = new boolean[64];
            for(int i=0;i<chanon.length;i++) chanon[i]=false;
            statistics = new double[64][];
            nstat = new int[64][];
            for(int ch=0;ch<64;ch++)
            {
                statistics[ch] = new double[functions.length];
                nstat[ch] = new int[functions.length];
                for(int i=0;i<functions.length;i++) {statistics[ch][i]=0.;nstat[ch][i]=0;}
            }
            do_stats = false;
    }
    
    public DAQChannelParamsEntry(String title, float fs, float ls, int s, float freq, int fy, int ly)
    {
            first_y = fy;
            last_y = ly;
            chan = title;
            first_sample = fs;
            last_sample = ls;
            samples_mean = s;
            step = (int)(1000./(double)freq);
            
            chanon = new boolean[64];
            for(int i=0;i<chanon.length;i++) chanon[i]=false;
            
            statistics = new double[64][];
            nstat = new int[64][];
            for(int ch=0;ch<64;ch++)
            {
                statistics[ch] = new double[functions.length];
                nstat[ch] = new int[functions.length];
                for(int i=0;i<functions.length;i++) {statistics[ch][i]=0.;nstat[ch][i]=0;}
            }
            do_stats = false;
    }
    
    //statistics
    public boolean SetDoStatistics(boolean d)
    {
        do_stats = d;
        return do_stats;
    }
    public void ResetStatistics(int ch)
    {
        // Out-of-range subchannels are reported on standard output and ignored instead of
        // throwing.
        if(ch<0 || ch>=64) {System.out.println("ResetStatistics() Invalid subchannel number: "+ch);return;}
        for(int i=0;i<functions.length;i++) {statistics[ch][i]=0.d;nstat[ch][i]=0;}
    }
    public void ResetStatistics()
    {
        for(int ch=0;ch<64;ch++)
            ResetStatistics(ch);
    }
    public double GetStatistics(int ch, int t)
    {
        // On a bad index the message names only ch, and the returned 0 looks the same as a stored
        // zero.
        if(ch<0 || ch>=64 || t<0 || t>=statistics[0].length) {System.out.println("GetStatistics() Invalid subchannel number: "+ch);return 0.d;}
        return statistics[ch][t];
    }
    public String GetStatistics(int ch)
    {
        NumberFormat nfd = NumberFormat.getNumberInstance();
        String out = "";
        // Only nonzero entries are appended, formatted with the default locale's NumberFormat, so
        // an untouched subchannel yields an empty string.
        if(statistics[ch][0] != 0.d) out=out.concat(" Mean:"+nfd.format( statistics[ch][0] ));
        if(statistics[ch][1] != 0.d) out=out.concat(" Max:"+nfd.format( statistics[ch][1] ));
        if(statistics[ch][2] != 0.d) out=out.concat(" Min:"+nfd.format( statistics[ch][2] ));
        if(statistics[ch][3] != 0.d) out=out.concat(" Diff:"+nfd.format( statistics[ch][3] ));
        
        if(statistics[ch][4] != 0.d) out=out.concat(" RMS:"+nfd.format( statistics[ch][4] ));
        if(statistics[ch][5] != 0.d) out=out.concat(" Cofm:"+nfd.format( statistics[ch][5] ));
        if(statistics[ch][6] != 0.d) out=out.concat(" ARRAY:"+nfd.format( statistics[ch][6] ));
        return out;
    }
    public double UpdateStatistics(int ch, int t, double d)
    {
        //Calculate statistics for the channel ch
        //Updates statistics[ch] field with d as a new element of array data
        
        if(!do_stats) return 0;
        // Rejects bad indices as GetStatistics does; otherwise folds d into a running average
        // where the first value is stored as is and later ones use new = (old*n + d)/(n+1), e.g.
        // old 2.0, n 1, d 4.0 gives 3.0 and the count becomes 2.
        if(ch<0 || ch>=64 || t<0 || t>=statistics[0].length) {System.out.println("UpdateStatistics() Invalid subchannel number: "+ch);return 0.d;}
        //update mean
        if(nstat[ch][t]==0)
            statistics[ch][t] = d;
        else
            statistics[ch][t] = (statistics[ch][t]*nstat[ch][t] + d) / (nstat[ch][t]+1);
        nstat[ch][t]++;
        
        return statistics[ch][t];
    }
    public void setDeviceType(int dv) { devtype = dv; }
    public String setChannel(String s) { chan=s; return chan;};
    public boolean setChannelOn(int n, boolean s) { 
        // Indices past the 64 flags return false without changing anything.
        if(n>=chanon.length) return false;
        chanon[n] = s;
        return chanon[n];
    }
    public boolean getChannelOn(int n) { 
        if(n>=chanon.length) return false;
        return  chanon[n];
    }    
    public String getChannel() { return chan; }
    /**
     * Counts the flags set to true by scanning all 64 entries.
     */
    public int getNChansOn() { 
        int active=0;
        for(int i=0;i<chanon.length;i++) 
            if(chanon[i]) active++; 
        return active;
    }
}
