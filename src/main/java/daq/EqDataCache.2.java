/*
 * Keeps a bounded in-memory cache of data records and looks them up by event number, by timestamp
 * or by entry name. Records live in one of two lists: the older-format `cache` or `cache2024`.
 * Most methods test `cache` first and fall back to `cache2024` only when it is null or empty, so
 * in practice one list is in use at a time. A time is flattened into a double as `timeup *
 * DAQ_DATA_TIME_LOW_SCALE + timelow` before it is compared. Index lookups return -1 for no match
 * and -2 for bad arguments. `AddRecord` evicts a record once the list holds `depth` records.
 */
package daq;
import java.util.Vector;

public class EqDataCache
{
  /**
   * Public, non-final and mutable; `FindPrevIndx` uses it as an "infinitely large" starting
   * difference, and it converts to a double exactly enough for that.
   */
  public static long ULONG_MAX = Long.MAX_VALUE;
  /**
   * Multiplier applied to `timeup` before `timelow` is added: `timeup` 3 and `timelow` 250 give
   * 3000250.0, so `timelow` is expected to stay below this value.
   */
  public static double DAQ_DATA_TIME_LOW_SCALE = 1e6;

  /**
   * Older-format record list; when it is non-null, the index-based and event-number lookups use it
   * and ignore `cache2024`.
   */
  public Vector <EqDataCacheRecord> cache = null;
  public Vector <EqDataCacheRecord_2024> cache2024 = null;
  /**
   * Capacity checked in `AddRecord`; once a list's size reaches it, each add removes one record
   * first.
   */
  private int depth;

  /**
   * Tolerance for `FindRecord`, `FindRecordMs` and their 2024 variants, in the same flattened
   * units as the times they compare.
   */
  public double max_time_diff;

  // find best fit following min and max condition.
  // how: 4 - exact match only, 8 - next later record, 16 - previous earlier record
  int find_closest_index(long evnum, int how)
  {
    // `mfit` is the returned index and stays -1 when nothing qualifies. `mid` carries the last
    // binary-search probe into the switch below, where `how` 8 or 16 walks outward from it.
    int mfit = -1;
    int mid = 0;
    int steps = 0;
    if(cache != null)
      {
	int low = 0, high = cache.size() - 1;
	// A null `data` in the first entry of the first record marks the list as slow blocks, each
	// covering a range of event ids; those are scanned linearly, not binary-searched on
	// `event_number`.
	if(cache.get(0).entry.elementAt(0).data.data == null)
	  {
            long min_dif = -1;
            int first_int, last_int;
            high = cache.size();
            for(int i = 0; i < high; i++)
              {
                // The first record whose [first, last] id range contains `evnum` wins, so
                // overlapping blocks resolve to the earliest index.
                ttf2_slow_data_block_2010 tmpbuf = cache.get(i).entry.elementAt(0).data.slblock;
                last_int = EventUtil.ttf2_slow_block_last_evid(tmpbuf);
                first_int = EventUtil.ttf2_slow_block_first_evid(tmpbuf);
                if(evnum >= first_int && evnum <= last_int)
                  {
                    mfit = i;
                    break;
                  }
              }
            // Exact mode ends here with the containing block or -1; modes 8 and 16 rescan and
            // overwrite `mfit`.
            if(how == 4)
              return mfit;
            min_dif = -1;
            high = cache.size();
            for(int i = 0; i < high; i++)
              {
                ttf2_slow_data_block_2010 tmpbuf = cache.get(i).entry.elementAt(0).data.slblock;
                last_int = EventUtil.ttf2_slow_block_last_evid(tmpbuf);
                first_int = EventUtil.ttf2_slow_block_first_evid(tmpbuf);
                // Mode 8 picks the block whose first id is nearest `evnum` on either side; mode 16
                // uses the last id instead. Example: blocks [10,19] and [20,29] with `evnum` 17 in
                // mode 8 give distances 7 and 3, so index 1. Only a strictly smaller distance
                // replaces the current pick, so ties keep the earlier block.
                if(how == 8)
                  {
                    if(min_dif < 0)
                      {
                        min_dif = Math.abs(first_int - evnum);
                        mfit = i;
                      }
                    else
                      {
                        if(min_dif > Math.abs(first_int - evnum))
                          {
                            min_dif = Math.abs(first_int - evnum);
                            mfit = i;
                          }
                      }
                  }
                if(how == 16)
                  {
                    if(min_dif < 0)
                      {
                        min_dif = Math.abs(last_int - evnum);
                        mfit = i;
                      }
                    else
                      {
                        if(min_dif > Math.abs(last_int - evnum))
                          {
                            min_dif = Math.abs(last_int - evnum);
                            mfit = i;
                          }
                      }                    
                  }

              }
          }
        else
	{
	  // Binary search needs records in ascending `event_number` order. An exact hit sets `mfit`;
	  // otherwise the loop ends with `mid` at the last probe, which sits next to where `evnum`
	  // would be inserted.
	  while(high >= low)
	    {
	      steps++;
	      mid = (low + high) >> 1;
	      EqDataCacheRecord rec = cache.get(mid);
	      if(evnum < rec.event_number)
		high = mid-1;
	      else if(evnum > rec.event_number)
		low = mid+1;
	      else
		{
		  mfit = mid;
		  break;
		}
	    }
	
          // Mode 4 keeps `mfit`, the exact hit or -1. Modes 8 and 16 want a strictly later or
          // strictly earlier record, so an exact hit is stepped past. Example: numbers 10, 20, 30
          // with `evnum` 20 give index 2 in mode 8 and index 0 in mode 16.
          switch(how)
            {
            case 4:
              break;
            case 8:
              // If the last probe was greater, `low` had to end at `mid`, so every earlier record
              // is smaller and `mid` is the first record after `evnum`.
              if(cache.get(mid).event_number > evnum)
                {
                  mfit = mid;
                  break;
                }
              while(cache.get(mid).event_number <= evnum)
                {
                  mid++;
            
                  // Walking past the last record means no later record exists, which returns -1
                  // directly.
                  if(mid >= cache.size())
                    return -1;
                  steps++;
	      
                  if(cache.get(mid).event_number > evnum)
                    {
                      mfit = mid;
                      break;
                    }
                }
              break;
            case 16:
              // Mirror of mode 8: a smaller last probe is already the nearest earlier record;
              // otherwise step back, returning -1 below index 0.
              if(cache.get(mid).event_number < evnum)
                {
                  mfit = mid;
                  break;
                }
              while(cache.get(mid).event_number >= evnum)
                {
                  mid--;
	      
                  if(mid < 0)
                    return -1;
                  steps++;
	      
                  if(cache.get(mid).event_number < evnum)
                    {
                      mfit = mid;
                      break;
                    }
                }	    
              break;
            }
	}
      }
    else if(cache2024 != null)
      {
	int low = 0, high = cache2024.size() - 1;
	// For the 2024 list the test is the other way round: non-null `data` means individually
	// numbered events and uses the binary search, and null means slow blocks.
	if(cache2024.get(0).entry.elementAt(0).data.data != null) // binary search could be used
	  {
	    while(high >= low)
	      {
		steps++;
		mid = (low + high) >> 1;
		EqDataCacheRecord_2024 rec = cache2024.get(mid);
		if(evnum < rec.event_number) 
		  high = mid - 1;
		else if(evnum > rec.event_number)
		  low = mid + 1;
		else
		  {
		    mfit = mid;
		    break;
		}
	      }
	    // Same mode handling as the older list: 4 exact only, 8 first strictly greater
	    // `event_number`, 16 last strictly smaller, -1 when the walk leaves the list.
	    switch(how)
            {
            case 4:
              break;
            case 8:
              if(cache2024.get(mid).event_number > evnum)
                {
                  mfit = mid;
                  break;
                }
              while(cache2024.get(mid).event_number <= evnum)
                {
                  mid++;
            
                  if(mid >= cache2024.size())
                    return -1;
                  steps++;
	      
                  if(cache2024.get(mid).event_number > evnum)
                    {
                      mfit = mid;
                      break;
                    }
                }
              break;
            case 16:
              if(cache2024.get(mid).event_number < evnum)
                {
                  mfit = mid;
                  break;
                }
              while(cache2024.get(mid).event_number >= evnum)
                {
                  mid--;
	      
                  if(mid < 0)
                    return -1;
                  steps++;
	      
                  if(cache2024.get(mid).event_number < evnum)
                    {
                      mfit = mid;
                      break;
                    }
                }	    
              break;
            }	    
	  }
	else // slow interface event
	  {
            // Declared long so that `first_int - evnum` and `last_int - evnum` are worked out in
            // long arithmetic before `Math.abs`.
            long first_int, last_int;
            long min_dif;
            high = cache2024.size();
            for(int i = 0; i < high; i++)
              {
                ttf2_slow_data_block_2024 tmpbuf = cache2024.get(i).entry.elementAt(0).data.slblock2024;
                last_int = EventUtil.ttf2_slow_block_last_evid(tmpbuf);
                first_int = EventUtil.ttf2_slow_block_first_evid(tmpbuf);
                if(evnum >= first_int && evnum <= last_int)
                  {
                    mfit = i;
                    break;
                  }
              }
            // As with the older slow blocks, mode 4 returns the containing block; modes 8 and 16
            // fall through to the nearest-distance scan.
            if(how == 4)
              return mfit;
            min_dif = -1;
            high = cache2024.size();
            for(int i = 0; i < high; i++)
              {
                ttf2_slow_data_block_2024 tmpbuf = cache2024.get(i).entry.elementAt(0).data.slblock2024;
                last_int = EventUtil.ttf2_slow_block_last_evid(tmpbuf);
                first_int = EventUtil.ttf2_slow_block_first_evid(tmpbuf);
                if(how == 8)
                  {
                    if(min_dif < 0)
                      {
                        min_dif = Math.abs(first_int - evnum);
                        mfit = i;
                      }
                    else
                      {
                        if(min_dif > Math.abs(first_int - evnum))
                          {
                            min_dif = Math.abs(first_int - evnum);
                            mfit = i;
                          }
                      }
                  }
                if(how == 16)
                  {
                    if(min_dif < 0)
                      {
                        min_dif = Math.abs(last_int - evnum);
                        mfit = i;
                      }
                    else
                      {
                        if(min_dif > Math.abs(last_int - evnum))
                          {
                            min_dif = Math.abs(last_int - evnum);
                            mfit = i;
                          }
                      }                    
                  }

              }
          }
      }
    else
      mfit = -1;
    return mfit;
  }

  
  // find record closest in time following the how condition (4, 8 or 16 as above).
  int find_closest_index(time_stamp evtime, int how)
  {
    int mfit = -1;
    int mid = 0;
    int steps = 0;
    // The target time is flattened the same way as record times so they compare directly. Modes 16
    // and 8 first shift it by `mdiff`: `timeup` 2 and `timelow` 0 give 2000000, and mode 16 then
    // searches for 1925000.
    double ctm = ((double) evtime.timeup) * DAQ_DATA_TIME_LOW_SCALE + (double) evtime.timelow;
    double ct = 0.0; // this is the current cache time
    // Because of this shift, modes 8 and 16 only accept records at least 75000 flattened units
    // after or before the requested time.
    double mdiff = 75000.0;
    
    if(how == 16)
      ctm -= mdiff;
    else if(how == 8)
      ctm += mdiff;
      
    if(cache != null && !cache.isEmpty())
      {
	int low = 0, high = cache.size() - 1;
	// Binary search on flattened time assumes records are in ascending time order. `ct` keeps the
	// time of the last probed record for the switch that follows.
	while(high >= low)
	  {
	    steps++;
	    mid = (low + high) >> 1;
	    EqDataCacheRecord rec = cache.get(mid);
	    ct = ((double) rec.time.timeup) * DAQ_DATA_TIME_LOW_SCALE + (double) rec.time.timelow;
	    if(ctm < ct)
	      high = mid - 1;
	    else if(ctm > ct)
	      low = mid + 1;
	    else
	      {
		mfit = mid;
		break;
	      }
	  }

	switch(how)
          {
          case 4:
            break;
          case 8:
            // If the last probe is at or after the shifted target, it is the first such record;
            // otherwise the loop steps forward, recomputing `ct`, until one is found or the list
            // ends with -1.
            if(ct >= ctm)
              {
                mfit = mid;
                break;
              }
            while(ct < ctm)
              {
                mid++;
            
                if(mid >= cache.size())
                  return -1;
                steps++;
	      
		ct = ((double) cache.get(mid).time.timeup) * DAQ_DATA_TIME_LOW_SCALE + (double) cache.get(mid).time.timelow;
	      
                if(ct >= ctm)
                  {
                    mfit = mid;
                    break;
                  }
              }
            break;
          case 16:
            // Mirror case for mode 16: the last probe at or before the shifted target is returned,
            // else step back until `ct <= ctm` or below index 0.
            if(ct <= ctm)
              {
                mfit = mid;
                break;
              }
            while(ct > ctm)
              {
                mid--;
	      
                if(mid < 0)
                  return -1;
                steps++;
	      
		ct = ((double) cache.get(mid).time.timeup) * DAQ_DATA_TIME_LOW_SCALE + (double) cache.get(mid).time.timelow;
	      
                if(ct <= ctm)
                  {
                    mfit = mid;
                    break;
                  }
              }	    
            break;
          }
      }
    else if(cache2024 != null && !cache2024.isEmpty())
      {
	int low = 0, high = cache2024.size() - 1;
	// Same time search over the 2024 list, used only when `cache` is null or empty.
	while(high >= low)
	  {
	    steps++;
	    mid = (low + high) >> 1;
	    EqDataCacheRecord_2024 rec = cache2024.get(mid);
	    
	    ct = ((double) rec.time.timeup) * DAQ_DATA_TIME_LOW_SCALE + (double) rec.time.timelow;
	    if(ctm < ct)
	      high = mid - 1;
	    else if(ctm > ct)
	      low = mid + 1;
	    else
	      {
		mfit = mid;
		break;
	      }
	  }
	
	switch(how)
          {
          case 4:
            break;
          case 8:
            if(ct >= ctm)
              {
                mfit = mid;
                break;
              }
            while(ct < ctm)
              {
                mid++;
            
                if(mid >= cache2024.size())
                  return -1;
                steps++;
	      
		ct = ((double) cache2024.get(mid).time.timeup) * DAQ_DATA_TIME_LOW_SCALE + (double) cache2024.get(mid).time.timelow;
	      
                if(ct >= ctm)
                  {
                    mfit = mid;
                    break;
                  }
              }
            break;
          case 16:
            if(ct <= ctm)
              {
                mfit = mid;
                break;
              }
            while(ct > ctm)
              {
                mid--;
	      
                if(mid < 0)
                  return -1;
                steps++;
	      
		ct = ((double) cache2024.get(mid).time.timeup) * DAQ_DATA_TIME_LOW_SCALE + (double) cache2024.get(mid).time.timelow;
	      
                if(ct <= ctm)
                  {
                    mfit = mid;
                    break;
                  }
              }	    
            break;
          }
      }
    else
      mfit = -1;
    return mfit;
  }

  

  public EqDataCacheRecord FindPrevRecord(time_stamp ts)
  {
    // Mode 16 returns the latest record at or before `ts` minus 75000 units, not the latest one
    // before `ts` itself.
    int indx = find_closest_index(ts, 16);
    if(indx >= 0)
      return cache.get(indx);
    else
      return null;
  }

  public EqDataCacheRecord_2024 FindPrevRecord_2024(time_stamp ts)
  {
    // The index comes from `find_closest_index`, which searches `cache` first when that list is
    // non-empty; the index is then read from `cache2024`.
    int indx = find_closest_index(ts, 16);
    if(indx >= 0)
      return cache2024.get(indx);
    else
      return null;
  }

  
  public int FindPrevIndx(time_stamp ts)
  {
    // Unlike `FindPrevRecord`, this is a linear scan with no shift and no ordering assumption; it
    // returns the record with the smallest strictly positive gap before `ts`.
    int nold = -1;
    double old = ULONG_MAX;
    double ctm = ((double) ts.timeup) * DAQ_DATA_TIME_LOW_SCALE + (double) ts.timelow;

    if(cache != null)
      {
	for(int i = 0; i<cache.size(); i++)
	  {
	    EqDataCacheRecord rec = cache.get(i);
	    
	    double diff = ctm - (rec.time.timeup * DAQ_DATA_TIME_LOW_SCALE + rec.time.timelow);
	    // A record at exactly `ts` gives a gap of 0 and is skipped. Example: records at 100, 200
	    // and 300 with `ts` 250 give gaps 150, 50 and -50, so the result is index 1.
	    if(diff > 0 && diff < old)
	      {
		old = diff;
		nold = i;
	      }
	  }
      }
    else if(cache2024 != null)
      {
	for(int i = 0; i < cache2024.size(); i++)
	  {
	    EqDataCacheRecord_2024 rec = cache2024.get(i);
	    double diff = ctm - (rec.time.timeup * DAQ_DATA_TIME_LOW_SCALE + rec.time.timelow);
	    if(diff > 0 && diff < old)
	      {
		old = diff;
		nold = i;
	      }
	  }
      }
    if(nold >= 0)
      return nold;
    else
      return -1; 
  }

    //Finds index of the first entry in a given record with the name given
  public int find_by_name(int where, String name)
  {
    // Returns -2 for a negative index, a null or empty name, or an index past the end of the
    // active list. It returns -1 when no entry matches or both lists are null or empty; otherwise
    // it returns the entry's position in that record.
    if(where >=0 && name != null && name.length() != 0)
      {
      if(cache != null && !cache.isEmpty())
        {
          if(where >= cache.size())
            return -2;
          EqDataCacheRecord rec = cache.get(where);
          for(int i = 0; i < rec.entry.size(); i++)
            {
              EqDataCacheEntry ent = rec.entry.get(i);
              // `compareTo` equal to 0 means an exact, case-sensitive match; the first matching
              // entry wins even if names repeat.
              if(name.compareTo(ent.name) == 0)
                return i;
            }
        }
      else if(cache2024 != null && !cache2024.isEmpty())
        {
          if(where >= cache2024.size())
            return -2;
          EqDataCacheRecord_2024 rec = cache2024.get(where);
          for(int i = 0; i < rec.entry.size(); i++)
            {
              EqDataCacheEntry ent = rec.entry.get(i);
              if(name.compareTo(ent.name) == 0)
                return i;
            }        
        }
      }
    else 
      return -2;
    return -1;
  }

    //Finds index of the first entry in a given record with the name given
  public int find_by_name(EqDataCacheRecord rec, String name)
  {
    // Same result codes as the index overload: -2 for a null record or a null or empty name, -1
    // for no match.
    if(rec != null && name != null && name.length() != 0)
      {
        for(int i = 0; i < rec.entry.size(); i++)
          {
            EqDataCacheEntry ent = rec.entry.get(i);
            if(name.compareTo(ent.name) == 0)
              return i;
          }
      }
    else 
      return -2;
    return -1;
  }

  public int find_by_name(EqDataCacheRecord_2024 rec, String name)
  {
    if(rec != null && name != null && name.length() != 0)
      {
        for(int i = 0; i < rec.entry.size(); i++)
          {
            EqDataCacheEntry ent = rec.entry.get(i);
            if(name.compareTo(ent.name) == 0)
              return i;
          }
      }
    else 
      return -2;
    return -1;
  }
  
  
  public int RemRecord(int pos)
  {
    // Returns -2 when `pos` is beyond the size of either non-null list, even though only one list
    // is then changed. A negative `pos` passes this check.
    if((cache != null && cache.size() <= pos) || (cache2024 != null && cache2024.size() <= pos)) 
      return -2;
    if(cache != null && !cache.isEmpty())
    {
      // Vector throws `ArrayIndexOutOfBoundsException` for an out-of-range index; the exception is
      // logged here and the method still returns 0.
      try {
       cache.remove(pos);
      } catch (ArrayIndexOutOfBoundsException e)
        {
          System.err.println(e.toString());
          System.out.println("Coulnd't remove record " + Integer.toString(pos));
        }
    } 
    else if(cache2024 != null && !cache2024.isEmpty())
      {
        try {
          cache2024.remove(pos);
        } catch (ArrayIndexOutOfBoundsException e)
          {
            System.err.println(e.toString());
            System.out.println("Coulnd't remove record2024 " + Integer.toString(pos));
          }
      }
    return 0;
  }

  public int GetNRecords()
  {
    // Counts whichever list is non-empty, checking `cache` first; it returns 0 when both are null
    // or empty.
    if(cache != null && !cache.isEmpty()) 
      return cache.size();
    else if(cache2024 != null && !cache2024.isEmpty())
      return cache2024.size();
    else 
      return 0;
  }

  public boolean RemEntry(EqDataCacheRecord rec, EqDataCacheEntry ent)
  {
    // Return values are inverted: true means nothing was removed (null arguments or no equal
    // entry), and false means the first equal entry was removed.
    if(rec == null || ent == null)
      return true;
    for(int i = 0; i < rec.entry.size(); i++)
      {
	// Matching uses `equals`, and only the first equal entry is removed.
	if(ent.equals(rec.entry.get(i)))
	  {
	    System.out.println("cache entry ent equals to rec.entry[" + Integer.toString(i) + "]");
	    rec.entry.remove(i);
	    return false;
	  }
      }
    return true;
  }

  public boolean RemEntry(EqDataCacheRecord_2024 rec, EqDataCacheEntry ent)
  {
    if(rec == null || ent == null)
      return true;
    for(int i = 0; i < rec.entry.size(); i++)
      {
	if(ent.equals(rec.entry.get(i)))
	  {
	    System.out.println("cache entry ent equals to rec.entry[" + Integer.toString(i) + "]");
	    rec.entry.remove(i);
	    return false;
	  }
      }
    return true;
  }

  public boolean RemRecord(EqDataCacheRecord rec)
  {
    // Same convention as `RemEntry`: false after a removal, true if `rec` is null or not found.
    if(rec == null)
      return true;
    if(cache != null)
      {
	for(int i = 0; i < cache.size(); i++)
	  {
	    if(rec.equals(cache.get(i)))
	      {
		// Removal by index goes through `RemRecord(int)`, which checks bounds and picks the list.
		RemRecord(i);
		return false;
	      }
	  }
      }
    return true;
  }
 
  public boolean RemRecord(EqDataCacheRecord_2024 rec)
  {
    if(rec == null)
      return true;
    // Searches `cache2024` for `rec`; the index found is then removed through `RemRecord(int)`,
    // which acts on `cache` when that list is non-empty.
    if(cache2024 != null)
      {
	for(int i = 0; i < cache2024.size(); i++)
	  {
	    if(rec.equals(cache2024.get(i)))
	      {
		RemRecord(i);
		return false;
	      }
	  }
      }
    return true;
  }

  public int AddRecord(EqDataCacheRecord rec)
  {
    if(rec == null)
      return -2;
    // Clears the record's flags before storing. Records are always appended, so the binary
    // searches stay valid only if callers add them in ascending event-number and time order.
    rec.flags = 0;
    if(cache != null)
      {
	// Below capacity the record is simply appended.
	if(cache.size() < depth)
	  {
	    cache.add(rec);
	    return 0;
	  }
	else
	  {
	    // At capacity, the index from `FindFirstIndx(0)` is removed first. A non-zero result from
	    // `RemRecord` is passed back and the new record is not added.
	    int indx = FindFirstIndx(0);
	    int ret = -1;
	    System.out.println("Her we are");
	    if((ret = RemRecord(indx)) != 0)
	      return ret;
	    cache.add(rec);
	    return 0;
	  }
      }
    else
      return -7;
  }
  
  public int AddRecord(EqDataCacheRecord_2024 rec)
  {
    if(rec == null)
      return -2;
    rec.flags = 0;
    if(cache2024 != null)
      {
	if(cache2024.size() < depth)
	  {
	    cache2024.add(rec);
	    return 0;
	  }
	else
	  {
	    // Same eviction path as the older list, using the index from `FindFirstIndx(0)`.
	    int indx = FindFirstIndx(0);
	    int ret = -1;
	    System.out.println("Her we are");
	    if((ret = RemRecord(indx)) != 0)
	      return ret;
	    cache2024.add(rec);
	    return 0;
	  }
      }
    else
      return -7;
  }

  public EqDataCacheRecord FindRecord(time_stamp time)
  {
    if(cache == null)
      return null;
    EqDataCacheRecord rec;
    int found = -1;
    double mindiff = -1.0;
    // Linear scan over every record, with no ordering assumed. It keeps the record nearest `time`
    // within `max_time_diff`, keeps the earlier one on ties, and returns null if none is close
    // enough. Example: with tolerance 500, records at 1000 and 1400, and a target of 1300, the
    // gaps are 300 and 100, so the second record is returned.
    for(int i = 0; i < cache.size(); i++)
      {
	rec = cache.get(i);
	double t1 = ((double)time.timeup)*DAQ_DATA_TIME_LOW_SCALE
	  + (double)time.timelow;
	double t2 = ((double)rec.time.timeup) * DAQ_DATA_TIME_LOW_SCALE
	  + (double)rec.time.timelow;
	if(Math.abs(t1 - t2) <= max_time_diff) // okay close enough
	  {
	    if(mindiff < 0.0) // first find
	      {
		mindiff = Math.abs(t1 - t2);
		found = i;
	      }
	    else // lets find better fit
	      if(mindiff > Math.abs(t1 - t2))
		{
		  mindiff = Math.abs(t1 - t2);
		  found = i;
		}
	  }
      }
    if(found >= 0)
      return cache.get(found);
    else 
      return null;
  }
  
  public EqDataCacheRecord_2024 FindRecord_2024(time_stamp time)
  {
    if(cache2024 == null)
      return null;
    EqDataCacheRecord_2024 rec;
    int found = -1;
    double mindiff = -1.0;
    // Same nearest-within-tolerance scan as `FindRecord`, over `cache2024`.
    for(int i = 0; i < cache2024.size(); i++)
      {
	rec = cache2024.get(i);
	double t1 = ((double)time.timeup)*DAQ_DATA_TIME_LOW_SCALE
	  + (double)time.timelow;
	double t2 = ((double)rec.time.timeup) * DAQ_DATA_TIME_LOW_SCALE
	  + (double)rec.time.timelow;
	if(Math.abs(t1 - t2) <= max_time_diff) // okay close enough
	  {
	    if(mindiff < 0.0) // first find
	      {
		mindiff = Math.abs(t1 - t2);
		found = i;
	      }
	    else // lets find better fit
	      if(mindiff > Math.abs(t1 - t2))
		{
		  mindiff = Math.abs(t1 - t2);
		  found = i;
		}
	  }
      }
    if(found >= 0)
      return cache2024.get(found);
    else 
      return null;
  }

  public EqDataCacheRecord FindRecordMs(time_stamp time)
  {
    if(cache == null)
      return null;
    EqDataCacheRecord rec;
    int found = -1;
    double mindiff = -1.0;
    for(int i = 0; i < cache.size(); i++)
      {
	rec = cache.get(i);
	// Unlike `FindRecord`, `timelow` is divided by 1000 before it is added, so `timeup` 1 and
	// `timelow` 5000 give 1000005.0. `max_time_diff` is compared in these units.
	double t1 = ((double)time.timeup)*DAQ_DATA_TIME_LOW_SCALE
	  + (double)time.timelow/(double)1e3;
	double t2 = ((double)rec.time.timeup) * DAQ_DATA_TIME_LOW_SCALE
	  + (double)rec.time.timelow/(double)1e3;
	if(Math.abs(t1 - t2) <= max_time_diff) // okay close enough
	  {
	    if(mindiff < 0.0) // first find
	      {
		mindiff = Math.abs(t1 - t2);
		found = i;
	      }
	    else // lets find better fit
	      if(mindiff > Math.abs(t1 - t2))
		{
		  mindiff = Math.abs(t1 - t2);
		  found = i;
		}
	  }
      }
    if(found >= 0)
      return cache.get(found);
    else 
      return null;
  }

  public EqDataCacheRecord_2024 FindRecordMs_2024(time_stamp time)
  {
    if(cache2024 == null)
      return null;
    EqDataCacheRecord_2024 rec;
    int found = -1;
    double mindiff = -1.0;
    for(int i = 0; i < cache2024.size(); i++)
      {
	rec = cache2024.get(i);
	// Same reduced-`timelow` scaling as `FindRecordMs`, applied to the 2024 list.
	double t1 = ((double)time.timeup)*DAQ_DATA_TIME_LOW_SCALE
	  + (double)time.timelow/(double)1e3;
	double t2 = ((double)rec.time.timeup) * DAQ_DATA_TIME_LOW_SCALE
	  + (double)rec.time.timelow/(double)1e3;
	if(Math.abs(t1 - t2) <= max_time_diff) // okay close enough
	  {
	    if(mindiff < 0.0) // first find
	      {
		mindiff = Math.abs(t1 - t2);
		found = i;
	      }
	    else // lets find better fit
	      if(mindiff > Math.abs(t1 - t2))
		{
		  mindiff = Math.abs(t1 - t2);
		  found = i;
		}
	  }
      }
    if(found >= 0)
      return cache2024.get(found);
    else 
      return null;
  }

  public EqDataCacheEntry FindChannel(EqDataCacheRecord rec, String name)
  {
    if(rec == null || name == null)
      return null; // either null record, or request for null string may cause it
    int indx;
    // Both -1 (no match) and -2 (empty name) from `find_by_name` come back as null.
    indx = find_by_name(rec, name);
    
    if(indx < 0)
      return null;
    return rec.entry.get(indx);
  }

  public EqDataCacheEntry FindChannel(EqDataCacheRecord_2024 rec, String name)
  {
    if(rec == null || name == null)
      return null; // either null record, or request for null string may cause it
    int indx;
    indx = find_by_name(rec, name);
    
    if(indx < 0)
      return null;
    return rec.entry.get(indx);
  }

  public EqDataCacheEntry FindChannel(time_stamp time, String name)
  {
    if(name == null || name.length() == 0)
      return null;
    // Resolves the record with the tolerance-based `FindRecord`, so a channel is found only if
    // some record lies within `max_time_diff` of `time`.
    EqDataCacheRecord rec = this.FindRecord(time);
    if(rec == null)
      return null;
    return FindChannel(rec, name);
  }


  public EqDataCacheEntry FindChannel_2024(time_stamp time, String name)
  {
    if(name == null || name.length() == 0)
      return null;
    // Same two-step lookup over the 2024 list via `FindRecord_2024`.
    EqDataCacheRecord_2024 rec = this.FindRecord_2024(time);
    if(rec == null)
      return null;
    return FindChannel(rec, name);
  }

  public EqDataCacheRecord FindRecord(int evnum)
  {
    if(cache == null)
      return null;
    int indx;
    // The int is widened to long for the shared search; mode 4 accepts only an exact event number,
    // or a slow block whose range contains it.
    indx = find_closest_index(evnum, 4);
    if(indx >= 0)
      return cache.get(indx);
    else
      return null;
  }

  public EqDataCacheRecord_2024 FindRecord_2024(long evnum)
  {
    if(cache2024 == null)
      return null;
    int indx;
    // Exact mode, as in `FindRecord(int)`, but the found index is read from `cache2024`.
    indx = find_closest_index(evnum, 4);
    if(indx >= 0)
      return cache2024.get(indx);
    else
      return null;
  }
  
  public EqDataCacheEntry FindChannel(int evnum, String name)
  {
    if(name == null || name.length() == 0)
      return null;
    // Overload choice selects the list: an int event number goes to `cache`, and a long one goes
    // to the 2024 overload below.
    EqDataCacheRecord rec = FindRecord(evnum);
    if(rec == null)
      return null;
    int indx;
    indx = find_by_name(rec, name);
    
    if(indx < 0)
      return null;
    return rec.entry.get(indx);
  }

  public EqDataCacheEntry FindChannel(long evnum, String name)
  {
    if(name == null || name.length() == 0)
      return null;
    // Reached only with a long argument, so callers passing an int literal get the older-format
    // overload instead.
    EqDataCacheRecord_2024 rec = FindRecord_2024(evnum);
    if(rec == null)
      return null;
    int indx;
    indx = find_by_name(rec, name);
    
    if(indx < 0)
      return null;
    return rec.entry.get(indx);
  }

}
