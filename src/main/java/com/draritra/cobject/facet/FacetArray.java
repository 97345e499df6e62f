/*
 * Implements an array facet whose facet class is the array class of the element type and whose
 * value is an array of non-null elements of that type. The static factories resolve class names
 * with Class.forName and end in the four-argument factory. That factory constructs FacetArray
 * directly, or a subclass through its public (Class, Class, Object[]) constructor. Once the facet
 * holds elements, addFacetValue and removeFacetValue build a new array for each change and store
 * it with setFacetValue, instead of altering the stored array in place.
 */
package com.draritra.cobject.facet;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Generic facet array implementation.
 */

public class FacetArray extends Facet implements IFacetArray
{
    private final Class<?> fElementClass;
    /**
     * Zero-length array of the element type; it is returned for empty removals and supplies the
     * runtime type for copies and for toArray.
     */
    private final Object[] fEmptyArray;
    private final Class<? extends IFacet> fFacetElementImplementationClass;

    @SuppressWarnings("unchecked")
    public static <T> Class<T[]> arrayClassFor(final Class<T> clazz)
    {
        try
        {
            // Builds the binary name of a reference array class, so String.class gives
            // "[Ljava.lang.String;" and String[].class; a primitive such as int.class has no such
            // class and ends in NoClassDefFoundError.
            return (Class<T[]>) Class.forName("[L" + clazz.getName() + ";");
        }
        catch (final java.lang.ClassNotFoundException e)
        {
            throw new java.lang.NoClassDefFoundError("Unable to create array class for " + clazz);
        }
    }

    //--------------------------------------------------------------------------

    // Convenience methods for instantiating facet arrays.

    public static IFacetArray newFacetArrayFor(final String facetClass)
    {
        // The cast selects the varargs (String, Object...) overload; a bare null would also match
        // newFacetArrayFor(String, String).
        return newFacetArrayFor(facetClass, (Object[]) null);
    }

    public static IFacetArray newFacetArrayFor(final Class<?> facetClass)
    {
        return newFacetArrayFor(FacetArray.class, Facet.class, facetClass, (Object[]) null);
    }

    public static IFacetArray newFacetArrayFor(final String facetClass, final Object... values)
    {
        try
        {
            return newFacetArrayFor(FacetArray.class, Facet.class, Class.forName(facetClass), values);
        }
        catch (final ClassNotFoundException e)
        {
            throw new IllegalArgumentException("can't create array facet: " + facetClass, e);
        }
    }

    public static IFacetArray newFacetArrayFor(final Class<?> facetClass, final Object... values)
    {
        return newFacetArrayFor(FacetArray.class, Facet.class, facetClass, values);
    }

    //--------------------------------------------------------------------------

    public static IFacetArray newFacetArrayFor(final String facetArrayElementImplementationClass, final String facetClass)
    {
        return newFacetArrayFor(facetArrayElementImplementationClass, facetClass, (Object[]) null);
    }

    public static IFacetArray newFacetArrayFor(final Class<? extends IFacet> facetArrayElementImplementationClass, final Class<?> facetClass)
    {
        return newFacetArrayFor(FacetArray.class, facetArrayElementImplementationClass, facetClass, (Object[]) null);
    }

    @SuppressWarnings("unchecked")
    public static IFacetArray newFacetArrayFor(final String facetArrayElementImplementationClass, final String facetClass, final Object... values)
    {
        try
        {
            return newFacetArrayFor(FacetArray.class, (Class<? extends IFacet>) Class.forName(facetArrayElementImplementationClass), Class.forName(facetClass), values);
        }
        catch (final ClassNotFoundException e)
        {
            throw new IllegalArgumentException("can't create array facet: " + facetArrayElementImplementationClass + ", " + facetClass, e);
        }
    }

    public static IFacetArray newFacetArrayFor(final Class<? extends IFacet> facetArrayElementImplementationClass, final Class<?> facetClass, final Object... values)
    {
        return new FacetArray(facetArrayElementImplementationClass, facetClass, values);
    }

    //--------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public static IFacetArray newFacetArrayFor(final String facetArrayImplementationClass, final String facetArrayElementImplementationClass, final String facetClass, final Object... values)
    {
        try
        {
            return newFacetArrayFor((Class<? extends IFacetArray>) Class.forName(facetArrayImplementationClass), (Class<? extends IFacet>) Class.forName(facetArrayElementImplementationClass), Class.forName(facetClass), values);
        }
        catch (final ClassNotFoundException e)
        {
            throw new IllegalArgumentException("can't create array facet: " + facetArrayImplementationClass + ", " + facetArrayElementImplementationClass + ", " + facetClass, e);
        }
    }

    public static IFacetArray newFacetArrayFor(final Class<? extends IFacetArray> facetArrayImplementationClass,
                                               final Class<? extends IFacet> facetArrayElementImplementationClass,
                                               final Class<?> facetClass, final Object... values)
    {
        if ((facetArrayImplementationClass == null) || !IFacetArray.class.isAssignableFrom(facetArrayImplementationClass))
        {
            throw new IllegalArgumentException("facet array implementation class must implement IFacetArray: " + facetArrayImplementationClass);
        }

        // FacetArray's own constructor is protected, so it is called directly; getConstructor
        // finds only public constructors.
        if (facetArrayImplementationClass == FacetArray.class)
        {
            return new FacetArray(facetArrayElementImplementationClass, facetClass, values);
        }

        try
        {
            // Subclasses must declare a public (Class, Class, Object[]) constructor; lookup or
            // construction failures surface as IllegalStateException, not the
            // IllegalArgumentException used for bad arguments.
            final Constructor<? extends IFacetArray> constructor = facetArrayImplementationClass.getConstructor(Class.class, Class.class, Object[].class);

            return constructor.newInstance(facetArrayElementImplementationClass, facetClass, values);
        }
        catch (final NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e)
        {
            throw new IllegalStateException("can't instantiate facet array: " + facetArrayImplementationClass, e);
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Create a new facet array containing the specified type of elements.
     *
     * @param facetArrayElementImplementationClass the facet element implementation class
     * @param facetElementClass the class of the elements of the new array
     * @param initialValues optional initial element values to set in the new array
     */

    protected FacetArray(final Class<? extends IFacet> facetArrayElementImplementationClass, final Class<?> facetElementClass, final Object... initialValues)
     {
         // The facet class becomes the element array class, for example String[].class for String
         // elements; IFacetArray keys the facet by the element class instead.
         super(arrayClassFor(facetElementClass));

         if (facetArrayElementImplementationClass == null)
         {
             throw new IllegalArgumentException("facetArrayElementImplementationClass is null");
         }

         // Elements are wrapped in their own facets on demand by elementFacetFor, so singleton
         // implementations, which carry no value, are refused, as are nested arrays.
         if (ISingletonFacet.class.isAssignableFrom(facetArrayElementImplementationClass))
         {
             throw new IllegalArgumentException("cannot use facet array with singleton facets");
         }

         if (IFacetArray.class.isAssignableFrom(facetArrayElementImplementationClass))
         {
             throw new IllegalArgumentException("cannot nest facet arrays");
         }

         fElementClass = facetElementClass;
         fEmptyArray = (Object[]) Array.newInstance(fElementClass, 0);
         fFacetElementImplementationClass = facetArrayElementImplementationClass;

         // addFacetValue is final, so calling it from the constructor cannot run a subclass
         // override on a partly built object; null or empty initial values leave the value null.
         addFacetValue(initialValues);
     }

    @Override
    public Class<?> getFacetElementClass()
    {
        return fElementClass;
    }

    @Override
    public Class<? extends IFacet> getFacetElementImplementationClass()
    {
        return fFacetElementImplementationClass;
    }

    @Override
    public final void addFacetValue(final Object... facetValues)
    {
        if ((facetValues == null) || (facetValues.length == 0))
        {
            return;
        }

        // All elements are checked before any state changes, so a single null rejects the whole
        // call with NullPointerException.
        checkNull(facetValues);

        Object[] facetArray = (Object[]) getFacetValue();

        if (facetArray == null)
        {
            // On the first add, an argument already of the facet's array type is stored as given.
            // Any other array, such as the Object[] of strings built by varargs, is copied into a
            // new array of the element type. An element of the wrong type raises
            // ArrayStoreException.
            facetArray = (facetValues.getClass() == getFacetClass()) ? facetValues : Arrays.copyOf(facetValues, facetValues.length, fEmptyArray.getClass());
        }
        else
        {
            final int len = facetArray.length;

            // Later adds grow a copy and append to it, keeping the stored runtime type and any
            // duplicates: [a] plus (b, c) becomes [a, b, c].
            facetArray = Arrays.copyOf(facetArray, len + facetValues.length);
            System.arraycopy(facetValues, 0, facetArray, len, facetValues.length);
        }

        setFacetValue(facetArray);
    }

    @Override
    public final Object[] removeFacetValue(final Object... facetValues)
    {
        // Null or empty arguments, and a facet with no stored array, remove nothing and return the
        // shared empty array.
        if ((facetValues == null) || (facetValues.length == 0))
        {
            return fEmptyArray;
        }

        // Collects the stored objects that matched, not the arguments; its size also tracks how
        // far the live part of the working copy has shrunk.
        final Collection<Object> removed = new ArrayList<>(facetValues.length);
        Object[] facetArray = (Object[]) getFacetValue();

        if (facetArray == null)
        {
            return fEmptyArray;
        }

        // Works on a clone, so the stored array is left untouched and is replaced only when
        // something matched.
        facetArray = facetArray.clone();

        for (final Object facetValue : facetValues)
        {
            if (facetValue == null)
            {
                continue;
            }

            // The live part of the array shrinks by one per match. A match is overwritten by
            // shifting the rest left within a copy of the current array. Example: [a, b, c] minus b
            // becomes [a, c, c] with one element removed, and is then trimmed to [a, c] below.
            for (int i = 0; i < (facetArray.length - removed.size()); i++)
            {
                if (facetValue.equals(facetArray[i]))
                {
                    removed.add(facetArray[i]);

                    // When the match is the last live element, there is nothing to shift.
                    if (i < (facetArray.length - removed.size()))
                    {
                        System.arraycopy(facetArray, i + 1, facetArray, i, facetArray.length - removed.size() - i);
                    }

                    // Rechecks the same index, which now holds the next element, so every equal
                    // occurrence is removed: [a, b, b] minus b removes both copies and leaves [a].
                    i--;
                }
            }
        }

        if (!removed.isEmpty())
        {
            setFacetValue(Arrays.copyOf(facetArray, facetArray.length - removed.size()));
        }

        // The returned array has the element type; a value passed twice is removed on the first
        // pass and adds nothing on the second.
        return removed.toArray(fEmptyArray);
    }

    /**
     * Called by addFacetValue so that stored arrays never contain null.
     */
    private static void checkNull(final Object[] values)
    {
        for (final Object value : values)
        {
            if (value == null)
            {
                throw new NullPointerException("array facet values must not be null");
            }
        }
    }
}
