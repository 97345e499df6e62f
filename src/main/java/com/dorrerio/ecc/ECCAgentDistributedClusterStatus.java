/*
 * Maps the four distributed-cluster statuses to display names, parses names back
 * case-insensitively, and compares a constant against raw text.
 */
package com.dorrerio.ecc;

public enum ECCAgentDistributedClusterStatus {
	STARTED("Started"),
	STOPPED("Stopped"),
	WARNING("Warning"),
	ERROR("Error");

	private final String fName;

	private ECCAgentDistributedClusterStatus(final String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	/**
	 * Null or unmatched names throw IllegalArgumentException; "warning" resolves to WARNING.
	 */
	public static ECCAgentDistributedClusterStatus fromString(final String name) throws IllegalArgumentException {
		if (name == null) throw new IllegalArgumentException("null ECCAgentDistributedClusterStatus "
				+ "argument not alowed");
		for (final ECCAgentDistributedClusterStatus type: values()) {
			if (name.equalsIgnoreCase(type.fName)) return type;
		}
		throw new IllegalArgumentException("No constant with ECCAgentDistributedClusterStatus "+name+" found");
	}

	/**
	 * This overloads rather than overrides Object.equals, so only a String argument picks it:
	 * "STARTED" matches STARTED and null gives false.
	 */
	public boolean equals(final String name) {
		if (name == null) return false;
		if (name.equalsIgnoreCase(this.fName)) return true;
		return false;
	}

}
