package com.draritra.cobject.facet;

/**
 * Facet class for field display value (read-only) access.
 */

interface IDisplayValueFacetClass extends IFieldReadAccessFacetClass, ITypeFacetClass
{
}
