package com.glide.kmf.commons;

import com.glide.util.StringUtil;

/**
 * <p>
 * Enum containing valid policy results.
 * 
 *
 */
public enum PolicyResult
{	
	REJECT("reject"),
	TRACK("track");
			
	/* Policy Result string equivalent */
	private final String fValue;
	
	private PolicyResult( String aValue )
	{
		fValue = aValue;
	}
	
	/**
	 * 
	 * @return the Policy Result string equivalent value
	 */
	public String getValue()
	{
		return this.fValue;
	}
	
	/**
	 * 
	 * @param aPolicyResult
	 * @return PolicyResult instance, null if none
	 */
	public static PolicyResult forPolicyResult( String aPolicyResult )
	{
		// Null or empty input gives null before any comparison.
		if ( StringUtil.nil( aPolicyResult ) )
		{
			return null;
		}
		
		for ( PolicyResult policyResult: PolicyResult.values() )
		{
			// The match is exact and case-sensitive against the lowercase values, so Reject gives
			// null.
			if ( aPolicyResult.equals( policyResult.getValue() ) )
			{
				return policyResult;
			}
		}
		
		return null;
	}
}
