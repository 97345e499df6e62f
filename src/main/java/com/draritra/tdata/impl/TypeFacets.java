/*
 * Keeps a data type's own facets in a list and answers lookups by exact facet class, optionally
 * followed by the facets an ImplicitFacets source supplies for that class. No parent chain is
 * consulted, so only facets added here through addFacets are found.
 */
package com.draritra.tdata.impl;

import com.draritra.tdata.Facets;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.ImplicitFacets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * This class provides an implementation for the {@link Facets} interface when used for {@link IDataType data type}
 * facets.
 */
public class TypeFacets
    implements Facets
{
    
    /** 
     * The list of {@link IDataFacet facets} for this object.
     */
    private List<IDataFacet> fFacets = new ArrayList<>();
    
    
    /**
     * Constructor.
     */
    public TypeFacets(){}
    

    /** {@inheritDoc} */
    @SuppressWarnings ( "unchecked" )
    @Override
    public Stream<IDataFacet> getFacets( final Class< ? extends IDataFacet> facetClass )
    {
        // Matching uses class equality, so a subclass of facetClass is not returned; the stream is
        // lazy over the live list.
        return fFacets.stream()
                      .filter( facet -> facet.getClass().equals( facetClass ) );
    }


    /** {@inheritDoc} */
    @SuppressWarnings ( "unchecked" )
    @Override
    public Stream<IDataFacet> getFacets(
        final Class< ? extends IDataFacet> facetClass, final ImplicitFacets implicitFacets )
    {
        // The implicit source is queried here and again below; a null result gives only the
        // explicit facets, otherwise the explicit facets come first.
        if( getImplicitFacets( facetClass, implicitFacets ) == null ) {
            return getFacets( facetClass );
        }
        
        return Stream.concat( getFacets( facetClass ), 
                              getImplicitFacets( facetClass, implicitFacets ) );
    }


    /** {@inheritDoc} */
    @Override
    public void addFacets( final IDataFacet... facets )
    {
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
