package com.draritra.cobject.impl;

import com.glide.path.InvalidPathException;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexValue;
import com.draritra.cobject.IFaceted;
import com.draritra.cobject.IFacetedParent;

import java.util.Collection;
import java.util.Map;

/**
 * An {@link IComplexValue} that has child values, which can be read
 * and written by path.
 */
public interface IComplexValueParent extends IComplexValue, IFacetedParent {

    @Override
    default IComplexValue getFacetedChild(CharSequence relativeChildPath) throws InvalidPathException {
        return getFacetedChild(Path.segmentIterableFor(relativeChildPath));
    }

    @Override
    default IComplexValue getFacetedChild(Iterable<? extends PathSegment> relativeChildPath) {
        // The multi-segment walk is delegated to the shared helper. The cast requires every child
        // reachable under this parent to be an IComplexValue.
        return (IComplexValue)IFacetedParent.facetedChild(this, relativeChildPath, null);
    }

    @Override
    IComplexValue getFacetedChild(PathSegment childSegment);

    @Override
    Collection<? extends IComplexValue> getFacetedChildren();

    @Override
    Map<String, ? extends IComplexValue> getFacetedChildrenMap();

    @Override
    default Collection<? extends IComplexValue> getFacetedChildren(CharSequence relativeChildPath)
         throws InvalidPathException {
        return getFacetedChildren(Path.segmentIterableFor(relativeChildPath));
    }

    @Override
    default Collection<? extends IComplexValue> getFacetedChildren(Iterable<? extends PathSegment> relativeChildPath) {
        IComplexValue child = getFacetedChild(relativeChildPath);
        // Returns null, not an empty collection, both when nothing exists at the path and when the
        // target is a leaf value without children.
        return !(child instanceof IComplexValueParent) ? null : ((IComplexValueParent)child).getFacetedChildren();
    }

    @Override
    default Collection<? extends IComplexValue> getFacetedChildren(PathSegment childSegment) {
        IComplexValue child = getFacetedChild(childSegment);
        // Same null rule for a single segment: a missing or childless target gives null.
        return !(child instanceof IComplexValueParent) ? null : ((IComplexValueParent)child).getFacetedChildren();
    }


    // --- value getters

    /**
     * Returns the value found beneath this object at {@code childPath}.
     *
     * @param childPath a dot-separated path {@code CharSequence}
     *
     * @return the value found at {@code childPath}
     */
    default IComplexValue getValue(CharSequence childPath) {
        // Parses the dot-separated path and defers to the iterable getValue.
        return getValue(Path.segmentIterableFor(childPath));
    }

    /**
     * Returns the value found beneath this object by traversing
     * {@code childPath}.
     *
     * @param childPath an iterable of {@code PathSegment}s or {@code null}
     *
     * @return the value found at {@code childPath}
     */
    IComplexValue getValue(Iterable<? extends PathSegment> childPath);

    /**
     * Returns the value of the child of this object having {@code getName()}
     * equal to {@code childSegment.segmentName()}.
     *
     * @param childSegment a single-segment {@code PathSegment}
     *
     * @return the value of the child having {@code getName()} equal to
     *    {@code childSegment.segmentName()}
     */
    IComplexValue getValue(PathSegment childSegment);

    /**
     * Convenience method for returning the {@code RawValue} of {@code childPath}.
     *
     * @param childPath a dot-separated path {@code CharSequence}
     *
     * @return {@code getRawValue(Path.segmentIterableFor(childPath))}
     *
     */
    default Object getRawValue(CharSequence childPath) {
        // Parses the dot-separated path and defers to the iterable getRawValue.
        return getRawValue(Path.segmentIterableFor(childPath));
    }

    /**
     * Convenience method for returning the {@code RawValue} of {@code childPath}.
     *
     * @param childPath an iterable of {@code PathSegment}s or {@code null}
     *
     * @return the raw value found at {@code childPath}
     *
     */
    Object getRawValue(Iterable<? extends PathSegment> childPath);

    /**
     * Convenience method for returning the {@code RawValue} of {@code childPath}.
     *
     * @param childPath a single-segment {@code PathSegment}
     *
     * @return the raw value found at {@code childPath}
     *
     */
    Object getRawValue(PathSegment childPath);

    /**
     * Returns the type of this parent's child at {@code childPath}.
     *
     * @return the type of the child, or {@code null}
     */
    default ComplexObjectType getComplexValueType(CharSequence childPath) {
        return getComplexValueType(Path.segmentIterableFor(childPath));
    }

    /**
     * Returns the type of this parent's child at {@code childPath}.
     *
     * @return the type of the child, or {@code null}
     */
    default ComplexObjectType getComplexValueType(Iterable<? extends PathSegment> childPath) {
        // The type comes from whatever child lookup returns, and that lookup may be null when
        // nothing exists at the path.
        return IFaceted.getTypeForFaceted(getFacetedChild(childPath));
    }

    /**
     * Returns the type of this parent's child at {@code childSegment}.
     *
     * @return the type of the child, or {@code null}
     */
    default ComplexObjectType getComplexValueType(PathSegment childSegment) {
        // Same as the iterable form, but looks up only a direct child.
        return IFaceted.getTypeForFaceted(getFacetedChild(childSegment));
    }

    
    // --- value setters
    
    /**
     * Convenience method for setting the {@code RawValue} of {@code fieldPath}.
     *
     * @param fieldPath a dot-separated path {@code CharSequence}
     * @param value the raw value of the named field
     */
    default void setRawValue(CharSequence fieldPath, Object value) {
        // Parses the dot-separated path and defers to the iterable setRawValue.
        setRawValue(Path.segmentIterableFor(fieldPath), value);
    }
    
    /**
     * Convenience method for setting the {@code RawValue} of {@code fieldPath}.
     *
     * @param fieldPath an iterable of {@code PathSegment}s
     * @param value the raw value of the named field
     */
    void setRawValue(Iterable<? extends PathSegment> fieldPath, Object value);

    /**
     * Convenience method for setting the {@code RawValue} of {@code fieldSegment}.
     *
     * @param fieldSegment a single-segment {@code PathSegment}
     * @param value the raw value of the named field
     */
    void setRawValue(PathSegment fieldSegment, Object value);
    
    
    /**
     * Parses the dot-separated path and defers to the iterable setValue.
     */
    default void setValue(CharSequence fieldPath, Object value) {
        setValue(Path.segmentIterableFor(fieldPath), value);
    }

    /**
     * Convenience method for setting the value of {@code fieldPath} beneath
     * this object.
     *
     * @param fieldPath an iterable of {@code PathSegment}s
     * @param value the value of the named field
     */
    void setValue(Iterable<? extends PathSegment> fieldPath, Object value);

    /**
     * Convenience method for setting the value of {@code fieldSegment} beneath
     * this object.
     *
     * @param fieldSegment a single-segment {@code PathSegment}
     * @param value the value of the named field
     */
    void setValue(PathSegment fieldSegment, Object value);

    /**
     * Equivalent to {@code setRawValue(fieldPath, null)}.
     *
     * @param fieldPath a dot-separated path {@code CharSequence}
     */
    default void clearValue(CharSequence fieldPath) {
        // Clearing is only a raw-null write. Whatever an implementation does with a null raw value
        // decides the result.
        setRawValue(fieldPath, null);
    }
}
