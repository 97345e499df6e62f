package com.dorrerio.ecc;

import com.glide.util.StringUtil;

import java.util.Comparator;

/**
 * ECC Priority Enum representing the priority of a record in the queue.
 * The smaller the number, the higher the priority level. 
 * 
 *
 */
public enum ECCPriority {
	/**
	 * A lower rank means a higher priority; ranks must stay small so the subtraction in
	 * RANK_COMPARE can't overflow.
	 */
	INTERACTIVE(0, "Interactive"),
	EXPEDITED(1, "Expedited"),
	STANDARD(2, "Standard");
	
	public static final ECCPriority MIN_RANK = INTERACTIVE;
	public static final ECCPriority MAX_RANK = STANDARD;
	
	private final int fRank;
	private final String fName;
	
	public static Comparator<ECCPriority> RANK_COMPARE = new Comparator<ECCPriority>() {

		@Override
		public int compare(ECCPriority before, ECCPriority after) {
			// Sorts in ascending rank, so INTERACTIVE comes first.
			return before.getRank() - after.getRank();
		}
		
	};
	
	ECCPriority(int priority, String name) {
		fRank = priority;
		fName = name;
	}
	
	public int getRank() {
		return fRank;
	}
	
	public String getRankText() {
		return Integer.toString(fRank);
	}
	
	public String getDisplayName() {
		return fName;
	}
	/**
	 * Returns the given priority, or STANDARD if it is null.
	 */	
	public static ECCPriority getPriority(ECCPriority priority) {
		if(null != priority)
			return priority;
		else
			return ECCPriority.STANDARD;
	}
	
	/**
	 * Given a rank, return the appropriate ECCPriority Object.
	 */
	public static ECCPriority convertRank(String rankText){
		// Empty or null text gives STANDARD, the same default that ECCMessage stamps.
		if(StringUtil.nil(rankText))
			return STANDARD;
		
		int rankInt = parseRank(rankText);
		// Out-of-range ranks are clamped, for example "7" gives STANDARD and "-3" gives
		// INTERACTIVE.
		if (rankInt >= MAX_RANK.getRank()){
			return MAX_RANK;
		}
		else if (rankInt <= MIN_RANK.getRank()){
			return MIN_RANK;
		}
		else {
			ECCPriority guess = ECCPriority.STANDARD;
			// An exact match wins; otherwise the smallest rank above the input is chosen, falling
			// back to STANDARD.
			for(ECCPriority priority : ECCPriority.values()){
				if (rankInt == priority.getRank()){
					return priority;
				} else if (rankInt < priority.getRank() && priority.getRank() < guess.getRank()){
					guess = priority;
				}
			}
			return guess;
		}
	}

	private static int parseRank(String rankText) {
		try {
			return Integer.parseInt(rankText);
		} catch(NumberFormatException err){
			// Non-numeric text is treated as STANDARD.
			return STANDARD.getRank();
		}
	}
	
}
