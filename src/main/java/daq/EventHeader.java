/*
 * Represents the fixed 36-byte event header as nine big-endian ints in the field order pattern,
 * event_length, event_number, event_type, time_up, time_low, tmask, status, num_svr_block.
 * get_buffer serialises the fields, fill parses a byte array and fillin reads a DataInput stream;
 * both readers accept only the TTF2_EVENT_PATTERN or TTF2_EVENT_PATTERN_2010 marker. The pattern
 * field doubles as the validity flag: the constructor, clear and a failed pattern check all leave
 * it 0, which is_valid and print report as not set.
 */
package daq;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;

//---------------------------------------------------------------------------------------
/**
 * <b>Event Header</b> class <CODE>EventHeader</CODE>
 *
 */
public class EventHeader {
    /** Event header pattern
     */
    int pattern;
    /** Event data block length in bytes
     */
    public int event_length;
    /** Event number
     */
    public int event_number;
    /** Event type 
     */
    public int event_type;
    /** Time stamp up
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
    public static final int my_size = 36;
    /** TTF2 event patterns (-1114147 = 0xffeeffdd, -1114130 = 0xffeeffee, -3342388 = 0xffccffcc)
     */
    public static final int TTF2_EVENT_PATTERN_2010  =  0xffeeffdd;
    public static final int TTF2_EVENT_PATTERN  =  0xffeeffee;
    /**
     * Only EventHeader_2024 accepts this marker; fill and fillin in this class reject it.
     */
    public static final int TTF2_EVENT_PATTERN_2024  =  0xffccffcc;

    /** Default constructor
     */
    public EventHeader()
    {
        // Starts with pattern 0, so is_valid is false until a fill succeeds or copy brings in a
        // valid pattern.
        this.clear();
    }
    /** Get event header size
     * @return size of the event header in bytes
     */
    public static int size()
    {
        // Nine 4-byte ints give 9 × 4 = 36 bytes.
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
    public void copy(EventHeader eh)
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
       // Assembles four bytes big-endian, and masking each with 0xFF stops negative bytes from
       // sign-extending. For example, bytes 00 00 01 02 give 258. There is no bounds check, so pos
       // + 3 must lie inside buf.
       int value = ((buf[pos++]&0xFF)<<24)+
                   ((buf[pos++]&0xFF)<<16)+
                   ((buf[pos++]&0xFF)<<8) +
                   ((buf[pos]&0xFF));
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
            System.out.println("EventHeader: type:"+this.event_type+" len: "+this.event_length+" #sb: "+this.num_svr_block+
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
        // A caller buffer shorter than 36 bytes is replaced by a new one. A longer one is reused
        // and only its first 36 bytes are overwritten, so the returned array may be longer than
        // the header.
        if((ebuf == null)||ebuf.length < my_size)
        {
            buf = new byte[my_size];
        }
        else
        {
            buf = ebuf;
        }
        // ByteBuffer.wrap defaults to big-endian, matching BytesToInt and DataInput.readInt, so
        // the write order here must stay in step with fill and fillin.
        ByteBuffer bbuf = ByteBuffer.wrap(buf);
        bbuf.putInt(this.pattern);
        bbuf.putInt(this.event_length);
        bbuf.putInt(this.event_number);
        bbuf.putInt(this.event_type);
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
        // The return value is inverted: true signals failure. A null or short array leaves every
        // field unchanged.
        if((data == null) || data.length < my_size)
        {
            return true;
        }
        int pt = 0;
        this.pattern = EventHeader.BytesToInt(data,pt);
	// On a wrong marker only pattern is reset to 0; the other fields keep their previous values.
	if(this.pattern != EventHeader.TTF2_EVENT_PATTERN && this.pattern != EventHeader.TTF2_EVENT_PATTERN_2010){this.pattern = 0;return true;}
        pt += 4;
        this.event_length  = EventHeader.BytesToInt(data,pt); pt += 4;
        this.event_number  = EventHeader.BytesToInt(data,pt); pt += 4;
        this.event_type    = EventHeader.BytesToInt(data,pt); pt += 4;
        this.time_up       = EventHeader.BytesToInt(data,pt); pt += 4;
        this.time_low      = EventHeader.BytesToInt(data,pt); pt += 4;
        this.tmask         = EventHeader.BytesToInt(data,pt); pt += 4;
        this.status        = EventHeader.BytesToInt(data,pt); pt += 4;
        // The last int sits at offset 32 and ends exactly at my_size.
        this.num_svr_block = EventHeader.BytesToInt(data,pt); 	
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
	    if(this.pattern != EventHeader.TTF2_EVENT_PATTERN && this.pattern != EventHeader.TTF2_EVENT_PATTERN_2010)
            {
                this.pattern = 0;
                // The four pattern bytes are already consumed, so the stream is left four bytes
                // past where it started.
                return -3;
            }
            this.event_length  = in.readInt();
            this.event_number  = in.readInt();
            this.event_type    = in.readInt();
            this.time_up       = in.readInt();
            this.time_low      = in.readInt();
            this.tmask         = in.readInt();
            this.status        = in.readInt();
            this.num_svr_block = in.readInt();

            return 0;
        }
        catch (IOException ex)
        {
            // End of stream and other IOExceptions land here. Fields read before the failure keep
            // their new values, including a pattern that passed the check.
            System.out.println("Fillin: " +ex.getMessage());
            return -4;
        }
    }

}
