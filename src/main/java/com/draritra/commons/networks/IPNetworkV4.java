package com.draritra.commons.networks;

import com.glide.script.api.GlideScriptable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supports the concepts...
 * 
 * 1) An IP address component
 * 2) A netmask component
 * 3) The accessors
 * 4) String only constructor
 * 
 * Returns the last IP in the network.
 */
@GlideScriptable(name = "SncIPNetworkV4")
public final class IPNetworkV4 
    extends AIPCollection
	implements IPCollection, IDiscoveryAttributes, IBitTwiddling
{
	
		/**
		 * Group 1 is everything before the first slash. Group 2 is null only when there is no
		 * slash at all. A second slash fails the match. A trailing slash yields an empty group 2,
		 * which goes to the netmask parser instead of to the classful default.
		 */
		protected static final Pattern 	SNIFF_TEST = Pattern.compile("^([^/]*)(?:/([^/]*))?$");
		
		private	  IPAddressV4			fAddress;
		private   IPNetmaskV4			fNetmask;
		
		private	  IPAddressV4			fLastAddress;
		
		private   String                fDiscoveryAttributes;
		
		// SYSTEM_________________________________________________________
		
		/**
		 * Takes an instance of an IPAddressV4 and an IPNetmaskV4 and
         * generates an instance of an IPNetworkV4.
		 * @see #IPNetworkV4(String network)
		 * @param address The address component.
		 * @param netmask The netmask component.
		 */
		public IPNetworkV4(IPAddressV4 address, IPNetmaskV4 netmask) {
			// There are no null checks: a null address or netmask throws NullPointerException in
			// createLastAddress.
			this.fAddress = address;
			this.fNetmask = netmask;
			// The last address is the same before or after normalizing, because the OR with the
			// inverted mask overwrites every host bit.
			this.fLastAddress = createLastAddress();
			normalizeNetworkAddress();
		}

		private IPAddressV4 createLastAddress(){
			return new IPAddressV4(0x00000000FFFFFFFFL & 
				(this.fAddress.fAddressAsLong | ~fNetmask.fAddressAsLong));
		}
		
		/**
		 * Takes a String and instantiates an instance of an IPNetworkV4.
		 * The String should be two strings separated by a slash (/). The
		 * first component must be valid IP address; the second may be either
		 * a regular netmask or a wildcard netmask. If the netmask is left off,
         * the classful default netmask of the address is used.
		 * @param networkAddress Contains two strings separated by a slash ("/").
		 */
		@GlideScriptable
		public IPNetworkV4(String networkAddress) {
			this(networkAddress, Address32Bit.Notation.values());
		}
		
		/**
		 * Takes a String and instantiate an instance of an IPNetworkV4.
		 * The String should be two strings separated by a slash (/). The
		 * first component must be valid IP address; the second may be either
		 * a regular netmask or a wildcard netmask. If the netmask is left off,
		 * the classful default netmask of the address is used.
		 * @param networkAddress Contains two strings separated by a slash ("/").
		 * @param pValidNotations Notations accepted for the address and netmask
		 */
		@GlideScriptable
		public IPNetworkV4(String networkAddress, Address32Bit.Notation... pValidNotations) {
			if (networkAddress == null) {
			    throw new IllegalArgumentException("networkAddress may not be null!");
			}
			Matcher mat = SNIFF_TEST.matcher(networkAddress);
			if (!mat.matches()) {
			    throw new IllegalArgumentException("networkAddress is not in a valid form!");
			}
			// Both parts use the same notations, but the netmask also always accepts a bare bit
			// count.
			this.fAddress = new IPAddressV4(mat.group(1), pValidNotations);
			this.fNetmask = mat.group(2) != null ? new IPNetmaskV4(mat.group(2), pValidNotations) : 
				IPNetmaskV4.getDefaultNetmask(fAddress);
			if (this.fNetmask == null) {
			    throw new IllegalArgumentException("networkAddress has no netmask and no default netmask!");
			}
			this.fLastAddress = createLastAddress();
			normalizeNetworkAddress();
		}

		/**
		 * Returns an instance of IPNetworkV4 for a passed
		 * string. The string must be valid in some way.
		 * Will return null on any kind of failure.
		 * @param networkAddress A String that represents an IP network.
		 * @return An instance of IPNetworkV4 or null.
		 */
		@GlideScriptable
		public static IPNetworkV4 getIPNetworkInstance(String networkAddress) {
			return getIPNetworkInstance(networkAddress, Address32Bit.Notation.values());
		}	
		/**
		 * Returns an instance of IPNetworkV4 for a passed
		 * string in dotted decimal notation.
		 * Will return null on any kind of failure.
		 * @param networkAddress A String that represents an IP network.
		 * @return An instance of IPNetworkV4 or null.
		 */
		@GlideScriptable
		public static IPNetworkV4 getIPNetworkFromDDecimal(String networkAddress) {
			// Only dotted decimal is accepted, though a bare bit count such as "/24" still works
			// for the mask.
			return getIPNetworkInstance(networkAddress, Address32Bit.Notation.DOTTED_DECIMAL);
		}
		
		protected static IPNetworkV4 getIPNetworkInstance(String networkAddress, 
		        Address32Bit.Notation...pValidNotations
		) {
			try {
				// Any Throwable, including a failed parse or a missing default netmask, becomes
				// null.
				return new IPNetworkV4(networkAddress, pValidNotations);
			} catch (Throwable t) {
				return null;
			}
		}
		
		public IPAddressV4 getLastIP(){
			return this.fLastAddress;
		}
	
		// ACCESSORS___________________________________________________________
			
		/**
		 * Reflects a comma separated list of attributes. Not part of the definition of
		 * the IPNetwork class, this value may be used to indicate the discovery
		 * attributes of this network. Primarily used in an IPCollection.
		 * @return Comma separated list of attributes.
		 */
		@Override
		public String getDiscoveryAttributes() {
			return fDiscoveryAttributes;
		}

		/**
		 * Reflects a comma separated list of attributes. Not part of the definition of
		 * the Network class, this value may be used to indicate the discovery
		 * attributes of this network. Primarily used in an IPCollection.
		 * @param discoveryAttributes Comma separated list of attributes.
		 */
		@Override
		public void setDiscoveryAttributes(String discoveryAttributes) {
			fDiscoveryAttributes = discoveryAttributes;			
		}

	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public String getAttributes(IPAddressV4 ip) {
	        // Uses hasAddress, so the broadcast address (of a network larger than /31) gets null
	        // while the network address gets the attributes.
	        return contains(ip) ? fDiscoveryAttributes : null;
	    }
		
		/**
		 * Returns the number of assignable addresses in this network.
		 * @return The number of assignable addresses in this network.
		 */
		@Override
		@GlideScriptable
		public int size() {
			// Counts only the 1 bits, so a non-regular mask is sized like the regular mask with
			// the same number of bits. /24 gives 256 - 2 = 254. /31 and /32 keep all of their 2
			// and 1 addresses.
			int addxBits = 32 - this.fNetmask.getBitCount();
			long rawSize = Math.round(Math.pow(2, addxBits));
			if (rawSize > 2) {
			    rawSize -= 2;
			}
			return (int) Math.min(Integer.MAX_VALUE, rawSize);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public ArrayList splitAt(int splitPoint) {
			// A non-null result from validateSplit ends the split early.
			ArrayList result = validateSplit(splitPoint);
		    if (result != null) {
		    	return result;
		    }
			if (this.fNetmask.isRegular()) {
				long firstBeg = this.fAddress.getAddressAsLong() + 
					(this.fNetmask.fAddressAsLong >= 0x00000000FFFFFFFEL ? 0 : 1);
				long firstEnd = firstBeg + splitPoint - 1;
				IPCollection first = new IPRangeV4(new IPAddressV4(firstBeg), new IPAddressV4(firstEnd));
				long secondBeg = firstEnd + 1;
				long secondEnd = firstBeg + this.size() - 1;
				IPCollection second = new IPRangeV4(new IPAddressV4(secondBeg), new IPAddressV4(secondEnd));
				return makeSplitResult(first, second);
			} else {
				// Host addresses under a non-regular mask are not contiguous, so they are split by
				// walking the iterator. The first splitPoint addresses go to first and the rest go
				// to second.
				IPList first = new IPList();
				IPList second = new IPList();
				IPIterator ipit = iterator();
				int count = 0;
				while(ipit.hasNext()) {
					if (count < splitPoint) {
						first.add(ipit.next());
					} else {
						second.add(ipit.next());
					}
					count++;
				}
				return makeSplitResult(first, second);
			}
		}
		
		/**
		 * Tells you the address that is the broadcast address in a valid
		 * network. Calculates the address from the components that make up
		 * this instance.
		 * @return IPAddressV4 representing this network's broadcast address.
		 */
		@GlideScriptable
		public IPAddressV4 getBroadcastAddress() {
			return this.createLastAddress();
		}
		
		/**
		 * Tells you whether or not an address is the broadcast address in this
		 * network. Calculates the broadcast address from the components that make up
		 * this instance. However, this method allows you to pass in an IP address
		 * for comparison.     
		 * @param pAddx The address to compare with the broadcast address.
		 * @return True if pAddx is the broadcast address, false otherwise.
		 */
		@GlideScriptable
		public boolean isBroadcastAddress(IPAddressV4 pAddx) {
			if (pAddx == null) {
				return false;
			}
			return pAddx.fAddressAsLong == 
				(0x00000000FFFFFFFFL & (this.fAddress.fAddressAsLong | ~fNetmask.fAddressAsLong));
		}
		
		/**
		 * Tells you whether or not an address is a valid host address(!) in
		 * this network, as determined by the components of this instance. This method
		 * allows you to pass in an IP address for comparison. This method will
		 * determine if it is not the broadcast address or
		 * outside of the network.   
		 * @param hostAddress The address you want to know is in this network.
		 * @return True if pAddx is a valid host address in this network,
		 * false otherwise.
		 */
		public  boolean hasAddress(IPAddressV4 hostAddress) {
			if (hostAddress == null) {
			    return false;
			}
			// The network address itself passes; only the broadcast address is excluded, except in
			// a /31 or /32, which has none. The non-short-circuit & evaluates both sides.
			return 
				(this.fAddress.fAddressAsLong == (hostAddress
						.fAddressAsLong & fNetmask.fAddressAsLong))
				& (!this.isBroadcastAddress(hostAddress) || this.fNetmask.fAddressAsLong >= 0x00000000FFFFFFFEL);
		}
		
		/**
		 * Returns all the addresses in a network, beginning with the first address, ending with the
		 * last.
		 * @param skipZero true if the zero address should be skipped.
		 * @param skipBroadcast true if the broadcast address should be skipped.
		 * @return An ordered array of addresses.
		 */
		public  IPAddressV4[] getAllAddressesInNetwork(boolean skipZero, boolean skipBroadcast){
			NetworkAddressIterator 	nit;
			IPAddressV4[] 			result;
			int						i = 0;

			nit = new NetworkAddressIterator(skipZero, skipBroadcast);
			if (nit.getRemaining() <= 0) {
				return new IPAddressV4[0];
			}
			// The array is sized from getRemaining before next() is called, so next() must return
			// exactly that many addresses.
			result = new IPAddressV4[nit.getRemaining()];
			
			while(nit.hasNext()){
				result[i++] = nit.next();
			}
			
			return result;			
		}
		
		public  IPIterator iterator(boolean skipZero, boolean skipBroadcast) {
			return new NetworkAddressIterator(skipZero, skipBroadcast);
		}
		
		/**
		 * Iterates over the addresses of the enclosing network.
		 */
		private class NetworkAddressIterator implements IPIterator {
			
			//ACCESSORS_________________________________________________________
			
			private long		fRemaining;
			private long		fCurrent;
			private long		fLast;
			private long		fIncrement;
			private boolean		fDone = false;
			
			//SYSTEM____________________________________________________
			
			private NetworkAddressIterator(boolean skipZero, boolean skipBroadcast) {
				// Subtraction binds before the shift, so /24 gives 1L << 8 = 256 addresses.
				this.fRemaining = 1L << 32 - fNetmask.getBitCount();
				this.fIncrement = 0x00000000FFFFFFFFL & fNetmask.fAddressAsLong + 1 & ~fNetmask.fAddressAsLong;
				this.fCurrent = fAddress.fAddressAsLong;
				if (skipZero) {
				    this.fRemaining--;
				    this.fCurrent = inc(this.fCurrent);
				}
			    this.fLast = 0x00000000FFFFFFFFL & (fAddress.fAddressAsLong | ~fNetmask.fAddressAsLong);
			    if (skipBroadcast) {
			        this.fRemaining--;
		    	    this.fLast = dec(this.fLast);
			    }
			}
			
			private long inc(long arg) {
				return 0x00000000FFFFFFFFL & (fAddress.fAddressAsLong | ~fNetmask.fAddressAsLong &
				        (arg | fNetmask.fAddressAsLong) + fIncrement);
			}
			
			private long dec(long arg) {
				return 0x00000000FFFFFFFFL & (fAddress.fAddressAsLong | ~fNetmask.fAddressAsLong &
				        (arg | fNetmask.fAddressAsLong) - fIncrement);
			}
			
			// METHODS________________________________________________
			
			@Override
			public boolean hasNext() {
				return !this.fDone;
			}
		
			@Override
			public IPAddressV4 next() {
				IPAddressV4 result = new IPAddressV4(fCurrent);
				// fDone is set when fLast is returned. hasNext therefore starts true, and at least
				// one address is always returned. next() itself does not check hasNext.
				this.fDone = fCurrent == fLast;
				this.fCurrent = inc(this.fCurrent);
				return result;
			}
	
			public void remove() {
				throw new UnsupportedOperationException("remove is not supported!");
				
			}
			
			//ACCESSORS__________________________________________________
			
			/**
			 * Returns the number of remaining addresses in the iterator. Tells you nothing about how many
			 * addresses are in the network, only the number remaining in the iterator.
			 * @return The number of addresses remaining in this iterator.
			 */
			public int getRemaining(){
				// fRemaining is set only in the constructor and next() never decrements it, so
				// this is the count at creation.
				return (int) fRemaining;
			}
			
		} // End inner class NetworkAddressIterator
		
			
		/**
		 * Yields the same addresses as iterator(), as strings.
		 */
		private class NetworkStringIterator implements Iterator {
			
			//ACCESSORS______________________________________________
			
			private NetworkAddressIterator	fNetworkAddressIterator;

			/**
			 * Special operation for supporting the "network" start and end points.
			 */
			private NetworkStringIterator(){
				boolean skipZero = true;
				boolean skipBroadcast = true;
				// If the network is /31 or /32, then this is a very special case, but definitely
				// one in which we include the "first" and "end" addresses
				if (IPNetworkV4.this.fNetmask.fAddressAsLong == 0x00000000FFFFFFFEL || 
					IPNetworkV4.this.fNetmask.fAddressAsLong == 0x00000000FFFFFFFFL) {
					skipZero = false;
					skipBroadcast = false;
				}
				fNetworkAddressIterator = new NetworkAddressIterator(skipZero, skipBroadcast);
			}
			
			@Override
			public boolean hasNext() {
				return fNetworkAddressIterator.hasNext();
			}

			@Override
			public Object next() {
				return fNetworkAddressIterator.next().toString();
			}

			@Override
			public void remove() {
				fNetworkAddressIterator.remove();
			}
			
		} // End inner class NetworkStringIterator
		
		/**
		 * Returns the address of the network as an IPAddressV4 instance. An IPAddressV4
		 * can represent a network as well as a single host.
		 * @return The network address component of this instance.
		 */
		@GlideScriptable
		public  IPAddressV4 getAddress(){
			return this.fAddress;
		}
		
		/**
		 * Returns the netmask component of this instance. Calculation of the net
		 * address depends on having both this netmask and an address to use the
		 * netmask on.
		 * @return The netmask component for this instance.
		 */
		@GlideScriptable
		public  IPNetmaskV4 getNetmask(){
			return this.fNetmask;
		}
		
		/**
		 * Returns a string representation of the IPNetworkV4 instance.
		 * @return A valid IPNetworkV4 String.
		 */
		@GlideScriptable
		public  String getNetworkAsString(){
			return this.fAddress.getAddressAsString() + "/" + 
			    this.fNetmask.getAddressAsNormalizedString();
		}
		
	    @Override
	    @GlideScriptable
	    public boolean contains(IPAddressV4 pIp) {
	        return hasAddress(pIp);
	    }
	    
		/**
		 * Returns the iterator for the network
		 * @return Iterator that incorporates values from NetworkAddressIterator
		 */
		@Override
		@GlideScriptable
		public  IPIterator iterator() {
			// Normal functionality, start from the beginning and continue to the end
			boolean skipZero = true;
			boolean skipBroadcast = true;
			// If the network is /31 or /32, then this is a very special case, but definitely one
			// in which we include the "first" and "end" addresses
			if (this.fNetmask.fAddressAsLong == 0x00000000FFFFFFFEL || 
				this.fNetmask.fAddressAsLong == 0x00000000FFFFFFFFL) {
				// Skipping both ends of a /31 or /32 would leave fRemaining at 0 or below while
				// the iterator still returns 1 or 2 addresses. Keeping both ends gives 2 and 1
				// addresses.
				skipZero = false;
				skipBroadcast = false;
			}
			return new NetworkAddressIterator(skipZero, skipBroadcast);
		}
		
		/**
		 * Returns the iterator for the network addresses as strings
		 * @return Iterator that incorporates values from NetworkAddressIterator
		 */
		@Override
		public  Iterator ipOrHostnameIterator() {
			return new NetworkStringIterator();
		}

		// UTILITIES__________________________________________________________
		
		/**
		 * When an object requires a string representation, we will return
		 * the getNetworkAsString() result.
		 * @return A valid IPNetworkV4 String.
		 */
		@Override
		public  String toString() {
			return this.getNetworkAsString();
		}
		
		// HASH/EQUALS________________________________________________________

		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public  int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result
					+ ((this.fAddress == null) ? 0 : this.fAddress.hashCode());
			result = PRIME * result
					+ ((this.fNetmask == null) ? 0 : this.fNetmask.hashCode());
			return result;
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public  boolean equals(Object obj) {
			if (this == obj) {
			    return true;
			}
			if (obj == null) {
			    return false;
			}
			if (getClass() != obj.getClass()) {
			    return false;
			}
			IPNetworkV4 other = (IPNetworkV4) obj;
			if (this.fAddress == null) {
				if (other.fAddress != null) {
				    return false;
				}
			} else if (!this.fAddress.equals(other.fAddress)) {
				return false;
			}
			if (this.fNetmask == null) {
				if (other.fNetmask != null) {
				    return false;
				}
			} else if (!this.fNetmask.equals(other.fNetmask)) {
				return false;
			}
			return true;
		}
		
		// GLIDE INTERFACE METHODS_____________________________________________
		
		/**
		 * Glide interface for testing if a string can become an instance
		 * of IPNetworkV4. Returns true if it is possible to create an instance
		 * of IPNetworkV4 with the passed String.
		 * @param network The string to test.
		 * @return true if it will create a valid instance of IPNetworkV4.
		 * @see #IPNetworkV4
         * @see #getError(String network)
		 */
		@GlideScriptable
		public static boolean validate(String network) {
			return IPNetworkV4.getError(network) == null;
		}
		
		/**
		 * Returns an error message if a string cannot become an instance
		 * of IPNetworkV4, explaining why; otherwise it just returns null.
		 * @param network The string to test.
		 * @return A detailed error or null. 
         * @see #IPNetworkV4(String)
         * @see #validate(String network)
		 */
		@GlideScriptable
		public static String getError(String network) {
			// Only Exceptions become messages; an Error propagates. A null result means the string
			// parses.
			try {
				new IPNetworkV4(network);
				return null;
			} catch (Exception e) {
			    return e.getMessage();
			}
		}
		
		/**
		 * If the address is not the network address (zeros in all non-netmask
		 * bits), then modify the address, so it is the network address.
		 */
		private void normalizeNetworkAddress() {
			if ((fAddress.fAddressAsLong & ~fNetmask.fAddressAsLong) != 0) {
				this.fAddress = new IPAddressV4(this.fAddress.fAddressAsLong & 
				        this.fNetmask.fAddressAsLong);
			}			
		}
	
} // End class IPNetworkV4
