/*
 * Decodes a raw event byte array into cache records, one EqDataCacheRecord_2024 per server block,
 * each holding one EqDataCacheEntry per channel name. daq_data_to_cache copies the bytes into a
 * big-endian ByteBuffer and either reads or skips the event header. It then walks server-block and
 * channel headers and dispatches each channel on the structure type that EventUtil derives from
 * its data type. Payloads are decoded field by field into EqData objects: plain EQ blocks,
 * name-value sets, UPD channels, spectra, ROI spectra and images. All reads share one buffer
 * position, which is reset to the next channel header before each channel. cache2024 must be set
 * before the call; when the cache is full, an existing record chosen by the how argument is
 * overwritten instead of a new one being added.
 */
package daq;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.EqDataBlock;
import ttf.doocs.clnt.dA_BYTE;
import ttf.doocs.clnt.dGSPECTRUM;
import ttf.doocs.clnt.dIFFF;
import ttf.doocs.clnt.dIIII;
import ttf.doocs.clnt.dIMAGE;
import ttf.doocs.clnt.dIMH;
import ttf.doocs.clnt.dKEYVAL;
import ttf.doocs.clnt.dMDAF;
import ttf.doocs.clnt.dSPECTRUM;
import ttf.doocs.clnt.dTDS;
import ttf.doocs.clnt.dTEXT;
import ttf.doocs.clnt.dTHUMBNAIL;
import ttf.doocs.clnt.dTSH;
import ttf.doocs.clnt.dTS_GSPECTRUM;
import ttf.doocs.clnt.dTS_SPECTRUM;
import ttf.doocs.clnt.dTTII;
import ttf.doocs.clnt.dUSTR;
import ttf.doocs.clnt.dXML;
import ttf.doocs.clnt.dXY;
import ttf.doocs.clnt.dXYZS;
import ttf.doocs.clnt.time_t;
import ttf.doocs.clnt.u_char;

/**
 * Owns cache2024 and fills it from event byte arrays. The decoder relies on IsFull,
 * FindFirstRecord_2024, FindChannel, RemEntry, AddRecord and ShiftBufferPosition of the same class
 * to choose, edit and store records and to move the read position.
 */
public class EqDataCache {
	
    /**
     * Upper bound on the name-value pairs decoded per channel. It is public, static and not final,
     * so changing it at run time changes that cap for every instance. With the default 128, a
     * block claiming 200 pairs yields 128 values, and the rest is passed over when the next
     * channel header is repositioned.
     */
    public static int TS_SPECTRUM_LENGTH = 128;
    
	/**
	 * Records filled by daq_data_to_cache. While this is null, the method returns -7 without
	 * reading the buffer, so the owner must assign a Vector first.
	 */
	public Vector<EqDataCacheRecord_2024> cache2024 = null;
	
	/**
	 * Validates a length read from the stream before it sizes an array. A negative count, or a
	 * count whose count*elemSize exceeds the bytes left, throws BufferUnderflowException, so the
	 * callers' existing underflow handlers apply. The product is computed in long so that a huge
	 * count cannot wrap: 0x40000000 * 4 is 2^32, which as an int would wrap to 0 and pass.
	 * elemSize is the fixed number of bytes read per element.
	 */
	private static int checkedLength(ByteBuffer buffer, int count, int elemSize)
	{
		if (count < 0 || (long) count * elemSize > buffer.remaining())
			throw new BufferUnderflowException();
		return count;
	}
	
	/**
	 * Decodes one event from buf into cache records. It returns 0 on success, -7 if cache2024 is
	 * null, and -4 on malformed input (bad event or block header, zero blocks, underflow in a
	 * name-value set). It returns -3 if an allocation check fails. If evhd is non-null, it is used
	 * as the event header and the header bytes in buf are skipped; otherwise the header is parsed
	 * from the start of buf. how is passed to FindFirstRecord_2024 to pick the record to overwrite
	 * when the cache is full. Most payload errors only drop that channel's entry.
	 */
	public int daq_data_to_cache(EventHeader_2024 evhd, byte[] buf, int how)
	{
		// Scratch arrays and views shared across payload cases; every case assigns them before
		// use, so no value carries meaning from one channel to the next.
		int[] dlens = null;
		byte[] bdata = null;
		float[] fdata = null;
		ByteBuffer bbf = null;
		
		if (cache2024 == null) return -7; 
		
		// The caller's header object is used as is, so when evhd is given its time and event
		// number are taken without being refilled from buf.
		EventHeader_2024 evh;
		if (evhd != null) evh = evhd;
		else evh = new EventHeader_2024();
		
		// Fixed byte length of the event header; when evhd is supplied, decoding starts at this
		// offset whatever those bytes hold.
		int evh_size = EventHeader_2024.size();
		// Set once a fresh record is allocated and checked after the block loop to decide whether
		// AddRecord is called.
		boolean new_rec = false;
		ByteBuffer buffer = null;
		
		try{
			// A heap ByteBuffer is big-endian, so every multi-byte field below is read
			// most-significant byte first.
			buffer = ByteBuffer.allocate(buf.length);
			if (buffer == null) return -4;
			buffer.put(buf);			
			// put leaves the position at buf.length, so rewinding to 0 is needed before reading
			// the header or positioning past it.
			buffer.rewind();
			if (evhd == null) {
				byte[] bevh = new byte[evh_size];
				// Throws BufferUnderflowException when buf is shorter than the header, which
				// becomes -4 below.
				buffer.get(bevh,0,evh_size);
				evh.fill(bevh);
			}
			else buffer.position(evh_size);
			
		}
		catch (IllegalArgumentException e)
		{
			// position(evh_size) on a buffer shorter than the header throws
			// IllegalArgumentException, which lands here.
			System.out.println("daq_data_to_cache(2024): Exception occured : "+ e.toString());
			return -4;
		}
		catch (BufferOverflowException e)
		{
			System.out.println("daq_data_to_cache(2024): Couldn't initialize ByteBuffer : "+ e.toString());
			return -4;
		}
		catch (BufferUnderflowException e) 
		{
			// Reached when buf holds fewer bytes than the event header while the header is being
			// read from it.
			System.out.println("daq_data_to_cache(2024): Couldn't initialize EventHeader from byte array : "+ e.toString());
			return -4;
		}
		catch (IndexOutOfBoundsException e) 
		{
			System.out.println("daq_data_to_cache(2024): Couldn't initialize EventHeader from byte array : "+ e.toString());
			return -4;
		} 
		
	    // A negative event_length rejects the header; the value is not otherwise used to bound the
	    // parsing.
	    if (evh.event_length < 0 ) return -4;
	    
	    // Zero server blocks is rejected. A negative count skips the block loop entirely, and the
	    // call then returns 0 without touching the cache.
	    int num_blocks = evh.num_svr_block;
		if (num_blocks == 0) {
			System.out.println("daq_data_to_cache(2024): empty or incorrect event byte array content");
			return -4;
		}
	    
	    // Each server block gets its own record stamped with the same event time and number.
	    // Blocks are read back to back from the shared buffer position.
	    for(int l = 0; l < num_blocks; l++) {
		
		EqDataCacheRecord_2024 rec=null;
		
		if (IsFull()) // reuse a record chosen according to how
		{
			// The reused record keeps its entries. Its time and event number are zeroed and then
			// restamped, and channels found again by FindChannel overwrite their previous EqData
			// in place.
			rec = FindFirstRecord_2024(how);
			if (rec == null) {
				System.out.println("daq_data_to_cache(2024): Failed to find first record in FULL cache !! ");
				return -4;
			}
			
			rec.time.set_time(0, 0);
			rec.event_number = 0;
		}
		else {
			// A new record starts with an empty entry list and is only added to the cache after
			// all blocks have been parsed.
			rec = new EqDataCacheRecord_2024();
			if (rec == null) {
				System.out.println("daq_data_to_cache(2024): Failed to allocate new record !! ");
				return -3;
			}
			rec.entry.clear();
			rec.time.set_time(0, 0);
			rec.event_number = 0;
			new_rec = true;
		}
		
		// time_up and time_low from the event header become the record time for every channel of
		// this block.
		rec.time.set_time(evh.time_up, evh.time_low);
		rec.event_number = evh.event_number;
		
		// parse server blocks
		
		SBHeader_2024 sbh=new SBHeader_2024();
		// The server block header is read from the current position. Its nchan gives the number of
		// channel headers that follow for macro events.
		byte []b = new byte[SBHeader_2024.size()];
		
		try {
			buffer.get(b,0,SBHeader_2024.size());
			
			// fill reports a problem by returning true, which is only logged; parsing continues
			// with whatever fields it set.
			if (sbh.fill(b))
				System.out.println("Problem with filling server block header2024");
		}
		catch (BufferUnderflowException e) 
		{
			System.out.println("daq_data_to_cache(2024): Couldn't initialize SBHeader from byte array : "+ e.toString());
			return -4;
		}
		catch (IndexOutOfBoundsException e) 
		{
			System.out.println("daq_data_to_cache(2024): Couldn't initialize SBHeader from byte array : "+ e.toString());
			return -4;
		}
		
		// One header object and one byte array are reused for all channels; clear() at the start
		// of each channel resets leftovers.
		ChannelHeader2010 subhead = new ChannelHeader2010();
		b = new byte[ChannelHeader2010.size()];
		EqDataCacheEntry entry=null;
		
		int strtype;
		int dtype;
		int devtype;
		
		// Only event type 0 is decoded. Any other type leaves the record with just its time and
		// event number.
		switch (evh.event_type){
	
	    case 0:    // macro event - find all channels of this event
		// Absolute position of the next channel header; zero means no channel has been read yet.
		// The first header is taken at the current position, which is then recorded, and each
		// header's ldata (header plus payload) is added to reach the next. For example, with a
		// first header at 100 and ldata 60, the next header is read at 160 whatever the payload
		// parser consumed.
		int next_subhead_position=0;
		for (int j = 0; j < sbh.nchan; j++){
		
			
			subhead.clear();
		    // Repositioning before each header means a payload branch that reads too little or too
		    // much does not shift later channels. These two reads sit outside any catch, so a
		    // truncated or overlong channel chain ends the call with an exception rather than a
		    // return code.
		    if (next_subhead_position != 0)buffer.position(next_subhead_position);
			if (next_subhead_position == 0)next_subhead_position=buffer.position();
			buffer.get(b,0,ChannelHeader2010.size());
			
			
			subhead.fill(b);
			next_subhead_position = next_subhead_position+subhead.ldata;
			dtype = subhead.dtype;
			// The upper 16 bits carry a device type and the lower 16 bits the data type:
			// 0x00030016 gives devtype 3 and dtype 0x16 (22). When the upper half is zero, devtype
			// takes the whole dtype. The shift is arithmetic, so a set top bit yields a negative
			// devtype.
			devtype = (dtype & 0xFFFF0000) >> 16;
			if (devtype == 0) devtype = dtype;
			else dtype = dtype & 0xFFFF;
			
			EqData data = null;
			// Types 33, 36 and 37 skip the entry lookup, so no entry or EqData is prepared for
			// them here.
			if (dtype != 33
					&& dtype != 36
					&& dtype != 37) {
				
				// Entries are keyed by channel name within this record. A match from a reused
				// record keeps its EqData, so fields not rewritten below keep the values of the
				// earlier event.
				entry = FindChannel(rec, subhead.chname);
				if (entry == null) {
					entry = new EqDataCacheEntry();
					if (entry == null) {
						System.out.println("daq_data_to_cache() Failed to allocate entry");	
						return -3;
					}

					entry.name = subhead.chname;
					entry.data = new EqDataDtype();
					if (entry.data == null) {
						System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype");
						return -3;
					}

					data = new EqData();
					if (data == null) {
						System.out.println("daq_data_to_cache() Failed to allocate EqData");
						return -3;
					}
					data.init();
					entry.data.dtype = dtype;
					entry.data.devtype = devtype;
					
					// The entry joins the record before its payload is parsed, which is why the
					// underflow handlers take it back out with RemEntry.
					rec.entry.add(entry);			
				} else {
					data = entry.data.data;
					entry.data.dtype = dtype;
					entry.data.devtype = devtype;
				}
			}

			EventUtil eu = new EventUtil();
			// Maps the data type to a layout family. A negative result means the type is unknown,
			// and the channel is only logged.
			strtype = eu.get_data_structure_type(dtype);

			if (strtype >= 0)
			{
			switch (strtype){
				// Plain EQ data block: a fixed 44-byte prefix (type, 64-bit time, error,
				// microseconds, two macropulse words, four spare ints), then a payload laid out by
				// data_sel.
				case 0:
						
						try{	
							 // EQ data block
							 EqDataBlock dpb=data.get_Block();
							 dpb.tm.value=evh.time_up;
							 dpb.error=0;
							 
							
							int tp = buffer.getInt();
							
							data.set_type(tp);
						
							int value;
							long lvalue;
							 
							 // here we have the time stamp of measurements
							 lvalue=buffer.getLong(); //time_t tm
							 if (lvalue != 0) {
								 // Only the low 32 bits of the 64-bit time survive the int cast.
								 dpb.tm.value=(int) lvalue;
							 }
							 dpb.error=buffer.getInt();
							 value=buffer.getInt();
							 // Non-positive microsecond and macropulse values leave the previous
							 // field values in place, which for a reused EqData are those of an
							 // earlier event.
							 if (value > 0) dpb.tm_usec=value;
							 value=buffer.getInt();
							 if (value > 0) dpb.mp_lo=value;
							 value=buffer.getInt();
							 if (value > 0) dpb.mp_hi=value;
							 value=buffer.getInt(); dpb.unused0=value;
							 value=buffer.getInt(); dpb.unused1=value;
							 value=buffer.getInt(); dpb.unused2=value;
							 value=buffer.getInt(); dpb.unused3=value;
					
							// now data
							int slen = 0;
							 // The payload layout is chosen by the block's data_sel. The cases
							 // read fixed scalars, length-prefixed byte strings, or counted arrays
							 // whose counts pass through checkedLength before allocation.
							 switch (dpb.data_u.data_sel){
							 case 0:
									break;
									
							 case 1:
									dpb.data_u.d_int=buffer.getInt();
									break;
									
							 case 3:
							 case 7:
									dpb.data_u.d_text = new dTEXT();
									// Length-prefixed text: a 4-byte count, then that many bytes,
									// with nothing consumed after them.
									slen=checkedLength(buffer, buffer.getInt(), 1);
									dpb.data_u.d_text.d_text_array = new byte[slen];
									buffer.get(dpb.data_u.d_text.d_text_array, 0, slen);
									break;
									
							 case 6:
									dpb.data_u.d_double = buffer.getDouble();
									break;
										
							 case 2:
									dpb.data_u.d_float=buffer.getFloat();
									break;
									
							 case 4: 
									dpb.data_u.d_bool=buffer.getInt();
									break;
									
							case 12:
								dpb.data_u.d_tds = new dTDS();
								// TDS value: a 64-bit time truncated to int, a float and one
								// status byte. No bytes are skipped after the status here, unlike
								// the array form in case 101.
								dpb.data_u.d_tds.tm = new time_t((int) buffer.getLong());
								dpb.data_u.d_tds.data = buffer.getFloat();
								dpb.data_u.d_tds.status =  new u_char();
								dpb.data_u.d_tds.status.value = buffer.get();
			                    break;
			                    
							case 13:
								dpb.data_u.d_xy = new dXY();
								dpb.data_u.d_xy.x_data = buffer.getFloat();
								dpb.data_u.d_xy.y_data = buffer.getFloat();
			                   break;
			                    
							 case 14:					
								dpb.data_u.d_iiii= new dIIII();
								dpb.data_u.d_iiii.i1_data=buffer.getInt();
								dpb.data_u.d_iiii.i2_data=buffer.getInt();
								dpb.data_u.d_iiii.i3_data=buffer.getInt();
								dpb.data_u.d_iiii.i4_data=buffer.getInt();
								break;
								
							 case 15:
								 dpb.data_u.d_ifff = new dIFFF();
								 dpb.data_u.d_ifff.i1_data=buffer.getInt();
								 dpb.data_u.d_ifff.f1_data=buffer.getFloat();
								 dpb.data_u.d_ifff.f2_data=buffer.getFloat();
								 dpb.data_u.d_ifff.f3_data=buffer.getFloat();
								 break;
								 
							 case 18:
								 dpb.data_u.d_ttii = new dTTII();
								 dpb.data_u.d_ttii.tm1 = new time_t((int) buffer.getLong());
								 dpb.data_u.d_ttii.tm2 = new time_t((int) buffer.getLong());
								 dpb.data_u.d_ttii.i1_data=buffer.getInt();
								 dpb.data_u.d_ttii.i2_data=buffer.getInt();
								 break;
								 
							 case 19:
								 // Spectrum layout: comment length, 8-byte gap, 64-bit time,
								 // 4-byte gap, start, increment, status, 4-byte gap and float
								 // count. Then come an 8-byte and a 4-byte gap, the comment bytes
								 // and the floats. The comment array is sized here but filled only
								 // after the fixed fields.
								 dpb.data_u.d_spectrum = new dSPECTRUM();
								 slen=checkedLength(buffer, buffer.getInt(), 1);

								 
								 // A zero-length comment is replaced further down by a one-byte
								 // zero array, so the stored comment is never null.
								 if(slen != 0 ){
									 dpb.data_u.d_spectrum.comment = new byte[slen];
								 } else dpb.data_u.d_spectrum.comment = null;
								 
		
								 long zero = buffer.getLong();
								 dpb.data_u.d_spectrum.tm = new time_t((int) buffer.getLong());
								 
								 int dummy = buffer.getInt();	
								 dpb.data_u.d_spectrum.s_start = buffer.getFloat();
								 dpb.data_u.d_spectrum.s_inc = buffer.getFloat();				
								 dpb.data_u.d_spectrum.status = buffer.getInt();
								 
								 int sdummy = buffer.getInt();
								 
								 int dlen = checkedLength(buffer, buffer.getInt(), 4);
								 zero = buffer.getLong();
								 sdummy = buffer.getInt();
								 if (dpb.data_u.d_spectrum.comment != null) {
									 buffer.get(dpb.data_u.d_spectrum.comment, 0, slen);
									 // ShiftBufferPosition receives the comment length modulo 4,
									 // for example 1 for a 5-byte comment, before the float data
									 // is read.
									 ShiftBufferPosition(buffer, slen%4);
								 } else {
									 dpb.data_u.d_spectrum.comment = new byte[1];
									 dpb.data_u.d_spectrum.comment[0] = 0; }
								 
								 fdata = new float[dlen];
								 // asFloatBuffer creates a view that starts at the current
								 // position with the same big-endian order. Reading the view does
								 // not move the parent buffer, so the position is advanced by
								 // dlen*4 explicitly.
								 buffer.asFloatBuffer().get(fdata);
								 buffer.position(buffer.position()+dlen*4);
								 dpb.data_u.d_spectrum.d_spect_array = fdata;	 
								 
								 break;
								 
							 case 20:
								 dpb.data_u.d_xml = new dXML();
								 // XML text has the same layout as plain text: a checked byte
								 // count, then the bytes.
								 slen=checkedLength(buffer, buffer.getInt(), 1);
								 dpb.data_u.d_xml.d_xml_array = new byte[slen];
								 buffer.get(dpb.data_u.d_xml.d_xml_array, 0, slen);
								 break;
								 
							 case 24:
								 // Group spectrum: like case 19, but with id, group count, group
								 // size, group increment, a statistics mask, 24 statistic floats
								 // and 8 timing ints before the float count.
								 dpb.data_u.d_gspectrum = new dGSPECTRUM();
								 slen=checkedLength(buffer, buffer.getInt(), 1);
								
								 if(slen != 0 ){
									 dpb.data_u.d_gspectrum.comment = new byte[slen];
								 } else dpb.data_u.d_gspectrum.comment = null;
								 	
								 long zerodata = buffer.getLong();
								 dummy = buffer.getInt();
								 dpb.data_u.d_gspectrum.id = buffer.getInt();
								 dpb.data_u.d_gspectrum.tm = new time_t((int) buffer.getLong());
								 dummy = buffer.getInt();
								 dpb.data_u.d_gspectrum.s_start = buffer.getFloat();
								 dpb.data_u.d_gspectrum.s_inc = buffer.getFloat();
								 dpb.data_u.d_gspectrum.status = buffer.getInt();
								 dpb.data_u.d_gspectrum.groups = buffer.getInt();
								 dpb.data_u.d_gspectrum.group_size = buffer.getInt();
								 dpb.data_u.d_gspectrum.group_inc = buffer.getFloat();
								 dpb.data_u.d_gspectrum.stat_mask = buffer.getInt();
								 dpb.data_u.d_gspectrum.statistics = new float[24];
								 for (int i = 0; i < 24; i++) {
									 dpb.data_u.d_gspectrum.statistics[i] = buffer.getFloat();
								 }
								 dpb.data_u.d_gspectrum.timing_params = new int[8];
								 for (int i = 0; i < 8; i++) {
									 dpb.data_u.d_gspectrum.timing_params[i] = buffer.getInt();
								 }
								 dummy = buffer.getInt();
								 dlen = checkedLength(buffer, buffer.getInt(), 4);
								 dummy = buffer.getInt();
								 zerodata = buffer.getLong();
								 
								 if (dpb.data_u.d_gspectrum.comment != null) {
									
									 buffer.get(dpb.data_u.d_gspectrum.comment, 0, slen);
									 ShiftBufferPosition(buffer, slen%4);
								 } else {
									 dpb.data_u.d_gspectrum.comment = new byte[1];
									 dpb.data_u.d_gspectrum.comment[0] = 0; }
								 
								 fdata = new float[dlen];
								 buffer.asFloatBuffer().get(fdata);
								 buffer.position(buffer.position()+dlen*4);
								 dpb.data_u.d_gspectrum.d_gspect_array = fdata;	 
								 								 
								 break;
								 
							 case 22:
							 {
								 // Image inside an EQ block: 25 header fields, then 64-bit seconds
								 // and microseconds and a status. Comment length and image length
								 // follow, each with an 8-byte gap, and then the comment bytes and
								 // the image bytes.
								 dpb.data_u.d_image = new dIMAGE();
								 dpb.data_u.d_image.hdr = new dIMH();
								 dpb.data_u.d_image.hdr.width = buffer.getInt();
								 dpb.data_u.d_image.hdr.height = buffer.getInt();
								 dpb.data_u.d_image.hdr.aoi_width = buffer.getInt();
								 dpb.data_u.d_image.hdr.aoi_height = buffer.getInt();
								 dpb.data_u.d_image.hdr.x_start = buffer.getInt();
								 dpb.data_u.d_image.hdr.y_start = buffer.getInt();
								 dpb.data_u.d_image.hdr.bpp = buffer.getInt();
								 dpb.data_u.d_image.hdr.ebitpp = buffer.getInt();
								 dpb.data_u.d_image.hdr.hbin = buffer.getInt();
								 dpb.data_u.d_image.hdr.vbin = buffer.getInt();
								 dpb.data_u.d_image.hdr.source_format = buffer.getInt();
								 dpb.data_u.d_image.hdr.image_format = buffer.getInt();
								 dpb.data_u.d_image.hdr.frame = buffer.getInt();
								 dpb.data_u.d_image.hdr.event = buffer.getInt();
								 dpb.data_u.d_image.hdr.scale_x = buffer.getFloat();
								 dpb.data_u.d_image.hdr.scale_y = buffer.getFloat();
								 dpb.data_u.d_image.hdr.image_rotation = buffer.getFloat();
								 dpb.data_u.d_image.hdr.fspare2 = buffer.getFloat();
								 dpb.data_u.d_image.hdr.fspare3 = buffer.getFloat();
								 dpb.data_u.d_image.hdr.fspare4 = buffer.getFloat();
								 dpb.data_u.d_image.hdr.image_flags = buffer.getInt();
								 dpb.data_u.d_image.hdr.ispare2 = buffer.getInt();
								 dpb.data_u.d_image.hdr.ispare3 = buffer.getInt();
								 dpb.data_u.d_image.hdr.ispare4 = buffer.getInt();
								 dpb.data_u.d_image.hdr.length = buffer.getInt();
								 dpb.data_u.d_image.sec = new time_t((int) buffer.getLong());
								 dpb.data_u.d_image.usec = new time_t((int) buffer.getLong());
								 dpb.data_u.d_image.status = buffer.getInt();
								 dpb.data_u.d_image.comment_len = checkedLength(buffer, buffer.getInt(), 1);
								 zerodata = buffer.getLong();
								 // The image length is checked at one byte per element, since the
								 // bytes are copied verbatim.
								 dlen = checkedLength(buffer, buffer.getInt(), 1);
								 zerodata = buffer.getLong();
								 dpb.data_u.d_image.comment = new byte[dpb.data_u.d_image.comment_len];
								 buffer.get(dpb.data_u.d_image.comment, 0, dpb.data_u.d_image.comment_len);
								 ShiftBufferPosition(buffer, dpb.data_u.d_image.comment_len%4);
								 byte[] buff = new byte[dlen];
								 buffer.get(buff, 0, dlen);
								 // ByteBuffer.wrap shares buff without copying, so the stored bbuf
								 // is backed by this fresh array and not by the event buffer.
								 bbf = ByteBuffer.wrap(buff);
								 dpb.data_u.d_image.bbuf = bbf;
								 break;
							 }
								 
							case 100: 
									// Float array read by copying count*4 bytes and viewing them
									// as floats. The bulk get already moves the position, so no
									// manual advance is needed, unlike the view-based cases.
									dlen=checkedLength(buffer, buffer.getInt(), 4);
									bdata = new byte[dlen*4];
									buffer.get(bdata, 0, dlen*4);
									bbf = ByteBuffer.wrap(bdata);
									fdata = new float[dlen];
									bbf.asFloatBuffer().get(fdata);
									dpb.data_u.d_float_array=fdata;
									break;
									
							case 105:
							case 111:
									dlen=checkedLength(buffer, buffer.getInt(), 4);
									int [] ibdata = new int[dlen];
									// Types 105 and 111 share the int-array layout. The view read
									// leaves the position unchanged, hence the explicit advance.
									buffer.asIntBuffer().get(ibdata);
									buffer.position(buffer.position()+dlen*4);
									dpb.data_u.d_int_array=ibdata;
									break;
									
							case 110:
									dlen=checkedLength(buffer, buffer.getInt(), 8);
									bdata = new byte[dlen*8];
									buffer.get(bdata, 0, dlen*8);
									bbf = ByteBuffer.wrap(bdata);
									double[] ddata = new double[dlen];
									bbf.asDoubleBuffer().get(ddata);
									dpb.data_u.d_double_array=ddata;
									break;
									
							case 101:
								// Each TDS element reads 13 bytes of fields (8-byte time, float,
								// status byte) and then calls ShiftBufferPosition with 3; the
								// count is checked at those 13 bytes each before allocating.
								dlen = checkedLength(buffer, buffer.getInt(), 13);
								dpb.data_u.d_tds_array = new dTDS[dlen];
								for (int i = 0; i< dlen; i++) {
									dpb.data_u.d_tds_array[i] = new dTDS();
									dpb.data_u.d_tds_array[i].tm = new time_t((int) buffer.getLong());
									dpb.data_u.d_tds_array[i].data = buffer.getFloat();
									dpb.data_u.d_tds_array[i].status =  new u_char();
									dpb.data_u.d_tds_array[i].status.value = buffer.get();
									ShiftBufferPosition(buffer, 3);
								}
			                    break;
			                    
							case 102:
								dlen = checkedLength(buffer, buffer.getInt(), 8);
								dpb.data_u.d_xy_array = new dXY[dlen];
								for (int i = 0; i< dlen; i++) {
									dpb.data_u.d_xy_array[i] = new dXY();
									dpb.data_u.d_xy_array[i].x_data = buffer.getFloat();
									dpb.data_u.d_xy_array[i].y_data = buffer.getFloat();
								}
			                   break;
			                    
							case 103:
								// Two passes: first all fixed 32-byte element headers (int, two
								// floats, 64-bit time, string length, 8-byte gap), then all
								// strings in the same order. Both passes must keep that order,
								// because each string's length comes from the first pass.
								dlen = checkedLength(buffer, buffer.getInt(), 32);
								dpb.data_u.d_ustr_array = new dUSTR[dlen];
								for (int i = 0; i < dlen; i++) {
									dpb.data_u.d_ustr_array[i] = new dUSTR();
									dpb.data_u.d_ustr_array[i].i1_data = buffer.getInt();
									dpb.data_u.d_ustr_array[i].f1_data = buffer.getFloat();
									dpb.data_u.d_ustr_array[i].f2_data = buffer.getFloat();
									dpb.data_u.d_ustr_array[i].tm = new time_t((int) buffer.getLong());
									dpb.data_u.d_ustr_array[i].str_data = new byte[checkedLength(buffer, buffer.getInt(), 1)];
									buffer.getLong();
								}
								for (int i = 0; i < dlen; i++) {
									buffer.get(dpb.data_u.d_ustr_array[i].str_data, 0, 
											dpb.data_u.d_ustr_array[i].str_data.length);
									ShiftBufferPosition(buffer,dpb.data_u.d_ustr_array[i].str_data.length%4);
								}
			                   break;
									
							case 106:
								dpb.data_u.d_byte_struct = new dA_BYTE();
								dpb.data_u.d_byte_struct.x_dim = buffer.getInt();
								dpb.data_u.d_byte_struct.y_dim = buffer.getInt();
								dpb.data_u.d_byte_struct.x_offset = buffer.getInt();
								dpb.data_u.d_byte_struct.y_offset = buffer.getInt();
								dpb.data_u.d_byte_struct.option = buffer.getInt();
								dlen = buffer.getInt();
								zerodata = buffer.getLong();		
								 // The raw dlen from the stream is validated inside the
								 // allocation, and the same value then bounds the copy.
								 dpb.data_u.d_byte_struct.d_byte_array = new byte[checkedLength(buffer, dlen, 1)];
								 buffer.get(dpb.data_u.d_byte_struct.d_byte_array, 0, dlen);
			                    break;
			                    
							case 108:
								// Same two-pass layout as 103, with 28-byte headers (status, x, y,
								// z, location length, 8-byte gap) followed by the location
								// strings.
								dlen = checkedLength(buffer, buffer.getInt(), 28);
								dpb.data_u.d_xyzs_array = new dXYZS[dlen];
								for (int i = 0; i < dlen; i++) {
									dpb.data_u.d_xyzs_array[i] = new dXYZS();
									dpb.data_u.d_xyzs_array[i].status= buffer.getInt();
									dpb.data_u.d_xyzs_array[i].x= buffer.getFloat();
									dpb.data_u.d_xyzs_array[i].y= buffer.getFloat();
									dpb.data_u.d_xyzs_array[i].z= buffer.getFloat();	
									dpb.data_u.d_xyzs_array[i].loc= new byte[checkedLength(buffer, buffer.getInt(), 1)];
									buffer.getLong();
								}
								for (int i = 0; i < dlen; i++) {
									buffer.get(dpb.data_u.d_xyzs_array[i].loc, 0, 
											dpb.data_u.d_xyzs_array[i].loc.length);
									ShiftBufferPosition(buffer,dpb.data_u.d_xyzs_array[i].loc.length%4);
								}
								break;
								 
							case 109:
									// Multi-dimensional float array: comment length, gap,
									// dimension count, six dimension slots, float count and gap,
									// then the comment bytes and the floats.
									dpb.data_u.d_mdaf = new dMDAF();
									slen=checkedLength(buffer, buffer.getInt(), 1);
									dpb.data_u.d_mdaf.comment = new byte[slen];
									zerodata = buffer.getLong();
									dpb.data_u.d_mdaf.dimn = buffer.getInt();
									dpb.data_u.d_mdaf.dims = new int[6];
									for (int i = 0; i < 6; i ++) {
										dpb.data_u.d_mdaf.dims[i] = buffer.getInt();
									}
									dlen = checkedLength(buffer, buffer.getInt(), 4);
									zerodata = buffer.getLong();
									buffer.get(dpb.data_u.d_mdaf.comment, 0, slen);
									ShiftBufferPosition(buffer, slen%4);
									bdata = new byte[dlen*4];
									buffer.get(bdata, 0, dlen*4);
									bbf = ByteBuffer.wrap(bdata);
									fdata = new float[dlen];
									bbf.asFloatBuffer().get(fdata);
									dpb.data_u.d_mdaf.d_farray = fdata;
			                    
									break;
								 
							case 25: 
								// Short, long and their unsigned variants are read with Java's
								// signed getters; the bits are stored as read.
								dpb.data_u.d_short=buffer.getShort();
								break;
								
						 	case 27: 
						 		dpb.data_u.d_ushort= buffer.getShort();
								break;
								
						 	case 28: 
						 		dpb.data_u.d_uint=buffer.getInt();
								break;

							case 26: 
								dpb.data_u.d_long=buffer.getLong();
								break;

						 	case 29: 
						 		dpb.data_u.d_ulong=buffer.getLong();
						 		break;
						 		
							// Short arrays (113 and 116 alike) are read through a view, and the
							// position is then advanced by two bytes per element; the long arrays
							// below do the same with eight.
							case 113:
								dlen=checkedLength(buffer, buffer.getInt(), 2);
								short[] sbdata = new short[dlen];
								buffer.asShortBuffer().get(sbdata);
								buffer.position(buffer.position()+dlen*2);
								dpb.data_u.d_short_array=sbdata;
								break;
									
							case 114:
								dlen=checkedLength(buffer, buffer.getInt(), 8);
								long [] lbdata = new long[dlen];
								buffer.asLongBuffer().get(lbdata);
								buffer.position(buffer.position()+dlen*8);
								dpb.data_u.d_long_array=lbdata;
								break;
								
							case 116:
								dlen=checkedLength(buffer, buffer.getInt(), 2);
								short[] usbdata = new short[dlen];
								buffer.asShortBuffer().get(usbdata);
								buffer.position(buffer.position()+dlen*2);
								dpb.data_u.d_ushort_array=usbdata;
								break;
								
							case 117:
								dlen=checkedLength(buffer, buffer.getInt(), 4);
								ibdata = new int[dlen];
								buffer.asIntBuffer().get(ibdata);
								buffer.position(buffer.position()+dlen*4);
								dpb.data_u.d_uint_array=ibdata;
								break;

							case 118:
								dlen=checkedLength(buffer, buffer.getInt(), 8);
								lbdata = new long[dlen];
								buffer.asLongBuffer().get(lbdata);
								buffer.position(buffer.position()+dlen*8);
								dpb.data_u.d_ulong_array=lbdata;
								break;
									
							case 120:
									// Thumbnail elements are a fixed 48 bytes (two doubles, four
									// ints, two doubles). No second pass is needed because they
									// carry no strings.
									dlen=checkedLength(buffer, buffer.getInt(), 48);
									dpb.data_u.d_thumbnail_array = new dTHUMBNAIL[dlen];
									for (int i = 0; i < dlen; i++) {
										dpb.data_u.d_thumbnail_array[i] = new dTHUMBNAIL();
										dpb.data_u.d_thumbnail_array[i].average = buffer.getDouble();
										dpb.data_u.d_thumbnail_array[i].deviation = buffer.getDouble();
										dpb.data_u.d_thumbnail_array[i].count = buffer.getInt();
										dpb.data_u.d_thumbnail_array[i].time_sec_0 = buffer.getInt();
										dpb.data_u.d_thumbnail_array[i].time_sec_min = buffer.getInt();
										dpb.data_u.d_thumbnail_array[i].time_sec_max = buffer.getInt();
										dpb.data_u.d_thumbnail_array[i].data_min = buffer.getDouble();
										dpb.data_u.d_thumbnail_array[i].data_max = buffer.getDouble();
									}
									break;
									
							case 1013:
									// 52 is the fixed header size of one time-stamped spectrum
									// (seconds, milliseconds, status, comment length, gap, time,
									// start, increment, status, float count, gap). All element
									// headers come first, and the per-element float counts wait in
									// dlens until the second pass reads each comment and float
									// run.
									dlen = checkedLength(buffer, buffer.getInt(), 52);
									dpb.data_u.d_ts_spectrum_array = new dTS_SPECTRUM[dlen];
									
									dlens = new int[dlen];
									for (int i = 0; i< dlen; i++) {
										dpb.data_u.d_ts_spectrum_array[i] = new dTS_SPECTRUM();
										dpb.data_u.d_ts_spectrum_array[i].sp = new dSPECTRUM();
										dpb.data_u.d_ts_spectrum_array[i].tsec = buffer.getInt();
										dpb.data_u.d_ts_spectrum_array[i].tmsec = buffer.getShort();
										dpb.data_u.d_ts_spectrum_array[i].tstatus =  buffer.getShort();
										dpb.data_u.d_ts_spectrum_array[i].sp.comment = new byte[checkedLength(buffer, buffer.getInt(), 1)];
										zerodata = buffer.getLong(); //zero data
										dpb.data_u.d_ts_spectrum_array[i].sp.tm = new time_t((int) buffer.getLong());
										dpb.data_u.d_ts_spectrum_array[i].sp.s_start = buffer.getFloat();
										dpb.data_u.d_ts_spectrum_array[i].sp.s_inc = buffer.getFloat();
										dpb.data_u.d_ts_spectrum_array[i].sp.status = buffer.getInt();
										dlens[i] = buffer.getInt(); //dlen
										zerodata = buffer.getLong(); //zero data
			                    
									}
									for (int i = 0; i < dlen; i++) {
										buffer.get(dpb.data_u.d_ts_spectrum_array[i].sp.comment,0,dpb.data_u.d_ts_spectrum_array[i].sp.comment.length);
										ShiftBufferPosition(buffer, dpb.data_u.d_ts_spectrum_array[i].sp.comment.length%4);
										// Each stored count is checked only here, once the second
										// pass knows how many bytes remain.
										bdata = new byte[checkedLength(buffer, dlens[i], 4)*4];
										buffer.get(bdata,0,dlens[i]*4);
										bbf = ByteBuffer.wrap(bdata);
										fdata = new float[dlens[i]];
										bbf.asFloatBuffer().get(fdata);
										dpb.data_u.d_ts_spectrum_array[i].sp.d_spect_array = fdata;
									}
									
									break;
									
							case 1015:
								// 200 bytes is the fixed header of one time-stamped group
								// spectrum: the 52-byte pattern of case 1013 plus id, group
								// fields, mask, 24 statistic floats and 8 timing ints.
								dlen = checkedLength(buffer, buffer.getInt(), 200);
								dpb.data_u.d_ts_gspectrum_array = new dTS_GSPECTRUM[dlen];
								dlens = new int[dlen];

								for (int i = 0; i< dlen; i++) {
									dpb.data_u.d_ts_gspectrum_array[i] = new dTS_GSPECTRUM();
									dpb.data_u.d_ts_gspectrum_array[i].hdr = new dTSH();
									dpb.data_u.d_ts_gspectrum_array[i].val = new dGSPECTRUM();
									dpb.data_u.d_ts_gspectrum_array[i].hdr.tsec = buffer.getInt();
									dpb.data_u.d_ts_gspectrum_array[i].hdr.tmsec = buffer.getShort();
									dpb.data_u.d_ts_gspectrum_array[i].hdr.status =  buffer.getShort();
									dpb.data_u.d_ts_gspectrum_array[i].val.comment = new byte[checkedLength(buffer, buffer.getInt(), 1)];
									zerodata = buffer.getLong(); //zero data
									dpb.data_u.d_ts_gspectrum_array[i].val.id = buffer.getInt();
									dpb.data_u.d_ts_gspectrum_array[i].val.tm = new time_t((int) buffer.getLong());
									dpb.data_u.d_ts_gspectrum_array[i].val.s_start = buffer.getFloat();
									dpb.data_u.d_ts_gspectrum_array[i].val.s_inc = buffer.getFloat();
									dpb.data_u.d_ts_gspectrum_array[i].val.status = buffer.getInt();
									dpb.data_u.d_ts_gspectrum_array[i].val.groups = buffer.getInt();
									dpb.data_u.d_ts_gspectrum_array[i].val.group_size = buffer.getInt();
									dpb.data_u.d_ts_gspectrum_array[i].val.group_inc = buffer.getFloat();
									dpb.data_u.d_ts_gspectrum_array[i].val.stat_mask = buffer.getInt();
									dpb.data_u.d_ts_gspectrum_array[i].val.statistics = new float[24];
									for (int k = 0; k < 24; k++) {
										dpb.data_u.d_ts_gspectrum_array[i].val.statistics[k] = buffer.getFloat();
									}
									dpb.data_u.d_ts_gspectrum_array[i].val.timing_params = new int[8];
									for (int k = 0; k < 8; k++) {
										dpb.data_u.d_ts_gspectrum_array[i].val.timing_params[k] = buffer.getInt();
									}
									dlens[i] = buffer.getInt(); //dlen
									zerodata = buffer.getLong(); //zero data
		                    
								}
								for (int i = 0; i < dlen; i++) {
									buffer.get(dpb.data_u.d_ts_gspectrum_array[i].val.comment,0,dpb.data_u.d_ts_gspectrum_array[i].val.comment.length);
									ShiftBufferPosition(buffer, dpb.data_u.d_ts_gspectrum_array[i].val.comment.length%4);
									bdata = new byte[checkedLength(buffer, dlens[i], 4)*4];
									buffer.get(bdata,0,dlens[i]*4);
									bbf = ByteBuffer.wrap(bdata);
									fdata = new float[dlens[i]];
									bbf.asFloatBuffer().get(fdata);
									dpb.data_u.d_ts_gspectrum_array[i].val.d_gspect_array = fdata;
								}
								
								break;
									
							case 1016:
								dlen = checkedLength(buffer, buffer.getInt(), 12);
								// Key-value items: a 12-byte header pass (value length, 8-byte
								// gap), then the value bytes in the same order.
								dpb.data_u.d_keyval_array = new dKEYVAL[dlen];
								for (int i = 0; i < dlen; i++) {
									dpb.data_u.d_keyval_array[i] = new dKEYVAL();
									dpb.data_u.d_keyval_array[i].val = new byte[checkedLength(buffer, buffer.getInt(), 1)];
									buffer.getLong();
								}
								for (int i = 0; i < dlen; i++) {
									buffer.get(dpb.data_u.d_keyval_array[i].val, 0, dpb.data_u.d_keyval_array[i].val.length);
									ShiftBufferPosition(buffer, dpb.data_u.d_keyval_array[i].val.length%4);
								}
			                    break;
									
							case 1000:
							case 1001:
							case 1002:
							case 1003:
							case 1004:
							case 1005:
							case 1006:
							case 1007:
							case 1008:
							case 1009:
							case 1010:
							case 1014:
									// These types are recognised but not decoded. continue moves
									// to the next channel without attaching data, and an entry
									// created above stays in the record.
									System.out.println("daq_data_to_cache(): Unsupported EqData type: "+dpb.data_u.data_sel+ " "+subhead.chname);
									continue;
							default:
									System.out.println("daq_data_to_cache(): Unknown EqData type: "+dpb.data_u.data_sel+ " "+subhead.chname);
									continue;
							}
							// attach data
							entry.data.data = data;
							
						}
						catch (BufferUnderflowException e) {     
							// Underflow inside a payload drops only this channel's entry. The loop
							// continues, and the next header is found through
							// next_subhead_position.
							System.out.println("daq_data_to_cache(): Couldn't fill EqData data for "+subhead.chname+" from byte array : "+ e.toString());
							RemEntry(rec, entry); // remove entry
						}
						break;
						
					case 16: // name + value pairs
						// The whole set is stored as type 103, one value per pair, indexed by pair
						// number and named channel:pair.
						data.set_type(103);
						ttf2_name_value_block nvb=new ttf2_name_value_block();
						ttf2_name_value_channel[]vn;
						try{
						nvb.id=buffer.getInt();
						// The block starts with an id, an 80-byte comment and a pair count; each
						// pair is an 80-byte name and a float.
						buffer.get(nvb.comment, 0, 80);
						nvb.ndata=buffer.getInt();
						// Array size is ndata clamped to the range 0 to TS_SPECTRUM_LENGTH, so a
						// negative count gives an empty array and neither loop runs.
						vn = new ttf2_name_value_channel[Math.max(0, Math.min(nvb.ndata, TS_SPECTRUM_LENGTH))];
						
						for (int i=0; i<nvb.ndata && i<TS_SPECTRUM_LENGTH; i++){
							vn[i] = new ttf2_name_value_channel();
							buffer.get(vn[i].name, 0, 80);
							vn[i].value = buffer.getFloat();
						} }	catch (BufferUnderflowException e) {     
							System.out.println("daq_data_to_cache(): Couldn't fill name_val data for "+subhead.chname+" from byte array : "+ e.toString());
							// Unlike the other branches, a truncated name-value set aborts the
							// whole event with -4.
							return -4; 
						}
						
						for (int jj=0; jj<nvb.ndata && jj<TS_SPECTRUM_LENGTH; jj++){
							// Each pair reuses the channel header's error and the record's
							// time_up, and its name string is built from all 80 name bytes.
							data.set((int) rec.event_number, vn[jj].value, subhead.error, rec.time.timeup, subhead.chname+":"+new String(vn[jj].name),jj);
						}
						
						
						entry.data.data = data;
						break;

						
					case 103: // UPD channels: one entry per channel name found in the block
						
						// The channel count comes from the header through EventUtil. Zero removes
						// the entry created for the header name and skips the channel.
						int nchan = eu.get_number_of_upd_channels_2010(subhead);
						if ( nchan == 0 ) {
							System.out.println("daq_data_to_cache() Failed to get number of UPD channels\n");
							RemEntry(rec, entry); // remove entry
							break;
							
						}
						 
						time_stamp tm=new time_stamp();
						byte[]bname = new byte[256]; // channel name here
						// Each UPD record is 272 bytes: a 256-byte name, status, two time words
						// and a float value.
						for (int jj=0; jj< nchan; jj++){
							for (int kkk = 0; kkk<bname.length ; kkk++)bname[kkk] = 0;
							buffer.get(bname,0,256);
							int status = buffer.getInt();
							tm.timeup = buffer.getInt();
							tm.timelow = buffer.getInt();
							float fd = buffer.getFloat();
							
							// unmarshall name																				
							String name =  new String(bname).replaceAll("[^a-zA-Z0-9/_.]", " ").trim();
							name = name.split(" ")[0];
							// Each UPD channel gets its own entry, keyed by its decoded name and
							// separate from the entry for the header name; the header's dtype and
							// devtype are copied to it.
							entry=FindChannel(rec, name);
							if (entry == null){
								// allocate EqCacheEntry and add it to the record
								entry = new EqDataCacheEntry();
								if (entry == null) {
									System.out.println("daq_data_to_cache() Failed to allocate entry for UPD\n");
									return -3;
									
								}
								entry.name = name;
								entry.data = new EqDataDtype();
								if (entry.data == null){
									System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype for UPD\n");
									return -3;
								}
								entry.data.data = new EqData();
								if (entry.data.data == null){
									System.out.println("daq_data_to_cache() Failed to allocate EqData for UPD\n");
									return -3;
								}
								data = entry.data.data;
								data.init();
								rec.entry.add(entry);
							}
								else {
									data = entry.data.data;
								}
								entry.data.dtype = dtype;
								entry.data.devtype = devtype;
							// Value, status and time_up of the UPD record are stored at index 0
							// together with the record's event number.
							data.set((int) rec.event_number, fd, status, tm.timeup, name, 0);

							// attach data
							entry.data.data = data;
							
						}
						
						break;
					
					// Group-spectrum channels: a type-specific fixed part, then nsubch runs of
					// ndata floats, each stored with its statistics through set_ts_gspect_no_copy
					// at index i.
					case 1015:
						data.set_type(strtype);
						try{	
							// Sub-channel count derived from dtype alone; for dtype 28 it is
							// replaced by the count found inside the generic block.
							int nsubch = EventUtil.get_channel_number(dtype,null);
							 // data block
							 dGSPECTRUM gsp = null;
							 
							 String comment= new String();
							 comment=subhead.chname;
							 ttf2_spect_statistics_2010[] statistics = null;
							 
							 int size_no_data = 0;
							 int ndata = 0;
							 							 
							 ttf2_generic_spect_2012 gen_spect = null;
							 
							 switch (dtype) {
							 
							 case 28:
								 // dtype 28 consumes the whole payload (ldata minus the channel
								 // header) at once and parses it in memory, so its later branch
								 // reads nothing more from the buffer.
								 b = new byte[checkedLength(buffer, subhead.ldata-ChannelHeader2010.size(), 1)]; 
								 buffer.get(b,0,b.length);
								 gen_spect = new ttf2_generic_spect_2012();
								 gen_spect.fill(b);
								 nsubch = gen_spect.number_of_channels;
								 break;
								 
							 case 38:
								 ttf2_norm_bpm_block_2010 bpm = new ttf2_norm_bpm_block_2010();
								 // Each fill_nodata reads the block's fixed part from the buffer.
								 // my_size_no_data, the header's data size and the statistics
								 // array tell the loop below how many floats to read and which
								 // statistics belong to each sub-channel.
								 bpm.fill_nodata(buffer);
								 size_no_data = ttf2_norm_bpm_block_2010.my_size_no_data;
								 ndata = bpm.header.get_data_size();
								 statistics = bpm.statistics;
								 gsp = bpm.header.gs;
								 break;
							 case 39:
								 ttf2_norm_bpm_z_block_2010 bpmz = new ttf2_norm_bpm_z_block_2010();
								 bpmz.fill_nodata(buffer);
								 size_no_data = ttf2_norm_bpm_z_block_2010.my_size_no_data;
								 ndata = bpmz.header.get_data_size();
								 statistics = bpmz.statistics;
								 gsp = bpmz.header.gs;
								 break;
							 case 40:
								 ttf2_norm_bpm_s_block_2010 bpms = new ttf2_norm_bpm_s_block_2010();
								 bpms.fill_nodata(buffer);
								 size_no_data = ttf2_norm_bpm_s_block_2010.my_size_no_data;
								 ndata = bpms.header.get_data_size();
								 statistics = bpms.statistics;
								 gsp = bpms.header.gs;
								 break;
							 case 41:
								 ttf2_norm_1channel_block_2010 chan1 = new ttf2_norm_1channel_block_2010();
								 chan1.fill_nodata(buffer);
								 size_no_data = ttf2_norm_1channel_block_2010.my_size_no_data;
								 ndata = chan1.header.get_data_size();
								 statistics = chan1.statistics;
								 gsp = chan1.header.gs;
								 break;
							 case 42:
								 ttf2_norm_bpm_toroid_block_2010 tor = new ttf2_norm_bpm_toroid_block_2010();
								 tor.fill_nodata(buffer);
								 size_no_data = ttf2_norm_bpm_toroid_block_2010.my_size_no_data;
								 ndata = tor.header.get_data_size();
								 statistics = tor.statistics;
								 gsp = tor.header.gs;
								 break;
							 case 43: 
								 ttf2_norm_rf_block_2010 rf = new ttf2_norm_rf_block_2010();
								 rf.fill_nodata(buffer);
								 size_no_data =  ttf2_norm_rf_block_2010.my_size_no_data; 
								 ndata = rf.header.get_data_size();
								 statistics = rf.statistics;
								 gsp = rf.header.gs;
								 break;
							 case 45:
								 ttf2_norm_2channel_block_2010 chan2 = new ttf2_norm_2channel_block_2010();
								 chan2.fill_nodata(buffer);
								 size_no_data = ttf2_norm_2channel_block_2010.my_size_no_data;
								 ndata = chan2.header.get_data_size();
								 statistics = chan2.statistics;
								 gsp = chan2.header.gs;
								 break;
							 case 46: 
								 ttf2_ws_ws_block_2010 ws = new ttf2_ws_ws_block_2010();
								 ws.fill_nodata(buffer);
								 size_no_data = ttf2_ws_ws_block_2010.my_size_no_data;
								 ndata = ws.header.get_data_size();
								 statistics = ws.statistics;
								 gsp = ws.header.gs;
								 break;
							 case 47:
								 ttf2_norm_4channel_block_2010 chan4 = new  ttf2_norm_4channel_block_2010();
								 chan4.fill_nodata(buffer);
								 size_no_data = ttf2_norm_4channel_block_2010.my_size_no_data;
								 ndata = chan4.header.get_data_size();
								 statistics = chan4.statistics;
								 gsp = chan4.header.gs;
								 break;
							 case 48:
								 ttf2_norm_cplintl_block_2010 cpl = new ttf2_norm_cplintl_block_2010();
								 cpl.fill_nodata(buffer);
								 size_no_data = ttf2_norm_cplintl_block_2010.my_size_no_data;
								 ndata = cpl.header.get_data_size();
								 statistics = cpl.statistics;
								 gsp = cpl.header.gs;
								 break;
							 case 49:
								 ttf2_norm_gunintl_block_2010 gunintl = new ttf2_norm_gunintl_block_2010();
								 gunintl.fill_nodata(buffer);
								 size_no_data = ttf2_norm_gunintl_block_2010.my_size_no_data;
								 ndata = gunintl.header.get_data_size();
								 statistics = gunintl.statistics;
								 gsp = gunintl.header.gs;
								 break;
							 case 50: 
								 ttf2_norm_mcp_block_2010 mcp = new ttf2_norm_mcp_block_2010();
								 mcp.fill_nodata(buffer);
								 size_no_data = ttf2_norm_mcp_block_2010.my_size_no_data;
								 ndata = mcp.header.get_data_size();
								 statistics = mcp.statistics;
								 gsp = mcp.header.gs;
								 break;
							 case 51:
								 ttf2_norm_phm_block_2010 phm = new ttf2_norm_phm_block_2010();
								 phm.fill_nodata(buffer);
								 size_no_data = ttf2_norm_phm_block_2010.my_size_no_data;
								 ndata = phm.header.get_data_size();
								 statistics = phm.statistics;
								 gsp = phm.header.gs;
								 break;
							 case 52:
								 ttf2_norm_6channel_block_2010 chan6 = new ttf2_norm_6channel_block_2010();
								 chan6.fill_nodata(buffer);
								 size_no_data = ttf2_norm_6channel_block_2010.my_size_no_data;
								 ndata = chan6.header.get_data_size();
								 statistics = chan6.statistics;
								 gsp = chan6.header.gs;
								 break;
							 case 53:
								 ttf2_norm_8channel_block_2010 chan8 = new ttf2_norm_8channel_block_2010();
								 chan8.fill_nodata(buffer);
								 size_no_data = ttf2_norm_8channel_block_2010.my_size_no_data;
								 ndata = chan8.header.get_data_size();
								 statistics = chan8.statistics;
								 gsp = chan8.header.gs;
								 break;
							 case 60:
								 ttf2_norm_3channel_block_2010 chan3 = new ttf2_norm_3channel_block_2010();
								 chan3.fill_nodata(buffer);
								 size_no_data = ttf2_norm_3channel_block_2010.my_size_no_data;
								 ndata = chan3.header.get_data_size();
								 statistics = chan3.statistics;
								 gsp = chan3.header.gs;
								 break;
							 case 61:
								 ttf2_norm_5channel_block_2010 chan5 = new ttf2_norm_5channel_block_2010();
								 chan5.fill_nodata(buffer);
								 size_no_data = ttf2_norm_5channel_block_2010.my_size_no_data;
								 ndata = chan5.header.get_data_size();
								 statistics = chan5.statistics;
								 gsp = chan5.header.gs;
								 break;
							 case 62:
								 ttf2_norm_7channel_block_2010 chan7 = new ttf2_norm_7channel_block_2010();
								 chan7.fill_nodata(buffer);
								 size_no_data = ttf2_norm_7channel_block_2010.my_size_no_data;
								 ndata = chan7.header.get_data_size();
								 statistics = chan7.statistics;
								 gsp = chan7.header.gs;
								 break;
							 default:
								 break;
							 }
							 
							 // Bytes left for float data after the channel header and the fixed
							 // part. For example, ndata 100 and nsubch 2 must leave 800 bytes. A
							 // mismatch is only logged, and reading still goes by ndata.
							 int data_len = subhead.ldata - ChannelHeader2010.size() - size_no_data;
							 
							 if (dtype != 28)  {
								 
								 gsp.comment = comment.getBytes();
								 // The id holds the low 32 bits of the event number, and the time
								 // is the record's time_up.
								 gsp.id = (int) (rec.event_number & 0x00000000FFFFFFFF);
								 gsp.tm = new time_t(rec.time.timeup);
								 gsp.statistics = new float [24];
								 gsp.timing_params = new int [8];
								 
								 if (   data_len
											!= ndata *(nsubch) *4  ) {
										
										System.out.println("  Spectrum data incomplete, or incorrect data length in ChannelHeader: "
												+"ldata:"+subhead.ldata+" subhead size: "+ChannelHeader2010.size()
												+" ndata: "+ndata
												+" nsubch:"+nsubch);
													}
								 
								 for (int i = 0; i < nsubch ; i++) {
								 
								 // Each sub-channel gets a fresh array of ndata floats, checked
								 // against the remaining bytes, read through a view and then
								 // skipped explicitly.
								 float [] spa = new float [checkedLength(buffer, ndata, 4)];
								  
								 buffer.asFloatBuffer().get(spa);
								 buffer.position(buffer.position()+spa.length*4);
								 
								 if (spa.length < 0) return -4;
								 gsp.d_gspect_array = spa;
								 // Statistics entry i supplies the mask, 24 values and, from
								 // val[24] to val[31] cast to int, the 8 timing parameters. Each
								 // val array therefore has to hold at least 32 entries.
								 gsp.stat_mask = statistics[i].mask;
								 
								 System.arraycopy(statistics[i].val,0,gsp.statistics,0,24);
								 
								 for (int kk = 0; kk < gsp.timing_params.length; kk++) {
									 
									 gsp.timing_params[kk] = (int) statistics[i].val[kk+24];
								 }
								 
								 // evh.time_low is passed cast to short, which keeps its low 16
								 // bits; a zero return is only logged.
								 if (data.set_ts_gspect_no_copy(gsp.tm, (short)evh.time_low,
								 (short)gsp.status,gsp,i) == 0)
									 System.out.println("daq_data_to_cache() problem with set_ts_spect()");
							 }
								 
							 }
							 
							 else {
								 for (int i = 0; i < nsubch; i++) {
								 
								 // The generic branch takes each sub-channel's header, data and
								 // first statistics entry from the already parsed block instead of
								 // from the buffer. get_size_data(i)/4 gives its float count, so
								 // 400 bytes give 100 floats.
								 gsp = gen_spect.chans.elementAt(i).header.gs;
								 
								 gsp.comment = comment.getBytes();
								 gsp.id = (int) (rec.event_number & 0x00000000FFFFFFFF);
								 gsp.tm = new time_t(rec.time.timeup);
								 gsp.statistics = new float [24];
								 gsp.timing_params = new int [8];
								 int ndatags = gen_spect.get_size_data(i)/4;
								 
								 float[] spa = new float [ndatags];
								 
								 System.arraycopy(gen_spect.chans.get(i).data, 0, spa, 0, ndatags);
								 
								
								 gsp.d_gspect_array = spa;
								 gsp.stat_mask = gen_spect.chans.get(i).statistics[0].mask;
								 
								 System.arraycopy(gen_spect.chans.get(i).statistics[0].val,0,gsp.statistics,0,24);
								 
								 for (int kk = 0; kk < gsp.timing_params.length; kk++) {
									 
									 gsp.timing_params[kk] = (int) gen_spect.chans.get(i).statistics[0].val[kk+24];
								 }
								 
								 if (data.set_ts_gspect_no_copy(gsp.tm, (short)evh.time_low,
								 (short)gsp.status,gsp,i) == 0)
									 System.out.println("daq_data_to_cache() problem with set_ts_spect() (gen_spect)");
							 }
							 }
								 
							// attach data
							entry.data.data = data;
						}
						catch (BufferUnderflowException e) {  
							System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : "+subhead.chname+"\n Reason: "+e.toString());
							RemEntry(rec, entry); // remove entry
							
						}
						break;
							
							
					case 1013:
						data.set_type(strtype);
						try{	
							 // Types 24, 25 and 26 are ROI spectra handled after this block. All
							 // other types carry start, increment, type-specific scalars, a float
							 // count and nsubch float runs.
							 if (dtype != 24 && dtype != 25 && dtype != 26) {
							 // data block
							
							 int nsubch = EventUtil.get_channel_number(dtype,null);
							 dSPECTRUM sp = new dSPECTRUM();
							 String comment= new String();
							 float mean = 0;
							 int ndata = 0;
							 int size_no_data = 0;

							 sp.s_start=buffer.getFloat();
							 sp.s_inc=buffer.getFloat();  
							 comment = subhead.chname;

							 sp.comment = comment.getBytes();

							 sp.tm = new time_t(rec.time.timeup);
							 // status carries the low 32 bits of the event number and is also
							 // passed, cast to short, as the status argument below.
							 sp.status = (int) (rec.event_number & 0x00000000FFFFFFFF);
							 
							 switch (dtype)
							 {
							 case 6:
								 ttf2_bpm_channel bpm = new ttf2_bpm_channel();
								 bpm.X=buffer.getFloat();
								 bpm.Y=buffer.getFloat();  
								 // Each scalar set is read to reach the float count. size_no_data
								 // adds the spectrum block's fixed size to the channel-specific
								 // one and feeds only the length check.
								 size_no_data = spectr_block.get_size_nodata()+ttf2_bpm_channel.get_size_nodata();
								 break;
								 
							 case 7:
								 ttf2_bpm_z_channel bpmz = new ttf2_bpm_z_channel();
								 bpmz.X=buffer.getFloat();
								 bpmz.Y=buffer.getFloat();  
								 bpmz.I=buffer.getFloat();  
								 bpmz.Q=buffer.getFloat();
								 size_no_data = spectr_block.get_size_nodata()+ttf2_bpm_z_channel.get_size_nodata();
								 break;
							 
							 case 8:
								 ttf2_bpm_s_channel bpms = new ttf2_bpm_s_channel();
								 bpms.X=buffer.getFloat();
								 bpms.Y=buffer.getFloat();  
								 bpms.C=buffer.getFloat(); 
								 size_no_data = spectr_block.get_size_nodata()+ttf2_bpm_s_channel.get_size_nodata();
								 break;
								 
							 case 9:
							 case 10:
								 mean = buffer.getFloat();
								 // Types 9 and 10 carry one mean float and use a fixed 16-byte
								 // non-data size.
								 size_no_data = 16;
								 break;
								 
							 case 11:
								 ttf2_rf_channel bpmrf = new ttf2_rf_channel();
								 bpmrf.I=buffer.getFloat();
								 bpmrf.Q=buffer.getFloat();  
								 size_no_data = spectr_block.get_size_nodata()+ttf2_rf_channel.get_size_nodata();
								 break; 
								 
							 case 14:
							 case 15:
							 case 20:
							 case 21:
								 ttf2_ws_channel ws = new ttf2_ws_channel();
								 ws.X=buffer.getFloat();
								 ws.V=buffer.getFloat();  
								 size_no_data = spectr_block.get_size_nodata()+ttf2_ws_channel.get_size_nodata();
								 break; 
								 
							 case 16:
								 ttf2_clpintl_channel clp = new ttf2_clpintl_channel();
								 clp.PM=buffer.getFloat(); 
								 clp.e_minus1=buffer.getFloat();
								 clp.e_minus2=buffer.getFloat();
								 clp.e_minus3=buffer.getFloat();
								 size_no_data = spectr_block.get_size_nodata()+ttf2_clpintl_channel.get_size_nodata();
								 break;
								 
							 case 17:
								 ttf2_gunintl_channel gun = new ttf2_gunintl_channel();
								 gun.f1=buffer.getFloat();
								 gun.f2=buffer.getFloat();
								 gun.f3=buffer.getFloat();  
								 gun.f4=buffer.getFloat(); 
								 gun.f5=buffer.getFloat();
								 gun.f6=buffer.getFloat();
								 gun.f7=buffer.getFloat();
								 gun.f8=buffer.getFloat();
								 size_no_data = spectr_block.get_size_nodata()+ttf2_gunintl_channel.get_size_nodata();
								 break;
								 
							 case 18:
								 ttf2_mcp_channel mcp = new ttf2_mcp_channel();
								 mcp.mcp1 = buffer.getFloat();
								 mcp.mcp2 = buffer.getFloat();
								 mcp.mcp3 = buffer.getFloat();
								 mcp.mcp4 = buffer.getFloat();
								 mcp.phd1 = buffer.getFloat();
								 mcp.phd2 = buffer.getFloat();
								 mcp.mcp5 = buffer.getFloat();
								 mcp.mcp6 = buffer.getFloat();
								 size_no_data = spectr_block.get_size_nodata()+ttf2_mcp_channel.get_size_nodata();
								 break;
								 
							 case 19:
								 ttf2_phm_channel phm = new ttf2_phm_channel();
								 phm.I = buffer.getFloat();
								 phm.Q = buffer.getFloat();
								 size_no_data = spectr_block.get_size_nodata()+ttf2_phm_channel.get_size_nodata();
								 break;
							 
							 default:
								 break;
						 }
							 
							 // The count is checked against the remaining bytes once. A shortfall
							 // in a later sub-channel surfaces as BufferUnderflowException from
							 // the view read.
							 ndata = checkedLength(buffer, buffer.getInt(), 4);
								 
							 int data_len = subhead.ldata - ChannelHeader2010.size() - size_no_data;
							 
							 if (   data_len
										!= ndata *(nsubch)*4  ) {
									
									System.out.println("Spectrum data incomplete, or incorrect data length in ChannelHeader: "
											+"ldata:"+subhead.ldata+" subhead size: "+ChannelHeader2010.size()
											+" ndata: "+ndata
											+" nsubch:"+nsubch);
										}
							 
							 
							 for (int i = 0; i < nsubch ; i++) {
							 
							 float [] spa = new float [ndata];
							 
							 buffer.asFloatBuffer().get(spa);
							 buffer.position(buffer.position()+spa.length*4);
							 
							 if (spa.length != 0){

								 sp.d_spect_array = spa;
									
								
								// The time argument is the record time, and time_low divided by
								// 1000 is passed cast to short; for example, 250000 gives 250.
								if(data.set_ts_spect_no_copy(sp.tm, (short)(evh.time_low/1000),(short)sp.status,sp,i) == 0)
									System.out.println("daq_data_to_cache() problem with set_ts_spect()");
							 }
							 else {
								 sp.d_spect_array = spa;
								if(data.set_ts_spect_no_copy(sp.tm, (short)(evh.time_low/1000),(short)sp.status,sp,i) == 0)
									System.out.println("daq_data_to_cache() problem with set_ts_spect()");
							 }

						 }
							// attach data
							 entry.data.data = data;
							 // This break leaves the structure switch, so non-ROI types never
							 // reach the ROI code below.
							 break;
							 }
							 
							 // ROI spectra
							 dSPECTRUM sp = new dSPECTRUM();
							 String comment= new String();
							 comment=subhead.chname;
							 sp.comment=comment.getBytes();
							 sp.tm=new time_t(rec.time.timeup); 
							 sp.status=(int)(rec.event_number&0x00000000FFFFFFFF);
							 // ROI parameters: eight ints, an angle float, two ints and eight
							 // floats, read in this fixed order before the statistics.
							 ttf2_image_roi_param roi_param=new ttf2_image_roi_param();	
							 roi_param.w=buffer.getInt(); 	
							 roi_param.h=buffer.getInt();
							 roi_param.bpp=buffer.getInt();
							 roi_param.flag=buffer.getInt(); 
							 roi_param.x0=buffer.getInt();
							 roi_param.y0=buffer.getInt(); 
							 roi_param.hs=buffer.getInt();  
							 roi_param.vs=buffer.getInt();
							 roi_param.angle=buffer.getFloat();
							 roi_param.cw=buffer.getInt();
							 roi_param.cs=buffer.getInt();

							  // fill 8 values for parameters
								 for (int i=0; i<8; i++){
									 roi_param.prm[i]=buffer.getFloat(); 
								 }

								 // Single ROI: one 80-byte statistics block (four floats, two
								 // groups of an int and three floats, eight floats), then start,
								 // increment, a checked count and that many floats.
								 if (dtype == 24)
								 {
									ttf2_image_roi1 roi1=new ttf2_image_roi1(); 
									roi1.stat.stat1.mean=buffer.getFloat();
									roi1.stat.stat1.max=buffer.getFloat();
									roi1.stat.stat1.cofm=buffer.getFloat();
									roi1.stat.stat1.sig=buffer.getFloat();
									roi1.stat.stat1.pv.i1_data=buffer.getInt();
									roi1.stat.stat1.pv.f1_data=buffer.getFloat();
									roi1.stat.stat1.pv.f2_data=buffer.getFloat();
									roi1.stat.stat1.pv.f3_data=buffer.getFloat();
									roi1.stat.stat1.ps.i1_data=buffer.getInt();
									roi1.stat.stat1.ps.f1_data=buffer.getFloat();
									roi1.stat.stat1.ps.f2_data=buffer.getFloat();
									roi1.stat.stat1.ps.f3_data=buffer.getFloat();
									
									for (int i=0; i<8; i++)
									 {
										 roi1.stat.stat1.prm[i]=buffer.getFloat();
									 }
									 
									 roi1.stat.start1=buffer.getFloat();
									 roi1.stat.inc1=buffer.getFloat(); 
									 roi1.stat.ndata1=checkedLength(buffer, buffer.getInt(), 4);
									 // init_data is called after ndata1 is set and before data1 is
									 // filled, so the count must be read first.
									 roi1.stat.init_data();
									 
									 for (int i=0; i<roi1.stat.ndata1; i++)
									 {
										 roi1.stat.data1[i]=buffer.getFloat();
									 }
									 sp.s_start=roi1.stat.start1;
									 sp.s_inc=roi1.stat.inc1;
									 sp.d_spect_array=roi1.stat.data1;
									
									// Stores the ROI spectrum at index 0; the shared sp object is
									// changed again only after this call returns.
									if(data.set_ts_spect(sp.tm, (short)(evh.time_low/1000),(short)sp.status,sp,0) == 0)
										System.out.println("daq_data_to_cache() problem with set_ts_spect()");
									 
								 }
								 else if (dtype == 25)
								 {	 
										// Two ROIs: two statistics blocks, then both
										// start/increment/count triples, and only then both float
										// runs, in that order.
										ttf2_image_roi2 roi2=new ttf2_image_roi2(); 
										roi2.stat.stat1.mean=buffer.getFloat();
										roi2.stat.stat1.max=buffer.getFloat();
										roi2.stat.stat1.cofm=buffer.getFloat();
										roi2.stat.stat1.sig=buffer.getFloat();
										roi2.stat.stat1.pv.i1_data=buffer.getInt();
										roi2.stat.stat1.pv.f1_data=buffer.getFloat();
										roi2.stat.stat1.pv.f2_data=buffer.getFloat();
										roi2.stat.stat1.pv.f3_data=buffer.getFloat();
										roi2.stat.stat1.ps.i1_data=buffer.getInt();
										roi2.stat.stat1.ps.f1_data=buffer.getFloat();
										roi2.stat.stat1.ps.f2_data=buffer.getFloat();
										roi2.stat.stat1.ps.f3_data=buffer.getFloat();
										
										for (int i=0; i<8; i++)
										 {
											 roi2.stat.stat1.prm[i]=buffer.getFloat();
										 }
										
										// stat2
										roi2.stat.stat2.mean=buffer.getFloat();
										roi2.stat.stat2.max=buffer.getFloat();
										roi2.stat.stat2.cofm=buffer.getFloat();
										roi2.stat.stat2.sig=buffer.getFloat();
										roi2.stat.stat2.pv.i1_data=buffer.getInt();
										roi2.stat.stat2.pv.f1_data=buffer.getFloat();
										roi2.stat.stat2.pv.f2_data=buffer.getFloat();
										roi2.stat.stat2.pv.f3_data=buffer.getFloat();
										roi2.stat.stat2.ps.i1_data=buffer.getInt();
										roi2.stat.stat2.ps.f1_data=buffer.getFloat();
										roi2.stat.stat2.ps.f2_data=buffer.getFloat();
										roi2.stat.stat2.ps.f3_data=buffer.getFloat();
										
										for (int i=0; i<8; i++)
										 {
											 roi2.stat.stat2.prm[i]=buffer.getFloat();
										 }										 
										
										 roi2.stat.start1=buffer.getFloat();
										 roi2.stat.inc1=buffer.getFloat(); 
										 roi2.stat.ndata1=checkedLength(buffer, buffer.getInt(), 4);
										 roi2.stat.init_data(0);
										 
										 roi2.stat.start2=buffer.getFloat();
										 roi2.stat.inc2=buffer.getFloat(); 
										 roi2.stat.ndata2=checkedLength(buffer, buffer.getInt(), 4);
										 roi2.stat.init_data(1);
										 
										 for (int i=0; i<roi2.stat.ndata1; i++)
										 {
											 roi2.stat.data1[i]=buffer.getFloat();
										 } 
										 
										 for (int i=0; i<roi2.stat.ndata2; i++)
										 {
											 roi2.stat.data2[i]=buffer.getFloat();
										 } 
										
										 // 1-st spectum
										 sp.s_start=roi2.stat.start1;
										 sp.s_inc=roi2.stat.inc1;
										 sp.d_spect_array=roi2.stat.data1;
										 
										
										if(data.set_ts_spect(sp.tm, (short)(evh.time_low/1000),(short)sp.status,sp,0) == 0)
											System.out.println("daq_data_to_cache() problem with set_ts_spect()");
										 
										 // 2-nd spectum
										 sp.s_start=roi2.stat.start2;
										 sp.s_inc=roi2.stat.inc2;
										 sp.d_spect_array=roi2.stat.data2;
										 // Stored at index 1 after sp has been refilled with the
										 // second ROI's start, increment and data.
										 if (data.set_ts_spect(sp.tm, (short)(evh.time_low/1000),(short)sp.status,sp,1) == 0)
												System.out.println("daq_data_to_cache() problem with set_ts_spect()");
												
								 }
								 else
								 {
									 // Type 26 logs, removes the entry and leaves the structure
									 // switch.
									 if (dtype == 26)
									 {
										System.out.println("SOMETHING WEIRED with ROIS") ;
										RemEntry(rec, entry); // remove entry
										break;
									 }
										// Three-ROI layout: three statistics blocks, three
										// start/increment/count triples, then three float runs
										// stored at indices 0 to 2.
										ttf2_image_roi3 roi3=new ttf2_image_roi3(); 
										
										roi3.stat.stat1.mean=buffer.getFloat();
										roi3.stat.stat1.max=buffer.getFloat();
										roi3.stat.stat1.cofm=buffer.getFloat();
										roi3.stat.stat1.sig=buffer.getFloat();
										roi3.stat.stat1.pv.i1_data=buffer.getInt();
										roi3.stat.stat1.pv.f1_data=buffer.getFloat();
										roi3.stat.stat1.pv.f2_data=buffer.getFloat();
										roi3.stat.stat1.pv.f3_data=buffer.getFloat();
										roi3.stat.stat1.ps.i1_data=buffer.getInt();
										roi3.stat.stat1.ps.f1_data=buffer.getFloat();
										roi3.stat.stat1.ps.f2_data=buffer.getFloat();
										roi3.stat.stat1.ps.f3_data=buffer.getFloat();
										
										for (int i=0; i<8; i++)
										 {
											 roi3.stat.stat1.prm[i]=buffer.getFloat();
										 }
										
										// stat2
										roi3.stat.stat2.mean=buffer.getFloat();
										roi3.stat.stat2.max=buffer.getFloat();
										roi3.stat.stat2.cofm=buffer.getFloat();
										roi3.stat.stat2.sig=buffer.getFloat();
										roi3.stat.stat2.pv.i1_data=buffer.getInt();
										roi3.stat.stat2.pv.f1_data=buffer.getFloat();
										roi3.stat.stat2.pv.f2_data=buffer.getFloat();
										roi3.stat.stat2.pv.f3_data=buffer.getFloat();
										roi3.stat.stat2.ps.i1_data=buffer.getInt();
										roi3.stat.stat2.ps.f1_data=buffer.getFloat();
										roi3.stat.stat2.ps.f2_data=buffer.getFloat();
										roi3.stat.stat2.ps.f3_data=buffer.getFloat();
										
										for (int i=0; i<8; i++)
										 {
											 roi3.stat.stat2.prm[i]=buffer.getFloat();
										 }
										
										// stat3
										roi3.stat.stat3.mean=buffer.getFloat();
										roi3.stat.stat3.max=buffer.getFloat();
										roi3.stat.stat3.cofm=buffer.getFloat();
										roi3.stat.stat3.sig=buffer.getFloat();
										roi3.stat.stat3.pv.i1_data=buffer.getInt();
										roi3.stat.stat3.pv.f1_data=buffer.getFloat();
										roi3.stat.stat3.pv.f2_data=buffer.getFloat();
										roi3.stat.stat3.pv.f3_data=buffer.getFloat();
										roi3.stat.stat3.ps.i1_data=buffer.getInt();
										roi3.stat.stat3.ps.f1_data=buffer.getFloat();
										roi3.stat.stat3.ps.f2_data=buffer.getFloat();
										roi3.stat.stat3.ps.f3_data=buffer.getFloat();
										
										for (int i=0; i<8; i++)
										 {
											 roi3.stat.stat3.prm[i]=buffer.getFloat();
										 }
										 
										 //first spectum data
										 roi3.stat.start1=buffer.getFloat();
										 roi3.stat.inc1=buffer.getFloat(); 
										 roi3.stat.ndata1=checkedLength(buffer, buffer.getInt(), 4);
										 roi3.stat.init_data(0);
										 
										// second spectum data
										 roi3.stat.start2=buffer.getFloat();
										 roi3.stat.inc2=buffer.getFloat(); 
										 roi3.stat.ndata2=checkedLength(buffer, buffer.getInt(), 4);
										 roi3.stat.init_data(1);
										 
										//third spectum data
										 roi3.stat.start3=buffer.getFloat();
										 roi3.stat.inc3=buffer.getFloat(); 
										 roi3.stat.ndata3=checkedLength(buffer, buffer.getInt(), 4);
										 roi3.stat.init_data(2);
										 
										 //set spectum data
										 
										 for (int i=0; i<roi3.stat.ndata1; i++)
										 {
											 roi3.stat.data1[i]=buffer.getFloat();
										 } 
										 
										 for (int i=0; i<roi3.stat.ndata2; i++)
										 {
											 roi3.stat.data2[i]=buffer.getFloat();
										 }
										 
										 for (int i=0; i<roi3.stat.ndata3; i++)
										 {
											 roi3.stat.data3[i]=buffer.getFloat();
										 }
										
										 // 1-st spectum
										 sp.s_start=roi3.stat.start1;
										 sp.s_inc=roi3.stat.inc1;
										 sp.d_spect_array=roi3.stat.data1;
										 
										 if(data.set_ts_spect(sp.tm, (short)(evh.time_low/1000),(short)sp.status,sp,0) == 0)
												System.out.println("daq_data_to_cache() problem with set_ts_spect()");
										 
										 // 2-nd spectum
										 sp.s_start=roi3.stat.start2;
										 sp.s_inc=roi3.stat.inc2;
										 sp.d_spect_array=roi3.stat.data2;
										 if (data.set_ts_spect(sp.tm, (short)(evh.time_low/1000),(short)sp.status,sp,1) == 0)
												System.out.println("daq_data_to_cache() problem with set_ts_spect()");
										 
										 // 3-rd spectum
										 sp.s_start=roi3.stat.start3;
										 sp.s_inc=roi3.stat.inc3;
										 sp.d_spect_array=roi3.stat.data3;
										 if(data.set_ts_spect(sp.tm, (short)(evh.time_low/1000),(short)sp.status,sp,2) == 0)
												System.out.println("daq_data_to_cache() problem with set_ts_spect()");
								 }
							// attach data
							 entry.data.data = data;
						 }
						 catch (BufferUnderflowException e) {  
							// Underflow in any spectrum or ROI read drops this channel's entry;
							// later channels still parse.
							System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : "+subhead.chname+"\n Reason: "+e.toString());
							RemEntry(rec, entry); // remove entry
						}
							break;
							
					// Image channel: 25 header fields whose last one, length, gives the number of
					// raw image bytes that follow.
					case 22:
						data.set_type(strtype);
					    dIMAGE valp = new dIMAGE();
						valp.hdr = new dIMH();
						byte[] ba;
						try {
							valp.hdr.width = buffer.getInt();
							valp.hdr.height = buffer.getInt();
							valp.hdr.aoi_width = buffer.getInt();
							valp.hdr.aoi_height = buffer.getInt();
							valp.hdr.x_start = buffer.getInt();
							valp.hdr.y_start = buffer.getInt();
							valp.hdr.bpp = buffer.getInt();
							valp.hdr.ebitpp = buffer.getInt();
							valp.hdr.hbin = buffer.getInt();
							valp.hdr.vbin = buffer.getInt();
							valp.hdr.source_format = buffer.getInt();
							valp.hdr.image_format = buffer.getInt();
							valp.hdr.frame = buffer.getInt();
							valp.hdr.event = buffer.getInt();
							valp.hdr.scale_x = buffer.getFloat();
							valp.hdr.scale_y = buffer.getFloat();
							valp.hdr.image_rotation = buffer.getFloat();
							valp.hdr.fspare2 = buffer.getFloat();
							valp.hdr.fspare3 = buffer.getFloat();
							valp.hdr.fspare4 = buffer.getFloat();
							valp.hdr.image_flags = buffer.getInt();
							valp.hdr.ispare2 = buffer.getInt();
							valp.hdr.ispare3 = buffer.getInt();
							valp.hdr.ispare4 = buffer.getInt();
							valp.hdr.length=buffer.getInt();
							int ln = valp.hdr.length;
							ba = new byte[checkedLength(buffer, ln, 1)];
							buffer.get(ba,0,ln);
							// data is attached inside the try, so on failure the entry is removed
							// before set_image is ever reached.
							entry.data.data = data; 
						}
						catch(Exception e)
						{
							// Any exception while reading, including a failed length check,
							// removes the entry and skips the channel.
							System.out.println("daq_data_to_cache() Failed to get image_ext parameters, skipping "+subhead.chname);
							RemEntry(rec, entry); // remove entry
							break;
						}
						valp.comment=subhead.chname.getBytes();
						// The image bytes, their length and the header go to EqData, with the
						// channel name stored as the comment.
						data.set_image(ba,valp.hdr.length,valp.hdr);
						data.set_image_comm(valp.comment);
						break;
					default:
		    			// A structure type without a branch is only logged, and the entry prepared
		    			// above stays in the record.
		    			System.out.println("Unknown struct type: "+strtype);	 
		    			break;
					}	
						}
					 else{
					// Unknown structure type: nothing is read, and the following channel is still
					// found from the next header position.
					System.out.println("daq_data_to_cache() UNKNOWN DATA STRUCTURE TYPE:"+dtype+" for  "+subhead.chname+", skipping\n");
			}
	     }
		// Ends event type 0 after all channel headers of this server block.
		break;   
		
		// Other event types parse no channels.
		default: System.out.println("Uknonwn Event Type\n");
		break;
		}
		
		// Only freshly allocated records are appended through AddRecord; reused records are
		// already in cache2024.
		if(new_rec) {
			AddRecord(rec);
		}
    }
		// 0 means every block was processed, even if some channel entries were dropped or skipped
		// along the way.
		return 0;
	}	
}
