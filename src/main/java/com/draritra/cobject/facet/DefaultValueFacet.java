package com.draritra.cobject.facet;

import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.IComplexValue;

/**
 * Facet for setting a default value for a field.
 */

final class DefaultValueFacet extends FacetClass implements IFieldReadAccessFacetClass
{
    /**
     * Create a new default value facet with the specified default value.
     *
     * @param facetClass the facet class
     * @param value the default value for the field
     */
    public DefaultValueFacet(final Class<?> facetClass, final Object value)
    {
        super(facetClass, value);
    }

    @Override
    public Object readFieldValue(final IComplexObjectField field, final IComplexValue oldFieldValue, final Object newFieldValue)
    {
        // Only a null incoming value is replaced by the configured default. Any non-null value
        // passes through unchanged, and a null default leaves the result null.
        return newFieldValue == null ? getFacetValue() : newFieldValue;
    }
}
