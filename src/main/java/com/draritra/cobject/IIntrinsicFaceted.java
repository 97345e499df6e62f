package com.draritra.cobject;

import com.draritra.cobject.facet.IFacet;

import java.util.Set;

/**
 * IIntrinsicFaceted is an object that carries one or more intrinsic
 * {@link IFacet}s, looked up by their facet class.
 * <p>
 * Setting the intrinsic facet is optional and throws
 * {@link UnsupportedOperationException} unless implemented.
 */

public interface IIntrinsicFaceted {
    /**
     * Returns the intrinsic Facet classes of this instance.
     *
     * @return
     */
    Set<Class<?>> getIntrinsicFacetClasses();

    /**
     * Returns the intrinsic facet for the given facet class.
     *
     * @return this object's intrinsic {@link IFacet}
     */
    IFacet getIntrinsicFacet(Class<?> facetClass);

    /**
     * This is unsupported unless an implementation overrides it.
     */
    default void setIntrinsicFacet(final IFacet basis) {
        throw new UnsupportedOperationException();
    }
}
