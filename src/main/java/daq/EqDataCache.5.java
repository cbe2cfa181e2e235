/*
 * Decodes one binary DAQ event into a cache of records, with one record per server block; each
 * record holds named channel entries with decoded EqData values. The caller passes the raw bytes
 * and may also pass an EventHeader it has already decoded. The bytes are copied into a big-endian
 * ByteBuffer, and a single read position walks through the event header, each server block header,
 * and each channel header with its payload. A full cache hands back an existing record to
 * overwrite; otherwise a new record is built and appended after its block is parsed. Channel
 * payloads are dispatched first on the event type, then on the structure type that EventUtil
 * derives from the channel's data type. Every count read from the stream passes through
 * checkedLength, so an oversized count becomes a BufferUnderflowException before anything is
 * allocated.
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

/*
 *  class that holds all data block received
 */
public class EqDataCache
{
  /**
   * Upper bound on the number of name/value pairs taken from one named-values block (structure
   * type 16). It is public and static but not final, so changing it at run time changes how many
   * pairs later calls keep. With 128, a block that announces 200 pairs yields only its first 128,
   * and the rest of that block is not read.
   */
  public static int TS_SPECTRUM_LENGTH = 128;

  /**
   * Records held by this cache. It starts null and must be assigned before daq_data_to_cache is
   * called; otherwise that method returns -7 without reading the input.
   */
  public Vector<EqDataCacheRecord> cache = null;

  // read byte array (binary daq_data_t structure) and store the content in human readable form
  public int daq_data_to_cache( EventHeader evhd, byte[] buf, int how )
  {
    // Scratch arrays shared by the payload cases below. Each case overwrites them before use, so
    // nothing in them carries over from one channel to the next.
    int[] dlens = null;
    byte[] bdata = null;
    ByteBuffer bbf = null;

    if( cache == null ) {
      return -7;
    }

    // A supplied header is used as is, but buf must still begin with the header bytes, because the
    // else branch below skips exactly EventHeader.size() bytes.
    EventHeader evh = ( evhd != null ) ? evhd : new EventHeader();

    // Both header branches consume exactly this many bytes, so the first server block header
    // always starts at this offset in buf.
    int evh_size = EventHeader.size();
    // Becomes true the first time this call creates a record and is never reset for later blocks
    // of the same event.
    boolean new_rec = false;

    ByteBuffer buffer;
    try
    {
      // The copy has the default big-endian byte order, so every multi-byte read below is
      // big-endian: the bytes 00 00 01 00 read by getInt give 256. Position changes on this copy
      // never affect the caller's array.
      buffer = ByteBuffer.allocate(buf.length);
      if( buffer == null ) {
        return -4;
      }
      buffer.put(buf);
      // put leaves the position at the end of the copied bytes, so the rewind is required before
      // the header can be read from offset 0.
      buffer.rewind();

      if( evhd == null ) // source buffer is a byte array
      {
        byte[] bevh = new byte[evh_size];
        // A buf shorter than the header throws BufferUnderflowException here, which the catch
        // below turns into -4.
        buffer.get(bevh, 0, evh_size); // obtain evh_header from the complete data buffer
        evh.fill(bevh);
      }
      else
      {
        // position throws IllegalArgumentException when buf is shorter than the header size; the
        // first catch turns that into -4.
        buffer.position(evh_size); // header already given, skip it
      }
    }
    catch( IllegalArgumentException iaex )
    {
      // Every failure while copying buf or reading the event header ends the call with -4 before
      // any record is obtained or changed.
      System.out.println("daq_data_to_cache(): Exception occured : " + iaex.toString());
      return -4;
    }
    catch( BufferOverflowException boe )
    {
      System.out.println("daq_data_to_cache(): Couldn't initialize ByteBuffer : " + boe.toString());
      return -4;
    }
    catch( BufferUnderflowException e )
    {
      System.out.println("daq_data_to_cache(): Couldn't initialize EventHeader from byte array : " + e.toString());
      return -4;
    }
    catch( IndexOutOfBoundsException ie )
    {
      System.out.println("daq_data_to_cache(): Couldn't initialize EventHeader from byte array : " + ie.toString());
      return -4;
    }

    // A negative event length rejects the whole event. The length is not otherwise compared with
    // buf.length.
    if( evh.event_length < 0 ) {
      return -4;
    }

    // Zero server blocks is rejected with -4. A negative count makes the loop run zero times, and
    // the call then returns 0.
    int num_blocks = evh.num_svr_block;
    if( num_blocks == 0 ) {
      System.out.println("daq_data_to_cache(): empty or incorrect event byte array content");
      return -4;
    }

    // Each pass turns one server block into one record: obtain a record, stamp it with the event
    // time and number, read the block header, then parse the block's channels.
    for( int l=0; l<num_blocks; l++ ) // DAQ MAIN LOOP EVENT >> cycle
    {
      EqDataCacheRecord rec = null;
      // When full, the record to reuse is chosen by FindFirstRecord using the how argument. Its
      // entry list is not cleared, so a channel with the same name found later overwrites that
      // entry and its EqData in place. Entries for channels absent from this event are left as
      // they were.
      if( IsFull() )
      {
        rec = FindFirstRecord(how);
        if( rec == null )
        {
          System.out.println("daq_data_to_cache(): Failed to find first record in FULL cache !! ");
          return -4;
        }
        rec.time.set_time(0,0);
        rec.event_number = 0;
      }
      else // instance of EqDataCacheRecord gets created here, not on the Vector<EqDataCacheRecord>
      {
        // A fresh record is not in cache yet. AddRecord appends it only after all its channels are
        // parsed, so an early return inside the loop leaves it out of the cache.
        rec = new EqDataCacheRecord();
        if( rec == null )
        {
          System.out.println("daq_data_to_cache(): Failed to allocate new record !! ");
          return -3;
        }
        rec.entry.clear();
        rec.time.set_time(0,0);
        rec.event_number = 0;
        new_rec = true;
      }

      // Every record built from this event gets the event header's time and event number,
      // replacing the zeros set just above.
      rec.time.set_time(evh.time_up, evh.time_low);
      rec.event_number = evh.event_number;

      // The server block header supplies nchan, the channel count for the loop below. A true
      // result from fill only prints a message; parsing continues with whatever fill stored.
      SBHeader_2010 sbh = new SBHeader_2010();
      byte b[] = new byte[SBHeader_2010.size()];
      try
      {
        // For the first block the read starts just past the event header. For later blocks it
        // starts wherever the previous block's last channel left the position, not at that
        // channel's computed end.
        buffer.get(b, 0, SBHeader_2010.size());
        if( sbh.fill(b) ) // fill dest sbh_header
        {
          System.out.println("Problem with filling server block header");
        }
      }
      catch( BufferUnderflowException e )
      {
        System.out.println("daq_data_to_cache(): Couldn't initialize SBHeader from byte array : " + e.toString());
        return -4;
      }
      catch( IndexOutOfBoundsException ie )
      {
        System.out.println("daq_data_to_cache(): Couldn't initialize SBHeader from byte array : " + ie.toString());
        return -4;
      }

      // One ChannelHeader2010 and one byte array serve every channel in the block; clear resets
      // the header before each fill.
      ChannelHeader2010 subhead = new ChannelHeader2010();
      b = new byte[ChannelHeader2010.size()];
      EqDataCacheEntry entry = null;
      // Only event type 0 has a parser. Any other type prints a message and parses no channels,
      // and the record is still appended if new_rec is set.
      switch( evh.event_type ) // determining parsing algorithm for specific event
      {
        case 0:
        {
          // Absolute offset of the next channel header. It starts at 0, so the first channel is
          // read from the current position; after that each header's ldata is added, so ldata
          // spans the header plus its payload. Example: a first header at offset 200 with ldata
          // 120 puts the second header at 320. The second channel seeks there however much of the
          // first payload was actually read.
          int next_subhead_position = 0;
          for( int j=0; j<sbh.nchan; j++ ) // different server block channels
          {
            subhead.clear();
            // From the second channel on, the position jumps to the computed offset, so a skipped,
            // unread or partly read payload never shifts the next header.
            if( next_subhead_position != 0 )
            {
              buffer.position(next_subhead_position);
            }
            // Only on the first channel is the start offset captured, and it must be taken before
            // the header read advances the position.
            if( next_subhead_position == 0 )
            {
              next_subhead_position = buffer.position();
            }
            // The seek above and this header read are outside any try. An offset beyond the
            // buffer, or a header cut short, therefore makes the exception leave this method.
            buffer.get(b, 0, ChannelHeader2010.size());
            subhead.fill(b); // fill dest subh_header
            // ldata is added to this header's own start. A zero ldata would make the next channel
            // read this same header again.
            next_subhead_position += subhead.ldata;

            int dtype = subhead.dtype;
            // The upper 16 bits go to devtype and the lower 16 bits stay in dtype. Example:
            // 0x0003002A gives devtype 3 and dtype 0x2A (42). A plain 42 has zero upper bits, so
            // devtype is set to 42 and dtype stays 42.
            int devtype = (dtype & ~0xffff) >> 16;

            if( devtype == 0 ) {
              devtype = dtype;
            }
            else
            {
              dtype &= 0xffff;
            }

            EqData data = null;
            // For these three data types no entry is looked up here, so data stays null and entry
            // keeps what it held from the previous channel. For all other types, an entry with the
            // same name in the record is reused; otherwise a new entry is added to the record at
            // once.
            if( dtype != 33 && dtype != 36 && dtype != 37 ) // instance of EqDataCacheEntry gets created here, not on the Vector<EqDataCacheRecord>
            {
              // Matching is by channel name, so two channels with the same name in one record
              // share one entry, and the later one overwrites the earlier.
              entry = FindChannel(rec, subhead.chname);
              if( entry == null )
              {
                entry = new EqDataCacheEntry();
                if( entry == null )
                {
                  System.out.println("daq_data_to_cache() Failed to allocate entry");
                  return -3;
                }
                entry.name = subhead.chname;
                entry.data = new EqDataDtype();
                if( entry.data == null )
                {
                  System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype");
                  return -3;
                }
                // The new EqData is initialised here but becomes entry.data.data only when a parse
                // case below finishes successfully.
                data = new EqData();
                if( data == null )
                {
                  System.out.println("daq_data_to_cache() Failed to allocate EqData");
                  return -3;
                }
                data.init();
                entry.data.dtype = dtype;
                entry.data.devtype = devtype;
                rec.entry.add(entry);
              }
              else
              {
                // An existing entry keeps its EqData object, which is refilled in place, and takes
                // the type values of the current channel.
                data = entry.data.data;
                entry.data.dtype = dtype;
                entry.data.devtype = devtype;
              }
            }

            EventUtil eu = new EventUtil();
            // The structure type selects the parser below. A negative result means the data type
            // is unknown, and the channel is skipped with a message.
            int strtype = eu.get_data_structure_type( dtype );
            if( strtype >= 0 ) // known type
            {
              switch( strtype )
              {
                case 0: // generic EqData block
                  // Generic EqData layout: a fixed header (type word, time, error, microseconds,
                  // two mp words, four unused words), then a payload whose layout depends on the
                  // block's data_sel. Any short read, including an oversized count rejected by
                  // checkedLength, lands in the catch at the end of this case.
                  try
                  {
                    EqDataBlock dpb = data.get_Block();
                    // The event's upper time word is the default block time; it is kept when the
                    // stream's time field is zero.
                    dpb.tm.value = evh.time_up;
                    dpb.error = 0;
                    // The type word is given to set_type before the payload switch consults the
                    // block's data_sel.
                    int tp = buffer.getInt();
                    data.set_type( tp );
                    long lvalue = buffer.getLong();
                    // The 64-bit time is narrowed to int, keeping its low 32 bits: 0x100000005
                    // becomes 5.
                    if( lvalue != 0L ) dpb.tm.value = (int)lvalue;
                    dpb.error = buffer.getInt();
                    int value = buffer.getInt();
                    // Microseconds and the two mp words overwrite the block only when positive.
                    // Zero or negative values leave what the block already held, which for a
                    // reused entry is the previous event's value.
                    if( value > 0 ) dpb.tm_usec = value;
                    value = buffer.getInt();
                    if( value > 0 ) dpb.mp_lo = value;
                    value = buffer.getInt();
                    if( value > 0 ) dpb.mp_hi = value;
                    value = buffer.getInt();
                    dpb.unused0 = value;
                    value = buffer.getInt();
                    dpb.unused1 = value;
                    value = buffer.getInt();
                    dpb.unused2 = value;
                    value = buffer.getInt();
                    dpb.unused3 = value;
                    // Holds the string or comment byte count for the cases that need one.
                    int slen = 0;
                    switch( dpb.data_u.data_sel )
                    {
                      case 0:
                        break;
                      case 1:
                        dpb.data_u.d_int = buffer.getInt();
                        break;
                      case 2:
                        dpb.data_u.d_float = buffer.getFloat();
                        break;
                      case 3:
                      case 7:
                      {
                        dpb.data_u.d_text = new dTEXT();
                        // Element size 1 means the text length may not exceed the bytes left. Text
                        // types 3 and 7 share this layout: a length word followed by that many
                        // bytes.
                        slen = checkedLength(buffer, buffer.getInt(), 1);
                        dpb.data_u.d_text.d_text_array = new byte [slen];
                        buffer.get(dpb.data_u.d_text.d_text_array, 0, slen);
                        break;
                      }
                      case 4:
                        dpb.data_u.d_bool = buffer.getInt();
                        break;
                      case 6:
                        dpb.data_u.d_double = buffer.getDouble();
                        break;
                      case 12:
                        dpb.data_u.d_tds = new dTDS();
                        // An 8-byte time, a float and one status byte, with no alignment call
                        // afterwards, unlike the array form in case 101.
                        dpb.data_u.d_tds.tm = new time_t((int)buffer.getLong());
                        dpb.data_u.d_tds.data = buffer.getFloat();
                        dpb.data_u.d_tds.status = new u_char();
                        dpb.data_u.d_tds.status.value = buffer.get();
                        break;
                      case 13:
                        dpb.data_u.d_xy = new dXY();
                        dpb.data_u.d_xy.x_data = buffer.getFloat();
                        dpb.data_u.d_xy.y_data = buffer.getFloat();
                        break;
                      case 14:
                        dpb.data_u.d_iiii = new dIIII();
                        dpb.data_u.d_iiii.i1_data = buffer.getInt();
                        dpb.data_u.d_iiii.i2_data = buffer.getInt();
                        dpb.data_u.d_iiii.i3_data = buffer.getInt();
                        dpb.data_u.d_iiii.i4_data = buffer.getInt();
                        break;
                      case 15:
                        dpb.data_u.d_ifff = new dIFFF();
                        dpb.data_u.d_ifff.i1_data = buffer.getInt();
                        dpb.data_u.d_ifff.f1_data = buffer.getFloat();
                        dpb.data_u.d_ifff.f2_data = buffer.getFloat();
                        dpb.data_u.d_ifff.f3_data = buffer.getFloat();
                        break;
                      case 18:
                        dpb.data_u.d_ttii = new dTTII();
                        dpb.data_u.d_ttii.tm1 = new time_t((int)buffer.getLong());
                        dpb.data_u.d_ttii.tm2 = new time_t((int)buffer.getLong());
                        dpb.data_u.d_ttii.i1_data = buffer.getInt();
                        dpb.data_u.d_ttii.i2_data = buffer.getInt();
                        break;
                      case 19:
                      {
                        // All fixed fields come first and the variable parts last. The order is:
                        // comment length, an 8-byte word read into longdata and not used, time,
                        // start, increment, status, value count, another unused 8-byte word, then
                        // the comment bytes and the float values. Example: slen 10 and dlen 3 read
                        // 10 comment bytes, call ShiftBufferPosition with 2, then read 12 bytes of
                        // floats.
                        dpb.data_u.d_spectrum = new dSPECTRUM();
                        slen = checkedLength(buffer, buffer.getInt(), 1);
                        dpb.data_u.d_spectrum.comment = new byte [slen];
                        long longdata = buffer.getLong();
                        dpb.data_u.d_spectrum.tm = new time_t((int)buffer.getLong());
                        dpb.data_u.d_spectrum.s_start = buffer.getFloat();
                        dpb.data_u.d_spectrum.s_inc = buffer.getFloat();
                        dpb.data_u.d_spectrum.status = buffer.getInt();
                        // Element size 4 bounds the float count by the remaining bytes. dlen*4
                        // bytes are then copied and viewed as floats.
                        int dlen = checkedLength(buffer, buffer.getInt(), 4);
                        longdata = buffer.getLong();
                        buffer.get(dpb.data_u.d_spectrum.comment,0,slen);
                        ShiftBufferPosition(buffer,slen%4);
                        bdata = new byte[dlen*4];
                        buffer.get(bdata,0,dlen*4);
                        // Wrapping the copied bytes gives a big-endian view, matching the byte
                        // order of the source buffer.
                        bbf = ByteBuffer.wrap(bdata);
                        float[] farr = new float[dlen];
                        bbf.asFloatBuffer().get(farr);
                        dpb.data_u.d_spectrum.d_spect_array = farr;
                        break;
                      }
                      case 20:
                      {
                        // Same length-then-bytes layout as the text cases.
                        dpb.data_u.d_xml = new dXML();
                        slen = checkedLength(buffer, buffer.getInt(), 1);
                        dpb.data_u.d_xml.d_xml_array = new byte[slen];
                        buffer.get(dpb.data_u.d_xml.d_xml_array, 0, slen);
                        break;
                      }
                      case 22:
                      {
                        // The 25 image header fields are read in stream order. After the two time
                        // words and the status come the comment length and the data length, each
                        // followed by an unused 8-byte word. The comment bytes and then the pixel
                        // bytes come last.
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
                        dpb.data_u.d_image.sec = new time_t((int)buffer.getLong());
                        dpb.data_u.d_image.usec = new time_t((int)buffer.getLong());
                        dpb.data_u.d_image.status = buffer.getInt();
                        dpb.data_u.d_image.comment_len = checkedLength(buffer, buffer.getInt(), 1);
                        long longdata = buffer.getLong();
                        // dlen is a byte count (element size 1), so the pixel data is copied as
                        // raw bytes and stored wrapped in a ByteBuffer without conversion.
                        int dlen = checkedLength(buffer, buffer.getInt(), 1);
                        longdata = buffer.getLong();
                        dpb.data_u.d_image.comment = new byte[dpb.data_u.d_image.comment_len];
                        buffer.get(dpb.data_u.d_image.comment,0,dpb.data_u.d_image.comment_len);
                        ShiftBufferPosition(buffer,dpb.data_u.d_image.comment_len%4);
                        byte [] buff = new byte[dlen];
                        buffer.get(buff,0,dlen);
                        bbf = ByteBuffer.wrap(buff);
                        dpb.data_u.d_image.bbuf = bbf;
                        break;
                      }
                      case 24:
                      {
                        // Like case 19, but an id, group parameters, a statistics mask, 24
                        // statistics floats and 8 timing ints sit between the fixed fields and the
                        // value count. The comment bytes and float values again come last.
                        dpb.data_u.d_gspectrum = new dGSPECTRUM();
                        slen = checkedLength(buffer, buffer.getInt(), 1);
                        dpb.data_u.d_gspectrum.comment = new byte [slen];
                        long longdata = buffer.getLong();
                        dpb.data_u.d_gspectrum.id = buffer.getInt();
                        dpb.data_u.d_gspectrum.tm = new time_t((int)buffer.getLong());
                        dpb.data_u.d_gspectrum.s_start = buffer.getFloat();
                        dpb.data_u.d_gspectrum.s_inc = buffer.getFloat();
                        dpb.data_u.d_gspectrum.status = buffer.getInt();
                        dpb.data_u.d_gspectrum.groups = buffer.getInt();
                        dpb.data_u.d_gspectrum.group_size = buffer.getInt();
                        dpb.data_u.d_gspectrum.group_inc = buffer.getFloat();
                        dpb.data_u.d_gspectrum.stat_mask = buffer.getInt();
                        // The stream always carries exactly 24 statistics floats and 8 timing ints
                        // here, whatever the group fields say.
                        dpb.data_u.d_gspectrum.statistics = new float[24];
                        for( int i=0; i<24; i++ )
                          dpb.data_u.d_gspectrum.statistics[i] = buffer.getFloat();
                        dpb.data_u.d_gspectrum.timing_params = new int[8];
                        for( int i=0; i<8; i++ )
                          dpb.data_u.d_gspectrum.timing_params[i] = buffer.getInt();
                        int dlen = checkedLength(buffer, buffer.getInt(), 4);
                        longdata = buffer.getLong();
                        buffer.get(dpb.data_u.d_gspectrum.comment, 0,slen);
                        ShiftBufferPosition(buffer,slen%4);
                        bdata = new byte[dlen*4];
                        buffer.get(bdata,0,dlen*4);
                        bbf = ByteBuffer.wrap(bdata);
                        float[] farr = new float[dlen];
                        bbf.asFloatBuffer().get(farr);
                        dpb.data_u.d_gspectrum.d_gspect_array = farr;
                        break;
                      }
                      // Scalar types 25 to 29 use Java's signed getters, so the unsigned short,
                      // int and long forms hold the same bit patterns as signed values: an
                      // unsigned short of 40000 reads as -25536.
                      case 25:
                        dpb.data_u.d_short = buffer.getShort();
                        break;
                      case 26:
                        dpb.data_u.d_long = buffer.getLong();
                        break;
                      case 27:
                        dpb.data_u.d_ushort = buffer.getShort();
                        break;
                      case 28:
                        dpb.data_u.d_uint = buffer.getInt();
                        break;
                      case 29:
                        dpb.data_u.d_ulong = buffer.getLong();
                        break;
                      case 100:
                      {
                        // A float count followed directly by the float bytes, with no unused
                        // 8-byte word before the data.
                        int dlen = checkedLength(buffer, buffer.getInt(), 4);
                        bdata = new byte[dlen*4];
                        buffer.get(bdata,0, dlen*4);
                        bbf = ByteBuffer.wrap(bdata);
                        float[] farr = new float[dlen];
                        bbf.asFloatBuffer().get(farr);
                        dpb.data_u.d_float_array = farr;
                        break;
                      }
                      case 101:
                      {
                        // Element size 13 is the fixed part each element reads: an 8-byte time, a
                        // 4-byte float and a status byte. ShiftBufferPosition is called with 3
                        // after each element.
                        int dlen = checkedLength(buffer, buffer.getInt(), 13);
                        dpb.data_u.d_tds_array = new dTDS[dlen];
                        for( int i=0; i<dlen; i++ )
                        {
                          dpb.data_u.d_tds_array[i] = new dTDS();
                          dpb.data_u.d_tds_array[i].tm = new time_t((int)buffer.getLong());
                          dpb.data_u.d_tds_array[i].data = buffer.getFloat();
                          dpb.data_u.d_tds_array[i].status = new u_char();
                          dpb.data_u.d_tds_array[i].status.value = buffer.get();
                          ShiftBufferPosition(buffer,3);
                        }
                        break;
                      }
                      case 102:
                      {
                        // Element size 8 covers the two floats of each x/y pair.
                        int dlen = checkedLength(buffer, buffer.getInt(), 8);
                        dpb.data_u.d_xy_array = new dXY[dlen];
                        for( int i=0; i<dlen; i++ )
                        {
                          dpb.data_u.d_xy_array[i] = new dXY();
                          dpb.data_u.d_xy_array[i].x_data = buffer.getFloat();
                          dpb.data_u.d_xy_array[i].y_data = buffer.getFloat();
                        }
                        break;
                      }
                      case 103:
                      {
                        // Element size 32 covers each element's fixed part: an int, two floats, an
                        // 8-byte time, the string length and an unused 8-byte word. All fixed
                        // parts come first and all strings follow in element order, so the strings
                        // are read in a second pass once every length is known.
                        int dlen = checkedLength(buffer, buffer.getInt(), 32);
                        dpb.data_u.d_ustr_array = new dUSTR[dlen];
                        for( int i=0; i<dlen; i++ )
                        {
                          dpb.data_u.d_ustr_array[i] = new dUSTR();
                          dpb.data_u.d_ustr_array[i].i1_data = buffer.getInt();
                          dpb.data_u.d_ustr_array[i].f1_data = buffer.getFloat();
                          dpb.data_u.d_ustr_array[i].f2_data = buffer.getFloat();
                          dpb.data_u.d_ustr_array[i].tm = new time_t((int)buffer.getLong());
                          dpb.data_u.d_ustr_array[i].str_data = new byte[checkedLength(buffer, buffer.getInt(), 1)];
                          buffer.getLong();
                        }
                        // Second pass: the string bytes of element i, then ShiftBufferPosition
                        // with that length modulo 4 (a 5-byte string passes 1).
                        for( int i=0; i<dlen; i++ )
                        {
                          buffer.get(dpb.data_u.d_ustr_array[i].str_data,0,dpb.data_u.d_ustr_array[i].str_data.length);
                          ShiftBufferPosition(buffer,dpb.data_u.d_ustr_array[i].str_data.length%4);
                        }
                        break;
                      }
                      case 105:
                      case 111:
                      {
                        // asIntBuffer gives a view that starts at the current position but has its
                        // own position, so reading it leaves buffer where it was. The explicit
                        // advance by dlen*4 is what moves past the ints; without it, the next
                        // field would be read from the start of the array.
                        int dlen = checkedLength(buffer, buffer.getInt(), 4);
                        int[] ibdata = new int[dlen];
                        buffer.asIntBuffer().get(ibdata);
                        buffer.position(buffer.position()+dlen*4);
                        dpb.data_u.d_int_array = ibdata;
                        break;
                      }
                      case 106:
                      {
                        dpb.data_u.d_byte_struct = new dA_BYTE();
                        dpb.data_u.d_byte_struct.x_dim = buffer.getInt();
                        dpb.data_u.d_byte_struct.y_dim = buffer.getInt();
                        dpb.data_u.d_byte_struct.x_offset = buffer.getInt();
                        dpb.data_u.d_byte_struct.y_offset = buffer.getInt();
                        dpb.data_u.d_byte_struct.option = buffer.getInt();
                        // Five dimension and offset words, then the byte count, an unused 8-byte
                        // word and the raw bytes.
                        int dlen = checkedLength(buffer, buffer.getInt(), 1);
                        buffer.getLong();
                        dpb.data_u.d_byte_struct.d_byte_array = new byte[dlen];
                        buffer.get(dpb.data_u.d_byte_struct.d_byte_array,0,dlen);
                        break;
                      }
                      case 108:
                      {
                        // Element size 28: status, x, y, z, location length and an unused 8-byte
                        // word. The location strings follow in a second pass, as in case 103.
                        int dlen = checkedLength(buffer, buffer.getInt(), 28);
                        dpb.data_u.d_xyzs_array = new dXYZS[dlen];
                        for( int i=0; i<dlen; i++ )
                        {
                          dpb.data_u.d_xyzs_array[i] = new dXYZS();
                          dpb.data_u.d_xyzs_array[i].status = buffer.getInt();
                          dpb.data_u.d_xyzs_array[i].x = buffer.getFloat();
                          dpb.data_u.d_xyzs_array[i].y = buffer.getFloat();
                          dpb.data_u.d_xyzs_array[i].z = buffer.getFloat();
                          dpb.data_u.d_xyzs_array[i].loc = new byte[checkedLength(buffer, buffer.getInt(), 1)];
                          buffer.getLong();
                        }
                        for( int i=0; i<dlen; i++ )
                        {
                          buffer.get(dpb.data_u.d_xyzs_array[i].loc,0,dpb.data_u.d_xyzs_array[i].loc.length);
                          ShiftBufferPosition(buffer, dpb.data_u.d_xyzs_array[i].loc.length%4);
                        }
                        break;
                      }
                      case 109:
                      {
                        // The order is comment length, unused word, the dimension count, six
                        // dimension slots, value count and unused word, then the comment bytes and
                        // floats. Six dimension ints are always read, whatever dimn holds.
                        dpb.data_u.d_mdaf = new dMDAF();
                        slen = checkedLength(buffer, buffer.getInt(), 1);
                        dpb.data_u.d_mdaf.comment = new byte [slen];
                        long longdata = buffer.getLong();
                        dpb.data_u.d_mdaf.dimn = buffer.getInt();
                        dpb.data_u.d_mdaf.dims = new int [6];
                        for( int i=0; i<6; i++ )
                          dpb.data_u.d_mdaf.dims[i] = buffer.getInt();
                        int dlen = checkedLength(buffer, buffer.getInt(), 4);
                        longdata = buffer.getLong();
                        buffer.get(dpb.data_u.d_mdaf.comment,0,slen);
                        ShiftBufferPosition(buffer,slen%4);
                        bdata = new byte[dlen*4];
                        buffer.get(bdata,0,dlen*4);
                        bbf = ByteBuffer.wrap(bdata);
                        float[] farr = new float[dlen];
                        bbf.asFloatBuffer().get(farr);
                        dpb.data_u.d_mdaf.d_farray = farr;
                        break;
                      }
                      case 110:
                      {
                        // Element size 8: dlen doubles copied as dlen*8 bytes, so dlen 3 copies 24
                        // bytes.
                        int dlen = checkedLength(buffer, buffer.getInt(), 8);
                        bdata = new byte[dlen*8];
                        buffer.get(bdata,0, dlen*8);
                        bbf = ByteBuffer.wrap(bdata);
                        double[] darr = new double[dlen];
                        bbf.asDoubleBuffer().get(darr);
                        dpb.data_u.d_double_array = darr;
                        break;
                      }
                      case 113:
                      {
                        // Element size 2: the shorts are copied and converted through a big-endian
                        // view.
                        int dlen = checkedLength(buffer, buffer.getInt(), 2);
                        bdata = new byte[dlen*2];
                        buffer.get(bdata,0, dlen*2);
                        bbf = ByteBuffer.wrap(bdata);
                        short[] sarr = new short[dlen];
                        bbf.asShortBuffer().get(sarr);
                        dpb.data_u.d_short_array = sarr;
                        break;
                      }
                      case 114:
                      {
                        // Same view-then-advance pattern as case 105, with 8 bytes per long.
                        int dlen = checkedLength(buffer, buffer.getInt(), 8);
                        long[] lbdata = new long[dlen];
                        buffer.asLongBuffer().get(lbdata);
                        buffer.position(buffer.position()+dlen*8);
                        dpb.data_u.d_long_array = lbdata;
                        break;
                      }
                      case 116:
                      {
                        // Unsigned shorts land in a signed short array, so 65535 reads as -1.
                        int dlen = checkedLength(buffer, buffer.getInt(), 2);
                        bdata = new byte[dlen*2];
                        buffer.get(bdata,0, dlen*2);
                        bbf = ByteBuffer.wrap(bdata);
                        short[] sarr = new short[dlen];
                        bbf.asShortBuffer().get(sarr);
                        dpb.data_u.d_ushort_array = sarr;
                        break;
                      }
                      case 117:
                      {
                        int dlen = checkedLength(buffer, buffer.getInt(), 4);
                        bdata = new byte[dlen*4];
                        buffer.get(bdata,0, dlen*4);
                        bbf = ByteBuffer.wrap(bdata);
                        int[] iarr = new int[dlen];
                        bbf.asIntBuffer().get(iarr);
                        dpb.data_u.d_uint_array = iarr;
                        break;
                      }
                      case 118:
                      {
                        int dlen = checkedLength(buffer, buffer.getInt(), 8);
                        bdata = new byte[dlen*8];
                        buffer.get(bdata,0, dlen*8);
                        bbf = ByteBuffer.wrap(bdata);
                        long[] larr = new long[dlen];
                        bbf.asLongBuffer().get(larr);
                        dpb.data_u.d_ulong_array = larr;
                        break;
                      }
                      case 120:
                      {
                        // Element size 48: two doubles, four ints and two more doubles per
                        // thumbnail, with no variable parts.
                        int dlen = checkedLength(buffer, buffer.getInt(), 48);
                        dpb.data_u.d_thumbnail_array = new dTHUMBNAIL[dlen];
                        for( int i=0; i<dlen; i++ )
                        {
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
                      }
                      // These types have no parser. continue jumps to the next channel of the for
                      // loop, skipping the attachment of data to the entry, and the seek to the
                      // next header passes over the unread payload.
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
                        System.out.println("daq_data_to_cache(): Unsupported EqData type: " + dpb.data_u.data_sel + " " + subhead.chname);
                        continue;
                      case 1013:
                      {
                        // Element size 52 is each time-stamped spectrum's fixed part: 4-byte
                        // seconds, two shorts, comment length, unused word, time, start,
                        // increment, status, value count and another unused word. All headers come
                        // first. dlens keeps each value count until the second pass reads every
                        // element's comment bytes and floats in order.
                        int dlen = checkedLength(buffer, buffer.getInt(), 52);
                        dpb.data_u.d_ts_spectrum_array = new dTS_SPECTRUM[dlen];
                        dlens = new int[dlen];
                        for( int i=0; i<dlen; i++ )
                        {
                          dpb.data_u.d_ts_spectrum_array[i] = new dTS_SPECTRUM();
                          dpb.data_u.d_ts_spectrum_array[i].sp = new dSPECTRUM();
                          dpb.data_u.d_ts_spectrum_array[i].tsec = buffer.getInt();
                          dpb.data_u.d_ts_spectrum_array[i].tmsec = buffer.getShort();
                          dpb.data_u.d_ts_spectrum_array[i].tstatus = buffer.getShort();
                          dpb.data_u.d_ts_spectrum_array[i].sp.comment = new byte[checkedLength(buffer, buffer.getInt(), 1)];
                          long longdata = buffer.getLong();
                          dpb.data_u.d_ts_spectrum_array[i].sp.tm = new time_t((int)buffer.getLong());
                          dpb.data_u.d_ts_spectrum_array[i].sp.s_start = buffer.getFloat();
                          dpb.data_u.d_ts_spectrum_array[i].sp.s_inc = buffer.getFloat();
                          dpb.data_u.d_ts_spectrum_array[i].sp.status = buffer.getInt();
                          dlens[i] = checkedLength(buffer, buffer.getInt(), 4);
                          longdata = buffer.getLong();
                        }
                        for( int i=0; i<dlen; i++ )
                        {
                          buffer.get(dpb.data_u.d_ts_spectrum_array[i].sp.comment,0,dpb.data_u.d_ts_spectrum_array[i].sp.comment.length);
                          ShiftBufferPosition(buffer,dpb.data_u.d_ts_spectrum_array[i].sp.comment.length%4);
                          bdata = new byte[dlens[i]*4];
                          buffer.get(bdata,0,dlens[i]*4);
                          bbf = ByteBuffer.wrap(bdata);
                          float[] farr = new float[dlens[i]];
                          bbf.asFloatBuffer().get(farr);
                          dpb.data_u.d_ts_spectrum_array[i].sp.d_spect_array = farr;
                        }
                        break;
                      }
                      case 1015:
                      {
                        // Element size 200 is each element's fixed part: an 8-byte time header, 12
                        // bytes for the comment length and its unused word, 40 for the scalar
                        // fields, 96 for the 24 statistics, 32 for the 8 timing parameters and 12
                        // for the value count with its unused word. As in 1013, the variable parts
                        // follow after all headers.
                        int dlen = checkedLength(buffer, buffer.getInt(), 200);
                        dpb.data_u.d_ts_gspectrum_array = new dTS_GSPECTRUM[dlen];
                        dlens = new int[dlen];
                        for( int i=0; i<dlen; i++ )
                        {
                          dpb.data_u.d_ts_gspectrum_array[i] = new dTS_GSPECTRUM();
                          dpb.data_u.d_ts_gspectrum_array[i].hdr = new dTSH();
                          dpb.data_u.d_ts_gspectrum_array[i].val = new dGSPECTRUM();
                          dpb.data_u.d_ts_gspectrum_array[i].hdr.tsec = buffer.getInt();
                          dpb.data_u.d_ts_gspectrum_array[i].hdr.tmsec = buffer.getShort();
                          dpb.data_u.d_ts_gspectrum_array[i].hdr.status = buffer.getShort();
                          dpb.data_u.d_ts_gspectrum_array[i].val.comment = new byte[checkedLength(buffer, buffer.getInt(), 1)];
                          long longdata = buffer.getLong();
                          dpb.data_u.d_ts_gspectrum_array[i].val.id = buffer.getInt();
                          dpb.data_u.d_ts_gspectrum_array[i].val.tm = new time_t((int)buffer.getLong());
                          dpb.data_u.d_ts_gspectrum_array[i].val.s_start = buffer.getFloat();
                          dpb.data_u.d_ts_gspectrum_array[i].val.s_inc = buffer.getFloat();
                          dpb.data_u.d_ts_gspectrum_array[i].val.status = buffer.getInt();
                          dpb.data_u.d_ts_gspectrum_array[i].val.groups = buffer.getInt();
                          dpb.data_u.d_ts_gspectrum_array[i].val.group_size = buffer.getInt();
                          dpb.data_u.d_ts_gspectrum_array[i].val.group_inc = buffer.getFloat();
                          dpb.data_u.d_ts_gspectrum_array[i].val.stat_mask = buffer.getInt();
                          dpb.data_u.d_ts_gspectrum_array[i].val.statistics = new float[24];
                          for( int k=0; k<24; k++ ) {
                            dpb.data_u.d_ts_gspectrum_array[i].val.statistics[k] = buffer.getFloat();
                          }
                          dpb.data_u.d_ts_gspectrum_array[i].val.timing_params = new int[8];
                          for( int k=0; k<8; k++ ) {
                            dpb.data_u.d_ts_gspectrum_array[i].val.timing_params[k] = buffer.getInt();
                          }
                          dlens[i] = checkedLength(buffer, buffer.getInt(), 4);
                          longdata = buffer.getLong();
                        }
                        for( int i=0; i<dlen; i++ )
                        {
                          buffer.get(dpb.data_u.d_ts_gspectrum_array[i].val.comment, 0, dpb.data_u.d_ts_gspectrum_array[i].val.comment.length);
                          ShiftBufferPosition(buffer,dpb.data_u.d_ts_gspectrum_array[i].val.comment.length%4);
                          bdata = new byte[dlens[i]*4];
                          buffer.get(bdata,0,dlens[i]*4);
                          bbf = ByteBuffer.wrap(bdata);
                          float[] farr = new float[dlens[i]];
                          bbf.asFloatBuffer().get(farr);
                          dpb.data_u.d_ts_gspectrum_array[i].val.d_gspect_array = farr;
                        }
                        break;
                      }
                      case 1016:
                      {
                        // Element size 12: each element's value length and an unused 8-byte word.
                        // The value bytes for all elements follow in a second pass.
                        int dlen = checkedLength(buffer, buffer.getInt(), 12);
                        dpb.data_u.d_keyval_array = new dKEYVAL[dlen];
                        for( int i=0; i<dlen; i++ )
                        {
                          dpb.data_u.d_keyval_array[i] = new dKEYVAL();
                          dpb.data_u.d_keyval_array[i].val = new byte[checkedLength(buffer, buffer.getInt(), 1)];
                          buffer.getLong();
                        }
                        for( int i=0; i<dlen; i++ )
                        {
                          buffer.get(dpb.data_u.d_keyval_array[i].val,0,dpb.data_u.d_keyval_array[i].val.length);
                          ShiftBufferPosition(buffer,dpb.data_u.d_keyval_array[i].val.length%4);
                        }
                        break;
                      }
                      // An unknown selector skips to the next channel, the same as the unsupported
                      // types.
                      default:
                        System.out.println("daq_data_to_cache(): Unknown EqData type: " + dpb.data_u.data_sel + " " + subhead.chname);
                        continue;
                    }
                  }
                  catch( BufferUnderflowException e )
                  {
                    // A short read or a rejected count ends this case. RemEntry is given the
                    // record and this channel's entry, and the structure switch is left without
                    // attaching data. Fields already written into the EqData block stay there.
                    System.out.println("daq_data_to_cache(): Couldn't fill EqData data for " + subhead.chname + " from byte array : " + e.toString());
                    RemEntry(rec,entry);
                    break;
                  }
                  // Reached only after the payload was read fully; this is where a new EqData
                  // becomes the entry's data.
                  entry.data.data = data;
                  break;
                case 16: // named values block
                {
                  // Named values are stored as type 103. Layout: id, an 80-byte comment, the pair
                  // count, then pairs of an 80-byte name and a float. The array size clamps the
                  // count to 0..TS_SPECTRUM_LENGTH, so a negative ndata gives an empty array and
                  // both loops run zero times.
                  data.set_type(103);
                  ttf2_name_value_block nvb = new ttf2_name_value_block();
                  ttf2_name_value_channel[] vn;
                  try
                  {
                    nvb.id = buffer.getInt();
                    buffer.get(nvb.comment, 0, 80);
                    nvb.ndata = buffer.getInt();
                    vn = new ttf2_name_value_channel[Math.max(0, Math.min(nvb.ndata, TS_SPECTRUM_LENGTH))];
                    for( int i=0; i<nvb.ndata && i<TS_SPECTRUM_LENGTH; i++ )
                    {
                      vn[i] = new ttf2_name_value_channel();
                      buffer.get(vn[i].name, 0, 80);
                      vn[i].value = buffer.getFloat();
                    }
                  }
                  catch( BufferUnderflowException e )
                  {
                    // Unlike the other structure cases, a short named-values block aborts the
                    // whole call with -4, and a record created in this call is then left out of
                    // the cache.
                    System.out.println("daq_data_to_cache(): Couldn't fill name_val data for " + subhead.chname + " from byte array : " + e.toString());
                    return -4;
                  }
                  for( int jj=0; jj<nvb.ndata && jj<TS_SPECTRUM_LENGTH; jj++ )
                  {
                    // Each pair is stored at index jj under the channel name joined to the pair
                    // name by a colon. The name bytes are decoded with the platform charset and
                    // keep any zero bytes of the 80-byte field.
                    data.set(rec.event_number, vn[jj].value, subhead.error, rec.time.timeup, subhead.chname + ":" + new String(vn[jj].name), jj);
                  }
                  entry.data.data = data;
                  break;
                }
                case 22: // image
                {
                  // A 25-field image header, then hdr.length raw bytes, with the length checked
                  // against the remaining bytes as a byte count. Any exception in this block, not
                  // only an underflow, drops the entry.
                  data.set_type(22);
                  dIMAGE valp = new dIMAGE();
                  valp.hdr = new dIMH();
                  byte [] ba;
                  try
                  {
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
                    valp.hdr.length = buffer.getInt();

                    int ln = checkedLength(buffer, valp.hdr.length, 1);
                    ba = new byte[ln];
                    buffer.get(ba,0,ln);
                    // The EqData is attached inside the try, before set_image stores the pixels,
                    // so the attachment does not depend on the calls after the catch.
                    entry.data.data = data;
                  }
                  catch( Exception e )
                  {
                    System.out.println("daq_data_to_cache() Failed to get image_ext parameters, skipping " + subhead.chname);
                    RemEntry(rec,entry);
                    break;
                  }

                  // The channel name, encoded in the platform charset, becomes the image comment.
                  valp.comment = subhead.chname.getBytes();
                  data.set_image(ba, valp.hdr.length, valp.hdr);
                  data.set_image_comm(valp.comment);
                  break;
                }
                case 103: // UPD (named values)
                {
                  // EventUtil derives the number of named values from the channel header; zero
                  // drops this channel's entry. Each value takes 272 bytes: a 256-byte name,
                  // status, two time words and a float. These reads are outside any try, so an
                  // underflow here leaves this method.
                  int nchan = eu.get_number_of_upd_channels_2010( subhead );
                  if( nchan == 0 )
                  {
                    System.out.println("daq_data_to_cache() Failed to get number of UPD channels\n");
                    RemEntry(rec,entry);
                    break;
                  }

                  time_stamp tm = new time_stamp();
                  byte [] bname = new byte[256];
                  for( int jj=0; jj<nchan; jj++ )
                  {
                    for( int kkk=0; kkk<bname.length; kkk++ )
                    {
                      bname[kkk] = 0;
                    }
                    buffer.get(bname,0,256);
                    int status = buffer.getInt();
                    tm.timeup = buffer.getInt();
                    tm.timelow = buffer.getInt();
                    float fd = buffer.getFloat();

                    // Characters other than letters, digits, slash, underscore and dot become
                    // spaces. The zero padding of the name field therefore turns into spaces that
                    // trim removes, and only the first space-separated word is kept: a field
                    // holding A/B.C followed by zero bytes gives A/B.C.
                    String name = new String(bname).replaceAll("[^a-zA-Z0-9/_.]"," ").trim();
                    name = name.split(" ")[0];

                    // Every named value gets its own entry keyed by its cleaned name rather than
                    // the channel name, and it replaces entry for the rest of this channel. The
                    // value is stored at index 0 with its own status and upper time word.
                    entry = FindChannel(rec,name);
                    if( entry == null )
                    {
                      entry = new EqDataCacheEntry();
                      if( entry == null )
                      {
                        System.out.println("daq_data_to_cache() Failed to allocate entry for UPD\n");
                        return -3;
                      }
                      entry.name = name;
                      entry.data = new EqDataDtype();
                      if( entry.data == null )
                      {
                        System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype for UPD\n");
                        return -3;
                      }
                      entry.data.data = new EqData();
                      if( entry.data.data == null )
                      {
                        System.out.println("daq_data_to_cache() Failed to allocate EqData for UPD\n");
                        return -3;
                      }
                      data = entry.data.data;
                      data.init();
                      rec.entry.add(entry);
                    }
                    else
                    {
                      data = entry.data.data;
                    }
                    entry.data.dtype = dtype;
                    entry.data.devtype = devtype;
                    data.set(rec.event_number,fd,status,tm.timeup,name,0);
                    entry.data.data = data;
                  }
                  break;
                }
                case 1013: // spectra
                {
                  // Data types 24, 25 and 26 are image ROI blocks handled after this branch. The
                  // other types hold fixed channel fields, a value count, and nsubch float arrays
                  // of that count.
                  data.set_type(strtype);
                  try
                  {
                    if( dtype != 24 && dtype != 25 && dtype != 26 )
                    {
                      // The number of sub-channel spectra is derived from the data type alone.
                      int nsubch = EventUtil.get_channel_number(dtype, null);
                      dSPECTRUM sp = new dSPECTRUM();
                      String comment = new String();
                      float mean = 0.0F;
                      int ndata = 0;
                      sp.s_start = buffer.getFloat();
                      sp.s_inc = buffer.getFloat();
                      comment = subhead.chname;
                      sp.comment = comment.getBytes();
                      sp.tm = new time_t(rec.time.timeup);
                      sp.status = rec.event_number;
                      // The fixed fields are read only to move past them; their values are not
                      // kept. size_no_data records how many payload bytes are not spectrum data,
                      // for the length check below. Types outside the listed ones read nothing
                      // here and keep 0.
                      int size_no_data = 0;
                      switch( dtype )
                      {
                        case 6:
                        {
                          ttf2_bpm_channel bpm = new ttf2_bpm_channel();
                          bpm.X = buffer.getFloat();
                          bpm.Y = buffer.getFloat();
                          size_no_data = spectr_block.get_size_nodata() + ttf2_bpm_channel.get_size_nodata();
                          break;
                        }
                        case 7:
                        {
                          ttf2_bpm_z_channel bpmz = new ttf2_bpm_z_channel();
                          bpmz.X = buffer.getFloat();
                          bpmz.Y = buffer.getFloat();
                          bpmz.I = buffer.getFloat();
                          bpmz.Q = buffer.getFloat();
                          size_no_data = spectr_block.get_size_nodata() + ttf2_bpm_z_channel.get_size_nodata();
                          break;
                        }
                        case 8:
                        {
                          ttf2_bpm_s_channel bpms = new ttf2_bpm_s_channel();
                          bpms.X = buffer.getFloat();
                          bpms.Y = buffer.getFloat();
                          bpms.C = buffer.getFloat();
                          size_no_data = spectr_block.get_size_nodata() + ttf2_bpm_s_channel.get_size_nodata();
                          break;
                        }
                        case 9:
                        case 10:
                          mean = buffer.getFloat();
                          size_no_data = 16;
                          break;
                        case 11:
                        {
                          ttf2_rf_channel bpmrf = new ttf2_rf_channel();
                          bpmrf.I = buffer.getFloat();
                          bpmrf.Q = buffer.getFloat();
                          size_no_data = spectr_block.get_size_nodata() + ttf2_rf_channel.get_size_nodata();
                          break;
                        }
                        case 14:
                        case 15:
                        case 20:
                        case 21:
                        {
                          ttf2_ws_channel ws = new ttf2_ws_channel();
                          ws.X = buffer.getFloat();
                          ws.V = buffer.getFloat();
                          size_no_data = spectr_block.get_size_nodata() + ttf2_ws_channel.get_size_nodata();
                          break;
                        }
                        case 16:
                        {
                          ttf2_clpintl_channel clp = new ttf2_clpintl_channel();
                          clp.PM = buffer.getFloat();
                          clp.e_minus1 = buffer.getFloat();
                          clp.e_minus2 = buffer.getFloat();
                          clp.e_minus3 = buffer.getFloat();
                          size_no_data = spectr_block.get_size_nodata() + ttf2_clpintl_channel.get_size_nodata();
                          break;
                        }
                        case 17:
                        {
                          ttf2_gunintl_channel gun = new ttf2_gunintl_channel();
                          gun.f1 = buffer.getFloat();
                          gun.f2 = buffer.getFloat();
                          gun.f3 = buffer.getFloat();
                          gun.f4 = buffer.getFloat();
                          gun.f5 = buffer.getFloat();
                          gun.f6 = buffer.getFloat();
                          gun.f7 = buffer.getFloat();
                          gun.f8 = buffer.getFloat();
                          size_no_data = spectr_block.get_size_nodata() + ttf2_gunintl_channel.get_size_nodata();
                          break;
                        }
                        case 18:
                        {
                          ttf2_mcp_channel mcp = new ttf2_mcp_channel();
                          mcp.mcp1 = buffer.getFloat();
                          mcp.mcp2 = buffer.getFloat();
                          mcp.mcp3 = buffer.getFloat();
                          mcp.mcp4 = buffer.getFloat();
                          mcp.phd1 = buffer.getFloat();
                          mcp.phd2 = buffer.getFloat();
                          mcp.mcp5 = buffer.getFloat();
                          mcp.mcp6 = buffer.getFloat();
                          size_no_data = spectr_block.get_size_nodata() + ttf2_mcp_channel.get_size_nodata();
                          break;
                        }
                        case 19:
                        {
                          ttf2_phm_channel phm = new ttf2_phm_channel();
                          phm.I = buffer.getFloat();
                          phm.Q = buffer.getFloat();
                          size_no_data = spectr_block.get_size_nodata() + ttf2_phm_channel.get_size_nodata();
                          break;
                        }
                        default:
                          break;
                      }
                      ndata = checkedLength(buffer, buffer.getInt(), 4);
                      // The length check only prints. With data_len 80 and nsubch 2, a count of 10
                      // passes (10*2*4). Any other count logs a message, and the arrays are still
                      // read using the stream's count.
                      int data_len = subhead.ldata - ChannelHeader2010.size() - size_no_data;
                      if( data_len != ndata * nsubch * 4 )
                      {
                        System.out.println("Spectrum data incomplete, or incorrect data length in ChannelHeader: ldata:"
                            + subhead.ldata + " subhead size: " + ChannelHeader2010.size() + " ndata: " + ndata
                            + " nsubch:" + nsubch);
                      }
                      for( int i=0; i<nsubch; i++ )
                      {
                        float[] spa = new float[ndata];
                        // The float view starts at the current position and does not move buffer,
                        // hence the explicit advance by the array's byte size.
                        buffer.asFloatBuffer().get(spa);
                        buffer.position(buffer.position() + spa.length * 4);
                        if( spa.length != 0 )
                        {
                          sp.d_spect_array = spa;
                          // The time argument is evh.time_low divided by 1000 and narrowed to
                          // short, so 250000 becomes 250. The status passed is the event number
                          // narrowed to short, and i selects the sub-channel slot. A zero return
                          // only prints a message.
                          if( data.set_ts_spect_no_copy(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, i) == 0 )
                          {
                            System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                          }
                        }
                        else
                        {
                          sp.d_spect_array = spa;
                          if( data.set_ts_spect_no_copy(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, i) == 0 )
                          {
                            System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                          }
                        }
                      }
                      entry.data.data = data;
                      break;
                    }
                    // image ROI blocks
                    dSPECTRUM sp = new dSPECTRUM();
                    // ROI layout: a parameter block of eight ints, a float angle, two ints and
                    // eight floats; then the statistics blocks; then the start, increment and
                    // count of each ROI spectrum; and finally the values. All counts come before
                    // all values.
                    String comment = new String();
                    comment = subhead.chname;
                    sp.comment = comment.getBytes();
                    sp.tm = new time_t(rec.time.timeup);
                    sp.status = rec.event_number;
                    ttf2_image_roi_param roi_param = new ttf2_image_roi_param();
                    roi_param.w = buffer.getInt();
                    roi_param.h = buffer.getInt();
                    roi_param.bpp = buffer.getInt();
                    roi_param.flag = buffer.getInt();
                    roi_param.x0 = buffer.getInt();
                    roi_param.y0 = buffer.getInt();
                    roi_param.hs = buffer.getInt();
                    roi_param.vs = buffer.getInt();
                    roi_param.angle = buffer.getFloat();
                    roi_param.cw = buffer.getInt();
                    roi_param.cs = buffer.getInt();
                    for( int i=0; i<8; i++ )
                    {
                      roi_param.prm[i] = buffer.getFloat();
                    }
                    // Type 24 carries one statistics block and one spectrum, stored in slot 0.
                    // Each statistics block holds mean, max, cofm and sig, two groups of one int
                    // and three floats, and eight parameter floats.
                    if( dtype == 24 )
                    {
                      ttf2_image_roi1 roi1 = new ttf2_image_roi1();
                      roi1.stat.stat1.mean = buffer.getFloat();
                      roi1.stat.stat1.max = buffer.getFloat();
                      roi1.stat.stat1.cofm = buffer.getFloat();
                      roi1.stat.stat1.sig = buffer.getFloat();
                      roi1.stat.stat1.pv.i1_data = buffer.getInt();
                      roi1.stat.stat1.pv.f1_data = buffer.getFloat();
                      roi1.stat.stat1.pv.f2_data = buffer.getFloat();
                      roi1.stat.stat1.pv.f3_data = buffer.getFloat();
                      roi1.stat.stat1.ps.i1_data = buffer.getInt();
                      roi1.stat.stat1.ps.f1_data = buffer.getFloat();
                      roi1.stat.stat1.ps.f2_data = buffer.getFloat();
                      roi1.stat.stat1.ps.f3_data = buffer.getFloat();
                      for( int i=0; i<8; i++ )
                      {
                        roi1.stat.stat1.prm[i] = buffer.getFloat();
                      }
                      roi1.stat.start1 = buffer.getFloat();
                      roi1.stat.inc1 = buffer.getFloat();
                      // init_data is called once ndata1 is known and before data1 is written.
                      roi1.stat.ndata1 = checkedLength(buffer, buffer.getInt(), 4);
                      roi1.stat.init_data();
                      for( int i=0; i<roi1.stat.ndata1; i++ )
                      {
                        roi1.stat.data1[i] = buffer.getFloat();
                      }
                      sp.s_start = roi1.stat.start1;
                      sp.s_inc = roi1.stat.inc1;
                      sp.d_spect_array = roi1.stat.data1;
                      // The ROI spectra use set_ts_spect rather than the no-copy call used above;
                      // time and status are derived the same way.
                      if( data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 0) == 0 )
                      {
                        System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                      }
                    }
                    else if( dtype == 25 )
                    {
                      // Type 25: two statistics blocks, then both start/increment/count triples,
                      // then both value arrays. The spectra go to slots 0 and 1 of the same
                      // EqData, and each init_data(n) follows the count it depends on.
                      ttf2_image_roi2 roi2 = new ttf2_image_roi2();
                      roi2.stat.stat1.mean = buffer.getFloat();
                      roi2.stat.stat1.max = buffer.getFloat();
                      roi2.stat.stat1.cofm = buffer.getFloat();
                      roi2.stat.stat1.sig = buffer.getFloat();
                      roi2.stat.stat1.pv.i1_data = buffer.getInt();
                      roi2.stat.stat1.pv.f1_data = buffer.getFloat();
                      roi2.stat.stat1.pv.f2_data = buffer.getFloat();
                      roi2.stat.stat1.pv.f3_data = buffer.getFloat();
                      roi2.stat.stat1.ps.i1_data = buffer.getInt();
                      roi2.stat.stat1.ps.f1_data = buffer.getFloat();
                      roi2.stat.stat1.ps.f2_data = buffer.getFloat();
                      roi2.stat.stat1.ps.f3_data = buffer.getFloat();
                      for( int i=0; i<8; i++ )
                      {
                        roi2.stat.stat1.prm[i] = buffer.getFloat();
                      }
                      roi2.stat.stat2.mean = buffer.getFloat();
                      roi2.stat.stat2.max = buffer.getFloat();
                      roi2.stat.stat2.cofm = buffer.getFloat();
                      roi2.stat.stat2.sig = buffer.getFloat();
                      roi2.stat.stat2.pv.i1_data = buffer.getInt();
                      roi2.stat.stat2.pv.f1_data = buffer.getFloat();
                      roi2.stat.stat2.pv.f2_data = buffer.getFloat();
                      roi2.stat.stat2.pv.f3_data = buffer.getFloat();
                      roi2.stat.stat2.ps.i1_data = buffer.getInt();
                      roi2.stat.stat2.ps.f1_data = buffer.getFloat();
                      roi2.stat.stat2.ps.f2_data = buffer.getFloat();
                      roi2.stat.stat2.ps.f3_data = buffer.getFloat();
                      for( int i=0; i<8; i++ )
                      {
                        roi2.stat.stat2.prm[i] = buffer.getFloat();
                      }
                      roi2.stat.start1 = buffer.getFloat();
                      roi2.stat.inc1 = buffer.getFloat();
                      roi2.stat.ndata1 = checkedLength(buffer, buffer.getInt(), 4);
                      roi2.stat.init_data(0);
                      roi2.stat.start2 = buffer.getFloat();
                      roi2.stat.inc2 = buffer.getFloat();
                      roi2.stat.ndata2 = checkedLength(buffer, buffer.getInt(), 4);
                      roi2.stat.init_data(1);
                      for( int i=0; i<roi2.stat.ndata1; i++ )
                      {
                        roi2.stat.data1[i] = buffer.getFloat();
                      }
                      for( int i=0; i<roi2.stat.ndata2; i++ )
                      {
                        roi2.stat.data2[i] = buffer.getFloat();
                      }
                      sp.s_start = roi2.stat.start1;
                      sp.s_inc = roi2.stat.inc1;
                      sp.d_spect_array = roi2.stat.data1;
                      if( data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 0) == 0 )
                      {
                        System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                      }
                      // The same sp object carries the second spectrum; only its start, increment
                      // and array change between the two calls.
                      sp.s_start = roi2.stat.start2;
                      sp.s_inc = roi2.stat.inc2;
                      sp.d_spect_array = roi2.stat.data2;
                      if( data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 1) == 0 )
                      {
                        System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                      }
                    }
                    else
                    {
                      // Type 26 prints a message and drops the entry instead of being parsed.
                      if( dtype == 26 )
                      {
                        System.out.println("SOMETHING WEIRED with ROIS");
                        RemEntry(rec,entry);
                        break;
                      }
                      // Three statistics blocks, three start/increment/count triples and three
                      // value arrays in that order, stored in slots 0 to 2.
                      ttf2_image_roi3 roi3 = new ttf2_image_roi3();
                      roi3.stat.stat1.mean = buffer.getFloat();
                      roi3.stat.stat1.max = buffer.getFloat();
                      roi3.stat.stat1.cofm = buffer.getFloat();
                      roi3.stat.stat1.sig = buffer.getFloat();
                      roi3.stat.stat1.pv.i1_data = buffer.getInt();
                      roi3.stat.stat1.pv.f1_data = buffer.getFloat();
                      roi3.stat.stat1.pv.f2_data = buffer.getFloat();
                      roi3.stat.stat1.pv.f3_data = buffer.getFloat();
                      roi3.stat.stat1.ps.i1_data = buffer.getInt();
                      roi3.stat.stat1.ps.f1_data = buffer.getFloat();
                      roi3.stat.stat1.ps.f2_data = buffer.getFloat();
                      roi3.stat.stat1.ps.f3_data = buffer.getFloat();
                      for( int i=0; i<8; i++ )
                      {
                        roi3.stat.stat1.prm[i] = buffer.getFloat();
                      }
                      roi3.stat.stat2.mean = buffer.getFloat();
                      roi3.stat.stat2.max = buffer.getFloat();
                      roi3.stat.stat2.cofm = buffer.getFloat();
                      roi3.stat.stat2.sig = buffer.getFloat();
                      roi3.stat.stat2.pv.i1_data = buffer.getInt();
                      roi3.stat.stat2.pv.f1_data = buffer.getFloat();
                      roi3.stat.stat2.pv.f2_data = buffer.getFloat();
                      roi3.stat.stat2.pv.f3_data = buffer.getFloat();
                      roi3.stat.stat2.ps.i1_data = buffer.getInt();
                      roi3.stat.stat2.ps.f1_data = buffer.getFloat();
                      roi3.stat.stat2.ps.f2_data = buffer.getFloat();
                      roi3.stat.stat2.ps.f3_data = buffer.getFloat();
                      for( int i=0; i<8; i++ )
                      {
                        roi3.stat.stat2.prm[i] = buffer.getFloat();
                      }
                      roi3.stat.stat3.mean = buffer.getFloat();
                      roi3.stat.stat3.max = buffer.getFloat();
                      roi3.stat.stat3.cofm = buffer.getFloat();
                      roi3.stat.stat3.sig = buffer.getFloat();
                      roi3.stat.stat3.pv.i1_data = buffer.getInt();
                      roi3.stat.stat3.pv.f1_data = buffer.getFloat();
                      roi3.stat.stat3.pv.f2_data = buffer.getFloat();
                      roi3.stat.stat3.pv.f3_data = buffer.getFloat();
                      roi3.stat.stat3.ps.i1_data = buffer.getInt();
                      roi3.stat.stat3.ps.f1_data = buffer.getFloat();
                      roi3.stat.stat3.ps.f2_data = buffer.getFloat();
                      roi3.stat.stat3.ps.f3_data = buffer.getFloat();
                      for( int i=0; i<8; i++ )
                      {
                        roi3.stat.stat3.prm[i] = buffer.getFloat();
                      }
                      roi3.stat.start1 = buffer.getFloat();
                      roi3.stat.inc1 = buffer.getFloat();
                      roi3.stat.ndata1 = checkedLength(buffer, buffer.getInt(), 4);
                      roi3.stat.init_data(0);
                      roi3.stat.start2 = buffer.getFloat();
                      roi3.stat.inc2 = buffer.getFloat();
                      roi3.stat.ndata2 = checkedLength(buffer, buffer.getInt(), 4);
                      roi3.stat.init_data(1);
                      roi3.stat.start3 = buffer.getFloat();
                      roi3.stat.inc3 = buffer.getFloat();
                      roi3.stat.ndata3 = checkedLength(buffer, buffer.getInt(), 4);
                      roi3.stat.init_data(2);
                      for( int i=0; i<roi3.stat.ndata1; i++ )
                      {
                        roi3.stat.data1[i] = buffer.getFloat();
                      }
                      for( int i=0; i<roi3.stat.ndata2; i++ )
                      {
                        roi3.stat.data2[i] = buffer.getFloat();
                      }
                      for( int i=0; i<roi3.stat.ndata3; i++ )
                      {
                        roi3.stat.data3[i] = buffer.getFloat();
                      }
                      sp.s_start = roi3.stat.start1;
                      sp.s_inc = roi3.stat.inc1;
                      sp.d_spect_array = roi3.stat.data1;
                      if( data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 0) == 0 )
                      {
                        System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                      }
                      sp.s_start = roi3.stat.start2;
                      sp.s_inc = roi3.stat.inc2;
                      sp.d_spect_array = roi3.stat.data2;
                      if( data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 1) == 0 )
                      {
                        System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                      }
                      sp.s_start = roi3.stat.start3;
                      sp.s_inc = roi3.stat.inc3;
                      sp.d_spect_array = roi3.stat.data3;
                      if( data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 2) == 0 )
                      {
                        System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                      }
                    }
                    // Attaches data for the ROI types that were stored; the type 26 path has
                    // already left the switch.
                    entry.data.data = data;
                    break;
                  }
                  catch( BufferUnderflowException e )
                  {
                    // A short read in either spectrum branch drops the entry, and parsing moves on
                    // to the next channel.
                    System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : " + subhead.chname + "\n Reason: " + e.toString());
                    RemEntry(rec,entry);
                    break;
                  }
                }
                case 1015: // generic spectra
                {
                  // Type 28 is a block whose whole payload is parsed by ttf2_generic_spect_2012.
                  // The other listed types read their fixed part with fill_nodata straight from
                  // the buffer, leaving nsubch float arrays of ndata values each to be read below.
                  data.set_type(strtype);
                  try
                  {
                    int nsubch = EventUtil.get_channel_number(dtype, null);
                    dGSPECTRUM gsp = null;
                    String comment = new String();
                    comment = subhead.chname;
                    ttf2_spect_statistics_2010[] statistics = null;
                    int ndata = 0;
                    int size_no_data = 0;
                    ttf2_generic_spect_2012 gen_spect = null;
                    switch( dtype )
                    {
                      case 28:
                      {
                        // The payload size is ldata minus the channel header size, checked as a
                        // byte count. After the copy, the position is at the end of this channel,
                        // and nsubch becomes the channel count the block reports.
                        b = new byte[checkedLength(buffer, subhead.ldata - ChannelHeader2010.size(), 1)];
                        buffer.get(b, 0, b.length);
                        gen_spect = new ttf2_generic_spect_2012();
                        gen_spect.fill(b);
                        nsubch = gen_spect.number_of_channels;
                        break;
                      }
                      case 38:
                      {
                        // Each block type provides its own non-data size for the length check, the
                        // per-channel value count from its header, one statistics record per
                        // sub-channel, and the dGSPECTRUM that is filled and stored below.
                        ttf2_norm_bpm_block_2010 bpm = new ttf2_norm_bpm_block_2010();
                        bpm.fill_nodata(buffer);
                        size_no_data = ttf2_norm_bpm_block_2010.my_size_no_data;
                        ndata = bpm.header.get_data_size();
                        statistics = bpm.statistics;
                        gsp = bpm.header.gs;
                        break;
                      }
                      case 39:
                      {
                        ttf2_norm_bpm_z_block_2010 bpmz = new ttf2_norm_bpm_z_block_2010();
                        bpmz.fill_nodata(buffer);
                        size_no_data = ttf2_norm_bpm_z_block_2010.my_size_no_data;
                        ndata = bpmz.header.get_data_size();
                        statistics = bpmz.statistics;
                        gsp = bpmz.header.gs;
                        break;
                      }
                      case 40:
                      {
                        ttf2_norm_bpm_s_block_2010 bpms = new ttf2_norm_bpm_s_block_2010();
                        bpms.fill_nodata(buffer);
                        size_no_data = ttf2_norm_bpm_s_block_2010.my_size_no_data;
                        ndata = bpms.header.get_data_size();
                        statistics = bpms.statistics;
                        gsp = bpms.header.gs;
                        break;
                      }
                      case 41:
                      {
                        ttf2_norm_1channel_block_2010 chan1 = new ttf2_norm_1channel_block_2010();
                        chan1.fill_nodata(buffer);
                        size_no_data = ttf2_norm_1channel_block_2010.my_size_no_data;
                        ndata = chan1.header.get_data_size();
                        statistics = chan1.statistics;
                        gsp = chan1.header.gs;
                        break;
                      }
                      case 42:
                      {
                        ttf2_norm_bpm_toroid_block_2010 tor = new ttf2_norm_bpm_toroid_block_2010();
                        tor.fill_nodata(buffer);
                        size_no_data = ttf2_norm_bpm_toroid_block_2010.my_size_no_data;
                        ndata = tor.header.get_data_size();
                        statistics = tor.statistics;
                        gsp = tor.header.gs;
                        break;
                      }
                      case 43:
                      {
                        ttf2_norm_rf_block_2010 rf = new ttf2_norm_rf_block_2010();
                        rf.fill_nodata(buffer);
                        size_no_data = ttf2_norm_rf_block_2010.my_size_no_data;
                        ndata = rf.header.get_data_size();
                        statistics = rf.statistics;
                        gsp = rf.header.gs;
                        break;
                      }
                      case 45:
                      {
                        ttf2_norm_2channel_block_2010 chan2 = new ttf2_norm_2channel_block_2010();
                        chan2.fill_nodata(buffer);
                        size_no_data = ttf2_norm_2channel_block_2010.my_size_no_data;
                        ndata = chan2.header.get_data_size();
                        statistics = chan2.statistics;
                        gsp = chan2.header.gs;
                        break;
                      }
                      case 46:
                      {
                        ttf2_ws_ws_block_2010 ws = new ttf2_ws_ws_block_2010();
                        ws.fill_nodata(buffer);
                        size_no_data = ttf2_ws_ws_block_2010.my_size_no_data;
                        ndata = ws.header.get_data_size();
                        statistics = ws.statistics;
                        gsp = ws.header.gs;
                        break;
                      }
                      case 47:
                      {
                        ttf2_norm_4channel_block_2010 chan4 = new ttf2_norm_4channel_block_2010();
                        chan4.fill_nodata(buffer);
                        size_no_data = ttf2_norm_4channel_block_2010.my_size_no_data;
                        ndata = chan4.header.get_data_size();
                        statistics = chan4.statistics;
                        gsp = chan4.header.gs;
                        break;
                      }
                      case 48:
                      {
                        ttf2_norm_cplintl_block_2010 cpl = new ttf2_norm_cplintl_block_2010();
                        cpl.fill_nodata(buffer);
                        size_no_data = ttf2_norm_cplintl_block_2010.my_size_no_data;
                        ndata = cpl.header.get_data_size();
                        statistics = cpl.statistics;
                        gsp = cpl.header.gs;
                        break;
                      }
                      case 49:
                      {
                        ttf2_norm_gunintl_block_2010 gunintl = new ttf2_norm_gunintl_block_2010();
                        gunintl.fill_nodata(buffer);
                        size_no_data = ttf2_norm_gunintl_block_2010.my_size_no_data;
                        ndata = gunintl.header.get_data_size();
                        statistics = gunintl.statistics;
                        gsp = gunintl.header.gs;
                        break;
                      }
                      case 50:
                      {
                        ttf2_norm_mcp_block_2010 mcp = new ttf2_norm_mcp_block_2010();
                        mcp.fill_nodata(buffer);
                        size_no_data = ttf2_norm_mcp_block_2010.my_size_no_data;
                        ndata = mcp.header.get_data_size();
                        statistics = mcp.statistics;
                        gsp = mcp.header.gs;
                        break;
                      }
                      case 51:
                      {
                        ttf2_norm_phm_block_2010 phm = new ttf2_norm_phm_block_2010();
                        phm.fill_nodata(buffer);
                        size_no_data = ttf2_norm_phm_block_2010.my_size_no_data;
                        ndata = phm.header.get_data_size();
                        statistics = phm.statistics;
                        gsp = phm.header.gs;
                        break;
                      }
                      case 52:
                      {
                        ttf2_norm_6channel_block_2010 chan6 = new ttf2_norm_6channel_block_2010();
                        chan6.fill_nodata(buffer);
                        size_no_data = ttf2_norm_6channel_block_2010.my_size_no_data;
                        ndata = chan6.header.get_data_size();
                        statistics = chan6.statistics;
                        gsp = chan6.header.gs;
                        break;
                      }
                      case 53:
                      {
                        ttf2_norm_8channel_block_2010 chan8 = new ttf2_norm_8channel_block_2010();
                        chan8.fill_nodata(buffer);
                        size_no_data = ttf2_norm_8channel_block_2010.my_size_no_data;
                        ndata = chan8.header.get_data_size();
                        statistics = chan8.statistics;
                        gsp = chan8.header.gs;
                        break;
                      }
                      case 60:
                      {
                        ttf2_norm_3channel_block_2010 chan3 = new ttf2_norm_3channel_block_2010();
                        chan3.fill_nodata(buffer);
                        size_no_data = ttf2_norm_3channel_block_2010.my_size_no_data;
                        ndata = chan3.header.get_data_size();
                        statistics = chan3.statistics;
                        gsp = chan3.header.gs;
                        break;
                      }
                      case 61:
                      {
                        ttf2_norm_5channel_block_2010 chan5 = new ttf2_norm_5channel_block_2010();
                        chan5.fill_nodata(buffer);
                        size_no_data = ttf2_norm_5channel_block_2010.my_size_no_data;
                        ndata = chan5.header.get_data_size();
                        statistics = chan5.statistics;
                        gsp = chan5.header.gs;
                        break;
                      }
                      case 62:
                      {
                        ttf2_norm_7channel_block_2010 chan7 = new ttf2_norm_7channel_block_2010();
                        chan7.fill_nodata(buffer);
                        size_no_data = ttf2_norm_7channel_block_2010.my_size_no_data;
                        ndata = chan7.header.get_data_size();
                        statistics = chan7.statistics;
                        gsp = chan7.header.gs;
                        break;
                      }
                      // For any other data type nothing is read, and gsp stays null.
                      default:
                        break;
                    }
                    int data_len = subhead.ldata - ChannelHeader2010.size() - size_no_data;
                    if( dtype != 28 )
                    {
                      // gsp gets the channel name, the event number as id and the event's upper
                      // time word. Fresh statistics and timing arrays are allocated rather than
                      // taken from the stream.
                      gsp.comment = comment.getBytes();
                      gsp.id = rec.event_number;
                      gsp.tm = new time_t(rec.time.timeup);
                      gsp.statistics = new float[24];
                      gsp.timing_params = new int[8];
                      // The header's value count is checked against the remaining bytes as a float
                      // count, so an oversized count throws and the entry is dropped.
                      ndata = checkedLength(buffer, ndata, 4);
                      if( data_len != ndata * nsubch * 4 )
                      {
                        System.out.println("  Spectrum data incomplete, or incorrect data length in ChannelHeader: ldata:"
                            + subhead.ldata + " subhead size: " + ChannelHeader2010.size() + " ndata: " + ndata
                            + " nsubch:" + nsubch);
                      }
                      for( int i=0; i<nsubch; i++ )
                      {
                        float[] spa = new float[ndata];
                        buffer.asFloatBuffer().get(spa);
                        buffer.position(buffer.position() + spa.length * 4);
                        if( spa.length < 0 )
                        {
                          return -4;
                        }
                        gsp.d_gspect_array = spa;
                        // Each sub-channel's statistics record supplies the mask, its first 24
                        // values as statistics, and values 24 to 31 truncated to int as timing
                        // parameters: 3.7 at index 24 gives timing_params[0] = 3.
                        gsp.stat_mask = statistics[i].mask;
                        System.arraycopy(statistics[i].val, 0, gsp.statistics, 0, 24);
                        for( int kk=0; kk<gsp.timing_params.length; kk++ )
                        {
                          gsp.timing_params[kk] = (int) statistics[i].val[kk + 24];
                        }
                        // Here the time argument is evh.time_low narrowed straight to short,
                        // keeping its low 16 bits: 1000 stays 1000 and 70000 becomes 4464.
                        if( data.set_ts_gspect_no_copy(gsp.tm, (short) evh.time_low, (short) gsp.status, gsp, i) == 0 )
                        {
                          System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                        }
                      }
                    }
                    else
                    {
                      for( int i=0; i<nsubch; i++ )
                      {
                        // For type 28, each channel brings its own dGSPECTRUM, values and first
                        // statistics record. get_size_data(i) is a byte count, so 400 bytes give
                        // 100 floats, copied into a new array.
                        gsp = gen_spect.chans.elementAt(i).header.gs;
                        gsp.comment = comment.getBytes();
                        gsp.id = rec.event_number;
                        gsp.tm = new time_t(rec.time.timeup);
                        gsp.statistics = new float[24];
                        gsp.timing_params = new int[8];
                        int ndatags = gen_spect.get_size_data(i) / 4;
                        float[] spa = new float[ndatags];
                        System.arraycopy(gen_spect.chans.get(i).data, 0, spa, 0, ndatags);
                        gsp.d_gspect_array = spa;
                        gsp.stat_mask = gen_spect.chans.get(i).statistics[0].mask;
                        System.arraycopy(gen_spect.chans.get(i).statistics[0].val, 0, gsp.statistics, 0, 24);
                        for( int kk=0; kk<gsp.timing_params.length; kk++ )
                        {
                          gsp.timing_params[kk] = (int) gen_spect.chans.get(i).statistics[0].val[kk + 24];
                        }
                        if( data.set_ts_gspect_no_copy(gsp.tm, (short) evh.time_low, (short) gsp.status, gsp, i) == 0 )
                        {
                          System.out.println("daq_data_to_cache() problem with set_ts_spect() (gen_spect)");
                        }
                      }
                    }
                    // Attaches the EqData once every sub-channel has been stored.
                    entry.data.data = data;
                    break;
                  }
                  catch( BufferUnderflowException e )
                  {
                    System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : " + subhead.chname + "\n Reason: " + e.toString());
                    RemEntry(rec,entry);
                    break;
                  }
                }
                // Structure types without a parser print a message, and parsing goes on to the
                // next channel without attaching data.
                default:
                  System.out.println("Unknown struct type: " + strtype);
                  break;
              }
            }
            else
            {
              // Unknown data types are skipped; the next channel is still found through
              // next_subhead_position.
              System.out.println("daq_data_to_cache() UNKNOWN DATA STRUCTURE TYPE:" + dtype + " for  " + subhead.chname + ", skipping\n");
            }
          }
          break;
        }
        default:
          System.out.println("Uknonwn Event Type\n");
          break;
      }

      // Once new_rec is set, AddRecord runs at the end of each block, after every channel of that
      // block has been parsed.
      if( new_rec )
      {
        AddRecord( rec );
      }
    }
    // Channels that were skipped or dropped along the way do not change this return value.
    return 0;
  }

  // element count read from the data buffer, limited to what the buffer still holds
  private static int checkedLength( ByteBuffer buf, int count, int elemSize )
  {
    // Dividing remaining by the element size avoids multiplying a count read from the stream,
    // which could overflow int. Example: with 100 bytes left and elemSize 4, a count of 25 passes
    // and 26 throws; a negative count always throws. The exception has the same type as a real
    // short read, so callers handle both in one catch.
    if( count < 0 || count > buf.remaining() / elemSize ) {
      throw new BufferUnderflowException();
    }
    return count;
  }
}
