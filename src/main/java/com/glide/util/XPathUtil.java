package com.glide.util;

import org.apache.xerces.util.XMLChar;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

/**
 * 
 *
 * A light XPath utility class. This class exists simply as a central place to
 * migrate to a different XPath implementation, or speed up or improve the
 * existing one. For example, classes will typically call
 * <code>XPathUtil.selectNodes(node,xpath)</code> and get in return a
 *  <code>NodeList</code> containing all <code>org.w3c.dom.Node</code>'s matched.
 * <p>
 * 
 * Note the case where an xpath isn't valid. This parser returns null.
 * 
 **/

public class XPathUtil {

	/**
	 * 
	 * It is common for classes to want to grab a single node out of a larger
	 * XML tree. This call does so.
	 * <p>
	 * The returned value is a single <code>org.w3c.dom.Node</code> object. If the
	 * node is null or the xpath is invalid, a null is returned.
	 * 
	 * Note that we do no precompilation here.
	 * 
	 **/
	public static Node selectSingleNode(Node node, String xpath) {
		if (node == null) {
			Log.warn("XPathUtil.selectSingleNode called with null using xpath: "
					+ xpath);
			return null;
		}

		Node answer = null;

		try {
			// A TransformerException (an invalid xpath) is only logged. The caller gets null, the
			// same value it gets when nothing matches.
			answer = XPathAPI.selectSingleNode(node, xpath);
		} catch (javax.xml.transform.TransformerException e) {
			Log.error(e);
		}

		return answer;
	}

	/**
	 * Using a provided node or xdoc, select multiple nodes. Returns null if the
	 * node is null or the xpath is invalid.
	 */
	public static NodeList selectNodes(Node node, String xpath) {
		if (node == null) {
			Log
					.warn("XPathUtil.selectNodes called with null using xpath: "
							+ xpath);
			return null;
		}

		NodeList answer = null;
		try {
			// As with selectSingleNode, an invalid xpath yields null rather than an exception.
			answer = XPathAPI.selectNodeList(node, xpath);
		} catch (javax.xml.transform.TransformerException e) {
			Log.error(e);
		}

		return answer;
	}

	/**
	 * 
	 * Returns the org.w3c.dom.traversal.NodeIterator that provides access to the
	 * nodes selected by the xpath.
	 **/
	public static NodeIterator selectNodeIterator(Document doc, String xpath) {
		try {
			return XPathAPI.selectNodeIterator(doc, xpath);
		} catch (javax.xml.transform.TransformerException e) {
			Log.error(e);
			return null;
		}
	}

	public static boolean isNameChar(char c) {

		return XMLChar.isName(c);
	}

	public static boolean isNameFirstChar(char c) {
		return XMLChar.isNameStart(c);

	}

	public static boolean isValidName(String name) {
		return XMLChar.isValidName(name);

	}

	/**
	 * Many times we want to output a "good" element name. This routine maps
	 * arbitrary names to names that are in the valid xml string space - it also
	 * cleans up empty/null names.
	 * <p>
	 * If any letter of the element name is bogus, simply replace the char with
	 * an "_". If the first char is not valid, prepend two underscores to it.
	 * 
	 * Empty or null names are mapped to "_nil_".
	 **/

	public static String cleanElementName(String name) {
		String result = name;

		if (StringUtil.nil(result))
			result = "_nil_";
		// After the nil check the name is never empty, so charAt(0) is safe. A bad first char is
		// kept but pushed behind "__", and the loop then tests it as an ordinary name char.
		// Examples: "" gives "_nil_", "1 a" gives "__1_a", "a.b" stays "a.b".
		if (!XPathUtil.isNameFirstChar(result.charAt(0)))
			result = "__" + result;

		StringBuffer sb = new StringBuffer();
		// The first char is copied unchecked because the step above guarantees it can start a
		// name.
		sb.append(result.charAt(0));
		for (int i = 1; i < result.length(); i++) {
			if (XPathUtil.isNameChar(result.charAt(i)))
				sb.append(result.charAt(i));
			else
				sb.append('_');
		}

		return sb.toString();
	}

	/** Evaluates the xpath against the given node. */
	public static XObject eval(Node node, String xpath) {
		XObject answer = null;

		try {
			// Unlike the select methods, node is not checked for null here. A failed evaluation is
			// logged and returns null.
			answer = XPathAPI.eval(node, xpath);
		} catch (javax.xml.transform.TransformerException e) {
			Log.error(e);
		}

		return answer;
	}

}
