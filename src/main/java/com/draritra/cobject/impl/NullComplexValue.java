/*
 * Stands in for an absent complex value: every read returns null (the name is the string "null"),
 * and every setter, plus setIntrinsicFacet and setFacetParent, throws
 * UnsupportedOperationException. The only state is an optional type reported by getType, so
 * callers can still ask what kind of value is missing. Collection-returning methods give null
 * rather than empty collections, so callers iterating the result must check for null first.
 */
package com.draritra.cobject.impl;

import com.glide.path.IPath;
import com.glide.path.PathSegment;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexValue;
import com.draritra.cobject.IFacetedParent;
import com.draritra.cobject.facet.IFacet;

import java.util.Collection;
import java.util.Map;

public class NullComplexValue implements IComplexAnyValue {

    /**
     * Shared instance built with the no-argument constructor, so its getType returns null; use the
     * type-taking constructor when the missing value's type matters.
     */
    public static final NullComplexValue INSTANCE = new NullComplexValue();

    /** The type returned by getType(); null when none was provided. */
    private ComplexObjectType fType;

    /**
     * Protected so subclasses can build typeless instances; fType stays null.
     */
    protected NullComplexValue() {}

    public NullComplexValue(ComplexObjectType type) {
        fType = type;
    }

    /**
     * All mutation paths throw, so a single instance, including INSTANCE, can be shared without
     * any caller changing it.
     */
    @Override
    public void setValue(Iterable<? extends PathSegment> fieldPath, Object value) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setValue(PathSegment fieldSegment, Object value) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRawValue(Iterable<? extends PathSegment> fieldPath, Object value) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRawValue(PathSegment fieldSegment, Object value) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setValue(Object value) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRawValue(Object value) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setIntrinsicFacet(IFacet facet) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ComplexObjectType getType() {
        return fType;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public Object getRawValue() {
        return null;
    }

    /**
     * Returns the literal text "null", not a null reference, so code that prints or keys by name
     * gets a readable value.
     */
    @Override
    public String getName() {
        return "null";
    }

    @Override
    public IComplexValue getFacetedChild(PathSegment childSegment) {
        return null;
    }

    /**
     * Null, not an empty collection: a for-each over this result throws NullPointerException.
     */
    @Override
    public Collection<? extends IComplexValue> getFacetedChildren() {
        return null;
    }

    @Override
    public Map<String, ? extends IComplexValue> getFacetedChildrenMap() {
        return null;
    }

    @Override
    public IComplexValue getValue(Iterable<? extends PathSegment> childPath) {
        return null;
    }

    @Override
    public IComplexValue getValue(PathSegment childSegment) {
        return null;
    }

    @Override
    public Object getRawValue(Iterable<? extends PathSegment> childPath) {
        return null;
    }

    @Override
    public Object getRawValue(PathSegment childSegment) {
        return null;
    }

    @Override
    public Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(Class<?> ... facetClasses) {
        return null;
    }

    @Override
    public Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(PathSegment childSegment, Class<?> ... facetClasses) {
        return null;
    }

    @Override
    public IFacetedParent getFacetParent() {
        return null;
    }

    /**
     * Throws, so a null value cannot be linked to a parent; getFacetParent accordingly always
     * returns null.
     */
    @Override
    public void setFacetParent(IFacetedParent parent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NodePath getPath() {
        return null;
    }

    @Override
    public IFacet getFacet(boolean allowParentFacets, Class<?> facetClass) {
        return null;
    }

    @Override
    public Collection<IFacet> getFacetsForClasses(boolean allowParentFacets, Class<?> ... facetClasses) {
        return null;
    }
}
