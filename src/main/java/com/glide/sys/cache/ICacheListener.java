package com.glide.sys.cache;

/**
 * Listener interface that gets injected into LRUCache.
 * This interface is helpful to objects which listen to cache and need to flush off
 * if cache is invalidated. 
 */
public interface ICacheListener 
	{
	/**
	 * Called to notify the interested object of a cache flush
	 */
	public void notifyFlush();
	}
