/*
 * Declares how facets are looked up by class, with or without implicit facets from an
 * ImplicitFacets source, and how facets are added.
 */
package com.draritra.tdata;

import java.util.stream.Stream;

public interface Facets {

	Stream<IDataFacet> getFacets(Class<? extends IDataFacet> facetClass);
	Stream<IDataFacet> getFacets(Class<? extends IDataFacet> facetClass, ImplicitFacets implicitFacets);
	void addFacets(IDataFacet... facets);
	Stream<IDataFacet> getImplicitFacets(Class<? extends IDataFacet> facetClass, ImplicitFacets implicitFacets);

}
