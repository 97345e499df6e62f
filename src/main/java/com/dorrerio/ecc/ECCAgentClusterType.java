/*
 * Maps the three cluster types to display names and resolves a display name back to its constant,
 * throwing IllegalArgumentException on null or unknown input.
 */
package com.dorrerio.ecc;

public enum ECCAgentClusterType {
	FAILOVER("Failover"),
	LOAD_BALANCE("Load Balance"),
	DISTRIBUTED("Distributed");
	
	private final String fName;
	
	private ECCAgentClusterType(final String name){
		fName = name;
	}
	
	public String getName() {
		return fName;
	}

	public static ECCAgentClusterType fromString(final String name) throws IllegalArgumentException {
		if (name == null) throw new IllegalArgumentException("null ECCAgentClusterType argument not alowed");
		for(final ECCAgentClusterType type: values()) {
			// The match ignores case, so "load balance" yields LOAD_BALANCE.
			if (name.equalsIgnoreCase(type.fName)) return type;
		}
		throw new IllegalArgumentException("No constant with ECCAgentClusterType "+name+" found");
	}
	
}
