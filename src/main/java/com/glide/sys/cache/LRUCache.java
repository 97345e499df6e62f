package com.glide.sys.cache;

import com.glide.script.api.GlideScriptable;
import com.glide.util.GlideProperties;
import com.glide.util.Guid;
import com.glide.util.IProperties;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRUCache is a Cache based on LinkedHashMap that supports access order.  An least-recently used strategy is 
 * employed. The Cache uses the default load factor of 0.75.
 */
@GlideScriptable(name = "GlideLRUCache")
public class LRUCache extends LinkedHashMap implements IProperties, ICacheConstants, ICacheProvider
	{
	protected final static String UNNAMED = "*Unnamed*";
	private static final long	serialVersionUID	= 1L;
	/**
	 * Read once when the instance is built. Changing the property affects only caches created
	 * after that.
	 */
	private boolean				fDebug				= GlideProperties.getBoolean("glide.debug.cache");
	private String				fName				= UNNAMED;
	private int					fMaxSize;
	protected String			fFlushStamp;

	/**
	 * create Cache with default size
	 */
	@GlideScriptable
	public LRUCache()
		{
		this(100, 0.75f);
		}

	/**
	 * create a Cache based on initialCapacity of the Cache
	 * @param initialCapacity initial capacity and max size of the Cache
	 * @param loadFactor load factor of the underlying map
	 */
	public LRUCache(int initialCapacity, float loadFactor)
		{
		// True selects access order, so each get moves its key to the youngest end. Eviction then
		// drops the least recently read entry, not the oldest inserted one.
		super(initialCapacity, loadFactor, true);
		// The initial capacity also becomes the size limit. For example, new LRUCache() holds at
		// most 100 entries.
		fMaxSize = initialCapacity;
		// Each new cache gets a fresh stamp. The copy constructor reuses the source's stamp
		// instead.
		fFlushStamp = Guid.generate(this);
		}

	/**
	 * create a Cache based on initial capacity, use default load factor of 0.75f
	 * @param initialCapacity
	 */
	@GlideScriptable
	public LRUCache(int initialCapacity)
		{
		this(initialCapacity, 0.75f);
		}

	/**
	 * create a Cache based on supplied LRUCache
	 * @param cache cache to use
	 */
	public LRUCache(LRUCache cache)
		{
		super(cache.getMaxSize(), 0.75f, true);
		fMaxSize = cache.getMaxSize();
		fFlushStamp = cache.getFlushStamp();
		putAll(cache);
		}

	/**
	 * invoked whenever a put is done to the cache.
	 * returns false except when size is greater than max size of Cache
	 * if this method returns true is called from within LinkedHashMap to remove
	 * eldest entry from Cache.
	 * @param eldest LinkedHashMap Entry to remove
	 * @return true if size of Cache exceeds max size and entry should be removed
	 */
	protected boolean removeEldestEntry(Map.Entry eldest)
		{
		// LinkedHashMap calls this after each insert and removes at most one entry. With a limit
		// of 100, the 101st put evicts exactly one.
		if (size() <= fMaxSize)
			return false;
		if (fDebug)
			Log.info("Removing eldest element from cache: " + '\"' + fName + '\"' + " - Key being flushed is: " + eldest.getKey());
		
		Object target = eldest.getValue();
		// The value is notified only on eviction, not on remove or clear.
		if (target instanceof ICacheListener)
			{
			ICacheListener listener = (ICacheListener) target;
			listener.notifyFlush();
			}
		incrementFlushed();
		return true;
		}

	public void initialize()
		{
		}

	/**
	 * @return the maxSize
	 */
	protected int getMaxSize()
		{
		return fMaxSize;
		}

	/**
	 * @param maxSize the maxSize to set
	 */
	public void setMaxSize(int maxSize)
		{
		// Lowering the limit does not evict at once. Later puts each drop only one entry until the
		// size fits.
		fMaxSize = maxSize;
		}

	protected void incrementFlushed()
		{
		CacheMetricsManager.incrementFlushed(fName);
		}

	/**
	 * @return Returns the name.
	 */
	public String getName()
		{
		return fName;
		}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name)
		{
		fName = name;
		}

	/**
	 * @return the stats
	 */
	public String getStats()
		{
		return getMetrics().toString();
		}

	/**
	 * check if the entry is expired based on if it implements the IExpiringCacheEntry interface.
	 * Expired entries are removed and null is returned.
	 * For entries which do NOT implement IExpiringCacheEntry, this
	 * is purely a pass-through to get(Object).
	 * 
	 * */
	@GlideScriptable
	public Object get(Object key)
		{
		// Under access order this read already moves the key, even if the entry turns out to be
		// expired.
		Object answer = super.get(key);
		if (answer instanceof IExpiringCacheEntry)
			{
			IExpiringCacheEntry e = (IExpiringCacheEntry) answer;
			if (e.isExpired())
				{
				super.remove(key);
				answer = null;
				}
			}
		incStats(answer, key);
		return answer;
		}

	public Object remove(Object key)
		{
		Object answer = super.remove(key);
		incStats(answer, key);
		return answer;
		}

	protected void incStats(Object answer, Object key)
		{
		// A stored null value is also counted as a miss.
		if(answer==null)
			CacheMetricsManager.incrementQueryMiss(fName, key);
		else
			CacheMetricsManager.incrementQueryHit(fName);
		}

	/**
	 * Generated a comma delmited list of cache entry keys.
	 * If the key objects are not Strings, then toString() is called.
	 *
	 * @return Comma delineated list of cache keys
	 */
	public String generateKeySet()
		{
		int len = size();
		//
		// keys are 32 bytes (usually hash codes); plus the comma.
		//
		StringBuffer sb = new StringBuffer(len * 33);
		Iterator it = keySet().iterator();
		while (it.hasNext())
			{
			String s = it.next().toString();
			if (sb.length() > 0)
				sb.append(",");
			sb.append(s);
			}
		return sb.toString();
		}

	/**
	 * Clears the Cache and fills it with the list of keys passed in.
	 * 
	 * Keys are added to the cache with a null object value.
	 * 
	 * @param keySet Comma delimited String of entry keys
	 */
	public void fromKeySet(String keySet)
		{
		// The cache is cleared first, so nil input leaves it empty.
		clear();
		if (StringUtil.nil(keySet))
			return;

		ArrayList al = StringUtil.split(keySet);
		for (int i = 0; i < al.size(); i++)
			{
			String s = al.get(i).toString();
			// With null values, get later returns null and counts a miss even though containsKey
			// is true. Passing more keys than the limit evicts the earliest ones.
			put(s, null);
			}
		}

	public String getFlushStamp()
		{
		return fFlushStamp;
		}

	public CacheMetrics getMetrics()
		{
		CacheMetrics m = CacheMetricsManager.getMetricsByName(fName);
		m.setSize(size());
		m.setMax(fMaxSize);
		return m;
		}
	}
