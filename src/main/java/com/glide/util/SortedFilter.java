package com.glide.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An intermediate result holder that performs sorting and limitation of a
 * result set as the result set is being generated. The sorting and limitation
 * is performed as each result comes in.
 */
public class SortedFilter {

	private CustomTreeMap fTreeMap;

	private boolean fAscending;

	private FilterComparator fComparator;

	private int fFirstRowWanted; // Another design would be to have this
									// params in the getIterator()

	private int fMax;

	private int fCount;

	/**
	 * C'tor.
	 * 
	 * @param first The first index in the result set that we want
	 * @param last The maximum number of results to keep
	 * @param ascending True if the results are to be sorted in ascending order,
	 *        false otherwise.
	 */
	public SortedFilter(int first, int last, boolean ascending) {
		fFirstRowWanted = first;
		fMax = last;
		fAscending = ascending;
		fComparator = new FilterComparator();
		fTreeMap = new CustomTreeMap(fComparator);
	} // c'tor

	/**
	 * Add a {@link Comparable} object to the result set.
	 */
	public void add(Comparable c) {
		fCount++;
		if (quickIgnore(c))
			return;
		fTreeMap.add(c);
		if (fMax > 0 && fTreeMap.size() > fMax)
			fTreeMap.removeLast();
	} // add

	/**
	 * Get the total result count in the result set.
	 * 
	 * @return The result count
	 */
	public int getCount() {
		return fCount;
	} // getCount

	/**
	 * Get the maximum number of results kept.
	 * 
	 * @return The maximum number of results kept.
	 */
	public int getMax() {
		return fMax;
	} // getMax

	/**
	 * Get an {@link Iterator} that provides access to the local, intermediate
	 * result set.
	 * 
	 * @return An {@link Iterator}
	 */
	public Iterator getIterator() {
		return new CustomIterator(fTreeMap.entrySet(), fFirstRowWanted);
	} // getIterator

	/**
	 * Get whether the result set is ascending.
	 * 
	 * @return True if it is ascending, false otherwise
	 */
	public boolean getAscending() {
		return fAscending;
	} // getAscending

	private boolean quickIgnore(Comparable c) {
		if (fTreeMap.size() == 0)
			return false;
		if (fMax > 0 && fTreeMap.size() > fMax)
			return fComparator.compare((Object) c, fTreeMap.lastKey()) > 0;
		return false;
	} // quickIgnore

	private class FilterComparator implements Comparator {

		public FilterComparator() {
		} // c'tor

		@Override
		public int compare(Object arg0, Object arg1) {
			if (arg0 instanceof Comparable && arg1 instanceof Comparable)
				return compare((Comparable) arg0, (Comparable) arg1);
			throw new RuntimeException("Objects to be compared must both be Comparables");
		} // compare

		@SuppressWarnings("unchecked")
		private int compare(Comparable left, Comparable right) {
			return getAscending() ? left.compareTo(right) : right.compareTo(left);
		} // compare
	} // FilterComparator

	private class EntryWrapper {
		private LinkedList fList = new LinkedList();

		public EntryWrapper(Comparable o) {
			fList.add(o);
		} // c'tor

		public void add(Comparable o) {
			fList.add(o);
		} // add

		public int size() {
			return fList.size();
		} // size

		public Object removeLast() {
			return fList.removeLast();
		} // removeLast

		public Iterator getIterator() {
			return fList.iterator();
		} // getIterator
	} // EntryWrapper

	@SuppressWarnings("unchecked")
	private class CustomTreeMap extends TreeMap {
		private static final long serialVersionUID = -139939828581849980L;

		private int fSize;

		CustomTreeMap(Comparator c) {
			super(c);
		} // c'tor

		@Override
		public int size() {
			return fSize;
		} // size

		@Override
		public Object put(Object k, Object v) {
			throw new UnsupportedOperationException();
		} // put

		public boolean add(Comparable o) {
			EntryWrapper existing = (EntryWrapper) super.get(o);
			if (existing != null)
				existing.add(o); // just add an entry with equal values to the
									// entry wrapper
			else
				super.put(o, new EntryWrapper(o)); // create an entry wrapper for
													// this
			fSize++;
			return true;
		} // add

		public void removeLast() {
			Object o = super.lastKey();
			remove(o);
		} // removeLast

		@Override
		public Object remove(Object o) {
			Object answer = null;
			EntryWrapper existing = (EntryWrapper) super.get(o);
			if (existing != null) {
				answer = existing.removeLast();
				if (answer != null)
					fSize--;
				if (existing.size() == 0)
					super.remove(o);
			} // if
			return answer;
		} // remove
	} // CustomTreeMap

	@SuppressWarnings("unchecked")
	private class CustomIterator implements Iterator {
		Set fEntrySet;

		Iterator fEntrySetIterator;

		EntryWrapper fCurrentEntry;

		Iterator fEntryIterator;

		CustomIterator(Set entrySet, int firstRowWanted) {
			fEntrySet = entrySet;
			fEntrySetIterator = fEntrySet.iterator();
			for (int i = 0; i < firstRowWanted && hasNext(); i++)
				next();
		} // c'tor

		@Override
		public boolean hasNext() {
			return (fEntryIterator != null && fEntryIterator.hasNext()) ? true : fEntrySetIterator.hasNext();
		} // hasNext

		@Override
		public Object next() {
			if (!hasNext())
				return null;
			if (fEntryIterator == null || !fEntryIterator.hasNext())
				nextEntry();
			return fEntryIterator.next();
		} // next

		private void nextEntry() {
			Map.Entry entry = (Map.Entry) fEntrySetIterator.next();
			fCurrentEntry = (EntryWrapper) entry.getValue();
			fEntryIterator = fCurrentEntry.getIterator();
		} // nextEntry

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		} // remove
	} // CustomIterator
} // class SortedFilter
