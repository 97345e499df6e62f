package com.draritra.tdata.impl;

import com.draritra.tdata.IDataContainer;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataMap;

import java.util.stream.Stream;

/**
 * Supports implementation of specific {@link IDataMap} types.
 */
public abstract class AbstractDataMap
    implements IDataMap
{

    /**
     * The {@link IDataContainer container} in which this {@link IDataMap} resides.
     */
    protected IDataContainer fParent;

    /**
     * The {@link ValueFacets facets} of this {@link IDataValue}.
     */
    protected final ValueFacets fFacets = new ValueFacets( this );


    /**
     * Constructor.
     *
     * @param parent The parent container of this {@link IDataMap}.
     */
    protected AbstractDataMap( final IDataContainer parent )
    {
        // fFacets already holds this map; the parent is read from it only when facets are queried,
        // so a null parent simply ends the facet chain here.
        fParent = parent;
    }


    /**
     * Constructor.
     */
    protected AbstractDataMap()
    {
        this( null );
    }


    /** {@inheritDoc} */
    @Override
    public IDataContainer getParent()
    {
        return fParent;
    }


    /** {@inheritDoc} */
    @Override
    @SuppressWarnings ( "unchecked" )
    public Stream<IDataFacet> getFacets(
        final Class< ? extends IDataFacet> facetClass )
    {
        // Own facets of exactly that class come first, then those of the enclosing containers.
        return fFacets.getFacets( facetClass );
    }


    /** {@inheritDoc} */
    @Override
    public ValueFacets getFacets()
    {
        // Returns the live facet holder; changes made through it affect this map.
        return fFacets;
    }


    /** {@inheritDoc} */
    @Override
    public void addFacets( final IDataFacet... facet )
    {
        fFacets.addFacets( facet );
    }
}
