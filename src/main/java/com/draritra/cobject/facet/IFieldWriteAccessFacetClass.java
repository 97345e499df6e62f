package com.draritra.cobject.facet;

import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.IComplexValue;

/**
 * Facet class for field write access.
 */

interface IFieldWriteAccessFacetClass extends IFieldFacetClass
{
    /**
     * Determine whether the value specified is accepted for the field.
     *
     * @param field the field to set
     * @param oldValue old value of the field
     * @param newValue the new value to set for this field
     * @return true if the value specified should be set for the field, false otherwise
     */
    default boolean canWriteField(final IComplexObjectField field, final IComplexValue oldValue, final Object newValue)
    {
        // The default accepts every value. writeFieldValue below has no default, so every
        // implementation must supply it.
        return true;
    }

    /**
     * Set the value of (modify as necessary) this field.
     *
     * @param field the field to set
     * @param oldValue old value of the field
     * @param newValue the new value to set for this field
     */

    void writeFieldValue(final IComplexObjectField field, final IComplexValue oldValue, final Object newValue);
}
