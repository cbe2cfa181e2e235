/*
 * Feeds one spectrum plot channel (daq:NAME) with spectra read back from the DAQ archive for the
 * time window of the plot's shared selection. Like DOOCSDataContainerHistDAQ it builds a DAQeqData
 * for the window, starts its receiver once and maps the receiver status to a message; then it
 * shows the first sub-channel spectrum of the selected event (or of the selected time), handing it
 * to the spectrum container's dataCallback as a plain or group spectrum.
 */
package CyvoTec;

import java.util.Date;

import daq.DAQeqData;
import daq.DAQeqResult;
import daq.DAQgetOptions;
import daq.EqDataCache;
import daq.time_stamp;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dTS_GSPECTRUM;
import ttf.doocs.clnt.dTS_SPECTRUM;

public class DOOCSDataContainerSpectDAQ extends DOOCSDataContainerSpect {

    protected String daqName;
    int startT = 0;
    int stopT = 0;
    DAQeqData daqData;
    boolean started;
    boolean cacheReady;
    long prevEventNo = 0;

    public DOOCSDataContainerSpectDAQ(DOOCSChannel ch, String name) {
        super(ch);
        daqName = name;
        CyvoTecSelection sel = channel.plot.cyvoTecSelection;
        if (sel.isGlobalTimeRangeDefined()) {
            startT = (int) sel.getGlobalTimeRangeMin();
            stopT = (int) sel.getGlobalTimeRangeMax();
        }
        if (startT == 0 || stopT == 0) { // same default window as the history container
            int now = (int) (new Date().getTime() / 1000);
            startT = now - 20 * 60;
            stopT = now - 15 * 60;
            sel.setGlobalTimeRange(startT, stopT);
        }
        createDataCache();
    }

    private void createDataCache() {
        daqData = new DAQeqData(new String[] {daqName}, startT, stopT, "linac", "/daq_data/flash2/LINAC", "FLASH");
        started = false;
        cacheReady = false;
        prevEventNo = 0;
        channel.chanErrorMsg = errorMsg = "DAQ: waiting for data...";
    }

    /** The archive is read in update; nothing is asked from the control system. */
    @Override
    protected void init() {
        errorMsg = "DAQ: waiting for data...";
        descriptionMsg = daqName;
    }

    @Override
    public boolean update() {
        if (!channel.plot.doocsRunMode) return false;
        CyvoTecSelection sel = channel.plot.cyvoTecSelection;
        if (startT != (int) sel.getGlobalTimeRangeMin() || stopT != (int) sel.getGlobalTimeRangeMax()) {
            startT = (int) sel.getGlobalTimeRangeMin();
            stopT = (int) sel.getGlobalTimeRangeMax();
            daqData.stop_receiver();
            createDataCache();
        }
        if (!started) {
            started = true;
            if (daqData.start_receiver()) errorMsg = "Problems with start_receiver()";
        }
        int status = daqData.status();
        switch (status) {
            case DAQeqData.DAQ_DATA_STS_OK:
            case DAQeqData.DAQ_DATA_STS_PROGRESS:
                break;
            case DAQeqData.DAQ_DATA_STS_ERROR:
                errorMsg = daqData.get_reply();
                return false;
            case DAQeqData.DAQ_DATA_STS_CONNECT_ERROR:
                errorMsg = daqData.connect_status_string();
                return false;
            default:
                errorMsg = "...";
                return false;
        }
        if (!cacheReady && status != DAQeqData.DAQ_DATA_STS_PROGRESS) {
            long[] ev = new long[1];
            if (!daqData.get_monitor(ev, 0)) {
                sel.setEventFirst(ev[0]);
                daqData.get_monitor(ev, 1);
                sel.setEventLast(ev[0]);
                cacheReady = true;
            }
        }
        long evt = sel.getEventActual();
        if (cacheReady && evt != 0 && evt == prevEventNo) return false;
        DAQgetOptions opt = new DAQgetOptions();
        if (evt != 0) {
            opt.set_evnum(evt);
            opt.access = DAQeqData.DAQ_DATA_ACCESS_EXACT | DAQeqData.DAQ_DATA_ACCESS_EVNUM;
        } else {
            double d = sel.getGlobalTimeActual();
            double up = Math.floor(d);
            opt.set_time(new time_stamp((int) up, (int) ((d - up) * EqDataCache.DAQ_DATA_TIME_LOW_SCALE)));
            opt.access = DAQeqData.DAQ_DATA_ACCESS_EXACT | DAQeqData.DAQ_DATA_ACCESS_TIME;
        }
        opt.set_channel(daqName);
        DAQeqResult out = daqData.get_monitor(opt);
        if ((out.status & DAQeqData.DAQ_DATA_OK) == 0 || out.data.isEmpty()) {
            errorMsg = cacheReady ? "No DAQ data for this event" : "DAQ: receiving data...";
            return false;
        }
        EqData spect = new EqData();
        EqData d = out.data.get(0).data;
        if (d.type() == 1015) {
            dTS_GSPECTRUM g = d.get_ts_gspectrum(0);
            spect.set(g.val);
        } else if (d.type() == 1013) {
            dTS_SPECTRUM s = d.get_ts_spectrum(0);
            spect.set(s.sp);
        } else {
            errorMsg = daqName + " is no spectrum (type " + d.type() + ")";
            return false;
        }
        long fetched = out.rec != null ? out.rec.event_number : out.rec2024.event_number;
        if (evt == 0 && fetched == prevEventNo) return false; // the same event found by time again
        prevEventNo = fetched;
        descriptionMsg = daqName + " T=" + (out.rec != null ? out.rec.get_time_string() : out.rec2024.get_time_string());
        errorMsg = "";
        dataCallback(spect, null);
        return true;
    }
}
