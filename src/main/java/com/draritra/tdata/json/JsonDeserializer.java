/*
 * Turns a Gson tree into a root JsonDataValue by registering the value deserializer for
 * IDataValue; the result has no parent, so root facets are read from its own object.
 */
package com.draritra.tdata.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.draritra.tdata.IDataValue;

public class JsonDeserializer
{
    private final Gson fGson;
    
    
    public JsonDeserializer()
    {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter( IDataValue.class, new DataValueDeserializer() );
        
        fGson = builder.create();
    }


    public IDataValue fromJsonTree( final JsonElement json )
    {
        return fGson.fromJson( json, IDataValue.class );
    }
}
