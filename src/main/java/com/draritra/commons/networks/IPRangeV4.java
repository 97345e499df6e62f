/*
 * Models an inclusive span of IPv4 addresses held as two endpoint addresses, with every numeric
 * test done on their long values. Strings of the form "start-end" are parsed by
 * getIPRangeV4Instance, which swaps reversed endpoints, while the constructors store whatever they
 * are given. contains, size, splitAt and both iterators all read the same two endpoint fields.
 * size is capped at Integer.MAX_VALUE, and splitAt turns one range into two adjacent ranges. The
 * string iterator wraps the address iterator and returns each address's toString.
 */
package com.draritra.commons.networks;

import com.glide.script.api.GlideScriptable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>Implements a range of IP addresses, with a beginning, and an end. For example,
 * you might have an IP range from 192.168.0.50 to 192.168.0.150, for address
 * providing.</p>
 */
@GlideScriptable(name = "SncIPRangeV4")
public class IPRangeV4 extends AIPCollection 
	implements IPCollection, IDiscoveryAttributes, IBitTwiddling {
	
		// ACCESSORS_______________________________________________________
	
		protected IPAddressV4		fBeginAddress;
		protected IPAddressV4		fEndAddress;
		/**
		 * Only setDiscoveryAttributes writes this, and getAttributes hands it out only for
		 * addresses inside the range.
		 */
		protected String            fDiscoveryAttributes;
		
		//SYS_______________________________________________________________
		
		public IPRangeV4() {
			
		}
		
		/**
		 * Creates a range of addresses, with beginning and end points. Constructor does no 
		 * validation.
		 * @param pBeginAddress Beginning point of a range of addresses.
		 * @param pEndAddress End point of a range of addresses.
		 */
		public IPRangeV4(IPAddressV4 pBeginAddress, IPAddressV4 pEndAddress) {
			// If begin exceeds end, contains is false for every address and the iterator yields
			// nothing.
			this.fBeginAddress = pBeginAddress;
			this.fEndAddress = pEndAddress;
		}
		
		/**
		 * Returns an instance of IPRangeV4 representating the range described in the
		 * string.
		 * @param range A String in the form aaa.aaa.aaa.aaa-bbb.bbb.bbb.bbb.
		 * @return An instance of IPRange or null (if the string cannot be 
		 * parsed).
		 */
		@GlideScriptable
		public static IPRangeV4 getIPRangeV4Instance(String range){
            return IPRangeV4.getIPRangeV4Instance(range, 
                Address32Bit.Notation.values());
        }
        
        @GlideScriptable
        public static IPRangeV4 getIPRangeV4FromDDecimal(String range) {
            return IPRangeV4.getIPRangeV4Instance(range, Address32Bit.Notation.DOTTED_DECIMAL);
        }
        
        /**
         * The two public factories delegate here, passing either every notation or only dotted
         * decimal.
         */
        @GlideScriptable
        protected static IPRangeV4 getIPRangeV4Instance(String range, 
            Address32Bit.Notation... pValidNotations
        ) {
			IPRangeV4 	ret = null;
			IPAddressV4 	start = null;
			IPAddressV4	end = null;
			IPAddressV4	swap = null;
			String[] 	parts;
			
			if (range == null){
			    return null;
			}
			try {
				parts = range.split("-");
			    if (parts.length != 2) {
			    	return null;
			    }
				start = new IPAddressV4(parts[0].trim(), pValidNotations);
				end = new IPAddressV4(parts[1].trim(), pValidNotations);
				
			    // If start is bigger than end, flip flop
			    if (start.getAddressAsLong() > end.getAddressAsLong()) {
			        swap = start;
			        start = end;
			        end = swap;
			    }
			    
				ret = new IPRangeV4(start, end);
			} catch (Throwable e) { }
			
			// Any exception from parsing either address leaves ret null, so callers get null
			// rather than an exception.
			return ret;
		}
		
		//ACCESSORS________________________________________________________
		
		@GlideScriptable
		public IPAddressV4 getBeginAddress(){
			return this.fBeginAddress;
		}
		
		@GlideScriptable
		public IPAddressV4 getEndAddress(){
			return this.fEndAddress;
		}
		
	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public String getDiscoveryAttributes() {
	        return fDiscoveryAttributes;
	    }

	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public void setDiscoveryAttributes(String pDiscoveryAttributes) {
	        this.fDiscoveryAttributes = pDiscoveryAttributes;
	    }

        /**
         * {@inheritDoc}
         */
		@Override
		public String getAttributes(IPAddressV4 ip) {
            String     result = null;
            if (contains(ip)) {
                result = fDiscoveryAttributes;
            }
			return result;
		}
		
        /**
         * {@inheritDoc}
         */
		@Override
		public boolean contains(IPAddressV4 pIp) {
			return pIp.getAddressAsLong() >= fBeginAddress.getAddressAsLong() 
					&& pIp.getAddressAsLong() <= fEndAddress.getAddressAsLong();
		}

	
		// METHODS________________________________________________________
		
		//the 1L literal forces long
		@Override
		@GlideScriptable
		public int size() {
			return (int) Math.min(Integer.MAX_VALUE,
					1L + this.fEndAddress.getAddressAsLong() - this.fBeginAddress.getAddressAsLong());
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public ArrayList splitAt(int splitPoint) {
			// A non-null result from validateSplit is returned as it is, with no split made.
			ArrayList result = validateSplit(splitPoint);
		    if (result != null) {
		    	return result;
		    }
			long splitAt = this.fBeginAddress.getAddressAsLong() + splitPoint;
			IPAddressV4 firstEnd = new IPAddressV4(splitAt - 1);
			IPAddressV4 secondBeg = new IPAddressV4(splitAt);
			IPRangeV4 first = new IPRangeV4(this.fBeginAddress, firstEnd);
			IPRangeV4 second = new IPRangeV4(secondBeg, this.fEndAddress);
		    return makeSplitResult(first, second);	
		}
		
		private class RangeIterator implements IPIterator {

			private IPAddressV4	fCurrent;
			
			private RangeIterator() {
				this.fCurrent = IPRangeV4.this.fBeginAddress;
			}
			
			@Override
			public boolean hasNext() {
				// The comparison is inclusive, so the end address is the last one returned.
				return this.fCurrent.getAddressAsLong() <= IPRangeV4.this.fEndAddress.getAddressAsLong();
			}

			@Override
			public IPAddressV4 next() {
				IPAddressV4 result = this.fCurrent;
				// Each step builds a new address from the long value plus one, leaving the
				// previous result untouched.
				this.fCurrent = new IPAddressV4(result.getAddressAsLong() + 1);
				return result;
			}

			public void remove() {
				throw new UnsupportedOperationException("remove is not supported!");
			}
			
		} // End inner class RangeIterator

		@Override
		@GlideScriptable
		public IPIterator iterator() {
			return new RangeIterator();
		}
		
		private class RangeStringIterator implements Iterator {

			private RangeIterator	fRangeIterator;
			
			private RangeStringIterator() {
				this.fRangeIterator = new RangeIterator();
			}
			
			@Override
			public boolean hasNext() {
				return this.fRangeIterator.hasNext();
			}

			@Override
			public Object next() {
				return this.fRangeIterator.next().toString();
			}

			@Override
			public void remove() {
				this.fRangeIterator.remove();
			}

		} // End inner class RangeStringIterator
		
		@Override
		public Iterator ipOrHostnameIterator() {
			return new RangeStringIterator();
		}
		
		//SYSTEM relevants_______________________________________________
		
		@GlideScriptable
		public String getRangeAsString(){
			// This produces the dash-separated form that getIPRangeV4Instance splits on.
			return this.fBeginAddress.getAddressAsString() + "-" +
					this.fEndAddress.getAddressAsString();
		}
		
		@Override
		public String toString() {
			return getRangeAsString();
		}
		
		// Hash/Equals_______________________________________________________
		@Override
		public  int hashCode() {
			final int PRIME = 31;
			int result = 1;
			// Only the two endpoints feed the hash, matching equals, so discovery attributes
			// affect neither.
			result = PRIME * result
					+ ((this.fBeginAddress == null) ? 0 : this.fBeginAddress.hashCode());
			result = PRIME * result
					+ ((this.fEndAddress == null) ? 0 : this.fEndAddress.hashCode());
			return result;
		}
		
		@Override
		public  boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			// Because exact classes are compared, a subclass instance never equals an IPRangeV4,
			// even when the endpoints match.
			if (this.getClass() != obj.getClass()) return false;
			IPRangeV4 other = (IPRangeV4) obj;
			if (this.fBeginAddress == null) {
				if (other.fBeginAddress != null) {
					return false;
				}
			} else if (!this.fBeginAddress.equals(other.fBeginAddress)) {
				return false;
			}
			if (this.fEndAddress == null) {
				if (other.fEndAddress != null) {
					return false;
				}
			} else if (!this.fEndAddress.equals(other.fEndAddress)) {
				return false;
			}
			return true;
		}
	
} // End class IPRangeV4
