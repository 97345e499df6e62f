/*
 * Rebuilds one facet from a JSON object whose first key names the facet class: the IDataFacet
 * adapter loads that class, then Gson reads the entry's value with the ReadOnlyFacet or MapFacet
 * adapter, or reflectively for other facet classes.
 */
package com.draritra.tdata.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.impl.MapFacet;
import com.draritra.tdata.impl.ReadOnlyFacet;

public class JsonFacetDeserializer
{
    private final Gson fGson;
    
    
    public JsonFacetDeserializer()
    {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter( IDataFacet.class, new DataFacetDeserializer() );
        builder.registerTypeAdapter( ReadOnlyFacet.class, new ReadOnlyFacetDeserializer() );
        builder.registerTypeAdapter( MapFacet.class, new MapFacetDeserializer() );

        fGson = builder.create();
    }


    public IDataFacet fromJsonTree( final JsonElement json )
    {
        return fGson.fromJson( json, IDataFacet.class );
    }
}
