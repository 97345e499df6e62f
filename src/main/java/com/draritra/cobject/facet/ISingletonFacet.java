package com.draritra.cobject.facet;

/**
 * Facet interface for facets that are represented only by a non-null facet class.
 */

interface ISingletonFacet extends IFacet
{
    @Override
    default Class<?> getFacetClass()
    {
        // The facet class is the implementation's own runtime class.
        return getClass();
    }

    @Override
    default Object getFacetValue()
    {
        // The value is always null, and the matching setter ignores every value.
        return null;
    }

    @Override
    default void setFacetValue(final Object facetValue)
    {
    }
}
