package com.glide.kmf.commons.keyexchange;

/**
 * Define the numeric error code used to report exceptions that occur in the following scenarios.
 * <ul>
 *  <li>RESPONSE_HANDLING_ERROR</li>
 *  <li>REQUEST_REJECTED</li>
 *  <li>REQUEST_HANDLING_ERROR</li>
 *  <li>REQUEST_NOT_SENT</li>
 *  <li>GENERAL_ERROR</li>
 * </ul>
 */
public enum KMFResourceExchangeErrorCode {
	RESPONSE_HANDLING_ERROR(800),
	REQUEST_REJECTED(801),
	REQUEST_HANDLING_ERROR(802),
	/**
	 * The codes are not contiguous: 803 has no constant, so fromInt(803) returns GENERAL_ERROR.
	 */
	REQUEST_NOT_SENT(804),

	GENERAL_ERROR(899),
	;


	/**
	 * Holding the error code
	 */
	private int fErrorCode;


	/**
	 * Each error code is associated with a unique non-zero integer, say 800.
	 */
	KMFResourceExchangeErrorCode(int errorCode) {
		this.fErrorCode = errorCode;
	}

	public int getErrorCode() {
		return this.fErrorCode;
	}

	public static KMFResourceExchangeErrorCode fromInt(int errorCode) {
		for(KMFResourceExchangeErrorCode err : values()) {
			if(errorCode == err.getErrorCode()) {
				return err;
			}
		}

		// Any unknown code, including 0 or a negative number, maps to GENERAL_ERROR rather than to
		// null.
		return KMFResourceExchangeErrorCode.GENERAL_ERROR;
	}
}
