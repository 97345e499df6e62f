package com.draritra.cobject.facet;

/**
 * Facet class for value targets.
 */

public interface IValueFacetClass extends IFacetClass
{
}
