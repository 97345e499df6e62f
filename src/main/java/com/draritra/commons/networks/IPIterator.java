package com.draritra.commons.networks;

import com.glide.script.api.GlideScriptable;

import java.util.NoSuchElementException;

/**
 * An iterator over IPAddressV4 objects.
 */
@GlideScriptable(name = "SncIPIterator")
public interface IPIterator {
	
	/**
	 * Exposed to scripts as SncIPIterator. next throws NoSuchElementException when hasNext is
	 * false.
	 */
	@GlideScriptable
	boolean hasNext();
	
	/**
	 * Retrieves the next IPAddressV4 object in the Iteration.
	 */
	@GlideScriptable
	IPAddressV4 next() throws NoSuchElementException;
}
