package com.glide.path;

import com.glide.collections.IKeyed;
import com.glide.util.Log;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * A Map implementation for hierarchical paths.
 * PathTree is a tree data structure that allows spanning (unsplit) multiple nodes,
 * resulting in a more compact representation compared with a linked list. PathTrees
 * are ideal for representing the hierarchical structure of key-value paths, especially
 * paths with low branching at the leaf nodes.
 * 
 * <p>
 * {@code null} elements are <em>not</em> supported for keys or values. Calling putAll with null keys
 * or values and/or putting null values or using null keys in an existing PathTree will
 * have undefined results. Furthermore, results are undefined if the contents of the internal
 * tree structure are modified in any way excluding methods of this class.
 * 
 *
 * @param <E> values associated with paths in the hierarchy.
 */
public class PathTree<E> implements Map<IPath, E>, IPathed {
	
	/**
	 * A simple parent reference needs to be decorated with a relative path
	 * since it can be split, merged or manipulated and change positions in
	 * the hierarchy. Since a relative path is not needed for the root node,
	 * extending this class reduces storage size and provides for some type
	 * safety.
	 *
	 * @param <E>
	 */
	protected static class PathNode<E> implements IPath, Entry<IPath, E>, IKeyed<PathSegment> {
		
		/**
		 * The path leading to this node from its parent node.
		 */
		private IPath fRelativePath;
		/**
		 * The element associated with this IPath, null if there isn't one.
		 */
		private E fElement;
		/**
		 * The parent of this node, null if this is the root node.
		 */
		private PathNode<E> fParent;
		/**
		 * The immediate children of this node, null if there are none.
		 */
		protected Map<PathSegment, PathNode<E>> fChildren;
		/**
		 * The number of non-null elements found in this subtree including the root.
		 */
		private int fCount;
		/**
		 * The number of modifications to this subtree since its root node was created.
		 */
		protected int fModCount;
		/**
		 * The number of requests to keep this subtree.
		 */
		protected int fRootCount;
		/**
		 * The cached full path of this node, or null if not yet computed.
		 */
		protected IPath fKey;

		protected PathNode() {
			super();
		}
		
		protected PathNode(PathSegment segment, E element) {
			this(Path.forSegments(segment), element);
		}
		
		protected PathNode(IPath relativePath, E element) {
			fRelativePath = Path.staticPath(relativePath);
			fElement = element;
			if (element != null) incCount();
		}
		
		/**
		 * Check for concurrent access from an iterator.
		 * @param expectedModCount the expected modification count.
		 */
		protected void checkModCount(int expectedModCount) {
			if (fModCount != expectedModCount)
				throw new ConcurrentModificationException();
		}
		
		/**
		 * @return the modification count of this subtree.
		 */
		protected int getModCount() {
			return fModCount;
		}

		/**
		 * Increases the non-null element count for this subtree by
		 * one including this node if it has a non-null element.
		 * @return the new count
		 */
		protected int incCount() {
			// The increment propagates to every ancestor, and each one also bumps fModCount. An
			// iterator on any enclosing tree therefore detects changes deep below it.
			fCount++;
			fModCount++;
			if (getParent() != null)
				getParent().incCount();
			return fCount;
		}
		
		/**
		 * Decreases the non-null element count for this subtree by
		 * one including this node if it has a non-null element.
		 * @return the new count
		 */
		protected int decCount() {
			fCount--;
			fModCount++;
			if (getParent() != null)
				getParent().decCount();
			return fCount;
		}
		
		/**
		 * Adjusts the non-null element count for this subtree
		 * including this node if it has a non-null element.
		 * @param amount value to be added to the count
		 * @return the new count
		 */
		protected int adjustCount(int amount) {
			// A zero amount changes nothing, not even the modification count.
			if (amount != 0) {
				fCount += amount;
				fModCount++;
				if (getParent() != null)
					getParent().adjustCount(amount);
			}
			return fCount;
		}
		
		/**
		 * Returns the total number of values associated with non-null
		 * nodes in this subtree, including this node if it has a
		 * non-null value.
		 * @return the total number of values in this subtree
		 */
		protected int getCount() {
			return fCount;
		}
		
		/**
		 * Set the number of values associated with non-null
		 * nodes in this subtree, including this node if it has a
		 * non-null value.
		 * @param count the total number of values in this subtree
		 */
		protected void setCount(int count) {
			// The difference propagates to ancestors. For example, fCount 5 set to 2 applies -3
			// here and at every ancestor.
			adjustCount(count - fCount);
		}
		
		/**
		 * Set the number of values associated with non-null nodes
		 * in this subtree, including this node if it has a non-null
		 * value. This does <em>not</em> adjust the parent's count.
		 * @param count the total number of values in this subtree
		 */
		protected void setCountWithoutAdjust(int count) {
			// Ancestor counts are left stale. This is only consistent when the caller keeps the
			// parent unaware of this node or fixes the totals itself.
			fCount = count;
		}
		
		/**
		 * @return true if this node is the root of a PathTree
		 */
		protected boolean isRoot() {
			// Only PathTree instances raise the root count, so a non-zero value means some tree
			// still holds this node as its root and pruning must keep it.
			return fRootCount != 0;
		}

		/**
		 * Increment the number of requests to keep this subtree.
		 * @return the new root count
		 */
		protected int incRootCount() {
			return ++fRootCount;
		}

		/**
		 * Decrement the number of requests to keep
		 * this subtree and prune it if necessary.
		 * @return the new root count
		 */
		protected int decRootCount() {
			// A zero root count is only logged, so an unmatched discard never goes negative.
			if (fRootCount == 0) {
				Log.warn("Attempt to discard path tree root with zero root count: "+getPath());
				return 0;
			}
			// prune tree for dangling branches if this is the last PathTree root
			if (decRootCountWithoutPruning() == 0 && getElement() == null) {
				// For a plain PathNode, getChildren() returns the field itself, so the node acts
				// on itself. A wrapper whose getChildren() does not return its own field is
				// resolved to the node it stands for, so that structural changes land in the real
				// tree. The same test is used in the other mutators.
				PathNode<E> thisNode = getChildren() == fChildren ? this : unwrapNode(this);
				if (thisNode.getChildren() == null)
					thisNode.unlink();
				else if (thisNode.getChildren().size() == 1)
					thisNode.mergeDown();
			}
			return fRootCount;
		}
		
		/**
		 * Decrement the number of requests to keep
		 * this subtree <em>without</em> pruning it.
		 * @return the new root count
		 */
		protected int decRootCountWithoutPruning() {
			return --fRootCount;
		}
		 
		/**
		 * The relative relative path is the segments of the path to be
		 * added to the parent node's path to form the complete path.
		 * Only the root node may have an empty relative path.
		 * @return the path leading to this node from its parent node.
		 */
		protected IPath getRelativePath() {
			return fRelativePath;
		}

		/**
		 * Set the relative path of this node to be added to the parent
		 * node's path to form the complete path. Only the root node
		 * may have an empty relative path.
		 * @param relativePath the path leading to this node from its parent node.
		 */
		protected void setRelativePath(IPath relativePath) {
			if (relativePath.pathLength() == 0 && getParent() != null)
				throw new IllegalStateException("Only root nodes may have an empty path: " + fRelativePath);
			relativePath = Path.staticPath(relativePath);
			if (getRelativePath().equals(relativePath))
				return;
			// Siblings are keyed by the first segment of their relative path. If that segment
			// changes, the parent's map entry must move too, or getChildNode will no longer find
			// this node. unwrapNode is needed because a transient parent only exposes a read-only
			// singleton map.
			if (getParent() != null && !fRelativePath.rootSegment().equals(relativePath.rootSegment())) {
				Map<PathSegment, PathNode<E>> siblings = unwrapNode(getParent()).getChildren();
				siblings.remove(fRelativePath.rootSegment());
				fRelativePath = relativePath;
				siblings.put(fRelativePath.rootSegment(), this);
				reKey();
			} else {
				setRelativePathAndReKey(relativePath);
			}
		}
		
		/**
		 * Set the relative path of this node to be added to the parent
		 * node's path to form the complete path. Only the root node
		 * may have an empty relative path. *unchecked*
		 * @param relativePath the path leading to this node from its parent node.
		 */
		protected void setRelativePathAndReKey(IPath relativePath) {
			// Does not update the parent's children map, so callers must keep the root segment
			// unchanged or handle the map themselves.
			fRelativePath = relativePath;
			reKey();
		}

		/**
		 * @param segmentCount number of segments to remove from the root (positive) or from the leaf (negative) of the relative path.
		 */
		protected void adjustRelativePath(int segmentCount) {
			// A positive count removes segments from the root end and a negative count from the
			// leaf end. For example, a/b/c with +1 gives b/c and with -1 gives a/b.
			if (segmentCount == 0)
				return;
			int len = fRelativePath.pathLength();
			int absCount = Math.abs(segmentCount);
			if (absCount > len)
				throw new IllegalStateException(fRelativePath+" can't be shortened by "+segmentCount+" segments");
			if (absCount == len) {
				if (getParent() != null)
					throw new IllegalStateException("Only nodes without a parent may have an empty path: " + fRelativePath);
				setRelativePathAndReKey(Path.EMPTY_PATH);
				return;
			}
			if (segmentCount > 0)
				setRelativePath(fRelativePath.removeRoot(absCount));
			else {
				// Removing leaf segments would change where every child sits, so it is refused
				// while children exist.
				if (getChildren() != null)
					throw new IllegalStateException("Attempt to remove leaf segments from a path node with children: " + fRelativePath);
				setRelativePath(fRelativePath.parentPath(absCount));
			}
		}

		/**
		 * A {@code null} value indicates no element is stored at this node.
		 * @return the element stored at this node or null.
		 */
		protected E getElement() {
			return fElement;
		}

		/**
		 * A {@code null} value indicates no element is stored at this node.
		 * @param element the stored E object
		 */
		protected void setElement(E element) {
			// Values are compared by identity. Counts change only on null to non-null transitions
			// and back, so replacing one value with another leaves counts and fModCount alone.
			if (element == fElement)
				return;
			if (element == null)
				decCount();
			else if (fElement == null)
				incCount();
			fElement = element;
		}

		/**
		 * @return parent of this node
		 */
		protected PathNode<E> getParent() {
			return fParent;
		}

		/**
		 * Set the parent node.
		 *
		 * @param parent the parent of this node or {@code null}
		 */
		protected void setParent(PathNode<E> parent) {
			if (parent != fParent) {
				fParent = parent;
				// The cached full key depends on the parent, so it and all descendant keys are
				// cleared.
				reKey();
			}
		}

		/**
		 * Returns a map of all children of this node.  A child is an
		 * immediate descendant of this node.
		 *
		 * @return a map of children or null
		 */
		protected Map<PathSegment, PathNode<E>> getChildren() {
			return fChildren;
		}

		/**
		 * Sets children for this node.
		 *
		 * @param children map of children to set
		 */
		protected void setChildren(Map<PathSegment, PathNode<E>> children) {
			PathNode<E> thisNode = getChildren() == fChildren ? this : unwrapNode(this);
			// The delta must be computed before the children are swapped, because it reads the
			// counts of the children being replaced.
			int adjustCount = thisNode.calcAdjustCount(children);
			thisNode.setChildrenWithoutAdjust(children);
			thisNode.adjustCount(adjustCount);
		}
		
		/**
		 * Sets element and children for this node.
		 *
		 * @param element the stored E object or {@code null}
		 * @param children map of children to set
		 */
		protected void setElementAndChildren(E element, Map<PathSegment, PathNode<E>> children) {
			PathNode<E> thisNode = getChildren() == fChildren ? this : unwrapNode(this);
			int adjustCount = thisNode.calcAdjustCount(children);
			thisNode.setChildrenWithoutAdjust(children);
			if (element != thisNode.fElement) {
				if (element == null)
					adjustCount--;
				else if (thisNode.fElement == null)
					adjustCount++;
				thisNode.fElement = element;
			}
			thisNode.adjustCount(adjustCount);
		}
		
		/**
		 * Sets children for this node <em>without</em> adjusting the non-null element count.
		 *
		 * @param children map of children to set
		 */
		protected void setChildrenWithoutAdjust(Map<PathSegment, PathNode<E>> children) {
			final PathNode<E> thisNode = getChildren() == fChildren ? this : unwrapNode(this);
			thisNode.fChildren = children;
			if (children != null)
				for (PathNode<E> node : children.values())
					node.setParent(thisNode);
		}

		/**
		 * Adds a child under its root segment, replacing any existing child there.
		 * @param node Child to add.
		 * @return the replaced child or {@code null}
		 */
		protected PathNode<E> putChildNode(PathNode<E> node) {
			return putChildNode(node.key(), node);
		}
		
		/**
		 * Adds a child under the given segment, replacing any existing child there.
		 * @param segment key of the child
		 * @param node Child to add.
		 * @return the replaced child or {@code null}
		 */
		protected PathNode<E> putChildNode(PathSegment segment, PathNode<E> node) {
			// The node to add must be detached and the segment non-null. Either violation throws
			// before anything changes.
			if (node.getParent() != null) throw new IllegalStateException();
			if (segment == null) throw new IllegalStateException();
			PathNode<E> thisNode = getChildren() == fChildren ? this : unwrapNode(this);
			// The children map is created lazily, so a null map means no children.
			if (thisNode.getChildren() == null)
				thisNode.setChildren(new HashMap<PathSegment, PathNode<E>>(4));
			node.setParent(thisNode);
			PathNode<E> oldNode =  thisNode.getChildren().put(segment, node);
			// The parent count changes by the difference between the new child and the one it
			// displaced, and the displaced child is detached.
			thisNode.adjustCount(node.getCount() - (oldNode == null ? 0 : oldNode.getCount()));
			if (oldNode != null) {
				oldNode.setParent(null);
			}
			return oldNode;
		}

		/**
		 * This method gets the {@link PathNode} named {@code key} that is a child of this
		 * node. If no such {@link PathNode} exists <code>null</code> is returned, NOT a
		 * new empty "dummy" placeholder node.
		 * @param key Key of child.
		 * @return Child at specified key or <code>null</code>.
		 */
		protected PathNode<E> getChildNode(PathSegment key) {
			return getChildren() == null ? null : getChildren().get(key);
		}

		/**
		 * Remove a child node of this node.
		 * @param child the child segment of the node to remove.
		 * @return whether a child node was removed
		 */
		protected boolean remove(PathSegment child) {
			PathNode<E> thisNode = getChildren() == fChildren ? this : unwrapNode(this);
			if (thisNode.getChildren() != null) {
				final PathNode<E> childNode =  thisNode.getChildren().remove(child);
				if (childNode != null) {
					thisNode.adjustCount(-childNode.getCount());
					// An emptied children map is replaced by null, keeping "null means no
					// children" true. A node left without value or holder then leaves its own
					// parent, which can cascade upwards.
					if (thisNode.getChildren().isEmpty()) {
						thisNode.setChildren(null);
						if (thisNode.getElement() == null && !thisNode.isRoot()) thisNode.unlink();
					} else {
						// With children left, a valueless node may now have a single child to
						// absorb.
						thisNode.mergeDown();
					}
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Removes this node from its tree by unlinking it
		 * from its parent and deleting its parent reference.
		 * @return false if this node had no parent
		 */
		protected boolean unlink() {
			if (getParent() == null)
				return false;
			getParent().remove(key());
			setParent(null);
			return true;
		}

		/**
		 * @return the element found at this node
		 */
		protected E removeValue() {
			E result = getElement();
			setElement(null);
			if (result != null) {
				PathNode<E> thisNode = getChildren() == fChildren ? this : unwrapNode(this);
				// A node left without children that no PathTree holds is removed from its parent.
				// Otherwise, single-child chains below it are collapsed.
				if (thisNode.getChildren() == null && !thisNode.isRoot()) thisNode.unlink();
				else thisNode.mergeDown();
			}
			return result;
		}

		private void mergeDown() {
			// Collapses chains of valueless single-child nodes by absorbing the child's element,
			// children and relative path. For example, valueless a with a sole child b/c holding a
			// value becomes a/b/c with that value.
			while (getElement() == null && getChildren() != null && getChildren().size() == 1) {
				PathNode<E> childNode = getChildren().values().iterator().next();
				// A child held as the root of some PathTree is not absorbed, so that PathTree's
				// root node stays in the tree.
				if (childNode.isRoot()) return;
				setElementAndChildren(childNode.getElement(), childNode.getChildren());
				setRelativePath(getRelativePath().childPath(childNode.getRelativePath()));
				if (getChildren() != null)
					for (PathNode<E> n : getChildren().values())
						n.setParent(this);
				else if (getElement() == null) {
					unlink();
					break;
				}
			}
		}
				
		@Override
		public IPath getKey() {
			keycount++;
			// The key is cached and built from the parent's key plus the relative path. It stays
			// valid until reKey clears it on a parent or path change.
			if (fKey == null)
				fKey = getParent() == null ? getRelativePath() 
						: getParent().getKey().childPath(getRelativePath());
			return fKey;
		}
		
		/**
		 * Clears the cached full path of this node and its descendants.
		 */
		public void reKey() {
			fKey = null;
			if (getChildren() != null)
				for (PathNode<E> n : getChildren().values())
					n.reKey();
		}
		
		@Override
		public E getValue() {
			return getElement();
		}

		@Override
		public E setValue(E value) {
			E result = getElement();
			setElement(value);
			return result;
		}
		
		@Override
		public PathSegment key() {
			return getRelativePath().rootSegment();
		}
		
		@Override
		public int hashCode() {
			return key().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj == null) return false;
			if (obj instanceof PathNode) {
				@SuppressWarnings("unchecked")
				PathNode<E> node = (PathNode<E>)obj;
				// Two nodes are compared by the first segment of their relative path and by
				// element, not by full path. Other IPath or CharSequence values are compared by
				// the full path.
				return key().equals(node.key()) && Objects.equals(getElement(), node.getElement());
			}
			if (obj instanceof IPath)
				return IPath.comparePaths(this, (IPath)obj) == 0;
			if (obj instanceof CharSequence)
				return IPath.comparePaths(this, (CharSequence)obj) == 0;
			return false;
		}
		
		@Override
		public boolean isDynamic() {
			// The full path is recomputed from the parents, so it changes whenever the tree is
			// restructured.
			return true;
		}
		
		@Override
		public PathSegment[] getSegments() {
			return getSegments(0);
		}

		/**
		 * @param segmentCount segments from previous (child) nodes already found
		 * @return this node's segments root to leaf lowest size possible
		 */
		protected PathSegment[] getSegments(int segmentCount) {
			// Builds the full path from leaf to root in one array. The topmost node allocates the
			// full length and each level copies its segments to its own offset. For example, root
			// a, child b/c and leaf d: the leaf asks for 1, the child for 3, and the root
			// allocates 4 and fills index 0; then b/c fills 1 and 2, and d fills 3.
			final int len = getRelativePath().pathLength();
			if (getParent() == null && len == 0)
				return new PathSegment[segmentCount];
			final int total = len + segmentCount;
			final PathSegment[] segments =
					getParent() == null
						? new PathSegment[total]	// fixed array size
						: getParent().getSegments(total);
			System.arraycopy(getRelativePath().getSegments(), 0, segments, segments.length - total, len);
			return segments;
		}
		
		@Override
		public String[] getSegmentNames() {
			return getSegmentNames(0);
		}

		/**
		 * @param segmentCount segments from previous (child) nodes already found
		 * @return this node's segment names from root to leaf lowest size possible
		 */
		protected String[] getSegmentNames(int segmentCount) {
			// A null relative path counts as zero segments here.
			final int len = getRelativePath() == null ? 0 : getRelativePath().pathLength();
			if (getParent() == null && len == 0)
				return new String[segmentCount];
			final int total = len + segmentCount;
			final String[] segmentNames = 
					getParent() == null
						? new String[total]	// fixed array size
						: getParent().getSegmentNames(total);
			System.arraycopy(getRelativePath().getSegmentNames(), 0, segmentNames, segmentNames.length - total, len);
			return segmentNames;
		}

		@Override
		public PathSegment rootSegment() {
			// Returns the first segment of the full path: the topmost ancestor with a non-null
			// root segment wins.
			PathSegment root;
			if (getParent() == null
					|| (root = getParent().rootSegment()) == null)
				root = getRelativePath().rootSegment();
			return root;
		}

		@Override
		public PathSegment leafSegment() {
			return getRelativePath().leafSegment();
		}

		@Override
		public IPath removeRoot(int count) {
			// These path operations work on a static copy of the current full path, so their
			// results do not follow later tree changes.
			return Path.forSegments(getSegments()).removeRoot(count);
		}
		
		@Override
		public IPath parentPath(int count) {
			return Path.forSegments(getSegments()).parentPath(count);
		}
		
		@Override
		public IPath childPath(IPath relativeChildPath) {
			return Path.forSegments(getSegments()).childPath(relativeChildPath);
		}
		
		@Override
		public IPath commonPath(IPath path) {
			return Path.forSegments(getSegments()).commonPath(path);
		}
		
		@Override
		public IPath relativePathFrom(IPath ancestorPath) {
			return Path.staticPath(this).relativePathFrom(ancestorPath);
		}
		
		@Override
		public Iterator<PathSegment> iterator() {
			return Path.forSegments(getSegments()).iterator();
		}
		
		@Override
		public int pathLength() {
			return getRelativePath().pathLength()
					+ (getParent() == null ? 0 : getParent().pathLength());
		}
		
		@Override
		public String toString() {
			return getRelativePath() + " : " + getElement();
		}
		
		/**
		 * Returns the change in this subtree's count if children were replaced by the given map.
		 * Own-element count is excluded and the current children's total is kept. For example,
		 * count 5 with an element and new children with counts 2 and 1 gives childCount 4 - 3 = 1,
		 * so the result is -1.
		 */
		private int calcAdjustCount(Map<PathSegment, PathNode<E>> children) {
			int childCount = getCount();
			if (getElement() != null)
				childCount--;
			if (children != null)
				for (PathNode<E> n : children.values())
					childCount -= n.getCount();
			return -childCount;
		}
		
		static int keycount;
	}
	
	/**
	 * A transient path node is a tree hack to support a space-efficient, but
	 * soft-maintained tree splitting strategy for retrieving partiel paths.
	 * A collection of transient nodes is <em>never</em> valid in a path tree
	 * structure, only individual transient nodes can be valid as a bridge 
	 * between parent and sibling child nodes.
	 *
	 * @param <E>
	 */
	private static class TransientPathNode<E> extends PathNode<E> {
		
		private PathNode<E> fChild;
		private PathSegment fChildSegment;
		private PathNode<E> fConverted;
		private IPath fChildRelativePath;
		private PathNode<E> fChildParent;

		TransientPathNode(PathNode<E> child, IPath relativePath) {
			super(relativePath, null);
			fChild = child;
			fChildParent = child.getParent();
			fChildRelativePath = fChild.getRelativePath();
			fChildSegment = fChildRelativePath.removeRoot(relativePath.pathLength()).rootSegment();
			super.setCountWithoutAdjust(fChild.getCount());
			// getChildren() builds a new singleton map on each call, so it never returns this
			// field. That is what steers the getChildren() == fChildren test in PathNode towards
			// unwrapNode.
			fChildren = Collections.singletonMap(fChildSegment, fChild);
			super.setParent(fChildParent);
		}
		
		@Override
		protected void checkModCount(int expectedModCount) {
			if (fConverted == null)
				super.checkModCount(expectedModCount);
			else
				fConverted.checkModCount(expectedModCount);
		}
		
		@Override
		protected int getModCount() {
			// Count-changing methods convert first, so before conversion this node's own
			// modification count stays 0.
			return fConverted == null ? 0 : fConverted.getModCount();
		}
		
		@Override
		protected boolean isRoot() {
			return fConverted == null ? super.isRoot() : fConverted.isRoot();
		}

		@Override
		protected int incRootCount() {
			return fConverted == null ? super.incRootCount() : fConverted.incRootCount();
		}
		
		@Override
		protected int decRootCountWithoutPruning() {
			return fConverted == null ? super.decRootCountWithoutPruning() : fConverted.decRootCountWithoutPruning();
		}
		
		@Override
		protected int incCount() {
			return converted().incCount();
		}

		@Override
		protected int decCount() {
			return converted().decCount();
		}
		
		@Override
		protected int adjustCount(int amount) {
			return converted().adjustCount(amount);
		}
		
		@Override
		protected int getCount() {
			// until converted, the count is the child's count
			return convertedOrChild().getCount();
		}
		
		@Override
		protected void setCount(int count) {
			if (convertedOrChild().getCount() != count)
				converted().setCount(count);
		}
		
		@Override
		protected void setCountWithoutAdjust(int count) {
			if (convertedOrChild().getCount() != count)
				converted().setCountWithoutAdjust(count);
		}
		
		@Override
		protected int decRootCount() {
			return fConverted == null ? decRootCountWithoutPruning() : fConverted.decRootCount();
		}

		@Override
		protected IPath getRelativePath() {
			return fConverted == null ? super.getRelativePath() : fConverted.getRelativePath();
		}
		
		@Override
		protected void setRelativePath(IPath relativePath) {
			// These setters do nothing when no change would result, so that merely walking through
			// a transient prefix does not force a split.
			if (fConverted != null || !getRelativePath().equals(relativePath))
				converted().setRelativePath(relativePath);
		}
		
		@Override
		protected void adjustRelativePath(int segmentCount) {
			if (segmentCount != 0)
				converted().adjustRelativePath(segmentCount);
		}
		
		@Override
		protected void setRelativePathAndReKey(IPath relativePath) {
			if (fConverted != null)
				fConverted.setRelativePathAndReKey(relativePath);
			else
				super.setRelativePathAndReKey(relativePath);
		}
		
		@Override
		public void reKey() {
			if (fConverted != null)
				fConverted.reKey();
			else
				super.reKey();
		}
		
		@Override
		protected E getElement() {
			return fConverted == null ? super.getElement() : fConverted.getElement();
		}
		
		@Override
		protected void setElement(E value) {
			converted().setElement(value);
		}

		@Override
		protected PathNode<E> getParent() {
			return fConverted == null ? super.getParent() : fConverted.getParent();
		}

		@Override
		protected void setParent(PathNode<E> parent) {
			if (fConverted != null || parent != super.getParent())
				converted().setParent(parent);
		}
		
		/**
		 * Moves only this node's own parent link, without converting or registering it in the
		 * parent's map.
		 */
		protected void setTransientParent(PathNode<E> parent) {
			super.setParent(parent);
		}

		@Override
		protected Map<PathSegment, PathNode<E>> getChildren() {
			return fConverted != null ? fConverted.getChildren() 
					: fChild == null ? null : Collections.singletonMap(fChildSegment, fChild);
		}

		@Override
		protected void setChildren(Map<PathSegment, PathNode<E>> children) {
			converted().setChildren(children);
		}
		
		@Override
		protected void setElementAndChildren(E element, Map<PathSegment, PathNode<E>> children) {
			if (fConverted != null || getElement() != element || getChildren() != children)
				converted().setElementAndChildren(element, children);
		}
		
		@Override
		protected void setChildrenWithoutAdjust(Map<PathSegment, PathNode<E>> children) {
			if (fConverted != null || children != getChildren())
				converted().setChildren(children);
		}
		
		@Override
		protected PathNode<E> putChildNode(PathNode<E> node) {
			return converted().putChildNode(node);
		}
		
		@Override
		protected PathNode<E> putChildNode(PathSegment segment, PathNode<E> node) {
			return converted().putChildNode(segment, node);
		}

		@Override
		protected PathNode<E> getChildNode(PathSegment segment) {
			return fConverted != null ? fConverted.getChildNode(segment)
					: fChild != null && fChildSegment.equals(segment) ? fChild : null;
		}
		
		@Override
		protected boolean remove(PathSegment child) {
			return converted().remove(child);
		}
		
		@Override
		protected boolean unlink() {
			// Before conversion, the transient link is dropped and the real child is removed from
			// its parent.
			if (fConverted != null)
				return fConverted.unlink();
			final boolean result = (super.getParent() != null);
			super.setParent(null);
			fChild.unlink();
			fChildParent = null;
			return result;
		}
		
		@Override
		protected E removeValue() {
			// A transient prefix without a value gives null without forcing conversion.
			return fConverted == null && super.getElement() == null ? null : converted().removeValue();
		}

		@Override
		public IPath getKey() {
			return fConverted == null ? super.getKey() : fConverted.getKey();
		}
		
		@Override
		public E getValue() {
			return fConverted == null ? super.getValue() : fConverted.getValue();
		}

		@Override
		public E setValue(E value) {
			// Setting null where there is no value is a no-op and does not convert.
			return value == null && value == getValue() ? value : converted().setValue(value);
		}
		
		@Override
		public PathSegment key() {
			return fConverted == null ? super.key() : fConverted.key();
		}
		
		@Override
		public int hashCode() {
			return fConverted == null ? super.hashCode() : fConverted.hashCode();
		}

		@Override
		public boolean isDynamic() {
			return fConverted == null ? super.isDynamic() : fConverted.isDynamic();
		}
		
		@Override
		public PathSegment[] getSegments() {
			return fConverted == null ? super.getSegments() : fConverted.getSegments();
		}

		@Override
		protected PathSegment[] getSegments(int segmentCount) {
			return fConverted == null ? super.getSegments(segmentCount) 
					: fConverted.getSegments(segmentCount);
		}
		
		@Override
		public String[] getSegmentNames() {
			return fConverted == null ? super.getSegmentNames() : fConverted.getSegmentNames();
		}

		@Override
		protected String[] getSegmentNames(int segmentCount) {
			return fConverted == null ? super.getSegmentNames(segmentCount) 
					: fConverted.getSegmentNames(segmentCount);
		}

		@Override
		public PathSegment rootSegment() {
			return fConverted == null ? super.rootSegment() : fConverted.rootSegment();
		}

		@Override
		public PathSegment leafSegment() {
			return fConverted == null ? super.leafSegment() : fConverted.leafSegment();
		}

		@Override
		public IPath removeRoot(int count) {
			return fConverted == null ? super.removeRoot(count) : fConverted.removeRoot(count);
		}
		
		@Override
		public IPath parentPath(int count) {
			return fConverted == null ? super.parentPath(count) : fConverted.parentPath(count);
		}
		
		@Override
		public IPath childPath(IPath relativeChildPath) {
			return fConverted == null ? super.childPath(relativeChildPath) : fConverted.childPath(relativeChildPath);
		}
		
		@Override
		public IPath commonPath(IPath path) {
			return fConverted == null ? super.commonPath(path) : fConverted.commonPath(path);
		}
		
		@Override
		public IPath relativePathFrom(IPath ancestorPath) {
			return fConverted == null ? super.relativePathFrom(ancestorPath) : fConverted.relativePathFrom(ancestorPath);
		}
		
		@Override
		public Iterator<PathSegment> iterator() {
			return fConverted == null ? super.iterator() : fConverted.iterator();
		}
		
		@Override
		public int pathLength() {
			return fConverted == null ? super.pathLength() : fConverted.pathLength();
		}
		
		@Override
		public String toString() {
			return fConverted == null ? super.toString() : fConverted.toString();
		}

		@Override
		public boolean equals(Object obj) {
			return this == obj || (fConverted == null ? super.equals(obj) : fConverted.equals(obj));
		}

		private PathNode<E> convertedOrParent() {
			return fConverted == null ? getParent() : fConverted;
		}
		
		private PathNode<E> convertedOrChild() {
			// With no child recorded, conversion is forced; until conversion, the child answers.
			return fChild == null ? converted() : fConverted == null ? fChild : fConverted;
		}
		
		/**
		 * Attempt to convert an unsplit "clustered" node split. The relationship
		 * of the child with the child's parent must not have changed since this
		 * node's instantiation and the PathTree structure must be singly-linked,
		 * i.e. not contain any other transient splits for this operation to be valid.
		 * @return a trimmed child node to replace this splits parent
		 */
		private PathNode<E> converted() {
			if (fConverted == null) {
				// fChildRelativePath is nulled out once a conversion attempt has failed
				if (fChildRelativePath == null) return fChild;
				PathNode<E> child = fChild;
				IPath childRelativePath = child.getRelativePath();
				if (!childRelativePath.equals(fChildRelativePath))
					return inconvertible("relationship with child changed", fChildRelativePath, childRelativePath);
				// descend through nested transient children to the real child
				while (child instanceof TransientPathNode) {
					child = ((TransientPathNode<E>)child).fChild;
					if (child != null) childRelativePath = childRelativePath.childPath(child.fRelativePath);
				}
				if (child == null)
					return inconvertible("no child", childRelativePath, null);
				IPath relativePath = super.getRelativePath();
				PathNode<E> parent = getParent();
				while (parent instanceof TransientPathNode) {
					relativePath = parent.getRelativePath().childPath(relativePath);
					parent = parent.getParent();
				}
				// Conversion is only attempted while the child still hangs from the same parent
				// under the same relative path as when this node was built. Otherwise a warning is
				// logged and the real child is returned.
				if (parent != fChildParent || child.getParent() != fChildParent 
						|| !child.getRelativePath().equals(relativePath.childPath(childRelativePath)))
					return inconvertible("structure changed", 
							relativePath.childPath(childRelativePath), 
							child.getRelativePath());
				// Performs the real split at the prefix length. The node splitNode returns is kept
				// in fConverted, and every later call is forwarded to it.
				fConverted = splitNode(child, null, relativePath.pathLength(), null, child.getElement());
			}
			return fConverted;
		}
		
		private PathNode<E> inconvertible(String message, IPath expected, IPath actual) {
			fChildRelativePath = null;
			Log.warn(String.format("Unable to convert transient path node, %s: expected=%s actual=%s",
					message, expected, actual));
			return fChild;
		}

	}

	/**
	 * A view of fNode whose path is reported only from fPathRoot downwards, including fPathRoot's
	 * own relative path. All state is delegated to fNode, so the wrapper's own fields stay unset.
	 */
	private static class RootedPathNode<E> extends PathNode<E> {

		private final PathNode<E> fPathRoot;
		private final PathNode<E> fNode;

		RootedPathNode(PathNode<E> pathNodeRoot, PathNode<E> node) {
			fPathRoot = pathNodeRoot;
			fNode = node;
		}

		@Override
		protected void checkModCount(int expectedModCount) {
			fNode.checkModCount(expectedModCount);
		}
		
		@Override
		protected int getModCount() {
			return fNode.getModCount();
		}

		@Override
		protected int incCount() {
			return fNode.incCount();
		}

		@Override
		protected int decCount() {
			return fNode.decCount();
		}

		@Override
		protected int adjustCount(int amount) {
			return fNode.adjustCount(amount);
		}

		@Override
		protected int getCount() {
			return fNode.getCount();
		}

		@Override
		protected void setCount(int count) {
			fNode.setCount(count);
		}

		@Override
		protected void setCountWithoutAdjust(int count) {
			fNode.setCountWithoutAdjust(count);
		}

		@Override
		protected boolean isRoot() {
			return fNode.isRoot();
		}

		@Override
		protected int incRootCount() {
			return fNode.incRootCount();
		}

		@Override
		protected int decRootCount() {
			return fNode.decRootCount();
		}

		@Override
		protected IPath getRelativePath() {
			return fNode.getRelativePath();
		}
		
		@Override
		protected void setRelativePath(IPath relativePath) {
			fNode.setRelativePath(relativePath);
		}

		@Override
		protected void adjustRelativePath(int segmentCount) {
			fNode.adjustRelativePath(segmentCount);
		}
		
		@Override
		protected void setRelativePathAndReKey(IPath relativePath) {
			fNode.setRelativePathAndReKey(relativePath);
		}

		@Override
		public void reKey() {
			fNode.reKey();
		}

		@Override
		protected E getElement() {
			return fNode.getElement();
		}
		
		@Override
		public IPath getKey() {
			return fNode.getKey();
		}

		@Override
		protected void setElement(E element) {
			fNode.setElement(element);
		}

		@Override
		protected PathNode<E> getParent() {
			return fNode.getParent();
		}

		@Override
		protected void setParent(PathNode<E> parent) {
			fNode.setParent(parent);
		}

		@Override
		protected Map<PathSegment, PathNode<E>> getChildren() {
			return fNode.getChildren();
		}

		@Override
		protected void setChildren(Map<PathSegment, PathNode<E>> children) {
			fNode.setChildren(children);
		}

		@Override
		protected void setElementAndChildren(E element, Map<PathSegment, PathNode<E>> children) {
			fNode.setElementAndChildren(element, children);
		}
		
		@Override
		protected void setChildrenWithoutAdjust(Map<PathSegment, PathNode<E>> children) {
			fNode.setChildrenWithoutAdjust(children);
		}
		
		@Override
		public int pathLength() {
			int len = getRelativePath().pathLength();
			// Stops after adding fPathRoot. If fPathRoot is not an ancestor, the walk goes up to
			// the top of the tree.
			for (PathNode<E> n = getParent(); n != null; n = n.getParent()) {
				len += n.getRelativePath().pathLength();
				if (n == fPathRoot) break;
			}
			return len;
		}
		
		@Override
		public PathSegment[] getSegments() {
			// Segments are collected from leaf to root with addFirst, so the result is in
			// root-to-leaf order. A single-segment relative path skips the array copy.
			final LinkedList<PathSegment> segmentList = new LinkedList<>();
			PathNode<E> n = this;
			do {
				final IPath relativePath = n.getRelativePath();
				if (relativePath.pathLength() == 1)
					segmentList.addFirst(relativePath.leafSegment());
				else {
					final PathSegment[] segments = relativePath.getSegments();
					for (int i = segments.length; --i >= 0;)
						segmentList.addFirst(segments[i]);
				}
				if (n == fPathRoot) break;
			} while ((n = n.getParent()) != null);
			return segmentList.toArray(Path.SEGMENT_ARRAY);
		}
		
		@Override
		public String[] getSegmentNames() {
			final LinkedList<String> segmentNameList = new LinkedList<>();
			PathNode<E> n = this;
			do {
				final PathSegment[] segments = n.getRelativePath().getSegments();
				for (int i = segments.length; --i >= 0;)
					segmentNameList.addFirst(segments[i].segmentName());
				if (n == fPathRoot) break;
			} while ((n = n.getParent()) != null);
			return segmentNameList.toArray(Path.STRING_ARRAY);
		}

		@Override
		public PathSegment rootSegment() {
			return fPathRoot.rootSegment();
		}
		
		@Override
		public String rootSegmentName() {
			return fPathRoot.rootSegmentName();
		}

	}

	public static interface PathIterator<T> extends Iterator<T> {
		void setReturnAllPaths();
		void setRootedPaths(boolean rootedPaths);
	}

	protected static class PathNodeChildIterator<E> implements PathIterator<Entry<IPath, E>> {
		
		private final PathNode<E> fRoot;
		private final Iterator<Entry<PathSegment, PathNode<E>>> fIter;
		private boolean fRootedPaths;
		
		protected PathNodeChildIterator(PathNode<E> root) {
			fRoot = root;
			// root must have a non-null children map. ImmediateChildSet passes null instead when
			// there are no children. The order follows the children map.
			fIter = root == null ? Collections.emptyIterator() : root.getChildren().entrySet().iterator();
			fRootedPaths = false;
		}
		
		@Override
		public boolean hasNext() {
			return fIter.hasNext();
		}

		@Override
		public Entry<IPath, E> next() {
			Entry<PathSegment, PathNode<E>> next = fIter.next();
			PathNode<E> pathNode = next.getValue();
			return fRootedPaths ? new RootedPathNode<>(fRoot, pathNode) : pathNode;
		}
		
		@Override
		public void setReturnAllPaths() {
			// do nothing
		}

		@Override
		public void setRootedPaths(boolean rootedPaths) {
			// do nothing
		}

	}

	/**
	 * Visits children in ascending path order before their parent. By default only valued nodes
	 * are returned. With setReturnAllPaths, valueless nodes and the prefixes of multi-segment
	 * nodes are returned as well.
	 */
	protected static abstract class PostOrderIterator<T,E> implements PathIterator<T> {
		
		protected final PathNode<E> fRoot;
		protected int fModCount;
		protected Deque<IteratorFrame<E>> fStack;
		protected PathNode<E> fLastNode;
		protected int fVisited;
		protected boolean fRootedPaths;
		protected boolean fReturnAllPaths;
		protected TransientNodePathIterator<E> fNodePathIterator;
		protected final List<PathNode<E>> fReturned = new ArrayList<>();
		protected final List<PathNode<E>> fEvaluated = new ArrayList<>();
		protected static class IteratorFrame<E> {
			PathNode<E> fNode;
			Iterator<PathNode<E>> fIter;
			List<PathNode<E>> fList;
			protected IteratorFrame(PathNode<E> node, Iterator<PathNode<E>> iter, List<PathNode<E>> list) {
				fNode = node;
				fIter = iter;
				fList = list;
			}
		}
		
		protected PostOrderIterator(PathNode<E> root) {
			fRoot = root;
			fModCount = root.getModCount();
			fRootedPaths = false;
		}

		@Override
		public void setReturnAllPaths() {
			// The mode must be chosen before the first element is taken.
			if (fVisited != 0 || fLastNode != null)
				throw new IllegalStateException("Can't setReturnAllPaths once iteration has begun.");
			fReturnAllPaths = true;
		}
		
		@Override
		public void setRootedPaths(boolean rootedPaths) {
			// do nothing
		}

		@Override
		public boolean hasNext() {
			// Every count change bumps the modification count of the root, so structural changes
			// anywhere below are detected. Replacing one non-null value with another is not
			// detected.
			fRoot.checkModCount(fModCount);
			// By default iteration ends once all valued nodes are visited. In all-paths mode it
			// ends after the root, which post-order returns last.
			return fReturnAllPaths ? fLastNode != fRoot : fVisited < fRoot.getCount();
		}
		
		protected PathNode<E> nextPathNode() {
			if (!hasNext()) throw new NoSuchElementException();
			if (fStack == null) {
				fStack = new LinkedList<>();
				return depthNode(fRoot);
			}
			// In all-paths mode, a multi-segment node just returned is followed by its prefixes as
			// transient nodes. For example, a/b/c is followed by a/b and then a.
			if (fReturnAllPaths && fNodePathIterator != null
					&& fNodePathIterator.hasNext())
				return returnNode(fNodePathIterator.next());
			if (fReturnAllPaths && fNodePathIterator == null
					&& fLastNode != null && fLastNode.getRelativePath().pathLength() > 1) {
				fNodePathIterator = new TransientNodePathIterator<>(fLastNode);
				return nextPathNode();
			}
			// Cleared only after the checks above, so the last prefix returned is not expanded
			// again.
			fNodePathIterator = null;
			if (fStack.peek().fIter.hasNext())
				return depthNode(fStack.peek().fIter.next());
			if (fStack.isEmpty()) throw new NoSuchElementException();
			return returnNode(fStack.pop().fNode);
		}

		/**
		 * Returns the node if it is to be visited, otherwise continues with the next node.
		 * @param node candidate node
		 * @return the next node to be returned by the iterator
		 */
		protected PathNode<E> returnNode(PathNode<E> node) {
			// fVisited counts only valued nodes, so that it matches getCount() for hasNext.
			if (fReturnAllPaths || node.getElement() != null) {
				if (node.getElement() != null)
					fVisited++;
				fEvaluated.add(node);
				fLastNode = node;
				return node;
			} else {
				return nextPathNode();
			}
		}

		/**
		 * Descends into the children of a node before returning the node itself.
		 * @param node node to descend into
		 * @return the next node to be returned by the iterator
		 */
		protected PathNode<E> depthNode(PathNode<E> node) {
			if (node.getChildren() == null)
				return returnNode(node);
			// ascending segment order
			final List<PathNode<E>> list = new ArrayList<>(node.getChildren().values());
			list.sort((a,b) -> IPath.comparePaths(a,b));
			final Iterator<PathNode<E>> iter = list.iterator();
			fStack.push(new IteratorFrame<>(node, iter, list));
			fEvaluated.add(node);
			return nextPathNode();
		}

		protected static class TransientNodePathIterator<E> implements Iterator<PathNode<E>> {
			
			private final TransientPathNode[] fSegmentNodes;
			private int fIndex;
			
			@SuppressWarnings("unchecked")
			protected TransientNodePathIterator(PathNode<E> node) {
				IPath relativePath = node.getRelativePath();
				// Holds one transient node per proper prefix, longest first in iteration. Each one
				// wraps the previous prefix and the deepest wraps the node itself.
				fSegmentNodes = new TransientPathNode[relativePath.pathLength() - 1];
				fIndex = fSegmentNodes.length-1;
				TransientPathNode<E> lastNode = null;
				for (int i = fSegmentNodes.length; --i >= 0;) {
					relativePath = relativePath.parentPath();
					TransientPathNode<E> transientNode = new TransientPathNode<>(lastNode == null ? node : lastNode, relativePath);
					lastNode = transientNode;
					fSegmentNodes[i] = transientNode;
				}
			}

			@Override
			public boolean hasNext() {
				return fIndex >= 0;
			}

			@Override
			public PathNode<E> next() {
				try {
					return fSegmentNodes[fIndex--];
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new NoSuchElementException();
				}
			}

		}
	}

	public static class KeySet<E> extends AbstractSet<IPath> {
		
		private final PathNode<E> fRoot;
		
		protected KeySet(PathNode<E> root) {
			fRoot = root;
		}

		@Override
		public Iterator<IPath> iterator() {
			// Keys are the live nodes, so a returned key's path follows later restructuring.
			// size() counts valued nodes only, while all-paths iteration returns more.
			return new PostOrderIterator<IPath, E>(fRoot) {
				@Override
				public IPath next() {
					PathNode<E> next = nextPathNode();
					fReturned.add(next);
					return fRootedPaths ? new RootedPathNode<>(fRoot, next) : next;
				}
			};
		}

		@Override
		public int size() {
			return fRoot.getCount();
		}

	}

	public static class EntrySet<E> extends AbstractSet<Entry<IPath, E>> {
		
		private final PathNode<E> fRoot;

		protected EntrySet(PathNode<E> root) {
			fRoot = root;
		}

		@Override
		public PathIterator<Entry<IPath, E>> iterator() {
			return new PostOrderIterator<Entry<IPath, E>, E>(fRoot) {
				@Override
				public Entry<IPath, E> next() {
					PathNode<E> next = nextPathNode();
					fReturned.add(next);
					// Entries are live nodes, so setValue writes through to the tree.
					return fRootedPaths ? new RootedPathNode<>(fRoot, next) : next;
				}
			};
		}

		@Override
		public int size() {
			return fRoot.getCount();
		}

	}

	public static class ImmediateChildSet<E> extends AbstractSet<Entry<IPath, E>> {
		
		private final PathNode<E> fRoot;

		protected ImmediateChildSet(PathNode<E> root) {
			fRoot = root;
		}

		@Override
		public PathIterator<Entry<IPath, E>>  iterator() {
			return new PathNodeChildIterator<>(fRoot);
		}

		@Override
		public int size() {
			// Counts all immediate children, including valueless ones.
			return fRoot == null || fRoot.getChildren() == null ? 0 : fRoot.getChildren().size();
		}
		
		/*
		 * Read-only set: all modifications are unsupported
		 */
		@Override
		public boolean removeAll(Collection<?> c) { throw new UnsupportedOperationException(); }
		@Override
		public boolean add(Entry<IPath, E> e) { throw new UnsupportedOperationException(); }
		@Override
		public boolean remove(Object o) { throw new UnsupportedOperationException(); }
		@Override
		public boolean addAll(Collection<? extends Entry<IPath, E>> c) { throw new UnsupportedOperationException(); }
		@Override
		public boolean retainAll(Collection<?> c) { throw new UnsupportedOperationException(); }
		@Override
		public void clear() { throw new UnsupportedOperationException(); }
		@Override
		public boolean removeIf(Predicate<? super Entry<IPath, E>> filter) { throw new UnsupportedOperationException(); }

	}

	public static class ValueCollection<E> extends AbstractCollection<E> {

		private final PathNode<E> fRoot;

		protected ValueCollection(PathNode<E> root) {
			fRoot = root;
		}

		@Override
		public PathIterator<E>  iterator() {
			return new PostOrderIterator<E, E>(fRoot) {
				@Override
				public E next() {
					PathNode<E> node = nextPathNode();
					fReturned.add(node);
					return node == null ? null : node.getElement();
				}
			};
		}

		@Override
		public int size() {
			return fRoot.getCount();
		}

	}

	private PathNode<E> fRoot;
	
	private PathSyntaxType fPathType;

	/**
	 * Construct a new root node PathTree.
	 */
	protected PathTree(PathNode<E> root) {
		// Wrappers are resolved without forcing a transient conversion. The root count registers
		// this tree as a holder, which must be released with discard.
		fRoot = softUnwrapNode(root);
		fRoot.incRootCount();
		fPathType = PathSyntaxType.NODEPATH;
	}

	/**
	 * Construct a new empty root node PathTree.
	 */
	public PathTree() {
		this(Path.EMPTY_PATH, null, PathSyntaxType.NODEPATH);
	}
	
	/**
	 * Construct a new root node PathTree at the specified {@link IPath}.
	 * @param pathToRoot the child {@link IPath} to the new root or an empty path.
	 */
	public PathTree(CharSequence pathToRoot) {
		this(Path.forPath(pathToRoot), null, PathSyntaxType.NODEPATH);
	}

	/**
	 * Construct a new root node PathTree at the specified {@link IPath}.
	 * @param pathToRoot the child {@link IPath} to the new root or an empty path.
	 * @param rootValue the value for the new root or null.
	 */
	public PathTree(CharSequence pathToRoot, E rootValue) {
		this(Path.forPath(pathToRoot), rootValue, PathSyntaxType.NODEPATH);
	}

	/**
	 * Construct a new root node PathTree at the specified {@link IPath}.
	 * @param pathToRoot the child {@link IPath} to the new root or an empty path.
	 */
	public PathTree(IPath pathToRoot) {
		this(pathToRoot, null, PathSyntaxType.NODEPATH);
	}

	/**
	 * Construct a new root node PathTree at the specified {@link IPath}.
	 * @param pathToRoot the child {@link IPath} to the new root or an empty path.
	 * @param rootValue the value for the new root or null.
	 */
	public PathTree(IPath pathToRoot, E rootValue) {
		this(pathToRoot, rootValue, PathSyntaxType.NODEPATH);
	}
	
	/**
	 * Construct a new root node PathTree.
	 */
	public PathTree(PathSyntaxType type) {
		this(Path.EMPTY_PATH, null, type);
	}
	
	/**
	 * Construct a new root node PathTree at the specified {@link IPath}.
	 * @param pathToRoot the child {@link IPath} to the new root or an empty path.
	 */
	public PathTree(CharSequence pathToRoot, PathSyntaxType type) {
		this(Path.forPath(type, pathToRoot), null, type);
	}

	/**
	 * Construct a new root node PathTree at the specified {@link IPath}.
	 * @param pathToRoot the child {@link IPath} to the new root or an empty path.
	 * @param rootValue the value for the new root or null.
	 */
	public PathTree(CharSequence pathToRoot, E rootValue, PathSyntaxType type) {
		this(Path.forPath(type, pathToRoot), rootValue, type);
	}

	/**
	 * Construct a new root node PathTree at the specified {@link IPath}.
	 * @param pathToRoot the child {@link IPath} to the new root or an empty path.
	 */
	public PathTree(IPath pathToRoot, PathSyntaxType type) {
		this(pathToRoot, null, type);
	}

	/**
	 * Construct a new root node PathTree at the specified {@link IPath}.
	 * @param pathToRoot the child {@link IPath} to the new root or an empty path.
	 * @param rootValue the value for the new root or null.
	 */
	public PathTree(IPath pathToRoot, E rootValue, PathSyntaxType type) {
		fRoot = new PathNode<>(pathToRoot, rootValue);
		fRoot.incRootCount();
		fPathType = type;
	}
	
	@Override
	public int size() {
		return fRoot.getCount();
	}

	@Override
	public boolean isEmpty() {
		return fRoot.getCount() == 0;
	}

	public boolean containsKey(CharSequence path) {
		// Null values are rejected on put, so a null result means there is no mapping.
		return get(path) != null;
	}
	
	@Override
	public boolean containsKey(Object path) {
		return get(path) != null;
	}

	@Override
	public boolean containsValue(Object value) {
		// A linear scan of all values.
		return value != null && values().contains(value);
	}
	
	/**
	 * Get the value associated with the root node in this PathTree or {@code null}.
	 * @return th root's value.
	 */
	public E getRootValue() {
		return fRoot.getElement();
	}
	
	/**
	 * Set the value associated with the root node in this PathTree or {@code null}.
	 * @param value new root value or {@code null}
	 */
	public void setRootValue(E value) {
		// Only a top-level tree may clear its root value.
		if (value == null && fRoot.getParent() != null)
			throw new IllegalArgumentException("null elements not supported");
		fRoot.setElement(value);
	}

	public E get(CharSequence path) {
		return get(Path.forPath(fPathType, path));
	}

	@Override
	public E get(Object path) {
		final IPath p = Path.staticPath(path);
		if (p == null)
			return null;
		final PathNode<E> node = find(p, false, false);
		return node == null ? null : node.getElement();
	}
	
	public E put(CharSequence segments, E value) {
		return put(Path.forPath(fPathType, segments), value);
	}

	/**
	 * @param path
	 * @param value
	 * @return previous element at path parameter or {@code null}
	 */
	@Override
	public E put(IPath path, E value) {
		if (value == null)
			throw new IllegalArgumentException("null elements not supported");
		// putNode returns null when it created or split a node already carrying the value.
		// Otherwise it returns either a snapshot of the replaced node holding the old value, or
		// the existing node at the path, whose value is then set here.
		final PathNode<E> node = putNode(path, null, value);
		if (node == null) return null;
		final E result = node.getElement();
		node.setElement(value);
		return result;
	}
	
	public E remove(CharSequence segments) {
		return remove(Path.forPath(fPathType, segments));
	}

	/**
	 * @param path
	 * @return element removed at the path parameter or {@code null}
	 */
	@Override
	public E remove(Object path) {
		final IPath p = Path.staticPath(path);
		if (p == null)
			return null;
		final PathNode<E> node = find(p, false, false);
		return node == null ? null : node.removeValue();
	}

	@Override
	public void putAll(Map<? extends IPath, ? extends E> map) {
		for (Entry<? extends IPath, ? extends E> entry : map.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	@Override
	public void clear() {
		fRoot.setElementAndChildren(null, null);
		// Forces the count to zero and passes any remaining count down to the ancestors.
		fRoot.setCount(0);
	}

	@Override
	public KeySet<E>  keySet() {
		return new KeySet<>(fRoot);
	}

	@Override
	public ValueCollection<E> values() {
		return new ValueCollection<>(fRoot);
	}

	@Override
	public EntrySet<E> entrySet() {
		return new EntrySet<>(fRoot);
	}
	
	@Override
	public IPath getPath() {
		// This is the root node's relative path, which for a subtree is relative to its parent
		// node.
		return fRoot.getRelativePath();
	}
	
	public IPath getPath(CharSequence relativePathFragment) {
		return getPath(Path.forPath(fPathType, relativePathFragment));
	}
	
	public IPath getPath(IPath relativePathFragment) {
		final Iterator<PathSegment> iter = relativePathFragment.iterator();
		// The fragment must start with the root's relative path, or null is returned. For example,
		// with root a/b, fragment a/b/c gives the root's full path plus c.
		for (PathSegment segment : fRoot.getRelativePath())
			if (!iter.hasNext() || !segment.equals(iter.next())) return null;
		return fRoot.childPath(relativePathFragment.removeRoot(fRoot.getRelativePath().pathLength()));
	}
	
	/**
	 * @return immediate parent PathTree or null
	 */
	public PathTree<E> getParentTree() {
		final PathNode<E> rootParent = fRoot.getParent();
		// The new tree raises the parent node's root count and should be discarded by the caller.
		return rootParent == null ? null : new PathTree<>(rootParent);
	}
	
	/**
	 * @return a {@link Set} of the immediate children {@link Entry}s of this {@link PathTree}.
	 */
	public ImmediateChildSet<E> immediateChildren() {
		// A null root stands for "no children", since the child iterator needs a non-null map.
		return new ImmediateChildSet<>(fRoot.getChildren() == null ? null : fRoot);
	}
	
	/**
	 * @param segments path
	 * @return a {@link Set} of immediate children {@link Entry}s for an {@link IPath} or the empty set.
	 */
	public ImmediateChildSet<E> immediateChildren(CharSequence segments) {
		return immediateChildren(Path.forPath(fPathType, segments));
	}
	
	/**
	 * @param path {@link IPath}
	 * @return a {@link Set} of immediate children {@link Entry}s for an {@link IPath} or the empty set.
	 */
	public ImmediateChildSet<E> immediateChildren(IPath path) {
		PathNode<E> node = find(path, true, false);
		return new ImmediateChildSet<>(node == null || node.getChildren() == null
				? null : node);
	}

	/**
	 * Remove the link from this PathTree to its parent PathTree.
	 * @return true if this node was removed
	 * @see #discard()
	 */
	public boolean detach() {
		// Leaves the root count unchanged; discard releases it. The root keeps its full path, so
		// the detached subtree's keys stay as they were.
		final IPath path = fRoot.getKey();
		final boolean result = fRoot.unlink();
		fRoot.setRelativePathAndReKey(path);
		return result;
	}
	
	/**
	 * Decrement the number of requests to keep this PathTree's
	 * subtree and prune it if necessary. @see {@link PathTree#attachSubtree(IPath, PathTree)}.
	 *
	 * @return the root count for this subtree
	 */
	public int discard() {
		return fRoot.decRootCount();
	}

	/**
	 * Detaches this PathTree from its parent as in {@link #detach()}.
	 * Furthermore, decrements the number of requests to keep this PathTree's
	 * subtree as in {@link #discard()}. @see {@link PathTree#attachSubtree(IPath, PathTree)}.
	 *
	 * @return true if this node was removed
	 */
	public boolean detachAndDiscard() {
		boolean result = fRoot.unlink();
		discard();
		return result;
	}
	
	/**
	 * @param relativePath whose child subtree to retrieve.
	 * @return child subtree for specified child path
	 */
	public PathTree<E> getSubtree(CharSequence relativePath) {
		return getSubtree(Path.forPath(fPathType, relativePath));
	}
	
	/**
	 * @param relativePath whose child subtree to retrieve.
	 * @return child subtree for specified child path
	 */
	public PathTree<E> getSubtree(IPath relativePath) {
		// The matching node is split if needed so that one node ends exactly at the path. The
		// returned tree holds that node and must be discarded.
		final PathNode<E> root = find(relativePath, true, true);
		return root == null ? null : new PathTree<>(root);
	}

	/**
	 * @param relativePath whose child subtree to retrieve.
	 * @return child subtree for specified child path
	 */
	public PathTree<E> detachSubtree(CharSequence relativePath) {
		return detachSubtree(Path.forPath(fPathType, relativePath));
	}

	/**
	 * @param relativePath path whose child subtree to retrieve and discard.
	 */
	public void detachAndDiscardSubtree(CharSequence relativePath) {
		detachAndDiscardSubtree(Path.forPath(fPathType, relativePath));
	}

	/**
	 * @param relativePath whose child subtree to retrieve.
	 * @return child subtree for specified child path
	 */
	public PathTree<E> detachSubtree(IPath relativePath) {
		// The detached tree still holds its root count from getSubtree.
		final PathTree<E> subtree = getSubtree(relativePath);
		if (subtree != null) subtree.detach();
		return subtree;
	}

	/**
	 * @param relativePath path whose child subtree to retrieve and discard.
	 */
	public void detachAndDiscardSubtree(IPath relativePath) {
		final PathTree<E> subtree = getSubtree(relativePath);
		if (subtree != null) subtree.detachAndDiscard();
	}

	/**
	 * Attach a PathTree subtree to this PathTree in an optimal or 'fast' way
	 * according to the characteristics of this PathTree implementation.
	 * This is more efficient compared with adding the child entries individually,
	 * but requires the new child pathTree to be detached.
	 * 
	 * @param relativePath offset at which to attach the new subtree
	 * @param pathTree the PathTree to attach at the specified offset
	 * @return the subtree replaced at the relative path or {@code null}
	 * @see PathNode#setChildren(Map)
	 * @see PathNode#setCount(int)
	 */
	public PathTree<E>  attachSubtree(CharSequence relativePath, PathTree<E> pathTree) {
		return attachSubtree(Path.forPath(fPathType, relativePath), pathTree);
	}

	/**
	 * Attach a PathTree subtree to this PathTree as in
	 * {@link #attachSubtree(IPath, PathTree)}. The given PathTree is then
	 * immediately discarded.
	 * 
	 * @param relativePath offset at which to attach the new subtree
	 * @param pathTree the PathTree to attach at the specified offset
	 * @return the subtree replaced at the relative path or {@code null}
	 * @see PathNode#setChildren(Map)
	 * @see PathNode#setCount(int)
	 */
	public PathTree<E>  attachAndDiscardSubtree(CharSequence relativePath, PathTree<E> pathTree) {
		return attachAndDiscardSubtree(Path.forPath(fPathType, relativePath), pathTree);
	}

	/**
	 * Attach a PathTree subtree to this PathTree in an optimal or 'fast' way
	 * according to the characteristics of this PathTree implementation.
	 * This is more efficient compared with adding the child entries individually,
	 * but requires the new child pathTree to be detached.
	 * 
	 * @param relativePath offset at which to attach the new subtree
	 * @param pathTree the PathTree to attach at the specified offset
	 * @return the subtree replaced at the relative path or {@code null}
	 * @see PathNode#setChildren(Map)
	 * @see PathNode#setCount(int)
	 */
	public PathTree<E> attachSubtree(IPath relativePath, PathTree<E> pathTree) {
		if (pathTree == null)
			throw new IllegalArgumentException("null pathTree");
		// The attached tree must have no parent, and an empty root path can only be attached at an
		// empty path of a top-level tree.
		if (pathTree.fRoot.getParent() != null)
			throw new IllegalStateException("path tree not detached");
		if (pathTree.fRoot.getRelativePath().pathLength() == 0 
				&& (relativePath.pathLength() != 0
					|| this.fRoot.getParent() != null))
			throw new IllegalStateException("can't attach a path tree with no root path");
		if (relativePath.pathLength() == 0 && this.fRoot.getParent() != null)
			throw new IllegalStateException("can't replace subtree root with empty path");
		final PathNode<E> node = putNode(relativePath, pathTree.fRoot, null);
		if (node == null) return null;
		// move the replaced node's contents to a new detached node
		final PathNode<E> removedNode = new PathNode<>(node.getKey(), node.getElement());
		removedNode.setChildren(node.getChildren());
		node.setElementAndChildren(pathTree.fRoot.getElement(), pathTree.fRoot.getChildren());
		removedNode.reKey();
		return new PathTree<>(removedNode);
	}
	
	/**
	 * Attach a PathTree subtree to this PathTree as in
	 * {@link #attachSubtree(IPath, PathTree)}. The given PathTree is then
	 * immediately discarded.
	 * 
	 * @param relativePath offset at which to attach the new subtree
	 * @param pathTree the PathTree to attach at the specified offset
	 * @return the subtree replaced at the relative path or {@code null}
	 * @see PathNode#setChildren(Map)
	 * @see PathNode#setCount(int)
	 */
	public PathTree<E> attachAndDiscardSubtree(IPath relativePath, PathTree<E> pathTree) {
		final PathTree<E> result = attachSubtree(relativePath, pathTree);
		// Releases the caller's hold on the attached tree's root.
		pathTree.discard();
		return result;
	}

	/**
	 * @param aPath
	 * @param aChild pre-existing subtree, adopt subtree if this parameter is not null
	 * @param aValue may be <code>NULL</code> 
	 * @return the node replaced at the path or <code>NULL</code>.
	 */
	protected PathNode<E> putNode(IPath aPath, PathNode<E> aChild, E aValue) {
		final Iterator<PathSegment> iter = aPath.iterator();
		if (!iter.hasNext())
			return replaceRoot(aPath, aChild, aValue);

		PathSegment segment = iter.next();
		/*
		 * locate the branch in the path nodes stack
		 */
		PathNode<E> curr = fRoot.getRelativePath().pathLength() == 0 ? fRoot.getChildNode(segment) : fRoot;
		if (curr == null) 
			return fRoot.putChildNode(initNode(aPath, aChild, aValue));
		if (!segment.equals(curr.getRelativePath().rootSegment())) {
			forkNode(curr, aChild, 0, aPath, aValue);
			return null;
		}
		int segCount = 1;
		do {
			/*
			 * match compare path segments of curr and aPath
			 */
			if (!curr.getRelativePath().isLeaf()) {
				int currSegCount = 1;
				final Iterator<PathSegment> currIter = curr.getRelativePath().iterator();
				PathSegment currSegment = currIter.next();
				if (!segment.equals(currSegment))
					throw new IllegalStateException();
				do {
					if (iter.hasNext()) {
						currSegment = currIter.next();
						currSegCount++;
						segment = iter.next();
						segCount++;
						if (segment.equals(currSegment))
							continue;
						else {
							currSegCount--;
							/*
							 * paths curr.path and aPath diverge during this iteration
							 */
							if (curr.getElement() == null && !curr.isRoot() && curr.getChildren().size() <= 1) {
								// no fork for a valueless, non-root node with at most one child
							} else {
								// Forks where the paths diverge: curr keeps the matched segments
								// and the new branch gets the rest of aPath. For example, curr
								// a/b/c with aPath a/b/x gives currSegCount 2 and segCount 3, so
								// curr becomes a with child b/c and the new branch x.
								forkNode(curr, aChild, currSegCount, aPath.removeRoot(segCount - 1), aValue);
								return null;
							}
						}
					}
					/*
					 * segments fully matched or curr and aPath divergence is with end of curr 
					 */
					if (currIter.hasNext() == iter.hasNext()) {
						if (currIter.hasNext()) continue;
						break;
					}
					splitNode(curr, aChild, currSegCount, aValue, curr.getElement());
					return null;
				} while (currIter.hasNext());
			}
			if (!iter.hasNext()) {
				/*
				 * aPath is fully consumed: replace the value at curr
				 * or link the given node in place of curr
				 */
				if (curr == fRoot)
					return replaceRoot(aPath, aChild, aValue);
				if (aChild == null) {
					// The old value is returned in a snapshot node. curr keeps its identity, so
					// held references and PathTree roots stay valid.
					final PathNode<E> oldNode = new PathNode<>(curr.getRelativePath(), curr.getValue());
					curr.setValue(aValue);
					return oldNode;
				} else {
					// Link the replacement node to the parent and return the existing one.
					return curr.getParent().putChildNode(initNode(curr.getRelativePath(), aChild, aValue));
				}
			}

			/*
			 * paths curr.path and aPath fully matched during this iteration
			 * this means that curr is completely contained in aPath
			 * there possibly are segments left in aPath that are lying abreast
			 */
			segment = iter.next();
			segCount++;
			/*
			 * locate the right branch (child) to continue searching at
			 */
			PathNode<E> next = curr.getChildNode(segment);
			if (next == null) 
				return curr.putChildNode(segment, initNode(aPath.removeRoot(segCount - 1), aChild, aValue));
			curr = next;
		} while (iter.hasNext() || !curr.getRelativePath().isLeaf());
		return curr;
	}
	
	/**
	 * Searches the nodes children to locate a sub node with the
	 * specified path.
	 * 
	 * @param aPath path used to locate a node
	 * @param createIntermediateNodeIfNecessary return the node spanning the path if the path ends inside a node
	 * @param createShortIntermediatePath split such a spanning node so that a node ends at the path
	 * @return found node with the specified path, or null
	 */
	protected PathNode<E> find(IPath aPath, boolean createIntermediateNodeIfNecessary, boolean createShortIntermediatePath) {
		final Iterator<PathSegment> iter = aPath.iterator();
		// An empty path maps to the root only when the root's path is empty. Otherwise the root is
		// returned only when creation is allowed.
		if (!iter.hasNext()) {
			// empty path
			if (fRoot.getRelativePath().pathLength() == 0)
				return fRoot;
			// this may return a split "dummy" root node
			if (!createIntermediateNodeIfNecessary)
				return null;
			if (createShortIntermediatePath)
				splitNode(fRoot, null, 0, null, null);
			return fRoot;
		}
		
		/*
		 * locate the branch in the path nodes stack
		 */
		PathSegment segment = iter.next();
		PathNode<E> curr = fRoot.getRelativePath().pathLength() == 0 ? fRoot.getChildNode(segment) : fRoot;
		if (curr == null || !segment.equals(curr.getRelativePath().rootSegment())
				|| (!iter.hasNext() && !createIntermediateNodeIfNecessary && !curr.getRelativePath().isLeaf()))
			return null;

		// The path ends inside curr. Unless creation is allowed, there is no node for it.
		if (!iter.hasNext() && createIntermediateNodeIfNecessary && !curr.getRelativePath().isLeaf()) {
			if (createShortIntermediatePath)
				splitNode(curr, null, 1, null, curr.getElement());
			return curr;
		}
		while (iter.hasNext() && curr != null) {
			/*
			 * match compare path segments of curr and aPath
			 */
			final Iterator<PathSegment> currIter = curr.getRelativePath().iterator();
			// assert currSegment .equals(segment)
			currIter.next();
			int segCount = 1;
			while (true) {
				if (!currIter.hasNext())
					break;
				// iterator must not exceed curr's path length
				if (iter.hasNext()) {
					final PathSegment next = currIter.next();
					segCount++;
					segment = iter.next();
					if (segment.equals(next))
						continue;
				}
				/*
				 * paths curr.path and aPath did not match during this iteration
				 */
				if (createIntermediateNodeIfNecessary && currIter.hasNext()) {
					if (createShortIntermediatePath)
						splitNode(curr, null, segCount - 1, null, curr.getElement());
					return curr;
				}
				return null;
			}
			if (iter.hasNext()) {
				// Descends to the child keyed by the next segment. A last segment that lands
				// inside a longer child is treated like a path ending inside a node.
				curr = curr.getChildNode(iter.next());
				if (!iter.hasNext() && curr != null && !curr.getRelativePath().isLeaf()) {
					if (!createIntermediateNodeIfNecessary)
						return null;
					if (createShortIntermediatePath)
						splitNode(curr, null, 1, null, curr.getElement());
					return curr;
				}
			}
		}
		return curr;
	}
	
	/**
	 * Initialize a node to be placed at the given path relative to its parent.
	 * Reuses the given <code>child</code> node if it is not null, updating its
	 * relative path; otherwise a new node is created.
	 * 
	 * @param aPath a path relative to the parent node
	 * @param child pre-existing subtree, adopt subtree if this parameter is not null
	 * @param aValue may be <code>NULL</code> 
	 * @return the new node if no <code>child</code> node is reused
	 */
	protected static <E> PathNode<E> initNode(IPath aPath, PathNode<E> child, E aValue) {
		// A reused child gets the new relative path.
		if (child == null)
			return new PathNode<>(aPath, aValue);
		child.setRelativePath(aPath);
		return child;
	}

	/**
	 * Splits {@code node} after <code>parentSegmentCount</code> segments and adds
	 * a new child at {@code newPath} below the remaining parent part.
	 * 
	 * @param node tree node to split
	 * @param parentSegmentCount where to place the split
	 */
	protected static <E> void forkNode(PathNode<E> node, PathNode<E> newChild, int parentSegmentCount, IPath newPath, E newValue) {
		// Splits first, so that the new branch becomes a sibling of the lower part.
		splitNode(node, null, parentSegmentCount, null, node.getElement());
		node.putChildNode(initNode(newPath, newChild, newValue));
	}

	protected static <E> PathNode<E> splitNode(PathNode<E> node, PathNode<E> newChild, int parentSegmentCount, E parentValue, E childValue) {
		/*
		 * create the child holding the segments after the split
		 */
		final PathNode<E> child = initNode(node.getRelativePath().removeRoot(parentSegmentCount), newChild, childValue);
		/*
		 * move the current node's children to the new child
		 */
		child.setChildren(node.getChildren());
		/*
		 * the current node keeps the segments before the split and the parent value
		 */
		node.setElementAndChildren(parentValue, null);
		// The children were moved to the new child first because adjustRelativePath refuses to
		// drop leaf segments from a node that still has children. The negative count trims from
		// the leaf end. For example, node a/b/c split with parentSegmentCount 1 gives a new child
		// b/c and an adjustment of 1 - 3 = -2, so the node becomes a.
		node.adjustRelativePath(parentSegmentCount - node.getRelativePath().pathLength());
		/*
		 * link child node to the current node
		 */
		node.putChildNode(child);
		return child;
	}
	
	private PathNode<E> replaceRoot(IPath aPath, PathNode<E> aChild, E aValue) {
		if (aChild != null) {
			// aChild takes the old root's place under the same parent and becomes this tree's
			// root. The old root is returned.
			PathNode<E> n = fRoot.getParent();
			if (fRoot.unlink())
				n.putChildNode(aChild);
			n = fRoot;
			fRoot = aChild;
			return n;
		} else {
			// Without a replacement, the old root state is returned as a snapshot and the root is
			// relabelled in place.
			final PathNode<E> result = new PathNode<>(fRoot.getRelativePath(), fRoot.getElement());
			fRoot.setRelativePath(aPath);
			fRoot.setElement(aValue);
			return result;
		}
	}

	private static <E> PathNode<E> softUnwrapNode(PathNode<E> node) {		
		// Unlike unwrapNode, this never triggers a transient conversion.
		node = unwrapRooted(node);
		if (node instanceof TransientPathNode) {
			@SuppressWarnings("unchecked")
			PathNode<E> converted = ((TransientPathNode<E>)node).fConverted;
			  if (converted != null) node = converted;
		}
		return node;
	}

	private static <E> PathNode<E> unwrapNode(PathNode<E> node) {		
		node = unwrapRooted(node);
		if (node instanceof TransientPathNode)
			node = ((TransientPathNode<E>)node).converted();
		return node;
	}

	private static <E> PathNode<E> unwrapRooted(PathNode<E> node) {
		// Exact PathNode instances skip the checks, and nested rooted wrappers are unwrapped all
		// the way.
		if (node != null && node.getClass() != PathNode.class)
			while (node instanceof RootedPathNode)
				node = ((RootedPathNode<E>)node).fNode;
		return node;
	}
	
	public String toString() {
		// Formats entries in the same style as AbstractMap, in post-order.
		final Iterator<Entry<IPath, E>> i = entrySet().iterator();
		if (!i.hasNext()) return "{}";
		final StringBuilder sb = new StringBuilder();
		sb.append('{');
		for (;;) {
			Entry<IPath, E> e = i.next();
			IPath key = e.getKey();
			E value = e.getValue();
			sb.append(key);
			sb.append('=');
			sb.append(value);
			if (!i.hasNext())
				return sb.append('}').toString();
			sb.append(',').append(' ');
		}
	}

}
