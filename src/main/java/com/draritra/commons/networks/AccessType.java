package com.draritra.commons.networks;

/**
 * <p>
 * Enum for whether one instance is interested in either an inbound or outbound
 * access test.
 * </p>
 * 
 */
public enum AccessType {
	/**
	 * The interested instance is interested in an inbound rule.
	 */
	INBOUND,
	/**
	 * The interested instance is interested in an outbound rule.
	 */
	OUTBOUND;
}
