/*
 * Answers whether a property key is denied by a list of deny strings that is split once, at
 * construction, into exact names and prefixes (entries ending in "*"). A lookup lower-cases and
 * trims the key, tries the exact set first, then scans the prefixes in list order. Any hit is
 * logged as a security warning.
 */
package com.glide.util;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DenylistCache {
	
	@VisibleForTesting
	static final String EXACT_MATCH = "";
	private static final String DENYLISTED_BY_NAME = "Denied access to property: %s";
    private static final String DENYLISTED_BY_PREFIX = "Denied access to property with prefix: ^%s, %s";
	private final Set<String> fExactMatches;
	private final List<String> fPrefixes;
	
	/**
	 * Null or nil entries are skipped, and "sys*" becomes the prefix "sys". Entries are stored
	 * exactly as given.
	 */
	public DenylistCache(List<String> denyStrings) {
		List<String> prefixes = new ArrayList<>(denyStrings.size()); //Worst case size
		Set<String> names = new HashSet<>(denyStrings.size()); //Worst case size
		for (String deny : denyStrings) {
			if (!StringUtil.nil(deny)) {
				if (deny.endsWith("*")) {
					prefixes.add(deny.substring(0, deny.length() - 1));
				}
				else {
					names.add(deny);
				}
			}
		}
	
		fExactMatches = Collections.unmodifiableSet(names);
		fPrefixes = Collections.unmodifiableList(prefixes);
	}
	
	@VisibleForTesting
	String getDenyReason(final String key) {
		String localKey = key.toLowerCase().trim();
		if (fExactMatches.contains(localKey)) {
			Log.securityWarnNoBroadcast(String.format(DENYLISTED_BY_NAME, localKey));
			return EXACT_MATCH;
	    }
		String foundPrefix = fPrefixes.stream().filter(localKey::startsWith).findFirst().orElse(null);
		if (foundPrefix != null) {
			Log.securityWarnNoBroadcast(String.format(DENYLISTED_BY_PREFIX, foundPrefix, localKey));
		}

		return foundPrefix;
	}
	
	public boolean isDenied(final String key) {
		if(StringUtil.nil(key)) {
			return false;
		}

		return getDenyReason(key) != null;
	}
}
