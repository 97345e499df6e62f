package com.draritra.cobject;

import com.glide.path.IPath;
import com.glide.path.PathSegment;
import com.draritra.cobject.facet.Facet;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.facet.IFieldFacetClass;
import com.draritra.cobject.impl.FacetedObject;
import com.draritra.cobject.impl.IComplexObjectFieldParent;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A ComplexObjectField defines a field in an {@link IComplexObjectSchema}.
 */
public class ComplexObjectField<T extends ComplexObjectType> extends FacetedObject implements IComplexObjectField, IFacetedParent {
    /**
     * The field's own type is its only intrinsic facet, and this one shared immutable set is
     * returned to every caller.
     */
    private static final Set<Class<?>> INTRINSIC_FACET_CLASSES = Collections.singleton(ComplexObjectType.class);

    /**
     * Cached hash code, computed once at construction from the name, type and facet classes.
     */
    private final int fHashCode;

    /**
     * Create a new unnested field with a wildcard type.
     * @param name The field name (which must match {@link PathSegment#NODE_SEGMENT_NAME_VALIDATOR})
     * @return The new field
     */
    public static IComplexObjectField newField(CharSequence name) {
        return newField(name, ComplexObjectNamespace.ANY, null, null);
    }

    /**
     * Create a new unnested field with a wildcard type.
     * @param name The field name (which must match {@link PathSegment#NODE_SEGMENT_NAME_VALIDATOR})
     * @param facets Optional facets to set for the new field
     * @return The new field
     */
    public static IComplexObjectField newField(CharSequence name, Iterable<IFacet> facets) {
        return newField(name, ComplexObjectNamespace.ANY, null, facets);
    }

    /**
     * Create a new unnested field.
     * @param name The field name (which must match {@link PathSegment#NODE_SEGMENT_NAME_VALIDATOR})
     * @param type The field type.
     * @return The new field
     */
    public static <T extends ComplexObjectType> IComplexObjectField newField(CharSequence name, ComplexObjectType type) {
        return newField(name, type, null, null);
    }

    /**
     * Create a new unnested field.
     * @param name The field name (which must match {@link PathSegment#NODE_SEGMENT_NAME_VALIDATOR})
     * @param type The field type.
     * @param facets Optional facets to set for the new field
     * @return The new field
     */
    public static <T extends ComplexObjectType> IComplexObjectField newField(CharSequence name,
                                                                             ComplexObjectType type,
                                                                             Iterable<IFacet> facets) {
        return newField(name, type, null, facets);
    }

    /**
     * Create a new nested field.
     * @param name The field name (which must match {@link PathSegment#NODE_SEGMENT_NAME_VALIDATOR})
     * @param type The field type.
     * @param parent The parent of this child field
     * @return The new field
     */
    public static <T extends ComplexObjectType> IComplexObjectField newField(CharSequence name,
                                                                             ComplexObjectType type,
                                                                             IComplexObjectFieldParent parent) {
        return newField(name, type, parent, null);
    }

    /**
     * Create a nested child field.
     * @param name The field name (which must match {@link PathSegment#NODE_SEGMENT_NAME_VALIDATOR})
     * @param type The field type.
     * @param parent The parent of this child field
     * @param facets Optional facets to set for the new field
     * @return The new field
     */
    public static <T extends ComplexObjectType> IComplexObjectField newField(CharSequence name,
                                                                             ComplexObjectType type,
                                                                             IComplexObjectFieldParent parent,
                                                                             Iterable<IFacet> facets) {
        // A null name is also rejected here, so every field built through newField has a name that
        // matches the path segment validator.
        if (name == null || !PathSegment.NODE_SEGMENT_NAME_VALIDATOR.matcher(name).matches()) {
            throw new IllegalFieldNameException("Invalid field name: " + name);
        }

        // The constructor hashes the type, so without this check a null type would fail there with
        // a NullPointerException instead of this message.
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        return new ComplexObjectField<>(name, type, parent, facets);
    }

    /**
     * This constructor skips the name and type checks in newField. Callers in the package must
     * pass a valid name and a non-null type.
     */
    ComplexObjectField(CharSequence name, T type) {
        this(name, type, null, null);
    }

    /**
     * Facets passed here are set even when a parent is given, because only the public setFacet
     * checks for a parent.
     */
    private ComplexObjectField(CharSequence name, T type, IComplexObjectFieldParent parent, Iterable<IFacet> facets) {
        super(name.toString(), type);
        fParent = parent;
        fType = type;
        // The hash is fixed here from the name, the type and the class names of the initial
        // facets. Facets set later through setFacet do not change it.
        int hc = name.toString().hashCode() ^ type.hashCode();
        hc ^= internalSetFacets(facets); // set facets before hashCode is set since facets are included in the hashCode
        fHashCode = hc;
    }

    @Override
    public IComplexObjectFieldParent getFieldParent() {
        return fParent;
    }

    /**
     * Set this field's parent. A parent that is already set cannot be replaced by a different one.
     */
    @Override
    public void setFieldParent(IComplexObjectFieldParent fieldParent) {
        // Setting the same parent again is allowed, compared by reference. Once a parent is set,
        // it can be neither replaced nor cleared with null.
        if (fParent != null && fParent != fieldParent) {
            throw new IllegalStateException("ComplexObjectField parent already set");
        }

        fParent = fieldParent;
    }

    @Override
    public T getType() {
        return fType;
    }

    @Override
    public Set<Class<?>> getIntrinsicFacetClasses() {
        return INTRINSIC_FACET_CLASSES;
    }

    @Override
    public IFacet getIntrinsicFacet(Class<?> facetClass) {
        // This matches when facetClass is the type's own runtime class or a superclass or interface
        // of it. A subclass of the type's class gives null.
        return facetClass.isAssignableFrom(fType.getClass()) ? fType.asFacet() : null;
    }

    @Override
    public IFaceted getFacetedChild(PathSegment childSegment) {
        // A field has no children of its own, so navigation and facet lookups below go through its
        // type.
        return getType().getFacetedChild(childSegment);
    }

    @Override
    public Collection<? extends IFaceted> getFacetedChildren() {
        return getType().getFacetedChildren();
    }

    @Override
    public Map<String, ? extends IFaceted> getFacetedChildrenMap() {
        return getType().getFacetedChildrenMap();
    }

    @Override
    public Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(Class<?>... facetClasses) {
        return getType().getFacetsIncludingChildrenForClasses(facetClasses);
    }

    @Override
    public Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(Iterable<? extends PathSegment> relativePath, Class<?>... facetClasses) {
        return getType().getFacetsIncludingChildrenForClasses(relativePath, facetClasses);
    }

    @Override
    public Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(PathSegment childSegment, Class<?>... facetClasses) {
        return getType().getFacetsIncludingChildrenForClasses(childSegment, facetClasses);
    }

    /**
     * Set a facet ONLY while the field has no parent.
     *
     * @param facet Facet to set
     */
    @Override
    public void setFacet(IFacet facet) {
        // Once a parent is set, no more facets can be added, whether or not the field was given
        // facets at construction.
        if (getFieldParent() != null) {
            throw new UnsupportedOperationException("Facets may only be set when a complex object field is created");
        }

        internalSetFacet(facet);
    }

    @Override
    public boolean removeFacet(IFacet facet) {
        // Removal follows the same rule as setFacet and is allowed only while no parent is set.
        if (getFieldParent() != null) {
            throw new UnsupportedOperationException("Facets may not be removed from a complex object field");
        }
        return super.removeFacet(facet);
    }

    /**
     * @throws UnsupportedOperationException if this method is called
     */
    @Override
    public Collection<IFacet> removeFacetsForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
        // Bulk removal is refused whether or not a parent is set.
        throw new UnsupportedOperationException("Facets may not be removed from a complex object field.");
    }

    /**
     * @throws UnsupportedOperationException if this method is called
     */
    @Override
    public Collection<IFacet> retainOnlyFacetsForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object field.");
    }

    /**
     * @throws UnsupportedOperationException if this method is called
     */
    @Override
    public Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object field.");
    }

    /**
     * @throws UnsupportedOperationException if this method is called
     */
    @Override
    public Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object field.");
    }

    /**
     * @throws UnsupportedOperationException if this method is called
     */
    @Override
    public Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(PathSegment childSegment, boolean returnRemovedFacets, Class<?>... facetClasses) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object field.");
    }

    /**
     * @throws UnsupportedOperationException if this method is called
     */
    @Override
    public Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses(PathSegment childSegment, boolean returnRemovedFacets, Class<?>[] facetClasses) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object field.");
    }

    /**
     * Provides the name for this field
     */
    @Override
    public String toString() {
        // Only the name is returned, so fields that differ only in type or facets print the same.
        return fName;
    }

    @Override
    public final int hashCode() {
        return fHashCode;
    }

    /**
     * Two fields are equal only if they have the same name AND type AND they have the same facets.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // The cached hash is a cheap first filter. Another IComplexObjectField whose hashCode uses
        // a different formula is never equal to this one, even with the same name, type and
        // facets.
        if (obj instanceof IComplexObjectField && obj.hashCode() == hashCode()) {
            IComplexObjectField f = (IComplexObjectField)obj;
            // Facets are compared by value across all facet classes, while the hash only used
            // facet class names.
            return fName.equals(f.getName()) && fType.equals(f.getType()) &&
                    Facet.facetsEqual(getFacetsForClasses(false, IFaceted.ALL_FACETS), f.getFacetsForClasses(false, IFaceted.ALL_FACETS));
        }

        return false;
    }

    /**
     * Sets a facet after checking that its class is a field facet class.
     */
    private void internalSetFacet(IFacet facet) {
        // Every facet, whether from the constructor or from setFacet, passes this class check. A
        // null facet fails here with a NullPointerException.
        if (!IFieldFacetClass.class.isAssignableFrom(facet.getFacetClass())) {
            throw new IllegalArgumentException("Facet classes attached to fields must extend or implement IFieldFacetClass.");
        }

        super.setFacet(facet);
    }

    /**
     * Constructor only code which sets field facets
     * @return shallow facet set hash code
     */
    private int internalSetFacets(Iterable<IFacet> facets) {
        // With null or empty facets the result is 0, which leaves the hash as the name hash XOR
        // the type hash.
        int hashCode = 0;
        if (facets != null) {
            for (IFacet facet : facets) {
                internalSetFacet(facet);
                // Only class names count, and XOR cancels repeats. Two facets of one class
                // contribute 0, the same as having none.
                hashCode ^= facet.getFacetClass().getName().hashCode();
            }
        }

        return hashCode;
    }

    private IComplexObjectFieldParent fParent;

    private final T fType;
}
