package com.draritra.cobject.facet;

/**
 * Marker interface for facet class types.
 */

interface IFacetClass
{
}
