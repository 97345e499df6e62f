package com.draritra.tdata.impl;

import com.draritra.tdata.IDataContainer;
import com.draritra.tdata.IDataFacet;

import java.util.stream.Stream;

/**
 * Supports the implementation of objects that contain {@link IDataValue}'s.
 */
public abstract class AbstractDataContainer
    implements IDataContainer
{

    /**
     * The {@link IDataContainer parent container} object.
     */
    protected IDataContainer fParent;

    /**
     * The name of this container.
     */
    protected String fName;

    /**
     * The {@link Facets facets} owned by this container.
     */
    protected final ValueFacets fFacets = new ValueFacets( this );


    /**
     * Constructor.
     *
     * @param parent The parent container, may be null.
     */
    protected AbstractDataContainer( final IDataContainer parent )
    {
        // Leaves the name null; it can be supplied later through setName.
        this( parent, null );
    }


    /**
     * Constructor.
     *
     * @param parent The parent container, may be null.
     * @param name The name of this container.
     */
    protected AbstractDataContainer( final IDataContainer parent, final String name )
    {
        // fFacets was built with this object before this assignment runs, but ValueFacets reads
        // the parent through getParent() at query time, so it sees this value and any later one. A
        // null parent marks a top-level container.
        fParent = parent;
        fName = name;
    }


    /**
     * Constructor.
     */
    protected AbstractDataContainer()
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
        // Returns this container's own facets of exactly that class, followed by those of its
        // parent chain.
        return fFacets.getFacets( facetClass );
    }


    /** {@inheritDoc} */
    @Override
    public void addFacets( final IDataFacet... facet )
    {
        fFacets.addFacets( facet );
    }


    /**
     * Returns the name of this container.
     *
     * @return The name of this container.
     */
    @Override
    public String getName()
    {
        return fName;
    }


    /**
     * Sets the name of this container.
     *
     * @param name The name of this container.
     */
    @Override
    public void setName( final String name )
    {
        fName = name;
    }
}
