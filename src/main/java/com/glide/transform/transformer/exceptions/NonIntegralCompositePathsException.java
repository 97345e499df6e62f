/*
 * Raised when a set of symbol paths, taken together, leaves index gaps or repeats indices, so a
 * composite source cannot be split across them; the list prints in its toString form.
 */
package com.glide.transform.transformer.exceptions;

import java.util.List;

public class NonIntegralCompositePathsException extends TransformerException {
	private static final long serialVersionUID = 1L;

	public NonIntegralCompositePathsException(List<String> symbolPaths, String sourcePath) {
		super("Specified collective set of symbols '"+symbolPaths+"' does not constitute a complete and nonredundant index range to receive a valid distribution from the "
				+ "supplied composite source '"+sourcePath+"' as the paths represent range gaps and/or redundant indices");
	}
}
