package com.draritra.commons.networks;

import com.glide.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list of IPs defined by inclusion and exclusion ranges.  
 *
 */
public class IPIncludeExcludeCollection extends AIPCollection implements
		IPCollection {

	private IPCollection fInclude; // a list of inclusions
	private IPCollection fExclude; // a list of exclusions
	private String fMIDServer; // MID-Server associated with this collection
	private String fSummary; // original IP summary that could be useful for
								// reporting
	private String fBehavior; // behavior associated with this collection

	/**
	 * A read only collection of IP addresses that composes of two collections
	 * of IP Addresses where the addresses are included and the other contains
	 * the ones that are to be excluded from the include set.
	 * 
	 * @param pInclude
	 *            a collection of IP addresses that are to be inlcuded in this
	 *            collection.
	 * @param pExclude
	 *            a collection of IP addresses that are to be excluded from this
	 *            collection.
	 * @param pSummary
	 *            A short summary of the collection for use in reporting and
	 *            composition.
	 * @param pMIDServer
	 *            The MID-Server associated with this IP collection
	 * @param pBehavior
	 *            The behavior to be associated with this IP collection. Can be
	 *            null.
	 */
	public IPIncludeExcludeCollection(String pMIDServer, String pSummary,
			IPCollection pInclude, IPCollection pExclude, String pBehavior) {
		super();
		fMIDServer = pMIDServer;
		fInclude = pInclude;
		// fInclude must be assigned first, because setExclude keeps only the excluded addresses
		// that fInclude contains.
		setExclude(pExclude);
		fSummary = pSummary;
		fBehavior = pBehavior;
	}

	/**
	 * A read only collection of IP addresses that composes of two collections
	 * of IP Addresses where the addresses are included and the other contains
	 * the ones that are to be excluded from the include set.
	 * 
	 * @param pInclude
	 *            a collection of IP addresses that are to be inlcuded in this
	 *            collection.
	 * @param pExclude
	 *            a collection of IP addresses that are to be excluded from this
	 *            collection.
	 * @param pSummary
	 *            A short summary of the collection for use in reporting and
	 *            composition.
	 * @param pMIDServer
	 *            The MID-Server associated with this IP collection
	 */
	public IPIncludeExcludeCollection(String pMIDServer, String pSummary,
			IPCollection pInclude, IPCollection pExclude) {
		this(pMIDServer, pSummary, pInclude, pExclude, null);
	}

	/**
	 * returns true if pIP is in the list provided minus any of the IP addresses
	 * to be excluded.
	 * 
	 * @see com.draritra.commons.networks.IPCollection#contains(com.draritra.commons.networks.IPAddressV4)
	 */
	public boolean contains(IPAddressV4 pIp) {
		// Only when an address is included and not excluded.
		return fInclude.contains(pIp) && !fExclude.contains(pIp);
	}

	/**
	 * the number of items in the list (will be accurate if there are no
	 * redundancies.
	 * 
	 * @see com.draritra.commons.networks.IPCollection#size()
	 */
	public int size() {
		// Exact only when neither list holds duplicates. setExclude already drops excludes that
		// lie outside the include list.
		return fInclude.size() - fExclude.size();
	}

	/* (non-Javadoc)
	 * @see com.draritra.commons.networks.IPCollection#splitAt(int)
	 */
	public ArrayList splitAt(int splitPoint) {
		// A non-null result from validateSplit is returned as is.
		ArrayList result = validateSplit(splitPoint);
		if (result != null) {
			return result;
		}
		IPCollection first = null;
		IPCollection second = null;
		int currentSplit = splitPoint;
		int error = 0;
		// Each new half re-filters the shared excludes against its own include part, so
		// first.size() can fall short of the target. For example, aiming at 100 with 10 excluded
		// addresses in the first 100 gives error 10, and the next try splits at 110.
		for (int attempts = 0; attempts <= 10; attempts++) {
			currentSplit = currentSplit + error;
			ArrayList incResult = fInclude.splitAt(currentSplit);
			first = new IPIncludeExcludeCollection(fMIDServer, fSummary,
					(IPCollection) incResult.get(0), fExclude, fBehavior);
			second = new IPIncludeExcludeCollection(fMIDServer, fSummary,
					(IPCollection) incResult.get(1), fExclude, fBehavior);
			error = (splitPoint - (first.size()));
			if (error == 0) {
				break;
			}
		}
		// If it still has not converged, the last split is kept, with first possibly not the
		// requested size.
		if (error != 0) {
			Log
					.info("IPIncludeExcludeCollection.splitAt() took more than 10 iterations to converge; unresolved error = "
							+ error);
		}
		return makeSplitResult(first, second);
	}

	public IPCollection getExclude() {
		return fExclude;
	}

	public void setExclude(IPCollection pExclude) {
		// pExclude must not be null. Its iterator is used directly.
		IPList filteredExcludes = new IPList();
		// make the excluded collection no larger than the included collection.
		IPIterator ipit = pExclude.iterator();
		IPAddressV4 ip;
		while (ipit.hasNext()) {
			ip = ipit.next();
			if (fInclude.contains(ip)) {
				filteredExcludes.add(ip);
			}
		}
		// Always a new IPList. The caller's collection is never kept.
		fExclude = filteredExcludes;
	}

	/**
	 * Hash code based on the include and exclude collections.
	 * 
	 * @see com.draritra.commons.networks.IPCollection#hashCode()
	 */
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Uses the filtered exclude list, so two collections whose raw excludes filter to the same
		// list hash and compare equal.
		result = PRIME * result + ((fExclude == null) ? 0 : fExclude.hashCode());
		result = PRIME * result + ((fInclude == null) ? 0 : fInclude.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see com.draritra.commons.networks.IPCollection#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final IPIncludeExcludeCollection other = (IPIncludeExcludeCollection) obj;
		if (fExclude == null) {
			if (other.fExclude != null) {
				return false;
			}
		} else if (!fExclude.equals(other.fExclude)) {
			return false;
		}
		if (fInclude == null) {
			if (other.fInclude != null) {
				return false;
			}
		} else if (!fInclude.equals(other.fInclude)) {
			return false;
		}
		return true;
	}

	public IPCollection getInclude() {
		return fInclude;
	}

	public String getBehavior() {
		return fBehavior;
	}

	public String getMIDServer() {
		return fMIDServer;
	}

	public String getSummary() {
		return fSummary;
	}

	public String getAttributes(IPAddressV4 pIp) {

		String result = null; // if not in this collection then return null for
												 // the attribute
		if (this.contains(pIp)) {
			// null when the address is outside the include list or is excluded.
			result = fInclude.getAttributes(pIp);
		}
		return result;
	}

	/** 
	 * Returns an iterator for a set of IPAddressV4 objects.
	 * 
	 * @see com.draritra.commons.networks.IPCollection#iterator()
	 */
	public IPIterator iterator() {
		return new IPIEIterator();
	}
	
	/** 
	 * Returns an iterator for a set of String objects.  These strings are 
	 * either IP addresses or hostnames.
	 * 
	 * @see com.draritra.commons.networks.IPCollection#ipOrHostnameIterator()
	 */
	public Iterator ipOrHostnameIterator() {
		return new IPIEStringIterator();
	}

	/**
	 * An iterator over the elements of this collection.
	 */

	private class
	IPIEIterator implements IPIterator {
		private IPIterator fIncludeIterator;
		private boolean fHasNext;
		private IPAddressV4 fNext;

		/**
		 * Looks one element ahead, so hasNext only reads the flag set by getNext.
		 */
		private IPIEIterator() {
			fIncludeIterator = fInclude.iterator();
			getNext();
		}

		private void getNext() {
			fHasNext = false;
			// Null elements from the include iterator are skipped, as are excluded ones. fNext is
			// null once the iteration is exhausted.
			while (!fHasNext && fIncludeIterator.hasNext()) {
				fNext = fIncludeIterator.next();
				if (fNext != null) {
					fHasNext = !fExclude.contains(fNext);
					if (!fHasNext) {
						fNext = null;
					}
				}
			}
		}

		/** Returns true if the iteration has more elements. 
		 * */
		public boolean 
		hasNext() {
			return fHasNext;
		}

		/**
		 * Returns the next element in the iteration.
		 * 
		 * @return the next element in the iteration.
		 * @exception NoSuchElementException
		 *                iteration has no more elements.
		 */
		public IPAddressV4 
		next()
				throws NoSuchElementException {
			if (!fHasNext) {
				throw new NoSuchElementException();
			}

			IPAddressV4 result = fNext;
			getNext(); // position for next hasNext
			return result;
		}
	}

	/**
	 * An iterator over the elements of this collection returned as IP address or hostname Strings.
	 */

	private class
	IPIEStringIterator implements Iterator {
		private Iterator fIncludeIterator;
		private boolean fHasNext;
		private Object fNext;

		private IPIEStringIterator() {
			fIncludeIterator = fInclude.ipOrHostnameIterator();
			getNext();
		}

		private void getNext() {
			fHasNext = false;
			while (!fHasNext && fIncludeIterator.hasNext()) {
				fNext = fIncludeIterator.next();
				if (fNext != null) {
					// Only IPv4 text can be checked against the exclude list. Hostnames always
					// pass through unfiltered.
					if (Address32Bit.validate((String)fNext)) {
						fHasNext = !fExclude.contains(IPAddressV4.getIPAddressV4Instance((String)fNext));
					} else {  // not an IPAddress, so presumably a hostname, URL or URI
						fHasNext = true;
					}
					if (!fHasNext) {
						fNext = null;
					}
				}
			}
		}

		/** Returns true if the iteration has more elements. 
		 * */
		public boolean 
		hasNext() {
			return fHasNext;
		}

		/**
		 * Returns the next element in the iteration.
		 * 
		 * @return the next element in the iteration.
		 * @exception NoSuchElementException
		 *                iteration has no more elements.
		 */
		public Object 
		next()
				throws NoSuchElementException {
			if (!fHasNext) {
				throw new NoSuchElementException();
			}

			Object result = fNext;
			getNext(); // position for next hasNext
			return result;
		}

		/**
		 * IPIEStringIterator does not allow elements to be deleted; this does nothing.
		 */
		public void 
		remove() {
			// A no-op rather than an exception, so callers that call remove see no failure and no
			// change.
			return;
		}

	}

}
