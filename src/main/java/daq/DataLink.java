/*
 * Receives framed event and slow-data records from a peer over one TCP connection, either by
 * listening (SocketSetup, then Connect()) or by dialing out (Connect(host, port)), with
 * SocketRelease tearing down either kind. A four-byte preamble is exchanged first: the listening
 * side sends it, and the dialing side reads it to decide whether incoming 32-bit words must be
 * byte-swapped. ReceiveEvent then scans the stream for a start marker, reads the matching
 * fixed-size header, answers with a four-byte ack about ring buffer space, and reads the rest of
 * the record into buffer. Status is reported as the integer codes declared here, and the last
 * header parsed stays in fields for the get_ accessors.
 */
package daq;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class DataLink {
	
	  /**
	   * Splits value into four bytes, most significant first; for example 0x0a0b0c0d gives {0x0a,
	   * 0x0b, 0x0c, 0x0d}. This is the wire form used for the preamble and for acks.
	   */
	  public static byte[] intToByteArray(int value) {
	        byte[] b = new byte[4];
	        for (int i = 0; i < 4; i++) {
	            // For i = 0 the shift is 24, so the top byte lands in b[0]; the unsigned shift
	            // keeps sign bits out before the 0xFF mask.
	            int offset = (b.length - 1 - i) * 8;
	            b[i] = (byte) ((value >>> offset) & 0xFF);
	        }
	        return b;
	    }

	    /**
	     * Takes an int and widens it to long before splitting into eight bytes, most significant
	     * first, so negatives are sign-extended: 1 gives seven zero bytes then 1, and -1 gives
	     * eight 0xFF bytes.
	     */
	    public static byte[] LongToByteArray(int value) {
	        byte[] b = new byte[8];
	        for (int i = 0; i < 8; i++) {
	            int offset = (b.length - 1 - i) * 8;
	            b[i] = (byte) ((((long) value) >>> offset) & 0xFF);
	        }
	        return b;
	    }
	    
	    /**
	     * Reverses the byte order of a 32-bit word; 0x0a0b0c0d becomes 0x0d0c0b0a, which is how
	     * the two preamble constants relate.
	     */
	    public static int swap4(int wd)
	    {
	        // Each shifted copy is masked to one byte lane, because >> is arithmetic and would
	        // otherwise smear the sign bit of a negative word into the lower lanes.
	        int wd1 = (
	            ((((wd)<<24))&0xff000000) |
	            ((((wd)<<8))&0x00ff0000) |
	            ((((wd)>>8))&0x0000ff00) |
	            ((((wd)>>24))&0x000000ff)
	        );

	        return(wd1);
	    }

	    /**
	     * Reverses the byte order of a 64-bit value with the same shift-and-mask scheme as swap4;
	     * the last mask, ~0xffffffffffffffL, keeps only the top byte lane.
	     */
	    public static long swap8(long val)
	    {
	        long val1 = ((((val)>>56))&0xffL) |
	        ((((val)>>40))&0xff00L) |
	        ((((val)>>24))&0xff0000L) |
	        ((((val)>>8))&0xff000000L) |

	        ((((val)<<8))&0xff00000000L) |
	        ((((val)<<24))&0xff0000000000L) |
	        ((((val)<<40))&0xff000000000000L) |
	        ((((val)<<56))&~0xffffffffffffffL);

	        return(val1);
	    }
	    
	    /**
	     * Reverses each complete 4-byte group in place; a length of 0 means the whole array.
	     * Trailing bytes past the last full group are left untouched, so a length of 10 swaps
	     * bytes 0-3 and 4-7 and leaves 8-9. length must not exceed data.length.
	     */
	    public static void swap_bytes(byte[] data, int length)
	    {
	    	byte [] d = new byte[2];
	        if(data == null) {return;}
	    	int len = length;
	    	if(len == 0) {len = data.length;}
	        for(int i = 0; (i+3) < len; i += 4) {
	            d[0] = data[i];
	            d[1] = data[i+1];
	            data[i] = data[i+3];
	            data[i+1] = data[i+2];
	            data[i+2] = d[1];
	            data[i+3] = d[0];
	        }
	    }
	    
	    /**
	     * Swaps in place a buffer laid out as incnt 32-bit words, then longcnt 64-bit words, then
	     * 32-bit words to the end. For the 48-byte header with incnt 2 and longcnt 2, bytes 0-7
	     * are swapped as two ints, bytes 8-23 as two longs, and bytes 24-47 as six ints.
	     */
	    public static void swap_bytes_also_long(byte[] data, int length, int incnt, int longcnt)
	    {
	    	byte [] d = new byte[6];
	        if(data == null) {return;}
	    	int len = length;
	    	if(len == 0) {len = data.length;}
            int i = 0;
	        for(i = 0; (i+3) < len && i < incnt*4; i += 4) {
	            d[0] = data[i];
	            d[1] = data[i+1];
	            data[i] = data[i+3];
	            data[i+1] = data[i+2];
	            data[i+2] = d[1];
	            data[i+3] = d[0];
	        }
	        // Continues from where the int loop stopped; the bound incnt*4 + longcnt*8 is the byte
	        // offset where the long region ends.
	        for(i = i; (i+7) < len && i < incnt*4 + longcnt * 8; i += 8) {
	            d[0] = data[i];
	            d[1] = data[i+1];
	            d[2] = data[i+2];
	            d[3] = data[i+3];
	            data[i] = data[i+7];
	            data[i+1] = data[i+6];
	            data[i+2] = data[i+5];
	            data[i+3] = data[i+4];
	            data[i+4] = d[3];
	            data[i+5] = d[2];
	            data[i+6] = d[1];
	            data[i+7] = d[0];
	        }
	        // Everything after the long region is treated as 32-bit words, with a partial trailing
	        // group left as is.
	        for(i = i; (i+3) < len; i += 4) {
	            d[0] = data[i];
	            d[1] = data[i+1];
	            data[i] = data[i+3];
	            data[i+1] = data[i+2];
	            data[i+2] = d[1];
	            data[i+3] = d[0];
	        }
	    }


    /**
     * The header of the last record received; once ReceiveEvent gets past the marker scan, only
     * the one matching the record kind is non-null, and the other two are cleared.
     */
    EventHeader evhd = null;
    EventHeader_2024 evhd2024 = null;
    ttf2_daq_slow_data_header  slhd = null;
	

	/**
	 * Status codes returned by the methods of this class; SUCCESS is 0, so callers can test for
	 * non-zero.
	 */
	public static final int
    SUCCESS            = 0,
    BAD_SOCKET         = 1,
    UNKNOWN_HOST       = 2,
    BAD_CONNECT        = 3,
    BAD_CLOSE          = 4,
    ALREADY_CONNECTED  = 5,
    NOT_CONNECTED      = 6,
    BAD_BIND           = 7,
    BAD_LISTEN         = 8,
    BAD_ACCEPT         = 9,
    BAD_ALLOC          = 10,
    CHECK_FAIL         = 11,
    RECV_FAIL          = 12,
    BAD_SEND           = 13,
    ALREADY_SETUP      = 14,
    NOT_SETUP          = 15,
    BAD_RECV           = 16,
    SENDER_IS_GONE     = 17,
    PREAMBLE_FAIL      = 18,
    SOMETHING_STRANGE  = 19,
    RING_BUFFER_FULL   = 20,
    RECEIVE_LOCK_SET   = 21,
    RECEIVE_NO_DATA    = 22,
    SEND_TIME_OUT      = 23,
    NO_RCV_BUFFER      = 24,
    NO_SPACE_IN_RB     = 25,
    BAD_SEL_RCV        = 26,
    BAD_SEL_SND        = 27,
    TEMP_UNAVAIL       = 28,
    BAD_SWAP           = 29,
    RCV_NO_RESOURCE    = 30;

	/**
	 * Default poll count for IfReady, replaced by SetRetry.
	 */
	public static final int RECEIVER_RETR_NUM_DEF     = 100,
                            SENDER_RETR_NUM_DEF       = 10;

    /**
     * Preamble values checked by Connect(host, port); only the swapped form of the first one turns
     * on must_swap.
     */
    public static final int TTF2_DATA_LINK_PREABLME = 0x0a0b0c0d;
    public static final int TTF2_DATA_LINK_PREABLME_SWAPPED = 0x0d0c0b0a;
    public static final int TTF2_DATA_LINK_PREABLME2 = 0x0c0d0e0f;
    public static final int TTF2_DATA_LINK_PREABLME2_SWAPPED = 0x0f0e0d0c;

    /**
     * Passed as IfReady's op; the read value selects the receive flavour of its error codes.
     */
    public static final boolean RECEIVER_READ = false,
                                RECEIVER_WRITE = !RECEIVER_READ;

    /**
     * Upper bound on single-byte reads while ReceiveEvent scans for a start marker.
     */
    public static final int     NO_DATA_TRY    = 200000;
    public static final int     TTF2_DAQ_DLINK_PAUSE =-1,
                                TTF2_DAQ_DLINK_STOP  =-2;

    /**
     * Number of availability polls IfReady allows when no positive count is given.
     */
    int retrs;
    boolean no_delay;
    /**
     * When true, each received event header has its event_number replaced by this link's own
     * counter eventn.
     */
    boolean owncntr ;
    int eventn;
    ServerSocket sock;
    Socket sockin;
    InputStream input;
    InetAddress receiver, sender;
    int len;
    /**
     * connected and setup are 0/1 flags: setup is set by SocketSetup or by a successful outgoing
     * connect, and connected by either Connect; must_swap is set only by Connect(host, port).
     */
    int connected, setup, must_swap, receive_lock,size;
    /**
     * Holds the whole last record, header bytes first, with size equal to its length.
     */
    byte[] buffer;
    /**
     * Port given to SocketSetup, or 0 when no listening socket is bound.
     */
    int  lport;

    public DataLink()
    {
       connected = 0;
       setup = 0;
       must_swap = 0;
       len = 0;
       buffer = null;
       receive_lock = 0;
       size = 0;
       retrs = RECEIVER_RETR_NUM_DEF;
       eventn = 0;
       owncntr = true;
       no_delay = true;
       sock = null;
       sockin = null;
       input = null;
       sender = receiver = null;
       lport = 0;
    }

    /**
     * Binds a listening socket on port; Connect() must be called afterwards to accept a peer.
     * Fails with ALREADY_SETUP if this link is already listening or connected out.
     */
    public int   SocketSetup(int port)
    {
        if( setup!= 0 )
    	{
    		System.out.println ("SocketSetup(): socket already setup.");
    		return ALREADY_SETUP;
    	}
    	try {
			sock = new ServerSocket(port);
		} catch (IOException e) {
			System.out.println ("SocketSetup(): bind failed " + e.getMessage());
			return BAD_BIND;
		}
    	lport = port;
    	setup = 1;
        return SUCCESS;
    }
    
    /**
     * Drops any connection first, then closes the listening socket; close errors are only logged
     * and the flags are still reset. This is also how an outgoing link made by Connect(host, port)
     * is torn down, since that path sets setup with no server socket.
     */
    public int   SocketRelease()
    {
        if( setup == 0 )
    	{
    		System.out.println ("SocketRelease(): socket not setup. No ation taken.");
    		return NOT_SETUP;
    	}
        // Disconnect runs while setup is still 1, because it refuses to act when setup is 0.
        if( connected != 0) Disconnect();
        if( sock != null )
        { 
        	try {
				sock.close();
			} catch (IOException e) {
				System.out.println ("SocketRelease(): close " + e.getMessage());
			}
            sock = null;
        }
    	setup = 0;
    	lport = 0;
        return SUCCESS;
    }

    /**
     * Dials host:port as the receiving side and reads the peer's four-byte preamble to choose the
     * byte order. connected and setup are set before the preamble is read, so after a preamble
     * failure the link still counts as connected and must be released before reuse.
     */
    public int   Connect(String host, int port)
    {
        // connect to another socket
    	if( setup!= 0 )
    	{
    		System.out.println ("SocketSetup(): socket already setup.");
    		return ALREADY_SETUP;
    	}
    	if( connected != 0 )
    	{
    		System.out.println ("Connect(): Unable to connect.  Already connected.");
    		return ALREADY_CONNECTED;
    	}
   	
    	try {
			sockin = new Socket (host, port);
			input = sockin.getInputStream();
		} catch (UnknownHostException e) {
			System.out.println ("Connect(h,p)" + e.getMessage());
			return UNKNOWN_HOST;
		} catch (IOException e) {
			System.out.println ("Connect(h,p)" + e.getMessage());
			return BAD_CONNECT;
		}
    	connected = 1;
    	setup = 1;

    	byte [] bpreamble = new byte[4];
    	int ret_val;
    	
        // A single read may return fewer than 4 bytes, so the loop keeps reading at the current
        // offset until all four arrive; end of stream (-1) gives PREAMBLE_FAIL.
        for(int pre_len = 0; pre_len < 4;)
        {
            try {
				if( (ret_val=input.read(bpreamble, pre_len, 4-pre_len)) < 0 )
				{
					System.out.println ("Connect(h,p): failed to receive preamble");
					return PREAMBLE_FAIL;
				}
			} catch (IOException e) {
				System.out.println ("Connect(h,p): failed to receive preamble" + e.getMessage());
				return BAD_RECV;
			}
            pre_len += ret_val;
        }
        int preamble = EventHeader.BytesToInt(bpreamble,0);

        // Three of the four known values mean the words arrive in usable order; only the swapped
        // form of the first preamble requires swapping later.
        if(preamble == TTF2_DATA_LINK_PREABLME || 
                preamble == TTF2_DATA_LINK_PREABLME2 || 
                preamble == TTF2_DATA_LINK_PREABLME2_SWAPPED)       {must_swap = 0;}
        else if(preamble == TTF2_DATA_LINK_PREABLME_SWAPPED)        {must_swap = 1;}
        else
        {
            System.out.println ("Connect(h,p): Unrecognized byte pattern in preamble." + 
            		preamble + "(" + TTF2_DATA_LINK_PREABLME + ", " + 
            		TTF2_DATA_LINK_PREABLME_SWAPPED + TTF2_DATA_LINK_PREABLME2 + ", " + 
            		TTF2_DATA_LINK_PREABLME2_SWAPPED + ")");
            return SOMETHING_STRANGE;
        }

    	setup = 1;
        return SUCCESS;
    }

    /**
     * Waits on the listening socket for one peer, then sends the preamble so the peer can detect
     * byte order. Requires SocketSetup to have succeeded, and accepts only one connection at a
     * time.
     */
    public int   Connect()
    {
        // accept a connection on the listening socket
    	if( setup == 0)
        {
    		System.out.println ("Connect(): socket not setup.  No action taken.");
            return NOT_SETUP;
        }
    	if( connected != 0)
        {
    		System.out.println ("Conenct(): Alrady accepted a connection. No action taken.");
            return ALREADY_CONNECTED;
        }
    	try {
			// ServerSocket.accept blocks until a peer connects.
			sockin = sock.accept();
			input = sockin.getInputStream();
		} catch (IOException e) {
			System.out.println ("Connect():  " + e.getMessage());
			return BAD_ACCEPT;
		} catch( SecurityException s)
		{
			System.out.println ("Connect():  Security " + s.getMessage());
			return BAD_ACCEPT;
		}
		
    	sender = sockin.getInetAddress();
    	// The link counts as connected before the preamble write, so a PREAMBLE_FAIL return still
    	// leaves a connection to close with Disconnect.
    	connected = 1;
    	try {
			// Sent most significant byte first through intToByteArray, so the bytes are 0a 0b 0c
			// 0d.
			sockin.getOutputStream().write(intToByteArray(TTF2_DATA_LINK_PREABLME));
		} catch (IOException e) {
			System.out.println ("Connect():  write " + e.getMessage());
			return PREAMBLE_FAIL;
		}
    	if( no_delay)
    	{
    		try {
				// setTcpNoDelay turns off Nagle batching so small writes such as acks go out at
				// once; if it fails, no_delay is cleared and later accepts skip the attempt.
				sockin.setTcpNoDelay(no_delay);
			} catch (SocketException e) {
				System.out.println ("DataLink::Connect(): failed to set NONBLOKCING mode " + e.getMessage());
				no_delay = false;
			}
    	}
    	if( !no_delay ) {System.out.println ("DataLink::Connect() BLOCKING mode will be used");}
    	else            {System.out.println ("DataLink::Connect() NON BLOCKING mode will be used");}
        return SUCCESS;
    }
    
    
    /**
     * Shuts down both directions and closes the accepted or dialed socket; the listening socket
     * stays open, so Connect() can accept again. Each step's failure is only logged so the later
     * steps still run.
     */
    public int Disconnect()
    {
        if( setup == 0)
        {
        	System.out.println ("Disconnect(): Not setup.  No action taken.");
            return NOT_SETUP;
        }
        if( connected == 0)
        {
            System.out.println ("Disconnect(): There is no connection.  No action taken.");
            return NOT_CONNECTED;
        }

    	/*
    	* Close socket.  After this any attemt to operate on the connection
    	* will be met with socket not connected.
    	*/

    	if( sockin != null )
    	{
    		// input is cleared first, so no read path keeps using the closed stream.
    		input = null;
    		try {
				sockin.shutdownInput();
			} catch (IOException e) {
				System.out.println ("Disconnect(): failed to shutdownInput " + e.getMessage());
			}
    		try {
				sockin.shutdownOutput();
			} catch (IOException e) {
				System.out.println ("Disconnect(): failed to shutdownOutput " + e.getMessage());
			}
    		try {
				sockin.close();
			} catch (IOException e) {
				System.out.println ("Disconnect(): failed to close socket " + e.getMessage());
			}
    	} else {
    		System.out.println ("Disconnect(): sockin was not set .");
    	}
    	sockin = null;
    	connected = 0;
        return SUCCESS;
    }

    /**
     * Reads one record: it scans for a start marker, reads the fixed header, sends an ack when rb
     * is given, then reads the body into buffer. Returns SUCCESS only when the received byte count
     * equals the length in the header; any failure leaves the stream at an arbitrary position, and
     * the next call resynchronises by scanning.
     */
    public int   ReceiveEvent(RNG_RingBuffer rb, int trs)
    {
        if( connected == 0)
        {
        	System.out.println ("ReceiveEvent(): Not connected.  No action taken.");
            return NOT_CONNECTED;
        }
        if( receive_lock != 0)
        {
        	System.out.println ("ReceiveEvent(): Receive lock set.  Waiting for space in Ring Buffer.");
            return RECEIVE_LOCK_SET;
        }
        
        int errcnt   = 0,
            done     = 0,
            rett     = 0;
        
        // Four-byte sliding window over the stream; it starts zeroed so that it matches no marker
        // until real bytes have been shifted in.
        byte [] magiscan = new byte[4];
        magiscan[0] = magiscan[1] = magiscan[2] = magiscan[3] = 0;
        int ntrs     = 1000;

        if( trs >= 0) ntrs = 1;
        
        while( errcnt < ntrs && done != 0)
        {
        	if( (rett = IfReady(RECEIVER_READ, trs)) != SUCCESS )
            {
                if( rett == RECEIVE_NO_DATA) {errcnt++; continue;}

                System.out.println ("Returning from IfReady()");
                return BAD_RECV;
            }

            for(int i = 0; i < 4 ; i++)
            {
            	int retval;
            		try {
						if( (retval=input.read(magiscan, i, 1)) < 0)
						{
			            	System.out.println ("ReceiveEvent() magic: read failed");
			                return BAD_RECV;
						}
					} catch (IOException e) {
						System.out.println ("ReceiveEvent() magic: read failed" + e.getMessage());
		                return BAD_RECV;
					}
                if( i == 3) done = 1;
            }
        }

        if( errcnt >= ntrs)
        {
            return rett;
        }

	    	/* Ok, at this point we either receive the beginig of the EVENT or beologing of the "old" SDS */
	    
	    //scan for event begin or sds begin
        int trys = 0;
        int imagiscan;
        if(     must_swap != 0)
        	imagiscan = swap4(EventHeader.BytesToInt(magiscan,0));
        else
        	imagiscan = EventHeader.BytesToInt(magiscan,0);
        // -1114164 and -1114113 start slow data, the others start an event
        while(    -1114130 != imagiscan &&
        	      -1114147 != imagiscan &&
	              -1114164 != imagiscan &&
                  -3342388 != imagiscan &&
	              -1114113 != imagiscan &&
	              trys++ <= NO_DATA_TRY)
        {
                    for(int j = 0; j < 3; j++)    magiscan[j] = magiscan[j+1];
                    try {
                    	int retval;
						if( (retval=input.read(magiscan, 3, 1)) < 0)
						{
			            	System.out.println ("ReceiveEvent(while): read failed");
			                return BAD_RECV;
						}
					} catch (IOException e) {
		            	System.out.println ("ReceiveEvent(while): read failed " + e.getMessage());
		                return BAD_RECV;
					}
                  if(  must_swap != 0)
                	  imagiscan = swap4(EventHeader.BytesToInt(magiscan,0));
                  else
                	  imagiscan = EventHeader.BytesToInt(magiscan,0);
        }
        if(      trys > NO_DATA_TRY )
        {
            return RECEIVE_NO_DATA;
        }

        // read the rest of header or sdsb
        
        // -3342388 and -1114113 mark the 2024 data format
        if( -3342388 != imagiscan &&
                -1114113 != imagiscan)
        {
            EventUtil.set_data_format_2010(true);
        } else {
            EventUtil.set_data_format_2010(false);
        }

        int retval;
        // Slow-data records have a 12-byte header whose first four bytes are the marker already
        // held in magiscan.
        if( imagiscan == -1114164 || imagiscan == -1114113)
        {
        	// get the rest of the SLOW DATA
        	//
           	slhd = new ttf2_daq_slow_data_header();
        	evhd = null; evhd2024 = null;
        	
        	retval = 0;
        	int totlen = 0,
			set = 4;
			errcnt = 0;

			byte [] slbhd;
			slbhd = new byte[12];

			for(int mm = 0; mm < magiscan.length; mm++) {slbhd[mm] = magiscan[mm];}

			int err = 0;
			// errcnt counts consecutive polls or reads without progress and resets whenever bytes
			// arrive; after 1000 the last IfReady status is returned.
			while( set < 12 && errcnt < 1000)
			{
				if( (err=IfReady(RECEIVER_READ, 0)) == 0)
				{
	            	try {
						if( (retval=input.read(slbhd, set , 12 - set)) < 0)
						{
			            	System.out.println ("ReceiveEvent(slhead): read failed");
			                return BAD_RECV;
						}
					} catch (IOException e) {
		            	System.out.println ("ReceiveEvent(head): read failed " + e.getMessage());
		                return BAD_RECV;
					}
					
					set += retval;
					if( retval == 0)
					{
						errcnt++;
					} else
                    {errcnt = 0;}
				}
				else
				{
					errcnt++;
				}
			}
			if( errcnt >= 1000)
			{
				System.out.println ("ReceiveEvent(sl): EVENT header No data? " + err);
				return err;
			}
			totlen += set;
			set = 0;
		
			if(must_swap != 0)
			{
				// The 12-byte header is swapped as three 32-bit words, and only when the preamble
				// showed the opposite byte order.
				swap_bytes(slbhd, slbhd.length);
			}
			
			// For this header type, a null result from fill marks a bad header.
			if(slhd.fill(slbhd) == null)
			{
				return SOMETHING_STRANGE;
			}
			// data_length counts the header too, so it must be at least 12 for the header copy
			// into buffer to fit.
			if( slhd.data_length < slbhd.length )
			{
				System.out.println ("ReceiveEvent(sl): invalid data length " + slhd.data_length);
				return SOMETHING_STRANGE;
			}
			
			if( rb != null)
			{
				int ack = 0;
				// Ack is 0 when the ring buffer has room for the whole record and 1 otherwise; it
				// is sent only when rb is given, and on 1 the body is left unread.
				if( (rb.size() - rb.bytesUsed()) < slhd.data_length) ack = 1;	
	            try {
					sockin.getOutputStream().write(intToByteArray(ack));
				} catch (IOException e) {
	            	System.out.println ("ReceiveEvent(): Failed to send ack" + e.getMessage());
	                return BAD_SEND;
				}

				if( ack != 0)	return NO_SPACE_IN_RB;
			}

	            
			if( buffer != null)
	            { buffer = null; size = 0;}
	            buffer = new byte[slhd.data_length];
                for(int mm = 0; mm < slbhd.length; mm++) {buffer[mm] = slbhd[mm];}
			size = slhd.data_length;
		
			if( buffer == null )
			{
				System.out.println ("ReceiveEvent(): unable to allocate buffer");
				return BAD_ALLOC;
			}

			// The body fills buffer after the 12 header bytes; with data_length 100, 88 bytes are
			// read into buffer[12..99], and totlen becomes 12 + 88 = 100, which passes the size
			// check.
			int lengthleft = (size - 12);
			errcnt = 0;
		
			while( set < lengthleft && errcnt < 1000)
			{
				if( (err=IfReady(RECEIVER_READ, 0)) == 0 )
				{
					try {
						if( (retval=input.read(buffer, set + 12 , lengthleft - set)) < 0)
						{
			            	System.out.println ("ReceiveEvent(sl data): read failed");
			                return BAD_RECV;
						}
					} catch (IOException e) {
		            	System.out.println ("ReceiveEvent(sl data): read failed " + e.getMessage());
		                return BAD_RECV;
					}
					set += retval;
					if( retval == 0)
					{
						errcnt++;
					}
					else
					{errcnt = 0;}
				}
				else
				{
					errcnt++;
					// Pauses 1 ms between polls when no data is ready; an interrupt ends the loop
					// early, which then normally fails the size check with RECV_FAIL.
					try { Thread.sleep(1); } catch (InterruptedException e) { break; }
				}
			}
			if( errcnt >= 1000)
			{
				System.out.println ("ReceiveEvent(sl) 2: NO Data EVENT ?: " + err);
				return err;
			}
		      totlen += set;
		      if( totlen != size )
		      {
		    	  System.out.println ("ReceiveEvent(sl) Size received does not match size reported.");
		          return RECV_FAIL;
		      }
        }
        else
        {
        	// get the rest
        	
        	retval = 0;
        	int evhd_size = 0,
                totlen = 0,
                set = 4;
        	errcnt = 0;
            
            evhd = null; evhd2024 = null;
            slhd = null;
            
            byte [] evthd;
            // The 2010 format uses a 36-byte EventHeader, the 2024 format a 48-byte
            // EventHeader_2024; the marker bytes are copied into the first four bytes of either
            // one.
            if( EventUtil.is_data_format_2010()) {
                evhd = new EventHeader();
                evthd = new byte[36];
            } else {
                evhd2024 = new EventHeader_2024();
                evthd = new byte[48];

            }
            
            for(int mm = 0; mm < magiscan.length; mm++) {evthd[mm] = magiscan[mm];}
        	
            int err = 0, readsize =0;
            
            if( evhd != null) readsize = 36;
            else              readsize = 48;

            // Reads the rest of the header from offset 4; evhd_size records the header length so
            // the body read knows where to start in buffer.
            while( set < readsize && errcnt < 1000)
            {
                if( (err=IfReady(RECEIVER_READ, 0)) == 0 )
                {
                    try {
                        if( evhd != null)
                        {
                            if( (retval=input.read(evthd, set , 36 - set)) < 0)
                			{
            			    	System.out.println ("ReceiveEvent(head): read failed");
            			        return BAD_RECV;
                			}
                            evhd_size = 36;
                            set += retval;
                            if( retval == 0)
                            {
                                errcnt++;
                            } else {errcnt = 0;}

                        } else {
                            if( (retval=input.read(evthd, set , 48 - set)) < 0)
                                {
                                    System.out.println ("ReceiveEvent(head2024): read failed");
                                    return BAD_RECV;
                                }

                            evhd_size = 48;
                            set += retval;
                            if( retval == 0)
                            {
                                errcnt++;
                            } else { errcnt = 0;}

                        }

                    } catch (IOException e) {
                        System.out.println ("ReceiveEvent(head): read failed " + e.getMessage());
                        return BAD_RECV;
                    }

                }
                else
                {
                    errcnt++;
                }
            }
            if( errcnt >= 1000)
            {
                System.out.println ("ReceiveEvent(): EVENT header No data? " + err);
                return err;
            }
            totlen += set;
            set = 0;

            if(must_swap != 0)
            {
                // The 2010 header is swapped as nine 32-bit words; the 2024 header has two 64-bit
                // fields at bytes 8-23, so it uses the mixed swap.
                if( evhd != null)   swap_bytes(evthd, evthd.length);
                else                swap_bytes_also_long(evthd, evthd.length, 2, 2); /* swap header */
                
            }
            int event_length = 0;
            if( evhd != null)
            {
				// Unlike the slow-data header, EventHeader.fill signals a bad header by returning
				// true.
				if( evhd.fill(evthd) )
				{
					return SOMETHING_STRANGE;
				}
				// With owncntr set, events are numbered locally from 1, replacing the number in
				// the header.
				if( owncntr && evhd != null) evhd.event_number = ++eventn;

				if( evhd.event_length < evthd.length )
				{
					System.out.println ("ReceiveEvent(): invalid event length " + evhd.event_length);
					return SOMETHING_STRANGE;
				}
    			event_length = evhd.event_length;
            }
			else
			{
				if(evhd2024.fill(evthd) )
				{
					return SOMETHING_STRANGE;
				}
				if(owncntr) evhd2024.event_number = ++eventn;
				// The 2024 length is a long; the upper bound keeps the int cast below from
				// truncating, and the lower bound ensures the header copy fits in buffer.
				if( evhd2024.event_length < evthd.length || evhd2024.event_length > Integer.MAX_VALUE )
				{
					System.out.println ("ReceiveEvent(): invalid event length " + evhd2024.event_length);
					return SOMETHING_STRANGE;
				}
				event_length = (int)evhd2024.event_length;
			}
			
			if( rb != null)
			{
				int ack = 0;
				// Same ack rule as for slow data, compared against the event length that includes
				// the header.
				if( (rb.size() - rb.bytesUsed()) < event_length) ack = 1;	
	            
	            try {
					sockin.getOutputStream().write(intToByteArray(ack));
				} catch (IOException e) {
	            	System.out.println ("ReceiveEvent(): Failed to send ack" + e.getMessage());
	                return BAD_SEND;
				}

				if(ack != 0) 	return NO_SPACE_IN_RB;
			}
	            
			if( buffer != null)
	            { buffer = null; size = 0;}
	            buffer = new byte[event_length];
                for(int mm = 0; mm < evthd.length; mm++) {buffer[mm] = evthd[mm];}
			size = event_length;
		
			if( buffer == null )
			{
				System.out.println ("ReceiveEvent(): unable to allocate buffer");
				return BAD_ALLOC;
			}
            int lengthleft; 
            // Body length excludes the header already copied; a 2024 event of length 1000 leaves
            // 952 bytes, read into buffer starting at offset 48.
            if( evhd != null)   lengthleft = (size - 36);
			      else                lengthleft = (size - 48);

            errcnt = 0;
			while( set < lengthleft && errcnt < 1000)
			{
					if( (err=IfReady(RECEIVER_READ, 0)) == 0 )
					{
						try {
							if( (retval=input.read(buffer, set + evhd_size , lengthleft - set)) < 0)
							{
                                System.out.println ("ReceiveEvent(data): read failed");
								return BAD_RECV;
							}
						} catch (IOException e) {
                            System.out.println ("ReceiveEvent(head): read failed " + e.getMessage());
                            return BAD_RECV;
                        }
						set += retval;
						if( retval == 0)
                        { errcnt++; }
                        else
                        { errcnt = 0;}
					}
					else
					{
						errcnt++;
						try { Thread.sleep(1); } catch (InterruptedException e) { break; }
					}
			}
			if( errcnt >= 1000)
			{
			            System.out.println ("ReceiveEvent() 2: NO Data EVENT ?: " + err);
			            return err;
			}
			totlen += set;

	        // totlen is header bytes plus body bytes read, so any shortfall, for example after an
	        // interrupt, gives RECV_FAIL.
	        if( totlen != size )
	        {
	            System.out.println ("ReceiveEvent() Size received does not match size reported.");
	            return RECV_FAIL;
	        }
        }
        // ReceiveEvent's final status is SwapBuffer's result.
        if( (retval=SwapBuffer()) != 0)
        {
            System.out.println ("ReceiveEvent() BAD SWAP");
        }
        return retval;
	}

    public int   SendEvent(byte[] buf, int sz, int mode)
    {
        if( buf == null || buf.length == 0 || sz == 0)  { return SOMETHING_STRANGE; }
        System.out.println ("SendEvent() Not implemented !!!!");
        return SUCCESS;
    }
    
    /**
     * Sets the default number of IfReady polls; zero or negative values are rejected and the old
     * value is kept.
     */
    public int   SetRetry(int r)                      {
    	    	if( r <= 0) return SOMETHING_STRANGE;
    			retrs = r;
				System.out.println ("DataLink() SetRetry() retrs:" + retrs);
    	return SUCCESS;
    }
    /**
     * Writes the first sz bytes of buf to the peer on the connected socket; sz must be positive
     * and at most buf.length.
     */
    public int   SendRequest(byte [] buf, int sz)
    {
        if( buf == null || buf.length == 0|| sz == 0) { return SOMETHING_STRANGE; }
        if( connected == 0)               
        { 
        	System.out.println ("SendRequest(): Not connected.  No action taken.");
        	return NOT_CONNECTED;
		}
        if( receive_lock != 0)
        {
        	System.out.println ("SendRequest(): Receive lock set.  Waiting for space in Ring Buffer.");
            return RECEIVE_LOCK_SET;
        }
        
        try {
			sockin.getOutputStream().write(buf, 0, sz);
		} catch (IOException eg) {
            return BAD_SEND;
		}
        return SUCCESS;
    }

    
    /**
     * Polls input.available() until bytes are waiting, with trs > 0 overriding retrs as the poll
     * budget. It does not sleep, and each empty poll uses two counts (the loop test and the case 0
     * decrement), so a budget of 100 returns RECEIVE_NO_DATA after 50 empty polls.
     */
    public int IfReady(boolean op, int trs)
    {
    	int rtr = retrs;
    	if( trs > 0 ) rtr = trs;

    	while( rtr-- > 0)
        {
    		int llen = -1;
    		try {
				// If available() throws, for example on a closed socket, llen stays -1 and the
				// error branch is taken.
				llen=input.available();
			} catch (IOException e) {
				e.getMessage();
			}
			
    		switch( llen)
            {
            case 0:
            	if( --rtr <= 0 )  return RECEIVE_NO_DATA;
              break;

            case -1:
            System.out.println ("IfReady(): ERROR ");
            	  // op chooses the send or receive flavour of the error code; RECEIVER_READ gives
            	  // BAD_RECV.
            	  return op? BAD_SEND:BAD_RECV;
              
            default: 
            return SUCCESS;
            }
        }
        return op? BAD_SEL_SND:BAD_SEL_RCV;
    }
    public int WriteBlockToRingBuffer(RNG_RingBuffer rb)
    {
    	int status = SUCCESS;

    	return status;
    }
    public boolean  IsLinkActive()
    {
    	if( connected == 0 ) return false;
    	return true;
    }
    
    boolean get_swap()    {return false;}
    public void set_own_cnt(boolean d) {owncntr = d;}
    /**
     * Prefers the 2010 header, then the 2024 one; returns -1 when neither is valid, as after a
     * slow-data record.
     */
    public int  get_event_type()
    {
        if( evhd != null && evhd.is_valid() )           return evhd.event_type;
        if( evhd2024 != null && evhd2024.is_valid() )   return evhd2024.event_type;
        return -1;
    }
    public int get_event_length()
    {
        if( evhd != null && evhd.is_valid() )           return evhd.event_length;
        // The cast cannot truncate, because ReceiveEvent rejected 2024 lengths above
        // Integer.MAX_VALUE.
        if( evhd2024 != null && evhd2024.is_valid() )   return (int)evhd2024.event_length;
        return 0;
    }
    public long get_event_number()
    {
        if( evhd != null && evhd.is_valid() )           return evhd.event_number;
        if( evhd2024 != null && evhd2024.is_valid() )   return evhd2024.event_number;
        return 0L;
    }
    public EventHeader get_event_header()                           {return evhd;}
    public EventHeader_2024 get_event_header_2024()                 {return evhd2024;}
    public ttf2_daq_slow_data_header get_slow_data_header()         {return slhd;}
    /**
     * Returns SUCCESS without altering buffer, so the record body keeps the sender's byte order.
     */
    private int SwapBuffer()
    {
        int status = SUCCESS;
        return status;
    }

    /**
     * Takes effect at the next Connect(), which is where TCP_NODELAY is applied.
     */
    public void SetNoDelay()  {no_delay = true; }
    public void SetDelay()    {no_delay = false;}
    
    /**
     * Returns the port given to SocketSetup, or 0 before setup, after SocketRelease, or on a link
     * that dialed out.
     */
    public int GetLPort()     {return lport;}


}
