package com.draritra.commons.networks;

import com.glide.script.api.GlideScriptable;
import com.glide.util.StringUtil;
import com.draritra.commons.intervals.IPCollectionConverter;
import com.draritra.commons.intervals.Interval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * The IPMetaCollection is not actually a set of IP collections.
 * It maintains a list of IP Collections for bookeeping but
 * does all of it's IP management on the fly. Because it 
 * does not actually maintain a set of IPs, the result
 * can be very large results when operations such as 
 * contains, splitAt, iterator or size are invoked. 
 * It is recommended that this collection only be 
 * used for tracking purposes.
 */
@GlideScriptable(name = "SncIPMetaCollection")
public class IPMetaCollection extends AIPCollection implements IPCollection{

	/**
	 * Order matters. getAttributes and getMIDServer return the first match, and splitAt and the
	 * iterators walk members in this order.
	 */
	private List<IPCollection> fIPCollections;
	private String fMidServer;
	private String fBehavior;
	private String fSummary;

	@GlideScriptable
	public IPMetaCollection() {
		fIPCollections = new ArrayList<>();
	}

	private IPMetaCollection(List<IPCollection> collections) {
		// The list is copied so later changes to the caller's list do not reach this collection.
		// Null becomes empty.
		fIPCollections = collections == null ? new ArrayList<>() : new ArrayList<>(collections);
	}

	public void setMidServer(String pName) {
		fMidServer = pName;
	}

	public void setBehavior(String pBehavior) {
		fBehavior = pBehavior;
	}

	public void setSummary(String pSummary) {
		fSummary = pSummary;
	}

	public String getBehavior() {
		return fBehavior;
	}

	public String getMIDServer() {
		return fMidServer;
	}

	/**
	 * @return comma separated list of the ranges among the base IP collections
	 */
	@GlideScriptable
	public String getSummary() {
		if (fSummary != null)
			return fSummary;

		List<String> summary = new ArrayList<>();
		IPCollectionIterator it = collectionIterator();
		while (it.hasNext()) {
			IPCollection coll = it.next();
			if (coll instanceof IPRangeV4)
				summary.add(((IPRangeV4) coll).toString());
		}

		if (!summary.isEmpty())
			fSummary = StringUtils.join(summary, ",");

		return fSummary;
	}

	/**
	 * Each token with a mask is tried as a network, then a range, then a single address (a bare
	 * address would otherwise take its classful default mask). Unparseable tokens
	 * are dropped. All single addresses go into one IPList appended after the networks and ranges.
	 */
	public static IPMetaCollection fromString(String coll) {
		List values = StringUtil.split(coll, ",");
		IPMetaCollection result = new IPMetaCollection();
		String value;
		Iterator it = values.iterator();
		IPList ips = new IPList();
		IPNetworkV4 net;
		IPRangeV4 rng;
		IPAddressV4 ip;

		while (it.hasNext()) {
			value = (String) it.next();
			net = value.indexOf('/') < 0 ? null : IPNetworkV4.getIPNetworkInstance(value);
			if (net != null) {
				result.add(net);
			} else {
				rng = IPRangeV4.getIPRangeV4Instance(value);
				if (rng != null) {
					result.add(rng);
				} else {
					ip = IPAddressV4.getIPAddressV4Instance(value);
					if (ip != null)
						ips.add(ip);
				}
			}
		}

		if (ips.size() > 0)
			result.add(ips);
		
		return result;
	}

	/**
	 * Returns optimal IP collection of actual single IP range list.
	 * 
	 * @param includeCollection
	 *            It can be IPCollection, IPList, IPRangeList, IPNetworkList, IPIncludeExcludeCollection, or IPMetaCollection
	 * @param excludeCollection
	 *            It can be IPCollection, IPList, IPRangeList, IPNetworkList, IPIncludeExcludeCollection, or IPMetaCollection
	 * @param includeSubnetBoundary
	 *            TRUE - it will range all ip in network, FALSE - it will exclude network address and broadcast address
	 * @return optimal actual IP collection
	 */
	public static IPMetaCollection getOptimalCollection(IPCollection includeCollection, IPCollection excludeCollection, boolean includeSubnetBoundary) {
		List<Interval> incIntervals = IPCollectionConverter.convertIPCollection(includeCollection, includeSubnetBoundary);
		// Excludes always keep subnet boundaries, so an excluded network removes its network and
		// broadcast addresses too.
		List<Interval> excIntervals = IPCollectionConverter.convertIPCollection(excludeCollection, true);
		List<Interval> optIntervals = Interval.transformToIncludeList(incIntervals, excIntervals);
		// Each resulting interval becomes one IPRangeV4 member.
		List<IPCollection> optCollections = optIntervals.stream().<IPCollection>map(IPMetaCollection::getRangeFromInterval).collect(Collectors.toList());
		return new IPMetaCollection(optCollections);
	}

	private static IPRangeV4 getRangeFromInterval(Interval interval) {
		return new IPRangeV4(new IPAddressV4(interval.getLow()), new IPAddressV4(interval.getHigh()));
	}

	public static IPMetaCollection getOptimalCollection(List<IPCollection> include, List<IPCollection> exclude, boolean includeSubnetBoundary) {
		return getOptimalCollection(new IPMetaCollection(include), new IPMetaCollection(exclude), includeSubnetBoundary);
	}

	@GlideScriptable
	public void add(IPCollection pCollection) {
		if (pCollection == null)
			throw new IllegalArgumentException("Collection may not be null!");

		// Members equal to one already present are skipped.
		if (!fIPCollections.contains(pCollection))
			fIPCollections.add(pCollection);
	}

	public IPCollectionIterator collectionIterator() {
		return new CollectionIterator();
	}

	/**
	 * The first IPIncludeExcludeCollection containing the address wins. Other member types are
	 * ignored, and null means no match.
	 */
	public String getMIDServer(IPAddressV4 pIP) {
		String result = null;

		for (int i = 0; i < fIPCollections.size() && result == null; i++) {
			if (fIPCollections.get(i) instanceof IPIncludeExcludeCollection) {
				IPIncludeExcludeCollection ipiec = (IPIncludeExcludeCollection) fIPCollections.get(i);
				if (ipiec.contains(pIP)) {
					result = ipiec.getMIDServer();
				}
			}
		}

		return result;
	}

	/**
	 * Returns a list of meta collections that represent MIDServerViews. <br>
	 * If the meta-collection is non-MIDServer-view-capable because it contains one or more non-IncludeExclude IPCollections <br>
	 * then a list with only one element "this" is returned. Otherwise if all of the collections are IncludeExcludeCollections <br>
	 * the meta collections are collected by mids names and metacollections are generated from the combined collections.
	 * 
	 * @return list of meta collections, one per MID server, or a list holding only this collection
	 */
	public List getMIDServerViews() {
		boolean oops = false;
		ArrayList result = new ArrayList();
		Map midMap = new HashMap();

		for (int i = 0; !oops && i < fIPCollections.size(); i++) {
			IPCollection ipc = fIPCollections.get(i);
			if (ipc instanceof IPIncludeExcludeCollection) {
				IPIncludeExcludeCollection ipiec = (IPIncludeExcludeCollection) ipc;
				String mid = ipiec.getMIDServer();
				IPMetaCollection ipmc = (IPMetaCollection) midMap.get(mid);
				if (ipmc != null) {
					ipmc.add(ipiec);
				} else {
					ipmc = new IPMetaCollection();
					ipmc.add(ipiec);
					midMap.put(ipiec.getMIDServer(), ipmc);
				}
			} else {
				// if we encounter an element that is not a mid collection we won't return a set of views
				// but a list with ourselves.
				oops = true;
				result.add(this);
			}
		}

		if (!oops) {
			Iterator it = midMap.values().iterator();
			while (it.hasNext()) {
				result.add(it.next());
			}
		}

		return result;
	}

	/**
	 * This is the live list, so changes made through it change this collection.
	 */
	public List getIPCollections() {
		return fIPCollections;
	}

	public boolean has(IPCollection pColl) {
		return fIPCollections.contains(pColl);
	}

	@Override
	public boolean contains(IPAddressV4 pIp) {
		boolean result = false;
		IPCollection ipc;

		for (int i = 0; i < fIPCollections.size() && !result; i++) {
			ipc = fIPCollections.get(i);
			result = ipc.contains(pIp);
		}

		return result;
	}

	@Override
	public int size() {
		int result = 0;

		for (int i = 0; i < fIPCollections.size(); i++) {
			result += fIPCollections.get(i).size();
		}

		return result;
	}

	@Override
	public ArrayList splitAt(int pSplitPoint) {
		ArrayList result = validateSplit(pSplitPoint);
		if (result != null)
			return result;

		IPMetaCollection first = new IPMetaCollection();
		IPMetaCollection second = new IPMetaCollection();

		IPCollection thisCollection;
		boolean wasLess;
		boolean isLess;

		int accum = 0;

		for (int i = 0; i < fIPCollections.size(); i++) {
			thisCollection = fIPCollections.get(i);

			wasLess = accum < pSplitPoint;
			isLess = (accum + thisCollection.size()) < pSplitPoint;

			if (isLess) {
				first.add(thisCollection);
			} else {
				if (!wasLess && !isLess) {
					second.add(thisCollection);
				} else {
					// if we split in the middle of this collection
					// we have a remainder that must be either appended to the end of the
					// 'first half'
					// or become the new front of the 'remainder' half.
					ArrayList div = thisCollection.splitAt(pSplitPoint - accum);
					first.add((IPCollection) div.get(0)); // if this is the split element, this is the remainder element for the 'first half'
					second.add((IPCollection) div.get(1)); // if this is the split element this is the remainder of the element added back into "the non-first half"
				}
			}
			accum += thisCollection.size();
		}

		return makeSplitResult(first, second);
	}

	@Override
	public String getAttributes(IPAddressV4 pIp) {
		String result = null;
		IPCollection ipc;
		for (int i = 0; result == null && i < fIPCollections.size(); i++) {
			ipc = fIPCollections.get(i);
			result = ipc.getAttributes(pIp);
		}
		return result;
	}

	@Override
	public IPIterator iterator() {
		return new MetaIterator();
	}

	@Override
	public Iterator ipOrHostnameIterator() {
		return new MetaStringIterator();
	}

	private class CollectionIterator implements IPCollectionIterator {
		private int fCurrent = 0;

		@Override
		public boolean hasNext() {
			return fCurrent < fIPCollections.size();
		}

		@Override
		public IPCollection next() throws NoSuchElementException {
			return fIPCollections.get(fCurrent++);
		}
	}

	/**
	 * next() does not advance past an exhausted member, so hasNext() must be called before each
	 * next().
	 */
	private class MetaIterator implements IPIterator {
		private int fCurrentCollection = 0;
		private IPIterator fCurrentIterator;

		private MetaIterator() {
			getCurrentIterator();
		}

		private void getCurrentIterator() {
			fCurrentIterator = null;
			if (fIPCollections.size() > 0 && fCurrentCollection < fIPCollections.size()) {
				IPCollection ipc = fIPCollections.get(fCurrentCollection);
				fCurrentIterator = ipc.iterator();
			}
		}

		@Override
		public boolean hasNext() {
			// Null only when there are no members or all have been passed.
			if (fCurrentIterator == null)
				return false;

			boolean result = false;
			// find the first non-empty iterator, we should either have one
			// available or be out of IPLists to check.
			while (fCurrentCollection < fIPCollections.size() && !result) {
				if (fCurrentIterator.hasNext())
					result = true;
				else {
					fCurrentCollection++;
					getCurrentIterator();
				}
			}

			return result;
		}

		@Override
		public IPAddressV4 next() throws NoSuchElementException {
			if (fCurrentIterator != null && fCurrentIterator.hasNext())
				return fCurrentIterator.next();
			else
				throw new IllegalStateException("Next invoked when there is no next element.");
		}
	}

	private class MetaStringIterator implements Iterator {
		private int fCurrentCollection = 0;
		private Iterator fCurrentIterator;

		/**
		 * Advances eagerly past empty members here and in next(), so hasNext() never needs to
		 * move.
		 */
		private MetaStringIterator() {
			getCurrentIterator();
			// skip leading empty collections
			while (fCurrentIterator != null && !fCurrentIterator.hasNext()) {
				fCurrentCollection++;
				getCurrentIterator();
			}
		}

		private void getCurrentIterator() {
			fCurrentIterator = null;
			if (fIPCollections.size() > 0 && fCurrentCollection < fIPCollections.size()) {
				IPCollection ipc = fIPCollections.get(fCurrentCollection);
				fCurrentIterator = ipc.ipOrHostnameIterator();
			}
		}

		@Override
		public boolean hasNext() {
			return fCurrentCollection < fIPCollections.size() && fCurrentIterator != null && fCurrentIterator.hasNext();
		}

		@Override
		public Object next() throws NoSuchElementException {
			if (fCurrentIterator == null)
				throw new IllegalStateException("Next invoked when there is no next element.");

			Object result = fCurrentIterator.next();

			// find the first non-empty iterator, we should either have one
			// available or be out of IPLists to check.
			while (fCurrentIterator != null && !fCurrentIterator.hasNext()) {
				fCurrentCollection++;
				getCurrentIterator();
			}

			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + (fIPCollections == null ? 0 : fIPCollections.hashCode());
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
		IPMetaCollection other = (IPMetaCollection) obj;
		if (fIPCollections == null) {
			if (other.fIPCollections != null)
				return false;
		} else if (!fIPCollections.equals(other.fIPCollections))
			return false;
		return true;
	}
}
