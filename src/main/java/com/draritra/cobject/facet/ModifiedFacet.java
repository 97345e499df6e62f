package com.draritra.cobject.facet;

import com.draritra.cobject.IFaceted;

/**
 * Meta-data facet applied to complex object values to indicate that the value has been modified.
 */

final class ModifiedFacet implements IValueFacetClass, ISingletonFacet, ISerializableFacet
{
    /**
     * One shared instance marks every modified value. It carries no value of its own.
     */
    private static final ModifiedFacet FACET = new ModifiedFacet();

    private static void addTo(final IFaceted faceted)
    {
        faceted.setFacet(FACET);
    }

    //--------------------------------------------------------------------------

    private ModifiedFacet()
    {
    }

    @Override
    public String writeTo() {
        // There is nothing to serialize, since the facet holds no value. readFrom and
        // setFacetValue likewise do nothing.
        return null;
    }

    @Override
    public void readFrom(String s) {
    }

    @Override
    public void setFacetValue(Object facetValue) {
    }
}
