/*
 * Supplies a stream of facets for a given facet class.
 */
package com.draritra.tdata;

import java.util.stream.Stream;

public interface ImplicitFacets {
	public Stream<IDataFacet> getImplicitFacets(Class<? extends IDataFacet> facetClass);
}
