package com.draritra.xpath;

import org.apache.axiom.om.OMNode;
import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.saxpath.SAXPathException;
import org.w3c.dom.Node;

/**
 * An XPath expression over DOM nodes that can also walk on from its first match: selectFirstNode gives the
 * first match in document order, each selectNextNode the next sibling of the node given last (elements
 * and comments; text between them is skipped). With discard, a node is dropped from its tree once the
 * walk has moved past it, so a streamed document need not keep it. Without namespace awareness, names
 * in the expression match elements and attributes of any namespace.
 */
public class SNXPath extends BaseXPath {

	private static final long serialVersionUID = 1L;

	private final NamespaceNavigator fNavigator;
	private Node fLast;
	private boolean fDiscard;

	public SNXPath(String xpath) throws JaxenException {
		this(xpath, new NamespaceNavigator());
	}

	private SNXPath(String xpath, NamespaceNavigator navigator) throws JaxenException {
		super(xpath, navigator);
		fNavigator = navigator;
	}

	public void setDiscard(boolean discard) {
		fDiscard = discard;
	}

	public void setNamespaceAware(boolean namespaceAware) {
		fNavigator.fNamespaceAware = namespaceAware;
	}

	public Object selectFirstNode(Node context) throws JaxenException {
		fLast = (Node) selectSingleNode(context);
		return fLast;
	}

	public Object selectNextNode() throws SAXPathException {
		if (fLast == null)
			return null;
		Node prev = fLast;
		Node n = prev.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE && n.getNodeType() != Node.COMMENT_NODE)
			n = n.getNextSibling();
		if (fDiscard && prev instanceof OMNode && prev.getParentNode() != null)
			((OMNode) prev).discard();
		fLast = n;
		return n;
	}

	/**
	 * The DOM navigator, reporting no namespaces while namespace awareness is off.
	 */
	private static class NamespaceNavigator extends DocumentNavigator {

		private static final long serialVersionUID = 1L;

		private boolean fNamespaceAware = true;

		@Override
		public String getElementNamespaceUri(Object element) {
			return fNamespaceAware ? super.getElementNamespaceUri(element) : null;
		}

		@Override
		public String getAttributeNamespaceUri(Object attr) {
			return fNamespaceAware ? super.getAttributeNamespaceUri(attr) : null;
		}
	}
}
