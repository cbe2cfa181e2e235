/*
 * Turns one event's DAQ channel blocks into a cache record of EqData values, each stored under a
 * channel or property name. daq_data_to_cache takes the time and event number from an event
 * header. It gets a record either by recycling the oldest one through FindFirstRecord when IsFull
 * is true, or by allocating one that AddRecord stores once all blocks are decoded. Each block is
 * decoded according to the structure type that EventUtil derives from its data type. When
 * FindChannel already knows the name, its EqData is reused, so blocks with the same name fill the
 * same object. Optional parameters from the reader's request trim spectra, and its nicknames name
 * newly created entries.
 */
package daq;
import java.nio.BufferUnderflowException;
import java.util.Vector;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dIMAGE;
import ttf.doocs.clnt.dIMH;
import ttf.doocs.clnt.dSPECTRUM;
import ttf.doocs.clnt.time_t;

public class EqDataCache {

    /**
     * Upper bound on how many name/value pairs of a single block are stored; any pairs beyond it
     * are dropped.
     */
    static public int  TS_SPECTRUM_LENGTH = 128;
    
    /**
     * Value reported by GetDepth.
     */
    private int depth;

    /* public methods */

    public int GetDepth(){ return depth;}


    /**
     * Returns 0 on success and -3 when an allocation check fails. Returns -4 when the header
     * length is negative, there are no blocks, or a full cache yields no record to reuse. Blocks
     * with an unknown structure type, or whose fill fails, are logged and skipped without failing
     * the call. reader may be null, in which case no channel parameters or nicknames apply.
     */
    public int daq_data_to_cache (Vector<ttf2_channel_entry_long> res, int how, ttf2_daq_reader reader) {
	EventHeader evh = null;
	// The record takes its time from the first non-slow block. Only when every block is slow does
	// the first block's header serve instead.
	for (int i =0; i< res.size(); i++){
	    if( !EventUtil.is_slow_event(res.elementAt(i).sbchdata.evhd.event_type)) {
		evh = new EventHeader();
		evh.copy(res.elementAt(i).sbchdata.evhd);
		break;
	    }
	}
	if (evh == null){
	    evh = new EventHeader();
	    evh.copy(res.elementAt(0).sbchdata.evhd);
	}
	boolean new_rec = false;
	// A negative event length means the header carries no usable event, so nothing is cached.
	if( evh.event_length <0) return -4;// nothing to do

	int num_blocks = res.size();

	if( num_blocks == 0 ) {
	    System.out.println("daq_data_to_cache(): empty or incorrect  input content");
	    return -4;
	}

	//now fill the daq data structures
	EqDataCacheRecord rec = null;
	// A recycled record is already in the cache, so only its time and event number are cleared
	// here and it is not added again at the end.
	if ( IsFull()){
	    //try to get oldest record
	    rec = FindFirstRecord(how);
	    if ( rec == null) {
		System.out.println("daq_data_to_cache(): Failed to find first record in FULL cache !! ");
		return -4;
	    }
	    rec.time.set_time(0,0);
	    rec.event_number =0;
	}//if Full
	else{
	    rec = new EqDataCacheRecord();
	    if ( rec == null) {
		System.out.println("daq_data_to_cache(): Failed to allocate new record !! ");
		return -3;
	    }
	    rec.entry.clear();
	    rec.time.set_time(0,0);
	    rec.event_number=0;
	    new_rec = true;
	}
	
	// Both branches meet here, and the header's time and event number replace the zeros just set.
	rec.time.set_time(evh.time_up, evh.time_low);
	rec.event_number=evh.event_number;
	
	for( int l = 0; l< num_blocks; l++ ) {

	    ttf2_channel_entry_long  rentry = res.elementAt(l);
	    EqDataCacheEntry entry = null; 
	    ChannelHeader subhead = rentry.sbchdata.chhd;
	    String rname=subhead.chname;
	    ttf2_chan_prms chprm = null;
	    daq_channel_entry chprms = null;
	    // The first request channel whose name starts with this block's channel name wins. It
	    // supplies the spectrum trimming parameters and, when non-empty, the nickname given to a
	    // newly created entry.
	    if( reader != null && reader.get_request().daq_chans!= null){
		for( int jj=0; jj<reader.get_request().daq_chans.size();jj++){
		    chprms = reader.get_request().daq_chans.elementAt(jj);
		    if (chprms.name.startsWith(subhead.chname)){
			chprm = chprms.prms;
			String nname = reader.get_nickname(subhead.chname);
			if( nname != null && nname.length() != 0)
			    rname = nname;
			break;
		    }
		}
	    }

	    // upper 16 bits hold the device type, lower 16 bits the data type
	    int dtype = rentry.sbchdata.chhd.dtype;
	    // Example: 0x00050006 gives devtype 5 and dtype 6; when the upper half is zero, dtype is
	    // left whole and devtype equals it.
	    int devtype =(dtype & (~0xffff)) >> 16;
	    if( devtype == 0)
		devtype = dtype;
	    else
		dtype &= 0xffff;

	    // Stays null for data types 1, 36 and 37, which skip the channel-keyed lookup below; type
	    // 1 gets its entry keyed by property name in the update branch.
	    EqData data = null;

	    //we create one EqData per channel - need to be carefull !!!
	    if (!(dtype == 1 || dtype == 36 || dtype == 37)) {
		//find if this channel is already there
		entry = FindChannel(rec, subhead.chname);
		// When the channel already has an entry, its existing EqData is reused and only the type
		// fields are refreshed.
		if( entry == null ){
		    entry = new EqDataCacheEntry();
		    if( entry == null) {
			System.out.println("daq_data_to_cache() Failed to allocate entry");
			return -3;
		    }
		    entry.name = rname;
		    entry.data = new EqDataDtype();
		    if ( entry.data == null ) {
			System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype");
			return -3;
		    }
		    // This new EqData is attached to the entry only inside the switch below, which is why
		    // every case assigns entry.data.data after filling it.
		    data =  new EqData();
		    if ( data == null ) {
			System.out.println("daq_data_to_cache() Failed to allocate EqData");
			return -3;
		    }
		    data.init();
		    entry.data.dtype = dtype ;
		    entry.data.devtype = devtype ;
		    rec.entry.add(entry);
		}
		else{
		    data  = entry.data.data;
		    entry.data.dtype = dtype ;
		    entry.data.devtype = devtype ;
		}
	    }
	    EventUtil eu = new EventUtil();
	    // A result of zero or less means no known structure, and the block is skipped with a
	    // message.
	    int strtype = eu.get_data_structure_type(dtype);
	    if (strtype > 0){
		switch(strtype){
		case 16: {//name/value block
		    data.set_type(103);
		    ttf2_name_value_block nvb = new ttf2_name_value_block();
		    nvb.fill(rentry.data.elementAt(0));
		    // Each pair goes to its own index and is labelled channel:name. It carries the
		    // record's event number and upper time and the channel header's error code.
		    for( int jj = 0; jj < nvb.ndata && jj < TS_SPECTRUM_LENGTH; jj++) {
			data.set(rec.event_number, nvb.data[jj].value, subhead.error, rec.time.timeup,
				 subhead.chname + ":" + new String(nvb.data[jj].name), jj);
		    }
		    // Attaches the EqData to the entry; a newly created entry has no data until this
		    // assignment.
		    entry.data.data = data; //set this!
		    break;
		}
		case 22: {//image 
		    data.set_type(22);
		    dIMAGE valp = new dIMAGE();
		    valp.hdr = new dIMH();
		    // The type 13 header lacks most extended fields, so they get -1 or fixed defaults. A
		    // bpp of 3 selects source and image format 1, and any other bpp selects 0.
		    if( dtype==13 ){
			ttf2_image_block img = new ttf2_image_block();
			img.fill(rentry.data.elementAt(0));
			valp.hdr.width=img.fh.GET_WIDTH();
			valp.hdr.height=img.fh.GET_HEIGHT();
			valp.hdr.aoi_width=img.fh.GET_WIDTH();
			valp.hdr.aoi_height=img.fh.GET_HEIGHT();
			valp.hdr.x_start=img.fh.GET_XSTART();
			valp.hdr.y_start=img.fh.GET_YSTART();
			valp.hdr.bpp=img.fh.GET_BPP();
			valp.hdr.ebitpp=-1;
			valp.hdr.hbin=img.fh.GET_HBIN();
			valp.hdr.vbin=img.fh.GET_VBIN();
			if(valp.hdr.bpp !=3 ) {
			    valp.hdr.source_format=0;
			    valp.hdr.image_format=0;
			}
			else {
			    valp.hdr.source_format=1;
			    valp.hdr.image_format=1;
			}
			valp.hdr.frame=img.fh.frame;
			valp.hdr.event=img.fh.event_nm;
			valp.hdr.scale_x=-1.0f;
			valp.hdr.scale_y=-1.0f;
			valp.hdr.image_rotation=0.0f;
			valp.hdr.fspare2=-1.0f;
			valp.hdr.fspare3=-1.0f;
			valp.hdr.fspare4=-1.0f;
			valp.hdr.image_flags=2;
			valp.hdr.ispare2=-1;
			valp.hdr.ispare3=-1;
			valp.hdr.ispare4=-1;
			valp.hdr.length=img.fh.length;
			entry.data.data = data; //set this!
			valp.comment=rname.getBytes();
			data.set_image(img.data,valp.hdr.length,valp.hdr);
			data.set_image_comm(valp.comment);
			break;
		    }
		    else{
			// Type 27 carries the extended header, which is copied field by field before the
			// pixels are stored.
			if( dtype == 27) {
			    ttf2_image_ext_block img = new ttf2_image_ext_block();
			    img.fill(rentry.data.elementAt(0));
			    valp.hdr.width=img.fh.width;
			    valp.hdr.height=img.fh.height;
			    valp.hdr.aoi_width=img.fh.aoi_width;
			    valp.hdr.aoi_height=img.fh.aoi_height;
			    valp.hdr.x_start=img.fh.x_start;
			    valp.hdr.y_start=img.fh.y_start;
			    valp.hdr.bpp=img.fh.bpp;
			    valp.hdr.ebitpp=img.fh.ebitpp;
			    valp.hdr.hbin=img.fh.hbin;
			    valp.hdr.vbin=img.fh.vbin;
			    valp.hdr.source_format=img.fh.source_format;
			    valp.hdr.image_format=img.fh.image_format;
			    valp.hdr.frame=img.fh.frame;
			    valp.hdr.event=img.fh.event;
			    valp.hdr.scale_x=img.fh.scale_x;
			    valp.hdr.scale_y=img.fh.scale_y;
			    valp.hdr.image_rotation=img.fh.image_rotation;
			    valp.hdr.fspare2=img.fh.fspare2;
			    valp.hdr.fspare3=img.fh.fspare2;
			    valp.hdr.fspare4=img.fh.fspare4;
			    valp.hdr.image_flags=img.fh.image_flags;
			    valp.hdr.ispare2=img.fh.ispare2;
			    valp.hdr.ispare3=img.fh.ispare3;
			    valp.hdr.ispare4=img.fh.ispare4;
			    valp.hdr.length=img.fh.length;
			    entry.data.data = data; //set this!
			    valp.comment=rname.getBytes();
			    data.set_image(img.data,valp.hdr.length,valp.hdr);
			    data.set_image_comm(valp.comment);
			    break;
			}
			else {
			    // Neither image layout matches, so no image is stored for this block.
			    System.out.println("Invalid IMAGE TYPE:"+dtype);
			    break;
			}
		    }

		}
		case 103: {//update / slow
		    ttf2_upd_data_block upd = null;
		    String name = null;
		    // Types 4, 5 and 1 hold an update block. Its property buffer is cleaned: characters
		    // other than letters, digits, slash, underscore and dot become spaces, and only the
		    // first word is kept. For example, "A/B.C" followed by zero padding becomes "A/B.C".
		    if( dtype == 4 || dtype == 5 ||  dtype == 1) {
			upd = new  ttf2_upd_data_block();
			upd.fill(rentry.data.elementAt(0));
			// keep only the first token of the property name
			name=new String(upd.upd_prop).replaceAll("[^a-zA-Z0-9/_.]"," ").trim();
			name = name.split(" ")[0];
		    }
		    else if( dtype == 3) {
			System.out.println("daq_data_to_cache() UNKNOWN DATA TYPE (slow):"+dtype+" for  "+subhead.chname + ", skipping\n");
			break;
		    }
		    // Slow entries are keyed by the cleaned property name rather than the channel name,
		    // and the first occurrence creates an entry with a fresh EqData.
		    entry = FindChannel(rec, name);
		    if( entry == null ){
			entry = new EqDataCacheEntry();
			if( entry == null) {
			    System.out.println("daq_data_to_cache() Failed to allocate entry for UPD\n");
			    return -3;
			}
			entry.name = name;
			entry.data = new EqDataDtype();
			if ( entry.data == null ) {
			    System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype for UPD\n");
			    return -3;
			}
			entry.data.data =  new EqData();
			if ( entry.data.data == null ) {
			    System.out.println("daq_data_to_cache() Failed to allocate EqData for UPD\n");
			    return -3;
			}
			data = entry.data.data;
			data.init();
			rec.entry.add(entry);
		    }
		    else{
			data  = entry.data.data;
		    }
		    entry.data.dtype = dtype ;
		    entry.data.devtype = devtype ;
		    // Value, status and time come from the update block itself, not from the event header,
		    // and always go to index 0.
		    data.set(rec.event_number,  upd.upd_ch_data, upd.upd_ch_status, upd.upd_ch_time.timeup, name, 0);
		    entry.data.data = data; //set this!
		    break;
		}//slow
		case 1013: {
		    data.set_type(strtype);
		    try{
			// Non-ROI spectra: each block layout below supplies start, increment, sample array and
			// per-sub-channel sample count.
			if(dtype != 24 && dtype != 25 && dtype != 26) {
			    // Number of sub-channels packed back to back in one block, with sub-channel i
			    // starting at pndata*i.
			    int nsubch = EventUtil.get_channel_number(dtype,null);
			    dSPECTRUM sp = new dSPECTRUM();
			    String comment = new String();
			    comment = subhead.chname;
			    sp.comment = comment.getBytes();
			    sp.tm = new time_t(rec.time.timeup);
			    sp.status = rec.event_number;
			    float pdata[] = null;
			    int pndata =0;
			    // Data types not listed here leave pdata null and pndata zero.
			    switch (dtype){
			    case 6 :	{//start->start
				ttf2_norm_bpm_block bpm = new ttf2_norm_bpm_block();
				bpm.fill( rentry.data.elementAt(0));
				sp.s_start = bpm.start;
				sp.s_inc = bpm.inc;
				pdata =   bpm.data;
				pndata =  bpm.ndata;
				break;
			    }
			    case 7: {//start -> start
				ttf2_norm_bpm_z_block bpmz = new ttf2_norm_bpm_z_block();
				bpmz.fill( rentry.data.elementAt(0));
				sp.s_start = bpmz.start;
				sp.s_inc = bpmz.inc;
				pdata =   bpmz.data;
				pndata =  bpmz.ndata;
				break;
			    }
			    case 8:{//start ->start
				ttf2_norm_bpm_s_block bpms = new ttf2_norm_bpm_s_block();
				bpms.fill( rentry.data.elementAt(0));
				sp.s_start = bpms.start;
				sp.s_inc = bpms.inc;
				pdata =   bpms.data;
				pndata =  bpms.ndata;
				break;
			    }
			    case 9:{//start->start
				ttf2_norm_bpm_single_block single = new ttf2_norm_bpm_single_block();
				single.fill( rentry.data.elementAt(0));
				sp.s_start = single.start;
				sp.s_inc = single.inc;
				pdata =   single.data;
				pndata =  single.ndata;
				break;
			    }
			    case 10:{//start->start
				ttf2_norm_bpm_toroid_block tor = new ttf2_norm_bpm_toroid_block();
				tor.fill( rentry.data.elementAt(0));
				sp.s_start = tor.start;
				sp.s_inc = tor.inc;
				pdata =   tor.data;
				pndata =  tor.ndata;
				break;
			    }
			    case 11:{//start->start
				ttf2_norm_rf_block rf = new ttf2_norm_rf_block();
				rf.fill( rentry.data.elementAt(0));
				sp.s_start = rf.start;
				sp.s_inc = rf.inc;
				pdata =   rf.data;
				pndata =  rf.ndata;
				break;
			    }
			    case 14:
			    case 15:
			    case 20:
			    case 21:{//start -> start
				ttf2_ws_ws_block ws = new ttf2_ws_ws_block();
				ws.fill( rentry.data.elementAt(0));
				sp.s_start = ws.start;
				sp.s_inc = ws.inc;
				pdata =   ws.data;
				pndata =  ws.ndata;
				break;
			    }
			    case 16:{//start->start
				ttf2_norm_clpintl_block cpl = new ttf2_norm_clpintl_block();
				cpl.fill( rentry.data.elementAt(0));
				sp.s_start = cpl.start;
				sp.s_inc = cpl.inc;
				pdata =   cpl.data;
				pndata =  cpl.ndata;
				break;
			    }
			    case 17:{
				ttf2_norm_gunintl_block gun = new ttf2_norm_gunintl_block();
				gun.fill( rentry.data.elementAt(0));
				sp.s_start = gun.start;
				sp.s_inc = gun.inc;
				pdata =   gun.data;
				pndata =  gun.ndata;
				break;
			    }
			    case 18:{
				ttf2_norm_mcp_block mcp = new ttf2_norm_mcp_block();
				mcp.fill( rentry.data.elementAt(0));
				sp.s_start = mcp.start;
				sp.s_inc = mcp.inc;
				pdata =   mcp.data;
				pndata =  mcp.ndata;
				break;
			    }
			    case 19:{
				ttf2_norm_phm_block phm = new ttf2_norm_phm_block();
				phm.fill( rentry.data.elementAt(0));
				sp.s_start = phm.start;
				sp.s_inc = phm.inc;
				pdata =   phm.data;
				pndata =  phm.ndata;
				break;
			    }
			    }//switch
			    
			    // Guards the spectrum path for a channel that reached here without an EqData.
			    if( data == null)
				break;
			    
			    // Without request parameters, each sub-channel's pndata samples are copied whole.
			    if( chprm == null){
				for(int i = 0; i< nsubch; i ++) {
				    float array[]=null;
				    if( pndata != 0 ){
					array = new float[pndata];
				    }
				    System.arraycopy(pdata,pndata*i,array,0,pndata);
				    sp.d_spect_array = array;
				    // Tagged with the record's upper time, the header's time_low divided by 1000
				    // and cut to short, and the event number cut to short; a zero return is only
				    // logged.
				    if(data.set_ts_spect(sp.tm,(short)(evh.time_low/1000), (short)sp.status, sp, i ) == 0)
					System.out.println("daq_data_to_cache() problem with set_ts_spect()");
				}//for
			    }
			    else {//take only some part!
				//recover from start, inc and ndim stored in chprm!!!
				int lpndata = pndata;
				// The parameters can only narrow the window. length only shortens the count, start
				// only moves past the block's own start, and inc only applies above 1.
				int lstart = (int)sp.s_start;
				int linc = 1;
				if(chprm.length > 0 && chprm.length < lpndata)
				    lpndata=chprm.length;
				if(chprm.start > 0 && chprm.start > lstart)
				    lstart=chprm.start;
				if(chprm.inc > 0 && chprm.inc > linc)
				    linc=chprm.inc;
				// With a stride, start and increment are rewritten so the stored spectrum
				// describes the thinned samples.
				if (linc > 1) {
				    //number of item limit
				    int shift = lstart - (int)sp.s_start; //shift to first item
				    // Example: pndata 100, block start 0, requested start 10, inc 3, length 50.
				    // shift is 10, and (100-10)/3 = 30 is below 50, so 30 samples
				    // pdata[100*i+10+3*m] are kept.
				    if(  (pndata - shift)/linc < lpndata )  
					lpndata = (pndata - shift)/linc;
				    for(int i = 0; i< nsubch; i ++) {
					float array[]=null;
					if( lpndata != 0 )
					    array = new float[lpndata];
					//set properly start, np, inc
					sp.s_start = lstart; //start point
					sp.s_inc *= linc; //increment to next point
					for ( int m =0; m< lpndata; m++){
					    array[m] = pdata[pndata*i+shift+m*linc];
					}
					sp.d_spect_array = array;
					//now set data in EqData
					if(data.set_ts_spect(sp.tm,(short)(evh.time_low/1000), (short)sp.status, sp, i ) == 0)
					    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
				    }//for sub-chanels
				}//inc
				else {
				    //just first lpndata items starting 'start'
				    int shift = lstart - (int)sp.s_start; //shift to first item
				    // Example: pndata 100, block start 0, requested start 10, length 50. shift is
				    // 10, and 90 is not below 50, so 50 samples from pdata[100*i+10] are copied.
				    if(  (pndata - shift) < lpndata )  
					lpndata = (pndata - shift);
				    for(int i = 0; i< nsubch; i ++) {
					float array[]=null;
					if( lpndata != 0 )
					    array = new float[lpndata];
					sp.s_start = lstart;
					System.arraycopy(pdata,pndata*i+shift,array,0,lpndata);
					sp.d_spect_array = array;
					//now set data in EqData
					if(data.set_ts_spect(sp.tm,(short)(evh.time_low/1000), (short)sp.status, sp, i ) == 0)
					    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
				    }
				}//shift
			    }//chprm!=null
			    entry.data.data = data; //set this!
			}
			else{//roi
			    dSPECTRUM sp = new dSPECTRUM();
			    String comment = new String();
			    comment = subhead.chname;
			    sp.comment = comment.getBytes();
			    sp.tm = new time_t(rec.time.timeup);
			    sp.status = rec.event_number;
			    // ROI types 24, 25 and 26 carry one, two and three projections, stored as
			    // sub-channels 0, 1 and 2 with their own start and increment.
			    if( dtype == 24) {
				ttf2_image_roi1 roi1 = new ttf2_image_roi1();
				roi1.fill( rentry.data.elementAt(0));
				sp.s_start = roi1.stat.start1;
				sp.s_inc = roi1.stat.inc1;
				sp.d_spect_array = roi1.stat.data1;
				if(data.set_ts_spect(sp.tm,(short)(evh.time_low/1000), (short)sp.status, sp, 0 ) == 0)
				    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
			    }
			    else{
				if( dtype == 25){
				    ttf2_image_roi2 roi2 = new ttf2_image_roi2();
				    roi2.fill( rentry.data.elementAt(0));
				    sp.s_start = roi2.stat.start1;
				    sp.s_inc = roi2.stat.inc1;
				    sp.d_spect_array = roi2.stat.data1;
				    if(data.set_ts_spect(sp.tm,(short)(evh.time_low/1000), (short)sp.status, sp, 0 ) == 0)
					System.out.println("daq_data_to_cache() problem with set_ts_spect()");
				    sp.s_start = roi2.stat.start2;
				    sp.s_inc = roi2.stat.inc2;
				    sp.d_spect_array = roi2.stat.data2;
				    if(data.set_ts_spect(sp.tm,(short)(evh.time_low/1000), (short)sp.status, sp, 1 ) == 0)
					System.out.println("daq_data_to_cache() problem with set_ts_spect()");
				}
				else{
				    if( dtype == 26){
					ttf2_image_roi3 roi3 = new ttf2_image_roi3();
					roi3.fill( rentry.data.elementAt(0));
					sp.s_start = roi3.stat.start1;
					sp.s_inc = roi3.stat.inc1;
					sp.d_spect_array = roi3.stat.data1;
					if(data.set_ts_spect(sp.tm,(short)(evh.time_low/1000), (short)sp.status, sp, 0 ) == 0)
					    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
					sp.s_start = roi3.stat.start2;
					sp.s_inc = roi3.stat.inc2;
					sp.d_spect_array = roi3.stat.data2;
					if(data.set_ts_spect(sp.tm,(short)(evh.time_low/1000), (short)sp.status, sp, 1 ) == 0)
					    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
					sp.s_start = roi3.stat.start3;
					sp.s_inc = roi3.stat.inc3;
					sp.d_spect_array = roi3.stat.data3;
					if(data.set_ts_spect(sp.tm,(short)(evh.time_low/1000), (short)sp.status, sp, 2 ) == 0)
					    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
				    }
				    else {
					System.out.println("SOMETHING WEIRED with ROIS");
					// No ROI layout matches, so the entry is taken out of the record instead of
					// being left without data.
					RemEntry(rec, entry);
					break;
				    }
				}
			    }
			    entry.data.data = data; //set this!
			}//roi
		    }
		    catch(BufferUnderflowException e){
			// fill throws BufferUnderflowException when a block is shorter than its layout needs.
			// The entry is removed from the record and only this channel is skipped.
			System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : "+subhead.chname + "\n Reason: "+e.toString());
			RemEntry(rec, entry);
			break;
		    }
		} //SPECT
		} //switch
	    }//if strtype found
	    else{ //UNKNOWN DATA STRUCTURE TYPE
		System.out.println("daq_data_to_cache() UNKNOWN DATA STRUCTURE TYPE:"+dtype+" for  "+subhead.chname + ", skipping\n");
	    }
	}//for
	
	// Only a freshly allocated record is added; a recycled one already sits in the cache.
	if(new_rec ) AddRecord(rec);
	// Success is reported even when some blocks were skipped, since those are only logged.
	return 0;
    }

}
