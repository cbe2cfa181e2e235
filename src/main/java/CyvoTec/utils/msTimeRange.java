/*
 * A time range of two msTime ends, as a reference curve reports which part of the time axis it
 * has updated.
 */
package CyvoTec.utils;

public class msTimeRange {

    public msTime from = new msTime(), to = new msTime();

    public msTimeRange() {
    }

    public msTimeRange(long fromMs, long toMs) {
        from.set(fromMs);
        to.set(toMs);
    }
}
