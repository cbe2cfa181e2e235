/*
 * Represents the 8-byte event tail, a single big-endian long event_length. get_buffer writes it
 * and fill parses it from a byte array. A tail counts as valid only while event_length is
 * positive, so zero, negative and freshly constructed tails all report not set.
 */
package daq;

import java.nio.ByteBuffer;

//---------------------------------------------------------------------------------------
/**
 * <b>Event Tail</b> class <CODE>EventTail_2024</CODE>
 *
 */
public class EventTail_2024 {
    /** Event data block length in bytes
     */
    public long event_length;
    /** Event tail size in bytes
     */
    public static final int my_size = 8;


    /** Get partial buffer for subheader
     @param ebuf buffer preallocated
     @return event tail buffer
     */
    public byte[] get_buffer(byte[] ebuf)
    {
        byte[] buf = null;
        // A null buffer, or one shorter than 8 bytes, is replaced by a new array; otherwise the
        // caller's buffer is reused and only its first eight bytes are overwritten.
        if((ebuf == null)||ebuf.length < my_size)
        {
            buf = new byte[my_size];
        }
        else
        {
            buf = ebuf;
        }
        ByteBuffer bbuf = ByteBuffer.wrap(buf);
        bbuf.putLong(this.event_length);
        return buf;
    }
    /** Get event tail size
     * @return size of the event tail in bytes
     */
    public int size()
    {
        return my_size;
    }
    /** Clear event tail data
     */
    public void clear()
    {
        this.event_length  = 0;
    }
   /** Convert array to long 
     * @param buf byte buffer
     * @param pos position in the buffer
     */
   public static long
   BytesToLong(byte[] buf, int pos)
   {
       // Bytes are widened to long before shifting so that shifts of 32 and more land correctly.
       // There is no bounds check, so pos + 7 must be inside buf.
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
/** Check if the tail is initialized
     * @return true if initialized and false otherwise
     */
    public boolean is_valid()
    {
        if(this.event_length > 0) return true;
        else             return false;
    }
/** Print event tail
     */
    public void print()
    {
        if(this.is_valid())
        {
            System.out.println("EventTail: "+" len: "+this.event_length);
        }
        else System.out.println("EventTail NOT SET");
    }
/** Fill tail with data from a buffer
     * @param data byte buffer
     * @return true if not initialized
     */
    public boolean fill(byte[] data)
    {
        // true means failure; null or short input leaves event_length unchanged.
        if((data == null) || data.length < my_size)
        {
            return true;
        }
        int pt = 0;
        this.event_length = EventTail_2024.BytesToLong(data,pt);
	// A zero or negative length is printed, then cleared to 0 so is_valid stays false, and
	// reported as failure.
	if(this.event_length <= 0){System.out.println("TAIL: "+this.event_length);this.clear(); return true;}
        return false;
    }
}
