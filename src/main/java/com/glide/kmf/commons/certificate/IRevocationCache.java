package com.glide.kmf.commons.certificate;

import com.glide.sys.cache.IExpiringCacheEntry;

import java.util.Date;

/**
 * Interface for OCSP response caching
 */
public interface IRevocationCache {

	/**
	 * Initializes cache
	 */
	void buildCache();

	/**
	 * Method returns ocsp cache name
	 *
	 * @return String
	 */
	String getCacheName();

	/**
	 * Insert entry into cache
	 *
	 * @param signature signature on the cert itself
	 * @param maxAge    the time before getting a different revocation status
	 * @param nextUpdate the time the next update should occur regardless if maxAge is available
	 */
	void insertCacheEntry(String signature, long maxAge, Date nextUpdate);

	/**
	 * Get entry from cache -> we identify cache entry by certificate signature
	 *
	 * @param pCertSignature String
	 * @return IExpiringCacheEntry
	 */
	IExpiringCacheEntry getCacheEntry(String pCertSignature);
}
