/*
 * Lists the five agent selection modes with their stored names and resolves a stored name back to
 * its mode, ignoring case.
 */
package com.dorrerio.ecc;

public enum ECCAgentSelectionMode {
	LEGACY("legacy"),
	AUTO_SELECT_MID("auto_select"),
	SPECIFIC_MID("specific_mid"),
	AUTO_SELECT_MID_WITH_OVERRIDE("auto_select_with_override"),
	SPECIFIC_CLUSTER("specific_cluster");
	
	private final String fName;
	
	private ECCAgentSelectionMode(final String name){
		fName = name;
	}
	
	public String getName() {
		return fName;
	}

	/**
	 * Only fName is compared, so "AUTO_SELECT" gives AUTO_SELECT_MID but "auto_select_mid" throws,
	 * as does null.
	 */
	public static ECCAgentSelectionMode fromString(final String name) throws IllegalArgumentException {
		if (name == null) throw new IllegalArgumentException("null ECCAgentSelectionMode argument not alowed");
		for(final ECCAgentSelectionMode type: values()) {
			if (name.equalsIgnoreCase(type.fName)) return type;
		}
		throw new IllegalArgumentException("No constant with ECCAgentSelectionMode "+name+" found");
	}
	
}
