package com.draritra.tdata.impl;

import com.draritra.tdata.Facets;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataValue;
import com.draritra.tdata.ImplicitFacets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * This class provides an implementation for the {@link Facets} interface when used for {@link IDataValue data value}
 * facets.  The facets returned for a given {@link IDataValue} are those owned by the value itself, followed by
 * those of its chain of parent containers.
 */
public class ValueFacets
    implements Facets
{
    
    /** 
     * The {@link IDataValue data value} to which the facets belong.
     */
    private final IDataValue fValue;
    
    /** 
     * The list of facets for this data value.
     */
    private List<IDataFacet> fFacets = new ArrayList<>();
    
    
    /**
     * Constructor.
     * 
     * @param value The {@link IDataValue data value} to which the facets belong.
     */
    public ValueFacets( final IDataValue value )
    {
        fValue = value;
    }
    

    /**
     * Returns all of the {@link IDataFacet data facets} owned directly and exclusively by this {@link IDataValue}.
     * 
     * @return the list of facets.
     */
    public List<IDataFacet> getAllFacets()
    {
        // Returns the live list of this value's own facets; parent facets are not included and
        // changes to the list change this value.
        return fFacets;
    }
    
    
    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public Stream<IDataFacet> getFacets( final Class< ? extends IDataFacet> facetClass )
    {
        // Exact class match, as in TypeFacets.
        Stream<IDataFacet> facetStream = fFacets.stream()
                                                .filter( facet -> facet.getClass().equals( facetClass ) );

        // The parent is read at query time, so a value that is re-parented follows its new parent.
        // The lookup recurses through each parent's getFacets until a container with a null parent
        // is reached.
        if( fValue.getParent() != null ) 
        {
            // Own facets come first, so the nearest definition is the first in the stream.
            facetStream = Stream.concat( facetStream, fValue.getParent().getFacets( facetClass ) );
        }
        
        return facetStream;
    }


    /** {@inheritDoc} */
    @SuppressWarnings ( "unchecked" )
    @Override
    public Stream<IDataFacet> getFacets( 
        final Class< ? extends IDataFacet> facetClass, final ImplicitFacets implicitFacets )
    {
        // A null result means there are no implicit facets; the second call provides the stream
        // that is appended after the explicit ones.
        if( getImplicitFacets( facetClass, implicitFacets ) == null )
        {
            return getFacets( facetClass );
        }

        return Stream.concat( getFacets( facetClass ), 
                              getImplicitFacets( facetClass, implicitFacets ) );
    }


    /** {@inheritDoc} */
    @Override
    public void addFacets( final IDataFacet... facets )
    {
        // Appends in order; duplicates are kept.
        fFacets.addAll( Arrays.asList(facets ) );
    }


    /** {@inheritDoc} */
    @Override
    public Stream<IDataFacet> getImplicitFacets( 
        final Class< ? extends IDataFacet> facetClass, final ImplicitFacets implicitFacets)
    {
        return implicitFacets.getImplicitFacets( facetClass );
    }
}
