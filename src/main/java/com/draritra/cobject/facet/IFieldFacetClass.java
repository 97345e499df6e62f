package com.draritra.cobject.facet;

/**
 * Facet class for field targets.
 */

public interface IFieldFacetClass extends IFacetClass
{
}
