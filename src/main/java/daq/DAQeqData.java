/*
 * Gathers data from a DAQ archive into an EqDataCache and hands it out to callers one record at a
 * time. The constructor picks the source. Three constructors wrap a local reader. All the others
 * build a request on a DAQConnect to a server; the server's reply names a host and port, and a
 * DataLink socket reads from them. start_receiver runs run() on its own thread, which fills the
 * cache under the shared ReentrantLock, while get_monitor takes records out under the cache's own
 * lock. run() clears thr_id when it ends, and status and get_monitor use that to tell a live
 * receiver from a finished one.
 */
package daq;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/*
 * A Class to deal with data got from the DAQ archive.
 */

public class DAQeqData implements RunCtlTags, Runnable  {

/**
 * Each instance sets exactly one of these three readers, or none of them. The reader constructors
 * set one; all other constructors leave all three null and use connect. Almost every method below
 * tests "all three null" to choose the remote path.
 */
private ttf2_daq_reader        	 reader = null;
private ttf2_daq_reader_2010   	 reader_2010 = null;
private ttf2_hdf5_reader_2010    hdf5_reader_2010 = null;

/**
 * Cache depth in records chosen by the constructor. set_cache_depth changes it only when the cache
 * accepts the new depth, and get_monitor(int) refers to it when the cache is full.
 */
private int                 	 depth;        // Cache depth

/**
 * false after every constructor; connect() replaces it with the DataLink's swap flag once the link
 * is up.
 */
private boolean             	 must_swap;    // Do we have to swap read data
private EqDataCache         	 cache = null; // Cache of data
/**
 * Server reply copied in by set_reply. run() reads port, host, request.comm_mode and evid64bitmode
 * from it. init() creates it only for remote sources, so it stays null for reader-backed
 * instances.
 */
private daq_xml_reply       	 reply = null;

/**
 * Created anew by run() for each remote session and closed with Disconnect when the receive loop
 * ends.
 */
private DataLink             	 dlink = null; // socket to read
                                               // data from

private int                      evcnt;

/**
 * Copied from the server reply in run(). It decides between the 32-bit header and record types and
 * the _2024 types, both in run() and in get_monitor. It stays false for reader-backed sources.
 */
private boolean			 evid64bitmode = false;

/**
 * The reader constructors set it to 0 and the remote ones to -1. run() overwrites it with the
 * negative event number of an end-marker header, or with a ReceiveEvent error code.
 */
private int			 end_data_status;

public boolean is_evid64bitmode() { return evid64bitmode; }

/**
 * Remote request builder and server connection; it stays null for reader-backed instances.
 */
private DAQConnect        connect = null;  // DAQ archive connect 

    // Connect to daq_svr status
    int connect_status = 0;

/**
 * Non-zero while the receiver thread counts as running. start_receiver sets it to the thread id
 * and reset_thr_id clears it when run() returns. status(), get_monitor and if_thread_is_over base
 * their answers on it.
 */
private long              thr_id = 0;      // Receiver thread id

/**
 * Checked by the loops in run(). stop_receiver sets it, start_receiver clears it, and run() sets
 * it again on every exit path.
 */
private boolean           stop;            // Should we stop receiver,
                                           // if it is running

private Thread timeThread = null;

private long sleep_time;

/**
 * Set from outside through set_done. While it is true, every status that get_monitor returns also
 * carries DAQ_DATA_DONE.
 */
boolean done; 


/**
 * Client count; add_client and rem_client change it under the lock, get_clients reads it plainly.
 */
int clntcnt = 0;

/**
 * Used when the computed time-based depth is not positive, and always by the run-number
 * constructors that take no times.
 */
public static final int   DAQEQDATA_CACHE_DEF      = 36000; // Default cache depth
public static final int   DAQEQDATA_CACHE_INCR_DEF =  1000; // Default cache depth increment

/**
 * The constructors size the cache as seconds × TTF2_FREQUENCY_CUR_HZ × DAQEQDATA_CACHE_EXTRA. The
 * time-range and reader constructors apply the extra factor twice; the ones that also take a run
 * number apply it once. Example: a 900 s window gives 900 × 10 × 1.1 × 1.1 = 10890 records after
 * truncation to int.
 */
public static final int TTF2_FREQUENCY_CUR_HZ = 10;        // Current data frequency
public static final double DAQEQDATA_CACHE_EXTRA = 1.1;      // Extra buffer when computing cache depth

// Error codes returned by  DAQ archive data extraction methods
public static final int   DAQ_DATA_MALLOC_ERR = 0x0800;   // Could not get memory 
/**
 * These are bit flags. get_monitor ORs several of them together; for example
 * DAQ_DATA_NO_THREAD|DAQ_DATA_END_DATA is 0x0014. Callers must therefore test single bits rather
 * than compare the whole value for equality.
 */
public static final int   DAQ_DATA_NOT_FOUND  = 0x0400;   // Record was not found
public static final int   DAQ_DATA_OK         = 0x0001;   // Record is OK
public static final int   DAQ_DATA_NO_DATA    = 0x0002;   // No data in the cache
public static final int   DAQ_DATA_END_DATA   = 0x0004;   // There are no more records in the cache
public static final int   DAQ_DATA_FULL_DATA  = 0x0008;   // The cache is full
public static final int   DAQ_DATA_NO_THREAD  = 0x0010;   // Receiver thread does not exists
/**
 * Added to every get_monitor result while done is true.
 */
public static final int   DAQ_DATA_DONE        = 0x0020;   // All daq records were already transfered

/**
 * Plain values, not flags, returned by status(), which maps the DAQConnect status numbers onto
 * them.
 */
public static final int DAQ_DATA_STS_OK         = 0;    // Records extraction is OK (check  DAQ_DATA_ call status)
public static final int DAQ_DATA_STS_IDLE       = 1;    // Receiver is idle
public static final int DAQ_DATA_STS_PROGRESS   = 2;    // Receiver is still running
public static final int DAQ_DATA_STS_ERROR      = 3;    // Some error occured in the receiver thread
public static final int DAQ_DATA_STS_UNKNOWN    = 4;    // Unknown status
public static final int DAQ_DATA_STS_CONNECT_ERROR = 5; // Connect failed  
public static final int DAQ_DATA_STS_BAD_REPLY = 6;

// How to access DAQ archive monitors
    public static final int DAQ_DATA_ACCESS_FIRST = 0x0001; // First entry
    /**
     * get_monitor tests FIRST, LAST, EXACT, NEXT and PREV in this order, so when several bits are
     * set the earliest one wins. With none of them set it falls back to the event number, then the
     * time stamp, then the first record.
     */
    public static final int DAQ_DATA_ACCESS_LAST  = 0x0002; // Last
    public static final int DAQ_DATA_ACCESS_EXACT = 0x0004; // Exact key
    public static final int DAQ_DATA_ACCESS_NEXT  = 0x0008; // Entry next to a given one
    public static final int DAQ_DATA_ACCESS_PREV  = 0x0010; // Entry before a given one
    /**
     * In get_monitor, when nothing is found and no thread is running, this bit turns the result
     * from NOT_FOUND into END_DATA. It is also passed on in how to the cache's First/Last lookups.
     */
    public static final int DAQ_DATA_ACCESS_NOTSEEN = 0x0800; // Entry hasn't been seen yet

// What to do with the entry after the request.

    public static final int DAQ_DATA_ACCESS_REM   = 0x100; // Remove the record from the cache
    /**
     * Meant for get_monitor's rem argument: DAQ_DATA_ACCESS_REM removes the record after it is
     * read, and without it the record is only marked seen. TIME goes into how in the no-options
     * get_monitor overload.
     */
    public static final int DAQ_DATA_ACCESS_TIME  = 0x200;
    public static final int DAQ_DATA_ACCESS_EVNUM = 0x400;
    
    
    /**
     * Guards evcnt resets, thr_id, clntcnt and the cache writes in run(). get_monitor takes
     * cache.lock() instead of this lock.
     */
    private ReentrantLock lock = null;
    
/**
 * Default window in seconds (900 = 15 minutes), used when a start or stop time is missing or no
 * run is given.
 */
public static final int DAQEQDATA_TIME_PERIOD_DEF = 900;

EqCall eq = null;

/**
 * Nanosecond stamps from System.nanoTime(). The get_*_time methods divide their differences by
 * 1,000,000 to get milliseconds. Only the remote path sets receiver_start_time.
 */
long  receiver_start_time = 0; // Start of the receiver thread
long   start_data_time = 0; // Start of the data transfer
long   stop_data_time = 0;  // Stop of the data transfer 

    /**
     * Descriptions stored by set_chan_descriptions; get_chan_descriptions returns them before it
     * asks connect.
     */
    chan_descriptions chan_desc = null;
    /**
     * Description list passed to the constructors that take desc; get_chan_descr prefers it to any
     * other source.
     */
    Vector<chan_descr>    descr = null;
    String                linac = DaqEvent.DESY_LINAC_SELECT;
    
    /**
     * Keeps the default linac when lnc is null or empty, and only prints a message. It must run
     * before init() and new DAQConnect(linac), so that both see the chosen name.
     */
    private void SetLinac(String lnc){
        if (lnc != null && ! lnc.isEmpty()) 
            linac = lnc;
        else
            System.out.println("DAQeqData() Invalid linac name");
    }
    
    /**
     * Falls back to index 0 when EventUtil returns a negative index for the name, so the
     * TTF2_ROOT_DIR lookups in the constructors never get a negative index.
     */
    public int GetLinacIndex() {
        int idx = EventUtil.GetLinacIndex(linac);
        if (idx >= 0) return idx;
        return 0;
    }

// Times in milliseconds
public long get_connection_time(){
    // Only the remote path has a connection phase; for readers the result is 0. Example:
    // receiver_start_time 1,000,000,000 ns and start_data_time 1,250,000,000 ns give 250 ms.
    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
	return (start_data_time - receiver_start_time) / 1000000L;
    return 0;
}

/**
 * The result means something only after run() has set both start_data_time and stop_data_time.
 */
public long get_data_tranfer_time(){
    return (stop_data_time - start_data_time) / 1000000L;
}

public long get_total_time(){
    // Readers have no connect phase, so their total starts at start_data_time and equals the
    // transfer time.
    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
	return (stop_data_time - receiver_start_time) / 1000000L;
    return (stop_data_time - start_data_time) / 1000000L;
}

/**
 * A reader that reports zero channels counts the same as a channel-list-only server request. On
 * the remote path run() returns early in that case, before any data is read.
 */
public boolean if_just_get_chan_list(){
    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
    {
	if(connect != null) return connect.if_just_get_chan_list();
	return false;
    }
    if(reader != null && reader.get_number_of_channels() == 0) return true;
    if(reader_2010 != null && reader_2010.get_number_of_channels() == 0) return true;
    if(hdf5_reader_2010 != null && hdf5_reader_2010.get_number_of_channels() == 0) return true;
    return false;
}

/**
 * Both counters change under the lock so that concurrent callers cannot lose an update.
 */
public  void add_client() { lock(); clntcnt++; unlock();  }
public  void rem_client() { lock(); clntcnt--; unlock();  }
public  int  get_clients() { return clntcnt; }

////////////////////////////////////////////////////////////

private byte [] get_buffer_for_request(EventHeader hd, EventTail tl){
    
    // Builds the control message sent back to the server: header bytes followed by tail bytes. 40
    // matches the 36-byte header plus 4-byte tail that run() writes into event_length. If
    // get_buffer returns more bytes than fit, ByteBuffer.put throws BufferOverflowException.
    byte mybuf [] = new byte [40]; // header + tail
    ByteBuffer bbuf = ByteBuffer.wrap(mybuf);
    
    bbuf.put(hd.get_buffer(null));
    bbuf.put(tl.get_buffer(null));
    return mybuf;
}
    
/**
 * Control message of whichever header pair is in use (the other pair is null), with the given
 * event number.
 */
private byte [] control_buffer(EventHeader hd, EventTail tl, EventHeader_2024 hd2024, EventTail_2024 tl2024, long evnum){
    if(hd != null){
        hd.event_number = (int) evnum;
        return get_buffer_for_request(hd, tl);
    }
    hd2024.event_number = evnum;
    return get_buffer_for_request(hd2024, tl2024);
}

private byte [] get_buffer_for_request(EventHeader_2024 hd, EventTail_2024 tl){
    
    // Same layout for 64-bit event ids: a 48-byte header plus an 8-byte tail gives 56 bytes.
    byte mybuf [] = new byte [56]; // header + tail
    ByteBuffer bbuf = ByteBuffer.wrap(mybuf);
    
    bbuf.put(hd.get_buffer(null));
    bbuf.put(tl.get_buffer(null));
    return mybuf;
}
    
/**
 * The local error text exists only on the remote path; reader-backed instances get a fixed
 * message.
 */
public String get_connect_local_error(){
    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
    {
	if(connect != null) return connect.get_local_error();
	return "";
    }
    return "NO CONNECT (reader)";
}
/**
 * Reader-backed instances return the reader's last error text in place of the server reply.
 */
public String get_reply(){
    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
    {
	if(connect != null) return connect.get_reply();
	return new String("No connect");
    }
    if(reader != null) return reader.get_last_error();
    if(reader_2010 != null) return reader_2010.get_last_error();
    if(hdf5_reader_2010 != null) return hdf5_reader_2010.get_last_error();
    return new String("Unknown");
}
////////////////////////////////////////////////////////////
 
public int get_number_of_events(){ return evcnt; }

/**
 * Packs the jump into scan-mode bits, shifted left by 4 with the low four bits all set. Example:
 * jump 3 gives (3<<4)|0x0F = 0x3F. Returns false when set_scan_mode echoes the mode back, and true
 * otherwise, including the -1 a reader-backed instance gets.
 */
public boolean set_event_jump(int jump){

        int md = (jump << 4) | 0x0F;

        if(set_scan_mode(md) == md ) return false;
        return true; 
}

/**
 * Passes the mode to connect only when there is no reader; otherwise returns -1 and changes
 * nothing.
 */
public int set_scan_mode(int t){
    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null && connect != null)
	return connect.set_scan_mode(t);
    return -1;
}
/**
 * Unlike set_scan_mode, this reads the mode whenever connect exists, without checking the readers.
 */
public int get_scan_mode(){
    if(connect != null) return connect.get_scan_mode();
    return -1;
}

public int get_connect_status(){ return connect_status; }
	 
/**
 * Receiver thread body started by start_receiver. On the remote path it waits for the server
 * connection, copies the reply, opens the DataLink and receives events into the cache, sending
 * PAUSE, HEARTBEAT and RESUME messages as the cache fills and empties. On the reader path it pulls
 * complete records from the reader until the reader stops returning data. Every exit clears thr_id
 * and sets stop.
 */
public void run() 
{
	System.out.println( timeThread.getId()  +  "Start DAQeqData.run()" );
	
	if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
	{
	    // First connect to daq_svr

	    connect_status = connect.status(); 
		
		// Taken before connect.connect so that get_connection_time includes the whole wait for the
		// server.
		receiver_start_time = System.nanoTime();
		
		connect.connect(null);

	    // Polls connect.status() every 10 ms while it stays 0, 2 or 3, the values that status()
	    // reports as idle or in progress. A stop request or an interrupt ends the wait early.
	    while( connect_status == 0 || 
		   connect_status == 3 ||
		   connect_status == 2 )
	    {
		if(stop) break;
		connect_status =  connect.status(); 
		
		try { 
			Thread.sleep(10);  // Sleep for 10 mseconds
		}
		catch (InterruptedException e) { break; }
	    }
	    // Only status 4 counts as connected. Any other value, including one left over after a stop
	    // request, ends the thread without opening a data link.
	    if(connect_status != 4)
	    {
			reset_thr_id(); stop = true; 
			return;
	    }
	    // A channel-list-only request needs no data stream, so the thread ends here and the cache
	    // stays empty.
	    if(connect.if_just_get_chan_list()) 
	    {
			reset_thr_id(); stop = true; 
			return;
	    }
	    
	    // Now get reply from the server

	    if(set_reply(connect.get_server_reply()))
	    {
			reset_thr_id(); stop = true; System.out.println("Failed to set reply from connect"); 
			return;
	    }
	    
	    // Create socket to read from and connect to port
	    
	    dlink = new DataLink();
	    
	    // Must be known before the first event arrives. It decides which header getter and cache
	    // record type are used below and in get_monitor, and the cache is switched to match.
	    evid64bitmode = reply.evid64bitmode;
	    System.out.println("evid64bitmode: "+evid64bitmode);
	    
	    cache.switch_to_evid64bitmode(evid64bitmode);
	    
	    // A port that is not positive, or an empty host, ends the thread before any socket is
	    // opened.
	    if(reply.port <= 0 || 
	       reply.host == null || reply.host.length() == 0)
	    {
			reset_thr_id(); stop = true; System.out.println("Invalid port/host from reply port:" + reply.port);
			return;
	    }	    
	    
	    // connect() applies these two link settings again before it calls Connect.
	    dlink.SetNoDelay();
	    // do not use this socket for own counting
	    dlink.set_own_cnt(false);

	    // connect() returns true on failure, the same boolean error convention that set_reply and
	    // start_receiver use.
	    if(connect()) 
	    {
			reset_thr_id(); stop = true; System.out.println("Failed to connect to "+reply.port+":"+reply.host); return;
	    }
	    
	    // From here on the elapsed time counts as data transfer for get_data_tranfer_time.
	    start_data_time = System.nanoTime();
	    
	    // Working copies of the last received header, reused for every control message so that the
	    // headers stored in the cache are not altered. Only the pair that matches evid64bitmode is
	    // created; the other pair stays null.
	    EventHeader        head = null; // Do not change event directly in the cache
	    EventHeader_2024   head2024 = null; // Do not change event directly in the cache
	    
	    EventTail          tail = null;
	    EventTail_2024      tail2024 = null;
	    
	    if(!evid64bitmode){
	    	head = new EventHeader();
	    	tail = new EventTail();
	    	head.pattern = -1114147;
	    	// A control message carries only header and tail, 36 + 4 = 40 bytes, matching the
	    	// 40-byte buffer in get_buffer_for_request. The tail repeats the same length.
	    	head.event_length = 36 + 4; // header + tail
	    	head.event_number = - 1;
	    	head.event_type = 0;
	    	head.tmask = 0;
	    	head.status = 0;
	    	head.num_svr_block = 0;
	    	tail.event_length = head.event_length;	
	    }else{
	    	head2024 = new EventHeader_2024();
	    	tail2024 = new EventTail_2024();
	    	head2024.pattern = -3342388;
	    	// 64-bit layout: 48 + 8 = 56 bytes, matching the 56-byte buffer.
	    	head2024.event_length = 48 + 8; // header + tail
	    	head2024.event_number = - 1;
	    	head2024.event_type = 0;
	    	head2024.tmask = 0;
	    	head2024.status = 0;
	    	head2024.num_svr_block = 0;
	    	tail2024.event_length = head2024.event_length;	
	    }
	    
	    int err = 0;
	    
	    int hsmode = 0;
	    	    
	    // Handshake mode: every received event is confirmed
	    if(reply.request.comm_mode == 2)
		hsmode = 1;
		
	    // more_events is true while the server is streaming. It turns false once a PAUSE has been
	    // sent and true again after a RESUME succeeds; while it is false, ReceiveEvent is not
	    // called.
	    boolean  more_events = true;
	    // Event number saved when PAUSE is sent, so that RESUME can tell the server where to go
	    // on.
	    long old_event_num = 0;
		evcnt = 0;
		// Set when the loop ends on an error. It makes the code after the loop send a final
		// message with event_number -2 before the link is closed.
		int got_signal = 0;
		
	    try { 
	        while( ! stop )
	        {
	        	// Depth read at the top of each pass; the fullness test below compares the record
	        	// count against this value.
	        	int cdepth = cache.GetDepth();

	        	if(more_events)
	        	{
	        		int ret = 0;
	        		// A non-zero return is an error code. 22 and 30 are treated as retryable: the
	        		// thread sleeps 10 ms and tries again. Any other code is stored as
	        		// end_data_status and ends the loop with got_signal set.
	        		if(  (ret = dlink.ReceiveEvent(null,  10)) != 0 )
	        		{
	        			if(ret == 22 || ret == 30)
	        			{
	        				System.out.println("receiver() after ReceiveEven() BAD : " + ret);
	        				try { Thread.sleep(10);  } 
	        				catch (InterruptedException e) {got_signal = 1; break; }
	        				continue;
	        			}
	        			else
	        			{
	        				System.out.println("Error receiving event: " + ret);
	        				got_signal = 1; set_end_data_status(ret); break;
	        			}
	        		}
	        		
	        		if(!evid64bitmode){

	        			// A full event header means one event. Without one, the buffer is read as
	        			// a slow-data block that packs many events together.
	        			EventHeader levhdr = dlink.get_event_header();
	        			if(levhdr != null)
	        			{
	        				// A negative event number marks the end of the stream. It is kept as
	        				// end_data_status, and the loop ends without got_signal, so no -2
	        				// message follows.
	        				if(levhdr.event_number <0 ){ set_end_data_status(levhdr.event_number); break;}
	        				byte data[] = dlink.buffer;
	        				evcnt++;
	        				lock();
	        				cache.daq_data_to_cache(levhdr, data,  0);
	        				unlock();
	        				// The copied header carries the full event's length. It is reset to 40
	        				// because the control message holds only header and tail.
	        				head.copy(levhdr); 
	        				head.event_length = 36 + 4;
	        				// In handshake mode each event is acknowledged by echoing its header
	        				// back. Send error 6 ends the loop as a lost link, 23 and 28 are only
	        				// logged and receiving goes on, and any other code ends the loop.
	        				if(hsmode != 0)
	        				{
	        					System.out.println("We have to send 'READY' flag");

	        					if(dlink.IsLinkActive())
	        					{
	        						byte mybuf [] = get_buffer_for_request(head, tail);
	        						if((err = dlink.SendRequest(mybuf, mybuf.length)) != 0 )
	        						{
	        							System.out.println( "SendEvent() Failed to send event return: " + err);
	        							if(err == 6) {got_signal = 1; break;}
	        							if(err == 23 ) System.out.println("SendEvent() Timeout");
	        							else if(err == 28 ) System.out.println("SendEvent() Resource temporarily unavailable");
	        							else { System.out.println( "SendEvent() Other errors: " + err); got_signal = 1; break;}
	        						}
	        					}
	        				}
	        			}	
	        			else
	        			{
	        				ttf2_daq_slow_data_header slhd = dlink.get_slow_data_header();
	        				if(slhd != null)
	        				{
	        					byte data[] = dlink.buffer;
	        					// Event count of a slow-data block: take data_length minus 20
	        					// bytes and 256 bytes per channel, then divide by 12 + 8 per
	        					// channel (16 + 8 per channel for 64-bit ids). Example: 2 channels
	        					// and data_length 812 give (812 − 20 − 512) / 28 = 10 events.
	        					if(!slhd.is_evid64bit())
	        						evcnt += (slhd.data_length - 20 - slhd.channels_number * 256) 
	        						/ (12 + slhd.channels_number * 8);
	        					else
	        						evcnt += (slhd.data_length - 20 - slhd.channels_number * 256) 
	        						/ (16 + slhd.channels_number * 8);
	        					lock();

	        					cache.daq_data_to_cache(slhd,  data, 0 );
	        					unlock();	

	        				}
	        			}	
	        		}else{

	        			// Same flow as the 32-bit branch, using EventHeader_2024. The event number
	        			// is a long and is narrowed to int when stored as end_data_status.
	        			EventHeader_2024 levhdr = dlink.get_event_header_2024();
	        			if(levhdr != null)
	        			{
	        				if(levhdr.event_number < 0 ){ set_end_data_status((int) levhdr.event_number); break;}
	        				byte data[] = dlink.buffer;
	        				evcnt++;
	        				lock();
	        				cache.daq_data_to_cache(levhdr, data, 0);
	        				unlock();	    
	        				head2024.copy(levhdr); 
	        				head2024.event_length = 48 + 8;
	        				if(hsmode != 0)
	        				{
	        					System.out.println("We have to send 'READY' flag");

	        					if(dlink.IsLinkActive())
	        					{
	        						byte mybuf [] = get_buffer_for_request(head2024, tail2024);
	        						if((err = dlink.SendRequest(mybuf, mybuf.length)) != 0 )
	        						{
	        							System.out.println( "SendEvent() Failed to send event return: " + err);
	        							if(err == 6) {got_signal = 1; break;}
	        							if(err == 23 ) System.out.println("SendEvent() Timeout");
	        							else if(err == 28 ) System.out.println("SendEvent() Resource temporarily unavailable");
	        							else { System.out.println( "SendEvent() Other errors: " + err); got_signal = 1; break;}
	        						}
	        					}
	        				}
	        			}	
	        			else
	        			{

	        				ttf2_daq_slow_data_header slhd = dlink.get_slow_data_header();
	        				if(slhd != null)
	        				{
	        					byte data[] = dlink.buffer;

	        					// In 64-bit mode the count always uses 24 fixed bytes and 16 + 8
	        					// bytes per channel, whatever slhd.is_evid64bit() says.
	        					evcnt += (slhd.data_length - 24 - slhd.channels_number * 256) 
	        					/ (16 + slhd.channels_number * 8);
	        					lock();

	        					cache.daq_data_to_cache(slhd,  data, 0 );
	        					unlock();	

	        				}
	        			}	
	        		}
	        	}
	        	
	        	// pause is true when the cache holds exactly as many records as its depth was at
	        	// the top of this pass, that is, when it is full.
	        	boolean pause = false;
	        	
	        	// The record count is read under the lock, like the cache writes above.
	        	lock(); int recs = cache.GetNRecords(); unlock();
	        	
	        	if( cdepth == recs ) 
		        		pause = true;
	        	
	        	// Paused and still full: the cache depth is doubled so that the next pass finds
	        	// room and resumes, and a header with event_number -1 is sent as a heartbeat
	        	// before a 50 ms sleep. Example: a full cache of 10890 grows to 21780.
	        	if(!more_events && pause)
	        	{
	        		cache.SetDepth( cache.GetDepth() * 2);
	        		System.out.println("EVCNT:  " + evcnt + " We have to send 'HEARTBEAT' flag");
	        		
	        		if(dlink.IsLinkActive())
	        		{
	        			// the header pair of the event mode in use, with event number -1
	        			byte mybuf [] = control_buffer(head, tail, head2024, tail2024, -1);
        				if((err = dlink.SendRequest(mybuf, mybuf.length)) != 0 )
	        			{
	        				System.out.println( "SendEvent() Failed to send event return: " + err);   
	        				if(err == 6) { System.out.println( "SendEvent() connection lost"); got_signal = 1; break; }
	        				if(err == 23 ) System.out.println("SendEvent() Timeout");
	        				else if(err == 28 ) System.out.println("SendEvent() Resource temporarily unavailable");
	        				else { System.out.println( "SendEvent() Other errors: " + err); got_signal = 1; break;}
	        			}
	        		}	
	        		Thread.sleep(50);
	        		
	        		continue;
	        	}
	        	
	        	// Streaming and full: the last event number is saved and a header with
	        	// event_number -1 is sent as PAUSE. receiving stops only when that send succeeds;
	        	// with an inactive link nothing is sent and more_events stays true.
	        	if(more_events && pause)
	        	{
	        		old_event_num = head != null ? head.event_number : head2024.event_number;

	        		System.out.println("EVCNT: " + evcnt + " We have to send 'PAUSE' after " + old_event_num);
	        		if(dlink.IsLinkActive())
	        		{
	        			byte mybuf [] = control_buffer(head, tail, head2024, tail2024, -1);
        				if((err = dlink.SendRequest(mybuf, mybuf.length)) != 0 )
	        			{

	        				System.out.println( "SendEvent() Failed to send event return: " + err); 
	        				if(err == 6) { System.out.println( "SendEvent() connection lost"); got_signal = 1; break; }
	        				if(err == 23 ) System.out.println("SendEvent() Timeout");
	        				else if(err == 28 ) System.out.println("SendEvent() Resource temporarily unavailable");
	        				else { System.out.println( "SendEvent() Other errors: " + err); got_signal = 1; break;}
	        			}
	        			else
	        			{
	        				more_events = false;
	        			}
	        		}
	        	}
	        	
	        	// Execution gets past this point only when paused and the cache is no longer full.
	        	if(more_events || pause) { continue;}	
	        	
	        	// RESUME carries the event number saved before PAUSE. On success receiving starts
	        	// again; after error 23 or 28 more_events stays false, and the next pass tries
	        	// RESUME again.
	        	System.out.println("EVCNT: " +evcnt + " We have to send 'RESUME' flag " + old_event_num);
	        	if(dlink.IsLinkActive())
	        	{
        			byte mybuf [] = control_buffer(head, tail, head2024, tail2024, old_event_num);
	        		if((err = dlink.SendRequest(mybuf, mybuf.length)) != 0 )
	        		{
	        			System.out.println( "SendEvent() Failed to send event return: " + err); 
	        			if(err == 6) { System.out.println( "SendEvent() connection lost"); got_signal = 1; break; }
	        			if(err == 23 ) System.out.println("SendEvent() Timeout");
	        			else if(err == 28 ) System.out.println("SendEvent() Resource temporarily unavailable");
	        			else { System.out.println( "SendEvent() Other errors: " + err); got_signal = 1; break;}
	        		}
	        		else
	        		{
	        			more_events = true;
	        		}

	        	}
	        }
	        
	        // After an error exit the server is told, with event_number -2, that this client is
	        // finishing, using whichever header pair exists. Send errors here are only logged, and
	        // the thread then sleeps 50 ms before disconnecting.
	        if(got_signal != 0)
	        {
	        	System.out.println("SendEvent() informing server that we are finishing");
	        	if(head != null)
	        		head.event_number = -2;
	        	if(head2024 != null)
	        		head2024.event_number = -2;

	        	if(dlink.IsLinkActive())
	        	{
	        		if(head != null)
	        		{
	        			byte mybuf [] = get_buffer_for_request(head, tail);
	        			err = dlink.SendRequest(mybuf, mybuf.length);
	        			}
	        			else{
	        				byte mybuf [] = get_buffer_for_request(head2024, tail2024);
		        			err = dlink.SendRequest(mybuf, mybuf.length);
	        			}

	        				if(err != 0 )
	        				{
	        					System.out.println( "SendEvent() Failed to send event return: " + err); 
	        					if(err == 6) System.out.println( "SendEvent() connection lost");  
	        					else if(err == 23 ) System.out.println("SendEvent() Timeout");
	        					else if(err == 28 ) System.out.println("SendEvent() Resource temporarily unavailable");
	        					else { System.out.println( "SendEvent() Other errors: " + err); got_signal = 1;} 
	        				}
	        				else if( more_events == false)
	        					more_events = true;
	        			}	
	        		
	        		Thread.sleep(50);
	        	}
	        } 
	        catch (InterruptedException eg) 
	        { System.out.println("receiver_thread(): interrupted " + eg.getMessage()); }

	    // Reached after every receive-loop exit, including an InterruptedException thrown by one
	    // of the sleeps.
	    dlink.Disconnect();
	}
	else
	{
	    // Reads one record per get_data call until the call returns non-zero. A record whose entry
	    // count differs from the reader's channel count is skipped, so only complete records reach
	    // the cache. When the cache is exactly full, its depth grows by 1000 before the insert, so
	    // this path keeps every record and has no pause logic.
	    if(reader != null)
	    {
		start_data_time = System.nanoTime();
		Vector<ttf2_channel_entry_long>  res = new Vector<ttf2_channel_entry_long>();
		int ret;
		int ldebug = reader.get_debug();
		int ev_full=0;
		int all = 0;// if 1 - read only complete records
		while ( (ret = reader.get_data(null,  res, 1)) == 0 )
		{
		    if( ldebug == -1 || ldebug == 4) 
			System.out.println( "RES.SIZE() : "+res.size());
		    // Only complete records go to the cache
		    if( res.size() == 0 || res.size() != reader.get_number_of_channels()) continue;
		    ev_full ++;
		    // Progress is printed every 100 cached events, and only at debug levels -1 or 6.
		    if( ( ldebug == -1 || ldebug == 6) && (evcnt % 100) == 0)
			System.out.println( evcnt + "\r");
		    
		    if( all != 0 && res.size() != reader.get_number_of_channels()) continue;
		    // The depth check, the insert and the evcnt increment share one lock section, so
		    // readers never see evcnt ahead of the cache.
		    lock();
		    int cdepth = cache.GetDepth();
		    if( cdepth == cache.GetNRecords()) cache.SetDepth( cdepth + 1000);
		    cache.daq_data_to_cache(res,  0,  reader); 
		    evcnt ++;
		    unlock();
		}

	    }else if(reader_2010 != null)
	    {
			// Same loop as for the first reader, using the 2010 reader and its entry type.
			start_data_time = System.nanoTime();
			Vector<ttf2_channel_entry_long_2010>  res = new Vector<ttf2_channel_entry_long_2010>();

			int ret;

			int ldebug = reader_2010.get_debug();

			int ev_full=0;
			int all = 0;// if 1 - read only complete records
			while ( (ret = reader_2010.get_data(null,  res, 1)) == 0 )
			{
	
				if( ldebug == -1 || ldebug == 4) 

					System.out.println( "RES.SIZE() : "+res.size());
	
				// Only complete records go to the cache
				if( res.size() == 0 || res.size() != reader_2010.get_number_of_channels()) continue;

				ev_full ++;

				if( ( ldebug == -1 || ldebug == 6) && (evcnt % 100) == 0)

				System.out.println( evcnt + "\r");
	    
				if( all != 0 && res.size() != reader_2010.get_number_of_channels()) continue;

				lock();
				
				int cdepth = cache.GetDepth();

				if( cdepth == cache.GetNRecords()) cache.SetDepth( cdepth + 1000);
				
				cache.daq_data_to_cache(res,  0,  reader_2010); 
	    
				evcnt ++;

				unlock();
			}

	    }else if(hdf5_reader_2010 != null){
	    	// get_as_eq_data returns null when no data is left. An empty list is skipped silently.
	    	// A record is accepted when its size equals either the channel count or the
	    	// channel-plus-description count; any other size is logged and skipped.
	    	start_data_time = System.nanoTime();

	    	List<EqData>  res;
	    	System.out.println("Processing hdf5_reader_2010 at: " + start_data_time);
	    	int ldebug = hdf5_reader_2010.get_debug();
	    	
	    	int ev_full=0;
	    	int all = 0;// if 1 - read only complete records
	    	while ( null != (res = hdf5_reader_2010.get_as_eq_data(null,1)) )
	    	{
	    		if( res.size() == 0) continue;

	    		if( res.size() != hdf5_reader_2010.get_number_of_channels()
	    				&& res.size() != hdf5_reader_2010.get_number_of_channels_and_descriptions())
	    			{
	    				System.out.println( "RES.SIZE() : "+res.size());
	    				System.out.println( "NOT FULL RECORD\n");
	    				continue;
	    			}
	    		ev_full ++;

	    		if( ( ldebug == -1 || ldebug == 6) && (evcnt % 100) == 0)

	    			System.out.println( evcnt + "\r");

	    		if( all != 0 && res.size() != hdf5_reader_2010.get_number_of_channels()) continue;

	    		lock();
	    		int cdepth = cache.GetDepth();

	    		if( cdepth == cache.GetNRecords()) cache.SetDepth( cdepth + 1000);

	    		cache.daq_data_to_cache(res,  null,  0); 

	    		evcnt ++;

	    		unlock();
	    	}
	    }
	    
	}
	
	// Set on both paths, after the remote link is closed or the reader has run dry, so
	// get_total_time covers the whole run.
	stop_data_time = System.nanoTime();
	
	System.out.println( timeThread.getId() +" receiver_thread(): Terminated: events: "+ evcnt );
	
	// Cleared last, so that status() and get_monitor report the thread as ended only after all
	// data is in the cache.
	reset_thr_id(); stop = true;
}

/**
 * With no reader the list comes from connect, or null if there is none. The final else runs only
 * when hdf5_reader_2010 is the reader that is set.
 */
public Vector<chan_descr> get_channel_list()
{
	   if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
	    {
		if(connect != null)
		    return connect.get_chan_list();
		else
		    return null;
	    }
	   
	   if(reader!= null)
		   return reader.get_descr_list();
	   else if(reader_2010!= null)
		   return reader_2010.get_descr_list();
	   else
		   return hdf5_reader_2010.get_descr_list();	   
}

/**
 * Taken under the lock so that start_receiver's check of thr_id never sees it change halfway
 * through.
 */
private void reset_thr_id()
{
    lock();
    thr_id = 0;
    unlock();
}
/**
 * A stored value wins. Reader-backed instances return null unless set_chan_descriptions was
 * called.
 */
public chan_descriptions get_chan_descriptions()
{
	if(chan_desc != null) return chan_desc;

    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
    {
	if(connect != null)
	    return connect.get_chan_descriptions();
	else
	    return null;
    }
    
    return null;
}

/**
 * Always returns false and stores the argument, null included.
 */
public boolean set_chan_descriptions(chan_descriptions descr)
{
    chan_desc = descr;
    return false;
}

/**
 * Prefers the list passed to the constructor. A remote instance without one gets null here, unlike
 * get_channel_list, which asks connect.
 */
public Vector<chan_descr> get_chan_descr()
{
    if(descr != null) return descr;

    if(reader != null) return reader.get_descr_list();
    else if(reader_2010 != null) return reader_2010.get_descr_list();
    else if(hdf5_reader_2010 != null) return hdf5_reader_2010.get_descr_list();

    return null;
}

/**
 * Returns connect's list for remote sources and the list of whichever reader is set otherwise.
 */
public Vector<String> get_file_list()
{
    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
    {
	if(connect != null)
	    return connect.get_file_list();
	else
	    return null;
    }

    if(reader != null) 
	return reader.get_file_list();
    else if(reader_2010 != null) 
	return reader_2010.get_file_list();
    else if(hdf5_reader_2010 != null) 
    	return hdf5_reader_2010.get_file_list();
    else
	return null;
}

/**
 * Has no effect on reader-backed instances, where connect is null.
 */
public void set_daq_server( String s) {
    if(connect != null)
	connect.set_daq_server(s);
}

/**
 * Returns the request held by connect or by whichever reader is set, or null when there is none.
 */
public daq_xml_request get_request(){
    
    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
    {
	if(connect != null) return connect.get_request();
	return null;
    }
    if(reader!= null) return reader.get_request();
    if(reader_2010!= null) return reader_2010.get_request();
    if(hdf5_reader_2010!= null) return hdf5_reader_2010.get_request();
    return null;
}

/**
 * Returns the value from get_tz_shift_s cast to float, with no unit conversion. The hdf5 reader
 * and remote sources give 0.
 */
public float get_time_shift_us()
{
    if(reader!= null) return (float)(reader.get_tz_shift_s());
    if(reader_2010!= null) return (float)(reader_2010.get_tz_shift_s());

    return (float)0.0;
}

/**
 * reader is set before init(), so init skips stopping a receiver and creating a reply. The cache
 * is sized from the reader's start and stop timeup values: seconds × 10 × 1.1 × 1.1.
 */
public DAQeqData( final ttf2_daq_reader rd)
{
    reader = rd;

    must_swap = false;
    
    // Must exist before init(), which locks it.
    lock = new ReentrantLock();
    
    init();

    end_data_status = 0;

	int secs = 0;
	int start=0, stop=0;
	
	stop = reader.get_stop_point().time.timeup;
	start = reader.get_start_point().time.timeup;

	secs = stop - start;

    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA * DAQEQDATA_CACHE_EXTRA);

    depth = DAQEQDATA_CACHE_DEF;

    // A zero or reversed time range gives dd <= 0 and keeps the default depth of 36000.
    if(dd > 0) depth = (int)dd;

    cache = new EqDataCache(depth);

}  

/**
 * Same as the first constructor, for the 2010 reader.
 */
public DAQeqData( final ttf2_daq_reader_2010 rd)
{
    reader_2010 = rd;

    must_swap = false;
    
    lock = new ReentrantLock();
    
    init();

    end_data_status = 0;

	int secs = 0;
	int start=0, stop=0;
	
	stop = reader_2010.get_stop_point().time.timeup;
	start = reader_2010.get_start_point().time.timeup;

	secs = stop - start;

    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA * DAQEQDATA_CACHE_EXTRA);

    depth = DAQEQDATA_CACHE_DEF;

    if(dd > 0) depth = (int)dd;

    cache = new EqDataCache(depth);
    
}

/**
 * Same as the first constructor, for the hdf5 reader.
 */
public DAQeqData( final ttf2_hdf5_reader_2010 rd)
{
	System.out.println("Start new DAQeqData(ttf2_hdf5_reader_2010) ");
    hdf5_reader_2010 = rd;

    must_swap = false;
    
    lock = new ReentrantLock();
    
    init();

    end_data_status = 0;

	int secs = 0;
	int start=0, stop=0;
	
	stop = hdf5_reader_2010.get_stop_point().time.timeup;
	start = hdf5_reader_2010.get_start_point().time.timeup;

	secs = stop - start;
	
	System.out.println("Number of HDF5 Seconds: " +secs);

    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA * DAQEQDATA_CACHE_EXTRA);

    depth = DAQEQDATA_CACHE_DEF;

    if(dd > 0) depth = (int)dd;

    cache = new EqDataCache(depth);
    
}

/**
 * Builds a time-range request. Named channels make request type 1 and no channels type 2. Missing
 * times are filled in from the current time and the 900 s default window, and the cache is then
 * sized from the final range.
 */
public DAQeqData( String[] chans, final int t_start, final int t_stop, final String exp, final String ddir, String lnc)
    {
	    must_swap = false;
	    
	    lock = new ReentrantLock();
	    
        SetLinac(lnc);
	    
	    init();
	    
	    eq = new EqCall();

	    connect = new DAQConnect(linac);

	    end_data_status = -1;

	    // Null or empty channel names are skipped; if all are skipped the request type stays 1
	    // with no channels.
	    if(chans != null && chans.length != 0)
	    {
		connect.set_request_type(1);

		for(int i = 0;i < chans.length; i ++)
		{
		    if(chans[i] != null && chans[i].length() != 0)
			connect.add_channel( chans[i] );
		}
	    }
	    else
	    {
		connect.set_request_type(2);
	    }

	    if(exp != null && exp.length() != 0 )
		connect.set_experiment(exp);
	    
	    if(ddir != null && ddir.length() != 0)
		connect.set_data_dir(ddir);
	    
	    // Experiments other than the four listed linac names get the adm/ directory under the root
	    // dir of the linac index. Names starting with alps then take index 3's adm/ directory,
	    // since the later assignment wins.
	    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1"))
	    {	
	    	connect.set_ctl_dir(new String(TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));
	    }
	    
	    if( connect.get_experiment().startsWith("alps"))
	    {
	    	connect.set_ctl_dir(new String(TTF2_ROOT_DIR[2] + "adm/"));
	    }

	    if( connect.get_experiment().startsWith("alps"))
	    {
	    	connect.set_ctl_dir(new String(TTF2_ROOT_DIR[3] + "adm/"));
	    }

	    Date dt = new Date();

	    // Time defaults, all in Unix seconds. Both missing: the last 900 s up to now. Only start
	    // missing: 900 s ending at t_stop. Only stop missing: start plus 900 s, capped at now.
	    // Both given: used as they are. Example: t_start = now − 300 with t_stop = 0 gives stop =
	    // now.
	    if(t_start <= 0 && t_stop <= 0)
	    {
		int lstop = (int)(dt.getTime() / 1000L);
		int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;

		connect.set_start_time(start);
		connect.set_stop_time(lstop);
	    }
	    else
	    if(t_start <= 0)
	    {
		connect.set_stop_time(t_stop);
		connect.set_start_time(t_stop - DAQEQDATA_TIME_PERIOD_DEF);
	    }
	    else
	    if(t_stop <= 0)
	    {
		connect.set_start_time(t_start);
		int stop = (int)(dt.getTime() / 1000L);
		if(t_start + DAQEQDATA_TIME_PERIOD_DEF > stop)
		    connect.set_stop_time(stop);
		else
		    connect.set_stop_time(t_start + DAQEQDATA_TIME_PERIOD_DEF);
	    }
	    else
	    {
		connect.set_start_time(t_start);
		connect.set_stop_time(t_stop);
	    }

	    // Range as connect now holds it, after all defaults are applied.
	    int secs = (int)(connect.get_stop_time() - connect.get_start_time());

	    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA * DAQEQDATA_CACHE_EXTRA);

	    depth = DAQEQDATA_CACHE_DEF;

	    if(dd > 0) depth = (int)dd;

	    cache = new EqDataCache(depth);
    }

/**
 * ORs the new bits into the current mode and returns what set_scan_mode returns; 0 when there is
 * no connect.
 */
public int add_scan_mode(int mode){
    if(connect != null)
	{
	    int m = connect.get_scan_mode();
	    return connect.set_scan_mode(m | mode);
	}
    return 0;
}

/**
 * Same as the time-range constructor above, with a description list. Here the listed linac
 * experiment names also get a control directory, admtemp/ instead of adm/, and there is no alps
 * handling.
 */
public DAQeqData( String[] chans, final int t_start, final int t_stop, final String exp, final String ddir,
		  final Vector<chan_descr> desc, String lnc)
{
    must_swap = false;
    
    lock = new ReentrantLock();
    
    SetLinac(lnc);
    
    init();
    
    descr = desc;
    
    eq = new EqCall();
    
    connect = new DAQConnect(linac);
    
    end_data_status = -1;

    if(chans != null && chans.length != 0)
    {
	connect.set_request_type(1);
	
	for(int i = 0;i < chans.length; i ++)
	{
	    if(chans[i] != null && chans[i].length() != 0)
		connect.add_channel( chans[i] );
	}
    }
    else
    {
	connect.set_request_type(2);
    }
    
    if(exp != null && exp.length() != 0 )
	connect.set_experiment(exp);
    
    if(ddir != null && ddir.length() != 0)
	connect.set_data_dir(ddir);
    
    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1")) connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));
    else
    	connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "admtemp/"));

    Date dt = new Date();
    
    if(t_start <= 0 && t_stop <= 0)
    {
	int lstop = (int)(dt.getTime() / 1000L);
	int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;
	
	connect.set_start_time(start);
	connect.set_stop_time(lstop);
    }
    else
	if(t_start <= 0)
	{
	    connect.set_stop_time(t_stop);
	    connect.set_start_time(t_stop - DAQEQDATA_TIME_PERIOD_DEF);
	}
	else
	    if(t_stop <= 0)
	    {
		connect.set_start_time(t_start);
		int stop = (int)(dt.getTime() / 1000L);
		if(t_start + DAQEQDATA_TIME_PERIOD_DEF > stop)
		    connect.set_stop_time(stop);
		else
		    connect.set_stop_time(t_start + DAQEQDATA_TIME_PERIOD_DEF);
	    }
	    else
	    {
		connect.set_start_time(t_start);
		connect.set_stop_time(t_stop);
	    }
    
    int secs = (int)(connect.get_stop_time() - connect.get_start_time());
    
    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA * DAQEQDATA_CACHE_EXTRA);
    
    depth = DAQEQDATA_CACHE_DEF;
    
    if(dd > 0) depth = (int)dd;
    
    cache = new EqDataCache(depth);
}

/**
 * A non-zero req_type is used as given. With 0, the type becomes 1 when channels are named and 2
 * otherwise. Named files are added to the request alongside the channels.
 */
public DAQeqData( final String[] chans,
		  final String[] files, final int t_start, final int t_stop, final String exp, final String ddir,
		  final int req_type, String lnc)
{
    must_swap = false;
    
    lock = new ReentrantLock();
    
    SetLinac(lnc);
    
    init();

    end_data_status = -1;

    eq = new EqCall();

    connect = new DAQConnect(linac);

    if(req_type != 0)
	connect.set_request_type(req_type);

    if(chans != null && chans.length != 0)
    {
		if(req_type == 0)
		    connect.set_request_type(1);

		for(int i = 0;i < chans.length; i ++)
		{
		    if(chans[i] != null && chans[i].length() != 0)
			connect.add_channel( chans[i] );
		}
    }
    else
		if(req_type == 0)
		    connect.set_request_type(2);

    if(files != null && files.length != 0)
    {
	for(int i = 0;i < files.length; i ++)
	{
	    if(files[i] != null && files[i].length() != 0)
	    {
		connect.add_file( files[i] );
	    }
	}
    }

    if(exp != null && exp.length() != 0 )
	connect.set_experiment(exp);

    if(ddir != null && ddir.length() != 0)
	connect.set_data_dir(ddir);

    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1")) connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));

    Date dt = new Date();

    if(t_start <= 0 && t_stop <= 0)
    {
	int lstop = (int)(dt.getTime() / 1000L);
	int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;

	connect.set_start_time(start);
	connect.set_stop_time(lstop);
    }
    else
    if(t_start <= 0)
    {
	connect.set_stop_time(t_stop);
	connect.set_start_time(t_stop - DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    if(t_stop <= 0)
    {
	connect.set_start_time(t_start);
	int stop = (int)(dt.getTime() / 1000L);
	if(t_start + DAQEQDATA_TIME_PERIOD_DEF > stop)
	    connect.set_stop_time(stop);
	else
	    connect.set_stop_time(t_start + DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    {
	connect.set_start_time(t_start);
	connect.set_stop_time(t_stop);
    }

    int secs = (int)(connect.get_stop_time() - connect.get_start_time());

    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA * DAQEQDATA_CACHE_EXTRA);

    depth = DAQEQDATA_CACHE_DEF;

    if(dd > 0) depth = (int)dd;

    cache = new EqDataCache(depth);

}

/**
 * Like the constructor above plus a description list, except for how times are handled. When both
 * times are negative, connect keeps whatever times it already has.
 */
public DAQeqData( final String[] chans,
		  final String[] files, final int t_start, final int t_stop, final String exp, final String ddir,
		  final int req_type,
		  final Vector<chan_descr> desc, String lnc)
{
    must_swap = false;
    
    lock = new ReentrantLock();
    
    SetLinac(lnc);
    
    init();

    descr = desc;
    
    end_data_status = -1;

    eq = new EqCall();

    connect = new DAQConnect(linac);

    if(req_type != 0)
	connect.set_request_type(req_type);

    if(chans != null && chans.length != 0)
    {
		if(req_type == 0)
		    connect.set_request_type(1);
		
		for(int i = 0;i < chans.length; i ++)
		{
		    if(chans[i] != null && chans[i].length() != 0)
			connect.add_channel( chans[i] );
		}
    }
    else
		if(req_type == 0)
		    connect.set_request_type(2);

    if(files != null && files.length != 0)
    {
		for(int i = 0;i < files.length; i ++)
		{
			if(files[i] != null && files[i].length() != 0)
			{
			connect.add_file( files[i] );
			}
		}
    }

    if(exp != null && exp.length() != 0 )
	connect.set_experiment(exp);

    if(ddir != null && ddir.length() != 0)
	connect.set_data_dir(ddir);

    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1")) connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));

    Date dt = new Date();

    // Both times negative: leave the times of the request untouched
    if(t_start >= 0 || t_stop >= 0)
    {
    // Only two exact zeros select the default last-900-s window here; the other combinations
    // follow the same rules as the constructors above.
    if(t_start == 0 && t_stop == 0)
    {
	int lstop = (int)(dt.getTime() / 1000L);
	int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;

	connect.set_start_time(start);
	connect.set_stop_time(lstop);
    }
    else
    if(t_start <= 0)
    {
	connect.set_stop_time(t_stop);
	connect.set_start_time(t_stop - DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    if(t_stop <= 0)
    {
	connect.set_start_time(t_start);
	int stop = (int)(dt.getTime() / 1000L);
	if(t_start + DAQEQDATA_TIME_PERIOD_DEF > stop)
	    connect.set_stop_time(stop);
	else
	    connect.set_stop_time(t_start + DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    {
	connect.set_start_time(t_start);
	connect.set_stop_time(t_stop);
    }
    }

    // When the times were left alone, secs comes from whatever connect already held.
    int secs = (int)(connect.get_stop_time() - connect.get_start_time());

    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA * DAQEQDATA_CACHE_EXTRA);

    depth = DAQEQDATA_CACHE_DEF;

    if(dd > 0) depth = (int)dd;

    cache = new EqDataCache(depth);
}

/**
 * Selects a single run, with run_first = run_last = run. With run <= 0 it asks for the last 900 s
 * up to now instead. The cache always uses the default depth of 36000.
 */
public DAQeqData(String[] chans, final int run, final String exp, final String ddir, String lnc)
{
    must_swap = false;
    
    lock = new ReentrantLock();
    
    SetLinac(lnc);
    
    init();
    
    end_data_status = -1;

    eq = new EqCall();

    connect = new DAQConnect(linac);

    if(chans != null && chans.length != 0)
    {
	connect.set_request_type(1);

	for(int i = 0;i < chans.length; i ++)
	{
	    if(chans[i] != null && chans[i].length() != 0)
		connect.add_channel( chans[i] );
	}
    }
    else
    {
	connect.set_request_type(2);
    }

    if(exp != null && exp.length() != 0 )
	connect.set_experiment(exp);

    if(ddir != null && ddir.length() != 0)
	connect.set_data_dir(ddir);

    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1")) connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));

    Date dt = new Date();

    int lstop;

    if(run <= 0)
    {
	lstop = (int)(dt.getTime() / 1000L);
	int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;

	connect.set_start_time(start);
	connect.set_stop_time(lstop);
    }
    else
    {
	connect.set_run_first( run );
	connect.set_run_last( run );
    }

    depth = DAQEQDATA_CACHE_DEF;

    cache = new EqDataCache(depth);
}

/**
 * Same as the run constructor above, with a description list.
 */
public DAQeqData(String[] chans, final int run, final String exp, final String ddir,
		 final Vector<chan_descr> desc, String lnc)
{
    must_swap = false;
    
    lock = new ReentrantLock();
    
    SetLinac(lnc);
    
    init();
    
    descr = desc;
    
    end_data_status = -1;

    eq = new EqCall();

    connect = new DAQConnect(linac);

    if(chans != null && chans.length != 0)
    {
	connect.set_request_type(1);

	for(int i = 0;i < chans.length; i ++)
	{
	    if(chans[i] != null && chans[i].length() != 0)
		connect.add_channel( chans[i] );
	}
    }
    else
    {
	connect.set_request_type(2);
    }

    if(exp != null && exp.length() != 0 )
	connect.set_experiment(exp);

    if(ddir != null && ddir.length() != 0)
	connect.set_data_dir(ddir);

    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1")) connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));

    Date dt = new Date();

    int lstop;

    if(run <= 0)
    {
	lstop = (int)(dt.getTime() / 1000L);
	int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;

	connect.set_start_time(start);
	connect.set_stop_time(lstop);
    }
    else
    {
	connect.set_run_first( run );
	connect.set_run_last( run );
    }

    depth = DAQEQDATA_CACHE_DEF;

    cache = new EqDataCache(depth);
}

/**
 * Run-based request with files and an explicit or derived request type, following the same rules
 * as the time-range variant.
 */
public DAQeqData( final String[] chans,
		  final String[] files, final int run, final String exp, final String ddir,
		  final int req_type, String lnc)
{
    must_swap = false;
    
    lock = new ReentrantLock();
    
    SetLinac(lnc);
    
    init();

    end_data_status = -1;

    eq = new EqCall();

    connect = new DAQConnect(linac);

    if(req_type != 0)
	connect.set_request_type(req_type);

    if(chans != null && chans.length != 0)
    {
		if(req_type == 0)
		    connect.set_request_type(1);

		for(int i = 0;i < chans.length; i ++)
		{
		    if(chans[i] != null && chans[i].length() != 0)
			connect.add_channel( chans[i] );
		}
    }
    else
		if(req_type == 0)
		    connect.set_request_type(2);

    if(files != null && files.length != 0)
    {
	for(int i = 0;i < files.length; i ++)
	{
	    if(files[i] != null && files[i].length() != 0)
	    {
		connect.add_file( files[i] );
	    }
	}
    }

    if(exp != null && exp.length() != 0 )
	connect.set_experiment(exp);

    if(ddir != null && ddir.length() != 0)
	connect.set_data_dir(ddir);

    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1")) connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));

    Date dt = new Date();

    int lstop;

    if(run <= 0)
    {
	lstop = (int)(dt.getTime() / 1000L);
	int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;

	connect.set_start_time(start);
	connect.set_stop_time(lstop);
    }
    else
    {
	connect.set_run_first( run );
	connect.set_run_last( run );
    }

    depth = DAQEQDATA_CACHE_DEF;

    cache = new EqDataCache(depth);
}

/**
 * Same as the constructor above, with a description list.
 */
public DAQeqData( final String[] chans,
		  final String[] files, final int run, final String exp, final String ddir,
		  final int req_type,
		  final Vector<chan_descr> desc, String lnc)
{
    must_swap = false;

    lock = new ReentrantLock();
    
    SetLinac(lnc);
    
    init();

    descr = desc;
    
    end_data_status = -1;

    eq = new EqCall();

    connect = new DAQConnect(linac);

    if(req_type != 0)
	connect.set_request_type(req_type);

    if(chans != null && chans.length != 0)
    {
		if(req_type == 0)
		    connect.set_request_type(1);

		for(int i = 0;i < chans.length; i ++)
		{
		    if(chans[i] != null && chans[i].length() != 0)
			connect.add_channel( chans[i] );
		}
    }
    else
		if(req_type == 0)
		    connect.set_request_type(2);

    if(files != null && files.length != 0)
    {
		for(int i = 0;i < files.length; i ++)
		{
			if(files[i] != null && files[i].length() != 0)
			{
			connect.add_file( files[i] );
			}
		}
    }

    if(exp != null && exp.length() != 0 )
	connect.set_experiment(exp);

    if(ddir != null && ddir.length() != 0)
	connect.set_data_dir(ddir);

    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1")) connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));

    Date dt = new Date();

    int lstop;

    if(run <= 0)
    {
	lstop = (int)(dt.getTime() / 1000L);
	int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;

	connect.set_start_time(start);
	connect.set_stop_time(lstop);
    }
    else
    {
	connect.set_run_first( run );
	connect.set_run_last( run );
    }

    depth = DAQEQDATA_CACHE_DEF;

    cache = new EqDataCache(depth);
}


/**
 * Times are set as in the time-range constructors, and a positive run is added on top. The cache
 * uses DAQEQDATA_CACHE_EXTRA only once: 900 s gives 900 × 10 × 1.1 = 9900 records.
 */
public DAQeqData( final String[] chans, final int t_start, final int t_stop, final int run, 
		  final String exp, final String ddir, String lnc)
{
    must_swap = false;
    
    lock = new ReentrantLock();
    
    SetLinac(lnc);
    
    init();

    end_data_status = -1;

    eq = new EqCall();

    connect = new DAQConnect(linac);

    if(chans != null && chans.length != 0)
    {
	connect.set_request_type(1);

	for(int i = 0;i < chans.length; i ++)
	{
	    if(chans[i] != null && chans[i].length() != 0)
		connect.add_channel( chans[i] );
	}
    }
    else
    {
	connect.set_request_type(2);
    }

    if(exp != null && exp.length() != 0 )
	connect.set_experiment(exp);

    if(ddir != null && ddir.length() != 0)
	connect.set_data_dir(ddir);

    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1")) connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));

    Date dt = new Date();

    if(t_start <= 0 && t_stop <= 0)
    {
	int lstop = (int)(dt.getTime() / 1000L);
	int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;

	connect.set_start_time(start);
	connect.set_stop_time(lstop);
    }
    else
    if(t_start <= 0)
    {
	connect.set_stop_time(t_stop);
	connect.set_start_time(t_stop - DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    if(t_stop <= 0)
    {
	connect.set_start_time(t_start);
	int stop = (int)(dt.getTime() / 1000L);
	if(t_start + DAQEQDATA_TIME_PERIOD_DEF > stop)
	    connect.set_stop_time(stop);
	else
	    connect.set_stop_time(t_start + DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    {
	connect.set_start_time(t_start);
	connect.set_stop_time(t_stop);
    }

    if(run > 0)
    {
	connect.set_run_first( run );
	connect.set_run_last( run );
    }

    int secs = (int)(connect.get_stop_time() - connect.get_start_time());

    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA);

    depth = DAQEQDATA_CACHE_DEF;

    if(dd > 0) depth = (int)dd;

    cache = new EqDataCache(depth);
}

/**
 * Same as the constructor above, with a description list.
 */
public DAQeqData( final String[] chans, final int t_start, final int t_stop, final int run, 
		  final String exp, final String ddir, final Vector<chan_descr> desc, String lnc)
{
    must_swap = false;
    
    lock = new ReentrantLock();
    
    SetLinac(lnc);
    
    init();

    descr = desc;
    
    end_data_status = -1;

    eq = new EqCall();

    connect = new DAQConnect(linac);

    if(chans != null && chans.length != 0)
    {
	connect.set_request_type(1);

	for(int i = 0;i < chans.length; i ++)
	{
	    if(chans[i] != null && chans[i].length() != 0)
		connect.add_channel( chans[i] );
	}
    }
    else
    {
	connect.set_request_type(2);
    }

    if(exp != null && exp.length() != 0 )
	connect.set_experiment(exp);

    if(ddir != null && ddir.length() != 0)
	connect.set_data_dir(ddir);

    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1")) connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));

    Date dt = new Date();

    if(t_start <= 0 && t_stop <= 0)
    {
	int lstop = (int)(dt.getTime() / 1000L);
	int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;

	connect.set_start_time(start);
	connect.set_stop_time(lstop);
    }
    else
    if(t_start <= 0)
    {
	connect.set_stop_time(t_stop);
	connect.set_start_time(t_stop - DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    if(t_stop <= 0)
    {
	connect.set_start_time(t_start);
	int stop = (int)(dt.getTime() / 1000L);
	if(t_start + DAQEQDATA_TIME_PERIOD_DEF > stop)
	    connect.set_stop_time(stop);
	else
	    connect.set_stop_time(t_start + DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    {
	connect.set_start_time(t_start);
	connect.set_stop_time(t_stop);
    }

    if(run > 0)
    {
	connect.set_run_first( run );
	connect.set_run_last( run );
    }

    int secs = (int)(connect.get_stop_time() - connect.get_start_time());

    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA);

    depth = DAQEQDATA_CACHE_DEF;

    if(dd > 0) depth = (int)dd;

    cache = new EqDataCache(depth);
}

/**
 * Combines files, request type, times, run and descriptions, using the same rules as the
 * constructors above.
 */
public DAQeqData( final String[] chans,
		  final String[] files, final int t_start, final int t_stop, final int run,
		  final String exp, final String ddir, final int req_type,
		  final Vector<chan_descr> desc, String lnc)
{
    must_swap = false;
    
    lock = new ReentrantLock();
    
    SetLinac(lnc);
    
    init();

    descr = desc;
    
    end_data_status = -1;

    eq = new EqCall();

    connect = new DAQConnect(linac);

    if(req_type != 0)
	connect.set_request_type(req_type);

    if(chans != null && chans.length != 0)
    {
		if(req_type == 0)
		    connect.set_request_type(1);

		for(int i = 0;i < chans.length; i ++)
		{
		    if(chans[i] != null && chans[i].length() != 0)
			connect.add_channel( chans[i] );
		}
    }
    else
		if(req_type == 0)
		    connect.set_request_type(2);

    if(files != null && files.length != 0)
    {
		for(int i = 0;i < files.length; i ++)
		{
			if(files[i] != null && files[i].length() != 0)
			{
				connect.add_file( files[i] );
			}
		}
    }

    if(exp != null && exp.length() != 0 )
	connect.set_experiment(exp);

    if(ddir != null && ddir.length() != 0)
	connect.set_data_dir(ddir);

    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1")) connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));

    Date dt = new Date();

    if(t_start <= 0 && t_stop <= 0)
    {
	int lstop = (int)(dt.getTime() / 1000L);
	int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;

	connect.set_start_time(start);
	connect.set_stop_time(lstop);
    }
    else
    if(t_start <= 0)
    {
	connect.set_stop_time(t_stop);
	connect.set_start_time(t_stop - DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    if(t_stop <= 0)
    {
	connect.set_start_time(t_start);
	int stop = (int)(dt.getTime() / 1000L);
	if(t_start + DAQEQDATA_TIME_PERIOD_DEF > stop)
	    connect.set_stop_time(stop);
	else
	    connect.set_stop_time(t_start + DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    {
	connect.set_start_time(t_start);
	connect.set_stop_time(t_stop);
    }

    if(run > 0)
    {
	connect.set_run_first( run );
	connect.set_run_last( run );
    }

    int secs = (int)(connect.get_stop_time() - connect.get_start_time());

    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA);

    depth = DAQEQDATA_CACHE_DEF;

    if(dd > 0) depth = (int)dd;

    cache = new EqDataCache(depth);
}

/**
 * Same as the constructor above, without a description list.
 */
public DAQeqData( final String[] chans,
		  final String[] files, final int t_start, final int t_stop, final int run,
		  final String exp, final String ddir, final int req_type,
		  final String lnc)
{
    must_swap = false;
    
    lock = new ReentrantLock();
    
    SetLinac(lnc);
    
    init();

    end_data_status = -1;

    eq = new EqCall();

    connect = new DAQConnect(linac);

    if(req_type != 0)
	connect.set_request_type(req_type);

    if(chans != null && chans.length != 0)
    {
		if(req_type == 0)
		    connect.set_request_type(1);

		for(int i = 0;i < chans.length; i ++)
		{
		    if(chans[i] != null && chans[i].length() != 0)
			connect.add_channel( chans[i] );
		}
    }
    else
		if(req_type == 0)
		    connect.set_request_type(2);

    if(files != null && files.length != 0)
    {
		for(int i = 0;i < files.length; i ++)
		{
			if(files[i] != null && files[i].length() != 0)
			{
				connect.add_file( files[i] );
			}
		}
    }

    if(exp != null && exp.length() != 0 )
	connect.set_experiment(exp);

    if(ddir != null && ddir.length() != 0)
	connect.set_data_dir(ddir);

    if(!connect.get_experiment().equals("linac") &&
	       !connect.get_experiment().equals("test_linac") &&
	       !connect.get_experiment().equals("linac_test") &&
	       !connect.get_experiment().equals("linac_daq1")) connect.set_ctl_dir(new String(this.TTF2_ROOT_DIR[this.GetLinacIndex()] + "adm/"));

    Date dt = new Date();

    if(t_start <= 0 && t_stop <= 0)
    {
	int lstop = (int)(dt.getTime() / 1000L);
	int start = lstop - DAQEQDATA_TIME_PERIOD_DEF;

	connect.set_start_time(start);
	connect.set_stop_time(lstop);
    }
    else
    if(t_start <= 0)
    {
	connect.set_stop_time(t_stop);
	connect.set_start_time(t_stop - DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    if(t_stop <= 0)
    {
	connect.set_start_time(t_start);
	int stop = (int)(dt.getTime() / 1000L);
	if(t_start + DAQEQDATA_TIME_PERIOD_DEF > stop)
	    connect.set_stop_time(stop);
	else
	    connect.set_stop_time(t_start + DAQEQDATA_TIME_PERIOD_DEF);
    }
    else
    {
	connect.set_start_time(t_start);
	connect.set_stop_time(t_stop);
    }

    if(run > 0)
    {
	connect.set_run_first( run );
	connect.set_run_last( run );
    }

    int secs = (int)(connect.get_stop_time() - connect.get_start_time());

    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA);

    depth = DAQEQDATA_CACHE_DEF;

    if(dd > 0) depth = (int)dd;

    cache = new EqDataCache(depth);
}

/**
 * Resets evcnt under the lock. For remote sources it also asks a running receiver to stop, empties
 * the cache and replaces reply with a fresh one for the current linac; during construction cache
 * is still null, so nothing is cleaned. The finally block releases the lock even if one of these
 * steps throws.
 */
void init()
{
    lock();

    evcnt = 0;

    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
    {
    try
    {
	stop_receiver();

	if(cache != null) cache.CleanCache(); 

	reply = new daq_xml_reply(linac); 

    }
    finally{ unlock(); }
    }else unlock();
}

    /**
     * Thin wrappers over the ReentrantLock; each lock() needs a matching unlock() on the same
     * thread.
     */
    void lock(){ lock.lock(); if(cache != null) cache.lock(); }
    
    void unlock(){ if(cache != null && cache_locked()) cache.unlock(); lock.unlock(); }

    /** The cache lock is taken with this one, so the receiver's writes and get_monitor's reads exclude each other. */
    private boolean cache_locked(){ return cache.is_locked_by_me(); }
    
public void set_done(boolean d) {done = d; }

/**
 * Returns false on success, when the cache accepts the depth, and only then updates depth. true
 * means the cache refused.
 */
public boolean set_cache_depth(final int dep)
{
    if(!cache.SetDepth( dep ) )
    {
	depth = dep; 
	return false;
    }

    return true;
}

/**
 * Returns true when copying rp fails, which makes run() end. The depth block runs only when depth
 * <= 0, a value none of the constructors leaves, so normally the reply is just copied.
 */
public boolean set_reply(final daq_xml_reply rp)
{
    if(reply.copy(rp))return true;

    if(depth <= 0)
    {
	long secs = reply.request.tstop - reply.request.tstart;

    double dd = (secs * TTF2_FREQUENCY_CUR_HZ * DAQEQDATA_CACHE_EXTRA);

    int dep = DAQEQDATA_CACHE_DEF;

	return set_cache_depth(dep);
    }

    return false;
}

public void set_swap(boolean s){ must_swap = s; }

/**
 * Reads the record count without taking either lock.
 */
public int get_number_of_entries(){ return cache.GetNRecords(); }

public void print_record(final EqDataCacheRecord rec)
{
    cache.PrintRecord(rec);
}

/**
 * Only sets the flag. run() sees it at its next loop check, so the thread may still be inside
 * ReceiveEvent or a sleep.
 */
public void stop_receiver(){ stop = true; }

public void stop_connect(){ connect.stop_connect(); }



/**
 * Maps DAQConnect status numbers onto DAQ_DATA_STS_ values for remote sources: 0 idle, 2 or 3 in
 * progress, 1 connect error, 13 bad reply, 4 connected. When connected, a channel-list request is
 * OK, a live thread is PROGRESS, received events make it OK, and anything else is ERROR. Reader
 * sources look only at thr_id and evcnt.
 */
public int status()
{
    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
    {
	
		int connect_status =  connect.status(); 

		if(connect_status == 0) 
		    return DAQ_DATA_STS_IDLE;

	if(connect_status == 3            ||
	   connect_status == 2    ) 
	    return DAQ_DATA_STS_PROGRESS;

		if(connect_status == 4)
		{
	    if(connect.if_just_get_chan_list()) return DAQ_DATA_STS_OK;

	    if(thr_id != 0) return DAQ_DATA_STS_PROGRESS;

	    if(evcnt > 0) return DAQ_DATA_STS_OK;

	    return DAQ_DATA_STS_ERROR;
		}

		if(connect_status == 1) 
		    return DAQ_DATA_STS_CONNECT_ERROR;

		if(connect_status == 13 ) 
		    return DAQ_DATA_STS_BAD_REPLY;
	
	return DAQ_DATA_STS_UNKNOWN;
    }

    if(thr_id != 0) return DAQ_DATA_STS_PROGRESS;

    if(evcnt > 0) return DAQ_DATA_STS_OK;

    System.err.println("From here");

    return DAQ_DATA_STS_ERROR;
}

/**
 * Reader-backed instances always get the fixed "NO CONNECT (reader)" text.
 */
public String connect_status_string()
{
    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
    {
	if(connect != null)
	    return connect.status_string();
	else
	    return "NO CONNECT";
    }
    return "NO CONNECT (reader)";
}

/**
 * Returns true when a thread is already running and false after starting one. A Java Thread can be
 * started only once, so a new timeThread is created whenever the previous one was already started.
 */
public boolean start_receiver()
{
    lock();
	
	if(thr_id != 0) 
	{
		System.out.println("Receiving thread is already running\n");
		unlock();  return true; 
	}

    if(reader == null && reader_2010 == null && hdf5_reader_2010 == null)
		connect.print_request(); 
	
	if (timeThread == null || timeThread.getState() != Thread.State.NEW)
		timeThread=new Thread(this);
	
	// Cleared before start so that the loops in run() do not exit at once on a stop flag left from
	// an earlier call.
	stop = false;

	timeThread.start();
	thr_id = timeThread.getId();
	
    unlock(); 
    System.nanoTime();
    
    return false;

}

/*
 *  Connect the data link to the host and port
 *  given in the reply of the daq server.
 */
public boolean connect()
{
    
    // Returns true on failure: no port or host in the reply, or a non-zero result from Connect. On
    // success the link's swap flag is stored in must_swap.
    if(reply.port == 0 || 
       reply.host == null || reply.host.length() == 0) return true;
    
    dlink.SetNoDelay();
    // do not use this socket for own counting
    dlink.set_own_cnt(false);
    
    int ret = dlink.Connect(reply.host, reply.port);
    
    if(ret == 0)
        {
            must_swap = dlink.get_swap();
            return false;
        }
    else
        {
            System.out.println("connect() FAILED to CONNECT: "+reply.port+"@"+reply.host);
            return true;
        }
}

        
/**
 * Looks up one record while holding the cache lock. It copies either one channel's data or every
 * channel of the record into new EqDataDtype objects, releases the lock, and then removes the
 * record or marks it seen. The status combines DAQ_DATA_ flags: NO_THREAD when thr_id is 0, DONE
 * while done is set. Every early return unlocks the cache first.
 */
DAQeqResult get_monitor(final long evnum, 
			final time_stamp tm, final String chan, final int how, final int rem)

{
    boolean   ch = false;
    
    if(chan != null && chan.length() != 0) ch = true;
    
    DAQeqResult out = new DAQeqResult(evid64bitmode);
    
    // Check if we have the Record
    cache.lock();
    
    // Empty cache with no thread: nothing more will come, so END_DATA is set. Empty with a running
    // thread: more may still arrive, so NO_DATA is set.
    if(thr_id == 0 && cache.IsEmpty()) { 
	cache.unlock();
	if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_NO_THREAD|DAQ_DATA_END_DATA;
	else out.status = DAQ_DATA_NO_THREAD|DAQ_DATA_END_DATA;
	return out;
    }
    
    if(thr_id != 0 && cache.IsEmpty() ) { 
	cache.unlock();
	if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_NO_DATA;
	else out.status = DAQ_DATA_NO_DATA; 
	return out;
    }
    
    EqDataCacheRecord      rec = null;
    EqDataCacheRecord_2024 rec2024 = null;
   
    EqDataCacheEntry       ent = null;
    
    // Only the lookup that matches evid64bitmode runs, so at most one of rec and rec2024 is ever
    // set.
    if((how & DAQ_DATA_ACCESS_FIRST) != 0) // First record
    { 
        if(!evid64bitmode){
        	rec = cache.FindFirstRecord(how);
            if(ch) ent = cache.FindChannel(rec, chan);
        }else{
        	rec2024 = cache.FindFirstRecord_2024(how);
            if(ch) ent = cache.FindChannel(rec2024, chan);
        }
    }else if((how & DAQ_DATA_ACCESS_LAST) != 0) // Last record
    {
        if(!evid64bitmode){
        	rec = cache.FindLastRecord(how);
            if(ch) ent = cache.FindChannel(rec, chan);
        }else{
        	rec2024 = cache.FindLastRecord_2024(how);
            if(ch) ent = cache.FindChannel(rec2024, chan);
        }
    }else if((how & DAQ_DATA_ACCESS_EXACT) != 0) // Exact record
    {
        // An evnum of 0 means look up by time stamp instead. In 32-bit mode the event number is
        // masked to its low 31 bits; for example, 0x1_0000_0005 becomes 5.
        if(evnum != 0)
        {
            if(!evid64bitmode){
            	rec = cache.FindRecord((int)(evnum & 0x7FFFFFFFL));
                if(ch) ent = cache.FindChannel(rec, chan);
            }else{
            	rec2024 = cache.FindRecord_2024(evnum);
                if(ch) ent = cache.FindChannel(rec2024, chan);
            }
        }else
        {
            if(!evid64bitmode){
            	rec = cache.FindRecord(tm);
                if(ch) ent = cache.FindChannel(tm, chan);
            }else{
            	rec2024 = cache.FindRecord_2024(tm);
                if(ch) ent = cache.FindChannel_2024(tm, chan);
            }
        }

    }else if((how & DAQ_DATA_ACCESS_NEXT) != 0) // Next from
    {
        if(evnum != 0)
        {
            if(!evid64bitmode){
            	rec = cache.FindNextRecord((int)(evnum & 0x7FFFFFFFL));
                if(ch) ent = cache.FindChannel(rec, chan);
            }else{
            	rec2024 = cache.FindNextRecord_2024(evnum);
                if(ch) ent = cache.FindChannel(rec2024, chan);
            }
        }else
        {
            if(!evid64bitmode){
            	rec = cache.FindNextRecord(tm);
                if(ch) ent = cache.FindChannel(rec, chan);
            }else{
            	rec2024 = cache.FindNextRecord_2024(tm);
                if(ch) ent = cache.FindChannel(rec2024, chan);
            }
        }
    }else if((how & DAQ_DATA_ACCESS_PREV) != 0) // Prev from
    {
        if(evnum != 0)
        {
            if(!evid64bitmode){
            	rec = cache.FindPrevRecord((int)(evnum & 0x7FFFFFFFL));
                if(ch) ent = cache.FindChannel(rec, chan);
            }else{
            	rec2024 = cache.FindPrevRecord(evnum);
                if(ch) ent = cache.FindChannel(rec2024, chan);
            }
        }else
        {
            if(!evid64bitmode){
            	rec = cache.FindPrevRecord(tm);
                if(ch) ent = cache.FindChannel(rec, chan);
            }else{
            	rec2024 = cache.FindPrevRecord_2024(tm);
                if(ch) ent = cache.FindChannel(rec2024, chan);
            }
        }
    }else{
    	// No access bit set: look up by event number if non-zero, else by time stamp if one is
    	// given, else take the first record.
    	if(evnum != 0)
        {
            if(!evid64bitmode){
            	rec = cache.FindRecord((int)(evnum & 0x7FFFFFFFL));
                if(ch) ent = cache.FindChannel((int)(evnum & 0x7FFFFFFFL), chan);
            }else{
            	rec2024 = cache.FindRecord_2024(evnum);
                if(ch) ent = cache.FindChannel(evnum, chan);
            }
	}
    	else if(tm != null) 
        {
            if(!evid64bitmode){
            	rec = cache.FindRecord(tm);
                if(ch) ent = cache.FindChannel(tm, chan);
            }else{
            	rec2024 = cache.FindRecord_2024(tm);
                if(ch) ent = cache.FindChannel_2024(tm, chan);
            }
        }
    	else
        {
            if(!evid64bitmode){
            	rec = cache.FindFirstRecord(how);
                if(ch) ent = cache.FindChannel(rec, chan);
            }else{
            	rec2024 = cache.FindFirstRecord_2024(how);
                if(ch) ent = cache.FindChannel(rec2024, chan);
            }
        }
    }	
    
    // && binds tighter than ||, so this means "no record, or a channel was asked for and is
    // missing". With a thread running the result is NOT_FOUND. With none, requests with the
    // NOTSEEN bit get END_DATA and others NOT_FOUND.
    if(rec == null && rec2024 == null || (ch && ent == null))
        {
            cache.unlock();
            if(thr_id != 0)
	    	{
                    if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_NOT_FOUND;
        		else out.status = DAQ_DATA_NOT_FOUND;
	            }
            else if((how & DAQ_DATA_ACCESS_NOTSEEN) == 0)
	    	{
                    if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_NO_THREAD|DAQ_DATA_NOT_FOUND;
		else out.status = DAQ_DATA_NO_THREAD|DAQ_DATA_NOT_FOUND;
            }
	    else
	    {
	        if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_NO_THREAD|DAQ_DATA_END_DATA;
		else out.status = DAQ_DATA_NO_THREAD|DAQ_DATA_END_DATA;
	    }
            
            return out;
        }
    
        Vector<EqDataDtype>   res = new Vector<EqDataDtype>();
        if(res == null)
	    {
            cache.unlock();
            if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_MALLOC_ERR;
            else out.status = DAQ_DATA_MALLOC_ERR;
            return out;
        }
    
        res.clear();
        EqDataDtype dt = null;
        int totalres = 0;
        
        /*
         *  If a channel was requested, only its entry is copied,
         *  otherwise all channels of the record are copied.
         */

        if(ch) { // If channel was requested, copy only it
        dt = new EqDataDtype();

        if(dt == null) {cache.unlock();
        if(thr_id !=0){
        if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_MALLOC_ERR;
        else out.status = DAQ_DATA_MALLOC_ERR;
        }
        else{if(done)
        	out.status = DAQ_DATA_DONE|DAQ_DATA_MALLOC_ERR|DAQ_DATA_NO_THREAD;
        	else out.status = DAQ_DATA_NO_THREAD|DAQ_DATA_MALLOC_ERR;
        }
        return out;
        }

        dt.data = new EqData();
        
        if(dt.data == null) {cache.unlock();
        if(thr_id != 0){
        if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_MALLOC_ERR;
        else out.status = DAQ_DATA_MALLOC_ERR;
        }
        else{ if(done)
        	out.status = DAQ_DATA_DONE|DAQ_DATA_MALLOC_ERR | DAQ_DATA_NO_THREAD;
        	else out.status = DAQ_DATA_MALLOC_ERR | DAQ_DATA_NO_THREAD;
        }
        return out;
        }
        
        dt.data.init();
        // The cached entry's data, dtype and devtype are carried over into the new EqDataDtype.
        dt.data.copy_from(ent.data.data);
            
        
        dt.dtype  = ent.data.dtype;
        dt.devtype = ent.data.devtype;
            
        res.add(dt);
    }
		else
		{ // Copy all channels of the record

    		// The earlier not-found check guarantees that one of the two records is non-null here.
    		if(rec != null){
    			totalres = rec.entry.size();
    		}else{
    			totalres = rec2024.entry.size();
    		}
		
                for(int i = 0; i < totalres; i ++)
		{
		    dt = new EqDataDtype();

            if(dt == null) {cache.unlock();
            if(thr_id != 0){
            if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_MALLOC_ERR;
            else out.status = DAQ_DATA_MALLOC_ERR;
            }
            else{ if(done)
            out.status = DAQ_DATA_DONE|DAQ_DATA_MALLOC_ERR | DAQ_DATA_NO_THREAD;
            else out.status = DAQ_DATA_MALLOC_ERR | DAQ_DATA_NO_THREAD;
            }
            
            return out;
            }
	
		    dt.data = new EqData();
		    if(dt.data == null) {cache.unlock();
		    if(thr_id != 0){
		    if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_MALLOC_ERR;
		    else out.status = DAQ_DATA_MALLOC_ERR;
		    }
	        else{
	        if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_MALLOC_ERR | DAQ_DATA_NO_THREAD;
	        else out.status = DAQ_DATA_MALLOC_ERR | DAQ_DATA_NO_THREAD;
		    }
	        return out;
			}
		    dt.data.init();
		    EqDataCacheEntry en = null;
		    
		    if(rec != null){
		    	en = rec.entry.elementAt(i);
		    }else{
		    	en = rec2024.entry.elementAt(i);
		    }
		    // Entries without data are logged and skipped, so out.data can hold fewer items than
		    // the record has channels.
		    if(en != null){
		    if(en.data != null){
            dt.data.copy_from(en.data.data);
            dt.dtype  = en.data.dtype;
            dt.devtype = en.data.devtype;
            res.add(dt);
            
		    }
		    else{
		    	System.out.println("get_monitor() NULL pointer for channel: "+en.name);
		    	
		    }
		    }else{System.out.println("Entry pointer NULL");}
	}
    }

    // The result list is attached while the cache is still locked.
    out.data = res;
    cache.unlock();

    if(rec != null){
    	out.rec = rec;
    }else{
    	out.rec2024 = rec2024;
    }

    // This happens after the cache lock is released. With DAQ_DATA_ACCESS_REM in rem the record is
    // removed; otherwise it stays and is marked seen.
    if(rec != null){    
	    if((rem & DAQ_DATA_ACCESS_REM) != 0)
	    {
	    	cache.RemRecord( rec );
	    }
	    else
	    	cache.SetRecordSeen( true, rec);
    }else{
    	if((rem & DAQ_DATA_ACCESS_REM) != 0)
	    {
	    	cache.RemRecord( rec2024 );
	    }
	    else
	    	cache.SetRecordSeen( true, rec2024);	
    }
    
    
    // A successful read still reports NO_THREAD once the receiver has ended, so callers can tell
    // that the cache is only being drained.
    if(thr_id != 0) {
	if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_OK;
	else out.status = DAQ_DATA_OK;
    }
	else{	
		if(done) out.status = DAQ_DATA_DONE|DAQ_DATA_NO_THREAD | DAQ_DATA_OK;
		else out.status = DAQ_DATA_NO_THREAD | DAQ_DATA_OK;
	}
    return out;

}

		
/**
 * Null options read the first record and remove it. Otherwise op.access is passed both as the
 * lookup mode and as the rem flags, so DAQ_DATA_ACCESS_REM set in it removes the record. An empty
 * channel name means all channels.
 */
public DAQeqResult get_monitor(final DAQgetOptions op)
{
    if(op == null) return get_monitor(0, null, null, DAQ_DATA_ACCESS_FIRST|DAQ_DATA_ACCESS_TIME,
				      DAQ_DATA_ACCESS_REM);
    String channel = op.get_channel();
    
    if(channel != null && channel.length() != 0) 
	return get_monitor(op.evnum, op.time, channel, op.access, op.access);
    
    return get_monitor(op.evnum, op.time, null, op.access, op.access);
}

/**
 * Reports the cache's fill state as flags only. Empty gives NO_DATA, full gives FULL_DATA|OK, and
 * otherwise the result is OK; NO_THREAD and DONE are added as in the other overloads.
 */
public int get_monitor(int num)
{
        // Check if we have the Record
    if(cache.IsEmpty()) { num = 0;
        if(thr_id !=0 ){
        	if(done) return DAQ_DATA_DONE|DAQ_DATA_NO_DATA;
        	return  DAQ_DATA_NO_DATA;
        }
        else{ 
        	if(done) return DAQ_DATA_DONE|DAQ_DATA_NO_DATA|DAQ_DATA_NO_THREAD;
        	return  DAQ_DATA_NO_DATA|DAQ_DATA_NO_THREAD;
        	}
    }
    
    if( cache.IsFull()) {num = depth;  
    	if(thr_id !=0 ){
    		if(done) return DAQ_DATA_DONE|DAQ_DATA_FULL_DATA|DAQ_DATA_OK;
    		return  DAQ_DATA_FULL_DATA|DAQ_DATA_OK;
    	}
    		else{ 
    			if(done) return DAQ_DATA_DONE|DAQ_DATA_FULL_DATA|DAQ_DATA_NO_THREAD|DAQ_DATA_OK;
    			return  DAQ_DATA_FULL_DATA|DAQ_DATA_NO_THREAD|DAQ_DATA_OK;
    			}
    }
	
    num = cache.GetNRecords();

    if(thr_id !=0 ) {
    	if(done) return DAQ_DATA_DONE|DAQ_DATA_OK;
    	return DAQ_DATA_OK;
    }
    else{ 
    	if(done) return DAQ_DATA_DONE|DAQ_DATA_OK|DAQ_DATA_NO_THREAD;
    	return DAQ_DATA_OK|DAQ_DATA_NO_THREAD;
    	}
}

/**
 * how 0 asks the cache for the first time stamp and any other value for the last one. ts is passed
 * to the cache getter, and its boolean is returned unchanged.
 */
public boolean get_monitor(time_stamp ts, int how)
{
    if(how == 0)
		return cache.get_first_time( ts );
    else
		return cache.get_last_time( ts );
}

/**
 * Event-number form for int arrays; how 0 means first, anything else last.
 */
public boolean get_monitor(int[] ev_num, int how)
{
    if(how == 0)
		return cache.get_first_eventnum( ev_num );
    else
		return cache.get_last_eventnum( ev_num );
}

/**
 * Same as the overload above, for long event numbers.
 */
public boolean get_monitor(long[] ev_num, int how)
{
	// The long lookups read only the 64-bit list, so the 32-bit list is asked through the int form.
	if(!evid64bitmode){
		int[] ev = new int[1];
		boolean none = get_monitor(ev, how);
		ev_num[0] = ev[0];
		return none;
	}
	if(how == 0)
		return cache.get_first_eventnum( ev_num );
	else
		return cache.get_last_eventnum( ev_num );
}

/**
 * Returns the live cache itself, so callers share it with the receiver thread.
 */
public EqDataCache get_cache() { return cache; }

/**
 * Same as init(): resets evcnt and, for remote sources, asks the receiver to stop, empties the
 * cache and replaces reply.
 */
public void clear_monitor()
{
    init();
}

public boolean if_thread_is_over(){

    // true once run() has cleared thr_id, and also before start_receiver was ever called.
    if(thr_id == 0) return true;
    return false;

}

/**
 * -1 or 0 from the constructor until run() stores an end-marker event number or a receive error
 * code.
 */
public int get_end_data_status(){return end_data_status;}
public void set_end_data_status(int st){end_data_status = st;}

}
