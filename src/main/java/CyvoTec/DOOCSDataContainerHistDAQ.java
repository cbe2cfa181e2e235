/*
 * Feeds one plot channel with samples read back from a DAQ archive for a time window kept in the
 * plot's shared selection. The constructor picks the window, taking the selection's global range
 * or else a default one, and builds a DAQeqData through createDataCache. update is then polled. It
 * rebuilds the cache when the window changes and starts the receiver once. It maps the receiver
 * status to hasData and a message. Once the event bounds are known it fetches a record by event
 * number or by time, copies the sample into the inherited arrays and moves the plot cursor through
 * the selection.
 */
package CyvoTec;

import daq.DAQeqData;
import daq.DAQeqResult;
import daq.DAQgetOptions;
import daq.EqDataCache;
import daq.EqDataCacheEntry;
import daq.EventUtil;
import daq.time_stamp;

import java.awt.Point;
import java.util.Date;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.time_t;

public class DOOCSDataContainerHistDAQ extends DOOCSDataContainerHist {
    
    protected String daqName;
    protected String expName = "FLASH";
    protected String dirName = "";
    
    float[] dataArray;
    
    byte[] dataComment = new byte[80];
    
    /**
     * Whole seconds matching the selection's global range; update compares them on every call to
     * notice a changed window.
     */
    int startT = 0;
    int stopT = 0;
    
    protected boolean firstRead = true;
    
    DAQeqData daqData;
    
    long actEventNo = 0;
    /**
     * Event last shown; once access mode 4 is set, an unchanged selected event equal to this skips
     * the fetch.
     */
    long prevEventNo = 0;
    
    /**
     * Set to 2 by createDataCache and to 4 once the cache's event bounds have been read; it is
     * OR'ed with a selection flag into the access word.
     */
    int dataAccessMode;
    time_stamp time = new time_stamp();
    
    boolean cacheReady;
    
    EventUtil ev_util;
    
    public DOOCSDataContainerHistDAQ(DOOCSChannel ch, String name) {
	super(ch);
	channel = ch;
	daqName = name;
	pt = new Point();
	
	ea = new EqAdr(ch.doocsAdr);
	
	dataArray = new float[defaultLength];
	// Filled in here so dataTime[0] is not null before the first sample arrives.
	dataTime[0] = new time_t(); // init time
	
	Date dt = new Date();
	
	if(channel.plot.cyvoTecSelection.isGlobalTimeRangeDefined()) {
	    startT = (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMin();
	    stopT = (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMax();
	}
	// Either bound still zero means no usable range. Example: at 1,000,000 s this gives 998,800 to
	// 999,100, a five-minute window. It is written back so update sees no change and does not
	// rebuild at once.
	if(startT == 0 || stopT == 0) {
	    startT = (int)(dt.getTime() / 1000) - 20*60; // 20 min before
	    stopT = (int)(dt.getTime() / 1000) - 15*60; // 15 min before
	    channel.plot.cyvoTecSelection.setGlobalTimeRange(startT, stopT);
	}
	createDataCache(startT, stopT, "linac");
    }
    
    /**
     * Replaces daqData and clears cacheReady and the access mode, so update reads the event bounds
     * again for the new window.
     */
    private void createDataCache(int startT, int stopT, String exp) {
	
	String[] chans = new String[1];
	chans[0] = daqName;
	
	String badSolution = "/daq_data/flash2/LINAC";
	daqData = new daq.DAQeqData(chans, startT, stopT, exp, badSolution, expName);
	
	cacheReady = false;
	firstRead = true; // start the new receiver in update
	// Seeding with the selected event makes the first fetch go by time stamp, because the event
	// branch needs a number different from this one.
	prevEventNo = channel.plot.cyvoTecSelection.getEventActual();
	
	ev_util = new EventUtil();
	
	dataAccessMode = 2;
	channel.chanErrorMsg = errorMsg = "DAQ: waiting for data...";
    }
    
    public void readEGU() {
	if(channel.doocsReadEGU) {
	    descriptionMsg = daqName;
	    channel.plot.cyvoTecAxisX.eguText = "";
	}
    }
    
    /**
     * Returns true only when a sample is held; it returns false with no channel, outside run mode,
     * on an unchanged event or on a failed fetch.
     */
    public boolean update() {
	if(channel == null) {
	    errorMsg = "Internal ERROR! No channel defined";
	    return false;
	}
	if(channel.plot.doocsRunMode == false)
	    return false;
	
	if(startT != (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMin()
		|| stopT != (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMax())
	{
	    // time range changed: take over the new range and rebuild the cache
	    startT = (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMin();
	    stopT = (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMax();
	    createDataCache(startT, stopT, "linac");
	}
	
	if(firstRead) {
	    readEGU(); // read description and units
	    firstRead = false;
	    if(daqData.start_receiver()) {
		errorMsg = "Problems with start_receiver():";
	    }	    
	}
	int status;
	// receiver status codes of DAQeqData
	switch(status = daqData.status()) {
	    case 3:
		errorMsg = daqData.get_reply();
		hasData = false;
		break;
	    case 5:
		errorMsg = daqData.connect_status_string();
		hasData = false;
		break;
	    case 4:
		errorMsg = "Error: Status unknown";
		hasData = false;
		break;
	    case 1:
		errorMsg = "...";
		hasData = false;
		break;
	    case 2:
		errorMsg = "DAQ: receiving data...";
		hasData = true; 
		break;
	    case 0:		
		channel.chanErrorMsg = null;
		hasData = true; 
		break;
	    default:
		hasData = false;
		break;
	}
	if(hasData) { // data ready
	    // get_monitor(ev_num, 0) returns true when there is no cache; otherwise it writes the
	    // first event into ev_num[0], and index 1 writes the last event into the same slot.
	    if(cacheReady == false && status != 2) { 
		long[] ev_num = new long[2];
		boolean hasNoCache = daqData.get_monitor(ev_num, 0);
		if(!hasNoCache) {
		    // valid cache exists, update event range
		    channel.plot.cyvoTecSelection.setEventFirst(ev_num[0]);
		    daqData.get_monitor(ev_num, 1);
		    channel.plot.cyvoTecSelection.setEventLast(ev_num[0]);
		    readDAQCache(daqData, daqName); // the window's samples become the history
		    cacheReady = true;
		    dataAccessMode = 4;
		}
	    }
	    // normal operation: get data according to the event number    
	    if(dataAccessMode == 4
	    && prevEventNo != 0 
	    && channel.plot.cyvoTecSelection.getEventActual() == prevEventNo) {
		return false;
	    }
	    DAQgetOptions opt = new DAQgetOptions();
	    long evt;
	    int optext;
	    int subch = 1;
	    if((evt = channel.plot.cyvoTecSelection.getEventActual()) != 0
	    && evt != prevEventNo) {
		optext = 1024; // select by event number
		opt.set_evnum(evt);
	    }
	    else {
		optext = 512; // select by time stamp
		
		// Example: d = 1700.25 is sent as 1700 s and 250000 us, the unit the cache compares.
		double d = channel.plot.cyvoTecSelection.getGlobalTimeActual();
		double dUp = Math.floor(d);
		time.set_time((int)dUp, (int)((d-dUp)*EqDataCache.DAQ_DATA_TIME_LOW_SCALE));
		opt.set_time(time);
	    }	
	    // Example: mode 4 with event selection gives 4 | 1024 = 1028.
	    opt.access = dataAccessMode | optext;
	    opt.set_channel(daqName);
	    
	    DAQeqResult out = daqData.get_monitor(opt);
	    
	    // Bit 0 of the result status marks success; the record may come in rec or in rec2024, and
	    // both are handled the same way.
	    if((out.status & 1) != 0
	    && out.rec != null) { // got it
		if(out.rec.size() > 0) {
		    EqDataCacheEntry cacheEntry = out.rec.entry.get(0);
		    data = cacheEntry.data.data;
		    int dtype = cacheEntry.data.dtype;
		    actEventNo = out.rec.event_number;
		    String evtTime = out.rec.get_time_string();
		    
		    // Only type 103 copies values into the arrays; 1013 only changes subch, which is used
		    // for the name in descriptionMsg.
		    switch (data.type()) {
			case 103:         // data sample
			{
			    subch = 1;
			    // get comment:
			    dataComment = data.get_string_arg(0).getBytes();
			    dataStatus[0] = data.error();
			    // The time is divided by 1000 and narrowed to int before it is wrapped in time_t.
			    long tm = data.get_time(0) / 1000;
			    dataTime[0] = new time_t((int)tm);
			    dataArray[0] = data.get_float(1);
			}
			break;
			
			case 1013: // a  subchannel of the data
			{
			    subch = EventUtil.get_channel_number(dtype, data) - 1;
			}
			break;
			
			default:
			break;
		    }
		    // build description from channel name and event time
		    descriptionMsg = daqName
			    + "_"
			    + EventUtil.get_chan_name(dtype, subch, null)
			    + " T=" + evtTime;
		    
		    // Writing the event back to the selection makes later calls with no new selection hit
		    // the early return above.
		    if(actEventNo != prevEventNo) {
			
			prevEventNo = actEventNo;
			if(dataAccessMode == 4) {
			    channel.plot.cyvoTecSelection.setGlobalTimeActual(out.rec.get_time().timeup 
				    + out.rec.get_time().timelow/EqDataCache.DAQ_DATA_TIME_LOW_SCALE);
			    channel.plot.cyvoTecSelection.setEventActual(actEventNo);
			} // move plot cursor			
			// Only the data area is repainted, so the cursor moves without redrawing axes.
			channel.plot.repaint(
				channel.plot.dataAreaX0,
				channel.plot.dataAreaY0, 
				channel.plot.dataAreaX1-channel.plot.dataAreaX0,
				channel.plot.dataAreaY1-channel.plot.dataAreaY0
				);
		    } // new data: move plot cursor
		    hasData = true;
		    errorMsg = "";
		} else {
		    hasData = false;
		    
		    errorMsg = "No DAQ data";
		}
	    }
	    else 
		if((out.status & 1) != 0
		&& out.rec2024 != null) { // got it
		    if(out.rec2024.size() > 0) {
			EqDataCacheEntry cacheEntry = out.rec2024.entry.get(0);
			data = cacheEntry.data.data;
			int dtype = cacheEntry.data.dtype;
			actEventNo = out.rec2024.event_number;
			String evtTime = out.rec2024.get_time_string();
			
			switch (data.type()) {
			    case 103:         // data sample
			    {
				subch = 1;
				// get comment:
				dataComment = data.get_string_arg(0).getBytes();
				dataStatus[0] = data.error();
				long tm = data.get_time(0) / 1000;
				dataTime[0] = new time_t((int)tm);
				dataArray[0] = data.get_float(1);
			    }
			    break;
			    
			    case 1013: // a  subchannel of the data
			    {
				subch = EventUtil.get_channel_number(dtype, data) - 1;
			    }
			    break;
			    
			    default:
			    break;
			}
			// build description from channel name and event time
			descriptionMsg = daqName
				+ "_"
				+ EventUtil.get_chan_name(dtype, subch, null)
				+ " T=" + evtTime;
			
			if(actEventNo != prevEventNo) {
			    
			    prevEventNo = actEventNo;
			    
			    if(dataAccessMode == 4) {
				channel.plot.cyvoTecSelection.setGlobalTimeActual(out.rec2024.get_time().timeup 
					+ out.rec2024.get_time().timelow/EqDataCache.DAQ_DATA_TIME_LOW_SCALE);
				channel.plot.cyvoTecSelection.setEventActual(actEventNo);
			    } // move plot cursor			
			    channel.plot.repaint(
				    channel.plot.dataAreaX0,
				    channel.plot.dataAreaY0, 
				    channel.plot.dataAreaX1-channel.plot.dataAreaX0,
				    channel.plot.dataAreaY1-channel.plot.dataAreaY0
				    );
			} // new data: move plot cursor
			hasData = true;
			errorMsg = "";
		    } else {
			hasData = false;
			
			errorMsg = "No DAQ data";
		    }
		} else {
		    // The result status had bit 0 clear, or neither record came back.
		    hasData = false;
		    errorMsg = "End of DAQ data";
		}
	}
	// The message is published to the channel even when empty, which clears an earlier error.
	channel.chanErrorMsg = errorMsg;
	
	hasNewData = hasData;
	return hasData;
    }
}
