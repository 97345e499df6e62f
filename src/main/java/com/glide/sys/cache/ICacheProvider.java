/*
 * The operations a pluggable cache must offer: map-style put, get and remove, sizing, naming, and
 * stats, metrics and flush-stamp reporting.
 */
package com.glide.sys.cache;

import java.util.Set;

public interface ICacheProvider
	{
	public void initialize();

	public Object put(Object key, Object element);

	public Object get(Object key);

	public Object remove(Object key);

	public int size();

	public Set keySet();

	public void setName(String name);
	
	public String getStats();
	
	public void setMaxSize(int size);
	
	public String getFlushStamp();

	public CacheMetrics getMetrics();
	}
