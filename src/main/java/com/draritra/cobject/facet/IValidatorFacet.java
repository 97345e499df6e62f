package com.draritra.cobject.facet;

/**
 * Facet for validating field values.
 */

interface IValidatorFacet extends ITypeFacetClass, IFieldWriteAccessFacetClass
{
}
