/*
 * Pairs each agent operational state with a stored string and a priority, and parses stored
 * strings back into states.
 */
package com.dorrerio.ecc;

import com.glide.util.StringUtil;

public enum ECCAgentOperationalState {
	UP("Up", ECCAgentOperationalStatePriority.PRIORITY_UP), 
	PAUSED("Paused", ECCAgentOperationalStatePriority.PRIORITY_DEGRADED),
	UPGRADING("Upgrading", ECCAgentOperationalStatePriority.PRIORITY_DEGRADED),
	/**
	 * With no stored string, fromString can never return this constant, and getDBString gives null
	 * for it.
	 */
	UPGRADE_CHECK(null, ECCAgentOperationalStatePriority.PRIORITY_DEGRADED),
	UPGRADE_FAILED("Upgrade Failed", ECCAgentOperationalStatePriority.PRIORITY_DOWN),
	DOWN("Down", ECCAgentOperationalStatePriority.PRIORITY_DOWN);
	
	private final String fDBString;
	private final ECCAgentOperationalStatePriority fPriority;
	
	private ECCAgentOperationalState(String state, ECCAgentOperationalStatePriority priority){
		fDBString = state;
		fPriority = priority;
	}
	
	public String getDBString() {
		return(fDBString);
	}

	public ECCAgentOperationalStatePriority getPriority() {
		return fPriority;
	}

	/**
	 * Input flagged by StringUtil.nil returns null instead of throwing, while other unmatched text
	 * throws; "up" gives UP.
	 */
	public static ECCAgentOperationalState fromString(String state) throws IllegalArgumentException {
		// An empty state has no matching constant
		if (StringUtil.nil(state))
		{
			return null;
		}
		for(ECCAgentOperationalState s: values()) {
			if (state.equalsIgnoreCase(s.fDBString)) return s;
		}
		throw new IllegalArgumentException("No constant with Ecc agent state "+state+" found");
	}

}
