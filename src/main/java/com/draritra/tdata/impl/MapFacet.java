package com.draritra.tdata.impl;

import com.google.gson.JsonObject;
import com.draritra.tdata.IDataFacet;

import java.util.HashMap;
import java.util.Map;

/**
 * This concrete type implements the {@link IDataFacet} interface such that it provides a
 * values map as its value.
 */
public class MapFacet
    implements IDataFacet
{

    /**
     * The {@link Map} which contains the facet values.
     */
    private Map<String, String> fAttributes;


    /**
     * Constructor.
     */
    public MapFacet() {}


    /**
     * Get the values map of this facet.
     *
     * @return The values map of this facet.
     */
    public Map<String, String> getAttributes()
    {
        // Returns the live map, or null if nothing was ever set or added; changing the returned
        // map changes the facet.
        return fAttributes;
    }


    /** {@inheritDoc} */
    @Override
    public String getSerializedValue()
    {
        return getSerializedJson().toString();
    }


    /**
     * Returns the Json serialization of the facet.
     */
    public JsonObject getSerializedJson()
    {
        // A null map serializes as an empty object.
        JsonObject object = new JsonObject();
        if( fAttributes != null )
        {
            for( Map.Entry<String, String> entry : fAttributes.entrySet())
            {
                // Values are written as JSON strings; a null value becomes JSON null.
                object.addProperty( entry.getKey(), entry.getValue() );
            }
        }
        
        return object;
    }
    

    /**
     * Set the map of facet values.  No copy is made of the content.
     *
     * @param attributes The map of values.
     */
    public void setAttributes( final Map<String, String> attributes )
    {
        fAttributes = attributes;
    }


    /**
     * Add a value to the map of facet values.
     *
     * @param key The key of the value.
     * @param value The value being stored in the map.
     */
    public void addAttribute( final String key, final String value )
    {
        if( fAttributes == null ) {
            // Created on first use, so a facet with no attributes keeps a null map.
            fAttributes = new HashMap<>( 8 );
        }

        // A repeated key overwrites the earlier value.
        fAttributes.put( key, value );
    }


    /**
     * Returns the value of a given key in the facet map.
     *
     * @param key The key.
     *
     * @return The value of the given key.
     */
    public String getAttribute( final String key )
    {
        // A missing key and a missing map both give null.
        return fAttributes == null ? null : fAttributes.get( key );
    }

}
