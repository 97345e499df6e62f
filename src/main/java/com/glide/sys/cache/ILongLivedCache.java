package com.glide.sys.cache;

/**
 * Marker interface for long-lived caches.
 */
public interface ILongLivedCache
	{
	}
