package com.draritra.cobject.impl;

import com.glide.path.IPath;
import com.glide.path.IPathed;
import com.glide.path.InvalidPathException;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.draritra.cobject.IFaceted;
import com.draritra.cobject.IFacetedParent;
import com.draritra.cobject.INamingParent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

/**
 * An implementation of {@code IPath} as chained {@link PathSegment}s.
 */
public abstract class NodePath extends PathSegment implements IPath  {

    /**
     * Protected constructor available for subclasses.
     */
    protected NodePath() {
        super(SegmentKind.NAME, -2);
    }

    // =========================================================================

    public abstract FacetGroup facetGroup();

    public abstract IFaceted facetedObject();

    public abstract IPathed pathOwner();

    /**
     * Returns the owner of the parent path, or {@code null} if this
     * path has no parent.
     */
    public abstract IPathed pathOwnerParent();

    /**
     * Returns the naming parent of the path owner, used to decide on
     * separators when formatting the path.
     */
    public abstract IPathed pathOwnerNamingParent();

    public abstract NodePath pathFor(IFaceted object);

    /**
     * Overridden to return the object's name, or {@code _} if its name
     * is {@code null}
     */
    @Override
    public String segmentName() {
        String name = facetedObject().getName();
        // "_" keeps segment names non-null for formatting and name comparison.
        return name == null ? "_" : name;
    }
    
    public IFacetedParent facetedParent() {
        return facetedObject().getFacetParent();
    }

    /**
     * Overridden to always return {@code true} because the path follows
     * the current state of the faceted objects it is built from.
     */
    @Override
    public boolean isDynamic() {
        return true;
    }

    @Override
    public  NodePath parentPath() {
        return parentPath(1);
    }    

    @Override
    public String[] getSegmentNames() {
        // A root yields one name, which is "_" when unnamed. Deeper paths walk facet parents and
        // likewise give "_" for an unnamed node. For example, root "a" with
        // child "b" gives ["a", "b"].
        if (pathOwnerParent() == null)
            return new String[] { segmentName() };
        LinkedList<String> names = new LinkedList<>();
        IFaceted node = facetedObject();
        do {
            String name = node.getName();
            names.addFirst(name == null ? "_" : name);
            node = node.getFacetParent();
        } while (node != null);
        return names.toArray(STRING_ARRAY);
    }
    
    @Override
    public PathSegment leafSegment() { 
        return this;
    }

    @Override
    public String leafSegmentName() {
        return segmentName();
    }

    @Override
    public IPath removeRoot(int count) {
        // A negative count is rejected. Zero returns this path unchanged.
        if (count < 0)
            throw new IllegalArgumentException("count: " + count);
        if (count == 0)
            return this;
        // A single-segment path minus its root is the empty path.
        if (count == 1 && pathOwnerParent() == null)
            return Path.EMPTY_PATH;

        // remove the first 'count' segments
        LinkedList<PathSegment> segments = getSegmentList();
        // Asking to remove more segments than exist gives null, not an exception.
        if (segments.size() < count)
            return null;
        while (count-- > 0) {
            segments.removeFirst();
        }
        // The result is a static path over copied segments, so it no longer follows the live tree.
        return Path.forSegments(segments);
    }

   @Override
   public PathSegment[] getSegments() {
       return getSegmentList().toArray(SEGMENT_ARRAY);
   }

   @Override
   public NodePath parentPath(int count) {
       if (count < 0)
           throw new IllegalArgumentException("count: " + count);
       IPathed parent = pathOwnerParent();
       // Walks up through owner parents. Zero gives this path, and going past the root gives null.
       // For example, a.b.c with parentPath(2) gives a.
       return
           count == 0 ? this :
           parent == null ?  null :
           count == 1 ? (NodePath)parent.getPath() :
              (NodePath)parent.getPath().parentPath(count-1);
   }

   @Override
   public IPath childPath(CharSequence relativeChildPath) throws InvalidPathException {
       IFaceted child = facetedObject() instanceof IFacetedParent ?
               ((IFacetedParent)facetedObject()).getFacetedChild(relativeChildPath) :
                   null;
       // An existing child gives its live path. Otherwise the path is formed from the text alone.
       return
           child != null ?
               pathFor(child) :
                   Path.childPathFor(this, relativeChildPath, true);
   }

   @Override
   public IPath childPath(IPath relativeChildPath) {
       IFaceted f = facetedObject();
       for (PathSegment segment : relativeChildPath) {
           IFaceted child = f instanceof IFacetedParent ?
               ((IFacetedParent)f).getFacetedChild(segment.segmentName()) : null;
           // At the first segment with no existing child, the whole relative path is appended to a
           // static copy of this path, so the result is not dynamic.
           if (child == null)
               return
                   Path.staticPath(this).childPath(relativeChildPath);
           f = child;
       }
       return pathFor(f);
   }
   
   @Override
   public boolean isSameOrDescendantOf(IPath path) {
       if (path == null)
           return false;
       // Compares with equals, which goes by names, and the path itself counts as a match.
       for (IPath n = this; n != null; n = n.parentPath()) {
           if (n.equals(path))
               return true;
       }
       return false;
   }

   @Override
   public Iterator<PathSegment> iterator() {
       return getSegmentList().iterator();
   }

   @Override
   public int pathLength() {
       IPathed parent = pathOwnerParent();
       // One recursion step per ancestor. A root has length 1.
       return parent == null ? 1 : parent.getPath().pathLength() + 1;
   }


   @Override
   public IPath relativePathFrom(IPath ancestorPath) {
       if (ancestorPath == null)
           return null;
       
       LinkedList<PathSegment> segments = new LinkedList<>();
       IPath n = this;
       // Collects leaf segments up to the ancestor, which gives an empty path when they are equal.
       // If the ancestor is never met, the result is null.
       while (n != null && !n.equals(ancestorPath)) {
           segments.addFirst(n.leafSegment());
           n = n.parentPath();
       }
       return n == null ? null : Path.forSegments(segments.toArray(SEGMENT_ARRAY));
   }

   @Override
   public IPath commonPath(IPath p) {
       // For two NodePaths the answer comes from the shared facet-group tree. Any other path kind
       // computes it itself.
       if (p instanceof NodePath) {
           FacetGroup group = commonAncestorFacetGroup((NodePath)p);
           return group == null ? null : group.getPath();
       }
       return
           p == null ? null :
               p.commonPath(this);
   }

   /**
    * Returns the common ancestor {@code IFaceted} node of {@code  this} path
    * and {@code p} in the facet tree.
    *
    * @param p a {@code NodePath} instance possibly attached to the same complex object
    *
    * @return the common ancestor {@code IFaceted} node of {@code  this} path
    *    and {@code p} in the facet tree, or {@code null} if {@code p}
    *    is {@code null} or {@code this} and {@code p} don't have the
    *    same root {@code IFaceted} instance
    */
   public IFaceted commonAncestorFacetedObject(NodePath p) {
       if (p == null)
           return null;
       
       IFaceted myRoot = facetedObject().getFacetRoot();
       IFaceted pRoot = p.facetedObject().getFacetRoot();
       // Different roots share no ancestor.
       if (myRoot != pRoot)
           return null;
       
       IFaceted ancestor = myRoot;
       Iterator<PathSegment> myIter = iterator();
       Iterator<PathSegment> pIter = p.iterator();
       // The first segment on each side is the root, which is already the starting ancestor.
       myIter.next();
       pIter.next();
       while (myIter.hasNext() && pIter.hasNext()) {
           PathSegment segment = myIter.next();
           // Segments are compared by identity, not equals. The walk stops at the first segment
           // that is not the very same object.
           if (segment != pIter.next())
               break;
           ancestor = ((NodePath)segment).facetedObject();
       }
       return ancestor;
   }

   @Override
   public boolean equals(Object o) {
       if (o == this)
           return true;

       if (!(o instanceof IPath))
           return false;
       IPath p = (IPath)o;
       IPath me = this;
       // Leaf names are compared from leaf to root, so any IPath with the same names in the same
       // order and length is equal. For example, a.b equals a static a.b.
       do {
           if (!Objects.equals(me.leafSegmentName(), p.leafSegmentName()))
               return false;
           p = p.parentPath();
           me = me.parentPath();
       } while (p != null && me != null);
       return p == null && me == null;
   }


   @Override
   public String toString() {
       StringBuilder sb = new StringBuilder(100);
       NodePath last = null;
       NodePath n = this;
       while (n != null) {
           // The string is built right to left. A '.' goes before the previously added segment
           // unless that segment is an INDEX or its owner's naming parent is an INamingParent. For
           // example, NAME segments a, b, c give "a.b.c".
           if (last != null && last.segmentKind() != SegmentKind.INDEX &&
               !(last.pathOwnerNamingParent() instanceof INamingParent))
               sb.insert(0, '.');
           sb.insert(0, n.segmentName());
           last = n;
           n = n.parentPath();
       }
       return sb.toString();
   }


   protected LinkedList<PathSegment> getSegmentList() {
       LinkedList<PathSegment> segments = new LinkedList<>();
       // Segments come from facet groups, not faceted objects, and are added root first.
       FacetGroup node = facetGroup();
       FacetGroup child;
       do {
           segments.addFirst(node.getPath());
           child = node;
           node = node.getParentGroup();
       } while (node != null && node != child /* root group sanity check */);
       return segments;
   }

   FacetGroup commonAncestorFacetGroup(NodePath p) {
       if (p == null)
           return null;

       // Different root groups share no ancestor.
       FacetRootGroup myRoot = facetGroup().getRootGroup();
       FacetRootGroup pRoot = p.facetGroup().getRootGroup();
       if (myRoot != pRoot)
           return null;

       FacetGroup ancestor = myRoot;
       Iterator<PathSegment> myIter = iterator();
       Iterator<PathSegment> pIter = p.iterator();
       myIter.next();
       pIter.next();
       while (myIter.hasNext() && pIter.hasNext()) {
           PathSegment segment = myIter.next();
           // Identity comparison again, so only the very same segment objects count as shared.
           if (segment != pIter.next())
               break;
           ancestor = ((NodePath)segment).facetGroup();
       }
       return ancestor;
   }

   /**
    * Returns the child group of {@code parent} that is ancestor of the receiver,
    * or {@code null} if {@code parent} isn't an ancestor of this path.
    *
    * @param parent a group at which to stop the ancestry search, or {@code null}
    * @return the child group of {@code parent} that is ancestor of the receiver,
    *    or {@code null} if {@code parent} isn't an ancestor of this path.
    *
    */
   FacetGroup childGroupOf(FacetGroup parent) {
       FacetGroup child = null;
       FacetGroup pathGroup = facetGroup();

       // Walks up from this path's group while tracking the last group below parent. For example,
       // with groups root, x, y, a path at y and parent root gives x. If parent is this group
       // itself, the result is null.
       while (pathGroup != parent) {
           FacetGroup g = pathGroup.getParentGroup();
           // A group that is its own parent is the root, which means parent was never met.
           if (pathGroup == g) // root group sanity check
               return null;
           child = pathGroup;
           pathGroup = g;
       }
       return child;
   }
}
