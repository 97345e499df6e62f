package com.draritra.cobject;

import com.glide.path.IPath;
import com.glide.path.InvalidPathException;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.impl.NodePath;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * IFacetedParent is an optional extension to the Faceted object concept. A
 * {@link IFacetedParent} is a {@link IFaceted} object that may contain other
 * IFaceted objects as children.
 * <p>
 * Children can be addressed by a single {@link PathSegment} or by a relative
 * path, given either as a {@link CharSequence} or as an {@link Iterable} of
 * {@link PathSegment}s. Path based operations walk down through nested
 * IFacetedParents and delegate to the last parent along the path.
 * <p>
 * Modifying operations (adding and removing children or facets) are optional
 * and throw {@link UnsupportedOperationException} unless implemented.
 */

public interface IFacetedParent extends IFaceted {
    /**
     * Walks down the provided relative path through nested IFacetedParents and
     * returns the parent of the terminal path segment.
     * <p>
     * Returns <code>null</code> if an intermediate child is missing or is not an
     * {@link IFacetedParent}, or if the terminal child is missing and no
     * childSegment is provided. If childSegment is provided, the terminal segment
     * is stored in its first element, also when only the terminal child is missing.
     *
     * @param parent
     * @param relativeChildPath
     * @param childSegment
     * @return the parent of the terminal segment, or <code>null</code>
     */
    public static IFacetedParent facetedChildParent(IFacetedParent parent, Iterable<? extends PathSegment> relativeChildPath, PathSegment[] childSegment) {
        IFaceted child = null;
        PathSegment segment = null;
        final Iterator<? extends PathSegment> iter = relativeChildPath.iterator();
        while (iter.hasNext()) {
            // On the first pass child is null, so the walk starts at the given parent. Later
            // passes descend into the child found in the previous pass.
            if (child != null) {
                // An intermediate node that cannot hold children ends the walk, even if more
                // segments remain.
                if (!(child instanceof IFacetedParent)) {
                    return null;
                }
                parent = (IFacetedParent) child;
            }
            segment = iter.next();
            child = parent.getFacetedChild(segment);
            if (child == null) {
                // With no output array, or a missing intermediate child, nothing is stored and
                // only null is returned.
                if (childSegment == null || iter.hasNext())
                    return null;
                // A missing terminal child is still reported, so the caller can
                // act on it through its parent
                childSegment[0] = segment;
                return parent;
            }
        }
        // For an empty path the loop never runs. A null segment is stored and the original parent
        // is returned, which callers treat as unresolved.
        if (childSegment != null)
            childSegment[0] = segment;
        return parent;
    }

    /**
     * Returns the faceted child addressed by the provided relative path, or
     * <code>null</code> if it cannot be found.
     * <p>
     * If childSegment is provided, the terminal segment is stored in its first
     * element.
     *
     * @param parent
     * @param relativeChildPath
     * @param childSegment
     * @return the faceted child, or <code>null</code>
     */
    public static IFaceted facetedChild(IFacetedParent parent, Iterable<? extends PathSegment> relativeChildPath, PathSegment[] childSegment) {
        // A scratch array is used when the caller passes none, because the terminal segment is
        // needed for the final lookup.
        PathSegment[] segment = childSegment != null ? childSegment : new PathSegment[1];
        parent = facetedChildParent(parent, relativeChildPath, segment);
        // A null segment, meaning an empty path, yields null rather than the parent itself.
        return parent != null && segment[0] != null ? parent.getFacetedChild(segment[0]) : null;
    }

    /**
     * A convenience API to get a child using a simple string path.
     *
     * @param relativeChildPath
     * @return the faceted child, or <code>null</code>
     * @throws InvalidPathException
     */
    default IFaceted getFacetedChild(final CharSequence relativeChildPath) throws InvalidPathException {
        // The CharSequence overloads all parse through Path.segmentIterableFor and may throw
        // InvalidPathException before any lookup.
        return getFacetedChild(Path.segmentIterableFor(relativeChildPath));
    }

    /**
     * A convenience API to get a child using an {@link Iterable} of
     * {@link PathSegment}s.
     *
     * @param relativeChildPath
     * @return the faceted child, or <code>null</code>
     */
    default IFaceted getFacetedChild(Iterable<? extends PathSegment> relativeChildPath) {
        return facetedChild(this, relativeChildPath, null);
    }

    /**
     * Returns the immediate child for the given {@link PathSegment}.
     *
     * @param childSegment
     * @return Faceted child
     * @see #getFacetedChildren(PathSegment)
     */
    IFaceted getFacetedChild(final PathSegment childSegment);

    /**
     * A convenience API that will return a single child's {@link NodePath}.
     *
     * @param relativeChildPath
     * @return NodePath for the child, or <code>null</code>
     */
    default NodePath getChildPath(final CharSequence relativeChildPath) throws InvalidPathException {
        return getChildPath(Path.segmentIterableFor(relativeChildPath));
    }

    /**
     * A convenience API that will return a single child's {@link NodePath},
     * using {@link #getFacetedChild(Iterable)}.
     *
     * @param relativeChildPath
     * @return NodePath for the child, or <code>null</code>
     */
    default NodePath getChildPath(final Iterable<? extends PathSegment> relativeChildPath) {
        final IFaceted child = getFacetedChild(relativeChildPath);
        return child == null ? null : child.getPath();
    }

    /**
     * A convenience API that will return a single child's {@link NodePath},
     * using {@link #getFacetedChild(PathSegment)}.
     *
     * @param childSegment
     * @return NodePath for the child, or <code>null</code>
     */
    default NodePath getChildPath(final PathSegment childSegment) {
        final IFaceted child = getFacetedChild(childSegment);
        return child == null ? null : child.getPath();
    }

    /**
     * Returns all immediate children.
     *
     * @return Collection<? extends IFaceted>
     */
    Collection<? extends IFaceted> getFacetedChildren();

    /**
     * Returns the immediate children keyed by String.
     *
     * @return Map<String, ? extends IFaceted>
     */
    Map<String, ? extends IFaceted> getFacetedChildrenMap();

    /**
     * A convenience API.
     *
     * @param relativeChildPath
     * @return
     * @see #getFacetedChildren(Iterable)
     */
    default Collection<? extends IFaceted> getFacetedChildren(final CharSequence relativeChildPath)
            throws InvalidPathException {
        return getFacetedChildren(Path.segmentIterableFor(relativeChildPath));
    }

    /**
     * Returns the children of the child addressed by the provided path.
     * <p>
     * This is implemented by default using {@link #getFacetedChild(Iterable)}
     * and, if the child is a {@link IFacetedParent}, its
     * {@link #getFacetedChildren()}. If the child is not a
     * {@link IFacetedParent}, then simply <code>null</code> will be returned.
     *
     * @param relativeChildPath
     * @return
     * @see #getFacetedChild(Iterable)
     */
    default Collection<? extends IFaceted> getFacetedChildren(final Iterable<? extends PathSegment> relativeChildPath) {
        final IFaceted child = getFacetedChild(relativeChildPath);
        // This also returns null when the child is missing, because instanceof is false for null.
        return !(child instanceof IFacetedParent) ? null
                : ((IFacetedParent) child).getFacetedChildren();
    }

    /**
     * Returns the children of the immediate child for the given segment, or
     * <code>null</code> if that child is not a {@link IFacetedParent}.
     *
     * @param childSegment
     * @return
     */
    default Collection<? extends IFaceted> getFacetedChildren(final PathSegment childSegment) {
        final IFaceted child = getFacetedChild(childSegment);
        return !(child instanceof IFacetedParent) ? null
                : ((IFacetedParent) child).getFacetedChildren();
    }

    /**
     * Checks whether this object has children.
     * <p>
     * The default implementation of isLeaf returns <code>true</code> if
     * {@link #getFacetedChildren()} is <code>null</code> or empty. See also
     * {@link IFaceted#isLeaf()}
     *
     * @return
     */
    @Override
    default boolean isLeaf() {
        // A null collection is accepted here as having no children.
        final Collection<?> children = getFacetedChildren();
        return children == null || children.isEmpty();
    }

    /**
     * A convenience API that determines if a child path is a leaf or not.
     *
     * @return
     */
    default boolean isLeaf(final CharSequence relativeChildPath) throws InvalidPathException {
        return isLeaf(Path.segmentIterableFor(relativeChildPath));
    }

    /**
     * A convenience API that determines if a child path is a leaf or not, using
     * {@link #getFacetedChildren(Iterable)}.
     *
     * @return
     */
    default boolean isLeaf(final Iterable<? extends PathSegment> relativeChildPath) {
        final Collection<?> children = getFacetedChildren(relativeChildPath);
        // A path that does not resolve, or names a non-parent, counts as a leaf.
        return children == null || children.isEmpty();
    }

    /**
     * A convenience API that determines if a child is a leaf or not, using
     * {@link #getFacetedChildren(PathSegment)}.
     *
     * @return
     */
    default boolean isLeaf(final PathSegment childSegment) {
        final Collection<?> children = getFacetedChildren(childSegment);
        return children == null || children.isEmpty();
    }

    /**
     * This is unsupported unless an implementation overrides it.
     */
    default void addChild(final IFaceted faceted) {
        throw new UnsupportedOperationException();
    }

    /**
     * A convenience API for adding a child using a {@link String} path.
     *
     * @param relativePath
     * @param child
     * @throws InvalidPathException
     */
    default void addChild(final CharSequence relativePath, final IFaceted child)
            throws InvalidPathException {
        addChild(Path.segmentIterableFor(relativePath), child);
    }

    default void addChild(final Iterable<? extends PathSegment> relativePath, final IFaceted child) {
        final PathSegment[] childSegment = new PathSegment[1];
        final IFacetedParent parent = facetedChildParent(this, relativePath, childSegment);
        // Nothing is added unless every segment before the last names an existing child. No
        // exception is thrown in that case.
        if (parent != null && childSegment[0] != null)
            parent.addChild(childSegment[0], child);
    }

    default void addChild(final PathSegment childSegment, final IFaceted child) {
        throw new UnsupportedOperationException();
    }

    default boolean removeChild(final IFaceted faceted) {
        throw new UnsupportedOperationException();
    }

    /**
     * A convenience API for removing a child using a {@link String} path.
     *
     * @param relativePath
     * @param child
     * @throws InvalidPathException
     */
    default boolean removeChild(final CharSequence relativePath, final IFaceted child)
            throws InvalidPathException {
        return removeChild(Path.segmentIterableFor(relativePath), child);
    }

    default boolean removeChild(final Iterable<? extends PathSegment> relativePath, final IFaceted child) {
        final PathSegment[] childSegment = new PathSegment[1];
        final IFacetedParent parent = facetedChildParent(this, relativePath, childSegment);
        // The short-circuit returns false for an unresolved path without reaching the
        // single-segment overload, which throws by default.
        return parent != null && childSegment[0] != null
                && parent.removeChild(childSegment[0], child);
    }

    default boolean removeChild(final PathSegment childSegment, final IFaceted child) {
        throw new UnsupportedOperationException();
    }

    /**
     * Collects the {@link IFacet}s of the given classes on this object and its
     * children, keyed by path.
     *
     * @param facetClasses
     * @return
     */
    Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(Class<?>... facetClasses);

    /**
     * Performs a facets for classes request, but starts at a given relative
     * path. This convenience API translates the {@link CharSequence} path and
     * delegates to
     * {@link #getFacetsIncludingChildrenForClasses(Iterable, Class[])}.
     *
     * @param relativePath
     * @param facetClasses
     * @return
     */
    default Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(
            final CharSequence relativePath,
            final Class<?>... facetClasses) {
        return getFacetsIncludingChildrenForClasses(Path.segmentIterableFor(relativePath),
                facetClasses);
    }

    /**
     * Performs a facets for classes request, but starts at a given relative
     * path. Returns <code>null</code> if the path cannot be resolved.
     *
     * @param relativePath
     * @param facetClasses
     * @return
     */
    default Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(
            final Iterable<? extends PathSegment> relativePath,
            final Class<?>... facetClasses) {
        final PathSegment[] segment = new PathSegment[1];
        final IFacetedParent parent = facetedChildParent(this, relativePath, segment);
        // null means the path did not resolve, unlike an empty map. An empty path also gives null,
        // not this object's own facets.
        return parent != null && segment[0] != null
                ? parent.getFacetsIncludingChildrenForClasses(segment[0], facetClasses)
                : null;
    }

    /**
     * Performs a facets for classes request, but starts at a given immediate
     * child.
     *
     * @param childPath
     * @param facetClasses
     * @return
     */
    Map<IPath, Collection<IFacet>> getFacetsIncludingChildrenForClasses(PathSegment childPath,
            Class<?>... facetClasses);

    /**
     * This is unsupported by default, as are the single-segment remove and retain overloads.
     */
    default Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses(
            final boolean returnRemovedFacets,
            final Class<?>... facetClasses) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes the {@link IFacet}s of the given classes from the addressed child
     * and its children, optionally returning the removed facets.
     * <p>
     * This is the opposite of
     * {@link #retainOnlyFacetsIncludingChildrenForClasses(CharSequence, boolean, Class[])}
     *
     * @param relativePath
     * @param returnRemovedFacets
     * @param facetClasses
     * @return
     */
    default Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses(
            final CharSequence relativePath,
            final boolean returnRemovedFacets,
            final Class<?>... facetClasses) {
        return removeFacetsIncludingChildrenForClasses(Path.segmentIterableFor(relativePath),
                returnRemovedFacets, facetClasses);
    }

    default Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses(
            final Iterable<? extends PathSegment> relativePath,
            final boolean returnRemovedFacets,
            final Class<?>... facetClasses) {
        final PathSegment[] segment = new PathSegment[1];
        final IFacetedParent parent = facetedChildParent(this, relativePath, segment);
        // The path overload only resolves the parent. The actual removal happens in the
        // single-segment overload, which throws unless implemented.
        return parent != null && segment[0] != null
                ? parent.removeFacetsIncludingChildrenForClasses(
                segment[0], returnRemovedFacets, facetClasses)
                : null;
    }

    default Map<IPath, Collection<IFacet>> removeFacetsIncludingChildrenForClasses(
            final PathSegment childPath,
            final boolean returnRemovedFacets,
            final Class<?>... facetClasses) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes all {@link IFacet}s not of the specified types, optionally
     * returning the removed facets.
     *
     * @param returnRemovedFacets
     * @param facetClasses
     * @return
     * @see #removeFacetsIncludingChildrenForClasses(boolean, Class[])
     */
    default Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(
            final boolean returnRemovedFacets,
            final Class<?>... facetClasses) {
        throw new UnsupportedOperationException();
    }

    default Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(
            final CharSequence relativePath,
            final boolean returnRemovedFacets,
            final Class<?>... facetClasses) {
        return retainOnlyFacetsIncludingChildrenForClasses(Path.segmentIterableFor(relativePath),
                returnRemovedFacets, facetClasses);
    }

    default Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(
            final Iterable<? extends PathSegment> relativePath,
            final boolean returnRemovedFacets,
            final Class<?>... facetClasses) {
        final PathSegment[] segment = new PathSegment[1];
        final IFacetedParent parent = facetedChildParent(this, relativePath, segment);
        // null means the path did not resolve. An empty path gives null, not this object's own
        // facets.
        return parent != null && segment[0] != null
                ? parent.retainOnlyFacetsIncludingChildrenForClasses(segment[0], returnRemovedFacets, facetClasses)
                : null;
    }

    default Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(
            final PathSegment childPath,
            final boolean returnRemovedFacets,
            final Class<?>... facetClasses) {
        throw new UnsupportedOperationException();
    }
}
