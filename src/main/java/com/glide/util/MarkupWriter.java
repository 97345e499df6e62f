package com.glide.util;

import java.util.ArrayDeque;
import java.util.Deque;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds an XML document element by element: open/close nest elements, createElement adds a leaf to the
 * element open now, toString gives the XML text.
 */
public class MarkupWriter {

	private final Document fDocument = XMLUtil.newDocument();
	private final Deque<Element> fOpen = new ArrayDeque<Element>();

	private Node current() {
		return fOpen.isEmpty() ? fDocument : fOpen.peek();
	}

	/**
	 * Opens a new element inside the current one; it becomes the current element.
	 */
	public Element open(String name) {
		Element e = fDocument.createElement(name);
		current().appendChild(e);
		fOpen.push(e);
		return e;
	}

	/**
	 * Closes the current element (named name); its parent becomes current again.
	 */
	public void close(String name) {
		fOpen.pop();
	}

	public void setAttribute(String name, String value) {
		fOpen.peek().setAttribute(name, value);
	}

	public void setAttribute(Element e, String name, String value) {
		e.setAttribute(name, value);
	}

	public void setAttribute(Element e, String name, int value) {
		e.setAttribute(name, Integer.toString(value));
	}

	public void setAttribute(Element e, String name, boolean value) {
		e.setAttribute(name, Boolean.toString(value));
	}

	/**
	 * Adds &lt;name&gt;text&lt;/name&gt; to the current element.
	 */
	public Element createElement(String name, String text) {
		Element e = fDocument.createElement(name);
		if (text != null)
			e.appendChild(fDocument.createTextNode(text));
		current().appendChild(e);
		return e;
	}

	public Element createElement(String name, float value) {
		return createElement(name, Float.toString(value));
	}

	@Override
	public String toString() {
		return XMLUtil.toString(fDocument);
	}
}
