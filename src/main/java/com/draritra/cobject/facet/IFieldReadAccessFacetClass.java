package com.draritra.cobject.facet;

import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.IComplexValue;

/**
 * Facet class for field read access.
 */

interface IFieldReadAccessFacetClass extends IFieldFacetClass
{
    /**
     * Determine whether the field can be read.
     *
     * @param field the field to read
     * @param value the current value of the field
    * @return true if the value field can be read, false otherwise
    **/
    default public boolean canReadField(final IComplexObjectField field, final IComplexValue value)
    {
        // The default allows reading every field.
        return true;
    }

    /**
     * Get the value of (modify as necessary) this field.
     *
     * @param field the field to get the value for
     * @param oldValue the current value of the field
     * @param newValue the value that will be used
    * @return the value to use
     */
    default Object readFieldValue(final IComplexObjectField field, final IComplexValue oldValue, final Object newValue)
    {
        // The default returns the incoming value unchanged. Implementations may substitute
        // another, as DefaultValueFacet does for null.
        return newValue;
    }
}
