/*
 * Lists the upgrade stages in sequence, maps each to its name, and parses names back so a stage
 * name can be turned into its position.
 */
package com.dorrerio.ecc;

import com.glide.util.StringUtil;

public enum ECCAgentUpgradeStage {
	UPGRADE_NOTIFICATION("UpgradeNotification"), 
	PRE_UPGRADE_CHECK("PreUpgradeCheck"), 
	DOWNLOAD_FILES("DownloadFiles"), 
	EXTRACT_FILES("ExtractFiles"), 
	MIGRATE_TRUSTSTORE("MigrateTrustStore"), 
	COPY_BINARY_FILES("CopyBinaryFiles"), 
	REINSTALL_SERVICE("ReinstallService");
	
	private final String fName;
	private ECCAgentUpgradeStage(final String name){
		fName = name;
	}
	
	@Override
	public String toString() {
		return fName;
	}

	/**
	 * Input flagged by StringUtil.nil, or a name matching no constant, throws
	 * IllegalArgumentException.
	 */
	public static ECCAgentUpgradeStage fromString(final String name) throws IllegalArgumentException {
		if (StringUtil.nil(name)) throw new IllegalArgumentException("null ECCAgentUpgradeStage argument not alowed");
		for (final ECCAgentUpgradeStage stage: values()) {
			if (name.equalsIgnoreCase(stage.fName)) return stage;	
		}
		throw new IllegalArgumentException("No constant with ECCAgentUpgradeStage =  "+name+" found");
	}
	
	/**
	 * Position comes from declaration order, so "DownloadFiles" gives 2 and "ReinstallService" 6;
	 * reordering or inserting constants shifts these numbers.
	 */
	public static int getOrderFromString(final String name) throws IllegalArgumentException {
		return fromString(name).ordinal();
	}

}
