/*
 * Holds acquired event records in one of two Vectors, an int-event-number list (cache) or a 64-bit
 * list (cache2024), and answers queries over them by timestamp or event number. Only one list is
 * meant to be live at a time: the constructors create cache, and switch_to_evid64bitmode swaps to
 * the other, discarding what was held. Every search is a linear scan that returns an index, and
 * the record-returning wrappers turn a negative index into null. Boolean getters return true for
 * "nothing found" and false for success. A ReentrantLock guards depth and time-difference changes;
 * callers take it around other operations through lock/unlock or the how flags.
 */
package daq;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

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

public class EqDataCache
{

/** Data cache record search parameter
 * search parameter 
 */
	static final int EQCACHE_FIND_TIME		=		0x200;
	/**
	 * The key-selection bits are tested TIME first, so a value carrying both TIME and EVNUM
	 * searches by time; a value with neither makes the index finders return EQCACHE_ERROR_PARAM.
	 */
	static final int EQCACHE_FIND_EVNUM		=		0x400;
	/**
	 * When this bit is set, the scans skip records whose EQCACHE_FLAG_SEEN bit is set; without it,
	 * seen records take part like any other.
	 */
	static final int EQCACHE_FIND_NOTSEEN	=		0x800; // < - - additional parameter for find first/last/next etc  * - must be combined with find_...
/** Data cache entry flag
 * seen flag of entry
 */
	static final int EQCACHE_FLAG_SEEN		=		0x0001;
/** Data cache manipulation function return values
 * data cache function return values
 */
	static final int EQCACHE_OK						=		0;
	/**
	 * Among these codes, only EQCACHE_ERROR_PARAM is returned by the methods here, and only by the
	 * FindFirst/FindLast index finders.
	 */
	static final int EQCACHE_ERROR_EMPTY				=		-1;
	static final int EQCACHE_ERROR_PARAM				=		-2;
	static final int EQCACHE_ERROR_NEW				=		-3;
	static final int EQCACHE_ERROR_WEIRD				=		-4; // very strange appeared while operation with cache
	static final int EQCACHE_UNSUPPORTED_DATA_TYPE	=		-5;
	static final int EQCACHE_UNKNOWN_DATA_TYPE		=		-6;
	static final int EQCACHE_INVALID_CACHE			=		-7;

	/**
	 * These are the largest signed Java values, used as "nothing found yet" starting bounds in the
	 * minimum searches.
	 */
	public static int UINT_MAX  = Integer.MAX_VALUE;
  /**
   * Public, non-final and mutable; `FindPrevIndx` uses it as an "infinitely large" starting
   * difference, and it converts to a double exactly enough for that.
   */
	public static long ULONG_MAX  = Long.MAX_VALUE;
  /**
   * Multiplier applied to `timeup` before `timelow` is added: `timeup` 3 and `timelow` 250 give
   * 3000250.0, so `timelow` is expected to stay below this value.
   */
	/**
	 * Scale for combining a timestamp into one number, timeup*1E6 + timelow. For example, 5:200000
	 * becomes 5200000.0.
	 */
	public static double DAQ_DATA_TIME_LOW_SCALE = 1E+6;
	/* max time difference in us between records/entries */
	static final double EQCACHE_MAX_TIME_DIFF		=			91000.0;

	/**
	 * This counter is not read or written by any method in this class.
	 */
	int to_file_cnt = 0;
	/**
	 * The field is static, so every constructor that assigns it through this changes the value
	 * seen by all instances.
	 */
	static boolean NO_EQDATA = false;
    /**
     * Upper bound on how many name/value pairs of a single block are stored; any pairs beyond it
     * are dropped.
     */
    /**
     * Upper bound on how many name-value pairs the structure type 16 branch stores per channel.
     * The field is public, static and not final, so any code can change it, and later calls use
     * the new value.
     */
  /**
   * Upper bound on the number of name/value pairs taken from one named-values block (structure
   * type 16). It is public and static but not final, so changing it at run time changes how many
   * pairs later calls keep. With 128, a block that announces 200 pairs yields only its first 128,
   * and the rest of that block is not read.
   */
    /**
     * Upper bound on the name-value pairs decoded per channel. It is public, static and not final,
     * so changing it at run time changes that cap for every instance. With the default 128, a
     * block claiming 200 pairs yields 128 values, and the rest is passed over when the next
     * channel header is repositioned.
     */
	public static int TS_SPECTRUM_LENGTH = 128;
  /**
   * Older-format record list; when it is non-null, the index-based and event-number lookups use it
   * and ignore `cache2024`.
   */
  /**
   * Records held by this cache. It starts null and must be assigned before daq_data_to_cache is
   * called; otherwise that method returns -7 without reading the input.
   */
	/**
	 * Holds the pre-2024 records; when it is non-null, the list overload builds new records as
	 * EqDataCacheRecord rather than the 2024 kind.
	 */
	/**
	 * This is the int-event-number record list. It is null while the 64-bit mode is active.
	 */
	public Vector<EqDataCacheRecord> cache = null;
	/**
	 * Records filled by daq_data_to_cache. While this is null, the method returns -7 without
	 * reading the buffer, so the owner must assign a Vector first.
	 */
	/**
	 * This is the 64-bit record list. It is non-null only after switch_to_evid64bitmode(true), and
	 * its non-null state is what is_evid64bitmode reports.
	 */
	public Vector<EqDataCacheRecord_2024> cache2024 = null;
	/**
	 * Created on first use in the list overload and filled only while it is still null or empty,
	 * so descriptions come from the first call that meets unhandled types.
	 */
    public List<EqDataDescription> eqdatadescriptions = null;

  /**
   * Capacity checked in `AddRecord`; once a list's size reaches it, each add removes one record
   * first.
   */
    /**
     * Value reported by GetDepth.
     */
	/**
	 * This is the capacity IsFull compares against. SetDepth accepts only positive values.
	 */
	private int depth;
  /**
   * Tolerance for `FindRecord`, `FindRecordMs` and their 2024 variants, in the same flattened
   * units as the times they compare.
   */
	/**
	 * This is the allowed time gap between records, in the same microsecond units as
	 * EQCACHE_MAX_TIME_DIFF. It is set under the lock by SetTimeDiff.
	 */
	public double max_time_diff;

	/**
	 * The lock is reentrant, so a thread that already holds it through lock() can still call
	 * SetDepth or pass how=true without blocking itself.
	 */
	private ReentrantLock lock = new ReentrantLock();

    /**
     * This constructor uses the default depth of 300 and starts in int-event-number mode with an
     * empty cache.
     */
    public EqDataCache()
	{
		this.depth = 300;
		this.NO_EQDATA = false;
		this.max_time_diff = EQCACHE_MAX_TIME_DIFF;
		cache = new Vector<EqDataCacheRecord>();
		
	}

    public EqDataCache(int dep)
	{
		this.depth = dep;
		this.NO_EQDATA = false;
		this.max_time_diff = EQCACHE_MAX_TIME_DIFF;
		try {
		cache = new Vector<EqDataCacheRecord>();
		} catch (IllegalArgumentException e) {
			System.out.println("cache couldn't be created, reason: " + e.toString());
		}
	}

    /**
     * Unlike the other constructors, this one leaves max_time_diff at Java's default of 0.0. It
     * stores eqdata into the shared static NO_EQDATA.
     */
    public EqDataCache(int dep, boolean eqdata)
	{
		this.depth = dep;
		this.NO_EQDATA = eqdata;
			try {
				cache = new Vector<EqDataCacheRecord>();
				} catch (IllegalArgumentException e) {
					System.out.println("cache couldn't be created, reason: " + e.toString());
				}
				if(cache == null) {
					System.out.println("cache is null");
				} else {
					System.out.println("records cache is created");
				}
	}

	/**
	 * Replacing the live list with a fresh empty one drops every record held so far. The method
	 * returns true only if creation threw, and false on success.
	 */
	public boolean switch_to_evid64bitmode(boolean doit) {

		try {
			if(doit) {
				cache2024 = new Vector<EqDataCacheRecord_2024>();
				cache = null;
			} else {
				cache = new Vector<EqDataCacheRecord>();
				cache2024 = null;
			}
		} catch (IllegalArgumentException e) {
			System.out.println("switch_to_evid64bitmode: cache(2024)couldn't be created, reason: " + e.toString());
			return true;
		}
		return false;
	}
	public boolean is_evid64bitmode() {
		if(cache2024 != null)
			return true;
		else 
			return false;
	}

	/**
	 * The Find*, IsFull, IsEmpty, CleanAllSeen and CleanCache methods take no lock themselves, so
	 * callers that share the cache wrap them in lock()/unlock().
	 */
	public void lock()
	{
		lock.lock();
	}

	public void unlock()
	{
		lock.unlock();
	}

	boolean is_locked_by_me()
	{
		return lock.isHeldByCurrentThread();
	}
	
	/**
	 * It returns true and leaves depth unchanged when dpth is zero or negative. Otherwise it sets
	 * depth under the lock and returns false.
	 */
	public boolean SetDepth(int dpth)
	{
		if(dpth <= 0)
		{
		    return true;
		}
	    this.lock();
    	this.depth = dpth;
		this.unlock();
		return false;
	}
	
	/**
	 * The float argument widens to double when stored.
	 */
	public void SetTimeDiff(float df)
	{
	    this.lock();
	    this.max_time_diff = df;
    	this.unlock();
	}
	
	/**
	 * Full means the live list's size is exactly equal to depth.
	 */
	public boolean IsFull()
	{
		if ((cache != null && cache.size() == depth) ||
		    (cache2024 != null && cache2024.size() == depth) )
			return true;
		return false;
	}

	/**
	 * If both lists are null, neither test matches and the result is false, not true.
	 */
	public boolean IsEmpty()
	{
		if ((cache != null && cache.size() == 0) ||
		    (cache2024 != null && cache2024.size() == 0) )
			return true;
		return false;
	}

	/**
	 * An entry without data prints nothing. When data is present but its payload data.data is
	 * null, the type prints as "not set".
	 */
	public void PrintEntry(	EqDataCacheEntry entry)
	{
		if (entry.data == null)
			return;
		System.out.print("Chan: " + entry.name);
		System.out.print(" Device: " + entry.data.devtype);
		System.out.print(" Dtype: " + entry.data.dtype);
		System.out.print(" type: ");
		if (entry.data.data != null)
			System.out.println(entry.data.data.type());
		else
			System.out.println("not set");
	}

	/**
	 * The time is printed as timeup:timelow, then the event number, then each entry through
	 * PrintEntry. A record with no entries gets an extra blank line.
	 */
	public void PrintRecord( EqDataCacheRecord rec)
	{
		if(rec == null)
			return;
		System.out.print("RECORD: Time:" + Integer.toString(rec.time.timeup)
				+ ":" + Integer.toString(rec.time.timelow));
		System.out.print(" Event#:" + Integer.toString(rec.event_number));
		System.out.println(" Entries:" + rec.entry.size());
		for(int i=0; i< rec.entry.size(); i++)
		{
			System.out.println("Entry[" + Integer.toString(i) + "]");
			PrintEntry(rec.entry.get(i));
		}
		if(rec.entry.size()==0)
		System.out.println("");
	}


	/**
	 * This is the 64-bit twin of PrintRecord, differing only in printing the long event number.
	 */
	public void PrintRecord( EqDataCacheRecord_2024 rec)
	{
		if(rec == null)
			return;
		System.out.print("RECORD: Time:" + Integer.toString(rec.time.timeup)
				+ ":" + Integer.toString(rec.time.timelow));
		System.out.print(" Event#:" + Long.toString(rec.event_number));
		System.out.println(" Entries:" + rec.entry.size());
			for(int i=0; i< rec.entry.size(); i++)
		{
			System.out.println("Entry[" + Integer.toString(i) + "]");
				PrintEntry(rec.entry.get(i));
		}
		if(rec.entry.size()==0)
		System.out.println("");
	}

	/**
	 * If how is true, the lock is taken and released around the dump. Pass false when the caller
	 * already holds it.
	 */
	public void PrintAll(boolean how)
	{
    if(how) 
		this.lock();
		System.out.println("DAQ CACHE");
		// A blank line is printed when both lists are empty. The 64-bit list is printed only when
		// cache is null or empty, and cache is printed otherwise.
		if ( (cache==null || cache.isEmpty() ) &&
			 (cache2024==null || cache2024.isEmpty() ) )
			System.out.println("");
		else if((cache==null || cache.isEmpty() ) )
			for (int i=0; i < cache2024.size(); i++)
			{
				System.out.println("[" + Integer.toString(i) + "]");
				PrintRecord(cache2024.get(i));
			}
		else
			for (int i=0; i < cache.size(); i++)
		{
			System.out.println("[" + Integer.toString(i) + "]");
			PrintRecord(cache.get(i));
		}			
    	if(how)  this.unlock();
	}

	/**
	 * This removes the entries that equals() the given record. A null record is ignored, and how
	 * chooses whether the lock is taken here or already held by the caller.
	 */
	public void clean_record (EqDataCacheRecord rec, boolean how)
	{
		if(rec != null)
		{
	          if(how) this.lock();
			  // The null check sits in the loop condition, so the call does nothing while the
			  // 64-bit mode is active.
			  for (int j = 0; cache != null && j < cache.size(); j++)
			  {
				  EqDataCacheRecord ent = cache.get(j);
				if (ent.equals(rec))
				{
				 cache.remove(j);
				}

			}
	          if(how) this.unlock();
		}
	}
	/**
	 * This is the 64-bit twin: it has an effect only while cache2024 is non-null.
	 */
	public void clean_record (EqDataCacheRecord_2024 rec, boolean how)
	{
		if(rec != null)
		{
	          if(how) this.lock();
			  for (int j = 0; cache2024 != null && j < cache2024.size(); j++)
			  {
				EqDataCacheRecord_2024 ent = cache2024.get(j);
				if (ent.equals(rec))
				{
					cache2024.remove(j);
				}

			}
	          if(how) this.unlock();
		}
	}

	/**
	 * Only the EQCACHE_FLAG_SEEN bit is changed; any other bits in flags keep their values.
	 */
	public void SetRecordSeen(boolean seen, EqDataCacheRecord rec)
	{
		if(seen)
			rec.flags |= EQCACHE_FLAG_SEEN;
		else
			rec.flags &= ~EQCACHE_FLAG_SEEN;
	}
	public void SetRecordSeen(boolean seen, EqDataCacheRecord_2024 rec)
	{
		if(seen)
			rec.flags |= EQCACHE_FLAG_SEEN;
		else
			rec.flags &= ~EQCACHE_FLAG_SEEN;
	}

	/**
	 * This clears the seen bit on every record of whichever list is live, so the next NOTSEEN
	 * search sees all records again.
	 */
	public void CleanAllSeen()
	{
		if( cache != null) {
			for(int i =0 ; i < cache.size() ; i++)
				SetRecordSeen(false, cache.get(i));
		} else if( cache2024 != null) {
			for(int i = 0; i < cache2024.size(); i++)
			SetRecordSeen(false, cache2024.get(i));
		}
	}


	/**
	 * This empties whichever lists exist without changing the mode.
	 */
	public void CleanCache()
	{
		if(cache2024 != null)
			cache2024 .clear();
		if(cache != null)
			cache .clear();
	}

	/**
	 * Both finders are called because the one for the inactive mode returns null when its list is
	 * null. The earliest timestamp (timeup, then timelow) is copied into tm. It returns true when
	 * no record exists, and a null tm just tests for presence.
	 */
	public boolean get_first_time(time_stamp tm)
	{
		EqDataCacheRecord rec = FindFirstRecord(EQCACHE_FIND_TIME);
		EqDataCacheRecord_2024 rec2024 = FindFirstRecord_2024(EQCACHE_FIND_TIME);
		if(rec == null && rec2024 == null)
			return true;
		if(tm != null) 
		{
			if(rec != null) {
				tm.timeup = rec.time.timeup;
				tm.timelow = rec.time.timelow;
			} else {
				tm.timeup = rec2024.time.timeup;
				tm.timelow = rec2024.time.timelow;
			}
		}
		return false;
	}

	/**
	 * The latest record is chosen by its record time, but the value reported depends on its first
	 * entry. With a data payload, the record time is copied. With only an slblock, the times
	 * EventUtil derives from that block are copied. With neither, tm is left unchanged, yet the
	 * result is still false.
	 */
	public boolean get_last_time(time_stamp tm)
	{
		EqDataCacheRecord rec = FindLastRecord(EQCACHE_FIND_TIME);
		EqDataCacheRecord_2024 rec2024 = FindLastRecord_2024(EQCACHE_FIND_TIME);
		if(rec == null  && rec2024 == null)
			return true;
		if(tm != null) 
		{
			if(rec != null) {

			  // elementAt(0) requires the record to hold at least one entry.
			  if(rec.get_entry_vector().elementAt(0).data.data != null)
			  {
				tm.timeup = rec.time.timeup;
				tm.timelow = rec.time.timelow;
			  }
			  else if(rec.get_entry_vector().elementAt(0).data.slblock != null)
			  {
				// The slblock branch reports times taken from the block itself rather than from
				// rec.time.
				tm.timeup = EventUtil.ttf2_slow_block_last_time_s(rec.get_entry_vector().elementAt(0).data.slblock);
				tm.timelow =EventUtil.ttf2_slow_block_last_time_us(rec.get_entry_vector().elementAt(0).data.slblock);
			  }
			}	else {
					if(rec2024.get_entry_vector().elementAt(0).data.data != null)
					{
					tm.timeup = rec2024.time.timeup;
					tm.timelow = rec2024.time.timelow;
					}
					else if(rec2024.get_entry_vector().elementAt(0).data.slblock2024 != null)
					{
					tm.timeup =EventUtil.ttf2_slow_block_last_time_s(rec2024.get_entry_vector().elementAt(0).data.slblock2024);
					tm.timelow =EventUtil.ttf2_slow_block_last_time_us(rec2024.get_entry_vector().elementAt(0).data.slblock2024);
					}

			}
		}
		return false;
	}

	/**
	 * This works only on the int list: the one-element array is an out-parameter, and true is
	 * returned when cache is null, empty or holds no matching record.
	 */
	public boolean get_first_eventnum (int[] evnum)
	{
		EqDataCacheRecord rec = FindFirstRecord(EQCACHE_FIND_EVNUM);
		if(rec == null)
			return true;
		if(evnum != null)
		{
			evnum[0] = rec.event_number;
		}
		return false;
	}

	public boolean get_last_eventnum (int[] evnum)
	{
		EqDataCacheRecord rec = FindLastRecord(EQCACHE_FIND_EVNUM);
		if(rec == null)
			return true;
		if(evnum != null)
		{
			evnum[0] = rec.event_number;
		}
		return false;
	}

	/**
	 * This is the long[] overload for the 64-bit list. It answers true (nothing found) while the
	 * int mode is active.
	 */
	public boolean get_first_eventnum (long[] evnum)
	{
		EqDataCacheRecord_2024 rec = FindFirstRecord_2024(EQCACHE_FIND_EVNUM);
		if(rec == null)
			return true;
		if(evnum != null)
		{
			evnum[0] = rec.event_number;
		}
		return false;
	}

	public boolean get_last_eventnum (long[] evnum)
	{
		EqDataCacheRecord_2024 rec = FindLastRecord_2024(EQCACHE_FIND_EVNUM);
		if(rec == null)
			return true;
		if(evnum != null)
		{
			evnum[0] = rec.event_number;
		}
		return false;
	}


	/**
	 * FindFirstIndx may return -1 or EQCACHE_ERROR_PARAM (-2), and both fail the >= 0 test and
	 * yield null.
	 */
	public EqDataCacheRecord FindFirstRecord(int how)
	{
		int indx = FindFirstIndx(how);
		if (indx >= 0)
		{
			return cache.get(indx);
		}
		return null;
	}
	public EqDataCacheRecord_2024 FindFirstRecord_2024(int how)
	{
		int indx = FindFirstIndx_2024(how);
		if (indx >= 0)
			{
			return  cache2024.get(indx);
			}
		return null;
	}


	/**
	 * This returns the index of the record with the smallest key, -1 when cache is null or nothing
	 * qualifies, and EQCACHE_ERROR_PARAM for an unknown how. For example, times 10:500, 10:200 and
	 * 9:900 give index 2. Because the comparisons are strict, the earliest index wins among equal
	 * keys.
	 */
	public int FindFirstIndx(int how)
	{
		int indx = -1;
		if (cache == null)
		{
			return -1 ;
		}

		// Times are compared lexicographically: timeup first, and timelow only when timeup values
		// are equal.
		if ((how & EQCACHE_FIND_TIME) != 0)
		{
			time_stamp old = new time_stamp();
			old.timeup = UINT_MAX;
			old.timelow = UINT_MAX;
			int nold = -1;
			// get first time
			for(int i=0; i< cache.size(); i++)
			{
				EqDataCacheRecord rec = cache.get(i);
				// The seen flag excludes a record only when the caller also passed
				// EQCACHE_FIND_NOTSEEN.
				if ((rec.flags & EQCACHE_FLAG_SEEN) != 0)
					if((how & EQCACHE_FIND_NOTSEEN) != 0 )
						 continue;
				if( rec.time.timeup < old.timeup ||
					(rec.time.timeup == old.timeup && rec.time.timelow < old.timelow))
				{
					old.timeup = rec.time.timeup;
					old.timelow = rec.time.timelow;
					nold = i;
				}
			}
			if (nold >= 0)
				indx = nold;
			else
				indx = -1;
		}
		else if ((how & EQCACHE_FIND_EVNUM) != 0)
		{
			// The scan starts from Integer.MAX_VALUE with a strict less-than, so a record whose
			// event number equals that maximum is never picked.
			int old = UINT_MAX;
			int nold = -1;

			for(int i =0; i< cache.size() ; i++)
			{
				EqDataCacheRecord rec = cache.get(i);
				if ((rec.flags & EQCACHE_FLAG_SEEN) != 0)
					if((how & EQCACHE_FIND_NOTSEEN) != 0 )
						 continue;
				if(rec.event_number < old)
				{
					old = rec.event_number;
					nold = i;
				}
			}
			if (nold >= 0)
				indx = nold;
			else
				indx = -1;
		}
		else
			return EQCACHE_ERROR_PARAM;

		if (indx >= 0)
		    return indx;
		return -1;
	}

	/**
	 * This mirrors FindFirstIndx over cache2024, with long event numbers bounded by
	 * Long.MAX_VALUE.
	 */
	public int FindFirstIndx_2024(int how)
	{
		int indx = -1;
		if (cache2024 == null)
		{
			return -1 ;
		}

		if ((how & EQCACHE_FIND_TIME) != 0)
		{
			time_stamp old = new time_stamp();
			old.timeup = UINT_MAX;
			old.timelow = UINT_MAX;
			int nold = -1;
			// get first time
			for(int i=0; i< cache2024.size(); i++)
			{
				EqDataCacheRecord_2024 rec = cache2024.get(i);
				if ((rec.flags & EQCACHE_FLAG_SEEN) != 0)
					if((how & EQCACHE_FIND_NOTSEEN) != 0 )
						 continue;
				if( rec.time.timeup < old.timeup ||
					(rec.time.timeup == old.timeup && rec.time.timelow < old.timelow))
				{
					old.timeup = rec.time.timeup;
					old.timelow = rec.time.timelow;
					nold = i;
				}
			}
			if (nold >= 0)
				indx = nold;
			else
				indx = -1;
		}
		else if ((how & EQCACHE_FIND_EVNUM) != 0)
		{
			long old = ULONG_MAX;
			int nold = -1;

			for(int i =0; i< cache2024.size() ; i++)
			{
				EqDataCacheRecord_2024 rec = cache2024.get(i);
				if ((rec.flags & EQCACHE_FLAG_SEEN) != 0)
					if((how & EQCACHE_FIND_NOTSEEN) != 0 )
						 continue;
				if(rec.event_number < old)
				{
					old = rec.event_number;
					nold = i;
				}
			}
			if (nold >= 0)
				indx = nold;
			else
				indx = -1;
		}
		else
			return EQCACHE_ERROR_PARAM;

		if (indx >= 0)
		    return indx;
		return -1;
	}


	/**
	 * A negative result from FindLastIndx, including EQCACHE_ERROR_PARAM, yields null.
	 */
	public EqDataCacheRecord FindLastRecord(int how)
	{

		int indx = FindLastIndx(how);
		if (indx >= 0)
		{
			return cache.get(indx);
		}
		return null;
	}

	public EqDataCacheRecord_2024 FindLastRecord_2024(int how)
	{
		int indx = FindLastIndx_2024(how);
		if (indx >= 0)
			{
			return cache2024.get(indx);
			}
		return null;
	}

	/**
	 * This returns the index of the record with the largest key under the same flag rules as
	 * FindFirstIndx. For example, event numbers 7, 12 and 12 give index 1, since a later equal key
	 * does not replace the first.
	 */
	public int FindLastIndx(int how)
	{
		int indx = -1;
		if (cache == null)	{
			return -1;
		}

		if ((how & EQCACHE_FIND_TIME) != 0) 
		{
			time_stamp old = new time_stamp();
			// The search starts from 0:0 with a strict greater-than, so only a time above 0:0 can
			// be selected. If every record is 0:0, the result is -1.
			old.timeup = 0;
			old.timelow = 0;
			int nold = -1;
				// get time
			for(int i=0; i< cache.size(); i++)
			{
				EqDataCacheRecord rec = cache.get(i);
				if ((rec.flags & EQCACHE_FLAG_SEEN) != 0)
					if((how & EQCACHE_FIND_NOTSEEN) != 0 )
						 continue;
				if (  rec.time.timeup > old.timeup ||
					(rec.time.timeup == old.timeup && rec.time.timelow > old.timelow))
				{
					old.timeup = rec.time.timeup;
					old.timelow = rec.time.timelow;
					nold = i;
				}
			}
			if (nold >= 0)
				indx = nold;
			else
				indx = -1;
		}
		else if ((how & EQCACHE_FIND_EVNUM) != 0)
		{
			// Likewise, only event numbers above 0 qualify, so a cache holding only non-positive
			// numbers returns -1.
			int old = 0;
			int nold = -1;
			for(int i =0; i< cache.size() ; i++)
			{
				EqDataCacheRecord rec = cache.get(i);
				if ((rec.flags & EQCACHE_FLAG_SEEN) != 0)
					if((how & EQCACHE_FIND_NOTSEEN) != 0 )
						 continue;
				if(rec.event_number > old)
				{
					old = rec.event_number;
					nold = i;
				}
			}
			if (nold >= 0)
				indx = nold;
			else
				indx = -1;
		}
		else
			return EQCACHE_ERROR_PARAM;
		if (indx >= 0)
			return indx;
		else
			return -1;
	}

	/**
	 * This mirrors FindLastIndx over cache2024, starting from a long 0.
	 */
	public int FindLastIndx_2024(int how)
	{
		int indx = -1;
		if (cache2024 == null)	{
			return -1;
		}

		if ((how & EQCACHE_FIND_TIME) != 0)
		{
			time_stamp old = new time_stamp();
			old.timeup = 0;
			old.timelow = 0;
			int nold = -1;
				// get time
			for(int i=0; i< cache2024.size(); i++)
			{
				EqDataCacheRecord_2024 rec = cache2024.get(i);
				if ((rec.flags & EQCACHE_FLAG_SEEN) != 0)
					if((how & EQCACHE_FIND_NOTSEEN) != 0 )
						 continue;
				if (  rec.time.timeup > old.timeup ||
					(rec.time.timeup == old.timeup && rec.time.timelow > old.timelow))
				{
					old.timeup = rec.time.timeup;
					old.timelow = rec.time.timelow;
					nold = i;
				}
			}
			if (nold >= 0)
				indx = nold;
			else
				indx = -1;
		}
		else if ((how & EQCACHE_FIND_EVNUM) != 0)
		{
			long old = 0;
			int nold = -1;
			for(int i =0; i< cache2024.size() ; i++)
			{
				EqDataCacheRecord_2024 rec = cache2024.get(i);
				if ((rec.flags & EQCACHE_FLAG_SEEN) != 0)
					if((how & EQCACHE_FIND_NOTSEEN) != 0 )
						 continue;
				if(rec.event_number > old)
				{
					old = rec.event_number;
					nold = i;
				}
			}
			if (nold >= 0)
				indx = nold;
			else
				indx = -1;
		}
		else
			return EQCACHE_ERROR_PARAM;
		if (indx >= 0)
			return indx;
		else
			return -1;

	}

// find record that goes after record with given evnum
   public EqDataCacheRecord FindNextRecord(int ev)
   {
		// This delegates to find_closest_index with mode 8 rather than FindNextIndx. A negative
		// index gives null.
		int indx = find_closest_index(ev, 8);
		if(indx >=0)
			return cache.get(indx);
		return null;
   }

   public EqDataCacheRecord_2024 FindNextRecord_2024(long ev)
   {
		int indx = find_closest_index(ev, 8);
		if(indx >=0)
			return cache2024.get(indx);
		return null;
   }

	/**
	 * This finds the record with the smallest event number strictly greater than ev, scanning
	 * cache if present and otherwise cache2024. For example, ev=100 with events 98, 103 and 101
	 * gives diffs of -2, 3 and 1, so the result is index 2. It returns -1 when no larger number
	 * exists.
	 */
	public int FindNextIndx(int ev)
	{
		long old;
		long diff;
		long evnum = ev;
		int nold = -1;
		if( cache != null) {
			old = UINT_MAX;
			for(int i =0; i<cache.size(); i++)
			{
				EqDataCacheRecord rec = cache.get(i);
				// The subtraction is done in long, because evnum was widened before it.
				diff = rec.event_number - evnum;
				if(diff > 0 && (int)diff < old)
				{
					old = diff;
					nold = i;
				}
			}
		 } else if( cache2024 != null) {
			old = ULONG_MAX;
			for(int i =0; i<cache2024.size(); i++)
			{
				EqDataCacheRecord_2024 rec = cache2024.get(i);
				diff = rec.event_number - evnum;
				if(diff > 0 &&  (int)diff < old)
				{
					old = diff;
					nold = i;
				}
			}
		}
		if (nold >= 0)
		    return nold;
		return -1;
	}

	/**
	 * This returns null when cache is null, even if find_closest_index produced an index.
	 */
	public EqDataCacheRecord FindNextRecord(time_stamp ts)
	{
		int indx = find_closest_index(ts, 8);
		if(cache != null && indx >= 0)
			return cache.get(indx);
		else
			return null;
	}

	public EqDataCacheRecord_2024 FindNextRecord_2024(time_stamp ts)
	{
		int indx = find_closest_index(ts, 8);
		if(cache2024 != null && indx >= 0)
			return cache2024.get(indx);
		else
			return null;
	}

	/**
	 * This finds the record whose combined time is closest after ts, strictly later. For example,
	 * ts=5:200000 becomes 5200000, and records 5:300000 and 6:0 differ by 100000 and 800000, so
	 * the first wins. Equal times never qualify, and -1 means none is later.
	 */
	public int FindNextIndx(time_stamp ts)
	{
		double old; 
		double ctm;
		int nold = -1;

		// The starting bound is far above any combined time, so the first later record always
		// becomes the candidate.
		old = ULONG_MAX*DAQ_DATA_TIME_LOW_SCALE;

		// A null ts throws NullPointerException here.
		ctm = ts.timeup*DAQ_DATA_TIME_LOW_SCALE + ts.timelow;
		int once = 1;
		  if( cache != null) {
				for(int i =0; i< cache.size(); i++)
				{
					EqDataCacheRecord rec = cache.get(i);
					double diff = rec.time.timeup*DAQ_DATA_TIME_LOW_SCALE + rec.time.timelow - ctm;
					if(once == 1)
						once = 0;
					if(diff > 0.0 && diff < old)
					{
						old = diff;
						nold = i;
					}
				}
		 } else if( cache2024 != null) {
			for(int i =0; i< cache2024.size(); i++)
			{
				EqDataCacheRecord_2024 rec = cache2024.get(i);
				double diff = rec.time.timeup*DAQ_DATA_TIME_LOW_SCALE + rec.time.timelow - ctm;
				if(once == 1)
					once = 0;
				if(diff > 0.0 && diff < old)
				{
					old = diff;
					nold = i;
				}
			}
		}
		if (nold >= 0)
		    return nold;
		return -1;
	}

    /**
     * Mode 16 of find_closest_index is used for the previous-record lookup. A null cache or
     * negative index gives null.
     */
    public EqDataCacheRecord FindPrevRecord(int ev)
	{
		int indx = find_closest_index(ev, 16);
		if(cache != null && indx >= 0)
			return cache.get(indx);
		else
			return null;
	}
    public EqDataCacheRecord_2024 FindPrevRecord(long ev)
	{
		int indx = find_closest_index(ev, 16);
		if(cache2024 != null && indx >= 0)
			return cache2024.get(indx);
		else
			return null;
	}
	/**
	 * This finds the record with the largest event number strictly below ev. For example, ev=100
	 * with events 98, 103 and 95 gives diffs of 2, -3 and 5, so the result is index 0. It returns
	 * -1 when no smaller number exists.
	 */
	public int FindPrevIndx(int ev)
	{
		int evnum = ev;
		long old, diff;
		int nold = -1;

		if( cache != null) {
		 old = UINT_MAX;
		 for(int i =0; i< cache.size(); i++)
		 {
			 EqDataCacheRecord rec = cache.get(i);
			// In the int branch, evnum minus an int event number is computed in int and then
			// widened to long.
			diff = evnum - rec.event_number;
			if(diff > 0 && (int)diff < old)
			{
				old = diff;
				nold = i;
			}
		 }
		} else if( cache2024 != null) {
			old = ULONG_MAX;
			for(int i =0; i< cache2024.size(); i++)
			{
				EqDataCacheRecord_2024 rec = cache2024.get(i);
				diff = evnum - rec.event_number;
				if(diff > 0 && (int)diff < old)
				{
					old = diff;
					nold = i;
				}
			}
		}
		if (nold >= 0)
			return nold;
		return -1;
	}



	// ---- members formerly in EqDataCache.2.java ----
/*
 * Keeps a bounded in-memory cache of data records and looks them up by event number, by timestamp
 * or by entry name. Records live in one of two lists: the older-format `cache` or `cache2024`.
 * Most methods test `cache` first and fall back to `cache2024` only when it is null or empty, so
 * in practice one list is in use at a time. A time is flattened into a double as `timeup *
 * DAQ_DATA_TIME_LOW_SCALE + timelow` before it is compared. Index lookups return -1 for no match
 * and -2 for bad arguments. `AddRecord` evicts a record once the list holds `depth` records.
 */
  // find best fit following min and max condition.
  // how: 4 - exact match only, 8 - next later record, 16 - previous earlier record
  int find_closest_index(long evnum, int how)
  {
    // `mfit` is the returned index and stays -1 when nothing qualifies. `mid` carries the last
    // binary-search probe into the switch below, where `how` 8 or 16 walks outward from it.
    int mfit = -1;
    int mid = 0;
    int steps = 0;
    if(cache != null && !cache.isEmpty())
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
    else if(cache2024 != null && !cache2024.isEmpty())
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
	    // At capacity, the oldest record (first by time) is removed first. A non-zero result from
	    // `RemRecord` is passed back and the new record is not added.
	    int indx = FindFirstIndx(EQCACHE_FIND_TIME);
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
	    // Same eviction path as the older list, using the 2024 list's oldest record.
	    int indx = FindFirstIndx_2024(EQCACHE_FIND_TIME);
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
	  + (double)time.timelow/1e3;
	double t2 = ((double)rec.time.timeup) * DAQ_DATA_TIME_LOW_SCALE
	  + (double)rec.time.timelow/1e3;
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
	  + (double)time.timelow/1e3;
	double t2 = ((double)rec.time.timeup) * DAQ_DATA_TIME_LOW_SCALE
	  + (double)rec.time.timelow/1e3;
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


	// ---- members formerly in EqDataCache.3.java ----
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
	    if( res.isEmpty() ) {
		System.out.println("daq_data_to_cache(): empty or incorrect  input content");
		return -4;
	    }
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
			    valp.hdr.fspare3=img.fh.fspare3;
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
					System.arraycopy(pdata,pndata*i,array,0,pndata);
				    }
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
				    float base_inc = sp.s_inc;
				    // Example: pndata 100, block start 0, requested start 10, inc 3, length 50.
				    // shift is 10, and (100-10)/3 = 30 is below 50, so 30 samples
				    // pdata[100*i+10+3*m] are kept.
				    if(  (pndata - shift)/linc < lpndata )  
					lpndata = (pndata - shift)/linc;
				    // A shift beyond pndata makes the cap negative; 0 stores a null array.
				    if( lpndata < 0 )
					lpndata = 0;
				    for(int i = 0; i< nsubch; i ++) {
					float array[]=null;
					if( lpndata != 0 )
					    array = new float[lpndata];
					//set properly start, np, inc
					sp.s_start = lstart; //start point
					sp.s_inc = base_inc * linc; //increment to next point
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
				    if( lpndata < 0 )
					lpndata = 0;
				    for(int i = 0; i< nsubch; i ++) {
					float array[]=null;
					if( lpndata != 0 )
					    array = new float[lpndata];
					sp.s_start = lstart;
					if( lpndata != 0 )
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


	// ---- members formerly in EqDataCache.4.java ----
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
/**
 * Each call to daq_data_to_cache fills exactly one EqDataCacheRecord, and the layout comment below
 * sketches how that record nests entries and typed data.
 */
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
            int devtype = (dtype &0xFFFF0000) >> 16;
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
                        valp.hdr.fspare3 = img.fh.fspare3;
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


	// ---- members formerly in EqDataCache.5.java ----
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
/*
 *  class that holds all data block received
 */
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
    // Becomes true when this call creates a record for a block and is reset once that record has
    // been added.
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
                    if( dtype != 33 && dtype != 36 && dtype != 37 )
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

      // A newly created record is added at the end of its block, after every channel of that
      // block has been parsed.
      if( new_rec )
      {
        AddRecord( rec );
        new_rec = false;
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

	// ---- members formerly in EqDataCache.6.java ----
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
/**
 * Owns cache2024 and fills it from event byte arrays. The decoder relies on IsFull,
 * FindFirstRecord_2024, FindChannel, RemEntry, AddRecord and ShiftBufferPosition of the same class
 * to choose, edit and store records and to move the read position.
 */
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
		// Set when a fresh record is allocated for a block and reset once AddRecord has added it at
		// the end of that block.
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
							if (dtype != 33 && dtype != 36 && dtype != 37)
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
			new_rec = false;
		}
    }
		// 0 means every block was processed, even if some channel entries were dropped or skipped
		// along the way.
		return 0;
	}	

	// ---- members formerly in EqDataCache.7.java ----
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
		
		
		// With an id, the record takes its time and event number from the id before the list is
		// walked.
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

		}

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
					
					if (ustr != null)
						entry.name = new String(ustr.str_data);
					else
						entry.name = new String();
					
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
