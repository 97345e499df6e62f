package com.glide.kmf.commons.certificate;

import com.glide.lock.JVMLock;
import com.glide.sys.cache.IExpiringCacheEntry;
import com.glide.sys.cache.SynchronizedLRUCache;
import com.glide.util.Log;

import java.util.Date;

/**
 * Default OCSP response caching.
 */
public class KMFDefaultOCSPCache implements IRevocationCache {

	/**
	 * Cache Validated OCSP Certificate expiring time
	 */
	private static SynchronizedLRUCache CHECKED_CACHE;

	/**
	 * Cache name for OCSP validation status.
	 */
	private static final String OCSP_CHECKED_CERTIFICATE_CACHE = "OCSPCheckedCertificateCache";

	@Override
	public void buildCache() {
		buildCheckedCache();
	}

	@Override
	public String getCacheName() {
		return CHECKED_CACHE.getName();
	}

	@Override
	public void insertCacheEntry(String signature, long maxAge, Date nextUpdate) {
		insertCheckedCacheEntry(signature, new KMFReovcationCacheEntry(maxAge,nextUpdate));
	}

	@Override
	public IExpiringCacheEntry getCacheEntry(String signature) {
		return getCheckedCacheEntry(signature);
	}

	/**
	 * Build up cache for OCSPCheckedCertificateCache,
	 * it's a separate lower level cache to keep track of ocsp validated certificates.
	 * An existing cache is cleared and replaced.
	 */
	private static void buildCheckedCache(){
		/* Need lock to prevent race condition.*/
		JVMLock checkLock= new JVMLock(OCSP_CHECKED_CERTIFICATE_CACHE); //we aim only this JVM 

		checkLock.get();

		try{
			if(CHECKED_CACHE != null){
				Log.info(OCSP_CHECKED_CERTIFICATE_CACHE+" clear with size " + CHECKED_CACHE.size());
				CHECKED_CACHE.clear();
			}

			CHECKED_CACHE = new SynchronizedLRUCache();
			CHECKED_CACHE.setName(OCSP_CHECKED_CERTIFICATE_CACHE);

		}
		finally{
			checkLock.release();
		}
	}


	/**
	 * Insert OCSP entry into lower level status checked cache
	 *
	 * @param signature String
	 * @param entry KMFReovcationCacheEntry
	 */
	private static void insertCheckedCacheEntry(String signature,KMFReovcationCacheEntry entry){
		CHECKED_CACHE.put(signature, entry);
	}

	/**
	 * Get OCSP entry from lower level status checked cache
	 *
	 * @param signature String
	 */
	private static KMFReovcationCacheEntry getCheckedCacheEntry(String signature){
		if(CHECKED_CACHE.containsKey(signature)){
			return (KMFReovcationCacheEntry) CHECKED_CACHE.get(signature);
		}
		else{
			return null;
		}
	}
}
