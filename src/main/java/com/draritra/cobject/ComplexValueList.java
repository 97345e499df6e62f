package com.draritra.cobject;

import com.glide.collections.SncCollections;
import com.glide.path.IPath;
import com.glide.path.IPathed;
import com.glide.path.InvalidPathException;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.glide.path.PathTree;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.impl.FacetGroup;
import com.draritra.cobject.impl.FacetGroupOwner;
import com.draritra.cobject.impl.FacetedObject;
import com.draritra.cobject.impl.IComplexAnyValue;
import com.draritra.cobject.impl.IComplexValueParent;
import com.draritra.cobject.impl.NodePath;
import com.draritra.cobject.impl.NullComplexValue;
import com.draritra.cobject.impl.NullEntry;
import com.draritra.cobject.path.ComplexObjectPathResolver;
import com.draritra.cobject.serializer.ComplexValueListSerializer;
import com.draritra.cobject.serializer.SerializationMap;
import com.draritra.cobject.serializer.SerializerResult;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.mozilla.javascript.json.JsonParser;

/**
 * A complex object array value. The element type may be an intrinsic type,
 * or it may be a <code>ComplexObjectSchemaType</code> or a
 * <code>ComplexObjectCollectionType</code>, in which case the elements will
 * either be <code>ComplexObject</code>s or <code>ComplexValueList</code>s.
 *
 * <p>
 * Internally the elements are held as <code>IComplexValueList.Entry</code>
 * objects which associate a <code>PathSegment</code> index with each
 * <code>IComplexValue</code> element.
 * </p>
 *
 */
public class ComplexValueList extends FacetedObject implements IComplexValueList, INamingParent {

	/** CONSTANTS */

	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	private static final String UNWRAPPED_VALUE_TO_COMPLEX_VALUE_LIST = "passing unwrapped value to complex value list";

	/** CONSTRUCTORS */

	public ComplexValueList(ComplexObjectCollectionType collectionType) {
		// The array cast passes a null array, not an array holding one null; the constructor
		// treats both a null and an empty array as no values.
		this(null, collectionType, (IComplexValue[])null);
	}

	public ComplexValueList(String name, ComplexObjectCollectionType collectionType) {
		this(name, collectionType, (IComplexValue[])null);
	}

	public ComplexValueList(String name, ComplexObjectCollectionType collectionType,
	                           IComplexValue...values) {
		super(name);
		fType = collectionType;
		if (values != null && values.length > 0) {
			addAll(Arrays.asList(values));
		}
	}

	public ComplexValueList(String name, ComplexObjectCollectionType collectionType,
	                           Collection<? extends IComplexValue> values, IFacetedParent parent) {
		// Any values given must not already have a facet parent, or addAll throws.
		super(name, parent);
		fType = collectionType;
		if (values != null) {
			addAll(values);
		}
	}

	/** STATIC METHODS */

	public static SerializerResult deserialize(String json) throws IOException {
		return ComplexValueListSerializer.deserialize(json);
	}

	public static SerializerResult deserialize(String json, SerializationMap map) throws IOException {
		return ComplexValueListSerializer.deserialize(json, map);
	}

	/** PUBLIC INSTANCE METHODS */
	public String toJson()  throws IOException { return ComplexValueListSerializer.toJson(this).getJson(); }
	public String toJson(SerializationMap map)  throws IOException { return ComplexValueListSerializer.toJson(this, map).getJson(); }
	public String toJson(int index)  throws IOException { return ComplexValueListSerializer.toJson(this, index).getJson(); }
	public String toJson(int index, SerializationMap map)  throws IOException { return ComplexValueListSerializer.toJson(this, map, index).getJson(); }

	@Override
	public Object toJavaScriptObject() throws IOException, JsonParser.ParseException { return ComplexValueListSerializer.toJSObject(this); }
	@Override
	public Object toJavaScriptObject(SerializationMap map)  throws IOException, JsonParser.ParseException { return ComplexValueListSerializer.toJSObject(this, map); }

	@Override
	public SerializerResult serialize() throws IOException { return ComplexValueListSerializer.serialize(this); }
	@Override
	public SerializerResult serialize(SerializationMap map)  throws IOException { return ComplexValueListSerializer.serialize(this, map); }

	/**
	 * Returns the size of the list.
	 *
	 * @return the size of the list
	 */
	@Override
	public int size() {
		return (fValues == null) ? 0 : fValues.size();
	}

	/**
	 * Returns if the list is empty.
	 *
	 * @return if the list is empty
	 */
	@Override
	public boolean isEmpty() {
		return (fValues == null) || fValues.isEmpty();
	}

	/**
	 * Returns if the list contains the <code>IComplexValue</code> argument.
	 *
	 * @param o a <code>IComplexValue</code> object to look for
	 * @return if the list contains the object
	 */
	@Override
	public boolean contains(Object o) {
		// Callers must pass IComplexValue or null; raw values are not wrapped automatically.
		assert (o == null) || (o instanceof IComplexValue) : UNWRAPPED_VALUE_TO_COMPLEX_VALUE_LIST;
		return (fValues == null) ? false : fValues.contains(entryForComplex((IComplexValue)o));
	}

	/**
	 * Returns if this list contains all the complex values in the list argument.
	 *
	 * @param c a list of complex values to check for in this list
	 * @return if this list contains all the complex values in the list argument
	 */
	@Override
	public boolean containsAll(Collection<?> c) {
		if (isEmpty()) {
			// An empty list contains only an empty collection.
			return c.isEmpty();
		}
		for (Object e : c) {
			if (!contains(e)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the index of the given <code>IComplexValue</code> element.
	 *
	 * @param o the <code>IComplexValue</code> element to look for the
	 *          index of
	 * @return the index of the given <code>IComplexValue</code> element
	 */
	@Override
	public int indexOf(Object o) {
		assert (o == null) || (o instanceof IComplexValue) : UNWRAPPED_VALUE_TO_COMPLEX_VALUE_LIST;
		return (fValues == null) ? -1 : fValues.indexOf(entryForComplex((IComplexValue)o));
	}

	/**
	 * Returns the index of the last occurrence of the given
	 * <code>IComplexValue</code> argument.
	 *
	 * @param o the <code>IComplexValue</code> element to look for the
	 *          index of
	 * @return the index of the given <code>IComplexValue</code> element
	 */
	@Override
	public int lastIndexOf(Object o) {
		assert (o == null) || (o instanceof IComplexValue) : UNWRAPPED_VALUE_TO_COMPLEX_VALUE_LIST;
		return (fValues == null) ? -1 : fValues.lastIndexOf(entryForComplex((IComplexValue)o));
	}

	/**
	 * Returns the <code>IComplexValue</code> at the given index position
	 * in the list.
	 *
	 * @return the <code>IComplexValue</code> value in the list at the
	 *         given index
	 */
	@Override
	public IComplexValue get(int index) {
		rangeCheck(index);
		Entry entry = fValues.get(index);
		// A null slot reads as a null element.
		return (entry == null) ? null : entry.getEntryValue();
	}

	/**
	 * Sets the <code>IComplexValue</code> argument at the given index
	 * in the list.
	 *
	 * @param index the index in the value list to set
	 * @param element the <code>IComplexValue</code> to add to the list
	 * @return the previous <code>IComplexValue</code> at the given
	 *         index in the list
	 */
	@Override
	public IComplexValue set(int index, IComplexValue element) {
		// A value may only belong to one parent; its facet parent is set when it is added here.
		// Values taken from another list must be removed there first.
		if (element != null && element.getFacetParent() != null) {
			throw new IllegalStateException("Can't add element with existing parent to a ComplexValueList");
		}
		// Only an index below size() or equal to it passes. At size() a null slot is appended, so
		// set() then acts as an append without shifting any later entries.
		ensureCapacity(index);
		// clear previous facet group if any
		removeFacetGroupStructureForElement(get(index));
		// The new entry carries its index explicitly, so no adjustIndexes call is needed. The old
		// value is detached first because get(index) must still see the previous entry.
		Entry entry = fValues.set(index, entryForComplex(index, element));
		addFacetGroupStructureForElement(element);
		return (entry == null) ? null : entry.getEntryValue();
	}

	/**
	 * Adds the <code>IComplexValue</code> argument to the end of the value
	 * list.
	 *
	 * @param e the <code>IComplexValue</code> to add to the list
	 * @return if the value list changed
	 */
	@Override
	public boolean add(IComplexValue e) {
		add(size(), e);
		return true;
	}

	/**
	 * Adds the <code>IComplexValue</code> argument at the given index
	 * in the list.
	 *
	 * @param index the index to add the value at
	 * @param element the <code>IComplexValue</code> to add to the list
	 */
	@Override
	public void add(int index, IComplexValue element) {
		if (element != null && element.getFacetParent() != null) {
			throw new IllegalStateException("Can't add element with existing parent to a ComplexValueList");
		}
		// ArrayList.add rejects an index outside 0..size(). The new entry is created with its
		// final index, and only the entries after it are renumbered.
		values().add(index, entryForComplex(index, element));
		addFacetGroupStructureForElement(element);
		adjustIndexes(index + 1);
		setModified();
	}

	/**
	 * Adds all the <code>IComplexValue</code>s from the given collection
	 * to this list.
	 *
	 * @param c a collection of <code>IComplexValue</code>s to add to
	 *          this list
	 * @return if the value list changed
	 */
	@Override
	public boolean addAll(Collection<? extends IComplexValue> c) {
		return addAll(size(), c);
	}

	/**
	 * Inserts the all the <code>IComplexValue</code>s from the given
	 * collection into this list starting at the given index position
	 * in the list.
	 *
	 * @param index the index to add the list of values
	 * @param c a collection of <code>IComplexValue</code>s to add to
	 *          this list
	 * @return if the value list changed
	 */
	@Override
	public boolean addAll(int index, Collection<? extends IComplexValue> c) {
		// An empty collection still needs a valid index, but returns false and leaves the list and
		// its mod count unchanged.
		rangeCheckForAdd(index);
		int size = c.size();
		if (size == 0) {
			return false;
		}
		// don't just use fValues.addAll() because we need to update indexes as we
		// do each add()
		for (IComplexValue e : c) {
			add(index, e);
			index++;
		}
		// adjustIndexes rewrites only segments that differ from their position, so running it
		// again after the per-element adds changes nothing further.
		adjustIndexes(index);
		return true;
	}

	/**
	 * Clears this value list.
	 */
	@Override
	public void clear() {
		if (!isEmpty()) {
			FacetGroup group = getFacetGroup();
			if (group != null) {
				// Save up all facets that are included in this hierarchy
				Collection<IFacet> facets = getFacetsForClasses(false, ALL_FACETS);
				// Retain only facets that are included in this hierarchy (typically none if parent wasn't included)
				retainOnlyFacetsIncludingChildrenForClasses(false);
				// Set facets again to force the group to be created
				for (IFacet f : facets) {
					// Setting each saved facet again forces a fresh facet group to be created for
					// this list.
					setFacet(f);
				}
			}
			// Only a non-empty list is cleared, so clearing an empty list leaves the mod count
			// unchanged.
			for (Entry e : fValues) {
				removeFacetGroupStructureForElement((e == null) ? null : e.getEntryValue());
			}
			fValues.clear();
			setModified();
		}
	}

	/**
	 * Returns the elements of the value list in an <code>Object[]</code>.
	 *
	 * @return the elements of the value list in an <code>Object[]</code>
	 */
	@Override
	public Object[] toArray() {
		// The array holds the Entry objects from fValues, not the unwrapped values.
		return (isEmpty()) ? EMPTY_OBJECT_ARRAY : fValues.toArray();
	}

	/**
	 * Returns the elements of the value list in an Object[] of the type
	 * of the given array.
	 *
	 * @return the elements of the value list in an array
	 */
	@Override
	public <A> A[] toArray(A[] a) {
		if (fValues != null) {
			return fValues.toArray(a);
		}
		else if (a.length > 0) {
			// With no backing list, the first slot is nulled to mark the end of the contents, as
			// Collection.toArray requires.
			a[0] = null;
		}
		return a;
	}

	/**
	 * Removes a <code>IComplexValue</code> object from this value list.
	 *
	 * @param o <code>IComplexValue</code> to remove
	 * @return if the <code>IComplexValue</code> object existed in the value list
	 */
	@Override
	public boolean remove(Object o) {
		int index = indexOf(o);
		if (index >= 0) {
			remove(index);
			return true;
		}
		return false;
	}

	/**
	 * Removes an <code>IComplexValue</code> object from this list
	 * at the given index.
	 *
	 * @param index index of the <code>IComplexValue</code> object to remove
	 * @return the <code>IComplexValue</code> previously in the value at this index
	 */
	@Override
	public IComplexValue remove(int index) {
		rangeCheck(index);
		// The value is read before removal so that its facet group can be detached and the value
		// returned.
		IComplexValue v = get(index);
		removeFacetGroupStructureForElement(v);
		fValues.remove(index);
		adjustIndexes(index);
		setModified();
		return v;
	}

	/**
	 * Removes all the values from this list whose values are also
	 * contained in the given list.
	 *
	 * @param c a collection of <code>IComplexValue</code> objects to
	 *          remove
	 * @return if the list changed as a result of the call
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		if (c == null) {
			throw new NullPointerException();
		}
		// The filter receives unwrapped values, so c is tested against IComplexValues, not
		// entries.
		return removeIf(p -> c.contains(p));
	}

	/**
	 * Retains only values from this list whose values are also
	 * contained in the given list.
	 *
	 * @param c a collection of elements to be retained in this
	 *          collection
	 * @return if the list changed as a result of the call
	 */
	@Override
	public boolean retainAll(Collection<?> c) {
		if (c == null) {
			throw new NullPointerException();
		}
		return removeIf(p -> !c.contains(p));
	}

	/**
	 * Removes all the elements from this collection that match the
	 * given filter.
	 *
	 * @param filter a predicate which returns <code>true</code> for
	 *        elements to be removed
	 * @return if the list changed as a result of the call
	 */
	@Override
	public boolean removeIf(Predicate<? super IComplexValue> filter) {
		// An empty list returns false without calling the filter.
		if (isEmpty()) {
			return false;
		}
		int firstRemoved = -1;
		ListIterator<Entry> iter = fValues.listIterator();
		while (iter.hasNext()) {
			Entry l = iter.next();
			IComplexValue v = (l == null) ? null : l.getEntryValue();
			if (filter.test(v)) {
				removeFacetGroupStructureForElement(v);
				iter.remove();
				if (firstRemoved < 0) {
					// After iter.remove(), previousIndex() is the slot before the removed one, so
					// adding 1 gives the removed element's former index. That is also where the
					// next element now sits. Example: removing index 3 leaves previousIndex() at
					// 2, so firstRemoved is 3. Only the first removal is recorded because
					// everything from there on is renumbered afterwards.
					firstRemoved = iter.previousIndex() + 1;
				}
			}
		}
		if (firstRemoved < 0) {
			return false;
		}
		adjustIndexes(firstRemoved);
		return true;
	}

	/**
	 * Replaces each element of this list with the result of applying the
	 * given unary operator to that element.
	 *
	 * @param operator the unary operator to apply to each element
	 */
	@Override
	public void replaceAll(UnaryOperator<IComplexValue> operator) {
		if (isEmpty()) {
			return;
		}
		// Each new result goes through the iterator's set(), which rejects values that already
		// have a facet parent. An element the operator returns unchanged stays in its place.
		ListIterator<IComplexValue> iter = listIterator();
		while (iter.hasNext()) {
			IComplexValue v = iter.next();
			IComplexValue r = operator.apply(v);
			if (r != v)
				iter.set(r);
		}
		setModified();
	}

	/**
	 * Returns the logical equality of this value list to the given
	 * complex <code>List</code> argument.
	 *
	 * @param o the object to test for equality with this complex list object
	 * @return if the given object is equal to this value list
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof List)) {
			return false;
		}
		// Any two empty List implementations are equal, whatever their element types.
		if (isEmpty() && ((List<?>)o).isEmpty()) {
			return true;
		}

		// Between two ComplexValueLists, entries are compared; since entries compare by value,
		// this gives the same result as comparing the values.
		if (o instanceof ComplexValueList) {
			ListIterator<Entry> e1 = values().listIterator();
			ListIterator<Entry> e2 = ((ComplexValueList)o).values().listIterator();
			while (e1.hasNext() && e2.hasNext()) {
				Entry o1 = e1.next();
				Entry o2 = e2.next();
				if (!((o1 == null) ? (o2 == null) : o1.equals(o2))) {
					return false;
				}
			}
			return !(e1.hasNext() || e2.hasNext());
		}
		else {
			ListIterator<IComplexValue> e1 = listIterator();
			ListIterator<?> e2 = ((List<?>)o).listIterator();
			while (e1.hasNext() && e2.hasNext()) {
				IComplexValue o1 = e1.next();
				Object o2 = e2.next();
				if (!((o1 == null) ? (o2 == null) : o1.equals(o2))) {
					return false;
				}
			}
			return !(e1.hasNext() || e2.hasNext());
		}
	}

	@Override
	public int hashCode() {
		// This is the List.hashCode formula over entries, and an entry hashes as its value.
		// Example: values with hashes 5 and 7 give 31*(31*1+5)+7 = 1123.
		int hashCode = 1;
		for (Entry e : values()) {
			hashCode = 31*hashCode + (e==null ? 0 : e.hashCode());
		}
		return hashCode;
	}

	/**
	 * Returns an iterator over the values in this value list.
	 *
	 * @return an iterator over the values in this value list
	 */
	@Override
	public Iterator<IComplexValue> iterator() {
		return new ComplexIterator(getMeta(0));
	}

	/**
	 * Returns a list iterator over the list of values.
	 *
	 * @return a list iterator over the list of values
	 */
	@Override
	public ListIterator<IComplexValue> listIterator() {
		return new ComplexListIterator(getMeta(0));
	}

	/**
	 * Returns a list iterator over the list of values starting from
	 * the given list index position.
	 *
	 * @param index the index to start the iterator at
	 * @return a list iterator over the list of values
	 */
	@Override
	public ListIterator<IComplexValue> listIterator(int index) {
		rangeCheckForAdd(index);
		return new ComplexListIterator(getMeta(index), index);
	}

	/**
	 * Returns a view of this value list of the given indexes.
	 * for random access to a part of this list.
	 *
	 * @param fromIndex the starting index (inclusive) of the subList
	 * @param toIndex the ending index (exclusive) of the subList
	 * @return a view of the specified range within this value list
	 */
	@Override
	public List<IComplexValue> subList(int fromIndex, int toIndex) {
		rangeCheckForAdd(fromIndex, toIndex);
		return new ComplexSubList(getMeta(fromIndex), fromIndex, toIndex);
	}

	@Override
	public IComplexValue getFacetedChild(PathSegment childSegment) {
		if (!containsSegment(childSegment)) {
			return null;
		}
		Entry entry = fValues.get(childSegment.segmentIndex());
		// getFacetedChild returns the unwrapped value, or null for a null slot.
		return (entry == null) ? null : ((ListEntry)entry).fValue;
	}

	@Override
	public List<Entry> getFacetedChildren() { return Collections.unmodifiableList(values()); }


	@Override
	public Map<String,Entry> getFacetedChildrenMap() {
		// No backing list means no children, so no key map needs to be built.
		return (fValues == null) ? Collections.emptyMap() : SncCollections.mapForCollection(getFacetedChildren());
	}

	/** RELATIVE LIST PATHS TO FACETS METHODS */

	/**
	 * Returns a <code>Map</code> from <code>IPath</code> representing the
	 * paths of children objects of this complex value list object that
	 * contain any facets of the given classes. An empty map is returned
	 * if this list has no facet group or no facet classes are given.
	 *
	 * @param relativePath the path relative to this list to start from
	 * @param facetClasses the facet classes to match with objects
	 * @return a <code>Map</code> from <code>IPath</code> to the collection
	 *         of matching facets at that path
	 */
	@Override
	public final Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses(CharSequence relativePath, Class<?>... facetClasses)  { return getFacetsIncludingChildrenForClasses0(relativePath, facetClasses); }
	@Override
	public final Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses(PathSegment childSegment, Class<?>... facetClasses)    { return getFacetsIncludingChildrenForClasses0(childSegment, facetClasses); }
	@Override
	public final Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses(Class<?>... facetClasses)                             { return getFacetsIncludingChildrenForClasses0(facetClasses); }
	@Override
	public final Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses(Iterable<? extends PathSegment> relativePath, Class<?>... facetClasses) { return getFacetsIncludingChildrenForClasses0(relativePath, facetClasses); }

	Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses0(CharSequence relativePath, Class<?>[] facetClasses) { return getFacetsIncludingChildrenForClasses0(Path.segmentIterableFor(relativePath), facetClasses); }
	Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses0(PathSegment childSegment, Class<?>[] facetClasses) {
		return (childSegment == null) ? Collections.emptyMap() : getFacetsIncludingChildrenForClasses0(Path.forSegments(childSegment), facetClasses);
	}

	@Override
	protected Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses0(Class<?>[] facetClasses) {
		// Without a facet group or any facet classes, there is nothing to look up.
		return (getFacetGroup() != null && facetClasses != null && facetClasses.length != 0) ? getFacetGroup().getFacetsIncludingChildrenForClasses(facetClasses) : Collections.emptyMap();
	}

	Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses0(Iterable<? extends PathSegment> relativePath, Class<?>[] facetClasses) {
		if (getFacetGroup() == null || facetClasses == null || facetClasses.length == 0) {
			return Collections.emptyMap();
		}
		NodePath p = getChildPath(relativePath);
		// A relative path that does not resolve yields an empty map.
		return (p == null) ? Collections.emptyMap() : p.facetGroup().getFacetsIncludingChildrenForClasses(facetClasses);
	}

	@Override
	public Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
		// When removed facets are not requested, the result is null rather than an empty map.
		return (getFacetGroup() == null || facetClasses == null || facetClasses.length == 0) ? (returnRemovedFacets ? Collections.emptyMap() : null) : getFacetGroup().removeFacetsIncludingChildrenForClasses(returnRemovedFacets, facetClasses);
	}

	@Override
	public Map<IPath,Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
		// Unlike removal, an empty class array is passed through to the group, which is the form
		// clear() uses.
		return (getFacetGroup() == null || facetClasses == null) ? (returnRemovedFacets ? Collections.emptyMap() : null) : getFacetGroup().retainOnlyFacetsIncludingChildrenForClasses(returnRemovedFacets, facetClasses);
	}

	@Override
	public Map<IPath,Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(Iterable<? extends PathSegment> relativePath, boolean returnRemovedFacets, Class<?>... facetClasses) {
		if (getFacetGroup() == null || facetClasses == null) {
			return (returnRemovedFacets ? Collections.emptyMap() : null);
		}
		NodePath p = getChildPath(relativePath);
		return (p == null) ? (returnRemovedFacets ? Collections.emptyMap() : null) : p.facetGroup().retainOnlyFacetsIncludingChildrenForClasses(returnRemovedFacets, facetClasses);
	}

	@Override
	public Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenForClasses(Iterable<? extends PathSegment> relativePath, boolean returnRemovedFacets, Class<?>... facetClasses) {
		if (getFacetGroup() == null || facetClasses == null || facetClasses.length == 0) {
			return (returnRemovedFacets ? Collections.emptyMap() : null);
		}
		NodePath p = getChildPath(relativePath);
		return (p == null) ? (returnRemovedFacets ? Collections.emptyMap() : null) : p.facetGroup().removeFacetsIncludingChildrenForClasses(returnRemovedFacets, facetClasses);
	}

	/** IComplexObject/IComplexValueList PATH METHODS */

	@Override
	public IComplexAnyValue getValue(CharSequence fieldPath) {
		if (fieldPath == null || fieldPath.length() == 0) {
			throw new InvalidPathException("null or empty path");
		}
		return getValue(Path.segmentIterableFor(fieldPath));
	}

	@Override
	public Object getRawValue(CharSequence fieldPath) {
		if (fieldPath == null || fieldPath.length() == 0) {
			throw new InvalidPathException("null or empty path");
		}
		return getRawValue(Path.segmentIterableFor(fieldPath));
	}

	@Override
	public IComplexAnyValue getValue(Iterable<? extends PathSegment> fieldPath) {
		Iterator<? extends PathSegment> iterator = fieldPath.iterator();
		if (!iterator.hasNext()) {
			throw new InvalidPathException("Empty path");
		}
		return (IComplexAnyValue)getValue(iterator, false);
	}

	@Override
	public Object getRawValue(Iterable<? extends PathSegment> fieldPath) {
		Iterator<? extends PathSegment> iterator = fieldPath.iterator();
		if (!iterator.hasNext()) {
			throw new InvalidPathException("Empty path");
		}
		return getValue(iterator, true);
	}

	@Override
	public Entry getValue(PathSegment fieldSegment) {
		if (fieldSegment == null || fieldSegment.segmentIndex() < 0) {
			throw new InvalidPathException("null or invalid path");
		}
		if (fieldSegment.segmentIndex() < size()) {
			return fValues.get(fieldSegment.segmentIndex());
		}
		// An index past the end yields a placeholder of the element type rather than an exception.
		return new NullEntry(getElementType());
	}

	@Override
	public Object getRawValue(PathSegment fieldSegment) {
		if (fieldSegment == null || fieldSegment.segmentIndex() < 0) {
			throw new InvalidPathException("null or invalid path");
		}
		if (fieldSegment.segmentIndex() < size()) {
			Entry entry = fValues.get(fieldSegment.segmentIndex());
			return (entry == null) ? null : entry.getRawValue();
		}
		return null;
	}

	Object getValue(Iterator<? extends PathSegment> iterator, boolean raw) {
		// For the last path, return the actual value or the null value for the element type
		PathSegment pathSegment = iterator.next();
		if (!iterator.hasNext()) {
			return (raw) ? getRawValue(pathSegment) : getValue(pathSegment);
		}
		int pathIndex = pathSegment.segmentIndex();
		if (pathIndex >= 0 && pathIndex < size()) {
			Object value;
			Entry currentEntry = fValues.get(pathIndex);
			value = (currentEntry == null) ? null : ((ListEntry)currentEntry).fValue;
			if (value instanceof ComplexObject) {
				return ((ComplexObject)value).getValue(iterator, raw);
			}
			if (value instanceof ComplexValueList) {
				return ((ComplexValueList)value).getValue(iterator, raw);
			}
			// An intermediate element that is neither an object nor a list yields a NullEntry
			// carrying the segment.
			return (raw) ? null : new NullEntry(pathSegment, getElementType());
		}
		// An out-of-range index yields a NullEntry without a segment, so reads never throw for
		// missing elements.
		return (raw) ? null : new NullEntry(getElementType());
	}

	@Override
	public void setRawValue(CharSequence fieldPath, Object value) throws UnsupportedOperationException, InvalidPathException {
		if (fieldPath == null || fieldPath.length() == 0) {
			throw new InvalidPathException("null or empty path");
		}
		setRawValue(Path.segmentIterableFor(fieldPath), value);
	}

	@Override
	public void setRawValue(Iterable<? extends PathSegment> fieldPath, Object value) throws UnsupportedOperationException {
		Iterator<? extends PathSegment> iterator = fieldPath.iterator();
		if (!iterator.hasNext()) {
			throw new InvalidPathException("Empty path");
		}
		boolean res = setValue(iterator, value, true);
		if (!res) {
			throw new IllegalArgumentException("Can't set value for path " + fieldPath);
		}
	}

	@Override
	public void setRawValue(PathSegment fieldSegment, Object value) {
		if (fieldSegment == null || fieldSegment.segmentIndex() < 0) {
			throw new InvalidPathException("null or invalid path");
		}
		// An existing non-null element is updated in place; otherwise a new value is stored, which
		// works only at an index no greater than size().
		if (containsSegment(fieldSegment)) {
			get(fieldSegment.segmentIndex()).setRawValue(value);
			return;
		}
		set(fieldSegment.segmentIndex(), new ComplexValue(ComplexObjectType.typeFor(value), value));
	}

	@Override
	public void setValue(CharSequence fieldPath, Object value) throws UnsupportedOperationException, InvalidPathException {
		if (fieldPath == null || fieldPath.length() == 0) {
			throw new InvalidPathException("null or empty path");
		}
		setValue(Path.segmentIterableFor(fieldPath), value);
	}

	@Override
	public void setValue(Iterable<? extends PathSegment> fieldPath, Object value) throws UnsupportedOperationException {
		Iterator<? extends PathSegment> iterator = fieldPath.iterator();
		if (!iterator.hasNext()) {
			throw new InvalidPathException("Empty path");
		}
		boolean res = setValue(iterator, value, false);
		if (!res) {
			throw new IllegalArgumentException("Can't set value for path " + fieldPath);
		}
	}

	@Override
	public void setValue(PathSegment fieldSegment, Object value) {
		if (fieldSegment == null || fieldSegment.segmentIndex() < 0) {
			throw new InvalidPathException("null or invalid path");
		}
		// Same rule as setRawValue, except that the new value is built by
		// ComplexValue.complexValueFor.
		if (containsSegment(fieldSegment)) {
			get(fieldSegment.segmentIndex()).setValue(value);
			return;
		}
		set(fieldSegment.segmentIndex(), ComplexValue.complexValueFor(value));
	}

	boolean setValue(Iterator<? extends PathSegment> iterator, Object value, boolean raw) {
		PathSegment pathSegment = iterator.next();
		// Only non-negative INDEX segments can address a list element; any other segment makes the
		// whole path fail, and the public callers turn that into IllegalArgumentException.
		if (pathSegment == null || pathSegment.segmentKind() != PathSegment.SegmentKind.INDEX || pathSegment.segmentIndex() < 0) {
			return false;
		}
		if (!iterator.hasNext()) {
			if (raw) {
				setRawValue(pathSegment, value);
			}
			else {
				setValue(pathSegment, value);
			}
			return true;
		}
		else {
			if (pathSegment.segmentIndex() < size()) {
				IComplexValue existingValue = get(pathSegment.segmentIndex());
				boolean res = false;
				// An existing element that is not a container cannot take further path segments,
				// so the set fails.
				if (!(existingValue instanceof IComplexValueParent)) {
					res = false;
				}
				else if (existingValue instanceof IComplexObject) {
					res = ((ComplexObject)existingValue).setValue(iterator, value, raw);
				}
				else if (existingValue instanceof IComplexValueList) {
					res = ((ComplexValueList)existingValue).setValue(iterator, value, raw);
				}
				else {
					res = false;
				}
				return res;
			}
			boolean res = false;
			if (getElementType() instanceof ComplexObjectSchemaType) {
				ComplexObject newObject = new ComplexObject((ComplexObjectSchemaType) getElementType());
				res = newObject.setValue(iterator, value, raw);
				// The new child is filled in first and stored only if that succeeded. A failed
				// deeper set leaves this list untouched. The store goes through set(), so the
				// index may not be greater than size().
				if (res) {
					set(pathSegment.segmentIndex(), newObject);
				}
			}
			else if (getElementType() instanceof ComplexObjectCollectionType) {
				ComplexValueList newList = new ComplexValueList((ComplexObjectCollectionType) getElementType());
				res = newList.setValue(iterator, value, raw);
				if (res) {
					set(pathSegment.segmentIndex(), newList);
				}
			}
			else {
				// An element of an array of primitives, must be the last segment to set
				return false;
			}
			return res;
		}
	}

	@Override
	public List<Entry> getValue() { return fValues; }

	@Override
	public List<Entry> getRawValue() { return fValues; }

	@Override
	public void setValue(Object value) throws UnsupportedOperationException {
		setRawValue(value);
	}

	@Override
	public void setRawValue(Object value) throws UnsupportedOperationException {
		// Setting null empties the list; the list itself stays in place.
		if (value == null) {
			clear();
			return;
		}
		else if (value.getClass().isArray()) {
			// Only Object arrays are accepted by this cast; a primitive array raises
			// ClassCastException.
			value = Arrays.asList((Object[])value);
		}
		else if (!(value instanceof Collection<?>)) {
			throw new UnsupportedOperationException("Complex collection value can only be set to an array or a collection: " + value.getClass());
		}
		// The list is cleared before adding, so the previous contents are replaced rather than
		// merged. Every element must be an IComplexValue, because the cast is unchecked.
		clear();
		addAll((Collection<? extends IComplexValue>)value);
	}

	/** INTERFACE PUBLIC INSTANCE METHODS */

	/**
	 * Returns the complex value type for this object
	 *
	 * @return a <code>ComplexObjectCollectionType</code> object describing
	 *         this complex value array.
	 */
	@Override
	public ComplexObjectCollectionType getType() { return fType; }

	/**
	 * Returns the <code>ComplexObjectType</code> of the elements in
	 * this array.
	 *
	 * @return a <code>ComplexObjectType</code> describing
	 *         the elements of this complex value array.
	 */
	@Override
	public ComplexObjectType getElementType() {
		return (fType == null) ? null : fType.getElementType();
	}

	@Override
	public Iterator<Entry> entryIterator() {
		return (fValues == null) ? Collections.emptyIterator() : fValues.iterator();
	}

	/**
	 * Returns if the given <code>PathSegment</code> is a valid index for
	 * this complex value list and the value at that index of the list is
	 * not null.
	 */
	@Override
	public boolean containsSegment(PathSegment childSegment) {
		// A null slot counts as not present, even though its index is in range.
		return childSegment != null && childSegment.segmentIndex() >= 0 &&
			   childSegment.segmentIndex() < size() && get(childSegment.segmentIndex()) != null;
	}

	@Override
	public PathTree<Object> toPathTree(Predicate<IFaceted> filter) {
		return new ComplexObjectPathResolver(filter).toPathTree(this);
	}

	/** PRIVATE INSTANCE METHODS */

	/**
	 * Ensures capacity for the value list before adding or setting the
	 * element at the given index. An index outside the range 0..size()
	 * is rejected; an index equal to size() appends a single 'null' element.
	 *
	 * @param index index of the element to add or set
	 */
	void ensureCapacity(int index) {
		// Negative indexes and indexes beyond size() both throw IndexOutOfBoundsException.
		if (index < 0) {
			outOfBounds(index, size());
		}
		if (index > size()) {
			outOfBounds(index, size());
		}
		if (index < size()) {
			return;
		}
		// just implicitly set elements to null by expanding capacity - we
		// technically should remove all facets from the elements from size()
		// to index-1 and then decrement values for the facet groups of the
		// following index elements
		values().add(null);
		setModified();
	}

	/**
	 * Asserts the validity of the segment and throws an IllegalArgumentException
	 * if the segment was not valid.
	 *
	 * @param fieldSegment path segment to test for validity
	 */
	void validateSegment(PathSegment fieldSegment) {
		if (fieldSegment == null || fieldSegment.segmentIndex() < 0) {
			throw new IllegalArgumentException(String.valueOf(fieldSegment));
		}
	}

	/**
	 * Adjusts indexes of all the entries from index to size().
	 *
	 * @param index to start list index segment adjust at
	 */
	void adjustIndexes(int index) {
		boolean modified = false;
		for (; index < size(); index++) {
			Entry entry = fValues.get(index);
			// Null slots have no entry to renumber. The mod count is bumped only if some segment
			// actually changed.
			if (entry != null && entry.getEntrySegment().segmentIndex() != index) {
				((ListEntry)entry).setEntrySegment(PathSegment.segmentFor(index));
				modified = true;
			}
		}
		if (modified) {
			setModified();
		}
	}

	@Override
	public String childName(IFaceted child) {
		// The element is matched by identity first, so each of two equal values gets its own index.
		List<Entry> list = values();
		for (int i = 0; i < list.size(); i++) {
			Entry e = list.get(i);
			if (e != null && e.getEntryValue() == child) {
				return PathSegment.segmentFor(i).toString();
			}
		}
		return PathSegment.segmentFor(indexOf(child)).toString();
	}

	@Override
	public String childKey(IFaceted child) {
		// On the first call the map is only created; the lookup is skipped because it would be
		// empty.
		if (fKeyMap == null) {
			fKeyMap = new IdentityHashMap<>();
		}
		else {
			String keyValue = fKeyMap.get(child);
			if (keyValue != null) {
				return keyValue;
			}
		}
		return this.keyHelper(child);
	}

	@Override
	public String getRealName() {
		return fName;
	}

	private String keyHelper(IFaceted child) {
		List<Entry> list = values();
		for (int i=0; i < list.size(); i++) {
			ListEntry e = (ListEntry)list.get(i);
			// Matches by identity, unlike indexOf, so of two equal values each gets its own key.
			if (e != null && e.getEntryValue() == child) {
				// Keys come from a counter that never goes back, so keys are never reused.
				// Children get "0", "1", "2" in the order their keys are first asked for, not by
				// their list position.
				String keyValue = String.valueOf(fKeyCounter++);
				fKeyMap.put((IComplexValue)child, keyValue);
				return keyValue;
			}
		}
		// Asking for the key of a value that is not an element of this list is an error.
		throw new IllegalArgumentException("child: " + child + " not contained within parent: " + this);

	}

	/**
	 * Builds a probe entry for contains/indexOf/lastIndexOf. Its segment is just size(), and
	 * ListEntry.equals ignores segments, so that does not matter. A null value gives a null probe,
	 * which matches the null slots in fValues.
	 */
	private ListEntry entryForComplex(IComplexValue complexValue) {
		return entryForComplex(this.values().size(), complexValue);
	}

	private ListEntry entryForComplex(int index, IComplexValue complexValue) {
		return entryForComplex(PathSegment.segmentFor(index), complexValue);
	}

	private ListEntry entryForComplex(PathSegment segment, IComplexValue complexValue) {
		// A null value yields a null slot rather than an entry.
		return (complexValue == null) ? null : new ListEntry(segment, complexValue);
	}

	private void removeEntry(Entry entry) {
		// The mod count is bumped only when something was actually removed.
		if (fValues != null) {
			for (int i = 0; i < fValues.size(); i++) {
				if (fValues.get(i) == entry) {
					remove(i);
					return;
				}
			}
		}
	}

	private void rangeCheck(int index) {
		int size = size();
		// A list whose fValues was never created rejects every index.
		if (fValues == null || index < 0 || index >= size) {
			outOfBounds(index, size());
		}
	}

	private void rangeCheckForAdd(int index) {
		int size = size();
		if (index < 0 || index > size) {
			// The message reports size+1, which is the number of valid insert positions.
			outOfBounds(index, size + 1);
		}
	}

	private void rangeCheckForAdd(int fromIndex, int toIndex) {
		rangeCheckForAdd(fromIndex);
		rangeCheckForAdd(toIndex);
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException(fromIndex + " > " + toIndex);
		}
	}

	private static void outOfBounds(int index, int size) throws IndexOutOfBoundsException {
		throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
	}

	private void setModified() {
		fModCount++;
	}

	private void removeFacetGroupStructureForElement(IComplexValue element) {
		if (element == null) {
			return;
		}
		FacetGroup group = element.getPath().facetGroup();
		if (group != null) {
			group.detachGroup();
			if (fKeyMap != null) {
				// A cached child key is dropped only when the element had a facet group. The map
				// goes back to null once it empties, so the next childKey() call creates it again.
				if (fKeyMap.remove(element) != null && fKeyMap.isEmpty()) {
					fKeyMap = null;
				}
			}
		}
		// The facet parent is always cleared, so a removed value can be added to another parent.
		element.setFacetParent(null);
	}

	private void addFacetGroupStructureForElement(IComplexValue element) {
		// NullComplexValue placeholders are never given this list as their facet parent.
		if (element == null || element instanceof NullComplexValue) {
			return;
		}
	    element.setFacetParent(this);
		FacetGroup group = element.getPath().facetGroup();
		// No group, or a group whose path is already named by this list, needs no re-attaching,
		// which keeps a group from being attached twice.
		if (group == null || group.getPath().pathOwnerNamingParent() == this) {
			return;
		}
		group().attachGroup(group);
	}

	private static ComplexValueList getTopListFromSubList(List<IComplexValue> list) {
		// Climbs through nested sublists until it reaches the owning ComplexValueList, whose
		// helpers hold the facet bookkeeping.
		while (!(list instanceof ComplexValueList)) {
			list = ((ComplexSubList)list).fMeta.list();
		}
		return (ComplexValueList)list;
	}

	/**
	 * This is the only place fValues is created; other readers treat a null fValues as an empty
	 * list.
	 */
	synchronized List<Entry> values() {
		if (fValues == null) {
			fValues = new ArrayList<>();
		}
		return fValues;
	}

	InternalListMeta getMeta(int startIndex) {
		// Binds iterators and sublists to this list; each iterator gets a fresh entry iterator
		// starting at startIndex.
		return new InternalListMeta(new ListIteratorSupplier(startIndex)) {
			@Override List<IComplexValue> list() { return ComplexValueList.this; }
			@Override List<Entry> entryList() { return fValues; }
			@Override void rangeCheck(int index) { ComplexValueList.this.rangeCheck(index); }
			@Override void rangeCheckForAdd(int index) { ComplexValueList.this.rangeCheckForAdd(index); }
			@Override void rangeCheckForAdd(int fromIndex, int toIndex) { ComplexValueList.this.rangeCheckForAdd(fromIndex, toIndex); }
			@Override void adjustIndexes(int fromIndex) { ComplexValueList.this.adjustIndexes(fromIndex); }
			// No range check is made here; callers check the bounds first. The loop removes
			// toIndex-fromIndex entries, starting at fromIndex.
			@Override void removeRange(int fromIndex, int toIndex) {
				int count = toIndex-fromIndex;
				ListIterator<Entry> iter = fValues.listIterator(fromIndex);
				while (--count >= 0) {
					Entry e = iter.next();
					removeFacetGroupStructureForElement((e == null) ? null : e.getEntryValue());
					iter.remove();
				}
				adjustIndexes(fromIndex);
			}
			@Override ListEntry entryForComplex(int index, IComplexValue faceted) { return ComplexValueList.this.entryForComplex(index, faceted); }
			@Override int modCount()  { return fModCount; }
			@Override void setModified()  { fModCount++; }
		};
	}

	abstract static class InternalListMeta {

		final Supplier<ListIterator<Entry>> fIteratorSupplier;

		InternalListMeta(Supplier<ListIterator<Entry>> iteratorSupplier) {
			fIteratorSupplier = iteratorSupplier;
		}

		abstract List<IComplexValue> list();
		abstract List<Entry> entryList();
		abstract void rangeCheck(int index);
		abstract void rangeCheckForAdd(int index);
		abstract void rangeCheckForAdd(int fromIndex, int toIndex);
		abstract void adjustIndexes(int fromIndex);
		abstract void removeRange(int fromIndex, int toIndex);
		abstract ListEntry entryForComplex(int index, IComplexValue faceted);
		abstract int modCount();
		abstract void setModified();

		/**
		 * Each call returns a new iterator from the supplier, positioned at the meta's start
		 * index.
		 */
		ListIterator<Entry> entryListIterator() { return fIteratorSupplier.get(); }
		/**
		 * For the top list the entry, list and local indexes are identical; ComplexSubList
		 * supplies offset versions.
		 */
		int entryListIndex(int index) { return index; }
		int listIndex(int index) { return index; }
		int thisIndex(int index) { return index; }
	}


	final class ListIteratorSupplier implements Supplier<ListIterator<Entry>> {

		final int fStartIndex;
		ListIteratorSupplier(int startIndex) {
			fStartIndex = startIndex;
		}

		@Override
		public ListIterator<Entry> get() {
			// The iterator starts at fStartIndex of the backing list, which is created if missing.
			return values().listIterator(fStartIndex);
		}
	}

	class ListEntry implements Entry {

		IComplexValue fValue;
		PathSegment fSegment;
		final NodePath fPath = new EntryPath();

		ListEntry(PathSegment segment, IComplexValue complexValue) {
			// Null slots in fValues are stored as null, never as an entry, so an entry always
			// wraps a value.
			if (segment == null || complexValue == null) {
				throw new NullPointerException();
			}
			fSegment = segment;
			setEntryComplexValue(complexValue);
		}

		@Override
		public IComplexValue getEntryValue() {
			return fValue;
		}

		@Override
		public PathSegment getEntrySegment() {
			return fSegment;
		}

		void setEntrySegment(PathSegment segment) {
			this.fSegment = segment;
		}

		void setEntryComplexValue(IComplexValue entryValue) {
			this.fValue = entryValue;
		}

		IComplexValueList list() {
			return ComplexValueList.this;
		}

		@Override
		public void setValue(Object value) {
			if (value == null) {
				// A null value removes the element. removeEntry finds this entry by identity, so
				// an earlier equal value is left in place.
				removeEntry(this);
			}
			else {
				fValue.setValue(value);
			}
		}

		@Override
		public void setRawValue(Object value) {
			if (value == null) {
				removeEntry(this);
			}
			else {
				fValue.setRawValue(value);
			}
		}

		@Override public Set<Class<?>> getIntrinsicFacetClasses() { return fValue.getIntrinsicFacetClasses(); }
		@Override public IFacet getIntrinsicFacet(Class<?> facetClass) { return fValue.getIntrinsicFacet(facetClass); }
		@Override public void setIntrinsicFacet(IFacet facet) { fValue.setIntrinsicFacet(facet); }
		@Override public ComplexObjectType getType() { return fValue.getType(); }
		@Override public Object getValue() { return fValue.getValue(); }
		@Override public Object getRawValue() { return fValue.getRawValue(); }
		@Override public IComplexValueList getFacetParent() { return ComplexValueList.this; }
		/**
		 * An entry's parent is always the enclosing list and cannot be reassigned.
		 */
		@Override public void setFacetParent(IFacetedParent parent) { throw new UnsupportedOperationException("setFacetParent called on list element"); }
		@Override public boolean isLeaf() { return fValue.isLeaf(); }
		@Override public boolean isRoot() { return false; }
		@Override public IFaceted getFacetRoot() { return ComplexValueList.this.getFacetRoot(); }
		@Override public NodePath getPath() { return fPath; }
		@Override public String getName() { return fSegment.segmentName(); }
		@Override public IFacet getFacet(Class<?> facetClass) { return fValue.getFacet(facetClass); }
		@Override public IFacet getFacet(boolean allowParentFacets, Class<?> facetClass) { return fValue.getFacet(allowParentFacets, facetClass); }
		@Override public void setFacet(IFacet facet) { fValue.setFacet(facet); }
		@Override public boolean removeFacet(IFacet facet) { return fValue.removeFacet(facet); }
		@Override public Collection<IFacet> getFacetsForClasses(boolean allowParentFacets, Class<?>[] facetClasses) { return fValue.getFacetsForClasses(allowParentFacets, facetClasses); }
		@Override public Collection<IFacet> getFacetsForClasses(boolean allowParentFacets, CharSequence[] facetClassNames) { return fValue.getFacetsForClasses(allowParentFacets, facetClassNames); }
		@Override public Collection<IFacet> removeFacetsForClasses(boolean returnRemovedFacets, Class<?>[] facetClasses) { return fValue.removeFacetsForClasses(returnRemovedFacets, facetClasses); }
		@Override public Collection<IFacet> removeFacetsForClasses(boolean returnRemovedFacets, CharSequence[] facetClassNames) { return fValue.removeFacetsForClasses(returnRemovedFacets, facetClassNames); }
		@Override public Collection<IFacet> retainOnlyFacetsForClasses(boolean returnRemovedFacets, Class<?>[] facetClasses) { return fValue.retainOnlyFacetsForClasses(returnRemovedFacets, facetClasses); }
		@Override public Collection<IFacet> retainOnlyFacetsForClasses(boolean returnRemovedFacets, CharSequence[] facetClassNames) { return fValue.retainOnlyFacetsForClasses(returnRemovedFacets, facetClassNames); }
		/**
		 * Entry hashing and equality use only the wrapped value, never the segment. Two entries at
		 * different indexes holding equal values are therefore equal, which is what lets lookups
		 * use a throwaway entry.
		 */
		@Override public int hashCode() { return fValue.hashCode(); }
        @Override
		public boolean equals(Object obj) {
			if (obj == this) {
		        return true;
			}
			if (!(obj instanceof Entry)) {
				return false;
			}
			return fValue.equals(((Entry)obj).getEntryValue());
		}
		@Override public String toString() { return fSegment.segmentName(); }

		@Override public IComplexValue getValue(CharSequence childPath) { return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getValue(childPath) : null; }
		@Override public IComplexValue getValue(Iterable<? extends PathSegment> childPath) { return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getValue(childPath) : null; }
		@Override public IComplexValue getValue(PathSegment childSegment) { return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getValue(childSegment) : null; }
		@Override public Object getRawValue(CharSequence childPath) { return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getRawValue(childPath) : null; }
		@Override public Object getRawValue(Iterable<? extends PathSegment> childPath) { return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getRawValue(childPath) : null; }
		@Override public Object getRawValue(PathSegment childSegment) { return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getRawValue(childSegment) : null; }

		@Override public void setValue(CharSequence childPath, Object value) { if (fValue instanceof IComplexValueParent) { ((IComplexValueParent)fValue).setValue(childPath, value); } }
		@Override public void setValue(Iterable<? extends PathSegment> childPath, Object value) { if (fValue instanceof IComplexValueParent) { ((IComplexValueParent)fValue).setValue(childPath, value); } }
		@Override public void setValue(PathSegment childSegment, Object value) { if (fValue instanceof IComplexValueParent) { ((IComplexValueParent)fValue).setValue(childSegment, value); } }
		@Override public void setRawValue(CharSequence childPath, Object value) { if (fValue instanceof IComplexValueParent) { ((IComplexValueParent)fValue).setRawValue(childPath, value); } }
		@Override public void setRawValue(Iterable<? extends PathSegment> childPath, Object value) { if (fValue instanceof IComplexValueParent) { ((IComplexValueParent)fValue).setRawValue(childPath, value); } }
		@Override public void setRawValue(PathSegment childSegment, Object value) { if (fValue instanceof IComplexValueParent) { ((IComplexValueParent)fValue).setRawValue(childSegment, value); } }
		@Override public ComplexObjectType getComplexValueType(CharSequence childPath) { return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getComplexValueType(childPath) : null; }
		@Override public ComplexObjectType getComplexValueType(PathSegment childSegment) { return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getComplexValueType(childSegment) : null; }
		@Override public ComplexObjectType getComplexValueType(Iterable<? extends PathSegment> childPath) { return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getComplexValueType(childPath) : null; }

		@Override
		public IComplexValue getFacetedChild(CharSequence relativeChildPath) throws InvalidPathException {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetedChild(relativeChildPath) : null;
		}

		@Override
		public IComplexValue getFacetedChild(Iterable<? extends PathSegment> relativeChildPath) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetedChild(relativeChildPath) : null;
		}

		@Override
		public IComplexValue getFacetedChild(PathSegment childSegment) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetedChild(childSegment) : null;
		}

		@Override
		public NodePath getChildPath(CharSequence relativeChildPath) throws InvalidPathException {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getChildPath(relativeChildPath) : null;
		}

		@Override
		public NodePath getChildPath(PathSegment childSegment) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getChildPath(childSegment) : null;
		}

		@Override
		public NodePath getChildPath(Iterable<? extends PathSegment> relativeChildPath) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getChildPath(relativeChildPath) : null;
		}

		@Override
		public Collection<? extends IComplexValue> getFacetedChildren() {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetedChildren() : null;
		}

		@Override
		public Map<String, ? extends IComplexValue> getFacetedChildrenMap() {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetedChildrenMap() : null;
		}

		@Override
		public Collection<? extends IComplexValue> getFacetedChildren(CharSequence relativeChildPath) throws InvalidPathException {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetedChildren(relativeChildPath) : null;
		}

		@Override
		public Collection<? extends IComplexValue> getFacetedChildren(Iterable<? extends PathSegment> relativeChildPath) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetedChildren(relativeChildPath) : null;
		}

		@Override
		public Collection<? extends IComplexValue> getFacetedChildren(PathSegment childSegment) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetedChildren(childSegment) : null;
		}

		@Override
		public boolean isLeaf(CharSequence relativeChildPath) throws InvalidPathException {
			return !(fValue instanceof IComplexValueParent) || ((IComplexValueParent)fValue).isLeaf(relativeChildPath);
		}

		@Override
		public boolean isLeaf(Iterable<? extends PathSegment> relativeChildPath) {
			return !(fValue instanceof IComplexValueParent) || ((IComplexValueParent)fValue).isLeaf(relativeChildPath);
		}

		@Override
		public boolean isLeaf(PathSegment childSegment) {
			return !(fValue instanceof IComplexValueParent) || ((IComplexValueParent)fValue).isLeaf(childSegment);
		}

		@Override		public void addChild(IFaceted child) { if (fValue instanceof IComplexValueParent) ((IComplexValueParent)fValue).addChild(child); }
		@Override		public void addChild(CharSequence relativePath, IFaceted child) throws InvalidPathException { if (fValue instanceof IComplexValueParent) ((IComplexValueParent)fValue).addChild(relativePath, child); }
		@Override		public void addChild(Iterable<? extends PathSegment> relativePath, IFaceted child) { if (fValue instanceof IComplexValueParent) ((IComplexValueParent)fValue).addChild(relativePath, child); }
		@Override		public void addChild(PathSegment childSegment, IFaceted child) { if (fValue instanceof IComplexValueParent) ((IComplexValueParent)fValue).addChild(childSegment, child); }
		@Override		public boolean removeChild(IFaceted child) { return (fValue instanceof IComplexValueParent) && ((IComplexValueParent)fValue).removeChild(child); }
		@Override		public boolean removeChild(CharSequence relativePath, IFaceted child) throws InvalidPathException { return (fValue instanceof IComplexValueParent) && ((IComplexValueParent)fValue).removeChild(relativePath, child); }
		@Override		public boolean removeChild(Iterable<? extends PathSegment> relativePath, IFaceted child) { return (fValue instanceof IComplexValueParent) && ((IComplexValueParent)fValue).removeChild(relativePath, child); }
		@Override		public boolean removeChild(PathSegment childSegment, IFaceted child) { return (fValue instanceof IComplexValueParent) && ((IComplexValueParent)fValue).removeChild(childSegment, child); }

		@Override
		public Map<IPath,Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(PathSegment childSegment, boolean returnRemovedFacets, Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).retainOnlyFacetsIncludingChildrenForClasses(childSegment, returnRemovedFacets, facetClasses) : (returnRemovedFacets ? Collections.emptyMap() : null);
		}

		@Override
		public Map<IPath,Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(Iterable<? extends PathSegment> relativePath, boolean returnRemovedFacets, Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).retainOnlyFacetsIncludingChildrenForClasses(relativePath, returnRemovedFacets, facetClasses) : (returnRemovedFacets ? Collections.emptyMap() : null);
		}

		@Override
		public Map<IPath,Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(CharSequence relativePath, boolean returnRemovedFacets, Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).retainOnlyFacetsIncludingChildrenForClasses(relativePath, returnRemovedFacets, facetClasses) : (returnRemovedFacets ? Collections.emptyMap() : null);
		}

		@Override
		public Map<IPath,Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(boolean returnRemovedFacets, Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).retainOnlyFacetsIncludingChildrenForClasses(returnRemovedFacets, facetClasses) : (returnRemovedFacets ? Collections.emptyMap() : null);
		}

		@Override public Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenForClasses(PathSegment childSegment, boolean returnRemovedFacets, Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).removeFacetsIncludingChildrenForClasses(childSegment, returnRemovedFacets, facetClasses) : (returnRemovedFacets ? Collections.emptyMap() : null);
		}

		@Override public Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenForClasses(Iterable<? extends PathSegment> relativePath, boolean returnRemovedFacets, Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).removeFacetsIncludingChildrenForClasses(relativePath, returnRemovedFacets, facetClasses) : (returnRemovedFacets ? Collections.emptyMap() : null);
		}

		@Override public Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenForClasses(CharSequence relativePath, boolean returnRemovedFacets, Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).removeFacetsIncludingChildrenForClasses(relativePath, returnRemovedFacets, facetClasses) : (returnRemovedFacets ? Collections.emptyMap() : null);
		}

		@Override public Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenForClasses(boolean returnRemovedFacets, Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).removeFacetsIncludingChildrenForClasses(returnRemovedFacets, facetClasses) : (returnRemovedFacets ? Collections.emptyMap() : null);
		}

		@Override
		public Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses(Iterable<? extends PathSegment> relativePath, Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetsIncludingChildrenForClasses(relativePath, facetClasses) : Collections.emptyMap();
		}

		@Override
		public Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses(CharSequence relativePath, Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetsIncludingChildrenForClasses(relativePath, facetClasses) : Collections.emptyMap();
		}

		@Override
		public Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses(PathSegment childSegment, Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetsIncludingChildrenForClasses(childSegment, facetClasses) : Collections.emptyMap();
		}

		@Override
		public Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses(Class<?>[] facetClasses) {
			return (fValue instanceof IComplexValueParent) ? ((IComplexValueParent)fValue).getFacetsIncludingChildrenForClasses(facetClasses) : Collections.emptyMap();
		}

		class EntryPath extends NodePath {

			@Override public IFaceted facetedObject() { return ListEntry.this; }
			@Override public IPathed pathOwner() { return ListEntry.this; }
			@Override public IPathed pathOwnerParent() { return ComplexValueList.this; }
			@Override public IPathed pathOwnerNamingParent() { return ComplexValueList.this; }
			@Override public NodePath pathFor(IFaceted faceted) {
				// The wrapped value itself maps to this entry's path; deeper objects are resolved
				// by the value's own path.
				return (faceted == null) ? null : ((faceted == ListEntry.this.fValue) ? this : ListEntry.this.fValue.getPath().pathFor(faceted));
			}

			/**
			 * The wrapped value must implement FacetGroupOwner, or this cast throws.
			 */
			@Override public FacetGroup facetGroup() { return ((FacetGroupOwner)ListEntry.this.fValue).getFacetGroup(); }
			@Override public PathSegment rootSegment() { return ComplexValueList.this.getPath().rootSegment(); }
			@Override public PathSegment.SegmentKind segmentKind() { return PathSegment.SegmentKind.INDEX; }
			@Override public String segmentName() { return ListEntry.this.fSegment.segmentName(); }
			@Override public IFacetedParent facetedParent() { return ComplexValueList.this; }
			@Override public NodePath parentPath() { return ComplexValueList.this.getPath(); }
			@Override public PathSegment leafSegment() { return ListEntry.this.fSegment; }
		}
	}

	static class ComplexSubList extends AbstractCollection<IComplexValue> implements List<IComplexValue> {

		final InternalListMeta fMeta;
		final int fEntryOffset;
		final int fOffset;
		int fSize;
		transient int fModCount;

		ComplexSubList(InternalListMeta meta, int fromIndex, int toIndex) {
			fMeta = meta;
			fOffset = fromIndex;
			fSize = toIndex-fromIndex;
			// fOffset is relative to the parent list; fEntryOffset is the absolute position in
			// fValues. Example: outer = list.subList(2,8) has both set to 2. inner =
			// outer.subList(1,3) has fOffset 1 and fEntryOffset 2+1 = 3.
			fEntryOffset = meta.entryListIndex(fromIndex);
			fModCount = meta.modCount();
		}

		@Override public boolean contains(Object o) { return indexOf(o) > -1; }

		@Override
		public int indexOf(Object o) {
			checkForComodification();
			List<Entry> list = fMeta.entryList();
			if (o == null) {
				for (int i= fEntryOffset, end= fEntryOffset+fSize; i < end; i++) {
					if (list.get(i) == null) {
						return i - fEntryOffset;
					}
				}
			} else {
				// The value is wrapped only to reuse entry creation; the comparison is on the
				// unwrapped values, using equals.
				ComplexValueList topList = getTopListFromSubList(fMeta.list());
				o = topList.entryForComplex((IComplexValue)o);
				for (int i= fEntryOffset, end= fEntryOffset+fSize; i < end; i++) {
					Entry e = list.get(i);
					// The returned index is relative to this sublist.
					if (e != null && ((ListEntry)o).getEntryValue().equals(e.getEntryValue())) {
						return i - fEntryOffset;
					}
				}
			}
			return -1;
		}

		@Override
		public int lastIndexOf(Object o) {
			checkForComodification();
			List<Entry> list = fMeta.entryList();
			if (o == null) {
				for (int i= fEntryOffset+fSize; --i >= fEntryOffset;) {
					if (list.get(i) == null) {
						return i - fEntryOffset;
					}
				}
			} else {
				ComplexValueList topList = getTopListFromSubList(fMeta.list());
				o = topList.entryForComplex((IComplexValue)o);
				for (int i= fEntryOffset+fSize; --i >= fEntryOffset;) {
					Entry e = list.get(i);
					if (e != null && ((ListEntry)o).getEntryValue().equals(e.getEntryValue())) {
						return i - fEntryOffset;
					}
				}
			}
			return -1;
		}

		@Override
		public IComplexValue get(int index) {
			rangeCheck(index);
			checkForComodification();
			// Changes go through the parent list, which may be another sublist, so every level
			// updates its own size and count.
			return fMeta.list().get(listIndex(index));
		}

		@Override
		public IComplexValue set(int index, IComplexValue element) {
			rangeCheck(index);
			checkForComodification();
			IComplexValue result = fMeta.list().set(listIndex(index), element);
			fModCount = fMeta.modCount();
			return result;
		}

		@Override
		public int size() {
			checkForComodification();
			return fSize;
		}

		@Override
		public boolean add(IComplexValue element) {
			add(fSize, element);
			return true;
		}

		@Override
		public void add(int index, IComplexValue element) {
			rangeCheckForAdd(index);
			checkForComodification();
			fMeta.list().add(listIndex(index), element);
			fModCount = fMeta.modCount();
			// The parent has already inserted the element, so only this view's size changes here.
			fSize++;
		}

		@Override
		public boolean addAll(Collection<? extends IComplexValue> c) {
			return addAll(fSize, c);
		}

		@Override
		public boolean addAll(int index, Collection<? extends IComplexValue> c) {
			rangeCheckForAdd(index);
			checkForComodification();
			if (!fMeta.list().addAll(listIndex(index), c)) {
				return false;
			}
			fModCount = fMeta.modCount();
			fSize += c.size();
			return true;
		}

		@Override
		public boolean remove(Object o) {
			int index = indexOf(o);
			if (index < 0) {
				return false;
			}
			remove(index);
			return true;
		}

		@Override
		public IComplexValue remove(int index) {
			rangeCheck(index);
			checkForComodification();
			IComplexValue result = fMeta.list().remove(listIndex(index));
			fModCount = fMeta.modCount();
			fSize--;
			return result;
		}

		@Override
		public boolean removeAll(Collection<?> c) {
			int initialSize = size();
			c.forEach(e -> {
				// Every occurrence of each element is removed, not just the first.
				while (contains(e)) {
					remove(indexOf(e));
				}
			});
			return size() < initialSize;
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			if (c == null) {
				throw new NullPointerException();
			}
			return removeIf(p -> !c.contains(p));
		}

		@Override
		public boolean removeIf(Predicate<? super IComplexValue> filter) {
			checkForComodification();
			int firstRemoved = -1;
			ListIterator<Entry> iter = fMeta.entryList().listIterator(fEntryOffset);
			int count = fSize;
			while (--count >= 0) {
				Entry l = iter.next();
				IComplexValue v = (l == null) ? null : l.getEntryValue();
				if (filter.test(v)) {
					ComplexValueList topList = getTopListFromSubList(fMeta.list());
					topList.removeFacetGroupStructureForElement(v);
					iter.remove();
					fSize--;
					if (firstRemoved < 0) {
						// iter walks the shared entry list, so previousIndex() is absolute;
						// subtracting fEntryOffset makes it relative to this sublist. Example:
						// with fEntryOffset 2, removing absolute index 5 gives 4 - 2 + 1 = 3.
						firstRemoved = iter.previousIndex() - fEntryOffset + 1;
					}
				}
			}
			if (firstRemoved < 0) {
				return false;
			}
			adjustIndexes(firstRemoved);
			return true;
		}

		@Override
		public void clear() {
			// The range is given in sublist coordinates and translated to parent indexes by
			// removeRange.
			removeRange(0, fSize);
		}

		@Override
		public Iterator<IComplexValue> iterator() {
			checkForComodification();
			return new ComplexSubListIterator(getMeta(0));
		}

		@Override
		public ListIterator<IComplexValue> listIterator() {
			checkForComodification();
			return new ComplexSubListIterator(getMeta(0));
		}

		@Override
		public ListIterator<IComplexValue> listIterator(int index) {
			checkForComodification();
			rangeCheckForAdd(index);
			return new ComplexSubListIterator(getMeta(index), index);
		}

		@Override
		public List<IComplexValue> subList(int fromIndex, int toIndex) {
			checkForComodification();
			rangeCheckForAdd(fromIndex, toIndex);
			return new ComplexSubList(getMeta(fromIndex), fromIndex, toIndex);
		}

		/**
		 * Example: with fEntryOffset 3, index 0 of this sublist is fValues position 3.
		 */
		int entryListIndex(int index) { return fEntryOffset + index; }
		int listIndex(int index) { return fOffset + index; }
		int thisIndex(int index) { return index - fEntryOffset; }

		void rangeCheck(int index) {
			int size = size();
			if (index < 0 || index >= size) {
				ComplexValueList.outOfBounds(index, size);
			}
		}

		void rangeCheckForAdd(int index) {
			int size = size();
			if (index < 0 || index > size) {
				ComplexValueList.outOfBounds(index, size + 1);
			}
		}

		void rangeCheckForAdd(int fromIndex, int toIndex) {
			rangeCheckForAdd(fromIndex);
			rangeCheckForAdd(toIndex);
			if (fromIndex > toIndex) {
				throw new IllegalArgumentException(fromIndex + " > " + toIndex);
			}
		}

		void adjustIndexes(int fromIndex) {
			fMeta.adjustIndexes(listIndex(fromIndex));
			fModCount = fMeta.modCount();
		}

		void removeRange(int fromIndex, int toIndex) {
			checkForComodification();
			fMeta.removeRange(listIndex(fromIndex), listIndex(toIndex));
			fModCount = fMeta.modCount();
			fSize -= (toIndex - fromIndex);
		}

		void checkForComodification() {
			// fModCount is taken from the parent meta at construction and after each change made
			// through this sublist. Any structural change made some other way makes later calls
			// throw.
			if (fModCount != fMeta.modCount()) {
				throw new ConcurrentModificationException();
			}
		}

		InternalListMeta getMeta(int startIndex) {
			// Iterators made here start at the absolute entry position of startIndex within
			// fValues.
			return new InternalListMeta(new SubListIteratorSupplier(entryListIndex(startIndex))) {
				@Override List<IComplexValue> list() { return ComplexSubList.this; }
				@Override List<Entry> entryList() { return fMeta.entryList(); }
				@Override void rangeCheck(int index) { ComplexSubList.this.rangeCheck(index); }
				@Override void rangeCheckForAdd(int index) { ComplexSubList.this.rangeCheckForAdd(index); }
				@Override void rangeCheckForAdd(int fromIndex, int toIndex) { ComplexSubList.this.rangeCheckForAdd(fromIndex, toIndex); }
				@Override void adjustIndexes(int fromIndex) { ComplexSubList.this.adjustIndexes(fromIndex); }
				@Override void removeRange(int fromIndex, int toIndex) { ComplexSubList.this.removeRange(fromIndex, toIndex); }
				// The index is shifted into parent coordinates, so the entry's segment reflects
				// its position in the parent.
				@Override ListEntry entryForComplex(int index, IComplexValue faceted) { return fMeta.entryForComplex(listIndex(index), faceted); }
				@Override int modCount()  { return fModCount; }
				// The sublist's own count is refreshed after bumping the parent's, so its own
				// changes do not trip checkForComodification.
				@Override void setModified() { fMeta.setModified(); ComplexSubList.this.fModCount = fMeta.modCount(); }
				@Override int entryListIndex(int index) { return ComplexSubList.this.entryListIndex(index); }
				@Override int listIndex(int index) { return ComplexSubList.this.listIndex(index); }
				@Override int thisIndex(int index) { return ComplexSubList.this.thisIndex(index); }
			};
		}

		final class SubListIteratorSupplier implements Supplier<ListIterator<Entry>> {
			final int fStartIndex;
			SubListIteratorSupplier(int startIndex) {
				fStartIndex = startIndex;
			}
			@Override
			public ListIterator<Entry> get() {
				// fStartIndex is already an absolute position in the shared entry list.
				return fMeta.entryList().listIterator(fStartIndex);
			}
		}

		class ComplexSubListIterator extends ComplexListIterator {

			ComplexSubListIterator(InternalListMeta meta) {
				super(meta);
			}
			ComplexSubListIterator(InternalListMeta meta, int startIndex) {
				super(meta, startIndex);
			}

			@Override
			public boolean hasNext() {
				// fIter runs over the whole shared entry list, so the end of this sublist is
				// enforced here through fSize.
				return nextIndex() < fSize;
			}

			@Override
			public boolean hasPrevious() {
				return previousIndex() >= 0;
			}

			@Override
			public IComplexValue next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return super.next();
			}

			@Override
			public IComplexValue previous() {
				if (!hasPrevious()) {
					throw new NoSuchElementException();
				}
				return super.previous();
			}

			@Override
			public void remove() {
				super.remove();
				fSize--;
			}

			@Override
			public void add(IComplexValue f) {
				super.add(f);
				fSize++;
			}
		}
	}

	static class ComplexIterator implements Iterator<IComplexValue> {

		final ListIterator<Entry> fIter;
		final InternalListMeta fMeta;
		int fCursor;
		/**
		 * -1 means next()/previous() has not been called yet; -2 means an add() or remove() has
		 * happened since the last next()/previous(). Both values block remove() and set().
		 */
		int fLastReturned;

		ComplexIterator(InternalListMeta meta) {
			fMeta = meta;
			fIter = meta.entryListIterator();
			fLastReturned = -1;
		}

		@Override
		public boolean hasNext() {
			return fIter.hasNext();
		}

		@Override
		public IComplexValue next() {
			Entry entry = fIter.next();
			// fCursor counts positions separately from fIter so that it can be handed to meta
			// methods that take list indexes.
			fLastReturned = fCursor++;
			return (entry == null) ? null : entry.getEntryValue();
		}

		@Override
		public void remove() {
			if (fLastReturned == -2) {
				throw new IllegalStateException("Can't use iterator remove() before calling iterator next() after another add or remove");
			}
			if (fLastReturned < 0) {
				throw new IllegalStateException("Can't use iterator remove() before calling iterator next()");
			}
			ComplexValueList topList = getTopListFromSubList(fMeta.list());
			// The entry is read before fIter.remove() so that its value's facet group can still be
			// detached.
			Entry e = fMeta.entryList().get(fMeta.entryListIndex(fLastReturned));
			topList.removeFacetGroupStructureForElement((e == null) ? null : e.getEntryValue());
			fIter.remove();
			fMeta.adjustIndexes(fLastReturned);
			// After next() the removed element lies before the cursor, so the cursor steps back;
			// after previous() it lies at the cursor, so the cursor stays. Example: next() returns
			// index 4 and fCursor becomes 5; remove() then sets fCursor to 4.
			if (fLastReturned < fCursor) {
				fCursor--;
			}
			fLastReturned = -2;
		}
	}

	static class ComplexListIterator extends ComplexIterator implements ListIterator<IComplexValue> {

		ComplexListIterator(InternalListMeta meta) {
			super(meta);
		}
		ComplexListIterator(InternalListMeta meta, int startIndex) {
			super(meta);
			// The meta's iterator supplier already starts at startIndex, so the cursor is set to
			// match it.
			fCursor = startIndex;
		}

		@Override
		public boolean hasPrevious() {
			return fIter.hasPrevious();
		}

		@Override
		public IComplexValue previous() {
			Entry entry = fIter.previous();
			// Walking backwards, the returned element's index equals the new cursor value.
			fLastReturned = --fCursor;
			return (entry == null) ? null : entry.getEntryValue();
		}

		@Override
		public int nextIndex() {
			// Converts the iterator's position in the entry list into an index in this list; the
			// top list maps it unchanged, and a sublist subtracts fEntryOffset.
			return fMeta.thisIndex(fIter.nextIndex());
		}

		@Override
		public int previousIndex() {
			return fMeta.thisIndex(fIter.previousIndex());
		}

		@Override
		public void set(IComplexValue f) {
			if (f != null && f.getFacetParent() != null) {
				throw new IllegalStateException("Can't add element with existing parent to a ComplexValueList");
			}
			if (fLastReturned == -2) {
				throw new IllegalStateException("Can't use iterator set() before calling list iterator next() or previous() after another add or remove");
			}
			if (fLastReturned < 0) {
				throw new IllegalStateException("Can't use iterator set() before calling list iterator next() or previous()");
			}
			ComplexValueList topList = getTopListFromSubList(fMeta.list());
			Entry e = fMeta.entryList().get(fMeta.entryListIndex(fLastReturned));
			topList.removeFacetGroupStructureForElement((e == null) ? null : e.getEntryValue());
			// The replacement entry reuses fLastReturned as its segment index, so no renumbering
			// is needed. The old value's facet group is detached first.
			fIter.set(fMeta.entryForComplex(fLastReturned, f));
			topList.addFacetGroupStructureForElement(f);
			fMeta.setModified();
		}

		@Override
		public void add(IComplexValue f) {
			if (f != null && f.getFacetParent() != null) {
				throw new IllegalStateException("Can't add element with existing parent to a ComplexValueList");
			}
			ComplexValueList topList = getTopListFromSubList(fMeta.list());
			// The new entry takes the cursor's index, and fIter inserts it before the cursor. The
			// cursor then moves past it, and every later entry is renumbered from there.
			fIter.add(fMeta.entryForComplex(fCursor, f));
			topList.addFacetGroupStructureForElement(f);
			fMeta.adjustIndexes(++fCursor);
			fLastReturned = -2;
		}
	}

	/** INSTANCE VARIABLES */

	// The type for this complex value array
	private final ComplexObjectCollectionType fType;

	// Store the array of values
	private List<Entry> fValues;

	// Keep track of structural modifications
	private transient int fModCount;

	// Cache of child to key String for childKey(); the map is created on
	// the first call and the counter only advances when a new key is needed.
	private transient int fKeyCounter;
	private Map<IComplexValue,String> fKeyMap;
}
