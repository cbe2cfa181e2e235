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
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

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
	public static long ULONG_MAX  = Long.MAX_VALUE;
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
	public static int TS_SPECTRUM_LENGTH = 128;
	/**
	 * This is the int-event-number record list. It is null while the 64-bit mode is active.
	 */
	public Vector<EqDataCacheRecord> cache = null;
	/**
	 * This is the 64-bit record list. It is non-null only after switch_to_evid64bitmode(true), and
	 * its non-null state is what is_evid64bitmode reports.
	 */
	public Vector<EqDataCacheRecord_2024> cache2024 = null;
    public List<EqDataDescription> eqdatadescriptions = null;

	/**
	 * This is the capacity IsFull compares against. SetDepth accepts only positive values.
	 */
	private int depth;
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
			  if(((EqDataCacheEntry) rec.get_entry_vector().elementAt(0)).data.data != null)
			  {
				tm.timeup = rec.time.timeup;
				tm.timelow = rec.time.timelow;
			  }
			  else if(((EqDataCacheEntry) rec.get_entry_vector().elementAt(0)).data.slblock != null)
			  {
				// The slblock branch reports times taken from the block itself rather than from
				// rec.time.
				tm.timeup = EventUtil.ttf2_slow_block_last_time_s(((EqDataCacheEntry) rec.get_entry_vector().elementAt(0)).data.slblock);
				tm.timelow =EventUtil.ttf2_slow_block_last_time_us(((EqDataCacheEntry) rec.get_entry_vector().elementAt(0)).data.slblock);
			  }
			}	else {
					if(((EqDataCacheEntry) rec2024.get_entry_vector().elementAt(0)).data.data != null)
					{
					tm.timeup = rec2024.time.timeup;
					tm.timelow = rec2024.time.timelow;
					}
					else if(((EqDataCacheEntry) rec2024.get_entry_vector().elementAt(0)).data.slblock != null)
					{
					tm.timeup =EventUtil.ttf2_slow_block_last_time_s(((EqDataCacheEntry) rec2024.get_entry_vector().elementAt(0)).data.slblock);
					tm.timelow =EventUtil.ttf2_slow_block_last_time_us(((EqDataCacheEntry) rec2024.get_entry_vector().elementAt(0)).data.slblock);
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
			evnum[0] = (long)rec.event_number;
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
			evnum[0] = (long)rec.event_number;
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
		old = (double)(ULONG_MAX*DAQ_DATA_TIME_LOW_SCALE);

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


 }
