/*
 * Builds an XML DOM document from a map of slash-separated paths to IXPathNode values and
 * serializes its root element. parsePath validates and splits each path. processPathRecursively
 * walks the tokens, using getNode to find or create one element per token, and setNodeInfo
 * finishes by setting the text, attributes and namespace on the last element. Elements made by an
 * earlier path are reused, so paths with a common prefix share one subtree.
 */
package com.glide.transform.transformer.builders;

import com.glide.transform.transformer.XmlSerializer;
import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.util.GlideProperty;
import com.draritra.cobject.path.IXPathNode;

import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlBuilderStrategy implements IBuilderStrategy {
	private static final String XPATH_PATH_SEPARATOR = "/";
	
	//Capturing groups: name, namespace, arrayIndex 
	private static final String XPATH_VALID_PATH_REGEX = "(?<name>((?<namespace>[a-zA-Z0-9:_][a-zA-Z0-9:_.-]*):)?[a-zA-Z0-9$:_][a-zA-Z0-9:_.-]*)(?:\\[(?<arrayIndex>[1-9]\\d*)])?";
	/**
	 * A token must match as a whole, so an index such as [0] or [01] fails and parsePath rejects
	 * the path.
	 */
	private static final Pattern XPATH_VALID_PATH_PATTERN = Pattern.compile(XPATH_VALID_PATH_REGEX);
	
	/**
	 * The value of this property, whose default here is ComplexObject, replaces a leading _ token
	 * in parsePath.
	 */
	private static final GlideProperty ANONYMOUS_ROOT_NODE_NAME = new GlideProperty("com.glide.transform.xml.anonRootName", "ComplexObject");
	
	private final XmlSerializer fXmlSerializer;
	
	public XmlBuilderStrategy() {
		this(PrintFormat.COMPACT);
	}
	
	public XmlBuilderStrategy(PrintFormat printFormat) {
		// Always passes true as the first serializer flag; only PRETTY sets the second.
		this(true, printFormat == PrintFormat.PRETTY);
	}

	public XmlBuilderStrategy(boolean omitXMLDeclaration, boolean indentXMLOutput) {
		fXmlSerializer = new XmlSerializer(omitXMLDeclaration, indentXMLOutput);
	}

	@Override
	public String buildDocument(Map<String, Object> paths) throws TransformerException {
		if ((paths == null) || (paths.isEmpty())) {
			throw new IllegalArgumentException("Invalid paths map received");
		}
		
		Document document = createDocument();
		
		// Entries are applied in the map's iteration order, and that order matters: setNodeInfo
		// replaces any children that an earlier path created under the same element.
		paths.entrySet().stream()
			.filter((currEntry) -> (StringUtils.isNotEmpty(currEntry.getKey())))
			.filter((currEntry) -> (currEntry.getKey().startsWith(XPATH_PATH_SEPARATOR)))
			.filter((currEntry) -> (currEntry.getValue() instanceof IXPathNode))
			.forEach((currEntry) -> processPath(currEntry.getKey(), document, (IXPathNode)currEntry.getValue()));
		
		return fXmlSerializer.serialize(document.getDocumentElement());
	}
	
	private Document createDocument() throws TransformerException {
		DocumentBuilder docBuilder;
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new TransformerException(e);	
		}
		
		return docBuilder.newDocument();
	}
	
	void processPath(String path, Document document, IXPathNode value) {
		LinkedList<String> parsedPathList = parsePath(path);
		
		if ((parsedPathList == null) || (parsedPathList.isEmpty())) {
			return;
		}
		
		// The Document is the first parent, so the first token becomes the document element. A
		// Document takes only one element child, so every path needs the same first token at index
		// 1.
		processPathRecursively(parsedPathList, document, value);
	}
	
	/**
	 * Returns the arrayIndex-th (1-based) child named nodeName and appends empty elements until
	 * that many exist. For example, with one existing <a> and arrayIndex 3, two new <a> children
	 * are added and the second one is returned.
	 */
	Node getNode(Node node, String nodeName, int arrayIndex) {
		int numberOfNodesFound = 0;
		Node lastNodeFound = null;
		
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; (i < childNodes.getLength()) && (numberOfNodesFound < arrayIndex); i++) {
			Node currNode = childNodes.item(i);
			if (currNode.getNodeName().equals(nodeName)) {
				lastNodeFound = currNode;
				numberOfNodesFound++;
			}
		}
		
		for (; numberOfNodesFound < arrayIndex; numberOfNodesFound++) {
			lastNodeFound = createChildNode(node, nodeName);
		}
		
		return lastNodeFound;
	}
	
	private Node createChildNode(Node parent, String nodeName) {
		Document ownerDocument = getOwnerDocument(parent);
		Node newNode = ownerDocument.createElement(nodeName);
		
		parent.appendChild(newNode);
		return newNode;
	}
	
	private Document getOwnerDocument(Node node) {
		Document ownerDocument = node.getOwnerDocument();
		// A Document has no owner document of its own, so it serves as its own owner when the
		// first token's element is created.
		if ((ownerDocument == null) && (node instanceof Document)) {
			ownerDocument = (Document)node;
		}
		
		if (ownerDocument == null) {
			throw new IllegalStateException("Couldn't find owning document");
		}
		
		return ownerDocument;
	}
	
			
	void processPathRecursively(LinkedList<String> pathParts, Node node, IXPathNode value) {
		if (node == null) {
			return;
		}
		
		String currPathPart = pathParts.removeFirst();		
		Matcher matcher = XPATH_VALID_PATH_PATTERN.matcher(currPathPart);
		// The result is not checked, but this call must still run before the named groups can be
		// read.
		matcher.matches();
		
		currPathPart = extractPathNameFromMatcher(matcher);
		int arrayIndexOfNode = extractArrayIndexFromMatcher(matcher);
		node = getNode(node, currPathPart, arrayIndexOfNode);
		
		if (pathParts.isEmpty()) {
			setNodeInfo(node, value);
		} else {
			processPathRecursively(pathParts, node, value);
		}
	}

	private void setNodeInfo(Node node, IXPathNode nodeInfo) {
		if (nodeInfo.getValue() != null) {
			// setTextContent replaces every existing child of the element with a single text node.
			node.setTextContent(nodeInfo.getValue());
		}
		
		Element element = (Element)node;
		// The greedy namespace group takes the text before the last colon, so ns:item gives ns.
		String namespacePrefix = extractNamespacePrefix(element.getNodeName());
		
		String key;
		String value;
		
		for (Map.Entry<String, String> currEntry : nodeInfo.getAttributes().entrySet()) {
			key = currEntry.getKey();
			value = currEntry.getValue();
			
			if (key.equals("xmlns:" + namespacePrefix)) {
				//namespace attribute "xmlns:XYZ" is a special attribute that needs to be defined on all elements up the chain
				//until an existing similar namespace attribute is found
				setNamespace(key, value, element);
				// The element keeps its qualified name and gains the declared namespace URI.
				getOwnerDocument(element).renameNode(element, value, element.getNodeName());
			} else {
				//all other real attributes are set as-is
				element.setAttribute(key, value);
			}
		}
	}

	/**
	 * Climbs past ancestors that lack the attribute and sets it on the highest one reached. It
	 * stops just below an ancestor declaring a different URI and does nothing if an ancestor
	 * already declares the same URI. For /r/a/ns:b with no declarations, xmlns:ns lands on r.
	 */
	private void setNamespace(String namespaceAttrName, String namespaceURI, Element node) {
		while ((node.getParentNode() != null) && (node.getParentNode() instanceof Element)) {
			Element parentNode = (Element)node.getParentNode();
			
			if (!parentNode.hasAttribute(namespaceAttrName)) {
				node = parentNode;
			} else if (parentNode.getAttribute(namespaceAttrName).equals(namespaceURI)) {
				//No need to set the attribute if we already have the appropriate namespase on the chain
				return;
			} else {
				break;
			}
		}

		node.setAttribute(namespaceAttrName, namespaceURI);
	}
	
	
	private String extractNamespacePrefix(String nodeName) {
		Matcher matcher = XPATH_VALID_PATH_PATTERN.matcher(nodeName);
		
		return (matcher.matches() ? matcher.group("namespace") : null);
	}


	private String extractPathNameFromMatcher(Matcher matcher) {
		return matcher.group("name");
	}


	private int extractArrayIndexFromMatcher(Matcher matcher) {
		String arrayIndex = matcher.group("arrayIndex");
		
		// A token without [n] refers to the first occurrence.
		return ((arrayIndex == null) ? 1 : Integer.parseInt(arrayIndex));
	}


	/**
	 * Returns null for a rejected path. String.split drops trailing empty tokens, so /a/b/ parses
	 * as a, b.
	 */
	LinkedList<String> parsePath(String path) {
		LinkedList<String> pathValues = new LinkedList<>();
		boolean firstPath = true;
		
		//Trim "/" and then tokenize the path with "/" as a delim
		for (String currPath : path.substring(1).split(XPATH_PATH_SEPARATOR)) {
			// An empty token, such as the one a doubled slash produces, fails here too.
			if (!XPATH_VALID_PATH_PATTERN.matcher(currPath).matches()) {
				return null;
			} else if (currPath.equals("_")) {
				if (firstPath) {
					//special "_" toke means "this" is an anonymous object and should be named using the default anonymous name
					currPath = ANONYMOUS_ROOT_NODE_NAME.getValue();
				} else {
					//_ is valid only in the first token
					return null;
				}
			}
			
			pathValues.add(currPath);
			firstPath = false;
		}
		
		//if only one token was provided, this is not a valid path
		if (pathValues.size() == 1) {
			return null;
		}
		
		return pathValues;
	}

}
