/*
 * Parses and holds the fixed header at the start of a 2024-format server subblock, in big-endian
 * byte order. The header holds an 8-byte marker, total length, macro-pulse number, a
 * seconds-and-microseconds time stamp, a 256-byte server name, trigger mask, status bits and
 * channel count. fill decodes the header from a byte array and fillin from a DataInput. Both
 * reject a wrong marker or a non-positive length by setting ltotal to zero, and is_valid tests
 * exactly that. As a result print and GetDescription report "not set" after a rejected read. clear
 * resets every field, and copy duplicates another header.
 */
package daq;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SBHeader_2024{
	public long pattern	= 0;				/* Pattern of the header	*/
 	public long ltotal	= 0;				/* Total length of this subblock with header in bytes */
	public long	mpulse	= 0;				/* Macro pulse number 			*/
 	public int	time_up	= 0;			 	/* Time stamp upper in sec		*/
 	public int	time_low= 0;			 	/* Time stamp lower in usec		*/
	public String server= null;				/* Server identifier (256 chars) */
 	public int	tmask		= 0;			/* Beam trigger mask		*/
 	public int	status	= 0;	            /* Error code from TTF2_SBLOCK_ERROR */
 	public int	nchan		= 0;			/* Number of channels		*/
 	
 	public static final int TTF2_SVR_LNAME=256;		/* Server name length */
	/**
	 * Returned by size(); fill accepts only arrays of at least this many bytes.
	 */
	public static final int	my_size=304;
	
	/**
	 * The first eight bytes must equal this value exactly, or both fill and fillin reject the
	 * header.
	 */
	public static final long TTF2_SERVER_BLOCK_HEADER_PATTERN_2024 = 0xFBABBAFFFBABBAFFL;
	
	/*
 	pattern of the header		0	8
 	length of the message		8	16
 	macro pulse					16 	24
 	time_up						24	28
 	time_low					28	32
 	server name					32	32+256
 	trigger mask				288	292
 	status						292	296
 	number of channles of data	296	300
    */
	
	
	public static int size() {
		return my_size;
	}
	
	public void clear()
	{
		pattern	= 0;				/* Pattern of the header	*/
		time_up	= 0;			 	/* Time stamp upper in sec		*/
		time_low= 0;			 	/* Time stamp lower in usec		*/
		ltotal	= 0;				/* Long Total length of this subblock with header in bytes */
		mpulse	= 0;				/* Macro pulse number 			*/
		server= null;						/* Server identifier (256 chars) */
		tmask		= 0;			/* Beam trigger mask		*/
		status	= 0;
		nchan		= 0;	        /* Number of channels	*/
	}
	
	/**
	 * Does nothing when hd is null or hd.server is null, so copying a cleared or never-filled
	 * header leaves this one unchanged.
	 */
	public void copy(SBHeader_2024 hd)
	{
		if(hd!=null){
			if(hd.server!=null){
				pattern	= hd.pattern;
				time_up	= hd.time_up;
				time_low= hd.time_low;
				ltotal	= hd.ltotal;
				mpulse	= hd.mpulse;
				server = new String(hd.server); 
				tmask		= hd.tmask;
				status	= hd.status;
				nchan		= hd.nchan;
			}
		}
	}
	
	/**
	 * Reads four bytes big-endian. For example, bytes 00 00 01 02 give 258. Masking each byte with
	 * 0xFF stops sign extension, but a first byte of 0x80 or more still gives a negative result.
	 */
	public static int BytesToInt(byte[] buf, int pos) 
	{
		 int value;
         int i = pos;
         value = ((buf[i++] & 0xFF) << 24) +
                 ((buf[i++] & 0xFF) << 16) +
                 ((buf[i++] & 0xFF) << 8) +
                 (buf[i] & 0xFF);
         return value;
	}
    
    /**
     * The mask is the long 0xFFl, so shifts of 32 and above keep their bits instead of wrapping as
     * they would on an int.
     */
    public static long BytesToLong(byte[] buf, int pos) 
    {
    	 long value;
         int i = pos;
         value = ((buf[i++] & 0xFFl) << 56) +
                 ((buf[i++] & 0xFFl) << 48) +
                 ((buf[i++] & 0xFFl) << 40) +
                 ((buf[i++] & 0xFFl) << 32) +
                 ((buf[i++] & 0xFFl) << 24) +
                 ((buf[i++] & 0xFFl) << 16) +
                 ((buf[i++] & 0xFFl) << 8) +
                 (buf[i] & 0xFFl);
         return value;
	}

	public boolean is_valid()
	{
		// A zero ltotal is the single "not set" marker: clear and every rejected read in fill or
		// fillin write it.
		if(ltotal!=0) return true;
		return false;
	}
	
	public void print()
	{
		if(is_valid()){
			System.out.println("SBHeader2-24: pattern:"+Long.toHexString(pattern)+" Server:"+server+
					" len: "+ltotal+
					" #chan: "+nchan+
					" "+time_up+":"+time_low+"_"+mpulse+ 
					" \ttmask: "+tmask+
					" status: "+Integer.toHexString(status));
		}else System.out.println("SBHeader NOT SET");
	}
	
	public String GetDescription()
	{
		if(is_valid()){
	       return "SBHeader2024: "+server+
					" len: "+ltotal+
					" #chan: "+nchan+
					" "+time_up+":"+time_low+"_"+mpulse+ 
					" \ttmask: "+tmask+
					" status: "+Integer.toHexString(status);
		}else return "SBHeader NOT SET";
	}
	
	/**
	 * Returns false on success and true on failure. A null or short array returns true and leaves
	 * all fields untouched.
	 */
	public boolean fill(byte[] data)
	{
		if(data!=null&&data.length>=size()){
			int pt=0;
			// ByteBuffer reads big-endian by default, the same byte order as BytesToInt.
			pattern	= ByteBuffer.wrap(data, pt, 8).getLong();
			if(pattern!=TTF2_SERVER_BLOCK_HEADER_PATTERN_2024)
			{
				ltotal=0;
				System.out.println("SBHeader2024: invalid pattern");
				return true;
			}
			pt+=8;
			ltotal	= ByteBuffer.wrap(data, pt, 8).getLong();	
			if(ltotal<=0){
				ltotal=0;
				System.out.println("SBHeader2024: invalid length (<=0)");
				return true;
			}
			pt+=8;
			mpulse	= ByteBuffer.wrap(data, pt, 8).getLong();	
			pt+=8;
			time_up	= BytesToInt(data, pt);	
			pt+=4;
			time_low= BytesToInt(data, pt);	
			pt+=4;
			// The name is decoded with the platform default charset. The 256 bytes are expected to
			// contain a zero byte, and only the text before the first zero is kept.
			server= new String(data, pt, TTF2_SVR_LNAME);
			server=server.substring(0, server.indexOf('\000'));
			pt+=TTF2_SVR_LNAME;
			tmask	= BytesToInt(data, pt);
			pt+=4;
			status	=BytesToInt(data, pt);
			pt+=4;
			nchan		=BytesToInt(data, pt);
			return false;
		}
		return true;
	}

	/**
	 * Returns 0 on success, -6 for a wrong marker, -7 for a non-positive length, -5 for a time_up
	 * of zero or less, and -4 when reading fails. After an early return the stream sits just past
	 * the field that failed.
	 */
	public int fillin(DataInput in){
		try{
			pattern	= in.readLong();
			if(pattern!=TTF2_SERVER_BLOCK_HEADER_PATTERN_2024)
			{
				ltotal=0;
				return -6;
			}
			ltotal	= in.readLong();
			if(ltotal<=0){
				ltotal=0;
				return -7;
			}
			mpulse	= in.readLong();
				
			// Only fillin rejects a non-positive seconds value; fill accepts any time stamp.
			time_up	= in.readInt();	if(time_up<=0) { ltotal=0; return(-5); } /*Illegal time stamp*/
	
			time_low= in.readInt();				
			byte[] bd;
			bd=new byte[TTF2_SVR_LNAME];
			in.readFully(bd);
			// trim strips leading and trailing characters up to and including the space, which
			// covers the zero-byte padding. Unlike fill, it does not cut at an inner zero byte.
			server= new String(bd).trim();
			tmask	= in.readInt();
			status	=in.readInt();
			nchan		=in.readInt();
			
		}catch(IOException ex){
			// Fields read before the failure keep their new values.
			System.out.println("Fillin: "+ex.getMessage());
			return -4;
		}
		return 0;	
	}
	
}
