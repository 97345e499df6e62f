/*
 * Lets Gson turn any JSON element into a JsonDataValue that wraps it with no parent or field name,
 * leaving its reading as map, list or primitive to that value.
 */
package com.draritra.tdata.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.draritra.tdata.IDataValue;

import java.lang.reflect.Type;

public class DataValueDeserializer
    implements com.google.gson.JsonDeserializer<IDataValue>
{

    @Override
    public IDataValue deserialize( final JsonElement json, final Type typeOfT, 
                                   final JsonDeserializationContext context ) 
                                       throws JsonParseException
    {
        return new JsonDataValue( json );
    }

}
