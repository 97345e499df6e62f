package com.glide.sys.cache;

/**
 CacheEntries which implement this interface have the ability to
 determine if they are "expired" or not.   In other words, they
 are smart cache entries which take part in the process where
 the cache is "flushed" when they expire.
 */
public interface IExpiringCacheEntry 
	{
	/**
	 * When this returns true, LRUCache.get removes the entry and reports a miss.
	 */
	boolean isExpired();
	}
