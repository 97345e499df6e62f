package com.draritra.cobject.facet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * Interface for accessing elements of an array facet.
 */

public interface IFacetArray extends IFacet, Iterable<Object>
{
    /**
     * Get the element class for this facet array.
     *
     * @return the element class for this facet array
     */
    Class<?> getFacetElementClass();

    /**
     * Get the implementation class of this facet array.
     *
     * @return the facet array implementation class
     */
    default public Class<? extends IFacetArray> getFacetImplementationClass()
    {
        return (Class<? extends IFacetArray>) getClass();
    }

    /**
     * Get the implementation class for the elements of this facet array.
     *
     * @return the element facet instance class
     */
    default Class<? extends IFacet> getFacetElementImplementationClass()
    {
        return Facet.class;
    }

    //--------------------------------------------------------------------------

    /**
     * Get an instance of a facet implementing the element class of the array with the specified value.
     *
     * @param value the facet value for the element
     * @return the resulting facet element
     */
    default IFacet elementFacetFor(final Object value)
    {
        // A new element facet is built on every call, and nothing is cached.
        return Facet.newFacetFor(getFacetElementImplementationClass(), getFacetElementClass(), value);
    }
    
    //--------------------------------------------------------------------------

    /**
     * Adds a value (or values) to the array.
     *
     * @param facetValues the facet value (or values) to be added
     */
    void addFacetValue(Object... facetValues);

    /**
     * Removes specified value (or values) from the array. Values not present in the array will be ignored.
     *
     * @param facetValues the values to remove
     * @return an array of the actual values which were removed
     */
    Object[] removeFacetValue(Object... facetValues);

    /**
     * Determine if this array contains the specified value.
     *
     * @param facetValue the value to look for
     * @return true if the array contains the specified value
     */
    default boolean containsFacetValue(final Object facetValue)
    {
        for (final Object v : this)
        {
            // This calls equals on each element, so a null element would throw. A null argument
            // returns false.
            if (v.equals(facetValue))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the array element with the specified index.
     *
     * @param index array index to query
     * @return the array element
     * @throws ArrayIndexOutOfBoundsException if the index in parameters is out of bounds
     */
    default Object getFacetValue(final int index) throws ArrayIndexOutOfBoundsException
    {
        final Object[] facetArray = (Object[]) getFacetValue();

        // A missing array counts as empty, so every index fails. Negative indexes are rejected as
        // well.
        if ((facetArray == null) || (facetArray.length <= index) || (index < 0))
        {
            throw new ArrayIndexOutOfBoundsException("index: " + index);
        }
        
        return facetArray[index];
    }

    /**
     * Gets the array element with the specified index as a facet.
     *
     * @param index array index to query
     * @return the array element as a facet
     * @throws ArrayIndexOutOfBoundsException if the index in parameters is out of bounds
     * @see #getFacetValue(int)
     */
    default IFacet getFacet(final int index) throws ArrayIndexOutOfBoundsException
    {
        return elementFacetFor(getFacetValue(index));
    }

    default int getFacetCount()
    {
        final Object[] facetArray = (Object[]) getFacetValue();

        // A null array counts as zero elements.
        return (facetArray == null) ? 0 : facetArray.length;
    }

    default boolean isEmpty()
    {
        return getFacetCount() == 0;
    }

    @Override
    default Iterator<Object> iterator()
    {
        final Object[] facetArray = (Object[]) getFacetValue();
        // The iterator walks the array that is current at this call. Arrays.asList is fixed-size,
        // so remove throws UnsupportedOperationException.
        final Iterable<Object> i = (facetArray == null) ? Collections.emptySet() : Arrays.asList(facetArray);

        return i.iterator();
    }

    default public Iterator<? extends IFacet> facetIterator()
    {
        return new Iterator<IFacet>()
        {
            final Iterator<Object> fIterator = IFacetArray.this.iterator();

            @Override
            public boolean hasNext()
            {
                return fIterator.hasNext();
            }

            @Override
            public IFacet next()
            {
                return IFacetArray.this.elementFacetFor(fIterator.next());
            }

            @Override
            public void remove()
            {
                // This delegates to the array iterator, so removal is unsupported here too.
                fIterator.remove();
            }
        };
    }

    /**
     * The element class is used as the key of a facet array.
     */
    @Override
    default Class<?> key()
    {
        // The key is the element class, not the array class that getFacetClass returns in
        // FacetArray.
        return getFacetElementClass();
    }
}
