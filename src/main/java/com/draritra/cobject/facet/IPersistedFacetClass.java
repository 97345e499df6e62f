package com.draritra.cobject.facet;

/**
 * Facet class types that are intended for persisted storage (meta-data).
 */

interface IPersistedFacetClass extends IFacetClass
{
}
