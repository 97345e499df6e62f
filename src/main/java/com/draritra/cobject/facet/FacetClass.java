package com.draritra.cobject.facet;

/**
 * Base class for complex object facets.
 *
 * Complex object facet classes must either extend the FacetClass class (or a subclass of FacetClass), or
 * implement IFacet and any number of the more specific descendants of IFacet.
 */

abstract class FacetClass extends Facet implements IFacetClass
{
    protected FacetClass(final Class<?> facetClass)
    {
        super(facetClass);
    }

    /**
     * Subclasses act as their own implementation in Facet.newFacetFor, which constructs them
     * through this (Class, Object) constructor.
     */
    protected FacetClass(final Class<?> facetClass, final Object value)
    {
        super(facetClass, value);
    }
}
