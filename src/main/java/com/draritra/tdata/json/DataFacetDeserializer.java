package com.draritra.tdata.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.draritra.tdata.IDataFacet;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Deserializer for {@link IDataFacet}
 */
public class DataFacetDeserializer
    implements com.google.gson.JsonDeserializer<IDataFacet>
{
    /** {@inheritDoc} */
    @Override
    public IDataFacet deserialize( final JsonElement json, final Type typeOfT, 
                                   final JsonDeserializationContext context ) 
                                       throws JsonParseException
    {
        //
        // this element is assumed to be a JsonObject whose first key is the class name of the
        // IDataFacet type that is to be created.
        //
        final Map.Entry<String, JsonElement> entry = json.getAsJsonObject().entrySet().iterator().next();
        
        // Only the first entry is read; any further keys in the object are ignored.
        try
        {
            // The key is a fully qualified class name, as written by
            // DataValueSerializer.serializeFacets.
            final Class<?> loaded = this.getClass().getClassLoader().loadClass( entry.getKey() );
            // A name that resolves outside the IDataFacet hierarchy is rejected before any
            // instance is created.
            if( !IDataFacet.class.isAssignableFrom( loaded ) )
            {
                throw new JsonParseException( "Not a facet type: " + entry.getKey() );
            }

            final Class<? extends IDataFacet> clazz = loaded.asSubclass( IDataFacet.class );

            // Dispatches to the adapter registered for the concrete class in the Gson that owns
            // this context.
            return context.deserialize( entry.getValue(), clazz );
        }
        catch( ClassNotFoundException e )
        {
            // An unknown class name yields a null facet instead of an exception.
            e.printStackTrace();
            return null;
        }
    }
}
