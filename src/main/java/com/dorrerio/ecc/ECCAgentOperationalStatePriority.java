/*
 * Ranks operational states by severity: level 0 for up, 1 for degraded, 2 for down, with toString
 * giving the lowercase name.
 */
package com.dorrerio.ecc;

public enum ECCAgentOperationalStatePriority {
	PRIORITY_UP(0,"up"),
	PRIORITY_DEGRADED(1, "degraded"),
	PRIORITY_DOWN(2, "down");
	
	private final int fLevel;
	private final String fDisplayName;

	private ECCAgentOperationalStatePriority(int level, String displayName){
		this.fLevel = level;
		this.fDisplayName = displayName;
	}

	public int getPriorityLevel() {
		return fLevel;
	}
	
	@Override
	public String toString() {
		return fDisplayName;
	}

}
