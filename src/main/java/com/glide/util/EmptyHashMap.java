/*
 * Shared empty HashMap, the same instance from every get call, whose methods that would insert an
 * entry throw IllegalStateException.
 */
package com.glide.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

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

    public void putAll(Map m)
    {
        // Merging an empty map does nothing and a non-empty map throws. super.putAll is never
        // called, so no entries are copied in either case.
        if (!m.isEmpty())
            throw new IllegalStateException("Cannot put entries into an EmptyHashMap");
    }

    public Object putIfAbsent(Object key, Object value)
    {
        throw new IllegalStateException("Cannot put entries into an EmptyHashMap");
    }

    public Object computeIfAbsent(Object key, Function mappingFunction)
    {
        // Throws before the mapping function runs, so the function is never called.
        throw new IllegalStateException("Cannot put entries into an EmptyHashMap");
    }

    public Object compute(Object key, BiFunction remappingFunction)
    {
        throw new IllegalStateException("Cannot put entries into an EmptyHashMap");
    }

    public Object merge(Object key, Object value, BiFunction remappingFunction)
    {
        throw new IllegalStateException("Cannot put entries into an EmptyHashMap");
    }
}
