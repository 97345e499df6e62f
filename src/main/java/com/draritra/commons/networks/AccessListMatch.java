package com.draritra.commons.networks;

/**
 * <p>
 * Enum for when testing and asking if one {@link IPList} is matched by an
 * {@link IIPAccessList} indicating the result of that test/question. The three
 * possible values are {@link #NO_MATCH} for when it is known that the target
 * does not match the access control list, {@link #MATCH} for when it is known
 * that the target does match the access control list, and {@link #UNSPECIFIED}
 * for when it is impossible to know whether the target matches the access
 * control list.
 * </p>
 * 
 */
public enum AccessListMatch {
	/**
	 * No matches and none possible. Therefore, the address is known to be not
	 * allowed.
	 */
	NO_MATCH,
	/**
	 * Complete number of matches. Therefore, the address is known to be
	 * allowed.
	 */
	MATCH,
	/**
	 * It cannot be known whether the target <code>IPList</code> matches.
	 */
	UNSPECIFIED
}
