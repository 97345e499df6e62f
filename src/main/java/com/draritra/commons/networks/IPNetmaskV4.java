package com.draritra.commons.networks;

import com.glide.script.api.GlideScriptable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * Supports the concept of an IP netmask. Netmasks are 32-bit
 * constructs, that can be used to isolate the component of an IP
 * address that represents its network address and the
 * component that represents the host address. 1s represent the
 * network address component and 0s represent the host address
 * component. A regular netmask comprises a binary sequence of 1s
 * followed by a binary sequence of 0s. For example,
 * 11111111111111111111111111000000 is a regular netmask because it 
 * comprises of 26 consecutive 1s followed by 6 consecutive 0s. 
 * Wildcard masks (whose top octet is 127 or less) are inverted on
 * construction, creating a regular netmask.
 * </pre>
 */
@GlideScriptable(name = "SncIPNetmaskV4")
public class IPNetmaskV4 extends Address32Bit {
	
	/**
	 * Accepts a bare bit count with optional leading slashes or spaces, such as "/24", " 8" or
	 * "//16 ". Two digits allow values up to 99, so the constructor still checks the 0 to 32
	 * range.
	 */
	protected static final Pattern REGULAR_NETMASK_PATTERN = Pattern.compile("^[/ ]*([0-9]{1,2})[ ]*$");
	
	/**
	 * Only the top 32 bits are set. An arithmetic right shift by n pulls n ones into the low 32
	 * bits, and bitCountToLong keeps those.
	 */
	protected static final long NETMASK_ZERO = 0xFFFFFFFF00000000L;	
	
	/**
	 * Bit 31 is the highest bit of the 32-bit mask. The loops shift the value left and test this
	 * bit.
	 */
	protected static final long TEST_MSB = 0x80000000L; 

//_____ CONSTRUCTORS_______________________________________________________

	/**
	 * Creates an instance from a long value of the netmask.
	 * Wildcard masks, are subtracted from 0xFFFFFFFF, creating a regular
	 * netmask.
	 * @param pAddx Netmask as a long value
	 */
	public IPNetmaskV4(long pAddx) {
		super(pAddx);
		inverseIfWildcardMask();
	}
	
	/**
	 * Creates an instance from an int value of the netmask.
	 * Wildcard masks are inverted, creating a regular netmask.
	 * @param pAddx Netmask as an int value
	 */
	public IPNetmaskV4(int pAddx) {
		super(pAddx);
		inverseIfWildcardMask();
	}
	
	/**
	 * Creates an instance from a string representation of the netmask, 
	 * allowing all notations.
	 * @param pAddx Netmask as a bit count or in one of the notations
	 */
	public IPNetmaskV4(String pAddx) {
		this(pAddx, Address32Bit.Notation.values());
		inverseIfWildcardMask();
	}

	/**
	 * Creates an instance from a string representation of the netmask.
	 * A plain bit count (optionally preceded by "/") is always accepted;
	 * otherwise pAddx must be in one of the passed notations.
	 * @param pAddx Netmask as a bit count or in one of the valid notations
	 * @param pValidNotations Notations accepted for pAddx
	 */
	public IPNetmaskV4(String pAddx, Address32Bit.Notation... pValidNotations) {
		if (pAddx == null) {
			throw new IllegalArgumentException("Parameter pAddx may not be null!");
		}
		Matcher mat = REGULAR_NETMASK_PATTERN.matcher(pAddx);
		if (mat.matches()) {
			int bitCount = Integer.parseInt(mat.group(1));
			if (bitCount < 0 || bitCount > 32) {
				throw new IllegalArgumentException("pAddx is an integer, but not between 0 and 32!");
			}
			privateInitialize(bitCountToLong(bitCount));
		} else {
			privateInitialize(bytesToLong(stringToBytes(pAddx, pValidNotations)));
		}
		inverseIfWildcardMask();
	}
	
	/**
	 * Wildcard masks, are subtracted from 0xFFFFFFFF, creating a regular
	 * netmask.
	 */
	private void inverseIfWildcardMask() {
		if (this.fAddressAsString.equals("0.0.0.0")) {
			return;
		}
		if ((fAddressAsBytes[0] & 255) <= 127) {
			this.privateInitialize(~this.fAddressAsLong & 0xFFFFFFFFL);
		}		
	}
	
	/**
	 * Tries to create an instance of an IPNetmaskV4. If unsuccessful (for any reason)
	 * returns null.
	 * @param pAddx A String that, hopefully, represents a netmask.
	 * @return The instance of IPNetmaskV4 or null.
	 */
	@GlideScriptable
	public static IPNetmaskV4 getIPNetmaskV4Instance(String pAddx) {
		// Returns null for null, malformed or out-of-range input, because every Throwable is
		// swallowed.
		IPNetmaskV4 result = null;
		try {
			result = new IPNetmaskV4(pAddx);
		} catch (Throwable e) {}
		return result;
	}
	
	/**
	 * Creates an instance from the bytes of the netmask.
	 * Wildcard masks are inverted, creating a regular netmask.
	 * @param pAddx Netmask as bytes
	 */
	public IPNetmaskV4(byte[] pAddx) {
		super(pAddx);
		inverseIfWildcardMask();
	}

// METHODS___________________________________________________________________	

	/**
	 * Indicates whether of not this netmask is regular (has only one sequence
	 * of 1s followed by one sequence of 0s).
	 * @return true if this netmask is regular
	 */
	public boolean isRegular() {
		boolean result = false;
		if ((fAddressAsLong & TEST_MSB) != 0) { 
			long checker = fAddressAsLong;
			boolean lastOne = true;
			int transitionCount = 0;
			for(int i = 0; i < 32; i++) {
				boolean thisOne = (checker & TEST_MSB) != 0;
				if (thisOne != lastOne) {
					transitionCount++;
				}
				lastOne = thisOne;
				checker <<= 1;
			}
			// if the low bit is a 1, then a transition count of 0 
			// would be a regular mask. If the low bit is a 0, then a
			// transition count of 1 would be a regular mask.
			result = transitionCount < 2;
		}
		return result;
	}
	
	/**
	 * Extracts the network address component from an IP address. 
	 * Assumes the netmask is regular. 
	 * @param pAddx The address whose network address component is to be  
	 * extracted with this instance of a netmask.
	 * @return the network address component of the pAddx that this instance  
	 * of a netmask qualifies.
	 */
	public IPAddressV4 extractNetworkAddress(IPAddressV4 pAddx) {
		return new IPAddressV4(fAddressAsLong & pAddx.fAddressAsLong);
	}
	
	/**
	 * Extracts the host address component from an IP address. 
	 * Assumes the netmask is regular. 
	 * @param pAddx The address whose host address component is to be  
	 * extracted with this instance of a netmask.
	 * @return the host address component of the pAddx that this instance  
	 * of a netmask qualifies.
	 */
	public IPAddressV4 extractHostAddress(IPAddressV4 pAddx) {
		return new IPAddressV4(~this.fAddressAsLong & 0xFFFFFFFFL & pAddx.fAddressAsLong);
	}

	/**
	 * <p>Counts the number of MSBs in this instance
	 * of the netmask &amp; returns the count only if 
	 * this instance of a netmask is regular.</p>
	 * <p>Return 0 if not regular.</p>
	 * @return the number of MSBs in this instance's netmask  
	 */
	public int getRegularBitCount() {
		int result = 0;
		if (isRegular() || this.fAddressAsString.equals("0.0.0.0")) {
			result = getBitCount();
		}
		return result;
	}
	
	protected long bitCountToLong(int pBitCount) {
		if (pBitCount < 0 || pBitCount > 32) {
			throw new IllegalArgumentException("pBitCount must be between 0 and 32!");
		}
		return 0x00000000FFFFFFFFL & (NETMASK_ZERO >> pBitCount); 
	}

	/**
	 * Counts the number of MSBs in this instance of the netmask, even
	 * if it is not regular.
	 * @return he number of MSBs in this instance's netmask, irrespective
	 * of whether or not it is regular.
	 */
	public int getBitCount() {
		int result = 0;
		long checker = fAddressAsLong;
		for(int i = 0; i < 32; i++) {
			if ((checker & TEST_MSB) != 0) {
				result++;
			}
			checker <<= 1;
		}
		return result;
	}
	
	/**
	 * Supplies a default netmask for a passed host address, based on the class
	 * (A, B or C, referencing the top octet) that was supplied.
	 * @param pAddx The host address for whom a classful netmask is desired.
	 * @return a classful netmask for the host address that was passed.
	 * Passing a class D or E will result in null being returned because they
	 * are for multicasting.
	 */
	public static IPNetmaskV4 getDefaultNetmask(IPAddressV4 pAddx) {
		IPNetmaskV4 result = null;
		// Only classes A, B and C map to 8, 16 and 24 bits. Any other class letter returns null,
		// which the IPNetworkV4 string constructor rejects.
		switch (pAddx.getIPAddressClass().charAt(0)) {
			case 'A':
				result = new IPNetmaskV4("8");
				break;
			case 'B':
				result = new IPNetmaskV4("16");
				break;
			case 'C':
				result = new IPNetmaskV4("24");
				break;
		}
		return result;
	}
	
	/**
	 * <p>Returns a string representation of the instance of this netmask, 
	 * as a bit count if it is regular or "0.0.0.0". (This may be different
	 * from what was passed in.)</p> Returns the dotted string otherwise.</p> 
	 * @return a string representation of the instance of this netmask
	 */
	@GlideScriptable
	public String getAddressAsNormalizedString() {
		String result = fAddressAsString;
		if (isRegular() || fAddressAsString.equals("0.0.0.0")) {
			result = Integer.toString(getRegularBitCount()); 
		}
		return result;
	}

	/**
	 * Returns a string representation of the instance of this netmask, as determined
	 * by the call to getAddressAsNormalizedString().
	 * @return a string representation of the instance of this netmask, as determined
	 * by the call to getAddressAsNormalizedString().
	 */
	@Override
	public String toString() {
		return getAddressAsNormalizedString();
	}

}
