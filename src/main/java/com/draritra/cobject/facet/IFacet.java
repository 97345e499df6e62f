package com.draritra.cobject.facet;

import com.glide.collections.IKeyed;
import com.draritra.tdata.IDataFacet;

/**
 * Generic facet instance (facet class + facet values) interface.
 */

public interface IFacet extends IKeyed<Class>, IDataFacet
{
    default Class<? extends IFacet> getFacetImplementationClass()
    {
        // The unchecked cast holds because every implementor of this interface is an IFacet.
        return (Class<? extends IFacet>) getClass();
    }

    /**
     * Gets the class of this facet.
     *
     * @return the facet class
     */
    Class<?> getFacetClass();

    /**
     * Gets the facet value for this facet.
     *
     * @return the facet value
     */
    <T> T getFacetValue();

    /**
     * Sets the facet value for this facet.
     *
     * @param facetValue the facet value to set
     */
    void setFacetValue(Object facetValue);

    @Override
    default Class<?> key()
    {
        // The facet class serves as this facet's key. IFacetArray overrides this with the element
        // class.
        return getFacetClass();
    }

    @Override
    default String getSerializedValue()
    {
        // There is no serialized form unless an implementation overrides this.
        throw new UnsupportedOperationException();
    }

}
