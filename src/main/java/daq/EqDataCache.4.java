/*
 * Converts one DAQ event, given as a vector of channel entries, into a cache record that carries
 * the event time and event number and holds one named entry per channel. Each entry keeps a data
 * type, a device type and an EqData value. daq_data_to_cache first picks an event header and
 * obtains a record, either reused from a full cache or newly made. For each channel block it then
 * resolves request parameters and a nickname, splits the type word, finds or creates the entry,
 * and dispatches on the structure type from EventUtil to fill scalars, name-value lists, images or
 * spectra. A failed spectrum removes only that channel's entry, other failures abort with a
 * negative code, and a new record is appended by AddRecord only after the last block, so an early
 * return leaves it out.
 */
package daq;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dGSPECTRUM;
import ttf.doocs.clnt.dIMAGE;
import ttf.doocs.clnt.dIMH;
import ttf.doocs.clnt.dSPECTRUM;
import ttf.doocs.clnt.time_t;

/**
 * Each call to daq_data_to_cache fills exactly one EqDataCacheRecord, and the layout comment below
 * sketches how that record nests entries and typed data.
 */
public class EqDataCache {

    /**
     * Upper bound on how many name-value pairs the structure type 16 branch stores per channel.
     * The field is public, static and not final, so any code can change it, and later calls use
     * the new value.
     */
    public static int TS_SPECTRUM_LENGTH = 128;

    //
    //EqDataCacheRecord	: <time> -> List<EqDataCacheEntry>
    //List<EqDataCacheEntry : <channel_name> -> <EqData_dtype>
    //EqData_dtype			: <dtype> , <devtype> , <EqData: data> 

    public int daq_data_to_cache(Vector<ttf2_channel_entry_long_2010> res ,int cacheTimeMacro,ttf2_daq_reader_2010 req_obj) {
        // Returns 0 when the record was filled. Returns -4 for empty input, a negative event
        // length, a full cache with no reusable record, or a malformed 2010-style spectrum.
        // Returns -3 on the allocation-failure branches. The header chosen here supplies the
        // record time and event number, and every spectrum call below also passes its time_low.
        EventHeader evh =null;
        // The record is stamped from the first entry whose event type is not slow, even when slow
        // channels come earlier in the vector. If every entry is slow, evh is still null after the
        // loop.
        for (int i=0; i < res.size(); i++) {
            //copy event header for first non slow event.
            if (! EventUtil.is_slow_event(res.elementAt(i).sbchdata.evhd.event_type)) {
                evh = new EventHeader();
                evh.copy(res.elementAt(i).sbchdata.evhd);
                break;
            }
        }

        // With only slow events the first entry's header is used instead. An empty vector is
        // rejected first, so elementAt(0) is never reached without an element.
        if ( evh == null ) {
            if ( res.isEmpty() ) {
                System.out.println("daq_data_to_cache(): empty or incorrect  input content" );
                return -4;
            }
            evh = new EventHeader();
            evh.copy(res.elementAt(0).sbchdata.evhd);
        }

        boolean new_rec =false;
        // A negative event length in the chosen header rejects the whole vector before any record
        // is obtained or changed.
        if (evh.event_length < 0 ) return -4;
        int num_blocks = res.size();
        // num_blocks is res.size() and is the bound for the block loop below, so zero blocks are
        // rejected with the same message and code as above.
        if ( num_blocks == 0 ) {
            System.out.println("daq_data_to_cache(): empty or incorrect  input content" );
            return -4;
        }
        EqDataCacheRecord rec =null;
        // When IsFull is true, the record that FindFirstRecord returns for cacheTimeMacro is
        // overwritten in place and no new one is allocated. new_rec stays false, so AddRecord is
        // skipped at the end. The record's entries are not cleared, so FindChannel can return its
        // old entries and their EqData objects get refilled.
        if ( IsFull() ) {
            rec = FindFirstRecord (cacheTimeMacro);
            if ( rec == null) {
                System.out.println("daq_data_to_cache(): Failed to find first record in FULL cache !! ");
                return -4;
            } else {
                rec.time.set_time(0,0);
                rec.event_number = 0;
            }
        } else {
            // A new record starts with no entries and sets new_rec, which later sends it to
            // AddRecord.
            rec = new EqDataCacheRecord();
            if ( rec == null) {
                System.out.println("daq_data_to_cache(): Failed to allocate new record !! ");
                return -3;
            } else {
                rec.entry.clear();
                rec.time.set_time(0, 0);
                rec.event_number = 0;
                new_rec =true;
            }
        }

        //fill with exsiting data
        rec.time.set_time(evh.time_up, evh.time_low);
        // The chosen header sets the record's time (time_up, time_low) and its event number. Every
        // channel below uses rec.time.timeup and rec.event_number as its own timestamp and status.
        rec.event_number = evh.event_number;

        // Each block is one channel. Its header gives the name, the combined type word and, for
        // 2010 spectra, ldata. rentry.data.elementAt(0) is the payload that the fill calls below
        // parse.
        for (int l=0; l < num_blocks; l++) {
            //take pointer to .
            ttf2_channel_entry_long_2010 rentry = res.elementAt(l);
            //get pointer to new EqDataCacheEntry
            EqDataCacheEntry entry =null;
            //get channel header
            ChannelHeader2010 subhead = rentry.sbchdata.chhd;

            //find if there are parameters in DAQ request 
            //get pointer to request data
            String rname = subhead.chname;
            // chprm receives the request's per-channel start, length and inc, which only the
            // structure type 1013 flat-spectrum branch reads. rname receives the nickname and
            // becomes the name of any entry newly created for this block.
            ttf2_chan_prms chprm =null;
            daq_channel_entry chprms =null;
            // Matching is by prefix: a request channel named "A/B/C" matches header name "A/B",
            // and the first match in request order wins. With no request object or no channel
            // list, chprm stays null and rname stays the header name. A null or empty nickname
            // also keeps the header name.
            if ( (req_obj != null ) && ( req_obj.get_request().daq_chans != null))
            {
                for (int jj=0; jj < req_obj.get_request().daq_chans.size(); jj++) {
                    chprms = req_obj.get_request().daq_chans.elementAt(jj);
                    if ( chprms.name.startsWith (subhead.chname)) {
                        //subhead.chname want to be as in cache
                        chprm = chprms.prms;
                        String nname =req_obj.get_nickname(subhead.chname);
                        if ( (nname != null ) &&(nname.length() != 0) ) {
                            //we have new nick name for the channel
                            rname = nname;
                        }
                        break;
                    }
                }
            }
            //parse data type: check if Saver device type specified

            //get data type
            int dtype = rentry.sbchdata.chhd.dtype;
            // The high 16 bits carry a device type and the low 16 bits the data type. For example,
            // 0x0003002A gives devtype 3 and dtype 0x2A (42). A plain 42 has no high part, so
            // devtype also becomes 42 and dtype stays unmodified. The shift is arithmetic, so a
            // word with bit 31 set yields a negative devtype.
            int devtype = ((int)(dtype &0xFFFF0000)) >> 16;
            if ( devtype == 0) {
                devtype = dtype;
            } else {
                dtype &=0x0000FFFF;
            }

            //get pointer to EqData
            EqData data =null;
            //
            //there are parent types that should not be converted to cache
            if ((dtype != 33) && (dtype != 36) 
                    &&(dtype != 37) ) {

                // For every type except 33, 36 and 37, the entry is looked up by the header name.
                // A found entry keeps its EqData and gets the new types. A new entry is named
                // rname, gets a freshly initialised EqData held in data, and is appended to the
                // record. That EqData reaches entry.data.data only where a branch below assigns
                // it. For 33, 36 and 37, entry and data stay null here, and the structure type 103
                // branch builds the entry instead.
                entry =  FindChannel ( rec, subhead.chname);
                if ( entry == null) {
                    entry = new EqDataCacheEntry ();
                    if ( entry == null) {
                        System.out.println("daq_data_to_cache() Failed to allocate entry");
                        return -3;
                    } else {
                        entry.name = rname;
                        entry.data = new EqDataDtype ();
                        if (entry.data == null) {
                            System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype");
                            return -3;
                        } else {
                            //create
                            data = new EqData ();
                            if ( data == null ) {
                                System.out.println("daq_data_to_cache() Failed to allocate EqData");
                                return -3;
                            } else {
                                //leave empty 
                                data.init();
                            }
                        }
                        //save the DATA TYPES and DEVICE TYPE 
                        entry.data.dtype =dtype;
                        entry.data.devtype =devtype;
                        //add the entry to the record
                        rec.entry.add( entry);
                    }	
                } else {
                    //get data element
                    data = entry.data.data;
                    //save the DATA TYPES and DEVICE TYPE 
                    entry.data.dtype =dtype;
                    entry.data.devtype =devtype;
                }
            }

            // get_data_structure_type maps the data type to a structure code. A code of zero or
            // below is only logged, and any entry created above for the block stays in the record.
            EventUtil eu = new EventUtil();
            //we can get channel data only for the channel data structures type ...
            int strtype = eu.get_data_structure_type( dtype);

            if (strtype > 0) {
                //fill hierarchy of structures depending on event type
                switch ( strtype ) {
                // Structure type 103 stores one scalar per UPD property. Each property gets its
                // own entry, separate from the channel's header name.
                case 103:
                {
                    // for files came by USER DAQ does not work ON DEMAND 
                    // or other strange DAQ events
                    ttf2_upd_data_block_2010 upd=null;
                    String name =null;

                    // For 33, 36 and 37 the payload is an UPD block whose property bytes become
                    // the entry name. Characters other than letters, digits, '/', '_' and '.'
                    // become spaces, the result is trimmed, and it is cut at the first space. For
                    // example, "AB/C.D\0\0xyz" becomes "AB/C.D".
                    if ((dtype == 36) || (dtype == 37) || (dtype == 33)
                            ) {
                        upd = new  ttf2_upd_data_block_2010();
                        upd.fill(rentry.data.elementAt(0));
                        //get proper name of the upd channel
                        name = new String( upd.upd_prop).replaceAll("[^a-zA-Z0-9/_.]", " ").trim();
                        name = name.split(" ")[0];
                    } else { 
                        // Type 35 is logged and skipped. The break leaves the whole switch, so the
                        // entry created for it above remains in the record without data stored.
                        if ( dtype == 35) {
                            System.out.println("daq_data_to_cache() UNKNOWN DATA TYPE (slow):" + dtype + " for  " + subhead.chname + ", skipping\n");
                            break;
                        }
                    }
                    //find the channel for UPD
                    //create entry for every UPD
                    entry = FindChannel (rec, name);
                    if ( entry == null) {
                        entry = new EqDataCacheEntry ();
                        if ( entry == null) {
                            System.out.println("daq_data_to_cache() Failed to allocate entry for UPD\n");
                            return -3;
                        } else {
                            entry.name = name;
                            entry.data = new EqDataDtype ();
                            if (entry.data == null) {
                                System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype for UPD\n");
                                return -3;
                            } else {
                                //create
                                entry.data.data = new EqData ();
                                if ( entry.data.data == null ) {
                                    System.out.println("daq_data_to_cache() Failed to allocate EqData for UPD\n");
                                    return -3;
                                } else {
                                    //leave empty 
                                    data = entry.data.data;
                                    data .init();
                                }
                            }

                            //add the entry to the record
                            rec.entry.add( entry);
                        }
                    } else {
                        //get data element
                        data = entry.data.data;
                    }
                    //save the DATA TYPES and DEVICE TYPE 
                    entry.data.dtype =dtype;
                    entry.data.devtype =devtype;
                    //add upd and fill the set time_stamp data
                    data.set(rec.event_number, upd.upd_ch_data, upd.upd_ch_status, upd.upd_ch_time.timeup, name, 0 );
                    entry.data.data = data;
                }
                break;
                // Relies on the data found or created by the entry lookup above, and marks that
                // EqData with type 103 before storing the pairs.
                case 16:
                    data.set_type(103);
                    ttf2_name_value_block nvb =null;
                    nvb  = new ttf2_name_value_block();
                    nvb.fill( rentry.data.elementAt(0));

                    // Pairs go to indices 0 onward, up to the smallest of ndata,
                    // TS_SPECTRUM_LENGTH and data.length. Each is named after the header name, ':'
                    // and the pair's name bytes. For example, ndata 200 with a 150-element array
                    // stores 128 pairs at the default limit, and a null array stores none.
                    for (int jj=0; (jj < nvb.ndata) && (jj < TS_SPECTRUM_LENGTH) && (nvb.data != null) && (jj < nvb.data.length); jj++) {
                        data.set(rec.event_number, nvb.data[jj].value, 
                                subhead.error, rec.time.timeup, subhead.chname +":" + new String( nvb.data[jj].name), jj );
                    }
                    entry.data.data = data;
                    break;
                // Structure type 22 builds a dIMAGE header from the block and hands pixel data,
                // length and header to the EqData.
                case 22:
                {
                    data.set_type(22);
                    dIMAGE valp = new dIMAGE();
                    valp.hdr = new dIMH();

                    // Type 13 reads a fixed-format header through getters. The area of interest is
                    // the whole frame. Fields that header lacks get defaults: -1 for scales, float
                    // and int spares and ebitpp, rotation 0, and image_flags 2.
                    if ( dtype == 13) {
                        ttf2_image_block img = new ttf2_image_block ();
                        img.fill(rentry.data.elementAt(0));
                        //fill in the image header
                        valp.hdr.width = img.fh.GET_WIDTH();
                        valp.hdr.height = img.fh.GET_HEIGHT();
                        valp.hdr.aoi_width = img.fh.GET_WIDTH();
                        valp.hdr.aoi_height = img.fh.GET_HEIGHT();
                        valp.hdr.x_start = img.fh.GET_XSTART();	
                        valp.hdr.y_start = img.fh.GET_YSTART();
                        valp.hdr.bpp = img.fh.GET_BPP();
                        valp.hdr.ebitpp = -1;
                        valp.hdr.hbin =  img.fh.GET_HBIN();
                        valp.hdr.vbin =  img.fh.GET_VBIN();
                        // A bpp of 3 sets both source and image format to 1. Any other depth sets
                        // both to 0.
                        if ( valp.hdr.bpp != 3) {
                            valp.hdr.source_format = 0;
                            valp.hdr.image_format = 0;
                        } else {
                            valp.hdr.source_format = 1;
                            valp.hdr.image_format = 1;
                        }
                        valp.hdr.frame = img.fh.frame;
                        valp.hdr.event = img.fh.event_nm;
                        //put default values to all rest attributes
                        valp.hdr.scale_x = -1.0F;
                        valp.hdr.scale_y = -1.0F;
                        valp.hdr.image_rotation = 0.0F;
                        valp.hdr.fspare2 = -1.0F;
                        valp.hdr.fspare3 = -1.0F;
                        valp.hdr.fspare4 = -1.0F;
                        valp.hdr.image_flags = 2;
                        valp.hdr.ispare2 = -1;
                        valp.hdr.ispare3 = -1;
                        valp.hdr.ispare4 = -1;
                        valp.hdr.length = img .fh.length;

                        // The entry is pointed at data before set_image runs. The later set_image
                        // and set_image_comm calls change that same object, so the order does not
                        // matter.
                        entry.data.data = data;
                        valp.comment =rname.getBytes();
                        // The pixel array is passed with the length from the block's own header.
                        // The image comment carries rname, which may be a nickname, encoded with
                        // the platform default charset.
                        data.set_image( img.data, valp.hdr.length, valp.hdr); 
                        data.set_image_comm( valp.comment);
                    } else if ( dtype == 27) {
                        ttf2_image_ext_block img = new ttf2_image_ext_block ();
                        img.fill(rentry.data.elementAt(0));

                        //fill in the image header
                        valp.hdr.width = img.fh.width;
                        valp.hdr.height = img.fh.height;
                        valp.hdr.aoi_width = img.fh.aoi_width;
                        valp.hdr.aoi_height = img.fh.aoi_height;
                        valp.hdr.x_start = img.fh.x_start;
                        valp.hdr.y_start = img.fh.y_start;
                        valp.hdr.bpp = img.fh.bpp;
                        valp.hdr.ebitpp = img.fh.ebitpp;
                        valp.hdr.hbin =  img.fh.hbin;
                        valp.hdr.vbin =  img.fh.vbin;
                        valp.hdr.source_format = img.fh.source_format;
                        valp.hdr.image_format = img.fh.image_format;
                        valp.hdr.frame = img.fh.frame;
                        valp.hdr.event = img.fh.event;
                        valp.hdr.scale_x = img.fh.scale_x;
                        valp.hdr.scale_y = img.fh.scale_y;
                        valp.hdr.image_rotation = img.fh.image_rotation;
                        valp.hdr.fspare2 = img.fh.fspare2;
                        valp.hdr.fspare3 = img.fh.fspare2;
                        valp.hdr.fspare4 = img.fh.fspare4;
                        valp.hdr.image_flags = img.fh.image_flags;
                        valp.hdr.ispare2 = img.fh.ispare2;
                        valp.hdr.ispare3 = img.fh.ispare3;
                        valp.hdr.ispare4 = img.fh.ispare4;
                        valp.hdr.length = img .fh.length;

                        entry.data.data = data;
                        valp.comment =rname.getBytes();
                        data.set_image( img.data, valp.hdr.length, valp.hdr); 
                        data.set_image_comm( valp.comment);
                    } else {
                        System.out.println("Invalid IMAGE TYPE:" + dtype);
                    }
                }
                break;
                // Structure type 1013 stores one or more sub-spectra per channel through
                // set_ts_spect, indexed by sub-channel.
                case 1013:
                    //we need to recognize which spectrum to recognize ROIs go as they are IMAGE data types
                    data.set_type(strtype);
                    try {
                        // Types 24, 25 and 26 are ROI blocks handled in the else part. Every other
                        // type holds a flat float array of nsubch consecutive spectra, each of
                        // pndata samples.
                        if ( ( dtype != 24 ) && ( dtype != 25) && ( dtype != 26) ) {
                            // nsubch comes from the type alone, not from the block, and sets how
                            // many pndata-sized slices the array must contain.
                            int nsubch = EventUtil.get_channel_number(dtype, null);
                            //select spectrum type
                            dSPECTRUM sp = new dSPECTRUM ();
                            String comment = new String ();
                            comment = subhead.chname;
                            sp.comment = comment.getBytes();
                            // Each sub-spectrum carries the channel header name, the record's
                            // seconds and the event number as status. The status is truncated to
                            // short in the set_ts_spect calls, so event 70000 arrives as 4464.
                            sp.tm = new time_t (rec.time.timeup);
                            sp.status = rec.event_number;
                            float pdata[] =null;
                            int pndata = 0;
                            // Each case parses a differently laid-out block but yields the same
                            // four values: start, increment, samples and samples per sub-channel.
                            // An unlisted type leaves pdata null and pndata 0, so with nsubch
                            // above 0 the guard below throws.
                            switch ( dtype ) {
                            case 6:
                            {
                                ttf2_norm_bpm_block bpm = new ttf2_norm_bpm_block ();
                                bpm.fill(rentry.data.elementAt(0));
                                sp.s_start = bpm.start;
                                sp.s_inc = bpm.inc;
                                pdata = bpm.data;
                                pndata = bpm.ndata;
                            }
                            break;
                            case 7:
                            {
                                ttf2_norm_bpm_z_block bpmz = new ttf2_norm_bpm_z_block ();
                                bpmz.fill(rentry.data.elementAt(0));
                                sp.s_start = bpmz.start;
                                sp.s_inc = bpmz.inc;
                                pdata = bpmz.data;
                                pndata = bpmz.ndata;
                            }
                            break;
                            case 8:
                            {
                                ttf2_norm_bpm_s_block bpms = new ttf2_norm_bpm_s_block ();
                                bpms.fill(rentry.data.elementAt(0));
                                sp.s_start = bpms.start;
                                sp.s_inc = bpms.inc;
                                pdata = bpms.data;
                                pndata = bpms.ndata;
                            }
                            break;
                            case 9:
                            {
                                ttf2_norm_bpm_single_block single = new ttf2_norm_bpm_single_block ();
                                single.fill(rentry.data.elementAt(0));
                                sp.s_start = single.start;
                                sp.s_inc = single.inc;
                                pdata = single.data;
                                pndata = single.ndata;
                            }
                            break;
                            case 10:
                            {
                                ttf2_norm_bpm_toroid_block tor = new ttf2_norm_bpm_toroid_block ();
                                tor.fill(rentry.data.elementAt(0));
                                sp.s_start = tor.start;
                                sp.s_inc = tor.inc;
                                pdata = tor.data;
                                pndata = tor.ndata;
                            }
                            break;
                            case 11:
                            {
                                ttf2_norm_rf_block rf = new ttf2_norm_rf_block ();
                                rf.fill(rentry.data.elementAt(0));
                                sp.s_start = rf.start;
                                sp.s_inc = rf.inc;
                                pdata = rf.data;
                                pndata = rf.ndata;
                            }
                            break;
                            case 14:
                            case 15:
                            case 20:
                            case 21:
                            {
                                ttf2_ws_ws_block ws = new ttf2_ws_ws_block ();
                                ws.fill(rentry.data.elementAt(0));
                                sp.s_start = ws.start;
                                sp.s_inc = ws.inc;
                                pdata = ws.data;
                                pndata = ws.ndata;
                            }
                            break;
                            case 16:
                            {
                                ttf2_norm_clpintl_block cpl = new ttf2_norm_clpintl_block ();
                                cpl.fill(rentry.data.elementAt(0));
                                sp.s_start = cpl.start;
                                sp.s_inc = cpl.inc;
                                pdata = cpl.data;
                                pndata = cpl.ndata;
                            }
                            break;
                            case 17:
                            {
                                ttf2_norm_gunintl_block gun = new ttf2_norm_gunintl_block ();
                                gun.fill(rentry.data.elementAt(0));
                                sp.s_start = gun.start;
                                sp.s_inc = gun.inc;
                                pdata = gun.data;
                                pndata = gun.ndata;
                            }
                            break;
                            case 18:
                            {
                                ttf2_norm_mcp_block mcp = new ttf2_norm_mcp_block ();
                                mcp.fill(rentry.data.elementAt(0));
                                sp.s_start = mcp.start;
                                sp.s_inc = mcp.inc;
                                pdata = mcp.data;
                                pndata = mcp.ndata;
                            }
                            break;
                            case 19:
                            {
                                ttf2_norm_phm_block phm = new ttf2_norm_phm_block ();
                                phm.fill(rentry.data.elementAt(0));
                                sp.s_start = phm.start;
                                sp.s_inc = phm.inc;
                                pdata = phm.data;
                                pndata = phm.ndata;
                            }
                            break;
                            }	
                            // The array must hold nsubch times pndata floats; for example, nsubch
                            // 4 and pndata 256 need 1024. The product is taken as long so large
                            // counts cannot wrap. Failing throws BufferUnderflowException, which
                            // the catch below turns into removal of the entry.
                            if ( ( nsubch > 0 ) && ( ( pdata == null ) || ( pndata < 0 ) || ( (long) pndata * nsubch > pdata.length ) ) ) {
                                throw new BufferUnderflowException();
                            }
                            if ( data != null) {

                                // Without request parameters, sub-spectrum i is copied whole from
                                // offset pndata*i and stored at index i. The time_low is divided
                                // by 1000 and truncated to short. A zero result from set_ts_spect
                                // is only logged, and the loop goes on.
                                if ( chprm == null) {
                                    for (int i=0; i < nsubch; i++) {
                                        float array[] =  new float [ pndata ];
                                        System.arraycopy( pdata, pndata * i,  array, 0, pndata);
                                        sp.d_spect_array = array;
                                        if ( data.set_ts_spect( sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, i) == 0 ) {
                                            System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                        }
                                    }
                                } else {
                                    //check length parameters of DAQ request
                                    int lpndata = pndata;
                                    int lstart = (int) sp.s_start;
                                    int linc =1;
                                    if ((chprm.length  > 0 ) && (chprm.length < lpndata)) {
                                        lpndata = chprm.length;
                                    }
                                    if ((chprm.start  > 0 ) && (chprm.start > lstart)) {
                                        lstart = chprm.start;
                                    }
                                    if ((chprm.inc  > 0 ) && (chprm.inc > linc)) {
                                        linc = chprm.inc;
                                    }
                                    //based on check of parameters fill spect or use advanced loop
                                    if ( linc > 1 ) {
                                        //use inc length to copy elements from data
                                        int shift = lstart - (int) sp.s_start;
                                        //increment of the source spectrum, scaled once for every sub channel
                                        float base_inc = sp.s_inc;
                                        //check lpndata length need
                                        if ( ((pndata - shift)/linc) < lpndata  ) {
                                            // Caps the length at the samples reachable with stride
                                            // linc after the shift. For example, pndata 100,
                                            // s_start 0, start 10, length 20, inc 3 give shift 10;
                                            // (100-10)/3 = 30 is not below 20, so 20 samples are
                                            // read at pndata*i+10, +13, ... +67.
                                            lpndata = (pndata - shift)/linc;
                                        }
                                        // A shift beyond pndata makes the cap negative. Clamping
                                        // it to 0 stores a null array for every sub-channel.
                                        if ( lpndata < 0 ) {
                                            lpndata = 0;
                                        }
                                        for (int i=0; i < nsubch; i++) {
                                            float array[] = null;
                                            if ( lpndata != 0 )
                                                array = new float [ lpndata ];
                                            // Start and increment are set fresh in each iteration
                                            // from lstart and base_inc. The stored increment is
                                            // the source increment times linc, and it is not
                                            // multiplied again for later sub-channels.
                                            sp.s_start = lstart;
                                            sp.s_inc = base_inc * linc;
                                            for (int m=0; m < lpndata; m++ ) {
                                                array[m] =  pdata[ pndata * i + shift + m * linc];
                                            }

                                            sp.d_spect_array = array;
                                            if ( data.set_ts_spect( sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, i) == 0 ) {
                                                System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                            }
                                        }
                                    } else {
                                        //just use start offset or length to get only part of data
                                        int shift = lstart - (int) sp.s_start;
                                        //check lpndata length need
                                        if ( (pndata - shift) < lpndata  ) {
                                            // Without a stride, only the window after the shift
                                            // remains. For example, pndata 100, s_start 0, start
                                            // 90, length 20 give shift 90; only 10 samples remain,
                                            // so lpndata becomes 10, copied from pndata*i+90.
                                            lpndata = pndata - shift;
                                        }
                                        if ( lpndata < 0 ) {
                                            lpndata = 0;
                                        }
                                        for (int i=0; i < nsubch; i++) {
                                            float array[] = null;
                                            if ( lpndata != 0 )
                                                array = new float [ lpndata];
                                            sp.s_start = lstart;
                                            if ( lpndata != 0 )
                                                System.arraycopy( pdata, pndata * i + shift,  array, 0, lpndata);
                                            sp.d_spect_array = array;
                                            if ( data.set_ts_spect( sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, i) == 0 ) {
                                                System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                            }
                                        }
                                    }
                                }
                                // The entry is pointed at data after all sub-channels have been
                                // written.
                                entry.data.data = data;
                            }
                        } else {

                            // ROI blocks carry one to three statistic spectra, each with its own
                            // start, increment and data array. Each is stored at consecutive
                            // indices with the same header name, seconds and status.
                            dSPECTRUM sp = new dSPECTRUM ();
                            String comment = new String ();
                            comment = subhead.chname;
                            sp.comment = comment.getBytes();
                            sp.tm = new time_t (rec.time.timeup);
                            sp.status = rec.event_number;
                            // Type 24 has a single ROI spectrum, stored at index 0.
                            if ( dtype ==24) {
                                //2 blocks ROI 1
                                ttf2_image_roi1 roi1 = new ttf2_image_roi1();
                                roi1.fill( rentry.data.elementAt(0));
                                //prepare data to save
                                sp.s_start = roi1.stat.start1;
                                sp.s_inc = roi1.stat.inc1;
                                sp.d_spect_array = roi1.stat.data1;
                                if ( data.set_ts_spect( sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 0) == 0 ) {
                                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                }
                            } else if  ( dtype ==25) {
                                //3 blocks ROI 2
                                ttf2_image_roi2 roi2 = new ttf2_image_roi2();
                                // Type 25 stores two spectra at indices 0 and 1. The one dSPECTRUM
                                // object is reused, with its start, increment and array
                                // overwritten between the calls.
                                roi2.fill( rentry.data.elementAt(0));
                                sp.s_start = roi2.stat.start1;
                                sp.s_inc = roi2.stat.inc1;
                                sp.d_spect_array = roi2.stat.data1;
                                if ( data.set_ts_spect( sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 0) == 0 ) {
                                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                }
                                //data part1  saved
                                sp.s_start = roi2.stat.start2;
                                sp.s_inc = roi2.stat.inc2;
                                sp.d_spect_array = roi2.stat.data2;
                                if ( data.set_ts_spect( sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 1) == 0 ) {
                                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                }
                            } else if  ( dtype ==26) {
                                // Type 26 removes this channel's entry, and the break leaves the
                                // switch, so nothing is stored for it.
                                System.out.println("SOMETHING WEIRED with ROIS");
                                RemEntry (rec, entry);
                                break;
                            } else {
                                //4 blocks ROI 3
                                ttf2_image_roi3 roi3 = new ttf2_image_roi3();
                                // Stores three spectra at indices 0, 1 and 2 from the block's
                                // start, increment and data fields 1 to 3.
                                roi3.fill( rentry.data.elementAt(0));
                                sp.s_start = roi3.stat.start1;
                                sp.s_inc = roi3.stat.inc1;
                                sp.d_spect_array = roi3.stat.data1;
                                if ( data.set_ts_spect( sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 0) == 0 ) {
                                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                }
                                //data part1  saved
                                sp.s_start = roi3.stat.start2;
                                sp.s_inc = roi3.stat.inc2;
                                sp.d_spect_array = roi3.stat.data2;
                                if ( data.set_ts_spect( sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 1) == 0 ) {
                                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                }
                                //data part2 saved
                                sp.s_start = roi3.stat.start3;
                                sp.s_inc = roi3.stat.inc3;
                                sp.d_spect_array = roi3.stat.data3;
                                if ( data.set_ts_spect( sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 2) == 0 ) {
                                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                }
                            }

                            entry.data.data = data;
                        }
                    }
                    catch (BufferUnderflowException e) {
                        // Any BufferUnderflowException thrown in the try block is logged, and this
                        // channel's entry is removed. The block loop then continues with the next
                        // channel, so one bad spectrum does not fail the whole event.
                        System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : " + subhead.chname + "\n Reason: "+ e.toString());
                        RemEntry (rec, entry);
                    } 
                    break;

                // Structure type 1015 handles 2010-style spectra, whose blocks carry a dGSPECTRUM
                // header, per-sub-channel statistics and the samples. size_no_data is the fixed
                // size of the block type without its samples.
                case 1015:
                    data.set_type(strtype);
                    try{
                        // nsubch comes from the type. Type 28 later replaces it with the channel
                        // count read from the generic block.
                        int nsubch = EventUtil.get_channel_number( dtype, null);
                        //use scalar type of spectrum
                        dGSPECTRUM gsp=null;
                        String comment = new String();
                        comment = subhead.chname;
                        ttf2_spect_statistics_2010 []statistics =null;
                        ttf2_generic_spect_2012 gen_spect=null;
                        float pdata[] =null;
                        int ndata=0; 
                        int size_no_data=0;
                        //select sepectrum type
                        switch ( dtype ) {
                        // For generic spectra only the block is parsed here. Each channel's
                        // header, samples and statistics are read in the loop further down.
                        case 28:
                            gen_spect =new ttf2_generic_spect_2012 ();
                            gen_spect.fill(rentry.data.elementAt(0));
                            nsubch = gen_spect.number_of_channels;
                            break;
                        // Each of the following cases records the same set of values: the block's
                        // fixed size, the samples per sub-channel from its header, its statistics
                        // array, its header dGSPECTRUM and its sample array. An unlisted type
                        // leaves them null or zero.
                        case 38:
                        {
                            ttf2_norm_bpm_block_2010  bpm = new ttf2_norm_bpm_block_2010 ();
                            bpm.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_bpm_block_2010.my_size_no_data;
                            ndata = bpm.header.get_data_size();
                            statistics =bpm.statistics;
                            gsp = bpm.header.gs;
                            pdata = bpm.data;
                        }
                        break;
                        case 39:
                        {
                            ttf2_norm_bpm_z_block_2010 bpmz = new ttf2_norm_bpm_z_block_2010 ();
                            bpmz.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_bpm_z_block_2010.my_size_no_data;
                            ndata = bpmz.header.get_data_size();
                            statistics = bpmz.statistics;
                            gsp = bpmz.header.gs;
                            pdata = bpmz.data;
                        }
                        break;
                        case 40:
                        {
                            ttf2_norm_bpm_s_block_2010  bpms = new ttf2_norm_bpm_s_block_2010();
                            bpms.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_bpm_s_block_2010.my_size_no_data;
                            ndata = bpms.header.get_data_size();
                            statistics = bpms.statistics;
                            gsp = bpms.header.gs;
                            pdata = bpms.data;
                        }
                        break;
                        case 41:
                        {
                            ttf2_norm_1channel_block_2010  chan1 = new ttf2_norm_1channel_block_2010 ();
                            chan1.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_1channel_block_2010.my_size_no_data;
                            ndata = chan1.header.get_data_size();
                            statistics = chan1.statistics;
                            gsp = chan1.header.gs;
                            pdata = chan1.data;
                        }
                        break;
                        case 42:
                        {
                            ttf2_norm_bpm_toroid_block_2010 tor = new ttf2_norm_bpm_toroid_block_2010 ();
                            tor.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_bpm_toroid_block_2010.my_size_no_data;
                            ndata = tor.header.get_data_size();
                            statistics = tor.statistics;
                            gsp = tor.header.gs;
                            pdata = tor.data;
                        }
                        break;
                        case 43:
                        {
                            ttf2_norm_rf_block_2010 rf = new ttf2_norm_rf_block_2010 ();
                            rf.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_rf_block_2010.my_size_no_data;
                            ndata = rf.header.get_data_size();
                            statistics = rf.statistics;
                            gsp = rf.header.gs;
                            pdata = rf.data;
                        }
                        break;
                        case 45:
                        {
                            ttf2_norm_2channel_block_2010  chan2 = new ttf2_norm_2channel_block_2010();
                            chan2.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_2channel_block_2010.my_size_no_data;
                            ndata = chan2.header.get_data_size();
                            statistics = chan2.statistics;
                            gsp = chan2.header.gs;
                            pdata = chan2.data;
                        }
                        break;
                        case 46:
                        {
                            ttf2_ws_ws_block_2010 ws = new ttf2_ws_ws_block_2010 ();
                            ws.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_ws_ws_block_2010.my_size_no_data;
                            ndata = ws.header.get_data_size();
                            statistics = ws.statistics;
                            gsp = ws.header.gs;
                            pdata = ws.data;
                        }
                        break;
                        case 47:
                        {
                            ttf2_norm_4channel_block_2010 chan4 = new ttf2_norm_4channel_block_2010();
                            chan4.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_4channel_block_2010.my_size_no_data;
                            ndata = chan4.header.get_data_size();
                            statistics = chan4.statistics;
                            gsp = chan4.header.gs;
                            pdata = chan4.data;
                        }
                        break;
                        case 48:
                        {
                            ttf2_norm_cplintl_block_2010 cpl = new ttf2_norm_cplintl_block_2010 ();
                            cpl.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_cplintl_block_2010.my_size_no_data;
                            ndata = cpl.header.get_data_size();
                            statistics = cpl.statistics;
                            gsp = cpl.header.gs;
                            pdata = cpl.data;
                        }
                        break;
                        case 49:
                        {
                            ttf2_norm_gunintl_block_2010  gunintl = new ttf2_norm_gunintl_block_2010 ();
                            gunintl.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_gunintl_block_2010.my_size_no_data;
                            ndata =  gunintl.header.get_data_size();
                            statistics =  gunintl.statistics;
                            gsp =  gunintl.header.gs;
                            pdata =  gunintl.data;
                        }
                        break;
                        case 50:
                        {
                            ttf2_norm_mcp_block_2010 mcp = new ttf2_norm_mcp_block_2010 ();
                            mcp.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_mcp_block_2010.my_size_no_data;
                            ndata = mcp.header.get_data_size();
                            statistics = mcp.statistics;
                            gsp = mcp.header.gs;
                            pdata = mcp.data;
                        }
                        break;
                        case 51:
                        {
                            ttf2_norm_phm_block_2010 phm = new ttf2_norm_phm_block_2010();
                            phm.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_phm_block_2010.my_size_no_data;
                            ndata = phm.header.get_data_size();
                            statistics = phm.statistics;
                            gsp = phm.header.gs;
                            pdata = phm.data;
                        }
                        break;
                        case 52:
                        {
                            ttf2_norm_6channel_block_2010 chan6 = new ttf2_norm_6channel_block_2010();
                            chan6.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_6channel_block_2010.my_size_no_data;
                            ndata = chan6.header.get_data_size();
                            statistics = chan6.statistics;
                            gsp = chan6.header.gs;
                            pdata = chan6.data;
                        }
                        break;
                        case 53:
                        {
                            ttf2_norm_8channel_block_2010 chan8 = new ttf2_norm_8channel_block_2010();
                            chan8.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_8channel_block_2010.my_size_no_data;
                            ndata = chan8.header.get_data_size();
                            statistics =  chan8.statistics;
                            gsp =  chan8.header.gs;
                            pdata =  chan8.data;
                        }
                        break;
                        case 60:
                        {
                            ttf2_norm_3channel_block_2010 chan3 = new ttf2_norm_3channel_block_2010();
                            chan3.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_3channel_block_2010.my_size_no_data;
                            ndata = chan3.header.get_data_size();
                            statistics = chan3.statistics;
                            gsp =  chan3.header.gs;
                            pdata = chan3.data;
                        }
                        break;
                        case 61:
                        {
                            ttf2_norm_5channel_block_2010 chan5 = new ttf2_norm_5channel_block_2010();
                            chan5.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_5channel_block_2010.my_size_no_data;
                            ndata = chan5.header.get_data_size();
                            statistics =  chan5.statistics;
                            gsp =  chan5.header.gs;
                            pdata =  chan5.data;
                        }
                        break;
                        case 62:
                        {
                            ttf2_norm_7channel_block_2010 chan7 = new ttf2_norm_7channel_block_2010();
                            chan7.fill(rentry.data.elementAt(0));
                            size_no_data = ttf2_norm_7channel_block_2010.my_size_no_data;
                            ndata =  chan7.header.get_data_size();
                            statistics = chan7.statistics;
                            gsp = chan7.header.gs;
                            pdata = chan7.data;
                        }
                        break;
                        }	

                        //fill the data here
                        // supose that every spectrum structure include dGSPECTRUM 
                        int data_len = subhead.ldata - ChannelHeader2010.size() - size_no_data;
                        // data_len is the payload size in bytes: ldata minus the channel header
                        // size and the fixed block part. It is checked against ndata*nsubch*4, 4
                        // bytes per float. For example, ldata 4200 with a 40-byte header and a
                        // 64-byte fixed part gives 4096, which matches ndata 512 with nsubch 2. A
                        // mismatch is only logged.
                        if ( dtype != 28) {

                            // The header dGSPECTRUM is stamped with the channel name, the event
                            // number as id, and the record's seconds. Its statistics (24 floats)
                            // and timing params (8 ints) are allocated once, then refilled for
                            // each sub-channel.
                            gsp.comment = comment.getBytes();
                            gsp.id = rec.event_number;
                            gsp.tm = new time_t(rec.time.timeup);
                            gsp.statistics =  new float[ 24 ];
                            gsp.timing_params =  new int[ 8 ];
                            //fill the whole array
                            if ( data_len != (ndata * nsubch * 4 ) )
                                System.out.println(" Spectrum data incomplete, or incorrect data length in ChannelHeader: ldata:" + subhead.ldata + " subhead size: "+ ChannelHeader2010.size() +" ndata: " + ndata + " nsubch:"+ nsubch);
                            // Unlike the checks that throw, any failure here returns -4 from the
                            // whole call instead of skipping the channel. A new record is then
                            // never appended, and a reused record keeps whatever entries were
                            // written so far.
                            for (int i=0; i < nsubch; i++) {
                                if ( ( pdata == null) || (pdata.length < 0)) {
                                    return -4;
                                }
                                // Sub-channel i needs (i+1)*ndata samples, its own statistics
                                // element, and at least 32 values, that is 24 statistics plus 8
                                // timing params.
                                if ( ( ndata < 0 ) || ( (long) (i + 1) * ndata > pdata.length )
                                        || ( statistics == null ) || ( i >= statistics.length )
                                        || ( statistics[i].val.length < gsp.statistics.length + gsp.timing_params.length ) ) {
                                    return -4;
                                }
                                // Sub-channel i takes samples i*ndata to (i+1)*ndata-1 into a
                                // fresh array. Values 0 to 23 become the statistics, and values 24
                                // to 31 become the timing params, truncated to int.
                                float[] spa = new float [ ndata ];
                                System.arraycopy( pdata, i * ndata,  spa, 0, ndata);
                                gsp.d_gspect_array = spa;
                                gsp.stat_mask =  statistics[i].mask;
                                assert( statistics[i].val.length >= gsp.statistics.length + gsp.timing_params.length);
                                System.arraycopy( statistics[i].val, 0, gsp.statistics, 0, gsp.statistics.length );
                                for(int tParamI=0;tParamI<gsp.timing_params.length;tParamI++) {
                                    gsp.timing_params[tParamI]=(int)statistics[i].val[tParamI+gsp.statistics.length];
                                }
                                // time_low is passed as a short without the division by 1000 used
                                // in the 1013 branch. The status comes from the block header,
                                // unlike the 1013 branch, which uses the event number.
                                if ( data.set_ts_gspect_no_copy( gsp.tm, (short)(evh.time_low), (short)gsp.status, gsp, i) == 0 ) {
                                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                }
                            }
                        } else {
                            //gsp and pdata are not set for generic spectra, take them from every channel
                            for (int i=0; i < nsubch; i++) {
                                // Each generic channel has its own dGSPECTRUM header. A channel
                                // count larger than the parsed channel list throws, which the
                                // catch below turns into removal of the entry.
                                if ( ( i < 0 ) || ( i >= gen_spect.chans.size() ) ) {
                                    throw new BufferUnderflowException();
                                }
                                gsp = gen_spect.chans.elementAt(i).header.gs; 
                                gsp.comment = comment.getBytes();
                                gsp.id = rec.event_number;
                                gsp.tm = new time_t(rec.time.timeup);
                                // Generic statistics take up to 32 floats. The timing params are
                                // allocated but not filled in this loop, so they stay zero.
                                gsp.statistics =  new float[ 32 ];
                                gsp.timing_params =  new int[ 8 ];
                                //fill the whole array
                                int ndatags=gen_spect.get_size_data(i)/4;
                                // The sample array must hold the computed count, and statistics[0]
                                // must exist and have at most 32 values. Anything else throws into
                                // the catch below.
                                if ( ( ndatags < 0 ) || ( gen_spect.chans.get(i).data == null )
                                        || ( ndatags > gen_spect.chans.get(i).data.length )
                                        || ( gen_spect.chans.get(i).statistics == null )
                                        || ( gen_spect.chans.get(i).statistics.length == 0 )
                                        || ( gen_spect.chans.get(i).statistics[0].val.length > gsp.statistics.length ) ) {
                                    throw new BufferUnderflowException();
                                }
                                float[] spa = new float [ ndatags ];
                                System.arraycopy (gen_spect.chans.get( i).data, 0, spa,0, ndatags);
                                gsp.d_gspect_array = spa;
                                gsp.stat_mask =  gen_spect.chans.get(i).statistics[0].mask;
                                // Copies all of statistics[0].val. Slots beyond its length keep
                                // Java's zero fill from the new float[32].
                                System.arraycopy( gen_spect.chans.get(i).statistics[0].val, 0, gsp.statistics, 0, gen_spect.chans.get(i).statistics[0].val.length );
                                if ( data.set_ts_gspect_no_copy( gsp.tm, (short)(evh.time_low), (short)gsp.status, gsp, i) == 0 ) {
                                    System.out.println("daq_data_to_cache() problem with set_ts_spect() (gen_spect)");
                                }
                            }					

                        }

                        entry.data.data = data;
                    }
                    catch (BufferUnderflowException e) {
                        // Same handling as the 1013 branch: a BufferUnderflowException thrown in
                        // the try block removes this channel's entry, and processing moves to the
                        // next block.
                        System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : " + subhead.chname + "\n Reason: "+ e.toString());
                        RemEntry (rec, entry);
                    } 
                    break;

                // Other structure codes store nothing, and any entry created above stays in the
                // record with its types set.
                default: 
                    break;
                } //switch CTYPE
            } else {
                //no channel data structure for this data type
                System.out.println("daq_data_to_cache() UNKNOWN DATA STRUCTURE TYPE:" + dtype +  " for  " + subhead.chname + ", skipping\n");
            }
        }


        //add new record to the end of the cache
        if ( new_rec) {
            // Only a newly made record is appended, and only after every block is done. A record
            // reused from a full cache is not appended again.
            AddRecord( rec);
        }
        //Cached saved
        return 0;
    }

    /**
     * Advances the buffer position by reading and discarding one byte per count. A count of 0 or
     * less returns 0 without touching the buffer. If fewer bytes remain, get throws
     * BufferUnderflowException and the method returns -4, with the bytes already read consumed.
     * The log messages carry the daq_data_to_cache prefix.
     */
    private int ShiftBufferPosition(ByteBuffer buffer, int bytes) {
        if ( bytes > 0 ) {
            try {
                while (bytes-- != 0) buffer.get();
            } catch (IllegalArgumentException exc) {
                System.out.println("daq_data_to_cache(): Exception occured : " + exc.toString());
                return -4;
            } catch (BufferOverflowException exc) {
                System.out.println("daq_data_to_cache(): Couldn't initialize ByteBuffer : " + exc.toString());
                return -4;
            } catch (BufferUnderflowException exc) {
                System.out.println("daq_data_to_cache(): Couldn't initialize EventHeader from byte array : " + exc.toString());
                return -4;
            } catch (IndexOutOfBoundsException exc) {
                System.out.println("daq_data_to_cache(): Couldn't initialize EventHeader from byte array : " + exc.toString());
                return -4;
            }
        }
        return 0;
    }

}
