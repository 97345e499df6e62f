package com.glide.path;

/**
 * Named entities that may have a path.
 *
 */
public interface IPathed extends INamed {
	/**
	 * @return path that may identify the element
	 */
	public IPath getPath();

	/**
	 * Overrides a {@link INamed} method. Default implementation is simply getPath().leafSegmentName().
	 * However implementers should not necessarily return a path leaf name.
	 */
	public default String getName() {
		// Throws NullPointerException if getPath() returns null; a path without a leaf segment
		// gives a null name.
		return getPath().leafSegmentName();
	}

	/**
	 * @return a path segment suitable for naming the element identified by the path
	 */
	public default PathSegment getNameSegment() {
		return getPath().leafSegment();
	}
}
