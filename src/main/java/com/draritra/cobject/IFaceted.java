package com.draritra.cobject;

import com.glide.collections.IKeyed;
import com.glide.path.IPathed;
import com.glide.util.ClassUtil;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.impl.IComplexTyped;
import com.draritra.cobject.impl.NodePath;
import com.draritra.cobject.impl.NullComplexValue;

import java.util.Collection;

/**
 * <p>Interface for objects that carry facets.</p>
 *
 */
public interface IFaceted extends IPathed, IKeyed<String> {

    /**
     * Returns null for null, the object itself when it is already a value, and otherwise wraps the
     * faceted object with the type from getTypeForFaceted.
     */
    static IComplexValue getComplexValueForFaceted(IFaceted faceted)
    {
        if (faceted == null) {
            return null;
        } else if (faceted instanceof IComplexValue) {
            return (IComplexValue) faceted;
        } else {
            Object value = faceted;
            if (faceted instanceof IComplexValue) {
                value = ((IComplexValue) faceted).getValue();
                if (value instanceof IComplexValue) {
                    return (IComplexValue) value;
                }
            }
            // Here value is the faceted object itself, so the wrapper holds that object as its
            // value.
            return (value == null ? NullComplexValue.INSTANCE : new ComplexValue(getTypeForFaceted(faceted), value));
        }
    }

    static ComplexObjectType getTypeForFaceted(IFaceted faceted)
    {
        // Checked in order: a type is its own type, a typed object reports its type, and anything
        // else is ANY. Null gives null.
        return faceted == null ? null : faceted instanceof ComplexObjectType ? (ComplexObjectType) faceted : faceted instanceof IComplexTyped ? ((IComplexTyped) faceted).getType() : ComplexObjectNamespace.ANY;
    }

    static final Class[] NO_FACETS = new Class[0];
    static final Class[] ALL_FACETS = new Class[] { Object.class };

	/**
     * Get this object's facet parent.
	 */
	IFacetedParent getFacetParent();

	/**
     * Set this object's facet parent. This is intended to be called from
     * IFacetedParent internal implementations of child manipulation functions
     * and cached hierarchies. Callers should take care to not create cycles
     * or improperly detach or attach tree of objects.
     *
     * @param newParent the new parent for this instance
     *
	 */
    void setFacetParent(IFacetedParent newParent);

    /**
     * Leaves must return true, whereas any non-leaf object must return false.
     */
    default boolean isLeaf() {return true;}

    /**
     * Determine whether this instance has no facet parent.
     * This will be true only if {@link #getFacetParent()} returns null.
     *
     * @return true iff {@link #getFacetParent()} is null
     */
    default boolean isRoot() {
        return getFacetParent() == null;
    }

    /**
     * Follows the chain of facet parents up to the topmost one.
     *
     * @return the facet root of this instance
     */
    default IFaceted getFacetRoot()
    {
        IFaceted p = getFacetParent();
        // The p != this check only stops a node that is its own parent. A longer cycle of parents
        // recurses without end.
        return p != null && p != this ? p.getFacetRoot() : this;
    }

    @Override
    NodePath getPath();

    @Override
    default String key()
    {
        // Keys are names, so siblings sharing a name share a key.
        return getName();
    }

	/**
	 * Same as calling {@link #getFacet(boolean, Class) getFacet(true, cls)}.
	 * @param cls The facet class to look up.
	 * @return The facet associated with the given class.
	 */
    default IFacet getFacet(Class<?> cls) {
		// Parent facets are consulted by default.
		return getFacet(true, cls);
	}

	 /**
     * Get a facet from a lookup class.
     * @param propagate Whether parent facets may be used if this object has no matching facet.
	 * @param cls The facet class to look up.
	 * @return The matching facet, or null if there is none.
	 * @see #getFacetsForClasses(boolean, Class...)
	 */
	public IFacet getFacet(boolean propagate, Class<?> cls);

    /**
     * Set a facet.
     * @param facet The facet to set.
     * @throws UnsupportedOperationException unless overridden
     */
    default public void setFacet(IFacet facet) {
        throw new UnsupportedOperationException();
    }

    /**
     * Remove a facet.
     * @param facet The facet to remove.
     * @return true iff the facet had been removed
     * @throws UnsupportedOperationException unless overridden
     * @see #setFacet(IFacet)
     */
    default public boolean removeFacet(IFacet facet) {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the facets for the given classes.
     *
	 * @param allowParents Whether parent facets may be used if this object has no matching facet.
	 * @param clss The facet classes to look up.
	 * @return A collection of the matching facets.
	 */
    Collection<IFacet> getFacetsForClasses(boolean allowParents, Class<?>... clss);

	/**
	 * @param allowParents Whether parent facets may be used if this object has no matching facet.
	 * @param clss The names of the facet classes to look up.
	 * @return A collection of the matching facets.
	 * @see #getFacetsForClasses(boolean, Class...)
	 */
    default Collection<IFacet> getFacetsForClasses(boolean allowParents, CharSequence... clss) { return getFacetsForClasses(allowParents, ClassUtil.getClasses(clss)); }

    /**
     * Removes facets for the given classes.
     *
     * @param returnRemoved true if the collection of removed facets should be returned, false otherwise
     * @param clss  An array of Java classes you'd like to remove facets for.
     * @return A collection of the removed facets
     * @throws UnsupportedOperationException unless overridden
     */
    default Collection<IFacet> removeFacetsForClasses(boolean returnRemoved, Class<?>... clss) {
        throw new UnsupportedOperationException();
    }

    /**
     * @param returnRemoved true if the collection of removed facets should be returned, false otherwise
     * @param clss  An array of the names of Java classes you'd like to remove facets for.
     * @return A collection of the removed facets
     * @see #removeFacetsForClasses(boolean, Class...)
     */
    default Collection<IFacet> removeFacetsForClasses(boolean returnRemoved, CharSequence... clss) { return removeFacetsForClasses(returnRemoved, ClassUtil.getClasses(clss)); }

   /**
     * Removes all but the facets for the given classes.
     *
     * @param returnRemoved true if the collection of removed facets should be returned, false otherwise
     * @param clss  An array of Java classes whose facets should be kept.
     * @return A collection of the removed facets
     * @throws UnsupportedOperationException unless overridden
     */
    default Collection<IFacet> retainOnlyFacetsForClasses(boolean returnRemoved, Class<?>... clss) {
        throw new UnsupportedOperationException();
    }

    /**
     * @param returnRemoved true if the collection of removed facets should be returned, false otherwise
     * @param clss An array of the names of Java classes whose facets should be kept.
     * @return A collection of the removed facets
     * @see #retainOnlyFacetsForClasses(boolean, Class...)
     */
    default Collection<IFacet> retainOnlyFacetsForClasses(boolean returnRemoved, CharSequence... clss) {
        return retainOnlyFacetsForClasses(returnRemoved, ClassUtil.getClasses(clss));
    }
}
