/*
 * Holds the value of one field inside a complex object, pairing an IComplexObjectField with a
 * stored object in fValue. Both setters check the value against the field type's
 * validateAllowedValue whenever the type is non-null. setValue also unwraps an IComplexValue that
 * is not an IComplexValueParent to its raw value, while setRawValue stores the value as given.
 * Every path-based getter and setter forwards to fValue when it is an IComplexValueParent and
 * otherwise throws IllegalStateException, so nested access works only on values that have
 * children.
 */
package com.draritra.cobject;

import com.glide.path.PathSegment;
import com.draritra.cobject.impl.FacetedParent;
import com.draritra.cobject.impl.IComplexValueParent;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * Provides an impl for a value of one field within an IComplexObject
 */
public class ComplexObjectFieldValue extends FacetedParent implements IComplexObjectFieldValue {
    /**
     * Wraps the value with ComplexValue.valueFor and then goes through setValue, so the type check
     * and unwrapping apply to the wrapped result rather than the original object.
     */
    public static IComplexObjectFieldValue newComplexFieldValue(IComplexObjectField field, Object value) {
        return new ComplexObjectFieldValue(field, ComplexValue.valueFor(value));
    }

    /**
     * Leaves fValue null until a setter runs; the name is taken from the field, so a null field
     * fails here.
     */
    public ComplexObjectFieldValue(IComplexObjectField field) {
        super(field.getName());

        fField = field;
    }

    public ComplexObjectFieldValue(IComplexObjectField field, Object value) {
        // Chaining to the one-argument constructor assigns fField first, which setValue needs for
        // its type check.
        this(field);
        setValue(value);
    }

    @Override
    public IComplexObjectField getField() {
        return fField;
    }

    /**
     * Returns the value as a list when the stored value is a ComplexValueList
     * and the field has a collection type; otherwise returns the stored value.
     *
     * @return The value of this IComplexObjectFieldValue
     */
    @Override
    public Object getValue() {
        // The list form is returned only when both conditions hold; a ComplexValueList under a
        // non-collection type, or any other value, comes back exactly as stored.
        return (fValue instanceof ComplexValueList &&
                fField.getType().isCollectionType()) ?
                asList() : fValue;
    }

    @Override
    public Object getRawValue() {
        return fValue;
    }

    @Override
    public void setValue(Object value) {
        if (fField.getType() != null && !fField.getType().validateAllowedValue(value)) {
            throw new IllegalArgumentException("Value has invalid schema type!");
        }

        // Parent values are kept whole so the path methods below can delegate to them; any other
        // IComplexValue keeps only its raw value, so getRawValue returns the unwrapped object
        // rather than the wrapper.
        if (value instanceof IComplexValue && !(value instanceof IComplexValueParent)) {
            fValue = ((IComplexValue)value).getRawValue();
        } else {
            fValue = value;
        }
    }

    @Override
    public void setRawValue(Object value) {
        // Same type check as setValue, but no unwrapping follows, so an IComplexValue passed here
        // is stored as the wrapper itself.
        if (fField.getType() != null && !fField.getType().validateAllowedValue(value)) {
            throw new IllegalArgumentException("Value has invalid schema type!");
        }

        fValue = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ComplexObjectFieldValue)) {
            return false;
        }

        ComplexObjectFieldValue that = (ComplexObjectFieldValue) o;

        // Compares the stored values directly, not the list that getValue may build, and looks
        // only at the field and the value.
        return Objects.equals(fField, that.fField) &&
                Objects.equals(fValue, that.fValue);
    }

    @Override
    public IComplexValue getFacetedChild(PathSegment childSegment) {
        // Each path-based method below follows this pattern: delegate to the stored value when it
        // has children, otherwise throw, which includes the case where no value has been set yet.
        if (fValue instanceof IComplexValueParent) {
            return ((IComplexValueParent)fValue).getFacetedChild(childSegment);
        }

        throw new IllegalStateException("ComplexObjectFieldValue " + this + "doesn't contain a parent type");
    }

    @Override
    public Collection<? extends IComplexValue> getFacetedChildren() {
        if (fValue instanceof IComplexValueParent) {
            return ((IComplexValueParent)fValue).getFacetedChildren();
        }

        throw new IllegalStateException("ComplexObjectFieldValue " + this + "doesn't contain a parent type");
    }

    @Override
    public Map<String, ? extends IComplexValue> getFacetedChildrenMap() {
        if (fValue instanceof IComplexValueParent) {
            return ((IComplexValueParent)fValue).getFacetedChildrenMap();
        }

        throw new IllegalStateException("ComplexObjectFieldValue " + this + "doesn't contain a parent type");
    }

    @Override
    public IComplexValue getValue(Iterable<? extends PathSegment> childPath) {
        if (fValue instanceof IComplexValueParent) {
            return ((IComplexValueParent)fValue).getValue(childPath);
        }

        throw new IllegalStateException("ComplexObjectFieldValue " + this + "doesn't contain a parent type");
    }

    @Override
    public IComplexValue getValue(PathSegment childSegment) {
        if (fValue instanceof IComplexValueParent) {
            return ((IComplexValueParent)fValue).getValue(childSegment);
        }

        throw new IllegalStateException("ComplexObjectFieldValue " + this + "doesn't contain a parent type");
    }

    @Override
    public Object getRawValue(Iterable<? extends PathSegment> childPath) {
        if (fValue instanceof IComplexValueParent) {
            return ((IComplexValueParent)fValue).getRawValue(childPath);
        }

        throw new IllegalStateException("ComplexObjectFieldValue " + this + "doesn't contain a parent type");
    }

    @Override
    public Object getRawValue(PathSegment childSegment) {
        if (fValue instanceof IComplexValueParent) {
            return ((IComplexValueParent)fValue).getRawValue(childSegment);
        }

        throw new IllegalStateException("ComplexObjectFieldValue " + this + "doesn't contain a parent type");
    }

    @Override
    public void setRawValue(Iterable<? extends PathSegment> fieldPath, Object value) {
        // Nested writes go straight to the child parent; this object's own validateAllowedValue
        // check is not run for them.
        if (fValue instanceof IComplexValueParent) {
            ((IComplexValueParent)fValue).setRawValue(fieldPath, value);
            return;
        }

        throw new IllegalStateException("ComplexObjectFieldValue " + this + "doesn't contain a parent type");
    }

    @Override
    public void setRawValue(PathSegment fieldSegment, Object value) {
        if (fValue instanceof IComplexValueParent) {
            ((IComplexValueParent)fValue).setRawValue(fieldSegment, value);
            return;
        }

        throw new IllegalStateException("ComplexObjectFieldValue " + this + "doesn't contain a parent type");
    }

    @Override
    public void setValue(Iterable<? extends PathSegment> fieldPath, Object value) {
        if (fValue instanceof IComplexValueParent) {
            ((IComplexValueParent)fValue).setValue(fieldPath, value);
            return;
        }

        throw new IllegalStateException("ComplexObjectFieldValue " + this + "doesn't contain a parent type");
    }

    @Override
    public void setValue(PathSegment fieldSegment, Object value) {
        if (fValue instanceof IComplexValueParent) {
            ((IComplexValueParent)fValue).setValue(fieldSegment, value);
            return;
        }

        throw new IllegalStateException("ComplexObjectFieldValue " + this + "doesn't contain a parent type");
    }

    @Override
    public String toString() {
        // Prints the stored value as it is held, so a collection-typed field shows its
        // ComplexValueList rather than the list that getValue returns.
        return getName() + ": " + fValue;
    }

    /**
     * The field is fixed at construction, while fValue is replaced by each call to setValue or
     * setRawValue.
     */
    private final IComplexObjectField fField;
    private Object fValue;
}
