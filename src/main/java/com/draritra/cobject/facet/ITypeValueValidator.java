package com.draritra.cobject.facet;

import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexValue;

/**
 * Implement a field value validator for a given type.
 */

public interface ITypeValueValidator extends ITypeFacetClass
{
    /**
     * Check any other field allowed values.
     *
     * @param type the field's type
     * @param oldValue current field value, prior to using the new value
     * @param newValue the value we're validating
     * @return true if the newValue parameter is acceptable; false and the newValue won't be used
     */
    default boolean isAllowedValue(final ComplexObjectType type, final IComplexValue oldValue, final Object newValue)
    {
        // The default accepts every value, including null. Override it to reject values for the
        // type.
        return true;
    }
}
