package com.draritra.cobject.facet;

/**
 * Marker interface for inherited facet class types.
 */

public interface IInheritableFacet extends IFacetClass
{
}
