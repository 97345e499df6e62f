/*
 * Schema type of a value, holding a TypeFacets store that the three facet lookups delegate to. By
 * default the type is nullable and neither boolean nor number. A map or collection type is
 * detected by instanceof on IDataMapType or IDataCollectionType. asDataMapType and
 * asCollectionType are plain casts, so check the matching must-be method first or risk a
 * ClassCastException.
 */
package com.draritra.tdata;

import com.draritra.tdata.impl.TypeFacets;

import java.util.stream.Stream;

public interface IDataType {
	
	public TypeFacets getFacets();
	public default Stream<IDataFacet> getFacets(Class<? extends IDataFacet> facetClass) {
		return getFacets().getFacets(facetClass);
	}
	public default Stream<IDataFacet> getFacets(Class<? extends IDataFacet> facetClass, ImplicitFacets implicitFacets) {
		return getFacets().getFacets(facetClass, implicitFacets);
	}
	public default Stream<IDataFacet> getImplicitFacets(Class<? extends IDataFacet> facetClass, ImplicitFacets implicitFacets) {
		return getFacets().getImplicitFacets(facetClass, implicitFacets);
	}
	public void addFacets(IDataFacet... facets);

	public default boolean mustBeNullable() {
		return true;
	}
	public default boolean mustBeBoolean() {
		return false;
	}
	public default boolean mustBeNumber() {
		return false;
	}
	public default boolean mustBeDataMap() {
		return this instanceof IDataMapType;
	}
	public default IDataMapType asDataMapType() {
		return (IDataMapType)this;
	}
	public default boolean mustBeCollection() {
		return this instanceof IDataCollectionType;
	}
	public default IDataCollectionType asCollectionType() {
		return (IDataCollectionType)this;
	}
	
}
