/*
 * Wraps one Gson JSON element as an IDataValue, reading it on demand as string, number, boolean,
 * native JSON element, map or list. Map and list views are built once and cached. Facets are
 * stored in the JSON beside the value, under "$value_facets" for the root or
 * "<field>.$value_facets" in the enclosing object, and move into the value's facet list on the
 * first facet lookup.
 */
package com.draritra.tdata.json;

import com.google.gson.JsonElement;
import com.draritra.tdata.DataTypeException;
import com.draritra.tdata.IDataContainer;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataList;
import com.draritra.tdata.IDataMap;
import com.draritra.tdata.IDataStream;
import com.draritra.tdata.IDataType;
import com.draritra.tdata.impl.AbstractDataValue;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Stream;

public class JsonDataValue
    extends AbstractDataValue
{
    public static final String DOT = ".";
    
    private final JsonElement fElement;
    
    /**
     * Cached views and type, built on first use; volatile so a view published under the lock is
     * visible to other threads.
     */
    private volatile IDataMap fObject;
    private volatile IDataList fArray;
    private volatile IDataType fType;

    /**
     * Name of the field this value was read from in its enclosing object, or null for the root;
     * array elements get their array's field name.
     */
    private final String fFieldName;
    
    
    public JsonDataValue( final IDataContainer parent, final JsonElement element, final String fieldName )
    {
        super( parent );
        
        fElement = element;
        fFieldName = fieldName;
    }

    
    public JsonDataValue( final JsonElement element )
    {
        this( null, element, null );
    }
    
    
    @Override
    public IDataType getType()
    {
        if( fType == null )
        {
            synchronized( this )
            {
                fType = new JsonType( fElement );
            }
        }
        
        return fType;
    }


    @Override
    public Number asNumber() throws DataTypeException
    {
        // Conversions go to Gson, so a string element "12" read as a number gives 12, while an
        // object element throws.
        return fElement.getAsNumber();
    }

    

    @Override
    public boolean asBoolean() throws DataTypeException
    {
        return fElement.getAsBoolean();
    }


    @Override
    public String asString() throws DataTypeException
    {
        return fElement.getAsString();
    }


    @SuppressWarnings ( "unchecked" )
    @Override
    public <T> T asNativeObject( final Class<T> type )
        throws ClassCastException, DataTypeException
    {
        // Passes when the requested class is the element's own Gson class or a supertype, e.g.
        // JsonElement or JsonObject for an object element.
        if( !type.isAssignableFrom( fElement.getClass() ) )
        {
            throw new DataTypeException( this, type );
        }
        
        return (T) fElement;
    }
    

    public JsonElement getJsonElement()
    {
        return fElement;
    }
    
    
    @Override
    public IDataMap asDataMap() throws DataTypeException
    {
        if( fObject == null )
        {
            synchronized( this )
            {
                if( fObject == null )
                {
                    fObject = new JsonObjectDataMap( this );
                }
            }
        }
        
        return fObject;
    }

    
    @Override
    public IDataList asDataList() throws DataTypeException
    {
        if( fArray == null )
        {
            synchronized( this )
            {
                if( fArray == null )
                {
                    fArray = new JsonArrayDataList( this );
                }
            }
        }
        
        return fArray;
    }

    
    @Override
    public IDataStream asDataStream() throws DataTypeException
    {
        return asDataList();
    }


    @Override
    public boolean isNull()
    {
        return fElement.isJsonNull();
    }
    
    
    @SuppressWarnings ( "unchecked" )
    @Override
    public Stream<IDataFacet> getFacets( final Class< ? extends IDataFacet> facetClass )
    {
        // Stored facets must be loaded before the inherited lookup, which reads this value's list
        // and then its parents'.
        deserializeFacets();
        return super.getFacets( facetClass );
    }

    
    private void deserializeFacets()
    {
        JsonElement parentElement = getParentElement();
        if( parentElement == null || !parentElement.isJsonObject() )
        {
            return;
        }
        
        // For field "age" this is "age.$value_facets"; for the root, with no field name, just
        // "$value_facets".
        String valueFacetsFieldName = 
            String.format( "%s$value_facets", fFieldName == null ? "" : fFieldName + DOT );
        
        JsonElement valueFacets = parentElement.getAsJsonObject().get( valueFacetsFieldName );
        
        if( valueFacets == null )
        {
            return;
        }
        
        // each pass deserializes the first remaining entry and then removes it
        for( Map.Entry<String, JsonElement> entry : new ArrayList<>( valueFacets.getAsJsonObject().entrySet() ) )
        {
            fFacets.addFacets( new JsonFacetDeserializer().fromJsonTree( valueFacets ) );
            valueFacets.getAsJsonObject().remove( entry.getKey() );
        }
        
        // Removing the field from the tree makes later lookups return early, so facets are loaded
        // once and not added twice.
        parentElement.getAsJsonObject().remove( valueFacetsFieldName );
    }

    
    private JsonElement getParentElement()
    {
        if( getParent() == null )
        {
            // The root keeps its facets inside its own object, so it reads its own element.
            return fElement;
        }
        else if( getParent() instanceof JsonObjectDataMap )
        {
            // A field's facets sit beside it in the enclosing object.
            return ( (JsonObjectDataMap) getParent() ).getJsonElement();
        }
        else if( getParent() instanceof JsonArrayDataList )
        {
            // The facets beside an array's field belong to the array value, which every element
            // reaches as its parent; an element reading them itself would take them from the others.
            return null;
        }
        else
        {
            return null;
        }
    }


    public String getFieldName()
    {
        return fFieldName;
    }

}
