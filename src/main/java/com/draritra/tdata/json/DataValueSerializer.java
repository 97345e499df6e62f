package com.draritra.tdata.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataValue;
import com.draritra.tdata.impl.MapFacet;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Serializer for interface {@link IDataValue}
 */
public class DataValueSerializer
    implements com.google.gson.JsonSerializer<IDataValue>
{
    /**
     * The name of the json element facets property
     */
    public static final String $_VALUE_FACETS = "$value_facets";


    /**
     * Constructor.
     */
    public DataValueSerializer()
    {}


    /** {@inheritDoc} */
    @Override
    public JsonElement serialize( final IDataValue src, final Type typeOfSrc,
                                  final JsonSerializationContext context )
    {
        // Maps become objects and lists arrays; the remaining checks run in order, so null is
        // tested before boolean, number and string. Booleans and numbers go by the value's type,
        // so text such as "007" or "true" stays a string.
        if( src.isDataMap() )
        {
            JsonObject object = new JsonObject();
            for( Map.Entry<String, IDataValue> e : src.asDataMap().getFields() )
            {
                // Each field value recurses through the context, so nested maps and lists pass
                // through this serializer again.
                object.add( e.getKey(), context.serialize( e.getValue() ) );
                
                // A field's own facets go under a sibling key, e.g. field "id" gives
                // "id.$value_facets".
                List<IDataFacet> facets = src.asDataMap().getValue( e.getKey() ).getFacets().getAllFacets();
                if( !facets.isEmpty() )
                {
                    object.add( e.getKey() + "." + $_VALUE_FACETS, serializeFacets( facets ) );
                }
            }

            //
            // emit the facets of the root
            //
            if( src.getParent() == null )
            {
                List<IDataFacet> facets = src.getFacets().getAllFacets();
                if( !facets.isEmpty() )
                {
                    object.add( $_VALUE_FACETS, serializeFacets( facets ) );
                }
            }

            return object;
        }
        else if( src.isDataList() )
        {
            JsonArray array = new JsonArray();
            // Each element is serialized through the context; element facets are not written here.
            for( IDataValue e : src.asDataStream() )
            {
                array.add( context.serialize( e ) );
            }

            return array;
        }
        else if( src.isNull() )
        {
            return JsonNull.INSTANCE;
        }
        else if( src.getType().mustBeBoolean() )
        {
            return new JsonPrimitive( src.asBoolean() );
        }
        else if( src.getType().mustBeNumber() )
        {
            return new JsonPrimitive( src.asNumber() );
        }
        else
        {
            return new JsonPrimitive( src.asString() );
        }
    }


    /**
     * Keys are facet class names, matching what DataFacetDeserializer loads back. A second facet
     * of the same class replaces the first, since JsonObject keeps one entry per key.
     */
    protected JsonElement serializeFacets( final List<IDataFacet> facets )
    {
        JsonObject facetsObject = new JsonObject();
        for( IDataFacet facet : facets )
        {
            //
            // map facets are emitted as objects, all others as single-valued strings
            //
            if( facet instanceof MapFacet )
            {
                // Map facets are written as their attribute object rather than as a string.
                facetsObject.add( facet.getClass().getName(), ( (MapFacet) facet ).getSerializedJson() );
            }
            else
            {
                facetsObject.addProperty( facet.getClass().getName(), facet.getSerializedValue() );
            }
        }
        
        return facetsObject;
    }
}
