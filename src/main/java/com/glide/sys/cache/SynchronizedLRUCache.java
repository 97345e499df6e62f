/*
 * An LRUCache whose operations lock the cache itself; get is locked too because access order makes
 * reads reorder the list. keySet, entrySet and values return copies taken under the lock, so
 * callers can iterate without holding it, but changes to those copies never reach the cache.
 */
package com.glide.sys.cache;

import com.glide.script.api.GlideScriptable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * Blocking Cache - everything is synchronized.
 */
@GlideScriptable(name = "GlideSynchronizedLRUCache")
public class SynchronizedLRUCache extends LRUCache
	{
	private static final long	serialVersionUID	= 1L;

	public SynchronizedLRUCache(int size)
		{
		// Size is both the initial capacity and the maximum entry count.
		super(size);
		}
	public SynchronizedLRUCache(SynchronizedLRUCache cache)
		{
		super(cache);
		}
	
	@GlideScriptable
	public SynchronizedLRUCache()
		{
		// The no-argument form keeps at most 10 entries.
		super(10);
		}
	
	public synchronized Object get(Object key)
		{
		return super.get(key);
		}
	
	/* (non-Javadoc)
	 * @see com.glide.sys.cache.LRUCache#getStats()
	 */
	public synchronized String getStats()
		{
		return super.getStats();
		}	

	/* (non-Javadoc)
	 * @see java.util.LinkedHashMap#keySet()
	 */
	@GlideScriptable
	public synchronized Set keySet()
	   {
	   return new HashSet(super.keySet());
	   }
	
	public synchronized Set entrySet()
		{
		return new HashSet(super.entrySet());
		}
	
	public synchronized Object put(Object key, Object value)
		{
		return super.put(key, value);
		}
	/* (non-Javadoc)
	 * @see com.glide.sys.cache.LRUCache#remove(java.lang.Object)
	 */
	public synchronized Object remove(Object key)
		{
		return super.remove(key);
		}
	
	/* (non-Javadoc)
	 * @see com.glide.sys.cache.LRUCache#getFlushStamp()
	 */
	public synchronized String getFlushStamp()
		{
		return super.getFlushStamp();
		}
	
	/* (non-Javadoc)
	 * @see java.util.LinkedHashMap#clear()
	 */
	public synchronized void clear()
		{
		// Clearing does not call notifyFlush on ICacheListener values or count flushes; only
		// eviction through removeEldestEntry does that.
		super.clear();
		}
	
	/* (non-Javadoc)
	 * @see java.util.LinkedHashMap#containsKey(java.lang.Object)
	 */
	public synchronized boolean containsKey(Object key)
		{
		return super.containsKey(key);
		}
	
	/* (non-Javadoc)
	 * @see java.util.LinkedHashMap#values()
	 */
	public synchronized Collection values()
		{
		// A snapshot copy that can be iterated without the lock.
		return new ArrayList(super.values());
		}
	/* (non-Javadoc)
	 * @see com.glide.sys.cache.LRUCache#removeEldestEntry(java.util.Map.Entry)
	 */
	protected synchronized boolean removeEldestEntry(Map.Entry eldest)
		{
		// Runs inside put while the lock is already held, and the lock is reentrant, so eviction
		// and notifyFlush happen under the same lock as the insert.
		return super.removeEldestEntry(eldest);
		}
	
	/* (non-Javadoc)
	 * @see com.glide.sys.cache.LRUCache#generateKeySet()
	 */
	public synchronized String generateKeySet()
		{
		return super.generateKeySet();
		}
	
	/* (non-Javadoc)
	 * @see com.glide.sys.cache.LRUCache#fromKeySet(java.lang.String)
	 */
	public synchronized void fromKeySet(String keyset)
		{
		// The lock is held across the clear and every put, so no other thread sees a partly
		// rebuilt cache.
		super.fromKeySet(keyset);
		}
	
	/* (non-Javadoc)
	 * @see com.glide.sys.cache.LRUCache#getMetrics()
	 */
	public synchronized CacheMetrics getMetrics()
		{
		return super.getMetrics();
		}
	
	
	
	}
