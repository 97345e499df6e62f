/*
 * Holds an IPv6 address as eight 16-bit groups in fParts and classifies it by masking the first
 * group against prefix constants. get(String) checks the whole text against PAT_IPV6_VALID, then
 * extracts hex groups and any "::" with PAT_IPV6_STRING and fills the gap with zero groups.
 * getDottedDecimal builds the groups from sixteen byte values, and get(int[]) adopts an
 * eight-element array. toString prints the compressed form, which isLocalhost and isUnspecified
 * also compare against.
 */
package com.draritra.commons.networks;

import com.glide.script.api.GlideScriptable;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides functionality for manipulating IPv6 Address strings and their integer equivalents.
 */
@GlideScriptable(name = "SncIPAddressV6")
public class IPAddressV6 {
	protected static final String LOCALHOST_V6 = "::1";
	protected static final String UNSPECIFIED_V6 = "::";
	protected static final int MSK_GLOBAL_UNICAST = 0xe000; // reserved range
	protected static final int PRE_GLOBAL_UNICAST = 0x2000; // = 001x:x:x:x:...
	protected static final int MSK_NSAP = 0xfe00; // range reserved by NSAP
	protected static final int PRE_NSAP = 0x200; // = 0000001x:x:x:x:...
	protected static final int MSK_MULTICAST = 0xff00; // reserved range
	protected static final int PRE_MULTICAST = MSK_MULTICAST; // = 11111111:x:x:x:...
	protected static final int MSK_SITE_LOCAL = 0xffc0; // to check for site local
	protected static final int PRE_SITE_LOCAL = 0xfec0; // = 1111111011xxxxxx:x:x:x:x
	protected static final int MSK_LINK_LOCAL = 0xffc0; // to check for link local
	protected static final int PRE_LINK_LOCAL = 0xfe80; // = 1111111010xxxxxx:x:x:x:x

	/**
	 * Each match is one hex group touching a colon on at least one side, or a "::". Text with no
	 * adjacent colon, such as a zone after %, is never matched.
	 */
	private static final Pattern PAT_IPV6_STRING = Pattern
			.compile("(?<=:)([0-9a-fA-F]{1,4})(?=:)|" + "(?<!:)([0-9a-fA-F]{1,4})(?=:)|(?<=:)([0-9a-fA-F]{1,4})(?!:)|(::)");

	/**
	 * Matches a whole address text: hex groups separated by single colons, with at most one "::",
	 * and an optional "%zone" suffix.
	 */
	private static final Pattern PAT_IPV6_VALID = Pattern
			.compile("(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4})*)?(?:::(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4})*)?)?(?:%[^:%]+)?");

	protected int[] fParts = {0, 0, 0, 0, 0, 0, 0, 0};

	protected IPAddressV6() {
		super();
	}

	@GlideScriptable
	public static IPAddressV6 get(String address) {
		if (address == null) {
			return null;
		}
		if (!PAT_IPV6_VALID.matcher(address).matches()) {
			return null;
		}
		Matcher mat = PAT_IPV6_STRING.matcher(address);
		List groups = new ArrayList();
		// fillerIndex records where in groups the "::" sat, so the zeros go there. For "fe80::1"
		// the groups are [fe80, 1] with fillerIndex 1, and six zeros inserted at index 1 give
		// fe80:0:0:0:0:0:0:1.
		int fillers = 0;
		int fillerIndex = 0;
		while (mat.find()) {
			String current = mat.group();
			if ("::".equals(current)) {
				fillers++;
				fillerIndex = groups.size();
				continue;
			}
			groups.add(Integer.valueOf(current, 16));
		}
		// Text without exactly eight explicit groups needs a "::" to expand, so "1:2:3" returns
		// null here. Too many groups pass this test and are rejected after padding.
		if (groups.size() != 8) {
			if (fillers != 1) {
				return null;
			}
		}
		while (groups.size() < 8 && fillers > 0) {
			groups.add(fillerIndex, new Integer(0));
		}
		if (groups.size() != 8) {
			return null;
		}
		IPAddressV6 result = new IPAddressV6();
		for (int i = 0; i < groups.size(); i++) {
			result.fParts[i] = ((Integer) groups.get(i)).intValue();
		}
		return result;
	}

	@GlideScriptable
	public static IPAddressV6 getDottedDecimal(String address) {
		if (address == null) {
			return null;
		}

		ArrayList parts = StringUtil.split(address, ".");
		if (parts.size() != 16) {
			return null;
		}

		IPAddressV6 result = new IPAddressV6();
		int part;
		String valueString = "";
		for (int i = 0, j = 0; i < parts.size(); i++) {
			try {
				part = Integer.parseInt((String) parts.get(i));
			} catch (NumberFormatException e) {
				return null;
			}
			if (part > 255 || part < 0) {
				return null;
			}
			// each byte takes exactly two hex digits
			valueString += (part < 16 ? "0" : "") + Integer.toHexString(part);
			// An odd index closes a byte pair, so two bytes form one group: "254.128" gives "fe" +
			// "80", stored as 0xfe80.
			if (i % 2 == 1) {
				result.fParts[j] = Integer.valueOf(valueString, 16).intValue();
				valueString = "";
				j++;
			}
		}
		return result;
	}

	public static IPAddressV6 get(int[] parts) {
		if (parts == null || parts.length != 8) {
			return null;
		}

		IPAddressV6 result = new IPAddressV6();
		// The caller's array is stored, not copied, so later writes to it change this address;
		// element values are not range-checked.
		result.fParts = parts;
		return result;
	}

	public String toNormalString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fParts.length; i++) {
			if (i > 0) {
				sb.append(':');
			}
			sb.append(Integer.toHexString(fParts[i]));
		}
		return sb.toString();
	}

	public String toCompressedString() {
		// Replaces only the first run of zero groups, even a single one, with "::". For example,
		// "fe80:0:0:0:0:0:0:1" becomes "fe80::1" and all zeros become "::". The lookarounds stop a
		// match from starting inside a group such as "10".
		return toNormalString().replaceFirst("(:|(?<![0-9a-fA-F]))0(:0)*(:|(?![0-9a-fA-F]))", "::");
	}

	public String toString() {
		return toCompressedString();
	}

	/**
	 * Only link-local and site-local addresses are excluded, so multicast and loopback addresses
	 * count as public.
	 */
	public boolean isPublicAddress() {
		return !isLocalUseAddress();
	}

	public boolean isGlobalPublicAddress() {
		return (PRE_GLOBAL_UNICAST == (fParts[0] & MSK_GLOBAL_UNICAST));
	}

	public boolean isPrivateAddress() {
		return isLocalUseAddress();
	}

	public boolean isSiteLocalAddress() {
		// The mask keeps the top ten bits. fec0 through feff match here, while fe80 through febf
		// match the link-local test instead.
		return (PRE_SITE_LOCAL == (fParts[0] & MSK_SITE_LOCAL));
	}

	public boolean isLinkLocalAddress() {
		return (PRE_LINK_LOCAL == (fParts[0] & MSK_LINK_LOCAL));
	}

	public boolean isNSAPAddress() {
		return (PRE_NSAP == (fParts[0] & MSK_NSAP));
	}

	public boolean isLocalUseAddress() {
		return (isLinkLocalAddress() || isSiteLocalAddress());
	}

	/**
	 * If this address represents a single loopback address, then this method returns true, otherwise this method returns false.
	 */
	@GlideScriptable
	public boolean isLocalhost() {
		// The groups 0,…,0,1 print as "0:0:0:0:0:0:0:1", which compresses to "::1", so only that
		// exact value matches.
		return (LOCALHOST_V6.equals(this.toCompressedString()));
	}

	@GlideScriptable
	public boolean isUnspecified() {
		return (UNSPECIFIED_V6.equals(this.toCompressedString()));
	}

	public boolean isUnassigned() {
		return !isAssigned();
	}

	public boolean isAssigned() {
		return (isLocalhost() || isUnspecified() || isMulticastAddress() || isNSAPAddress() || isGlobalPublicAddress() || isLocalUseAddress());
	}

	public boolean isUnicastAddress() {
		return !isMulticastAddress();
	}

	public boolean isMulticastAddress() {
		return (PRE_MULTICAST == (fParts[0] & MSK_MULTICAST)); // True or False
	}

	public int[] getParts() {
		return Arrays.copyOf(fParts, fParts.length);
	}
}
