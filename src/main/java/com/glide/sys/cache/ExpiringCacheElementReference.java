/*
 * A cache element reference that can carry an optional Expiration and reports itself expired once
 * the expiration instant has passed, so LRUCache.get drops it and returns null. With no Expiration
 * set, isExpired is false and the created and duration accessors return null.
 */
package com.glide.sys.cache;

import java.time.Instant;
import java.time.temporal.TemporalAmount;

public class ExpiringCacheElementReference extends CacheElementReference implements IExpiringCacheEntry
	{
	Expiration fExpiration;

	public ExpiringCacheElementReference(ICacheProvider cache, Object key)
		{
		super(cache, key);
		}

	public ExpiringCacheElementReference(ICacheProvider cache, Object key, Expiration expiration)
		{
		super(cache, key);
		fExpiration = expiration;
		}
	
	public ExpiringCacheElementReference(ICacheProvider cache, Object key, Instant created, TemporalAmount duration)
		{
		this(cache, key, new Expiration(created,duration));
		}
	
	public boolean isExpired()
		{
		// The comparison is strictly before now, so an entry whose expiration equals the current
		// instant is not yet expired.
		return fExpiration!=null && fExpiration.getExpiration().isBefore(Instant.now());
		}

	public Instant getCreated() {
		return fExpiration==null?null:fExpiration.getStart();
	}

	public TemporalAmount getDuration() {
		return fExpiration==null?null:fExpiration.getDuration();
	}
	
	public Expiration getExpiration() {
		return fExpiration;
	}
	
	public void setExpiration(Expiration expiration) {
		fExpiration = expiration;
	}
	
	public void setExpiration(Instant expiration) {
		fExpiration = new Expiration(expiration);
	}
	}
