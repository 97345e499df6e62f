package com.draritra.tdata.impl;

import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataType;

/**
 * Abstract base class for implementation of the {@link IDataType} interface.  
 */
public abstract class AbstractDataType
    implements IDataType
{

    /**
     * The property-holder {@link Facets facets} object.
     */
    protected final TypeFacets fFacets = new TypeFacets();

    
    /** {@inheritDoc} */
    @Override
    public TypeFacets getFacets()
    {
        return fFacets;
    }


    /** {@inheritDoc} */
    @Override
    public void addFacets( final IDataFacet ... facets )
    {
        // Facets are appended in the given order; duplicates are kept.
        fFacets.addFacets( facets );
    }
}
