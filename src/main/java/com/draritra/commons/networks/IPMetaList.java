/*
 * Keeps an ordered list of IP collections, each wrapped in an aggregate that can also carry a port
 * range set, next to one optional meta collection that is set separately. Lookup, removal and
 * indexing unwrap the aggregate and act on the collection alone. add always stores a null port
 * set, while addAll carries over the other list's aggregates as they are.
 */
package com.draritra.commons.networks;

import java.util.ArrayList;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;

public class IPMetaList {
	private ArrayList<IPCollectionAggregate> fIPCollectionList;
	private IPMetaCollection fIPMetaCollection;
	
	public IPMetaList() {
		fIPCollectionList = new ArrayList<IPCollectionAggregate>();
	}
	public IPMetaCollection getIPMetaCollection() {
		return fIPMetaCollection;
	}


	public void setIPMetaCollection(IPMetaCollection pIPMetaCollection) {
		this.fIPMetaCollection = pIPMetaCollection;
	}


	public boolean isIPCollectionListEmpty() {
		return fIPCollectionList.isEmpty();
	}
	
	/**
	 * Checks the held collections in list order and returns true as soon as one contains the
	 * address.
	 */
	public boolean contains(IPAddressV4 lHostIp) {
		for (IPCollectionAggregate agg: fIPCollectionList) {
			if (agg.getIpCollection().contains(lHostIp)) {
				return true;
			}
		}
		return false;
	}
	
	public void addAll(IPMetaList pIPMetaList) {
		if (pIPMetaList != null) {
			// Appends references to the same aggregate objects, and duplicates are kept; a null
			// argument is ignored.
			fIPCollectionList.addAll(pIPMetaList.fIPCollectionList);
		}
	}
	
	
	public void add(IPCollection pIPCollection) {
		if (pIPCollection != null) {
			// A null collection is skipped, so size counts only the non-null additions.
			fIPCollectionList.add(new IPCollectionAggregate(pIPCollection, null));
		}
	}

	
	public boolean contains(IPCollection pIPCollection) {
		for (IPCollectionAggregate agg: fIPCollectionList) {
			if (agg.getIpCollection().equals(pIPCollection)) {
				return true;
			}
		}
		return false;
	}
	
	public int size() {
		return fIPCollectionList.size();
	}
	
	
	public IPCollection get(int pIndex) {
		return fIPCollectionList.get(pIndex).getIpCollection();
	}
	
	
	public boolean remove(IPCollection pIPCollection) {
		// Matches on the collection alone, whatever its port set, and removes only the first
		// match. Returning straight after the removal keeps the loop from advancing over a list it
		// has just changed.
		for (IPCollectionAggregate agg: fIPCollectionList) {
			if (agg.getIpCollection().equals(pIPCollection)) {
				return fIPCollectionList.remove(agg);
			}
		}
		return false;
	}
	
	protected ArrayList<IPCollectionAggregate> getIPCollectionList() {
		return fIPCollectionList;
	}
	
	/**
	 * Equality and hash use the collection and the port set together, unlike the outer lookups,
	 * which match on the collection only.
	 */
	protected final static class IPCollectionAggregate {
		private IPCollection fIpCollection;
		private PortRangeSet fPortRangeSet;
		
		public IPCollectionAggregate(IPCollection pIpCollection, PortRangeSet pPortRangeSet) {
			fIpCollection = pIpCollection;
			fPortRangeSet = pPortRangeSet;
		}
		
		public IPCollection getIpCollection() {
			return fIpCollection;
		}
		
		public PortRangeSet getPortRangeSet() {
			return fPortRangeSet;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof IPCollectionAggregate)) {
				return false;
			}
			IPCollectionAggregate o = (IPCollectionAggregate) obj;
			return new EqualsBuilder()
					.append(fIpCollection, o.fIpCollection)
					.append(fPortRangeSet, o.fPortRangeSet)
					.isEquals();
		}
		
		@Override
		public int hashCode() {
			return new HashCodeBuilder()
					.append(fIpCollection)
					.append(fPortRangeSet)
					.toHashCode();
		}
	}
}
