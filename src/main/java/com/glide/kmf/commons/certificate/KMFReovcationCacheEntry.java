package com.glide.kmf.commons.certificate;

import com.glide.sys.cache.IExpiringCacheEntry;

import java.util.Date;

/**
 * Revocation Status cache entry, identify by signature,
 * a simple container for ocsp retrieved details
 *
 */
public class KMFReovcationCacheEntry implements IExpiringCacheEntry {

	/**
	 * One minute in milliseconds.
	 */
	private static final long ONE_MINUTE_MILLIS = 60000;

	/**
	 * Checked time
	 */
	public long fCheckedAtMillis;

	/**
	 * Expiration time derived from maxAge or nextUpdate
	 */
	public long fExpiresAtMillis;

	/**
	 * Store the type for expiration date time.
	 */
	RevocationTimeType fRevocationTimeType;

	private enum RevocationTimeType {

		MAX_AGE, NEXT_UPDATE, PROPERTY

	}

	/**
	 *
	 * @param maxAge maximum age in seconds, used when positive
	 * @param nextUpdate next update time, used when maxAge is not positive
	 */
	KMFReovcationCacheEntry(long maxAge, Date nextUpdate) {

		fCheckedAtMillis = System.currentTimeMillis();
		if(maxAge > 0) {

			fExpiresAtMillis = fCheckedAtMillis + (maxAge * 1000);
			fRevocationTimeType = RevocationTimeType.MAX_AGE;
		} else if(nextUpdate != null) {

			fExpiresAtMillis = nextUpdate.getTime();
			fRevocationTimeType = RevocationTimeType.NEXT_UPDATE;
		} else {

			fRevocationTimeType = RevocationTimeType.PROPERTY;
		}
	}

	/**
	 * Override ifExpired for OCSP, since maxAge and validTo time are available in response,
	 * if no valid setup, then expiration time set default to one hour.
	 *
	 * @return boolean
	 */
	@Override
	public boolean isExpired() {

		long expirationMillis = 0;
		if (fRevocationTimeType == RevocationTimeType.PROPERTY) {
			expirationMillis = 3600000L + fCheckedAtMillis;
		} else {
			expirationMillis = fExpiresAtMillis;
		}
		return (expirationMillis < System.currentTimeMillis());
	}

}
