package com.cydetix.util.xml;

import org.apache.xml.utils.TreeWalker;
import org.xml.sax.ContentHandler;

/**
 * Walks a DOM tree and reports it as SAX events to a content handler (traverse(Node)).
 */
public class FastTreeWalker extends TreeWalker {

	public FastTreeWalker(ContentHandler contentHandler) {
		super(contentHandler);
	}
}
