/*
 * The history of a value: time/value pairs read from the address' ".HIST" property, which the
 * monitor reads again at each update time. When the address has no history, the values of the
 * address itself are gathered as they come. x is the time in seconds since 1970.
 */
package CyvoTec;

import java.io.PrintStream;

import daq.DAQeqData;
import daq.DAQeqResult;
import daq.DAQgetOptions;
import daq.EqDataCache;
import daq.time_stamp;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.time_t;

public class DOOCSDataContainerHist extends DOOCSDataContainer {

    int defaultLength = 2 * 1024;
    /** Most values kept when gathering live values. */
    int maxLength = 100000;
    /** Time of each sample (seconds); dataTime[0] is the time of the latest one. */
    double[] timeArray = new double[defaultLength];
    time_t[] dataTime = new time_t[1];
    int[] dataStatus = new int[defaultLength];
    /** True when the address has no ".HIST" and its own values are gathered. */
    protected boolean gatherLive = false;

    public DOOCSDataContainerHist(DOOCSChannel ch) {
        super(ch);
        dataArray = new float[defaultLength];
        dataTime[0] = new time_t();
    }

    @Override
    protected void init() {
        channel.plot.cyvoTecAxisX.isTime = true;
        if (channel.doocsAdr.startsWith("file:")) {
            java.io.File f = new java.io.File(channel.doocsAdr.substring(5));
            try {
                double[][] d = readText(f, null);
                synchronized (channel.plot.SyncLock) {
                    dataLen = 0;
                    for (int i = 0; i < d[0].length; i++) {
                        append(d[0][i], (float) d[1][i], 0);
                    }
                    descriptionMsg = f.getName();
                    hasData = hasNewData = dataLen > 0;
                }
            } catch (java.io.IOException e) {
                errorMsg = "read file error: " + e.getMessage();
            }
            return;
        }
        if (channel.doocsAdr.startsWith("daq:")) { // the archive is read in update, nothing is monitored
            ea = new EqAdr();
            return;
        }
        descriptionMsg = facDev2Desc(channel.doocsAdr);
        if (channel.plot.doocsRunMode && channel.doocsReadEGU && new EqAdr(channel.doocsAdr).isValidFullAdr()) {
            readEGU(new EqAdr(channel.doocsAdr + ".EGU"));
        }
        EqData probe = new EqData();
        gatherLive = eq.get(new EqAdr(channel.doocsAdr + ".HIST"), new EqData(), probe) != 0 && !channel.doocsAdr.startsWith("file:");
        ea.adr(gatherLive ? channel.doocsAdr : channel.doocsAdr + ".HIST");
        channel.plot.cyvoTecAxisX.isTime = true;
    }

    @Override
    public void dataCallback(EqData dataOut, Object userData) {
        if (dataOut == null) {
            return;
        }
        synchronized (channel.plot.SyncLock) {
            if (dataOut.error() != 0) {
                errorMsg = dataOut.get_string();
                hasData = false;
            } else {
                errorMsg = "";
                if (gatherLive) {
                    double t = dataOut.get_time(0) / 1000.0;
                    if (dataLen == 0 || t > timeArray[dataLen - 1]) {
                        append(t, dataOut.get_float(0), 0);
                    }
                } else {
                    int n = Math.min(dataOut.array_length(), maxLength);
                    ensure(n);
                    dataLen = 0;
                    for (int j = 0; j < n; j++) {
                        append(dataOut.get_double_2D(j, 0), dataOut.get_float_2D(j, 1), 0);
                    }
                }
                if (dataLen > 0) {
                    dataTime[0] = new time_t((int) timeArray[dataLen - 1]);
                }
                hasData = dataLen > 0;
            }
            hasNewData = hasData;
            updateCounter++;
        }
        channel.plot.scheduleRepaint();
    }

    private void ensure(int n) {
        if (timeArray.length < n) {
            timeArray = java.util.Arrays.copyOf(timeArray, n);
            dataArray = java.util.Arrays.copyOf(dataArray, n);
            dataStatus = java.util.Arrays.copyOf(dataStatus, n);
        }
    }

    /** Adds one sample at the end; gathering drops the oldest half when full. */
    void append(double t, float v, int status) {
        if (dataLen >= maxLength) {
            int h = dataLen / 2;
            System.arraycopy(timeArray, h, timeArray, 0, dataLen - h);
            System.arraycopy(dataArray, h, dataArray, 0, dataLen - h);
            System.arraycopy(dataStatus, h, dataStatus, 0, dataLen - h);
            dataLen -= h;
        }
        ensure(dataLen + 1 > timeArray.length ? timeArray.length * 2 : 0);
        timeArray[dataLen] = t;
        dataArray[dataLen] = v;
        dataStatus[dataLen] = status;
        dataLen++;
    }

    /**
     * Takes the samples of a DAQ archive channel held in its cache as the history, in event order,
     * and puts the plot's actual time on the first of them when it lies outside them.
     */
    void readDAQCache(DAQeqData daq, String chan) {
        DAQgetOptions op = new DAQgetOptions(0, new time_stamp(), chan, DAQeqData.DAQ_DATA_ACCESS_FIRST | DAQeqData.DAQ_DATA_ACCESS_EVNUM);
        synchronized (channel.plot.SyncLock) {
            dataLen = 0;
            for (DAQeqResult r = daq.get_monitor(op); (r.status & DAQeqData.DAQ_DATA_OK) != 0; r = daq.get_monitor(op)) {
                time_stamp t = r.rec != null ? r.rec.get_time() : r.rec2024.get_time();
                EqData d = r.data.get(0).data;
                if (d.type() == 103) {
                    append(t.timeup + t.timelow / EqDataCache.DAQ_DATA_TIME_LOW_SCALE, d.get_float(1), d.error());
                }
                op.set_evnum(r.rec != null ? r.rec.event_number : r.rec2024.event_number);
                op.access = DAQeqData.DAQ_DATA_ACCESS_NEXT | DAQeqData.DAQ_DATA_ACCESS_EVNUM;
            }
        }
        CyvoTecSelection sel = channel.plot.cyvoTecSelection;
        if (dataLen > 0 && (sel.getGlobalTimeActual() < timeArray[0] || sel.getGlobalTimeActual() > timeArray[dataLen - 1])) {
            sel.setGlobalTimeActual(timeArray[0]);
        }
    }

    @Override
    public double getXData(int idx) {
        return idx >= 0 && idx < dataLen ? timeArray[idx] : 0.0;
    }

    @Override
    public int getStatus(int idx) {
        return idx >= 0 && idx < dataLen ? dataStatus[idx] : 0;
    }

    @Override
    public int getIndexOfT(double x) {
        int i = -1;
        while (i + 1 < dataLen && timeArray[i + 1] <= x) {
            i++;
        }
        return i < 0 && dataLen > 0 ? 0 : i;
    }

    /** The time range: the global one when the plot follows it or reads the DAQ archive, else that of the data. */
    @Override
    public void autoScaleX(CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
        CyvoTecSelection sel = channel.plot.cyvoTecSelection;
        if ((channel.plot.useGlobalTimeRange || this instanceof DOOCSDataContainerHistDAQ) && sel.isGlobalTimeRangeDefined()) {
            xaxis.autoMin = Math.min(xaxis.autoMin, sel.getGlobalTimeRangeMin());
            xaxis.autoMax = Math.max(xaxis.autoMax, sel.getGlobalTimeRangeMax());
            return;
        }
        super.autoScaleX(xaxis, yaxis);
    }

    /** A header line and then "time value" for each sample in the shown time range. */
    @Override
    public void print(PrintStream stream) {
        synchronized (channel.plot.SyncLock) {
            stream.println("# " + channel.doocsAdr + "  DATA_A_TDS  " + CyvoTecSelection.timeToString(dataTime[0].value * 1000L));
            CyvoTecAxis xa = channel.plot.cyvoTecAxisX;
            for (int i = 0; i < dataLen; i++) {
                if (timeArray[i] >= xa.actMin && timeArray[i] <= xa.actMax) {
                    double t = timeArray[i];
                    stream.println((t == Math.rint(t) ? Long.toString((long) t) : Double.toString(t)) + " " + dataArray[i]);
                }
            }
        }
        if (mathResult != null && mathResult.length() > 2) {
            stream.println("#Math result = " + mathResult);
        }
        stream.flush();
    }
}
