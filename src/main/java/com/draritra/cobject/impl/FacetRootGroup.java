package com.draritra.cobject.impl;

import com.glide.collections.IKeyed;
import com.glide.collections.SncCollections;
import com.glide.lock.LockMultiple;
import com.glide.path.IPath;
import com.glide.util.Log;
import com.draritra.cobject.IFaceted;
import com.draritra.cobject.INamingParent;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.facet.IFacetArray;
import com.draritra.cobject.facet.IInheritableFacet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

/**
 *
 * <p>Stores the {@link com.draritra.cobject.facet.IFacet}s of a facet group tree.  Facets are mapped
 * by their class keys and, within each class, by their paths.</p>
 *
 * <h3>Invariants</h3>
 * <dl>
 * <dt>{@code FacetRootGroup} field invariants:
 * <dd><ul>
 * <li>{@code fFacets} is either {@code null} or non-empty
 * </ul>
 *
 * <dt>{@code FacetRootGroup}.{@link FacetClassNode} field invariants:
 * <dd><ul>
 * <li>{@code key()} is the class under which the node is mapped
 * <li>The node is not being removed
 * <li>If instantiated, {@code fSubclasses} is never empty
 * <li>Either {@code fFacetValues} or {@code fSubclasses} (or both) must be non-{@code null}
 * </ul>
 *
 * <dt>'{@code FacetRootGroup}.{@code FacetClassNode}' invariants:
 * <dd><ul>
 * <li>Each node in {@code fSubclasses} is mapped and is for a direct subclass or
 *     implementor of the node's class
 * <li>For each {@code FacetRootGroup.FacetClassNode}: for all directly-declared
 *     interfaces and parent class {@code ic}, a reference to the node exists on the
 *     {@code fSubclasses} field of the {@code FacetRootGroup.FacetClassNode} for {@code ic}
 * </ul>
 * </dl>
 *
 * {@code FacetValueNode} field invariants:
 * <ul>
 * <li>A node has a non-{@code null} path
 * <li>A node's facet has the key class of its {@code FacetClassNode}
 * <li>A node stores a non-{@code null} value or a non-empty, non-{@code null} child map
 * </ul>
 *
 * {@code FacetValueNode} structural invariants:
 * <ul>
 * <li>The node path is a strict ancestor of its children's paths
 * <li>A child is stored with the key for its path relative to the parent's path
 * </ul>
 *
 * @see FacetGroup
 */
final class FacetRootGroup extends FacetGroup
  {
    //------------------------------------------------------------
    // Fields
    //

    /**
     * Maps {@code IFacet}s by value class.
     *
     * This field is instantiated lazily.
     */
    Map<Class<?>, FacetClassNode> fFacets;

    //------------------------------------------------------------
    // Constructors
    //

    /**
     * Creates a facet root node.
     * @param facetParent    the owner
     */
    FacetRootGroup( IFaceted facetParent )           { super(facetParent);   }

    //------------------------------------------------------------
    // FacetGroup methods
    //

    @Override
    boolean isTop()                                                 { return false; }

    @Override
    FacetRootGroup getRootGroup()                                   { return this; }

    @Override
    IFacet getFacet( NodePath path, boolean allowParentFacets, Class<?> facetClass )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets == null ) return null;
        FacetClassNode n = facets.get(facetClass);
        return n == null ? null : n.getFacet( path, allowParentFacets );
      }

    @Override
    void setFacet( NodePath path, IFacet facet )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets == null ) facets = allocateFacets();
        FacetClassNode n = facets.get(facet.key());
        // The constructor registers the node in the map, so no put is needed here.
        if( n == null ) n = new FacetClassNode(this,facet.key());
        n.addFacet( path, facet );
      }

    @Override
    boolean removeFacet( NodePath path, IFacet facet )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets == null ) return false;
        FacetClassNode n = facets.get(facet.key());
        // A fresh processed set per call. The non-null facet limits removal to values matching it,
        // on this class and every descendant class.
        return n != null && n.removeFacetsForNodeAndSubclasses( path, this, facet, new HashSet<Class<?>>(), null );
      }

    @Override
    Collection<IFacet> getFacetsForClasses( NodePath path, boolean allowParentFacets, Class<?>... facetClasses )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets == null ) return Collections.<IFacet>emptySet();
        // Results are a set, so a facet reached through several listed classes appears once.
        // processed is shared across all listed classes: listing Object before String makes
        // String's node visited once, through Object's traversal.
        Collection<IFacet> results = SncCollections.newHashSet(facetClasses.length);
        Collection<Class<?>> processed = SncCollections.newHashSet(fFacets.size());
        for( Class<?> c: facetClasses )
          {
            if( !processed.contains(c) )
              {
                FacetClassNode n = facets.get(c);
                if( n != null )
                    n.getFacetsForNodeAndSubclasses(path,allowParentFacets,processed,results);
              }
          }
        return results;
      }

    @Override
    Collection<IFacet> removeFacetsForClasses( NodePath path, boolean returnRemovedFacets, Class<?>... facetClasses )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets == null ) return returnRemovedFacets ? Collections.<IFacet>emptySet() : null;
        Set<Class<?>> processed = SncCollections.newHashSet(facets.size());
        Set<IFacet> removed = returnRemovedFacets ? SncCollections.<IFacet>newHashSet(facetClasses.length) : null;
        for( Class<?> c: facetClasses )
          {
            if( !processed.contains(c) )
              {
                FacetClassNode n = facets.get(c);
                if( n != null )
                    n.removeFacetsForNodeAndSubclasses( path, this, null, processed, removed );
              }
          }
        return removed;
      }


    /**
     * Removes only the values stored under each exact class; descendant class nodes are not
     * visited.
     */
    Collection<IFacet> removeFacetsForClassesWithoutSubclasses( NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets == null ) return returnRemovedFacets ? Collections.<IFacet>emptySet() : null;
        Set<Class<?>> processed = SncCollections.newHashSet(facets.size());
        Set<IFacet> removed = returnRemovedFacets ? SncCollections.<IFacet>newHashSet(facetClasses.length) : null;
        for( Class<?> c: facetClasses )
          {
            if( !processed.contains(c) )
              {
                FacetClassNode n = facets.get(c);
                if( n != null )
                  {
                    if( n.fRemoving ) return removed;
                    if( !processed.add(n.fClass) ) return removed;
                    n.removeFacetForNode( path, this, null, removed );
                  }
              }
          }
        return removed;
      }

    Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenWithoutSubclasses( NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets == null ) return returnRemovedFacets ? Collections.<IPath,Collection<IFacet>>emptyMap() : null;
        Set<Class<?>> processed = SncCollections.newHashSet(facets.size());
        Map<IPath,Collection<IFacet>> results = returnRemovedFacets ? new HashMap<IPath,Collection<IFacet>>() : null;
        for( Class<?> c: facetClasses )
          {
            if( !processed.contains(c) )
              {
                FacetClassNode n = facets.get(c);
                // Passing the class node as the parent lets an emptied root value node clear
                // fFacetValues and, if there are no subclasses, remove the class node.
                if( n != null && n.fFacetValues != null )
                    n.fFacetValues.removeFacetsForNodeIncludingChildren( path, this, n, results );
              }
          }
        return results;
      }

    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

    @Override
    Collection<IFacet> retainOnlyFacetsForClasses( NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets == null ) return returnRemovedFacets ? Collections.<IFacet>emptySet() : null;
        // Every mapped class assignable to a listed class is kept; all other mapped classes are
        // removed without visiting their subclasses. Example: listing CharSequence with String,
        // Integer, CharSequence and Object mapped keeps CharSequence and String, and removes the
        // facets stored under Integer and Object.
        Set<Class<?>> retain = getRetainedClasses(facetClasses);
        Collection<Class<?>> facetKeys = facets.keySet();
        Collection<Class<?>> classesToRemove = new HashSet<>(facetKeys);
        classesToRemove.removeAll(retain);
        // Copying the keys lets removal change the map while the classes are walked.
        Class[] toRemove = classesToRemove.toArray(EMPTY_CLASS_ARRAY);
        return removeFacetsForClassesWithoutSubclasses( path, returnRemovedFacets, toRemove );
      }

    @Override
    public Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses( NodePath path, Class<?>[] facetClasses )
      {
        // The root answers only the variants that take the NodePath explicitly.
        throw new UnsupportedOperationException("Method must be called through a FacetGroup");
      }

    @Override
    public Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenForClasses( NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses )
      {
        throw new UnsupportedOperationException("Method must be called through a FacetGroup");
      }

    @Override
    public Map<IPath,Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses( NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses )
      {
        throw new UnsupportedOperationException("Method must be called through a FacetGroup");
      }

    @Override
    Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses0( NodePath path, Class<?>[] facetClasses )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets == null ) return Collections.<IPath,Collection<IFacet>>emptyMap();
        Set<Class<?>> processed = SncCollections.newHashSet(facets.size());
        Map<IPath,Collection<IFacet>> results = new HashMap<IPath,Collection<IFacet>>();
        // Each class node checks processed itself, so a class already collected through an earlier
        // listed supertype is not collected again.
        for( Class<?> c: facetClasses )
          {
            FacetClassNode n = facets.get(c);
            if( n != null )
                n.getFacetsIncludingChildrenAndSubclasses( path, processed, results );
          }
        return results;
      }

    @Override
    Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenForClasses0( NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets == null ) return returnRemovedFacets ? Collections.<IPath,Collection<IFacet>>emptyMap() : null;
        Set<Class<?>> processed = SncCollections.newHashSet(facets.size());
        Map<IPath,Collection<IFacet>> results = returnRemovedFacets ? new HashMap<IPath,Collection<IFacet>>() : null;
        for( Class<?> c: facetClasses )
          {
            FacetClassNode n = facets.get(c);
            if( n != null )
                n.removeFacetsIncludingChildrenAndSubclasses( path, this, processed, results );
          }
        return results;
      }

    @Override
    Map<IPath,Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses0( NodePath path, boolean returnRemovedFacets, Class<?>[] facetClasses )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets == null ) return returnRemovedFacets ? Collections.<IPath,Collection<IFacet>>emptyMap() : null;
        Set<Class<?>> retain = getRetainedClasses(facetClasses);
        Collection<Class<?>> facetKeys = facets.keySet();
        Collection<Class<?>> classesToRemove = new HashSet<>(facetKeys);
        classesToRemove.removeAll(retain);
        Class[] toRemove = classesToRemove.toArray(EMPTY_CLASS_ARRAY);
        return removeFacetsIncludingChildrenWithoutSubclasses( path, returnRemovedFacets, toRemove );
      }

    private Set<Class<?>> getRetainedClasses( Class<?>[] facetClasses )
      {
        Map<Class<?>,FacetClassNode> facets = fFacets;
        Set<Class<?>> retained = SncCollections.newHashSet(facets.size());
        for( Class<?> k: facets.keySet() )
          {
            for( Class<?> f: facetClasses )
                if( f.isAssignableFrom(k) )
                    retained.add(k);
          }
        return retained;
      }

    @Override
    void attachGroup( NodePath path, FacetGroup group )
      {
        // The attached group's parent group is its own root, and the cast relies on that.
        FacetRootGroup fgRoot = (FacetRootGroup)group.getParentGroup();
        group.setParentGroup( path.facetGroup() );
        LockMultiple locks = new LockMultiple(this,fgRoot);
        synchronized( locks.get() )
          {
            synchronized( locks.get() )
              {
                // The group is already re-parented before this check, so attaching a group without
                // facets still takes effect.
                if( fgRoot.fFacets == null ) return;
                allocateFacets();
                for( FacetClassNode n: fgRoot.fFacets.values() )
                    fFacets.compute(n.fClass, (k,v) -> v == null ? n : v.merge(path,n));
                // The old root is emptied so that no class node is reachable from both roots.
                fgRoot.fFacets = null;
              }
          }
      }

    @Override
    void detachGroup( NodePath path, Class<?>... facetClasses )
      {
        // The new root belongs to the detached group's owner, which gets the group back as its
        // facet group.
        FacetRootGroup newRoot = new FacetRootGroup( path.facetGroup().getOwner() );
        ((FacetGroupOwner)newRoot.getOwner()).setFacetGroup(path.facetGroup());
        Map<Class<?>,FacetClassNode> facets = fFacets;
        if( facets != null )
          {
            Set<Class<?>> processed = SncCollections.newHashSet(facets.size());
            for( Class<?> c: facetClasses )
              {
                FacetClassNode n = facets.get(c);
                if( n != null )
                    n.detach( path, this, newRoot, processed );
              }
            // Every mapped class chains up to Object, so the Object node reaches every class node;
            // interface nodes have no superclass and are visited afterwards.
            // Classes already in processed, i.e. the listed ones moved above, are skipped. Values
            // under path for all other classes are detached and are not moved to the new root.
            FacetClassNode objectNode = facets.get( Object.class );
            if( objectNode != null )
                objectNode.remove( path, this, processed );
            else if( facets.isEmpty() )
              {
                // Same monitor as allocateFacets.
                synchronized( this ) { fFacets = null; }
              }
            else Log.warn("FacetRootNode: non-empty root for " + getOwner() + " does not contain java.lang.Object");
            for( FacetClassNode n: new ArrayList<FacetClassNode>(facets.values()) )
                n.remove( path, this, processed );
          }
        // The group is re-parented only after its values have been moved.
        path.facetGroup().setParentGroup( newRoot );
      }

    /**
     * Synchronized on this root, the monitor that the FacetClassNode constructor and remove(root)
     * also hold.
     */
    synchronized Map<Class<?>,FacetClassNode> allocateFacets()
      {
        if( fFacets == null )
            fFacets = new HashMap<Class<?>, FacetClassNode>();
        return fFacets;
      }

    @Override
    Deque<FacetGroup> nodeGroups( Deque<FacetGroup> groups )
      {
        return groups;
      }

    @Override
    boolean nodeEquals( FacetGroup nodeFacetGroup )
      {
        // All roots compare equal as path nodes. A root adds no path element, so nodeGroups and
        // nodeToString leave their argument unchanged.
        return nodeFacetGroup == this || nodeFacetGroup instanceof FacetRootGroup;
      }

    @Override
    StringBuilder nodeToString( StringBuilder sb )
      {
        return sb;
      }

    @Override
    IFacet getFacet( Class facetClass )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    IFacet getFacet( boolean allowParentFacets, Class facetClass )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    void setFacet( IFacet facet )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    boolean removeFacet( IFacet facet )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    Collection<IFacet> getFacetsForClasses( boolean allowParentFacets, Class<?>... facetClasses )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    Collection<IFacet> removeFacetsForClasses( boolean returnRemovedFacets, Class<?>... facetClasses )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    Collection<IFacet> retainOnlyFacetsForClasses( boolean returnRemovedFacets, Class<?>... facetClasses )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    public Map<IPath,Collection<IFacet>> getFacetsIncludingChildrenForClasses( Class<?>... facetClasses )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    public Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenForClasses( boolean returnRemovedFacets, Class<?>... facetClasses )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    public Map<IPath,Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses( boolean returnRemovedFacets, Class<?>... facetClasses )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    public void attachGroup( FacetGroup group )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    public void detachGroup()
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    @Override
    void detachGroup( Class<?>... facetClassesToRetain )
      {
        throw new UnsupportedOperationException("NodePath required by FacetRootGroup");
      }

    //------------------------------------------------------------
    // Mapping node
    //

    /**
     * Stores the facet values of a facet class and links the nodes of its subclasses.
     */
    static final class FacetClassNode
      implements FacetValueNodeParent, IKeyed<Class<?>>
      {
        static final int INITIAL_SUBCLASS_SET_SIZE = 4;

        //------------------------------------------------------------
        // Fields
        //

        /**
         * Facet value class or interface
         */
        private final Class<?> fClass;

        /**
         * Nodes for direct subclasses of the key class or interface
         */
        Set<FacetClassNode> fSubclasses;

        /**
         * The tree node storing {@link IFacet}s & maps child paths to their facets.
         *
         * This field is {@code null} if no facets of {@code #fClass} are stored.
         */
        FacetValueNode fFacetValues;

        /**
         * <p>{@code true} iff this node is being removed, {@code false} if not being removed.</p>
         *
         * <p>Detects re-entrant removals: removing a node may start removals of parent nodes.</p>
         */
        private boolean fRemoving;

        //------------------------------------------------------------
        // Constructors
        //

        FacetClassNode( FacetRootGroup root, Class<?> facetClass )
          {
            if( root == null ) throw new NullPointerException("root");
            if( facetClass == null ) throw new NullPointerException("facetClass");
            fClass = facetClass;
            // Same monitor as allocateFacets and remove(root). Java monitors are reentrant, so the
            // nested allocateFacets call and the recursive supertype creation do not block.
            synchronized( root )
              {
                root.allocateFacets().put( facetClass, this );
                // The node is put in the map before linking, because addSubclassTo reads
                // root.fFacets directly and would fail on a fresh root. Linking creates any
                // missing supertype node recursively, so creating a node also creates nodes for
                // its superclass and declared interfaces up to Object. This matches what
                // InvariantChecks requires.
                addSubclassTo( root, fClass.getSuperclass() );
                for( Class<?> c: fClass.getInterfaces() )
                    addSubclassTo( root, c );
              }
          }

        //------------------------------------------------------------
        // Instance methods
        //

        FacetValueNode getValues( NodePath path )
          {
            return fFacetValues == null ? null : fFacetValues.getNode(path);
          }

        void remove( FacetRootGroup root )
          {
            // fRemoving makes a second removal of this node during a cascade a no-op;
            // removeSubclass on this node also returns at once while it is set. Example: removing
            // the node for String unlinks it from Object and from each interface String declares.
            // Any of those left with no subclasses and no values then removes itself in turn.
            if( fRemoving ) return;
            fRemoving = true;
            try
              {
                synchronized( root )
                  {
                    removeSubclassFrom( root, fClass.getSuperclass() );
                    for( Class<?> c: fClass.getInterfaces() )
                        removeSubclassFrom( root, c );
                    root.fFacets.remove( fClass );
                    // Keeps fFacets null or non-empty; a later setFacet allocates it again.
                    if( root.fFacets.isEmpty() ) root.fFacets = null;
                  }
              }
            finally
              {
                fRemoving = false;
              }
          }

        FacetValueNode getFacetValues()
          {
            return fFacetValues;
          }

        /**
         * Lookup order: this class at path, then any descendant class at path (breadth-first),
         * then the same search at the parent path. A facet found at a parent path is used only if
         * it is an IInheritableFacet.
         */
        IFacet getFacet( NodePath path, boolean allowParentFacets )
          {
            IFacet facet = null;
            if( fFacetValues != null ) facet = fFacetValues.getFacet( path );
            if( facet == null ) facet = getSubclassFacet( path );
            if( facet == null && allowParentFacets )
              {
                NodePath p = path.parentPath();
                if( p != null )
                  {
                    IFacet f = getFacet(p, true);
                    if( f instanceof IInheritableFacet )
                        facet = f;
                  }
              }
            return facet;
          }

        /**
         * @pre {@code fFacetValues != null}
         */
        void getAllFacetsOfClass( Map<IPath,IFacet> results )
          {
            fFacetValues.getAllFacets( results );
          }

        void getFacetsIncludingChildrenAndSubclasses( NodePath path, Set<Class<?>> processed,
                                                      Map<IPath,Collection<IFacet>> results )
          {
            if( !processed.add(fClass) ) return;
            if( fFacetValues != null ) fFacetValues.getFacetsIncludingChildren( path, results );
            Iterator<FacetClassNode> iter = subclassIterator(true);
            while( iter.hasNext() )
              {
                FacetClassNode n = iter.next();
                if( n.fFacetValues != null && processed.add(n.fClass) )
                    n.fFacetValues.getFacetsIncludingChildren( path, results );
              }
          }

        private IFacet getSubclassFacet( NodePath path )
          {
            // Checks whether a subclass of the IFacet values class returns a non-null IFacet
            Iterator<FacetClassNode> iter = subclassIterator(true);
            while( iter.hasNext() )
              {
                FacetClassNode n = iter.next();
                if( n.fFacetValues != null )
                  {
                    IFacet facet = n.fFacetValues.getFacet( path );
                    if( facet != null )
                        return facet;
                  }
              }
            return null;
          }

        void addFacet( NodePath path, IFacet facet )
          {
            if( fFacetValues == null )
                fFacetValues = new FacetValueNode( path, facet );
            else if( path.pathLength() < fFacetValues.fPath.pathLength() && path.isSameOrAncestorOf(fFacetValues.fPath) )
              {
                // Insert as root
                FacetValueNode newValueNode = new FacetValueNode(path,facet);
                newValueNode.fChildNodes = new HashMap<String, FacetValueNode>( FacetValueNode.VALUE_NODE_MAP_SIZE );
                newValueNode.fChildNodes.put( newValueNode.keyFor(fFacetValues), fFacetValues );
                fFacetValues = newValueNode;
              }
            else
                fFacetValues.addFacet( path, facet );
          }

        void remove( NodePath path, FacetRootGroup root, Set<Class<?>> processed )
          {
            if( fRemoving || !processed.add(fClass) ) return;
            if( fFacetValues != null )
                fFacetValues.detach( path, root, this );
            Iterator<FacetClassNode> iter = postOrderSubclassIterator();
            while( iter.hasNext() )
              {
                FacetClassNode n = iter.next();
                if( n.fFacetValues != null && processed.add(n.fClass) )
                    n.fFacetValues.detach( path, root, n );
              }
          }

        void getFacetsForNodeAndSubclasses( NodePath path, boolean allowParentFacets,
                                            Collection<Class<?>> processed, Collection<IFacet> results )
          {
            if( !processed.add(fClass) ) return;
            getFacetsForNode( path, allowParentFacets, results, false );
            Iterator<FacetClassNode> iter = subclassIterator(true);
            while( iter.hasNext() )
              {
                FacetClassNode n = iter.next();
                if( processed.add(n.fClass) )
                    n.getFacetsForNode( path, allowParentFacets, results, false );
              }
          }

        boolean removeFacetsForNodeAndSubclasses( NodePath path, FacetRootGroup root, IFacet facet,
                                                  Set<Class<?>> processed, Collection<IFacet> removed )
          {
            // A node already being removed is skipped. processed makes each class handled once per
            // call, including classes reached through several supertypes.
            if( fRemoving || !processed.add(fClass) ) return false;
            boolean facetRemoved = removeFacetForNode( path, root, facet, removed );
            // The iterator ends with this node itself, but processed already holds its class, so
            // it is not handled twice. Handling deeper classes first lets their emptied class
            // nodes unlink while the frames' copies keep iteration stable.
            Iterator<FacetClassNode> iter = postOrderSubclassIterator();
            while( iter.hasNext() )
              {
                FacetClassNode n = iter.next();
                if( processed.add(n.fClass) )
                    facetRemoved |= n.removeFacetForNode( path, root, facet, removed );
              }
            return facetRemoved;
          }

        void removeFacetsIncludingChildrenAndSubclasses( NodePath path, FacetRootGroup root,
                                                         Set<Class<?>> processed, Map<IPath, Collection<IFacet>> removed )
          {
            if( fRemoving || !processed.add(fClass) ) return;
            if( fFacetValues != null )
                fFacetValues.removeFacetsForNodeIncludingChildren( path, root, this, removed );
            Iterator<FacetClassNode> iter = postOrderSubclassIterator();
            while( iter.hasNext() )
              {
                FacetClassNode n = iter.next();
                if( n.fFacetValues != null && processed.add(n.fClass) )
                    n.fFacetValues.removeFacetsForNodeIncludingChildren( path, root, n, removed );
              }
          }

        void getFacetsForNode( NodePath path, boolean allowParentFacets, Collection<IFacet> results, boolean ancestor )
          {
            IFacet facet = null;
            if( fFacetValues == null ) return;
            // Add facet at node path
            facet = fFacetValues.getFacet(path);
            // At ancestor paths only facets whose facet class is an IInheritableFacet count. Array
            // facets are expanded into one element facet per value.
            if( facet != null && (!ancestor || IInheritableFacet.class.isAssignableFrom(facet.getFacetClass()) ) )
              {
                if( facet instanceof IFacetArray )
                  {
                    IFacetArray a = (IFacetArray)facet;
                    for( Object o: (Object[])a.getFacetValue() )
                        results.add(a.elementFacetFor(o));
                  }
                else
                    results.add(facet);
              }
            if( allowParentFacets )
              {
                // Check the parent paths if parent facets are allowed
                NodePath p = path.parentPath();
                if( p != null ) getFacetsForNode( p, allowParentFacets, results, true );
              }
          }

        boolean removeFacetForNode( NodePath path, FacetRootGroup root, IFacet facet, Collection<IFacet> removed )
          {
            return fFacetValues != null && fFacetValues.removeFacet( path, root, this, facet, removed );
          }

        FacetClassNode merge( NodePath path, FacetClassNode n )
          {
            // Merge children
            if( fFacetValues == null ) fFacetValues = n.fFacetValues;
            else if( n.fFacetValues != null )
                fFacetValues.addNode(path,n.fFacetValues,this);
            // Merge subclasses
            if( fSubclasses == null )
                fSubclasses = n.fSubclasses;
            else if( n.fSubclasses != null )
                for( FacetClassNode subNode : n.fSubclasses )
                  {
                    if( !fSubclasses.contains(subNode) )
                      {
                        fSubclasses.add(subNode);
                      }
                  }
            return this;
          }

        boolean addSubclass( FacetClassNode subclass )
          {
            // Linking a node that is being removed is rejected, as is linking a class that is not
            // a subtype. The set dedupes by class.
            if( fRemoving ) throw new IllegalStateException("node being removed");
            if( subclass == null ) throw new NullPointerException("subclass");
            if( !fClass.isAssignableFrom(subclass.fClass) )
                throw new IllegalArgumentException(subclass.fClass + " not a subclass of " + fClass);
            if( fSubclasses == null )
                fSubclasses = new HashSet<FacetClassNode>(INITIAL_SUBCLASS_SET_SIZE);
            return fSubclasses.add(subclass);
          }

        void removeSubclass( FacetRootGroup root, FacetClassNode subclass )
          {
            if( fRemoving ) return;
            if( subclass == null ) throw new NullPointerException("subclass");
            // Removing the last subclass of a node that holds no values removes the node too,
            // which can cascade up the supertypes.
            if( fSubclasses != null && fSubclasses.remove(subclass) )
              {
                if( fSubclasses.isEmpty() )
                  {
                    fSubclasses = null;
                    if( fFacetValues == null ) remove( root );
                  }
              }
            else
                Log.warn("Subclass " + subclass + (fClass.isAssignableFrom(subclass.fClass) ? " not present on " : " not a subclass of ") + fClass );
          }

        /**
         * Removes the node state for a {@code FacetGroup} node being detached.
         *
         * @param path       the path to the detaching group
         * @param oldRoot    the containing root group
         * @param newRoot    the new root group
         * @param processed  the classes already processed
         */
        void detach( NodePath path, FacetRootGroup oldRoot, FacetRootGroup newRoot, Set<Class<?>> processed )
          {
            if( !processed.add(key()) ) return;
            if( fFacetValues != null )
              {
                FacetValueNode n = fFacetValues.detach( path, oldRoot, this );
                if( n != null )
                  {
                    // The detached value subtree moves to the new root. An existing class node
                    // there is reused. Otherwise the constructor registers a new node in the new
                    // root and links its supertypes there.
                    if( newRoot.fFacets != null && newRoot.fFacets.containsKey(fClass) )
                        newRoot.fFacets.get(fClass).fFacetValues = n;
                    else
                        new FacetClassNode( newRoot, fClass ).fFacetValues = n;
                  }
              }
            // The iterator also yields this node last; detach then returns at once, because
            // processed already holds key().
            Iterator<FacetClassNode> iter = postOrderSubclassIterator();
            while( iter.hasNext() )
                iter.next().detach( path, oldRoot, newRoot, processed );
            // A cascade may already have removed this node from the old root. It is removed only
            // when it is still mapped and has neither values nor subclasses.
            if( oldRoot.fFacets != null && oldRoot.fFacets.containsValue(this) && fFacetValues == null && fSubclasses == null )
                remove( oldRoot );
          }

        private void addSubclassTo( FacetRootGroup root, Class<?> superclass )
          {
            if( superclass == null ) return; // Object and interfaces have no superclass
            FacetClassNode n = root.fFacets.get(superclass);
            if( n == null ) n = new FacetClassNode(root,superclass);
            n.addSubclass(this);
          }

        private void removeSubclassFrom( FacetRootGroup root, Class<?> superclass )
          {
            if( superclass == null ) return; // Object and interfaces have no superclass
            FacetClassNode n = root.fFacets.get(superclass);
            if( n != null ) n.removeSubclass( root, this );
          }

        //------------------------------------------------------------
        // Object methods
        //

        @Override
        public boolean equals( Object o )
          {
            // Nodes are equal by class identity, whatever their root. Subclass sets therefore
            // dedupe by class, and merge can match nodes that came from another root.
            return o == this || (o instanceof FacetClassNode && ((FacetClassNode)o).fClass == fClass);
          }

        @Override
        public int hashCode()
          {
            return fClass.hashCode();
          }

        //------------------------------------------------------------
        // Iterators
        //

        Iterator<FacetClassNode> subclassIterator( boolean includeAllDescendants )
          {
            // Breadth-first over live subclass sets, so the sets must not change during iteration.
            // With includeAllDescendants false, only direct subclasses are yielded. As in
            // post-order, a class can appear more than once.
            if( fSubclasses == null ) return Collections.<FacetClassNode>emptyIterator();
            return new Iterator<FacetClassNode>()
              {
                final Queue<Iterator<FacetClassNode>> fIterators = includeAllDescendants ? new LinkedList<Iterator<FacetClassNode>>() : null;
                Iterator<FacetClassNode> fCurr = fSubclasses.iterator();

                @Override
                public boolean hasNext()
                  {
                    // When the current set is exhausted, moves on to the next queued set.
                    return fCurr.hasNext() || nextIterator() && hasNext();
                  }

                @Override
                public FacetClassNode next()
                  {
                    if( !hasNext()) throw new NoSuchElementException();
                    FacetClassNode fcn = fCurr.next();
                    if( includeAllDescendants && fcn.fSubclasses != null )
                        fIterators.add( fcn.fSubclasses.iterator() );
                    return fcn;
                  }

                private boolean nextIterator()
                  {
                    if( includeAllDescendants && !fIterators.isEmpty() )
                      {
                        fCurr = fIterators.remove();
                        return true;
                      }
                    return false;
                  }
              };
          }

        /**
         * Iterates over this node and its subclass nodes in post-order, ending with this node.
         */
        Iterator<FacetClassNode> postOrderSubclassIterator()
          {
            // Yields every descendant before its ancestors, and this node last; hasNext turns
            // false once this node has been returned. A class reachable through both its
            // superclass and an interface can be yielded more than once, so callers filter with
            // their processed set. Example: Object with subclass A, and A with subclasses B and C,
            // yields B, C, A, Object, with sibling order following the HashSet.
            return new Iterator<FacetClassNode>()
              {
                //------------------------------------------------------------
                // Fields
                //

                /**
                 * Stores iterators for tree frames on branches between the root and
                 * a node next in some parent frame's iteration.
                 */
                Deque<IteratorFrame> fStack;
                /**
                 * Stores the class node returned by the last call
                 * to {@linkplain #nextClassNode()} or {@linkplain #depthNode(FacetClassNode)}
                 */
                FacetClassNode fLastNode;

                //------------------------------------------------------------
                // Iterator methods
                //

                @Override
                public boolean hasNext()
                  {
                    return fLastNode != FacetClassNode.this;
                  }

                @Override
                public FacetClassNode next()
                  {
                    if( !hasNext() ) throw new NoSuchElementException();
                    return nextClassNode();
                  }

                //------------------------------------------------------------
                // Tree iteration methods
                //

                /**
                 * Iterates to the deepest child reachable in the first branch tree
                 * on all stored stack frames and yields its class node.
                 */
                FacetClassNode nextClassNode()
                  {
                    if( fStack == null )
                      {
                        fStack = new LinkedList<IteratorFrame>();
                        return depthNode( FacetClassNode.this );
                      }
                    else if( fStack.peek().fIter.hasNext() )
                        return depthNode(fStack.peek().fIter.next());
                    else if( fStack.isEmpty() )
                        throw new NoSuchElementException();
                    else
                      {
                        // An exhausted frame is popped and its parent node yielded, which is what
                        // makes the order post-order.
                        return (fLastNode = fStack.pop().fNode);
                      }
                  }

                /**
                 * Iterates to the deepest child reachable in the first branch tree
                 * of the given tree node and yields its class node.
                 *
                 * @param node    the node to iterate to its childrens' leaves
                 * @return        the leaf node
                 */
                FacetClassNode depthNode( FacetClassNode node )
                  {
                    if( node.fSubclasses == null )
                      {
                        fLastNode = node;
                        return node;
                      }
                    else
                      {
                        // Open a new branch with depth in its first descendant
                        fStack.push( new IteratorFrame(node) );
                        return nextClassNode();
                      }
                  }

                //------------------------------------------------------------
                // Nested classes
                //

                /**
                 * Stores an iterator and the parent node over which it iterates its children.
                 */
                class IteratorFrame
                  {
                    final FacetClassNode fNode;
                    final Iterator<FacetClassNode> fIter;
                    IteratorFrame( FacetClassNode node )
                      {
                        fNode = node;
                        // Copies the subclasses so the set may change while iterating
                        fIter = new ArrayList<FacetClassNode>( node.fSubclasses ).iterator();
                      }
                  }
              };
          }

        //------------------------------------------------------------
        // FacetValueNodeParent methods
        //

        /**
         * Replaces the root value node if it is {@code currentNode}.
         */
        @Override
        public boolean replaceFacetValueNode( FacetValueNode currentNode, FacetValueNode newNode )
          {
            if( fFacetValues != currentNode ) return false;
            fFacetValues = newNode;
            return true;
          }

        /**
         * Removes the value node from this node's value tree.
         */
        @Override
        public void removeFacetValueNode( FacetRootGroup root, FacetValueNode node )
          {
            // Three cases: the node is the tree root, a direct child of the root, or deeper. For
            // the deep case, the node is searched breadth-first among the root's descendants to
            // find the parent that holds it.
            if( fFacetValues == node )
              {
                fFacetValues = null;
                // A class node with no values and no subclasses would break its invariant, so it
                // is removed.
                if( fSubclasses == null ) remove( root );
              }
            else if( fFacetValues.fChildNodes != null && fFacetValues.fChildNodes.containsValue(node))
              {
                fFacetValues.removeFacetValueNode( root, node );
                fFacetValues.checkRemove( root, this );
              }
            else if( node.getNodeOrDescendant(fFacetValues.fPath) == node )
              {
                Iterator<FacetValueNode> i = fFacetValues.descendantIterator();
                while( i.hasNext() )
                  {
                    FacetValueNode parent = i.next();
                    if( parent.fChildNodes != null && parent.fChildNodes.containsValue(node) )
                      {
                        parent.removeFacetValueNode( root, node );
                        parent.checkRemove( root, this );
                        // descendantIterator walks the live child maps, so iteration must stop as
                        // soon as a map has changed.
                        break;
                      }
                  }
              }
          }

        @Override
        public Class<?> key()
          {
            return fClass;
          }

        //------------------------------------------------------------
        // Object methods
        //

        @Override
        public String toString()
          {
            return "node " + fClass.getName();
          }

        //------------------------------------------------------------
        // Mapping nested class
        //

        /**
         * A mapping tree storing a FacetClassNode's facet values by path.
         */
        static class FacetValueNode
          implements FacetValueNodeParent
          {
            //------------------------------------------------------------
            // Constants
            //

            /**
             * Initial child-node map size
             */
            private static final int VALUE_NODE_MAP_SIZE = 8;

            //------------------------------------------------------------
            // Fields
            //

            /**
             * The logical key path for this node's value
             */
            private NodePath fPath;

            /**
             * The facet value
             */
            private IFacet fFacet;

            /**
             * Key-facet value nodes, always in paths rooted at this node's path
             */
            Map<String,FacetValueNode> fChildNodes;

            //------------------------------------------------------------
            // Constructors
            //

            /**
             * Creates an empty node.
             *
             * @param path    the path for the new node
             */
            FacetValueNode( NodePath path )
              {
                // Every value node has a non-null path from construction on.
                if( path == null ) throw new NullPointerException("path");
                fPath = path;
              }

            /**
             * Creates a node.
             *
             * @param path    the path for the new node
             * @param facet   the facet stored at the path
             *
             * @pre {@code path != null}
             */
            FacetValueNode( NodePath path, IFacet facet )
              {
                this(path);
                fFacet = facet;
              }

            //------------------------------------------------------------
            // Instance methods
            //

            /**
             * Returns this node's facet.
             *
             * @return the facet stored by this node
             */
            IFacet getFacet()
              {
                return fFacet;
              }

            /**
             * Returns the node at the given path, or {@code null} if no such node exists.
             */
            FacetValueNode getNode( NodePath path )
              {
                if( fPath.equals(path) ) return this;
                // A node whose path is at or below the target cannot hold the target beneath it,
                // so the search ends here.
                if( fChildNodes == null || fPath.isSameOrDescendantOf(path) ) return null;
                FacetValueNode n = get(path);
                return n == null ? null : n.getNode( path );
              }

            FacetValueNode getNodeOrDescendant( NodePath path )
              {
                // Returns the first node on the way down whose path is at or below path, that is,
                // the node whose subtree covers path. Example: if the root holds a group's path
                // and its only child holds a path two groups further down, asking for the group in
                // between returns that child.
                if( fPath.isSameOrDescendantOf(path) ) return this;
                FacetValueNode n = get( path );
                return n == null ? null : n.getNodeOrDescendant(path);
              }

            /**
             * Returns the facet stored at the path, or {@code null} if none is stored there.
             */
            IFacet getFacet( NodePath path )
              {
                FacetValueNode n = getNode(path);
                return n == null ? null : n.fFacet;
              }

            void getAllFacets( Map<IPath,IFacet> results )
              {
                // Empty interior nodes put a null value for their path.
                results.put( fPath, fFacet );
                if( fChildNodes != null )
                    for( FacetValueNode child : fChildNodes.values() )
                        child.getAllFacets( results );
              }

            void getFacetsIncludingChildren( NodePath path, Map<IPath,Collection<IFacet>> results )
              {
                // Starts at the node covering path, so facets stored below path are found even
                // when no node sits exactly at path.
                FacetValueNode n = getNodeOrDescendant( path );
                if( n == null ) return;
                if( n.fFacet != null )
                    results.computeIfAbsent( n.fPath, k -> new HashSet<>() ).add( n.fFacet );
                Iterator<FacetValueNode> iter = n.descendantIterator();
                while( iter.hasNext() )
                  {
                    FacetValueNode descendant = iter.next();
                    if( descendant.fFacet != null )
                        results.computeIfAbsent( descendant.fPath, k -> new HashSet<>() ).add( descendant.fFacet );
                  }
              }

            /**
             * Inserts a node underneath the parent, replacing an existing child node if necessary.
             *
             * @param path  the path of the attached group
             * @param node  the node to insert
             * @param parent  the parent to receive the node
             */
            void addNode( NodePath path, FacetValueNode node, FacetValueNodeParent parent )
              {
                // Three placements: the incoming node is at or above this node; this node is at or
                // above the incoming one; or neither. In the last case both are hung under a new
                // empty node at their common path, limited further by the attached group's path.
                if( node.fPath.isSameOrAncestorOf(fPath) )
                  {
                    if( path.equals(fPath) )
                      {
                        // Both nodes are displaced, must create an empty parent
                        FacetValueNode parentNode = new FacetValueNode(fPath.parentPath());
                        // replace fails when this node is no longer the parent's child; in that
                        // case neither node is inserted.
                        if( parent.replaceFacetValueNode(this,parentNode) )
                          {
                            parentNode.put(this);
                            parentNode.put(node);
                          }
                        // else this node has been removed--do nothing
                      }
                    else
                      {
                        // The appended node displaces this node
                        parent.replaceFacetValueNode( this, node );
                        // The incoming node takes this node's place in the parent and adopts it as
                        // a child.
                        node.put( this );
                      }
                  }
                else if( fPath.isSameOrAncestorOf(node.fPath) )
                  {
                    FacetValueNode next = get( node.fPath );
                    if( next != null )
                      {
                        // Below the attached path, the insertion continues in the matching child.
                        // At the attached path, the incoming node overwrites that child.
                        if( !fPath.equals(path) ) next.addNode(path,node,this);
                        else
                          {
                            // The parent path already has a value node, replace the node
                            Log.warn("FacetRootGroup.FacetClassNode.FacetValueNode.addNode: overwriting value for " + node.fPath );
                            put( node );
                          }
                      }
                    else
                        put( node );
                  }
                else
                  {
                    // No obvious path between--get the maximum common path of both nodes and the attached path
                    NodePath partialCommonPath = (NodePath)fPath.commonPath(node.fPath);
                    // If either common path is null, the incoming node is not inserted.
                    if( partialCommonPath != null )
                      {
                        NodePath commonPath = (NodePath)partialCommonPath.commonPath(path);
                        if( commonPath != null )
                          {
                            FacetValueNode emptyParent = new FacetValueNode(commonPath);
                            emptyParent.put( node );
                            emptyParent.put( this );
                            parent.replaceFacetValueNode( this, emptyParent );
                          }
                      }
                  }
              }

            void addFacet( NodePath path, IFacet facet )
              {
                if( path == null ) throw new NullPointerException("path");
                if( facet == null ) throw new NullPointerException("facet");
                if( fPath.equals(path) )
                  {
                    // IFacet is stored on this node
                    setOrAddFacet( facet );
                  }
                else
                  {
                    String key = keyFor( path );
                    if( fChildNodes == null )
                      {
                        // A null key means path is not below this node's group. Without children,
                        // the node is split up to a common ancestor group.
                        if( key != null ) put( key, new FacetValueNode(path, facet) );
                        else split( path, facet );
                      }
                    else
                      {
                        // With children, a path outside this node's group is split up to a common
                        // ancestor group, keeping the children. An existing child under the same
                        // key is replaced by whatever merge returns.
                        if( key != null ) fChildNodes.compute(key, (k,v) -> v == null ? new FacetValueNode(path,facet) : merge(v,path,facet) );
                        else split( path, facet );
                      }
                  }
              }

            private void split( NodePath path, IFacet facet )
              {
                // Find common group for the paths
                FacetGroup parentGroup = fPath.commonAncestorFacetGroup(path);
                // Copy the current node, keeping its children with the original pointers
                FacetValueNode thisNode = copy();
                // This node takes the common group's path
                fPath = parentGroup.getPath();
                // This object keeps its identity and moves up to the common group's path, so
                // whoever references it needs no update. Its former path, facet and children
                // become a child of it.
                put( thisNode );
                // When the new facet's own group is the common group, the facet is stored on this
                // node rather than in a new child.
                if( parentGroup == path.facetGroup() )
                    fFacet = facet; // Added facet is the parent
                else
                    put( new FacetValueNode(path,facet) );
              }

            boolean removeFacet( NodePath path, FacetRootGroup root, FacetValueNodeParent parent, IFacet facet, Collection<IFacet> removed )
              {
                FacetValueNode n = getNode( path );
                return n != null && n.removeFacet( root, parent, facet, removed );
              }

            void removeFacetsForNodeIncludingChildren( NodePath path, FacetRootGroup root, FacetValueNodeParent parent, Map<IPath, Collection<IFacet>> removed )
              {
                FacetValueNode n = getNodeOrDescendant( path );
                if( n == null ) return;
                // Post-order visits children before their parent and the start node last, so each
                // parent runs checkRemove after its children are already gone. Iterator frames
                // copy the child maps, so removing nodes while iterating is allowed.
                Iterator<FacetValueNode> iter = n.postOrderDescendantIterator(n);
                while( iter.hasNext() )
                  {
                    FacetValueNode descendant = iter.next();
                    if( removed != null )
                      {
                        descendant.removeFacet( root, parent, null, removed.computeIfAbsent( descendant.fPath, k -> new HashSet<>() ) );
                        // computeIfAbsent above creates a set even when nothing is removed at that
                        // path. A set left empty equals Collections.emptySet() under Set equality,
                        // so this drops the entry and only paths that lost a facet remain in the
                        // result.
                        removed.remove( descendant.fPath, Collections.emptySet() );
                      }
                    else
                        descendant.removeFacet( root, parent, null, null );
                  }
              }

            /**
             * Removes the facet or array elements stored at this node.
             */
            private boolean removeFacet( FacetRootGroup root, FacetValueNodeParent parent, IFacet facet, Collection<IFacet> removed )
              {
                // A null facet matches whatever is stored. An equal facet removes the stored value
                // whole, and arrays are reported as their element facets.
                if( facet == null || facet.equals(fFacet) )
                  {
                    // Interior nodes hold no facet, so nothing counts as removed.
                    if( fFacet == null ) return false;
                    if( removed != null )
                      {
                        if( fFacet instanceof IFacetArray )
                          {
                            // Add all elements
                            IFacetArray a = (IFacetArray)fFacet;
                            for( Object o: (Object[])a.getFacetValue() )
                                removed.add( a.elementFacetFor(o) );
                          }
                        else
                            removed.add( fFacet );
                      }
                    fFacet = null;
                    checkRemove( root, parent );
                    return true;
                  }
                else if( fFacet instanceof IFacetArray )
                  {
                    // Check if value is array with the same element class as the facet argument
                    IFacetArray a = (IFacetArray)fFacet;
                    // The stored array and an element facet of its element class: only the given
                    // values are removed. The node empties only when the array becomes empty.
                    if( a.getFacetElementClass() == facet.getFacetClass() )
                      {
                        Object[] r = a.removeFacetValue((Object[])facet.getFacetValue());
                        if( removed != null )
                            for( Object o: r )
                                removed.add( a.elementFacetFor(o) );
                        if( a.isEmpty() )
                          {
                            fFacet = null;
                            checkRemove( root, parent );
                          }
                        // true only when at least one element was actually removed.
                        return r.length > 0;
                      }
                    else if( facet instanceof IFacetArray )
                      {
                        // Check if both arrays store elements with the same facet classes
                        if( a.getFacetClass() == facet.getFacetClass() )
                          {
                            Object[] r = a.removeFacetValue( (Object[])facet.getFacetValue() );
                            if( removed != null )
                                for( Object o: r )
                                    removed.add(a.elementFacetFor(o) );
                            if( a.isEmpty() )
                              {
                                fFacet = null;
                                checkRemove( root, parent );
                              }
                            return r.length > 0;
                          }
                      }
                  }
                else if( fFacet != null && facet instanceof IFacetArray )
                  {
                    IFacetArray a = (IFacetArray)facet;
                    // A single stored value is removed whole when the array argument contains it
                    // and the array's facet class equals its element class.
                    if( facet.getFacetClass() == a.getFacetElementClass() && a.containsFacetValue(fFacet) )
                      {
                        if( removed != null ) removed.add( fFacet );
                        fFacet = null;
                        checkRemove( root, parent );
                        return true;
                      }
                  }
                return false;
              }

            /**
             * Detaches the value node at or below {@code path} from its parent and returns it,
             * or {@code null} if there is none.
             */
            FacetValueNode detach( NodePath path, FacetRootGroup root, FacetValueNodeParent parent )
              {
                if( fPath.isSameOrDescendantOf(path) )
                  {
                    parent.removeFacetValueNode( root, this );
                    return this;
                  }
                FacetValueNode n = get( path );
                return n == null ? null : n.detach( path, root, this );
              }

            /**
             * Sets the facet of this node, merging array facets with matching element facets.
             *
             * @param facet         the facet to set or add
             */
            void setOrAddFacet( IFacet facet )
              {
                // Merge arrays if the facet is an element facet
                if( fFacet instanceof IFacetArray )
                  {
                    // Check if value is array with the same element class as the facet argument
                    IFacetArray a = (IFacetArray)fFacet;
                    // An element facet of the stored array's element class adds its values to that
                    // array, which stays the stored facet.
                    if( a.getFacetElementClass() == facet.getFacetClass() )
                      {
                        a.addFacetValue( (Object[])facet.getFacetValue() );
                        return;
                      }
                    else if( facet instanceof IFacetArray )
                      {
                        // Check if both arrays store elements with the same facet classes
                        IFacetArray f = (IFacetArray)facet;
                        // Two arrays of the same facet class merge into the stored one.
                        if( a.getFacetClass() == f.getFacetClass() )
                          {
                            a.addFacetValue( (Object[])f.getFacetValue() );
                            return;
                          }
                      }
                  }
                else if( fFacet != null && facet instanceof IFacetArray )
                  {
                    // Add the current value to the new array if its class matches the array's element class
                    IFacetArray f = (IFacetArray)facet;
                    // When the incoming array's facet class equals its element class, the stored
                    // single value is copied into it before it replaces that value.
                    if( facet.getFacetClass() == f.getFacetElementClass() )
                        f.addFacetValue( (Object[])fFacet.getFacetValue() );
                  }
                // Every case not merged above replaces the stored facet.
                fFacet = facet;
              }

            /**
             * Merges a facet at {@code path} with an existing child node.
             *
             * @param v         the existing child node
             * @param path      the path for the appended node
             * @param facet     the facet stored at {@code path}
             * @return  the node to store in place of {@code v}
             */
            private FacetValueNode merge( FacetValueNode v, NodePath path, IFacet facet )
              {
                // Returns the node to keep under v's key. If v is in the same group, the facet
                // goes onto v. If v's group is the common ancestor, the facet goes below v. If the
                // new path's group is the common ancestor, a new node at that path adopts v.
                // Otherwise a new empty node at the common group's path holds both.
                if( v.fPath.facetGroup() == path.facetGroup() )
                  {
                    // Same group: the facet is set on the existing node
                    v.setOrAddFacet( facet );
                    return v;
                  }
                FacetGroup parentGroup = v.fPath.commonAncestorFacetGroup(path);
                if( parentGroup == v.fPath.facetGroup() )
                  {
                    // Add result to node path starting at the existing node
                    v.addFacet( path, facet );
                    return v;
                  }
                else if( parentGroup == path.facetGroup() )
                  {
                    // New node takes node path
                    FacetValueNode parentNode = new FacetValueNode( path, facet );
                    parentNode.put( v );
                    return parentNode;
                  }
                else
                  {
                    // New parent node takes parent path, both nodes take their paths
                    FacetValueNode parentNode = new FacetValueNode( parentGroup.getPath() );
                    parentNode.put( v );
                    parentNode.addFacet( path, facet );
                    return parentNode;
                  }
              }

            /**
             * Returns a breadth-first iterator over all descendant nodes.
             */
            Iterator<FacetValueNode> descendantIterator()
              {
                // Breadth-first over this node's descendants, excluding this node; it reads the
                // live child maps.
                if( fChildNodes == null ) return Collections.<FacetValueNode>emptyIterator();
                return new Iterator<FacetValueNode>()
                  {
                    final Queue<Iterator<FacetValueNode>> fIterators = new LinkedList<>();
                    Iterator<FacetValueNode> fCurr = fChildNodes.values().iterator();
                    @Override
                    public boolean hasNext()
                      {
                        return fCurr.hasNext() || nextIterator() && hasNext();
                      }

                    @Override
                    public FacetValueNode next()
                      {
                        if( !hasNext() ) throw new NoSuchElementException();
                        FacetValueNode n = fCurr.next();
                        if( n.fChildNodes != null ) fIterators.add( n.fChildNodes.values().iterator() );
                        return n;
                      }

                    private boolean nextIterator()
                      {
                        if( fIterators.isEmpty() ) return false;
                        fCurr = fIterators.remove();
                        return true;
                      }
                  };
              }

            /**
             * Post-order over root's subtree, with root last; the frames copy each child map.
             */
            Iterator<FacetValueNode> postOrderDescendantIterator( FacetValueNode root )
              {
                return new Iterator<FacetValueNode>()
                  {
                    //------------------------------------------------------------
                    // Fields
                    //

                    final FacetValueNode fRoot;

                    /**
                     * Stores iterators for tree frames on branches between the root and
                     * a node next in some parent frame's iteration.
                     */
                    Deque<IteratorFrame> fStack;
                    /**
                     * Stores the value node returned by the last call
                     * to {@linkplain #nextValueNode()} or {@linkplain #depthNode(FacetValueNode)}
                     */
                    FacetValueNode fLastNode;

                    //------------------------------------------------------------
                    // Constructors
                    //

                    {
                      fRoot = root;
                    }

                    //------------------------------------------------------------
                    // Iterator methods
                    //

                    @Override
                    public boolean hasNext()
                      {
                        return fLastNode != fRoot;
                      }

                    @Override
                    public FacetValueNode next()
                      {
                        if( !hasNext() ) throw new NoSuchElementException();
                        return nextValueNode();
                      }

                    //------------------------------------------------------------
                    // Tree iteration methods
                    //

                    /**
                     * Iterates to the deepest child reachable in the first branch tree
                     * on all stored stack frames and yields its value node.
                     */
                    FacetValueNode nextValueNode()
                      {
                        // Guards direct calls, since depthNode calls this method without going
                        // through next.
                        if( !hasNext() ) throw new NoSuchElementException();
                        if( fStack == null )
                          {
                            fStack = new LinkedList<IteratorFrame>();
                            return depthNode( fRoot );
                          }
                        else if( fStack.peek().fIter.hasNext() )
                            return depthNode(fStack.peek().fIter.next());
                        else if( fStack.isEmpty() )
                            throw new NoSuchElementException();
                        else
                          {
                            return (fLastNode = fStack.pop().fNode);
                          }
                      }

                    /**
                     * Iterates to the deepest child reachable in the first branch tree
                     * of the given tree node and yields its value node.
                     *
                     * @param node    the node to iterate to its childrens' leaves
                     * @return        the leaf node
                     */
                    FacetValueNode depthNode( FacetValueNode node )
                      {
                        if( node.fChildNodes == null )
                          {
                            fLastNode = node;
                            return node;
                          }
                        else
                          {
                            // Open a new branch with depth in its first descendant
                            fStack.push( new IteratorFrame(node) );
                            return nextValueNode();
                          }
                      }

                    //------------------------------------------------------------
                    // Nested classes
                    //

                    /**
                     * Stores an iterator and the parent node over which it iterates its children.
                     */
                    class IteratorFrame
                      {
                        final FacetValueNode fNode;
                        final Iterator<FacetValueNode> fIter;
                        IteratorFrame( FacetValueNode node )
                          {
                            fNode = node;
                            // Copies the children so the map may change while iterating
                            fIter = new ArrayList<FacetValueNode>( node.fChildNodes.values() ).iterator();
                          }
                      }
                  };
              }

            private void checkRemove( FacetRootGroup root, FacetValueNodeParent parent )
              {
                int numChildren = 0;
                // numChildren stays 0 when fChildNodes is null, because the assignment inside the
                // condition only runs when the map exists.
                if( fFacet == null && (fChildNodes == null || (numChildren = fChildNodes.size()) <= 1) )
                  {
                    // A node with neither facet nor children would break the value-node invariant,
                    // so it is unlinked from its parent. When that parent is the class node, the
                    // class node may be removed as well.
                    if( numChildren == 0 ) parent.removeFacetValueNode( root, this );
                    else
                      {
                        // Merge the child if this node contains only a parent path
                        FacetValueNode child = fChildNodes.values().iterator().next();
                        // An empty node with a single child takes over that child's path, facet
                        // and children instead of being unlinked. The object keeps its identity,
                        // so its parent's reference stays valid. Its map key also stays valid,
                        // because the child's path lies below this node's path and so falls in the
                        // same child group of the parent.
                        fPath = child.fPath;
                        fFacet = child.fFacet;
                        fChildNodes = child.fChildNodes;
                      }
                  }
              }

            private FacetValueNode get( NodePath path )
              {
                if( fChildNodes == null ) return null;
                String key = keyFor( path );
                return key == null ? null : fChildNodes.get(key);
              }

            private void put( FacetValueNode n )
              {
                put( keyFor(n), n );
              }

            private void put( String key, FacetValueNode n )
              {
                if( key == null )
                  {
                    Log.warn("FacetRootGroup empty key: " + fPath + " | " + n.fPath );
                    return;
                  }
                if( fChildNodes == null )
                    fChildNodes = new HashMap<String, FacetValueNode>( VALUE_NODE_MAP_SIZE );
                fChildNodes.put( key, n );
              }

            private String keyFor( FacetValueNode n )
              {
                return keyFor(n.fPath);
              }

            private String keyFor( NodePath path )
              {
                // Find group key
                FacetGroup g = fPath.facetGroup();
                if( g == null )
                  {
                    Log.warn("FacetRootGroup empty group: " + fPath );
                    return null;
                  }
                // The key names the group directly below this node's group on the way to path.
                // null means no such group exists, i.e. path is not below this node.
                g = path.childGroupOf(g);
                if( g == null ) return null;
                String key;
                if( g.getOwner().getFacetParent() instanceof INamingParent )
                  key = ((INamingParent)g.getOwner().getFacetParent()).childKey( g.getOwner() );
                else
                  key = g.getName();
                // A group with no name still gets a non-null key, so null from keyFor always means
                // there is no child group.
                return key == null ? "" : key;
              }

            /**
             * Moves this facet path-value and child path trees to a copied facet value
             * node with this location's old path value pair and clears this node.
             *
             * @return Copied facet value node
             */
            private FacetValueNode copy()
              {
                // Moves this node's content to a new node and clears this one; the caller must
                // give this node a path again before using it.
                FacetValueNode copy = new FacetValueNode( fPath, fFacet );
                copy.fChildNodes = fChildNodes;
                fChildNodes = null;
                fPath = null;
                fFacet = null;
                return copy;
              }

            //------------------------------------------------------------
            // FacetValueNodeParent methods
            //

            /**
             * Replaces the child node {@code currNode} with {@code newNode} under the key of {@code newNode}.
             */
            @Override
            public boolean replaceFacetValueNode( FacetValueNode currNode, FacetValueNode newNode )
              {
                if( fChildNodes == null ) return false;
                String key = keyFor(newNode);
                // Map.replace with an expected value succeeds only if currNode is mapped under
                // that key. Otherwise nothing changes and false is returned.
                return key != null && fChildNodes.replace( key, currNode, newNode );
              }

            @Override
            public void removeFacetValueNode( FacetRootGroup root, FacetValueNode node )
              {
                if( fChildNodes != null )
                  {
                    String key = keyFor( node );
                    // Removes only if this exact node is mapped under the key. A map left empty
                    // becomes null to keep the child-map invariant.
                    if( key != null && fChildNodes.remove(key,node) && fChildNodes.isEmpty() )
                        fChildNodes = null;
                  }
              }

            //------------------------------------------------------------
            // Object methods
            //

            @Override
            public String toString()
              {
                return "node " + fPath.toString();
              }
          }
      }

    /**
     * Checks object invariants.
     */
    static final class InvariantChecks
      {
        private InvariantChecks() {}

        /**
         * Each check mirrors a rule in the class documentation; any violation throws
         * IllegalStateException.
         */
        static void allChecks( FacetRootGroup frg )
          {
            if( frg.fFacets != null && frg.fFacets.isEmpty() )
                throw new IllegalStateException();
            checkFacetClassNodes( frg );
            checkFacetValueNodes( frg );
          }

        static void checkFacetClassNodes( FacetRootGroup frg )
          {
            if( frg.fFacets == null ) return;
            for( Map.Entry<Class<?>, FacetClassNode> e: frg.fFacets.entrySet() )
              {
                checkFacetClassNode( frg, e.getKey(), e.getValue() );
              }
          }

        static void checkFacetValueNodes( FacetRootGroup frg )
          {
            if( frg.fFacets == null ) return;
            for( FacetClassNode cn: frg.fFacets.values() )
              {
                if( cn.fFacetValues != null )
                    checkFacetValueNode( cn.fClass, null, cn.fFacetValues );
              }
          }

        static void checkFacetClassNode( FacetRootGroup frg, Class<?> c, FacetClassNode n )
          {
            Map<Class<?>, FacetClassNode> f = frg.fFacets;
            if( c != n.key() ) throw new IllegalStateException();
            if( n.fRemoving ) throw new IllegalStateException();
            if( n.fSubclasses != null && n.fSubclasses.isEmpty() ) throw new IllegalStateException();
            if( n.fFacetValues == null && n.fSubclasses == null ) throw new IllegalStateException();
            if( n.fSubclasses != null )
              {
                for( FacetClassNode s: n.fSubclasses )
                  {
                    if( !f.containsKey(s.fClass) ) throw new IllegalStateException();
                    if( !isDirectSuperClassOrDeclaredInterface(c,s.fClass) ) throw new IllegalStateException();
                  }
              }
            // Every declared interface and the superclass of a mapped class must be mapped, and
            // must list this node among its subclasses.
            for( Class<?> i: c.getInterfaces() )
              {
                FacetClassNode in = f.get(i);
                if( in == null ) throw new IllegalStateException();
                if( in.fSubclasses == null ) throw new IllegalStateException();
                if( !in.fSubclasses.contains(n) ) throw new IllegalStateException();
              }
            if( c.getSuperclass() != null )
              {
                FacetClassNode sn = f.get(c.getSuperclass());
                if( sn == null ) throw new IllegalStateException();
                if( sn.fSubclasses == null ) throw new IllegalStateException();
                if( !sn.fSubclasses.contains(n) ) throw new IllegalStateException();
              }
          }

        static void checkFacetValueNode( Class<?> facetClass, FacetClassNode.FacetValueNode parent, FacetClassNode.FacetValueNode v )
          {
            if( v.fPath == null ) throw new IllegalStateException();
            if( v.fFacet != null && v.fFacet.key() != facetClass ) throw new IllegalStateException();
            if( v.fChildNodes != null && v.fChildNodes.isEmpty() ) throw new IllegalStateException();
            if( v.fFacet == null && v.fChildNodes == null ) throw new IllegalStateException();
            if( parent != null )
              {
                if( parent.fPath.equals(v.fPath) ) throw new IllegalStateException();
                if( !parent.fPath.isSameOrAncestorOf(v.fPath) ) throw new IllegalStateException();
              }
            if( v.fChildNodes != null )
              {
                for( Map.Entry<String, FacetClassNode.FacetValueNode> e : v.fChildNodes.entrySet() )
                  {
                    if( e.getKey() == null ) throw new IllegalStateException();
                    if( e.getValue() == null ) throw new IllegalStateException();
                    if( !e.getKey().equals(v.keyFor(e.getValue())) ) throw new IllegalStateException();
                    checkFacetValueNode( facetClass, v, e.getValue() );
                  }
              }
          }

        private static boolean isDirectSuperClassOrDeclaredInterface( Class<?> superclass, Class<?> subclass )
          {
            // Identity comparison is enough, because each Class object is unique per class loader.
            if( superclass == subclass.getSuperclass() ) return true;
            for( Class<?> c : subclass.getInterfaces() )
                if( superclass == c )
                    return true;
            return false;
          }
      }

    interface FacetValueNodeParent
      {
        boolean replaceFacetValueNode( FacetClassNode.FacetValueNode currNode, FacetClassNode.FacetValueNode newNode );
        void removeFacetValueNode( FacetRootGroup root, FacetClassNode.FacetValueNode node );
      }
  }
