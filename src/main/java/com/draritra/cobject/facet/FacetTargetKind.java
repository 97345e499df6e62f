package com.draritra.cobject.facet;

import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.IFaceted;
import com.draritra.cobject.IIntrinsicFaceted;

import java.util.EnumSet;
import java.util.Locale;

/**
 * Kinds of facet target.
 */

public enum FacetTargetKind
{
    TYPE(ITypeFacetClass.class, ComplexObjectType.class),
    FIELD(IFieldFacetClass.class, IComplexObjectField.class),
    VALUE(IValueFacetClass.class, IFaceted.class);

    private final Class<? extends IFacetClass> fRequiredFacetClass;
    private final Class<? extends IFaceted> fBaseFacetedClass;
    private final String fLowercaseName;

    /**
     * Get the targets for which the specified class is allowed to be a facet.
     *
     * @param facetClass the class of the facet
     * @return the facet targets which the specified class of facet can be applied
     */
    public static EnumSet<FacetTargetKind> facetTargetsFor(final Class<?> facetClass)
    {
        // A class may match several kinds. IDisplayValueFacetClass, for example, is both a field
        // and a type facet class. An unrelated class yields an empty set.
        final EnumSet<FacetTargetKind> result = EnumSet.noneOf(FacetTargetKind.class);

        for (final FacetTargetKind k : values())
        {
            if (k.getRequiredFacetClass().isAssignableFrom(facetClass))
            {
                result.add(k);
            }
        }

        return result;
    }

    /**
     * Get the target for which a facet is allowed to be applied.
     *
     * @param facetedClass the class of the faceted object
     * @return the facet target for which the specified class uses facets or null if the class does not use facets
     */
    public static FacetTargetKind targetFor(final Class<?> facetedClass)
    {
        // The first match in declaration order wins: TYPE, then FIELD, then VALUE. Intrinsically
        // faceted classes that match none of them are treated as VALUE targets.
        for (final FacetTargetKind k : values())
        {
            if (k.getBaseFacetedClass().isAssignableFrom(facetedClass))
           {
                return k;
            }
        }

        return IIntrinsicFaceted.class.isAssignableFrom(facetedClass) ? VALUE : null;
    }

    /**
     * Determine if the specified class is a facet that is allowed to be (directly) applied to the specified class of faceted.
     *
     * @param facetClass the class of the facet
     * @param facetedClass the class of the faceted
     * @return true if the specified class is a valid and allowed facet for the specified class of faceted
     */
    public static boolean isAllowedFacetClassFor(final Class<?> facetClass, final Class<? extends IFaceted> facetedClass)
    {
        final FacetTargetKind k = targetFor(facetedClass);

        // A class with no facet target allows no facets.
        return (k != null) && k.isAllowedFacetClass(facetClass);
    }
    
    //--------------------------------------------------------------------------

    FacetTargetKind(final Class<? extends IFacetClass> requiredFacetClass, final Class<? extends IFaceted> baseClass)
    {
        fRequiredFacetClass = requiredFacetClass;
        fBaseFacetedClass = baseClass;
        // The name is computed once, so lowercaseName does not allocate on each call.
        fLowercaseName = name().toLowerCase(Locale.ROOT);
    }

    public Class<? extends IFacetClass> getRequiredFacetClass()
    {
        return fRequiredFacetClass;
    }

    public Class<? extends IFaceted> getBaseFacetedClass()
    {
        return fBaseFacetedClass;
    }

    public boolean isAllowedFacetClass(final Class<?> facetClass)
    {
        return fRequiredFacetClass.isAssignableFrom(facetClass);
    }

    public boolean isAllowedTargetClass(final Class<?> facetedClass)
    {
        // This mirrors the intrinsic fallback in targetFor, but accepts a class for every kind
        // whose base it extends, not only the first.
        return fBaseFacetedClass.isAssignableFrom(facetedClass) || ((this == VALUE) && IIntrinsicFaceted.class.isAssignableFrom(facetedClass));
    }

    public boolean isAllowedTarget(final Object faceted)
    {
        // Null is never an allowed target.
        return (faceted != null) && isAllowedTargetClass(faceted.getClass());
    }

    public String lowercaseName()
    {
        return fLowercaseName;
    }
}
