package com.draritra.tdata.impl;

import com.draritra.tdata.IDataCollectionType;
import com.draritra.tdata.IDataContainer;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataList;
import com.draritra.tdata.IDataStream;
import com.draritra.tdata.IDataValue;

import java.util.Iterator;
import java.util.stream.Stream;

/**
 * This class provides an implementation of the {@link IDataStream} interface atop an
 * existing {@link IDataList} object.  This allows a more stream-oriented interface to
 * access the content of a {@link IDataList} object.
 */
public class DataListStream
    implements IDataStream
{

    /**
     * The {@link IDataList} object used to provide access to the underlying data contained
     * in this {@link IDataStream}.
     */
    private final IDataList fList;


    /**
     * Every method delegates to the wrapped list, so this stream shares its parent, type and
     * facets; adding facets here adds them to the list.
     */
    public DataListStream( final IDataList list )
    {
        fList = list;
    }


    /** {@inheritDoc} */
    @Override
    public IDataContainer getParent()
    {
        return fList.getParent();
    }


    /** {@inheritDoc} */
    @Override
    public Stream<IDataFacet> getFacets(
        final Class< ? extends IDataFacet> facetClass )
    {
        return fList.getFacets( facetClass );
    }


    /** {@inheritDoc} */
    @Override
    public void addFacets( final IDataFacet ... facet )
    {
        fList.addFacets( facet );
    }


    /** {@inheritDoc} */
    @Override
    public Iterator<IDataValue> iterator()
    {
        // Iteration is whatever the list's own iterator provides; nothing is copied or cached
        // here.
        return fList.iterator();
    }


    /** The wrapped list. */
    @Override
    public IDataList asDataList()
    {
        return fList;
    }


    /** {@inheritDoc} */
    @Override
    public IDataCollectionType getType()
    {
        return fList.getType();
    }


    /** {@inheritDoc} */
    @Override
    public ValueFacets getFacets()
    {
        // Same holder as the list's, not a separate set of facets.
        return fList.getFacets();
    }

}
