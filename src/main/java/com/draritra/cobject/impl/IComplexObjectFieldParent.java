package com.draritra.cobject.impl;

import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexObjectField;

/**
 * An interface for retrieving the {@code IComplexObjectField}s declared by
 * a type.
 */
public interface IComplexObjectFieldParent {
    /**
     * Returns the {@code IComplexObjectField} declared by this type
     * having the given segment.
     *
     * @param fieldSegment a single-segment sub-{@code IPath} of this type
     *
     * @return the {@code IComplexObjectField} declared by this type
     *    for the segment, or {@code null} if no such field is declared
     */
    public IComplexObjectField getField(PathSegment fieldSegment);

    /**
     * Returns the {@code IComplexObjectField} found beneath this type
     * for the given multi-segment path.
     *
     * @param fieldPath a sub-{@code IPath} of this type as a dot-separated
     *     string
     *
     * @return the {@code IComplexObjectField} found beneath this type for the
     *    given path, or {@code null} if the rightmost segment
     *    isn't a declared field
     */
    public default IComplexObjectField getField(CharSequence fieldPath) {
        // The string is parsed into segments, and resolution is left to the iterable overload.
        // Implementations therefore only supply the segment and iterable forms of getField.
        return getField(Path.segmentIterableFor(fieldPath));
    }

    /**
     * Returns the {@code IComplexObjectField} found beneath this type
     * for the given multi-segment path.
     *
     * @param fieldPath a sub-{@code IPath} of this type as an iterable of
     *    {@code PathSegment} instances, or {@code null}
     *
     * @return the {@code IComplexObjectField} found beneath this type for the
     *    given path, or {@code null} if the rightmost segment
     *    isn't a declared field
     */
    public IComplexObjectField getField(Iterable<? extends PathSegment> fieldPath);

    /**
     * Equivalent to the {@code getType()} of the field returned by
     * {@code getField(fieldSegment)}.
     *
     * @param fieldSegment a single-segment sub-{@code IPath} of this type
     *
     * @return the type of {@code fieldSegment} for this (or {@code null} if
     *    {@code fieldSegment} isn't a declared field)
     */
    public default ComplexObjectType getFieldType(PathSegment fieldSegment) {
        IComplexObjectField field = getField(fieldSegment);
        // An undeclared field yields null rather than an exception.
        return field == null ? null : field.getType();
    }

    /**
     * Equivalent to {@code getFieldType(Path.segmentIterableFor(fieldPath))}.

     * @param fieldPath a dot-separated field path beneath this type
     *
     * @return the type of {@code fieldPath} for this (or {@code null} if
     *    {@code fieldPath} isn't a declared field)
     */
    public default ComplexObjectType getFieldType(CharSequence fieldPath) {
        // Parses the dot-separated path and defers to the iterable form. An unknown path gives
        // null.
        return getFieldType(Path.segmentIterableFor(fieldPath));
    }

    /**
     * Returns the type of the field beneath this type for the given
     * multi-segment path.
     *
     * @param fieldPath a sub-{@code IPath} of this type as an iterable of
     *    {@code PathSegment} instances, or {@code null}
     *
     * @return the type of {@code fieldPath} for this (or {@code null} if
     *    {@code fieldPath} isn't a declared field)
     */
    public default ComplexObjectType getFieldType(Iterable<? extends PathSegment> fieldPath) {
        IComplexObjectField field = getField(fieldPath);
        // Same null rule as the single-segment form: no field means no type.
        return field == null ? null : field.getType();
    }

    /**
     * Returns the name of the field returned by {@code getField(fieldSegment)}.
     *
     * @param fieldSegment a single-segment sub-{@code IPath} of this type
     *
     * @return the name of the field for {@code fieldSegment} (or {@code null}
     *    if {@code fieldSegment} isn't a declared field)
     */
    public default String getFieldTypeName(PathSegment fieldSegment) {
        IComplexObjectField field = getField(fieldSegment);
        // The value is the field's own getName(), taken from the field rather than from its type.
        return field == null ? null : field.getName();
    }

    /**
     * Equivalent to {@code getFieldTypeName(Path.segmentIterableFor(fieldName))}.
     *
     * @param fieldName a dot-separated field path beneath this type
     *
     * @return the name of the field for {@code fieldName} (or {@code null}
     *    if {@code fieldName} isn't a declared field)
     */
    public default String getFieldTypeName(CharSequence fieldName) {
        // Parses the dot-separated path and defers to the iterable form, which returns null for an
        // undeclared field.
        return getFieldTypeName(Path.segmentIterableFor(fieldName));
    }

    /**
     * Returns the name of the field returned by {@code getField(fieldPath)}.
     *
     * @param fieldPath a sub-{@code IPath} of this type as an iterable of
     *    {@code PathSegment} instances, or {@code null}
     *
     * @return the name of the field for {@code fieldPath} (or {@code null}
     *    if {@code fieldPath} isn't a declared field)
     */
    public default String getFieldTypeName(Iterable<? extends PathSegment> fieldPath) {
        IComplexObjectField field = getField(fieldPath);
        // Null when no field is declared at the rightmost segment.
        return field == null ? null : field.getName();
    }
 }
