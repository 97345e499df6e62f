package com.draritra.cobject.impl;

import com.glide.path.IPath;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.draritra.cobject.IFaceted;
import com.draritra.cobject.IFacetedParent;
import com.draritra.cobject.facet.IFacet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of {@link IFacetedParent} that can contain {@link IFaceted}
 * children with arbitrary names.
 *
 */
public class FacetedParent extends FacetedObject implements IFacetedParent {

    /**
     * A map containing the object's children.
     * @see #children()
     */
    protected Map<String, ? extends IFaceted> fChildren;

    // =========================================================================

    /**
     * Creates a new facet node with the given name. The object's parent
     * defaults to null (i.e. the object initially has no parent).
     *
     * @param name the object's name
     */
    public FacetedParent(String name) {
        super(name);
    }

    /**
     * Creates a new facet node with the given name and parent.
     *
     * @param name the object's name
     * @param parent the object's parent node
     */
    public FacetedParent(String name, IFacetedParent parent) {
        super(name, parent);
    }

    // =========================================================================

    @Override
    public IFaceted getFacetedChild(PathSegment childSegment) {
        // Lookup is by segment name only. A null map (nothing added yet, or cleared) or a null
        // segment gives null, and the map is not created here.
        return fChildren != null && childSegment != null ?
            fChildren.get(childSegment.segmentName()) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<? extends IFaceted> getFacetedChildren() {
        // Never returns null: with no map it is an empty set. Otherwise it is a read-only view
        // that follows later changes to the children.
        return fChildren == null ?
            Collections.emptySet() :
            Collections.unmodifiableCollection(fChildren.values());
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, ? extends IFaceted> getFacetedChildrenMap() {
        // Same rule as the collection form: an empty map when none exists, or else a read-only
        // live view keyed by child name.
        return fChildren == null ?
            Collections.emptyMap() :
            Collections.unmodifiableMap(fChildren);
    }

    @Override
    public final void addChild(IFaceted child) {
        // A null child is silently ignored. The child's own name is the key, so the name check in
        // addChild0 always passes here.
        if (child != null)
            addChild0(child.getName(), child);
    }

    @Override
    public final void addChild(PathSegment childSegment, IFaceted child) {
        // The segment name must equal child.getName(), or addChild0 throws
        // IllegalArgumentException.
        if (child != null && childSegment != null)
            addChild0(childSegment.segmentName(), child);
    }

    /**
     * @throws IllegalArgumentException if {@code name} is null or
     *    different than {@code child.getName()}.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void addChild0(String name, IFaceted child) {
        if (child == null)
            return ;

        // The key must be the child's own name, so map keys and child names stay consistent for
        // lookup and removal.
        if (name == null || !name.equals(child.getName()))
            throw new IllegalArgumentException(
                "complex object name mismatch: can't add child " + "\"" +
                 child.getName() + "\"" + " as " + "\"" + name + "\"");

        // The raw cast lets put work through the wildcard map type. put replaces any child already
        // under this name, and that child is kept so its facet group can be detached below.
        IFaceted currChild = (IFaceted) ((Map) children()).put(name, child);
        // The parent link is set only after the child is in the map.
        child.setFacetParent(this);
        // Facet-group bookkeeping runs only when this object has a group. Otherwise only the map
        // and the parent link change.
        if (getFacetGroup() != null) {
            // Detach anything in the intended position that's attached
            if (currChild instanceof FacetGroupOwner) {
                FacetGroupOwner fgo = (FacetGroupOwner) currChild;
                if (fgo.getFacetGroup() != null) {
                    fgo.getFacetGroup().detachGroup();
                }
            }
            // Now attach whatever's replacing that
            if (child instanceof FacetGroupOwner) {
                FacetGroupOwner fgo = (FacetGroupOwner) child;
                if (fgo .getFacetGroup() != null) {
                    // The new child's group goes under this object's group, so group ancestry
                    // follows the child tree.
                    getFacetGroup().attachGroup(fgo.getFacetGroup());
                }
            }
        }
    }

    @Override
    public final boolean removeChild(IFaceted child) {
        // Removes by the child's own name.
        return child != null && removeChild0(child.getName(), child);
    }

    @Override
    public final boolean removeChild(PathSegment childSegment, IFaceted child) {
        return child != null && childSegment != null &&
            removeChild0(childSegment.segmentName(), child);
    }

    protected boolean removeChild0(String name, IFaceted child) {
        // Reads the field directly rather than calling children(), so removing from an empty
        // parent never allocates a map.
        if (child == null || fChildren == null) {
            return false;
        } else {
            // Two-argument remove succeeds only if the name currently maps to this child. A child
            // already replaced under the same name is not removed, and false is returned.
            boolean removed = fChildren.remove(name, child);
            if (removed) {
                child.setFacetParent(null);

                // Check to see if child has attached facet group that needs to be unattached
                if (getFacetGroup() != null 
                    && child instanceof FacetGroupOwner) {
                    FacetGroup fg = ((FacetGroupOwner) child).getFacetGroup();
                    // Detaches only when the child's group sits directly under this object's
                    // group. A group attached elsewhere is left alone.
                    if (fg != null && getFacetGroup() == fg.getParentGroup()) {
                        fg.detachGroup();
                    }
                }
            }
            return removed;
        }
    }

    /**
     * The public overloads are final. They resolve the relative path with getChildPath and funnel
     * into the protected ...0 methods, which are the override points.
     */
    @Override
    public final Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(
        CharSequence relativePath, Class<?> ... facetClasses) {
        return getFacetsIncludingChildrenForClasses0(getChildPath(relativePath), facetClasses);
    }

    @Override
    public final Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(
        PathSegment childSegment, Class<?> ... facetClasses) {
        return getFacetsIncludingChildrenForClasses0(getChildPath(childSegment), facetClasses);
    }

    @Override
    public final Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(
        Class<?> ... facetClasses) {
        return getFacetsIncludingChildrenForClasses0(facetClasses);
    }

    @Override
    public final Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(
        Iterable<? extends PathSegment> relativePath, Class<?> ... facetClasses) {
        return getFacetsIncludingChildrenForClasses0(getChildPath(relativePath), facetClasses);
    }

    protected Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses0(
        CharSequence relativePath, Class<?> ... facetClasses) {
        return getFacetsIncludingChildrenForClasses0(getChildPath(relativePath), facetClasses);
    }

    protected Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses0(
        PathSegment childSegment, Class<?> ... facetClasses) {
        return getFacetsIncludingChildrenForClasses0(getChildPath(childSegment), facetClasses);
    }

    protected Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses0(
        Iterable<? extends PathSegment> relativePath, Class<?> ... facetClasses) {
        return getFacetsIncludingChildrenForClasses0(getChildPath(relativePath), facetClasses);
    }

    /**
     * Removes from this object and from its children recursively
     * the {@code IFacet} instances that are assignable to any of
     * the given {@code facetClasses}.
     *
     * @param returnRemovedFacets {@code true} if a mapping of the objects'
     *    paths to the {@code IFacet} instances removed should be returned
     * @param facetClasses the {@code IFacet} sub-classes to remove
     *
     * @return a mapping of the objects' paths to the removed {@code IFacet}
     *    instances
     */
    @Override
    public Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses(
        boolean returnRemovedFacets, Class<?> ... facetClasses) {
        return removeFacetsIncludingChildrenForClasses0(returnRemovedFacets, facetClasses);
    }

    /**
     * Removes from this object and from its children recursively
     * the {@code IFacet} instances that are not assignable to any of
     * the given {@code facetClasses}.
     *
     * @param returnRemovedFacets {@code true} if a mapping of the objects'
     *    paths to the {@code IFacet} instances removed should be returned
     * @param facetClasses the {@code IFacet} sub-classes to retain
     *
     * @return a mapping of the objects' paths to the removed {@code IFacet}
     *    instances
     */
    @Override
    public Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(
        boolean returnRemovedFacets, Class<?> ... facetClasses) {
        return retainOnlyFacetsIncludingChildrenForClasses0(returnRemovedFacets, facetClasses);
    }

    /**
     * For the object found by traversing {@code relativePath},
     * removes from it and from its children recursively any
     * {@code IFacet} instances that are not assignable to any of the
     * given {@code facetClasses}.
     *
     * @param relativePath the path of the object relative to this one
     * @param returnRemovedFacets {@code true} if the removed facets should
     *    be returned
     * @param facetClasses the {@code IFacet} sub-classes to retain
     *
     * @return a mapping of the objects' paths to the removed {@code IFacet}
     *    instances
     */
    @Override
    public Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(
        Iterable<? extends PathSegment> relativePath, boolean returnRemovedFacets, Class<?> ... facetClasses) {
        return retainOnlyFacetsIncludingChildrenForClasses0(getChildPath(relativePath), returnRemovedFacets, facetClasses);
    }

    /**
     * For the child found at {@code childSegment},
     * removes from it and from its children recursively any
     * {@code IFacet} instances that are not assignable to any of the
     * given {@code facetClasses}.
     *
     * @param childSegment the segment of the child
     * @param returnRemovedFacets {@code true} if the removed facets should
     *    be returned
     * @param facetClasses the {@code IFacet} sub-classes to retain
     *
     * @return a mapping of the objects' paths to the removed {@code IFacet}
     *    instances
     */
    @Override
    public Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(
        PathSegment childSegment, boolean returnRemovedFacets, Class<?> ... facetClasses) {
        return retainOnlyFacetsIncludingChildrenForClasses0(getChildPath(childSegment), returnRemovedFacets, facetClasses);
    }

    @Override
    public Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses(
        Iterable<? extends PathSegment> relativePath, boolean returnRemovedFacets,
        Class<?> ... facetClasses) {
        return removeFacetsIncludingChildrenForClasses0(getChildPath(relativePath), returnRemovedFacets, facetClasses);
    }

    @Override
    public Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses(
        PathSegment childSegment, boolean returnRemovedFacets, Class<?>[] facetClasses) {
        return removeFacetsIncludingChildrenForClasses0(getChildPath(childSegment), returnRemovedFacets, facetClasses);
    }

    // =========================================================================

    protected synchronized Map<String, ? extends IFaceted> children() {
        // The map is created lazily. Synchronization makes concurrent first calls share one map.
        if (fChildren == null) {
            fChildren = new HashMap<>();
        }
        return fChildren;
    }

    protected synchronized void clearChildren() {
        // Drops the map instead of emptying it. Readers treat null as no children, and the next
        // children() call creates a fresh map.
        fChildren = null;
    }

    @Override
    protected NodePath getChildPath0(Iterable<? extends PathSegment> relativePath) {
        return getChildPath(relativePath);
    }

    @Override
    protected NodePath getChildPath0(CharSequence relativePath) {
        // A dot-separated string is split into segments and then resolved like the iterable form.
        return getChildPath(Path.segmentIterableFor(relativePath));
    }

    @Override
    protected NodePath getChildPath0(PathSegment childSegment) {
        return getChildPath(childSegment);
    }
}
