/*
 * Builds and describes facets, each pairing a facet class with an optional value. Every
 * newFacetFor overload ends in the (Class, Class, Object) method. That method routes array
 * implementations to FacetArray and returns the FACET constant of singleton implementations. Any
 * other implementation is built by calling its (Class, Object) constructor reflectively. Instances
 * of this class hold a fixed, non-null facet class and a replaceable value; equality, hashing and
 * the null-tolerant static accessors are all defined on that pair.
 */
package com.draritra.cobject.facet;

import com.glide.util.WhitelistedClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Objects;

/**
 * Generic facet implementation.
 */

public class Facet implements IFacet
{
    /**
     * Mask of modifiers that a singleton's FACET field must carry; the check masks the field's
     * modifiers and requires every one of these bits.
     */
    private static final int SINGLETON_FACET_MODIFIERS = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;

    private final Class<?> fClass;
    private Object fValue;

    /**
     * Returns the facet class for the specified facet or null if the facet is null.
     *
     * @param facet the facet
     * @return the facet class or null
     */
    public static Class<?> facetClassOf(final IFacet facet)
    {
        return facet == null ? null : facet.getFacetClass();
    }

    /**
     * Returns the facet value for the specified facet or null if the facet is null.
     *
     * @param facet the facet
     * @return the facet value or null
     */
    public static <T> T facetValueOf(final IFacet facet)
    {
        return facet == null ? null : facet.getFacetValue();
    }

    //--------------------------------------------------------------------------

    public static IFacet newFacetFor(final String facetClass)
    {
        return newFacetFor(facetClass, null);
    }

    public static IFacet newFacetFor(final String facetClass, final Object value)
    {
        try
        {
            // The name resolves through WhitelistedClassLoader, and then the Class overload picks
            // the implementation class; lookup and reflection failures come back as
            // IllegalArgumentException naming the requested class.
            return newFacetFor(WhitelistedClassLoader.get().getClass(facetClass), value);
        }
        catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException e)
        {
            throw new IllegalArgumentException("can't create facet: " + facetClass, e);
        }
    }

    public static <F extends IFacet> F newFacetFor(final String implementationClass, final String facetClass)
    {
        return newFacetFor(implementationClass, facetClass, null);
    }

    @SuppressWarnings("unchecked")
    public static <F extends IFacet> F newFacetFor(final String implementationClass, final String facetClass, final Object value)
    {
        try
        {
            return (F) newFacetFor(WhitelistedClassLoader.get().getClass(implementationClass), 
        			WhitelistedClassLoader.get().getClass(facetClass), value);        
        }
        catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException e)
        {
            throw new IllegalArgumentException("can't create facet: " + implementationClass + ", " + facetClass, e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static IFacet newFacetFor(final Class<?> facetClass)
    {
        // A subclass of FacetClass serves as its own implementation, so
        // newFacetFor(DefaultValueFacet.class) builds a DefaultValueFacet whose facet class is
        // DefaultValueFacet.class; any other class, say String.class, gets a generic Facet with
        // facet class String.class.
        return newFacetFor((Class) (FacetClass.class.isAssignableFrom(facetClass) ? facetClass : Facet.class), facetClass, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static IFacet newFacetFor(final Class<?> facetClass, final Object value)
    {
        return newFacetFor((Class) (FacetClass.class.isAssignableFrom(facetClass) ? facetClass : Facet.class), facetClass, value);
    }

    public static <F extends IFacet> F newFacetFor(final Class<F> implementationClass, final Class<?> facetClass)
    {
        return newFacetFor(implementationClass, facetClass, null);
    }

    @SuppressWarnings("unchecked")
    public static <F extends IFacet> F newFacetFor(final Class<F> implementationClass, final Class<?> facetClass, final Object value)
    {
        if ((implementationClass == null) || (facetClass == null))
        {
            throw new IllegalArgumentException("null class");
        }

        if (implementationClass.isInterface() || !IFacet.class.isAssignableFrom(implementationClass))
        {
            throw new IllegalArgumentException("implementation class must implement IFacet: " + implementationClass);
        }

        if (IFacetArray.class.isAssignableFrom(implementationClass))
        {
            // Array implementations take an element array: null stays null (an empty array facet),
            // an array value is used as the element list, and a single value is wrapped, so 5
            // becomes {5}. Elements are implemented by the generic Facet.
            final Object[] values = ((value == null) || value.getClass().isArray()) ? (Object[]) value : new Object[]{value};

            return (F) FacetArray.newFacetArrayFor(implementationClass.asSubclass(IFacetArray.class), Facet.class, facetClass, values);
        }

        if (ISingletonFacet.class.isAssignableFrom(implementationClass))
        {
            try
            {
                // Singletons are never constructed here; the instance in the class's own FACET
                // field is returned, after checking that the field is public static final and
                // declared with exactly the implementation type.
                final Field facet = implementationClass.getDeclaredField("FACET");

                if ((facet.getModifiers() & SINGLETON_FACET_MODIFIERS) != SINGLETON_FACET_MODIFIERS)
                {
                    throw new IllegalArgumentException(implementationClass + ".FACET field must be public static final");
                }

                if (facet.getType() != implementationClass)
                {
                    throw new IllegalArgumentException(implementationClass + ".FACET field must be the same type as the class it is declared in");
                }

                return (F) facet.get(null);
            }
            catch (final NoSuchFieldException | IllegalAccessException e)
            {
                throw new IllegalArgumentException(implementationClass + " must provide public static final FACET field", e);
            }
        }

        try
        {
            // Every other implementation needs a (Class, Object) constructor, which may be
            // non-public, like Facet's protected one.
            final Constructor<F> constructor = implementationClass.getDeclaredConstructor(Class.class, Object.class);
            // The original accessibility flag is saved so the finally block can restore it after
            // instantiation, whether or not the constructor throws.
            final boolean accessibility = constructor.isAccessible();

            try
            {
                if (!accessibility)
                {
                    constructor.setAccessible(true);
                }

                return constructor.newInstance(facetClass, value);
            }
            finally
            {
                if (!accessibility)
                {
                    constructor.setAccessible(false);
                }
            }
        }
        catch (final NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e)
        {
            // Exceptions thrown inside the constructor arrive wrapped in InvocationTargetException
            // and are reported as this same error, with the cause attached.
            throw new IllegalArgumentException(implementationClass + " must provide a constructor with parameters (Class, Object)", e);
        }
    }

    /**
     * Compares sizes, then checks that c2 contains each element of c1; duplicates are not counted,
     * so [a, a] and [a, b] compare equal. Null collections throw NullPointerException.
     */
    public static boolean facetsEqual(final Collection<IFacet> c1, final Collection<IFacet> c2)
    {
        if (c1.size() != c2.size())
        {
            return false;
        }

        for (final IFacet f1 : c1)
        {
            if (!c2.contains(f1))
            {
                return false;
            }
        }

        return true;
    }

    //--------------------------------------------------------------------------

    /**
     * Create a new facet for the specified facet class.
     *
     * @param facetClass the facet class
     */

    protected Facet(final Class<?> facetClass)
    {
        // The facet class is the facet's identity and the key that IFacet exposes, so it is
        // required; the value may stay null.
        if (facetClass == null)
        {
            throw new IllegalArgumentException("null facet class");
        }

        fClass = facetClass;
    }

    /**
     * Create a new facet with the specified facet class and value.
     *
     * @param facetClass the facet class
     * @param value the facet value
     */

    protected Facet(final Class<?> facetClass, final Object value)
    {
        this(facetClass);

        fValue = value;
    }

    @Override
    public Class<?> getFacetClass()
    {
        return fClass;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFacetValue()
    {
        return (T) fValue;
    }

    @Override
    public void setFacetValue(final Object facetValue)
    {
        fValue = facetValue;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Any IFacet implementation, including singletons and arrays, can equal a Facet as long as
        // its class and value match.
        if (!(o instanceof IFacet))
        {
            return false;
        }

        final IFacet facet = (IFacet) o;

        // Values are compared with Objects.equals, so array values such as FacetArray's match only
        // when they are the same array instance; hashCode uses the same pair.
        return Objects.equals(fClass, facet.getFacetClass()) && Objects.equals(fValue, facet.getFacetValue());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(fClass, fValue);
    }

    @Override
    public String toString()
    {
        return "Facet<" + fClass.getName() + ">: " + fValue;
    }
}
