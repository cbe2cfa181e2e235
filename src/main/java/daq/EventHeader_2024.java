/*
 * Represents the 48-byte event header with the 0xffccffcc marker, in which event_length and
 * event_number are 64-bit. get_buffer writes a big-endian buffer, fill parses a byte array and
 * fillin reads a DataInput stream. A marker mismatch sets pattern to 0, which is_valid treats as
 * not set. The field offsets for each path are given at that method, and the serialised fields
 * span 44 bytes, four fewer than my_size.
 */
package daq;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;

//---------------------------------------------------------------------------------------
/**
 * <b>Event Header</b> class <CODE>EventHeader_2024</CODE>
 *
 */
public class EventHeader_2024 {
    /** Event header pattern
     */
    public int pattern;
    /** Event type 
     */
    public int event_type;
    /** Event data block length in bytes
     */
    public long event_length;
    /** Event number
     */
    public long event_number;
    /** Time stamp  up
     */
    public int time_up;
    /** Time stamp low
     */
    public int time_low;
    /** Time mask
     */
    public int tmask;
    /** Event status
     */
    public int status;
    /** Number of slow-data blocks
     */
    public int num_svr_block;
    /** Event header size in bytes
     */
    public static final int my_size = 48;
    /** TTF2 event pattern (-3342388 = 0xffccffcc)
     */
    public static final int TTF2_EVENT_PATTERN_2024  =  0xffccffcc;

    /** Default constructor
     */
    public EventHeader_2024()
    {
        // Starts with pattern 0, so is_valid is false until a fill succeeds.
        this.clear();
    }
    /** Get event header size
     * @return size of the event header in bytes
     */
    public static int size()
    {
        // One int, two longs and six ints total 44 bytes, so no method in this class reads or
        // writes the last four of the 48.
        return my_size;
    }
    /** Clear event header data
     */
    public void clear()
    {
        this.pattern       = 0;
        this.event_length  = 0;
        this.event_number  = 0;
        this.event_type    = 0;
        this.time_up       = 0;
        this.time_low      = 0;
        this.tmask         = 0;
        this.status        = 0;
        this.num_svr_block = 0;
    }
    /** Copy event header data
        @param eh event header
     */
    public void copy(EventHeader_2024 eh)
    {
        // A null source resets all fields rather than throwing.
        if(eh == null) this.clear();
        else
        {
            this.pattern       = eh.pattern;
            this.event_length  = eh.event_length;
            this.event_number  = eh.event_number;
            this.event_type    = eh.event_type;
            this.time_up       = eh.time_up;
            this.time_low      = eh.time_low;
            this.tmask         = eh.tmask;
            this.status        = eh.status;
            this.num_svr_block = eh.num_svr_block;
        }
    }
   /** Convert array to int 
     * @param buf byte buffer
     * @param pos position in the buffer
     */
   public static int
   BytesToInt(byte[] buf, int pos)
   {
       // Assembles four bytes big-endian, and the 0xFF masks stop negative bytes from
       // sign-extending; pos + 3 must lie inside buf.
       int value = ((buf[pos++]&0xFF)<<24)+
                   ((buf[pos++]&0xFF)<<16)+
                   ((buf[pos++]&0xFF)<<8) +
                   ((buf[pos]&0xFF));
       return value;
   }
   /** Convert array to long 
     * @param buf byte buffer
     * @param pos position in the buffer
     */
   public static long
   BytesToLong(byte[] buf, int pos)
   {
       // Each byte is widened to long before shifting, because an int shift by 56 would use only
       // the low five bits of the count (56 & 31 = 24) and misplace the byte. For example, bytes
       // 00 00 00 00 00 00 01 00 give 256.
       long value = ((long)(buf[pos++]&0xFF)<<56)+
                   ((long)(buf[pos++]&0xFF)<<48)+
                   ((long)(buf[pos++]&0xFF)<<40)+
                   ((long)(buf[pos++]&0xFF)<<32)+
                   ((long)(buf[pos++]&0xFF)<<24)+
                   ((long)(buf[pos++]&0xFF)<<16)+
                   ((long)(buf[pos++]&0xFF)<<8) +
                   ((long)(buf[pos]&0xFF));
       return value;
   }
/** Check if the header is initialized
     * @return true if initialized and false otherwise
     */
    public boolean is_valid()
    {
        if(this.pattern != 0) return true;
        else             return false;
    }
/** Print event header
     */
    public void print()
    {
        if(this.is_valid())
        {
            System.out.println("EventHeader2024: type:"+this.event_type+" len: "+this.event_length+" #sb: "+this.num_svr_block+
                               " "+this.time_up+":"+this.time_low+"_"+this.event_number+
                               " tmask: "+this.tmask+" status: "+this.status);
        }
        else System.out.println("EventHeader NOT SET");
    }
    /** Get partial buffer for subheader
     @param ebuf buffer preallocated
     @return event header buffer
     */
    public byte[] get_buffer(byte[] ebuf)
    {
        byte[] buf = null;
        // A null or short buffer is replaced with a fresh 48-byte array whose last four bytes stay
        // zero; a large enough one is reused and written from index 0.
        if((ebuf == null)||ebuf.length < my_size)
        {
            buf = new byte[my_size];
        }
        else
        {
            buf = ebuf;
        }
        ByteBuffer bbuf = ByteBuffer.wrap(buf);
        // Written in the order fill reads: pattern 0, event_type 4, event_length 8 and
        // event_number 16, then time_up 24, time_low 28, tmask 32, status 36 and num_svr_block 40.
        bbuf.putInt(this.pattern);
        bbuf.putInt(this.event_type);
        bbuf.putLong(this.event_length);
        bbuf.putLong(this.event_number);
        bbuf.putInt(this.time_up);
        bbuf.putInt(this.time_low);
        bbuf.putInt(this.tmask);
        bbuf.putInt(this.status);
        bbuf.putInt(this.num_svr_block);
        return buf;
    }
/** Fill header with data from a buffer
     * @param data byte buffer
     * @return true if not initialized
     */
    public boolean fill(byte[] data)
    {
        // true means failure; a null array, or one under 48 bytes, leaves the fields unchanged.
        if((data == null) || data.length < my_size)
        {
            return true;
        }
        int pt = 0;
        this.pattern = EventHeader_2024.BytesToInt(data,pt);
	// Only the 2024 marker is accepted. On a mismatch pattern is zeroed and the other fields keep
	// their old values.
	if(this.pattern != EventHeader_2024.TTF2_EVENT_PATTERN_2024)
        {
            this.pattern = 0;
            return true;
        }
        pt += 4;
        // Read offsets are event_type at 4, event_length at 8 and event_number at 16, then the
        // five ints from 24 to 40.
        this.event_type    = EventHeader_2024.BytesToInt(data,pt)  ; pt += 4;
        // wrap with an offset sets the buffer position to pt, so getLong reads eight big-endian
        // bytes starting there, the same value BytesToLong would give.
        this.event_length  = ByteBuffer.wrap(data,pt,8).getLong(); pt += 8;
        this.event_number  = ByteBuffer.wrap(data,pt,8).getLong(); pt += 8;
        this.time_up       = EventHeader_2024.BytesToInt(data,pt); pt += 4;
        this.time_low      = EventHeader_2024.BytesToInt(data,pt); pt += 4;
        this.tmask         = EventHeader_2024.BytesToInt(data,pt); pt += 4;
        this.status        = EventHeader_2024.BytesToInt(data,pt); pt += 4;
        this.num_svr_block = EventHeader_2024.BytesToInt(data,pt); 	
        return false;
    }
    /** Fill event header data from the stream
     @param in DataInput stream
     @return 0  ok
            -3   wrong file position
            -4 error reading data from stream
    */
    public int fillin(DataInput in)
    {
        try
        {
            this.pattern = in.readInt();
	    if(this.pattern != EventHeader_2024.TTF2_EVENT_PATTERN_2024)
            {
                this.pattern = 0;
                // The four marker bytes have already been consumed from the stream.
                return -3;
            }
            // Stream order is pattern, event_type, event_length and event_number (as fill), then
            // the five ints, 44 bytes in all on success.
            this.event_type    = in.readInt();
            this.event_length  = in.readLong();
            this.event_number  = in.readLong();
            this.time_up       = in.readInt();
            this.time_low      = in.readInt();
            this.tmask         = in.readInt();
            this.status        = in.readInt();
            this.num_svr_block = in.readInt();

            return 0;
        }
        catch (IOException ex)
        {
            System.out.println("Fillin: " +ex.getMessage());
            // End of stream and other IOExceptions return -4, and the fields read before the
            // failure keep their new values.
            return -4;
        }
    }

}
