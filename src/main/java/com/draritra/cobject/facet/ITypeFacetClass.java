package com.draritra.cobject.facet;

/**
 * Facet class for type targets.
 */

public interface ITypeFacetClass extends IFacetClass
{
}
