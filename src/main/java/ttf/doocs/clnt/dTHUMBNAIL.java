/* Statistics of a stretch of history: average, deviation, count, times and range. */
package ttf.doocs.clnt;

public class dTHUMBNAIL {

    public double average, deviation;
    public int count, time_sec_0, time_sec_min, time_sec_max;
    public double data_min, data_max;
}
