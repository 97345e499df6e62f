package com.glide.path;

import com.draritra.cobject.IFaceted;

import java.util.function.Predicate;

/**
 * Implemented by objects able to be converted into a path tree.
 */
public interface IToPathTree {
    public PathTree<Object> toPathTree(Predicate<IFaceted> nodePredicate);

	public default PathTree<Object> toPathTree() {
		// Passes a predicate that accepts every IFaceted node.
		return toPathTree(o -> {return true;});
	}
}
