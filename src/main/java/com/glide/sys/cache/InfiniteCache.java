package com.glide.sys.cache;

import com.glide.util.IProperties;

import java.util.concurrent.ConcurrentHashMap;

/**
 A Map based cache that has no limit to it's capacity other than the
 memory on the machine. 

 Useful for maps that we know have a really small footprint, and we can
 trust the values cannot grow, but might potentially be hammered by a
 number of threads.
 */
public class InfiniteCache extends ConcurrentHashMap implements IProperties, ICacheConstants, ICacheProvider
	{
	private static final long	serialVersionUID	= 5558671371955574418L;
	protected String			fName;
	/**
	 * Never assigned in this class, so getFlushStamp returns null unless a subclass sets it.
	 */
	protected String			fFlushStamp;

	public void initialize()
		{
		}

	public void setName(String name)
		{
		fName = name;
		}

	public Object get(Object key)
		{
		Object answer = super.get(key);
		incStats(answer, key);
		return answer;
		}

	public Object remove(Object key)
		{
		Object answer = super.remove(key);
		// Removing an absent key is recorded as a query miss, the same as a get.
		incStats(answer, key);
		return answer;
		}

	public Object put(Object key, Object value)
		{
		// ConcurrentHashMap rejects null values, so a null value removes the key and returns the
		// old value.
		if (value == null)
			{
			return super.remove(key);
			}
		return super.put(key, value);
		}

	protected void incStats(Object answer, Object key)
		{
		if(answer==null)
			CacheMetricsManager.incrementQueryMiss(fName, key);
		else
			CacheMetricsManager.incrementQueryHit(fName);
		}

	/**
	 * @return the stats
	 */
	public String getStats()
		{
		return getMetrics().toString();
		}

	public void setMaxSize(int size)
		{
		}

	public String getFlushStamp()
		{
		return fFlushStamp;
		}

	public CacheMetrics getMetrics()
		{
		CacheMetrics m = CacheMetricsManager.getMetricsByName(fName);
		m.setSize(size());
		// There is no size limit, so the reported max is Integer.MAX_VALUE and setMaxSize does
		// nothing.
		m.setMax(Integer.MAX_VALUE);
		return m;
		}
	}
