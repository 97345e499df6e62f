package com.draritra.cobject.facet;

/**
 * Facet class for field read/write access.
 */

interface IFieldAccessFacetClass extends IFieldReadAccessFacetClass, IFieldWriteAccessFacetClass
{
}
