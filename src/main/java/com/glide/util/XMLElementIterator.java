/*
 * Scriptable contract for walking DOM elements one at a time through hasNext and next.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

import org.w3c.dom.Element;

@GlideScriptable(name = "GlideXMLElementIterator")
public interface XMLElementIterator {

	@GlideScriptable
	boolean hasNext();
	@GlideScriptable
	Element next();

}
