package com.draritra.cobject.impl;

import com.draritra.cobject.ComplexObjectType;

/**
 * An interface for retrieving an object's {@link ComplexObjectType}.
 *
 */
public interface IComplexTyped {

    /**
     * Returns the object's type.
     *
     * @return the object's type, or {@code null} if the object doesn't
     *    have a type
     */
    ComplexObjectType getType();
}
