/*
 * Names the four states an upgrade stage can report and parses those names back, ignoring case.
 */
package com.dorrerio.ecc;

import com.glide.util.StringUtil;

public enum ECCAgentUpgradeStageState {
	COMPLETED("Completed"), 
	FAILED("Failed"), 
	INPROGRESS("InProgress"),
	SKIPPED("Skipped");

	private final String fName;
	private ECCAgentUpgradeStageState(final String name){
		fName = name;
	}
	
	/**
	 * Returns the stored name, so INPROGRESS prints as "InProgress", which fromString accepts
	 * again.
	 */
	@Override
	public String toString() {
		return fName;
	}

	/**
	 * Input flagged by StringUtil.nil, or an unknown name, throws IllegalArgumentException.
	 */
	public static ECCAgentUpgradeStageState fromString(final String name) throws IllegalArgumentException {
		if (StringUtil.nil(name)) throw new IllegalArgumentException("null ECCAgentUpgradeStageStage argument not alowed");
		for (final ECCAgentUpgradeStageState state: values()) {
			if (name.equalsIgnoreCase(state.fName)) return state;	
		}
		throw new IllegalArgumentException("No constant with ECCAgentUpgradeStageState =  "+name+" found");
	}

}
