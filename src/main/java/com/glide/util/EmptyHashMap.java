package com.glide.util;

import java.util.HashMap;

/**
 * Shared empty map. put throws IllegalStateException so callers cannot add to the single instance
 * through it.
 */
public class EmptyHashMap extends HashMap
{
    private static final long serialVersionUID = 1L;
    private static final EmptyHashMap fThis = new EmptyHashMap();

    public static final EmptyHashMap get()
    {
        return(fThis);
    }

    private EmptyHashMap()
    {
    }
    
    // Add methods to throw exception
    public Object put(Object key, Object value)
    {
        throw new IllegalStateException("Cannot put entries into an EmptyHashMap");
    }
}
