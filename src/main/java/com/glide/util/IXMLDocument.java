/*
 * Declares the operations of a DOM-backed XML document. They fall into groups: building with a
 * current element (newDocument, createElement, setCurrent, pop, setAttribute), loading (parse,
 * setDocument, load), XPath lookup (the select methods), tag-name lookup, and output
 * (toIndentedString, writeFile).
 */
package com.glide.util;

import java.io.File;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML document that is built element by element (with a current element), parsed, queried by XPath and written.
 */
public interface IXMLDocument {

	Element createElement(String name, String value);

	Element createCDATAElement(String name, String value);

	void newDocument(String name);

	void setDocument(String document);

	Element createElement(String name);

	Comment createComment(String msg);

	void setCurrent(Element e);

	/**
	 * Takes no element, so it acts on the current element that setCurrent and the building calls
	 * move.
	 */
	void pop();

	String toIndentedString();

	void setAttribute(String name, String value);

	void setText(Element e, String text);

	boolean parse(String xml);

	void load(File f);

	boolean isValid();

	Node selectFirstNode(String xpath);

	Node selectNextNode(Node prev);

	String selectSingleNodeText(String xpath);

	Node selectSingleNode(String xpath);

	Node selectSingleNode(Node fromNode, String xpath);

	Document getDocument();

	Element getDocumentElement();

	void writeFile(String file);

	Element getElementByTagName(String tagName);

	String getElementValueByTagName(String tagName);

	String getChildTextByTagName(Element parent, String tagName);

	Element getCurrentElement();

	void setNamespaceAware(boolean nsAware);

	boolean isNamespaceAware();
}
