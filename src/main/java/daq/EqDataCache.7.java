/*
 * Caches DAQ data as records that each hold a time, an event number and a list of entries. One
 * overload decodes a raw slow-data buffer into a 2010 or 2024 slow block, chosen by the header's
 * 64-bit event id flag, and stores it as one unnamed entry. The other walks a list of EqData
 * results, taking time and event number from images, user strings and spectra and wrapping each as
 * an entry. When IsFull reports true, both overloads clear and refill the record that
 * FindFirstRecord(how) or FindFirstRecord_2024(how) returns. Otherwise they fill a new record and
 * only then pass it to AddRecord. List entries of other types only feed a description list, which
 * GetDescriptions reads back.
 */
package daq;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dIMH;
import ttf.doocs.clnt.dTS_GSPECTRUM;
import ttf.doocs.clnt.dTS_SPECTRUM;
import ttf.doocs.clnt.dUSTR;
import ttf.doocs.clnt.time_t;

public class EqDataCache {
	/**
	 * Holds the pre-2024 records; when it is non-null, the list overload builds new records as
	 * EqDataCacheRecord rather than the 2024 kind.
	 */
	public Vector<EqDataCacheRecord> cache=null; //pre 2024
	/**
	 * Created on first use in the list overload and filled only while it is still null or empty,
	 * so descriptions come from the first call that meets unhandled types.
	 */
	public List<EqDataDescription> eqdatadescriptions=null; 
	
	//exit codes:
	// 0 - OK
	// -1- Nothing to do
	// -3- Failed to allocate new EqDataCacheRecord
	// -4- Invalid input data or no record to reuse
	
	public int daq_data_to_cache(ttf2_daq_slow_data_header slhd, byte[] buf, int how){
		// Set only when a fresh record is built; a reused record is already in the cache, so it is
		// not passed to AddRecord again.
		boolean new_rec=false;
		ttf2_slow_data_block_2010  slbl = new ttf2_slow_data_block_2010();
		ttf2_slow_data_block_2024 slbl2024 = new ttf2_slow_data_block_2024();
		EqDataCacheRecord rec=null;
		EqDataCacheRecord_2024 rec2024=null;
		// The header flag picks the block layout: without 64-bit event ids the buffer is read as a
		// 2010 block, otherwise as a 2024 block with its own record type.
		if (slhd.is_evid64bit() == false)
		{
			// Decoding happens before any record is touched, so a malformed buffer returns -4 and
			// leaves the cache unchanged.
			try{
				slbl.fill(buf);
			}catch(IllegalArgumentException e){
				System.out.println("daq_data_to_cache(): Exception occured : " + e.toString());
				return -4;
			}catch (BufferOverflowException e){
				System.out.println("daq_data_to_cache(): Couldn't initialize ByteBuffer : "+e.toString());
				return -4;
			}catch (BufferUnderflowException e){
				System.out.println("daq_data_to_cache(): Couldn't initialize Slow Block from byte array : "+e.toString());
				return -4;
			}catch (IndexOutOfBoundsException e){
				System.out.println("daq_data_to_cache(): Couldn't initialize Slow Block from byte array : "+e.toString());
				return -4;
			}
			// Checked before reuse so that an invalid header does not wipe the oldest record.
			if(slbl.header.is_valid()==false){
				return -4;
			}
			// When the cache is full, the record from FindFirstRecord(how) is cleared in place and
			// refilled, keeping the cache size fixed.
			if (IsFull()==true){
				//if FULL, the first record is reused
				rec = FindFirstRecord(how);
				if (rec==null){
					System.out.println("daq_data_to_cache(): Failed to find first record in FULL cache !! ");
					return -4;
				}
				//we don't deallocate entries in record, just clear vector
				rec.time.set_time(0, 0);
				rec.event_number = 0;
				rec.entry.clear();
			}else {
				rec = new EqDataCacheRecord();
				if (rec == null){
					System.out.println("daq_data_to_cache(): Failed to allocate new record !! ");
					return -3;
				}
				rec.entry.clear(); //this is empty for sure but for ...
				rec.time.set_time(0, 0);
				rec.event_number = 0;
				new_rec=true;
			}
			//fill the details...
			rec.time.set_time(EventUtil.ttf2_slow_block_first_time_s(slbl), EventUtil.ttf2_slow_block_first_time_us(slbl));
			rec.event_number = EventUtil.ttf2_slow_block_first_evid(slbl);
			EqDataCacheEntry	entry = new EqDataCacheEntry();
			if (entry == null){
				System.out.println("daq_data_to_cache() Failed to allocate entry for UPD\n");
				return -3;
			}
			// Slow-block entries carry an empty name; the whole decoded block is the entry's data.
			entry.name = new String();
			entry.data = new EqDataDtype(slbl);
			if (entry.data == null){
				System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype for UPD\n");
				return -3;
			}
			rec.entry.add(entry);
			// AddRecord runs last, so a new record only enters the cache once its time, event
			// number and entry are set.
			if (new_rec==true){
				AddRecord(rec);
			}
			return 0;
			
		}else{//TTFDAQ2024
	
			try{
				System.out.println("daq_data_to_cache(sl2024) trying to fill");
				slbl2024.fill(buf);
			}catch(IllegalArgumentException e){
				System.out.println("daq_data_to_cache(sl2024): Exception occured : " + e.toString());
				return -4;
			}catch (BufferOverflowException e){
				System.out.println("daq_data_to_cache(sl2024): Couldn't initialize ByteBuffer : "+e.toString());
				return -4;
			}catch (BufferUnderflowException e){
				System.out.println("daq_data_to_cache(sl2024): Couldn't initialize Slow Block from byte array : "+e.toString());
				return -4;
			}catch (IndexOutOfBoundsException e){
				System.out.println("daq_data_to_cache(sl2024): Couldn't initialize Slow Block from byte array : "+e.toString());
				return -4;
			}
			
			if(slbl2024.header.is_valid()==false){
				return -4;
			}
			// Same reuse-or-create flow as the 2010 branch, but with EqDataCacheRecord_2024 and
			// FindFirstRecord_2024.
			if (IsFull()==true){
				//if FULL, the first record is reused
				rec2024 = FindFirstRecord_2024(how);
				if (rec2024==null){
					System.out.println("daq_data_to_cache(2024): Failed to find first record in FULL cache !! ");
					return -4;
				}
				//we don't deallocate entries in record, just clear vector
				rec2024.time.set_time(0, 0);
				rec2024.event_number = 0;
				rec2024.entry.clear();
			}else {
				rec2024 = new EqDataCacheRecord_2024();
				
				if (rec2024 == null){
					System.out.println("daq_data_to_cache(2024): Failed to allocate new record !! ");
					return -3;
				}
				rec2024.entry.clear(); //this is empty for sure but for ...
				rec2024.time.set_time(0, 0);
				rec2024.event_number = 0;
				new_rec=true;
			}
			//fill the details...
			
			rec2024.time.set_time(EventUtil.ttf2_slow_block_first_time_s(slbl2024), EventUtil.ttf2_slow_block_first_time_us(slbl2024));
			rec2024.event_number = EventUtil.ttf2_slow_block_first_evid(slbl2024);
			EqDataCacheEntry	entry = new EqDataCacheEntry();
			if (entry == null){
				System.out.println("daq_data_to_cache(2024) Failed to allocate entry for UPD\n");
				return -3;
			}
			entry.name = new String();
			entry.data = new EqDataDtype(slbl2024);
			if (entry.data == null){
				System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype for UPD\n");
				return -3;
			}
			rec2024.entry.add(entry);
			if (new_rec==true){
				
				AddRecord(rec2024);
			}
		}
		return 0;
	}

	//get the data entries from the list of data
	public int daq_data_to_cache(List<EqData> res, ttf2_time_id_2024 id, int how){
		boolean new_rec=false;
		boolean listdone=false;
		// A null or empty list returns -1 before any record is reused, so a full cache keeps its
		// oldest record.
		if (res == null || res.size() == 0)
			return -1;
		// Evaluated once per call, so every unhandled entry in the first qualifying call adds a
		// description, and no later call adds any.
		if (eqdatadescriptions != null && eqdatadescriptions.size()!=0) 
			listdone=true;
		EqDataCacheRecord rec=null;
		EqDataCacheRecord_2024 rec2024=null;
		// Both finders are asked; a record from FindFirstRecord wins, and the 2024 record is used
		// only when that returns null.
		if (IsFull()== true){
			rec = FindFirstRecord(how);
			rec2024 = FindFirstRecord_2024(how);
			if (rec == null && rec2024==null){
				System.out.println("daq_data_to_cache(): Failed to find first record in FULL cache !! ");
				return -4;
			}
			if (rec!=null){ //if it is not null then it should be old 
				//we don't deallocate entries in record, just clear vector
				rec.time.set_time(0, 0);
				rec.event_number = 0;
				rec.entry.clear();
			}else {
				rec2024.time.set_time(0, 0);
				rec2024.event_number = 0;
				rec2024.entry.clear();
			}
		}else if ((cache!=null)){
			rec = new EqDataCacheRecord();
			
			if (rec == null){
				System.out.println("daq_data_to_cache(): Failed to allocate new record !! ");
				return -3;
			}
			rec.entry.clear(); //this is empty for sure but for ...
			rec.time.set_time(0, 0);
			rec.event_number = 0;
			new_rec=true;
		}
		else {
			rec2024 = new EqDataCacheRecord_2024();
			if (rec2024 == null){
				System.out.println("daq_data_to_cache(): Failed to allocate new record !! ");
				return -3;
			}
			rec2024.entry.clear(); //this is empty for sure but for ...
			rec2024.time.set_time(0, 0);
			rec2024.event_number = 0;
			new_rec=true;
			
		}
		
		
		// With an id, the record takes its time and event number from the id and the list is not
		// walked, so no entries are added to it.
		if (id!= null){
			if (rec!=null){
				rec.time.set_time(id.time.timeup,id.time.timelow);
				// The cast keeps only the low 32 bits for the pre-2024 record, while the 2024
				// record takes the id's event number unchanged.
				rec.event_number = (int)id.event_number;
			}else {
				rec2024.time.set_time(id.time.timeup, id.time.timelow);
				rec2024.event_number = id.event_number;
			}

		} else {

			for(int i = 0; i<res.size();i++)
			{	
				EqDataCacheEntry	entry = new EqDataCacheEntry();
				if (entry == null){
					System.out.println("daq_data_to_cache() Failed to allocate entry for UPD\n");
					return -3;
				}
				EqData ent = res.get(i);
				switch (ent.type()){
				case 22: //image
				{
					dIMH imgh;
					// One-element arrays act as out-parameters that get_timestamp fills.
					time_t [] sec = new time_t[1];
					sec[0]=new time_t();
					time_t [] usec = new time_t[1];
					usec[0] = new time_t();
					int [] stat = new int[1];
					byte [] comm;
					imgh = ent.get_image_header();
					// The header's event number is taken only if the record has none yet (zero or
					// negative).
					if (imgh!=null && imgh.event !=  0){
						if (rec !=null && rec.event_number <= 0){
							rec.event_number = imgh.event;
							
						}
						if (rec2024 !=null && rec2024.event_number <= 0){
							rec2024.event_number = imgh.event;
						}
					}
					ent.get_timestamp(sec, usec, stat);
					// A non-zero status from get_timestamp overrides any event number set so far,
					// including one from the image header.
					if (stat[0]!=0){
						if (rec!=null)
							rec.event_number = stat[0];
						else  
							rec2024.event_number = stat[0];
					}
					if (sec[0].value != 0){
						if (rec!=null)
							rec.time.timeup = sec[0].value;
						else
							rec2024.time.timeup= sec[0].value;
					}
					if (usec[0].value != 0){
						if (rec!=null)
							rec.time.timelow = usec[0].value;
						else
							rec2024.time.timelow = usec[0].value;
					}
					// All 80 bytes are decoded with the platform default charset, so any unused
					// bytes also end up in the name.
					comm = new byte[80]; //fixed-size image comment buffer
					ent.get_image_comm(comm, comm.length);
					entry.name= new String(comm);
					entry.data = new EqDataDtype(ent, EventUtil.get_default_data_type(ent), 0);
					
					if(rec!=null)rec.entry.add(entry);
					else rec2024.entry.add(entry);
					break;
				}
				case 16:
				case 103: //user strings
				{
					// Event number and seconds are filled from the first user string only while
					// they are still zero, so values from earlier entries win.
					dUSTR ustr = ent.get_ustr(0);
					if (ustr != null){
						if (rec!=null){
							
							if (rec.event_number==0)
								rec.event_number = ustr.i1_data;
							if (rec.time.timeup==0)
								rec.time.timeup = ustr.tm.value;
						}else {
							
							if (rec2024.event_number==0)
								rec2024.event_number = ustr.i1_data;
							if (rec2024.time.timeup==0)
								rec2024.time.timeup = ustr.tm.value;
						}
					}
					
					entry.name = new String(ustr.str_data);
					
					entry.data = new EqDataDtype(ent, EventUtil.get_default_data_type(ent), 0);
					
					if(rec!=null)
						rec.entry.add(entry);
					else 
						rec2024.entry.add(entry);
					break;
				}
				case 1015: //time stamped generic spectrum
				{
					dTS_GSPECTRUM gts = ent.get_ts_gspectrum(0);
					if (gts != null) //should work even if empty
					{
						//try and fill TIME and ID, if non 0
						if(gts.val.id!=0){
							if (rec !=null && rec.event_number<=0)
								rec.event_number = gts.val.id;
							if (rec2024 !=null && rec2024.event_number<=0)
								rec2024.event_number = gts.val.id;
						}
						if (gts.hdr.tsec!=0){
							if (rec !=null) 
							{
								rec.time.timeup= gts.hdr.tsec; 
							}else 
							{
								rec2024.time.timeup= gts.hdr.tsec; 
							}
						}
						if (gts.hdr.tmsec!=0){
							if (rec!=null)
								rec.time.timelow = gts.hdr.tmsec*1000;
							else
								rec2024.time.timelow = gts.hdr.tmsec*1000;
						}
						entry.name = new String (gts.val.comment);
						entry.data = new EqDataDtype(ent, EventUtil.get_default_data_type(ent), 0);
						if(rec!=null)rec.entry.add(entry);
						else rec2024.entry.add(entry);
					}
					break;
				}
				
				case 1013: //time stamped spectrum
				{
					dTS_SPECTRUM tss = ent.get_ts_spectrum(0);
					if (tss != null)//should work even if empty
					{
						//try and fill TIME and ID, if non 0
						if (rec!=null)
						{
							// Unlike the generic spectrum, any non-zero status, tsec or tmsec
							// overwrites the record, so the last such entry in the list sets the
							// final values.
							if (tss.sp.status !=0) rec.event_number = tss.sp.status;
							if (tss.tsec!=0) rec.time.timeup= tss.tsec;
							if (tss.tmsec!=0)rec.time.timelow=tss.tmsec*1000;
						}else 
						{
							if (tss.sp.status !=0) rec2024.event_number = tss.sp.status;
							if (tss.tsec!=0) rec2024.time.timeup= tss.tsec;
							if (tss.tmsec!=0) rec2024.time.timelow= tss.tmsec*1000;
						}
						entry.name = new String (tss.sp.comment);
						entry.data = new EqDataDtype(ent, EventUtil.get_default_data_type(ent), 0);
						if(rec!=null)rec.entry.add(entry);
						else rec2024.entry.add(entry);
					}
					
			       break;
			    }
				//TODO: all other types
				default:
					//take only description for now
					if (listdone == false && ent.get_keys() != null){
						if (eqdatadescriptions == null){
							eqdatadescriptions = new ArrayList<EqDataDescription>();
						}
						eqdatadescriptions.add(new EqDataDescription(ent));
					}
				}
				
			}
		}
		// Only one of rec and rec2024 is non-null on this path, so exactly one new record is
		// added.
		if (new_rec==true){
			if(rec!=null)AddRecord(rec);
			if(rec2024!=null)AddRecord(rec2024);
		}
		return 0;
	}
	
/**
 * Returns the field itself, which is null until a description has been collected.
 */
public List<EqDataDescription> GetDescriptions(){
	return eqdatadescriptions;
}


}
