package com.draritra.cobject.facet;

/**
 * Facet for facet values that may not be null.
 */

interface INotNullable extends IFieldFacetClass
{
}
