/*
 * Provides a named node of a faceted object graph whose facet operations are handed to a
 * FacetGroup created only when first needed. Reads, removals and child-inclusive queries give
 * null, false or empty results while no group exists; setFacet and the path's facetGroup call
 * group(), which builds one. The name is normalized once at construction, but a parent
 * implementing INamingParent supplies it on each getName call instead. A nested path class exposes
 * the object, its parent and its group through NodePath.
 */
package com.draritra.cobject.impl;

import com.glide.path.IPath;
import com.glide.path.IPathed;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.draritra.cobject.IFaceted;
import com.draritra.cobject.IFacetedParent;
import com.draritra.cobject.INamingParent;
import com.draritra.cobject.facet.IFacet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FacetedObject extends FacetGroupOwner {

    /**
     * Normalized through PathSegment.segmentNodeNameFor; null stays null and shows as _ in path
     * segments.
     */
    protected final String fName;

    /**
     * One path object per instance, answering from live fields, so it stays valid when the parent
     * changes.
     */
    protected final FacetedPath fPath;

    /**
     * Mutable through setFacetParent; it decides getName for naming parents and the separators of
     * nodeToString.
     */
    protected IFacetedParent fParent;

    public FacetedObject(String name) {
        fName = name == null ? null : PathSegment.segmentNodeNameFor(name);
        fPath = new FacetedPath();
    }

    public FacetedObject(String name, IFacetedParent parent) {
        this(name);
        fParent = parent;
    }

    @Override
    public final String getName() {
        // A naming parent chooses the name on every call and fName is ignored; with any other
        // parent or none the stored name is used.
        return fParent instanceof INamingParent ? ((INamingParent)fParent).childName(this) : fName;
    }

    @Override
    public final NodePath getPath() {
        return fPath;
    }

    /*
     * Implementation of IFaceted
     */

    @Override
    public IFacetedParent getFacetParent() {
        return fParent;
    }

    @Override
    public void setFacetParent(IFacetedParent parent) {
        fParent = parent;
    }

    @Override
    public final IFacet getFacet(boolean allowParentFacets, Class<?> facetClass) {
        return getFacet0(allowParentFacets, facetClass);
    }

    protected IFacet getFacet0(String facetClassName) {
        return getFacet0(true, facetClassName);
    }

    protected IFacet getFacet0(Class<?> facetClass) {
        // Reads never create a group: with none yet, every lookup yields null.
        return getFacetGroup() == null ? null : getFacetGroup().getFacet(facetClass);
    }

    // delegate to FacetGroup
    protected IFacet getFacet0(boolean allowParentFacets, Class<?> facetClass) {
        return getFacetGroup() == null ? null : getFacetGroup().getFacet(allowParentFacets, facetClass);
    }

    protected IFacet getFacet0(boolean allowParentFacets, String facetClassName) {
        try {
            // Class.forName resolves the name; an unknown class is treated as an absent facet,
            // yielding null instead of an exception.
            return getFacet0(allowParentFacets, Class.forName(facetClassName));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
    
    @Override
    public void setFacet(IFacet facet) {
        group().setFacet(facet); // lazily create a FacetGroup for the node now
    }

    @Override
    public boolean removeFacet(IFacet facet) {
        // With no group there is nothing to remove, so false is returned without creating one;
        // intrinsic facets still throw inside the group.
        return getFacetGroup() != null && getFacetGroup().removeFacet(facet);
    }

    @Override
    public final Collection<IFacet> getFacetsForClasses(boolean allowParentFacets, Class<?>... facetClasses) {
        return getFacetsForClasses0(allowParentFacets, facetClasses);
    }

    // delegate to FacetGroup

    protected Collection<IFacet> getFacetsForClasses0(boolean allowParentFacets, Class<?>[] facetClasses) {
        // Without a group the result is empty even when allowParentFacets is true, since parent
        // facets are reached only through the group.
        return getFacetGroup() == null ? Collections.<IFacet>emptySet()
                : getFacetGroup().getFacetsForClasses(allowParentFacets, facetClasses);
    }

    protected Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses0(NodePath path, Class<?>[] facetClasses) {
        // An empty map results for a null path, no group, or a null or empty class array;
        // otherwise the group checks that the path lies within this node.
        return path == null || getFacetGroup() == null || facetClasses == null || facetClasses.length == 0 ? Collections.<IPath, Collection<IFacet>>emptyMap() :
            getFacetGroup().getFacetsIncludingChildrenForClasses(path, facetClasses);
    }

    @Override
    public Collection<IFacet> removeFacetsForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
        // Without a group the flag picks between an empty set and null, matching the group's own
        // result for empty classes.
        return getFacetGroup() == null ?
            returnRemovedFacets ? Collections.<IFacet>emptySet() : null :
            getFacetGroup().removeFacetsForClasses(returnRemovedFacets, facetClasses);
    }

    @Override
    public Collection<IFacet> retainOnlyFacetsForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
        return getFacetGroup() == null ?
            returnRemovedFacets ? Collections.<IFacet>emptySet() : null :
            getFacetGroup().retainOnlyFacetsForClasses(returnRemovedFacets, facetClasses);
    }

    protected Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses0(Class<?>[] facetClasses) {
        return getFacetGroup() == null || facetClasses == null || facetClasses.length == 0 ? Collections.<IPath, Collection<IFacet>>emptyMap() :
            getFacetGroup().getFacetsIncludingChildrenForClasses(facetClasses);
    }


    protected Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses0(boolean returnRemovedFacets, Class<?>[] facetClasses) {
        // E.g. no group with returnRemovedFacets false yields null, with true an immutable empty
        // map.
        return getFacetGroup() == null || facetClasses == null || facetClasses.length == 0 ?
            returnRemovedFacets ? Collections.<IPath, Collection<IFacet>>emptyMap() : null :
            getFacetGroup().removeFacetsIncludingChildrenForClasses(returnRemovedFacets, facetClasses);
    }

    protected Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses0(boolean returnRemovedFacets, Class<?>[] facetClasses) {
        // Unlike the group's retain variant, an empty class array here short-circuits to an empty
        // map or null instead of being forwarded.
        return getFacetGroup() == null || facetClasses == null || facetClasses.length == 0 ?
            returnRemovedFacets ? Collections.<IPath, Collection<IFacet>>emptyMap() : null :
            getFacetGroup().retainOnlyFacetsIncludingChildrenForClasses(returnRemovedFacets, facetClasses);
    }

    protected Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses0(
            NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses) {

        return path == null || getFacetGroup() == null || facetClasses == null || facetClasses.length == 0 ?
            returnRemovedFacets ? Collections.<IPath, Collection<IFacet>>emptyMap() : null :
            getFacetGroup().retainOnlyFacetsIncludingChildrenForClasses(path, returnRemovedFacets, facetClasses);
    }



    protected Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses0(
            NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses) {

        return path == null || getFacetGroup() == null || facetClasses == null || facetClasses.length == 0 ?
            returnRemovedFacets ? Collections.<IPath, Collection<IFacet>>emptyMap() : null :
            getFacetGroup().removeFacetsIncludingChildrenForClasses(path, returnRemovedFacets, facetClasses);

    }


    //// HELPERS

    protected NodePath getChildPath0(Iterable<? extends PathSegment> relativePath) {
        // An object that is not an IFacetedParent has no children: an empty relative path resolves
        // to itself and any segment yields null.
        return this instanceof IFacetedParent ?
            ((IFacetedParent)this).getChildPath(relativePath) :
            relativePath.iterator().hasNext() ? null : getPath(); // returns null if 'this' cannot have children
    }

    protected NodePath getChildPath0(CharSequence relativePath) {
        // Parses the text into segments with Path.segmentIterableFor and resolves them as above.
        return getChildPath0(Path.segmentIterableFor(relativePath));
    }

    protected NodePath getChildPath0(PathSegment childSegment) {
        return this instanceof IFacetedParent ? ((IFacetedParent)this).getChildPath(childSegment) : null; // returns null if 'this' cannot have children
    }

    @Override
    public String toString() {
        // Uses the stored fName, not getName, so a naming parent's choice is not shown; a null
        // name prints as null.
        return String.valueOf(fName);
    }

    public StringBuilder nodeToString(StringBuilder sb) {
        // Appends each parent's name, not this object's: for R above A above B, B gives R.A and R
        // gives nothing, since R has no FacetedObject parent.
        return fParent instanceof FacetedObject ? appendNodeName(((FacetedObject)fParent).nodeToString(sb)) : sb;
    }

    private StringBuilder appendNodeName(StringBuilder sb) {
        String name = fParent.getName();
        // No dot at the start or when the parent is an INamingParent; a null parent name prints as
        // _.
        if (sb.length() > 0 && !(fParent instanceof INamingParent))
            sb.append(".");
        return sb.append(name == null ? "_" : name);
    }

    protected Map<IPath, Collection<IFacet>> facetMapForCollection(Collection<IFacet> facets) {
        // E.g. two facets give one entry mapping this path to that collection; null or empty gives
        // an immutable empty map, otherwise a new HashMap.
        if (facets == null || facets.isEmpty())
            return Collections.<IPath, Collection<IFacet>>emptyMap();
        else {
            Map<IPath, Collection<IFacet>> map = new HashMap<IPath, Collection<IFacet>>(4);
            map.put(getPath(), facets);
            return map;
        }
    }

    private final class FacetedPath extends NodePath {

        @Override
        public String segmentName() {
            // Null names become _ so every segment has text.
            return getName() == null ? "_" : getName();
        }

        @Override
        public String getName() {
            return FacetedObject.this.getName();
        }

        @Override
        public FacetedObject facetedObject() {
            return FacetedObject.this;
        }

        @Override
        public IFacetedParent facetedParent() {
            return FacetedObject.this.fParent;
        }

        @Override
        public String leafSegmentName() {
            return segmentName();
        }

        @Override
        public PathSegment rootSegment() {
            NodePath p = this;
            // Climbs parentPath() until it returns null; the topmost path reached is the root
            // segment.
            while (p.parentPath() != null)
                p = p.parentPath();

            return p;
        }

        @Override
        public String rootSegmentName() {
            // Named through getFacetRoot rather than by climbing parent paths as rootSegment does.
            return FacetedObject.this.getFacetRoot().getName();
        }

        @Override
        public IFaceted commonAncestorFacetedObject(NodePath p) {
            // A path compared with itself shortcuts to this object; other cases use NodePath's
            // general rule.
            return p == this ? FacetedObject.this : super.commonAncestorFacetedObject(p);
        }

        // faceted group

        @Override
        public FacetGroup facetGroup() {
            return FacetedObject.this.group(); // lazily create the facet group on demand
        }

        @Override
        public IPathed pathOwner() {
            return FacetedObject.this;
        }

        @Override
        public IPathed pathOwnerParent() {
            // Both parent queries return fParent, which is null for an unparented object.
            return FacetedObject.this.fParent;
        }

        @Override
        public IFacetedParent pathOwnerNamingParent() {
            return FacetedObject.this.fParent;
        }

        @Override
        public NodePath pathFor(IFaceted faceted) {
            // Every faceted object is resolved by its own getPath(), so unlike the group path no
            // group is created.
            return faceted == null ? null : faceted.getPath();
        }

    }

}
