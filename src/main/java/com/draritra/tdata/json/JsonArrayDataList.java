/*
 * Presents a JSON array value as an IDataList: elements are wrapped once at construction, while
 * parent, type and facets come from the wrapped array value. Iteration yields the stored wrappers,
 * so repeated passes return the same element objects and any facets added to them.
 */
package com.draritra.tdata.json;

import com.google.gson.JsonElement;
import com.draritra.tdata.IDataCollectionType;
import com.draritra.tdata.IDataContainer;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataList;
import com.draritra.tdata.IDataValue;
import com.draritra.tdata.impl.ValueFacets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class JsonArrayDataList
    implements IDataList
{

    private final JsonDataValue fJsonDataValue;
    private final List<IDataValue> fValues;

    /**
     * All elements are wrapped eagerly, once. Each gets this list as parent, through which facet
     * lookup reaches the array value's facets, and the array's field name.
     */
    public JsonArrayDataList( final JsonDataValue jsonDataValue )
    {
        fJsonDataValue = jsonDataValue;
        fValues = new ArrayList<>();

        // getAsJsonArray fails for a non-array element, so this list must only be built for array
        // values.
        fJsonDataValue.getJsonElement()
                      .getAsJsonArray()
                      .forEach( e -> 
                                    fValues.add( new JsonDataValue( this, e, 
                                                                    fJsonDataValue.getFieldName() ) )
                              );
    }


    @Override
    public IDataContainer getParent()
    {
        // The list stands where the array value stands, so its parent is the array value's parent,
        // not the array value.
        return fJsonDataValue.getParent();
    }


    @Override
    public Stream< IDataFacet > getFacets( final Class< ? extends IDataFacet > facetClass )
    {
        return fJsonDataValue.getFacets( facetClass );
    }


    @Override
    public void addFacets( final IDataFacet... facet )
    {
        fJsonDataValue.addFacets( facet );
    }


    @Override
    public IDataCollectionType getType()
    {
        // The cast requires the array value's type to be an IDataCollectionType, or a
        // ClassCastException is thrown here.
        return (IDataCollectionType) fJsonDataValue.getType();
    }


    @Override
    public ValueFacets getFacets()
    {
        return fJsonDataValue.getFacets();
    }


    @Override
    public Iterator< IDataValue > iterator()
    {
        return fValues.iterator();
    }

}
