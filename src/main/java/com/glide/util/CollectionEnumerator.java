/*
 * Adapts a Collection to Enumeration through one iterator taken at construction, so each instance
 * walks the collection only once.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

@GlideScriptable(name="GlideCollectionEnumerator")
public class CollectionEnumerator implements Enumeration {
	private Iterator fIterator;

	public CollectionEnumerator(final Collection c){
		fIterator=c.iterator();
	}

	@Override
	@GlideScriptable
	public boolean hasMoreElements() {
		return fIterator.hasNext();
	}

	@Override
	@GlideScriptable
	public Object nextElement() {
		// Past the last element the iterator throws NoSuchElementException.
		return fIterator.next();
	}
}
