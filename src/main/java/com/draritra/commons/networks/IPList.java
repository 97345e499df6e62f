/*
 * Holds a set of IP addresses or hostnames, each wrapped in an element that resolves its string
 * once, when it is added. A string that Address32Bit.validate accepts is parsed directly, and
 * anything else goes to the resolver. Membership checks compare against those stored resolutions,
 * while the iterators hand out the stored strings or turn each one into a single address on
 * demand. Splitting builds two new lists from a fixed copy of the set, and one discovery attribute
 * string applies to every member.
 */
package com.draritra.commons.networks;

import com.glide.script.api.GlideScriptable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An IP list contains a set of IP addresses.
 */
@GlideScriptable(name="SncIPList")
public class IPList extends AIPCollection implements IPCollection, IDiscoveryAttributes {
	/**
	 * Holds IPListElement objects. Adding an element whose string and resolved addresses equal an
	 * existing one leaves the size unchanged, and iteration order is not guaranteed to follow
	 * insertion order.
	 */
	private Set fIPs = new HashSet();
	/**
	 * One attribute string shared by every entry; getAttributes hands it out only for addresses
	 * the list contains.
	 */
	protected String fDiscoveryAttributes;
	/**
	 * Resolves hostname entries of the list to IP addresses. Entries are kept as
	 * strings, and the iterator resolves hostnames again each time it returns them.
	 */
	private IHostnameResolver fResolver;
	
	/**
	 * This resolver is used by every element constructor and by the address iterator; the
	 * no-argument constructor supplies a DNSResolver.
	 */
	public IPList (IHostnameResolver pResolver) {
		fResolver = pResolver;
	}
	
	@GlideScriptable
	public IPList() {
		this(new DNSResolver());
	}
	
	/**
	 * Given a comma delimited set of IP addresses
	 * turn them in to an IPList instance.
	 * 
	 * @param pListSpec comma delimited IP addresses
	 * @return IPList or null if list specification contains no valid addresses
	 */
	public static IPList getIPListInstance(String pListSpec) {
		// A null spec returns null without building a list. Any part for which
		// getIPAddressV4Instance returns null is skipped, and a spec with no usable part also
		// yields null rather than an empty list.
		IPList result = null;
		if(pListSpec != null) {
			String [] parts = pListSpec.split(",");
			result = new IPList();
			IPAddressV4 ip;
			for(int i = 0; i < parts.length; i++) {
				ip = IPAddressV4.getIPAddressV4Instance(parts[i].trim());
				if(ip != null) {
					result.add(ip);		
				}
			}
			if(result.size() <= 0) {
				result = null;
			}
		}
		return result;
	}
	
	@GlideScriptable
	public void add(IPAddressV4 pIP) {
		if(pIP == null) {
			throw new IllegalArgumentException("IP may not be null!");
		}
		// Stored by its string form, so it goes through the same element construction as a
		// hostname.
		add(pIP.toString());
	}
	
	@GlideScriptable
	public void add(String pIpOrHostname) {
		if(pIpOrHostname == null) {
			throw new IllegalArgumentException("Parameter ipOrHostname may not be null!");
		}
		// The element resolves the string in its constructor, so a hostname is looked up once per
		// add, and that result is what contains and splitAt later use.
		fIPs.add(new IPListElement(pIpOrHostname));
	}
	
	@Override
	public boolean isEmpty() {
		return fIPs.isEmpty();
	}
	
	@Override
	public String getDiscoveryAttributes() {
		return fDiscoveryAttributes;
	}
	
	@Override
	public void setDiscoveryAttributes(String pDiscoveryAttributes) {
		fDiscoveryAttributes = pDiscoveryAttributes;
	}
	
	@Override
	public String getAttributes(IPAddressV4 pIp) {
		// contains throws on a null address, so a null argument throws here as well.
		String result = null;
		if(contains(pIp)) {
			result = fDiscoveryAttributes;
		}
		return result;
	}
	
	@Override
	public boolean contains(IPAddressV4 pIP) {
		if(pIP == null) {
			throw new IllegalArgumentException("IP may not be null!");
		}
		
		boolean result = false;
		Iterator it = fIPs.iterator();
		IPListElement ipOrHost;
		IPAddressV4 [] tips;
		// Stops at the first match. A hostname that resolved to several addresses matches on any
		// of them, and the cost grows with the entry count times the addresses per entry.
		while(it.hasNext() && !result) {
			ipOrHost = (IPListElement)it.next();
			tips = ipOrHost.getIPs();
			for(int i = 0; i < tips.length && !result; i++) {
				result = pIP.equals(tips[i]);
			}
		}
		return result;
		
	}
	
	@Override
	@GlideScriptable
	public int size() {
		return fIPs.size();
	}
	
	@Override
	public ArrayList splitAt(int pSplitPoint) {
		ArrayList result = validateSplit(pSplitPoint);
		if(result != null) return result;
		
		// Copies the set into a list so that both halves index the same fixed order. For example,
		// with five entries and split point 2, indices 0 and 1 form the first list and 2 to 4 the
		// second.
		ArrayList ourIPs = new ArrayList(fIPs);
		IPList first = getInterval(ourIPs, 0, pSplitPoint);
		IPList second = getInterval(ourIPs, pSplitPoint, ourIPs.size());
		return makeSplitResult(first, second);
	}
	
	private IPList getInterval(ArrayList pIPs, int pStart, int pEnd) {
		IPList result = new IPList();
		
		for(int i = pStart; i < pEnd; i++){
			IPListElement elem = (IPListElement)pIPs.get(i);
			IPAddressV4[] ipArray = elem.getIPs();
			// An entry that resolved to no address is dropped, so a half can hold fewer entries
			// than the index range it covers, and hostnames arrive in the halves as addresses.
			if(ipArray != null && ipArray.length > 0) {
				// Only the first resolved address of each entry is carried over.
				result.add(ipArray[0]);
			}
		}
		return result;
	}
	
	@Override
	public Iterator ipOrHostnameIterator() {
		return new IPorHostIterator();
	}
	
	@Override
	@GlideScriptable
	public IPIterator iterator() {
		return new IPListIterator();
	}
	
	private class IPListIterator implements IPIterator {
		private Iterator fIterator;
		private IPListIterator() {
			fIterator = new IPorHostIterator();
		}
		@Override
		public boolean hasNext() {
			return fIterator.hasNext();
		}
		@Override
		public IPAddressV4 next() throws NoSuchElementException {
			String ipOrHostname = (String)fIterator.next();
			IPAddressV4 result = null;
			if(Address32Bit.validate(ipOrHostname)) {
				result = IPAddressV4.getIPAddressV4Instance(ipOrHostname);
			} else {
				// The hostname is looked up again here instead of reusing the element's stored
				// result; when nothing comes back, next returns null for that entry.
				IPAddressV4[] ips = fResolver.resolve(ipOrHostname);
				if(ips.length > 0) {
					result = ips[0];
				}
			}
			return result;
		}
	}
	
	/**
	 * Yields each element's string exactly as it was given to add; remove is refused.
	 */
	private class IPorHostIterator implements Iterator {
		private Iterator fIterator = fIPs.iterator();

		@Override
		public boolean hasNext() {
			return fIterator.hasNext();
		}

		@Override
		public Object next() {
			return ((IPListElement)fIterator.next()).getIPStr();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	
	private class IPListElement {
		private String fIPStr;
		private IPAddressV4[] fIP;
		public IPListElement(String pIPStr) {
			fIPStr = pIPStr;
			if(Address32Bit.validate(pIPStr)) {
				fIP = new IPAddressV4[1];
				fIP[0] = IPAddressV4.getIPAddressV4Instance(pIPStr);
			} else {
				fIP = fResolver.resolve(pIPStr);
			}
		}
		public IPAddressV4[] getIPs() {
			return fIP;
		}
		
		public String getIPStr() {
			return fIPStr;
		}
		
		
		/**
		 * Combines the resolved array and the string the same way equals compares them, so equal
		 * elements get equal hashes.
		 */
		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + hashCode(fIP);
			result = PRIME * result + (fIPStr == null ? 0 : fIPStr.hashCode());
			return result;
		}
		
		/**
		 * Folds each entry's hash with 31 and gives 0 for a null array, which matches the
		 * Arrays.equals comparison in equals.
		 */
		private int hashCode(Object[] array) {
			final int PRIME = 31;
			if (array == null)
				return 0;
			int result = 1;
			for (int index = 0; index < array.length; index++) {
				result = PRIME * result + (array[index] == null ? 0 : array[index].hashCode());
			}
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			IPListElement other = (IPListElement) obj;
			if (!Arrays.equals(fIP, other.fIP))
				return false;
			if (fIPStr == null) {
				if (other.fIPStr != null)
					return false;
			} else if (!fIPStr.equals(other.fIPStr))
				return false;
			return true;
		}
	}
	
	
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + (fIPs == null ? 0 : fIPs.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IPList other = (IPList) obj;
		if (fIPs == null) {
			if (other.fIPs != null)
				return false;
		} else if (!fIPs.equals(other.fIPs))
			return false;
		return true;
	}

	
}
