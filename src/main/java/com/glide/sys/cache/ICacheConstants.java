/*
 * Shared string names for cache tables, fields, cache sections and flush commands, which cache
 * classes such as LRUCache and InfiniteCache pick up by implementing this interface.
 */
package com.glide.sys.cache;

import com.glide.util.IConstants;

public interface ICacheConstants extends IConstants
	{
	/**
	 * Each value is the lowercase, underscore form of its constant name, so code refers to the
	 * identifier while the string is what gets stored or compared.
	 */
	public final static String	SYS_DB_CACHE						= "sys_db_cache";
	public final static String	SYS_CACHE_FLUSH						= "sys_cache_flush";
	public final static String	CATALOG								= "catalog";
	public final static String	KEY									= "key";
	
	/**
	 * System Cache Sections
	 */
	public final static String	SYSCACHE_EXPRESSION					= "syscache_expression";
	public final static String	SYSCACHE_REALFORM					= "syscache_realform";
	public final static String	SYSCACHE_JELLY_SCRIPT				= "syscache_jelly_script";
	public final static String	SYSCACHE_JELLY_UI_JTEMPLATES		= "syscache_jelly_ui_jtemplates";
	public final static String	SYS_NOT_CACHEABLE_MAP				= "sys_not_cacheable_map";
	public final static String	SYSCACHE_MESSAGE					= "syscache_message";
	
	public final static String	SYSCACHE_EVERYTHING					= "syscache_everything";

	public final static String	INVALIDATE_EVERYTHING				= "invalidate_everything";
	public final static String	REMOVE_PROPERTY						= "remove_property";
	 /**
	  * Prefix used on flush keys.
	 */
	 public final static String	PREFIX_FLUSH						= "PREFIX_FLUSH:";
	 
	 public final static String SERVICE_CACHE						= "service_cache"; 
	 public final static String SERVICE_BASELINE_CACHE				= "service_baseline_cache"; 

	}
