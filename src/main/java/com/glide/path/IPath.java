package com.glide.path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Simple implicit path with several segments.
 * <p/>
 * Example: a path "person.address.state" consists of three segments: "person", "address", and "state".
 * <p/>
 * Segments can be of any type, including path segment itself, to allow creation of more complex paths.
 * However in the vast majority of cases segments will be of simple type like String.
 * <p/>
 * Paths are always immutable, and can only be changed by making a copy and then mutating results.
 *
 */
public interface IPath extends Iterable<PathSegment>, Comparable<IPath>, IPathed {

	/** Empty arrays for converting collections of path parts. */
	static final String[] STRING_ARRAY = new String[0];
	static final CharSequence[] CHAR_SEQUENCE_ARRAY = new CharSequence[0];
	static final PathSegment[] SEGMENT_ARRAY = new PathSegment[0];

	static final String UNNAMED_NODE = "_";

	static final String PATH_SEPARATOR = ".";
  static final char PATH_SEPARATOR_CHAR = '.';

	/**
	 * Compare two paths, returning a negative, zero, or positive value as usual for the total ordering of
	 * paths.
	 * <p/>
	 * Path P1 is less than path P2, if at the leftmost segment index where they differ, P1's segment < P2's
	 * segment. If they are the same up to the end of the shorter path, then P1 < P2 if it is shorter than
	 * P2.
	 */
	public static int comparePaths(CharSequence p1, CharSequence p2) {
		// Both strings are parsed with Path.forPath first, so the order follows segments rather
		// than raw string characters.
		return comparePaths(Path.forPath(p1), Path.forPath(p2));
	}

	/**
	 * See {@link #comparePaths(CharSequence, CharSequence)}.
	 */
	public static int comparePaths(CharSequence p1, IPath p2) {
		return comparePaths(Path.forPath(p1), p2);
	}

	/**
	 * See {@link #comparePaths(CharSequence, CharSequence)}.
	 */
	public static int comparePaths(IPath p1, CharSequence p2) {
		return comparePaths(p1, Path.forPath(p2));
	}

	/**
	 * See {@link #comparePaths(CharSequence, CharSequence)}.
	 */
	public static int comparePaths(IPath p1, IPath p2) {
		// Note the direct reference comparison, optimized common case
		if (p1 == p2) {
			return 0;
		}

		// Walk both paths in step; the first segment pair that differs decides the result.
		Iterator<PathSegment> myIter = p1.iterator();
		Iterator<PathSegment> oIter = p2.iterator();
		while (myIter.hasNext() && oIter.hasNext()) {
			int c = PathSegment.compare(myIter.next(), oIter.next());
			if (c != 0) {
				return c;
			}
		}

		// When all shared segments match, the longer path sorts last, so "a.b" < "a.b.c". Equal
		// lengths give 0.
		return myIter.hasNext() ? 1 : oIter.hasNext() ? -1 : 0;
	}

	public boolean isDynamic();
	
	/**
	 * @return true if a path is only one segment long. Leaf path may be root path at the same time.
	 */
	public default boolean isLeaf() {
		// Only a path of exactly one segment counts; an empty path is not a leaf.
		return pathLength() == 1;
	}

	/**
	 * Self-reference. Provides consistent treatment of IPath and IPathed objects.
	 * 
	 * @return path object itself
	 */
	@Override
	public default IPath getPath() {
		return this;
	}

	public PathSegment[] getSegments();

	public String[] getSegmentNames();

	public PathSegment rootSegment();

	public default String rootSegmentName() {
		PathSegment root = rootSegment();
		// A null root segment yields a null name instead of an exception.
		return root == null ? null : root.segmentName();
	}

	public PathSegment leafSegment();

	public default String leafSegmentName() {
		PathSegment leaf = leafSegment();
		return leaf == null ? null : leaf.segmentName();
	}

	/**
	 * @return new path with root segment removed
	 */
	public default IPath removeRoot() {
		return removeRoot(1);
	}

	public IPath removeRoot(int count);

	/**
	 * @return root path with the given number of segments. Note that rootPath(1) would return path with only
	 *         root segment, which is not the same as rootSegment() that returns segment object itself.
	 */
	public default IPath rootPath(int count) {
		// Negative counts are rejected, but zero is allowed.
		if (count < 0) {
			throw new IllegalArgumentException(String.valueOf(count));
		}

		// Keeps the first count segments by cutting len - count from the end, so length 4 with
		// count 1 gives parentPath(3). Count 0 gives parentPath(len), and a count above len gives
		// null.
		int len = pathLength();
		return count > len ? null : count == len ? this : parentPath(len - count);
	}

	/**
	 * @return the parent path, including all segments except the leaf segment
	 */
	public default IPath parentPath() {
		return parentPath(1);
	}

	/**
	 * @return path with the given number of last segments removed. This is a generalization of parentPath()
	 *         for skipping any number of last segments. Count of 1 would return path with a leaf segment
	 *         removed, i.e. same as parentPath(). Count of 2 would remove the leaf segment and its parent.
	 *         Etc. If the count is larger than path length, null should be returned.
	 */
	public IPath parentPath(int count);

	/**
	 * @return a new path made by adding a subpath to the current path
	 * @param relativeChildPath
	 *          - child path to add, specified relative to the current one
	 */
	public default IPath childPath(CharSequence relativeChildPath) {
		return childPath(Path.forPath(relativeChildPath));
	}

	/**
	 * @return a new path made by adding the given segment to the current path
	 * @param childSegment
	 *          - a single segment appended to the current path
	 */
	public default IPath childPath(PathSegment childSegment) {
		// Only the segment's name is kept; it is reparsed through Path.forPath rather than
		// appended as the same object.
		return childPath(childSegment.segmentName());
	}

	/**
	 * @return a new path made by adding the given segments to the current path
	 * @param pathSegments
	 *          - segments appended to the current path
	 */
	public default IPath childPath(PathSegment... pathSegments) {
		// Copies into a new list so this path stays unchanged; "a.b" plus segments c and d gives
		// "a.b.c.d".
		List<PathSegment> basePathSegments = new ArrayList<PathSegment>();
		basePathSegments.addAll(Arrays.asList(getSegments()));
		basePathSegments.addAll(Arrays.asList(pathSegments));
		return Path.forSegments(basePathSegments);
	}

	/**
	 * @return a new path made by adding a subpath to the current path
	 * @param childPath
	 *          - child path to add, specified relative to the current one
	 */
	public IPath childPath(IPath childPath);

	/**
	 * @return a common prefix of two paths. Should return null if paths have none.
	 */
	public IPath commonPath(IPath otherPath);

	/**
	 * See {@link #commonPath(IPath)}.
	 */
	public default IPath commonPath(CharSequence path) {
		return commonPath(Path.forPath(path));
	}

	/**
	 * @return path itself if the given path is the leaf, null if the given path isn't a prefix of this path,
	 *         otherwise return the relative path from it.
	 */
	public IPath relativePathFrom(IPath ancestorPath);

	/**
	 * See {@link #relativePathFrom(IPath)}.
	 */
	public default IPath relativePathFrom(CharSequence ancestorPath) {
		return ancestorPath == null ? null : relativePathFrom(Path.forPath(ancestorPath));
	}

	/**
	 * @return relative path from this path to descendantPath, as given by descendantPath's
	 *         relativePathFrom(this); null if descendantPath is null.
	 */
	public default IPath relativePathTo(IPath descendantPath) {
		// A null argument gives null instead of throwing.
		return descendantPath == null ? null : descendantPath.relativePathFrom(this);
	}

	/**
	 * See {@link #relativePathTo(IPath)}.
	 */
	public default IPath relativePathTo(CharSequence descendantPath) {
		return descendantPath == null ? null : Path.forPath(descendantPath).relativePathFrom(this);
	}

	public Iterator<PathSegment> iterator();

	public default boolean isSameOrAncestorOf(IPath path) {
		// This is the same test with the roles swapped, and null gives false.
		return path != null && path.isSameOrDescendantOf(this);
	}

	public default boolean isSameOrAncestorOf(CharSequence path) {
		return path != null && Path.forPath(path).isSameOrDescendantOf(this);
	}

	public default boolean isSameOrDescendantOf(IPath path) {
		if (path == null) {
			return false;
		}
		// Identity shortcut taken before walking the parents.
		if (path == this) {
			return true;
		}

		// Do bottom-up recursion easier to implement than top-down. Test this and all its parents, until
		// found or parentPath is null. Note that equals() never returns true for null !
		for (IPath n = this; n != null; n = n.parentPath()) {
			// Cost grows with this path's length, at one parentPath() and one equals() call per
			// level.
			if (n.equals(path)) {
				return true;
			}
		}

		return false;
	}

	public default boolean isSameOrDescendantOf(CharSequence path) {
		return path != null && isSameOrDescendantOf(Path.forPath(path));
	}

	/**
	 * @return number of segments in the path
	 */
	public int pathLength();

	/**
	 * @return standard string type path form with dots as separators and quoted segments where needed. This
	 *         follows CharSequence#toString() pattern, but contrary to "object contract" which prescribes
	 *         providing an object instance signature rather than its contents. Contents here are more
	 *         important because every object may have its own notation. For example it can be "X.B.[99]",
	 *         "{X,B,99}", "[Total 3] 'X' 'B' 99", or whatever arbitrary notation one may desire. Therefore
	 *         this method provides a standard String-like concatenation of segments identical to
	 *         StringUtil.join(getSegmentNames(), "."), however not using any concrete StringUtil
	 *         implementation that is not available at this level. The path with zero segments returns a
	 *         blank string, the same as StringUtil.join() with an empty segment array.
	 */
	@Override
	public String toString();

	@Override
	public default int compareTo(IPath path) {
		return comparePaths(this, path);
	};

	/**
	 * This overload sits outside Comparable; sorting IPath collections uses compareTo(IPath).
	 */
	public default int compareTo(CharSequence path) {
		return comparePaths(this, path);
	};
}
