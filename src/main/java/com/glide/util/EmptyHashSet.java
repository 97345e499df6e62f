/*
 * Shared empty HashSet, the same instance from every get call; add throws IllegalStateException
 * instead of storing the value.
 */
package com.glide.util;

import java.util.HashSet;

public class EmptyHashSet extends HashSet
{
	private static final long serialVersionUID = 1L;
    private static final EmptyHashSet fThis = new EmptyHashSet();
    
    public static final EmptyHashSet get()
    {
        return(fThis);
    }
    
    private EmptyHashSet()
    {
    }
    
    // Add methods to throw exception
    public boolean add(Object value)
    {
        throw new IllegalStateException("Cannot put entries into an EmptyHashSet");
    }
}
