package com.draritra.tdata.impl;

import com.draritra.tdata.IDataContainer;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataValue;

/**
 * Supports implementation of specific {@link IDataValue} types.
 */
public abstract class AbstractDataValue
    implements IDataValue
{
    
    /**
     * The {@link IDataContainer container} in which this {@link IDataValue} resides.
     */
    protected IDataContainer fParent;

    /**
     * The {@link ValueFacets facets} of this {@link IDataValue}.
     */
    protected final ValueFacets fFacets = new ValueFacets( this );
    
    
    /**
     * Constructor.
     * 
     * @param parent The parent container of this {@link IDataValue}.
     */
    protected AbstractDataValue( final IDataContainer parent )
    {
        // fFacets was created with this value before this line; it reads the parent lazily, so the
        // parent set here is the one used for facet lookup.
        fParent = parent;
    }

    
    /**
     * Constructor.
     */
    protected AbstractDataValue()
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
    public ValueFacets getFacets()
    {
        return fFacets;
    }

    
    /** {@inheritDoc} */
    @Override
    public void addFacets( final IDataFacet ... facet )
    {
        // Adds only to this value's own facets; parent containers are unchanged.
        fFacets.addFacets( facet );
    }
}
