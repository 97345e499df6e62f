/*
 * Lets an object expose the CacheTimer it uses.
 */
package com.glide.sys.cache;

public interface ICacheTimer
	{
	public CacheTimer getCacheTimer();
	}
