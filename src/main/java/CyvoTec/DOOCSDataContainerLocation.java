/*
 * One property along all locations of a device: a "*" pattern in the location part of the address
 * names the locations; each one's value is monitored. x is the location's number,
 * y its value; a location without the property shows no point.
 */
package CyvoTec;

import java.util.ArrayList;
import java.util.List;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqData;

public class DOOCSDataContainerLocation extends DOOCSDataContainer {

    /**
     * One full address per location, in the order the names call returned them; a location's index
     * here is its x value and the userData of its monitor.
     */
    private final List<String> adrs = new ArrayList<>();
    private final List<Integer> ids = new ArrayList<>();

    public DOOCSDataContainerLocation(DOOCSChannel ch) {
        super(ch);
    }

    @Override
    protected void init() {
        EqAdr pattern = new EqAdr(channel.doocsAdr);
        descriptionMsg = facDev2Desc(channel.doocsAdr);
        // Asks the server for the location names that match the pattern; on error the list stays
        // empty and the arrays are left as they were.
        EqData names = eq.names(pattern);
        adrs.clear();
        if (names.error() != 0) {
            errorMsg = names.get_string();
            return;
        }
        for (int i = 0; i < names.array_length(); i++) {
            adrs.add(pattern.facility() + "/" + pattern.device() + "/" + names.get_string_arg(i).trim() + "/" + pattern.property());
        }
        int n = adrs.size();
        synchronized (channel.plot.SyncLock) {
            xArray = new double[n];
            // The array keeps at least one slot even with no locations, while dataLen stays 0.
            dataArray = new float[Math.max(1, n)];
            for (int i = 0; i < n; i++) {
                xArray[i] = i;
                // NaN until a monitor delivers, so a location shows no point before its first
                // value.
                dataArray[i] = Float.NaN;
            }
            dataLen = n;
        }
        if (channel.doocsReadEGU && n > 0) {
            readEGU(new EqAdr(adrs.get(0) + ".EGU"));
        }
    }

    @Override
    void startMonitoring() {
        init();
        if (!channel.plot.doocsRunMode) {
            return;
        }
        // Clears the previous monitors before new ones are added, so ids holds only the current
        // set.
        cancel();
        for (int i = 0; i < adrs.size(); i++) {
            // Passing i as userData lets dataCallback put each value at its location's index.
            ids.add(eq.get_monitor(new EqAdr(adrs.get(i)), new EqData(), new EqData(), 3, channel.plot.doocsUpdateTime, this, i));
        }
    }

    @Override
    void cancel() {
        for (int id : ids) {
            eq.clear_monitor(id);
        }
        ids.clear();
    }

    @Override
    public void dataCallback(EqData dataOut, Object userData) {
        int i = (Integer) userData;
        synchronized (channel.plot.SyncLock) {
            if (i < dataLen) {
                // A read error becomes NaN, which hides that location's point.
                dataArray[i] = dataOut.error() == 0 ? dataOut.get_float(0) : Float.NaN;
            }
            hasData = true;
            hasNewData = true;
            errorMsg = "";
            updateCounter++;
        }
        channel.plot.scheduleRepaint();
    }

    @Override
    public String getLocationAdr(int idx) {
        // An index outside the list falls back to the channel's pattern address.
        return idx >= 0 && idx < adrs.size() ? adrs.get(idx) : channel.doocsAdr;
    }
}
