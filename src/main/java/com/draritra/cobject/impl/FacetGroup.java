/*
 * Keeps a tree of facet groups, one per faceted owner, where each group holds its owner, a link to
 * its parent group and a path object naming its node. Facets whose class the owner declares
 * intrinsic through IIntrinsicFaceted are read and written on the owner directly. Every other
 * request is forwarded up the fParent chain together with this group's path, so whichever ancestor
 * handles it still receives the originating node's path. A group with a null fPath marks the top:
 * groups directly below it report isTop. The inner path class walks the same parent links to
 * answer parent and root queries.
 */
package com.draritra.cobject.impl;

import com.glide.collections.IKeyed;
import com.glide.path.IPath;
import com.glide.path.IPathed;
import com.glide.path.PathSegment;
import com.glide.util.Log;
import com.draritra.cobject.IFaceted;
import com.draritra.cobject.IIntrinsicFaceted;
import com.draritra.cobject.INamingParent;
import com.draritra.cobject.facet.IFacet;

import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;

public class FacetGroup implements IPathed, IKeyed<IPath> {

    /**
     * Next group toward the root; a root-style group points at itself, and setParentGroup can
     * replace it, which moves every delegated call and the isTop test.
     */
    private FacetGroup fParent;

    private IFaceted fOwner;

    /**
     * Identifies this node in delegated calls and in IKeyed collections; null only for groups
     * built by the root constructor.
     */
    private final NodePath fPath;

    /**
     * Builds a root-style group: it is its own parent and has no path, so groups directly below it
     * report isTop; a FacetGroupOwner owner is pointed at this group before the fields are set.
     */
    FacetGroup(IFaceted owner) {
        if (owner == null)
            throw new IllegalArgumentException("owner is null");

        if (owner instanceof FacetGroupOwner)
            ((FacetGroupOwner)owner).setFacetGroup(this);

        fParent = this; // FacetRoot
        fOwner = owner;

        fPath = null; // FacetRoot

    }

    FacetGroup(FacetGroup parent, IFaceted owner) {
        if (owner == null)
            throw new IllegalArgumentException("owner is null");

        // Without a parent the node hangs off a FacetRootGroup of its own, the state attachGroup
        // requires before it will link the group elsewhere.
        fParent = parent != null ? parent : new FacetRootGroup(owner);
        fOwner = owner;

        if (owner instanceof FacetGroupOwner) {
            FacetGroupOwner o = (FacetGroupOwner)owner;
            o.setFacetGroup(this);
        }

        // The path object reads this group's fields on each call rather than copying them, so
        // later reparenting is reflected in its answers.
        fPath = new FacetGroupPath();

    }


    IFaceted getOwner() {
        return fOwner;
    }


    /**
     * True only when the parent has no path, i.e. the parent is a root-style group; a group under
     * an ordinary group returns false.
     */
    boolean isTop() {
        return fParent.fPath == null;
    }

    @Override
    public String getName() {
        return fOwner.getName();
    }


    /**
     * Delegates up the parent chain; attachGroup compares these results to tell whether two groups
     * belong to the same object graph.
     */
    FacetRootGroup getRootGroup() {
        return fParent.getRootGroup();
    }


    /**
     * Intrinsic classes are answered by the owner without consulting the tree; other classes are
     * looked up by path with parent facets allowed.
     */
    IFacet getFacet(Class<?> facetClass) {
        return isIntrinsic(facetClass) ? getIntrinsicFacet(facetClass) :
            fParent.getFacet(fPath, true, facetClass);
    }

    IFacet getFacet(boolean allowParentFacets, Class<?> facetClass) {
        return isIntrinsic(facetClass) ? getIntrinsicFacet(facetClass) :
            fParent.getFacet(fPath, allowParentFacets, facetClass);
    }


    /**
     * setIntrinsicFacet returns false for non-intrinsic classes, so a facet is stored either on
     * the owner or in the tree, never both.
     */
    void setFacet(IFacet facet) {
        if (!setIntrinsicFacet(facet))
            fParent.setFacet(fPath, facet);
    }

    /**
     * Null is rejected before the intrinsic test would call getFacetClass on it; intrinsic facets
     * can only be replaced through setFacet.
     */
    boolean removeFacet(IFacet facet) {
        if (facet == null)
            throw new NullPointerException("facet");

        if (isIntrinsic(facet.getFacetClass()))
            throw new UnsupportedOperationException("intrinsic facets cannot be removed");

        return fParent.removeFacet(fPath, facet);
    }

    Collection<IFacet> getFacetsForClasses(boolean allowParentFacets, Class<?>[] facetClasses) {
        // A null or empty class array returns the immutable empty set without touching the tree.
        if (facetClasses == null || facetClasses.length == 0)
            return Collections.emptySet();

        // The tree lookup comes first; for an IIntrinsicFaceted owner each class the owner answers
        // non-null for is then added to that same collection, so a mixed request gets both kinds.
        Collection<IFacet> result = fParent.getFacetsForClasses(fPath, allowParentFacets, facetClasses);

        // facetClasses can have both intrinsic and non-intrinsic facets...
        if (isIntrinsic()) {
            for (Class<?> c : facetClasses) {
                IFacet f = getIntrinsicFacet(c);
                if (f != null)
                    result.add(f);
            }
        }
        return result;
    }

    // with no facet classes, returns null if returnRemovedFacets is false
    Collection<IFacet> removeFacetsForClasses(boolean returnRemovedFacets, Class<?>[] facetClasses) {
        // Null or empty classes remove nothing: the result is an empty set when removed facets
        // were requested and null otherwise.
        return facetClasses == null || facetClasses.length == 0 ?
            returnRemovedFacets ? Collections.emptySet() : null :
            fParent.removeFacetsForClasses(fPath, returnRemovedFacets, facetClasses);
    }

    Collection<IFacet> retainOnlyFacetsForClasses(boolean returnRemovedFacets, Class<?>[] facetClasses) {
        // Only a null array short-circuits here; an empty array is forwarded, unlike in
        // removeFacetsForClasses.
        return facetClasses == null ?
            returnRemovedFacets ? Collections.emptySet() : null :
            fParent.retainOnlyFacetsForClasses(fPath, returnRemovedFacets, facetClasses);
    }

// EXTENDED API FOR IFacetedParents

    public Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(Class<?>[] facetClasses) {
        return facetClasses == null || facetClasses.length == 0 ? Collections.emptyMap() :
            fParent.getFacetsIncludingChildrenForClasses0(fPath, facetClasses);
    }

    /*
     * With no facet classes, returns null if returnRemovedFacets is false.
     */
    public Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses(
        boolean returnRemovedFacets, Class<?>[] facetClasses)
    {
        return facetClasses == null || facetClasses.length == 0 ?
            returnRemovedFacets ? Collections.emptyMap() : null :
            fParent.removeFacetsIncludingChildrenForClasses0(fPath, returnRemovedFacets, facetClasses);
    }

    public Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(
        boolean returnRemovedFacets, Class<?>[] facetClasses)
    {
        // Forwards unconditionally, even for a null or empty class array.
        return fParent.retainOnlyFacetsIncludingChildrenForClasses0(fPath, returnRemovedFacets, facetClasses);
    }


/* END EXTENDED API */

// INTERNAL API

    @Override
    public NodePath getPath() {
        return fPath;
    }

    FacetGroup getParentGroup() {
        return fParent;
    }

    public void attachGroup(FacetGroup group) {
        if (group == null)
            throw new NullPointerException("group");

        // A FacetRootGroup cannot become a child; only ordinary groups are attached.
        if (group instanceof FacetRootGroup)
            throw new IllegalArgumentException("FacetGroup: cannot attach a facet root group");

        // group is already a child of this group, just return
        if (group.fParent == this) {
            // Repeat attachment only logs a warning and leaves the tree unchanged.
            Log.warn("FacetGroup: attempt to reattach child group");
            return;
        }

        // Ensure child not already attached
        if (!(group.fParent instanceof FacetRootGroup))
            throw new IllegalStateException("FacetGroup: cannot attach \"" + group + "\", already" +
                   " attached to " + (getRootGroup() == group.getRootGroup() ? "this" : "another") + " object graph");

        // child must not already hang off the root of this object graph
        if (group.fParent == getRootGroup())
            throw new IllegalStateException("FacetGroup: cannot attach \"" + group + "\", already" +
                   " attached to the root of this object graph");

        // Sent with this group's path so the handler knows which node becomes the new parent.
        fParent.attachGroup(fPath, group);
    }

    public void detachGroup() {
        detachGroup(IFaceted.ALL_FACETS);
    }

    void detachGroup(Class<?>[] facetClassesToRetain) {
        // A top group is already directly under its root, so detaching it does nothing; others
        // forward their path and retain list to the ancestor that performs the detach.
        if (!isTop())
            fParent.detachGroup(fPath, facetClassesToRetain);
    }

// END INTERNAL API

    /*
     * This is the IKeyed<IPath> implementation
     */

    @Override // IKeyed<IPath>
    public IPath key() {
        // Key equals getPath(), so IKeyed collections index groups by their path object; for a
        // root-style group that is null.
        return getPath();
    }

 /*
  * These delegate to the parent group
  */

    IFacet getFacet(NodePath path, boolean allowParentFacets, Class<?> facetClass) {
        // These forward the caller's path unchanged, so an intermediate group only passes the
        // request on and the path still names the node where it started.
        return fParent.getFacet(path, allowParentFacets, facetClass);
    }

    void setFacet(NodePath path, IFacet facet) {
        fParent.setFacet(path, facet);
    }

    boolean removeFacet(NodePath path, IFacet facet) {
        return fParent.removeFacet(path, facet);
    }

    void attachGroup(NodePath path, FacetGroup group) {
        fParent.attachGroup(path, group);
    }

    void detachGroup(NodePath path, Class<?>[] facetClassesToRetain) {
        fParent.detachGroup(path, facetClassesToRetain);
    }

    Collection<IFacet> getFacetsForClasses(NodePath path, boolean allowParentFacets, Class<?>[] facetClass) {
        return fParent.getFacetsForClasses(path, allowParentFacets, facetClass);
    }

    Collection<IFacet> removeFacetsForClasses(NodePath path, boolean returnRemovedFacets, Class<?>[] facetClass) {
        return fParent.removeFacetsForClasses(path, returnRemovedFacets, facetClass);
    }

    Collection<IFacet> retainOnlyFacetsForClasses(NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses) {
        return fParent.retainOnlyFacetsForClasses(path, returnRemovedFacets, facetClasses);
    }


    /*
     * EXTENDED API FOR IFacetedParents
     */

    // Overloaded versions of the API above
    public Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(NodePath path, Class<?>[] facetClasses) {
        // Rejects paths outside this node's subtree before forwarding; the 0 variants below skip
        // this check and only forward.
        checkAncestorOf(path); // argument check
        return fParent.getFacetsIncludingChildrenForClasses0(path, facetClasses);
    }

    public Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses(
        NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses)
    {
        checkAncestorOf(path); // argument check
        return fParent.removeFacetsIncludingChildrenForClasses0(path, returnRemovedFacets, facetClasses);
    }

    public Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(
        NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses)
    {
        checkAncestorOf(path); // argument check
        return fParent.retainOnlyFacetsIncludingChildrenForClasses0(path, returnRemovedFacets, facetClasses);
    }

    // These delegate to FacetGroup.fParent
    Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses0(NodePath path, Class<?>[] facetClasses) {
        return fParent.getFacetsIncludingChildrenForClasses0(path, facetClasses);
    }

    Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses0(
        NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses)
    {
        return fParent.removeFacetsIncludingChildrenForClasses0(path, returnRemovedFacets, facetClasses);
    }

    Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses0(
        NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses)
    {
        return fParent.retainOnlyFacetsIncludingChildrenForClasses0(path, returnRemovedFacets, facetClasses);
    }

    private void checkAncestorOf(NodePath path) {
        if (!fPath.isSameOrAncestorOf(path))
            throw new IllegalArgumentException("path " + path + " is not a subpath of node " + getName());
    }

// END IMPLEMENTATION

    void setParentGroup(FacetGroup g) {
        // Rewires only this link; nothing is removed from the old parent here.
        fParent = g;
    }


    Deque<FacetGroup> nodeGroups(Deque<FacetGroup> groups) {
        // Pushing to the front before recursing puts ancestors ahead: for A above B above C,
        // calling on C adds C, then B before it, then A, giving A, B, C.
        groups.addFirst(this);
        return fParent.nodeGroups(groups);
    }


    boolean nodeEquals(FacetGroup nodeFacetGroup) {
        // Equal when identical, or when owner names match (null equals null) and the parents
        // compare equal in turn, name by name up the chain.
        return this == nodeFacetGroup ||
            Objects.equals(fOwner.getName(), nodeFacetGroup.getOwner().getName()) && fParent.nodeEquals(nodeFacetGroup.fParent);
    }

    StringBuilder nodeToString(StringBuilder sb) {
        return appendNodeName(fParent.nodeToString(sb));
    }

    private StringBuilder appendNodeName(StringBuilder sb) {
        String name = fOwner.getName();
        // A dot separates names unless nothing precedes or the owner's facet parent is an
        // INamingParent; owners a then b give a.b, and a null name prints as _.
        if (sb.length() > 0 && !(fOwner.getFacetParent() instanceof INamingParent))
            sb.append(".");
        return sb.append(name == null ? "_" : name);
    }

    private boolean isIntrinsic() {
        return fOwner instanceof IIntrinsicFaceted;
    }

    private boolean isIntrinsic(Class<?> facetClass) {
        // Null throws even for owners that are not IIntrinsicFaceted; otherwise a class counts
        // only if it is in the owner's declared set.
        if (facetClass == null)
            throw new NullPointerException("facetClass");

        return fOwner instanceof IIntrinsicFaceted &&
            ((IIntrinsicFaceted)fOwner).getIntrinsicFacetClasses().contains(facetClass);
    }


    private IFacet getIntrinsicFacet(Class<?> facetClass) {
        if (facetClass == null)
            throw new NullPointerException("facetClass");

        // Null for owners that are not IIntrinsicFaceted; getFacetsForClasses also calls this for
        // non-intrinsic classes and skips null results.
        return fOwner instanceof IIntrinsicFaceted ? ((IIntrinsicFaceted)fOwner).getIntrinsicFacet(facetClass) : null;
    }



    private boolean setIntrinsicFacet(IFacet facet) {
        if (facet == null)
            throw new NullPointerException("facet");

        if (!isIntrinsic(facet.getFacetClass()))
            return false;

        ((IIntrinsicFaceted)fOwner).setIntrinsicFacet(facet);

        return true;
    }

    private final class FacetGroupPath extends NodePath {

        @Override
        public String getName() {
            return FacetGroup.this.getName();
        }

        @Override
        public IFaceted facetedObject() {
            return FacetGroup.this.fOwner;
        }

        @Override
        public PathSegment rootSegment() {
            FacetGroup g = FacetGroup.this;
            // Climbs until a group sits directly under a root-style group and returns that group's
            // path, so the root segment is the topmost ordinary node.
            while (!g.isTop())
                g = g.getParentGroup();

            return g.getPath();
        }

        @Override
        public String rootSegmentName() {
            return rootSegment().segmentName();
        }

        @Override
        public NodePath parentPath(int count) {
            if (count < 0)
                throw new IllegalArgumentException("count: " + count);

            // Count 0 is this path and a top group has no parent path; otherwise one step gives
            // the parent's path and more recurse, e.g. count 2 from C under B under A gives A's
            // path, or null if B is top.
            return count == 0 ? this :
                    FacetGroup.this.isTop() ? null :
                        count == 1 ? FacetGroup.this.fParent.getPath() : FacetGroup.this.fParent.getPath().parentPath(count - 1);
        }

        @Override
        public FacetGroup facetGroup() {
            return FacetGroup.this;
        }

        @Override
        public IPathed pathOwner() {
            return FacetGroup.this;
        }

        @Override
        public IPathed pathOwnerParent() {
            // Top groups report no parent because the group above them is root-style and has no
            // path.
            return FacetGroup.this.isTop() ? null : FacetGroup.this.fParent;
        }

        @Override
        public IPathed pathOwnerNamingParent() {
            return FacetGroup.this.isTop() ? null : FacetGroup.this.fParent.getOwner();
        }

        @Override
        public NodePath pathFor(IFaceted faceted) {
            // A FacetedObject resolves to its group's path through group(), which may create that
            // group; other objects supply their own getPath().
            return faceted == null ? null : faceted instanceof FacetedObject ? ((FacetedObject)faceted).group().getPath() : faceted.getPath();
        }

    }
}
