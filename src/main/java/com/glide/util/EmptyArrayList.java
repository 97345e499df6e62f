/*
 * Shared empty ArrayList, the same instance from every get call, whose add and addAll variants
 * throw IllegalStateException instead of storing anything.
 */
package com.glide.util;

import java.util.ArrayList;
import java.util.Collection;

public class EmptyArrayList extends ArrayList
{
    private static final long serialVersionUID = 1L;
    private static final EmptyArrayList fThis = new EmptyArrayList();

    public static final EmptyArrayList get()
    {
        return(fThis);
    }

    public static final ArrayList get(ArrayList al)
    {
        if (al == null)
            return(null);
        else if (al.isEmpty())
            return(fThis);
        else
            return(al);
    }
    
    private EmptyArrayList()
    {
    }
    
    // Add methods to throw exception
    public boolean add(Object value)
    {
        throw new IllegalStateException("Cannot put entries into an EmptyArrayList");
    }

    public void add(int index, Object element)
    {
        throw new IllegalStateException("Cannot put entries into an EmptyArrayList");        
    }

    public boolean addAll(Collection c)
    {
        throw new IllegalStateException("Cannot put entries into an EmptyArrayList");        
    }

    public boolean addAll(int index, Collection c)
    {
        throw new IllegalStateException("Cannot put entries into an EmptyArrayList");        
    }
}
