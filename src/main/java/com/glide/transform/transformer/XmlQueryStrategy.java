/*
 * Runs a set of named XPath-style queries against an XML string and returns a map from each query
 * name to what it found. getElements parses the text and skips any query that XmlSecurity
 * disallows. It anchors each remaining path under the document's root element with qualifyPath,
 * then turns the matched nodes into strings through evaluateNode and nodeToString.
 */
package com.glide.transform.transformer;

import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.util.XMLUtil;
import com.glide.util.XPathUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlQueryStrategy implements IQueryStrategy{
	
	private static final String PATH_SEPARATOR = "/";
	private static final Pattern PATTERN = Pattern.compile(PATH_SEPARATOR);
	
	@Override
	public Map<String, Object> getElements(Object data, Map<String, String> queryExpressions) throws TransformerException {
		// Returns null rather than an empty map when data is not a String or no queries are given.
		if (null == data || !(data instanceof String) || null == queryExpressions || queryExpressions.isEmpty()) {
			return null;
		}

		Document doc = XMLUtil.parse((String) data);
		
		Map<String, Object> results = new HashMap<>();
		// If parsing yields null, a single query maps to the raw input; with more queries the map
		// stays empty.
		if (null == doc) {
			if (queryExpressions.size() == 1) {
				results.put(queryExpressions.keySet().iterator().next(), data);
			}
			return results;
		}
		
		Node node = doc.getDocumentElement();
		String name = node.getNodeName();
		
		for (Entry<String, String> qe : queryExpressions.entrySet()) {
			if(XmlSecurity.isQueryDisallowed(qe.getValue())) {
				continue;
			}
			String path = qualifyPath(qe.getValue(), name);
			NodeList subnodes = XPathUtil.selectNodes(node, path);
			Object result = null;
			// A null node list leaves the key out; an empty list stores the key with a null value,
			// since neither branch sets result.
			if (null != subnodes) {
				if (subnodes.getLength() == 1) {
					Node subnode = subnodes.item(0);
					result = evaluateNode(subnode);
				} else if (subnodes.getLength() > 1) {
					result = new ArrayList<String>();
					for (int i = 0; i < subnodes.getLength(); i++) {
						Node subnode = subnodes.item(i);
						((ArrayList)result).add(nodeToString(subnode));
					}
				}
				
				results.put(qe.getKey(), result);
			}
		}
		
		return results;
	}

	/**
	 * A new transformer is built on each call; the output omits the XML declaration and is
	 * indented.
	 */
	private String nodeToString(Node node) throws TransformerException {
		StringWriter stringWriter = new StringWriter();
		try {
			Transformer xmlTransformer = TransformerFactory.newInstance().newTransformer();
			xmlTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			xmlTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
			xmlTransformer.transform(new DOMSource(node), new StreamResult(stringWriter));
		}catch(javax.xml.transform.TransformerException te) {
			throw new TransformerException(te);
		}
		return stringWriter.toString();
	}
	
	/**
	 * Whitespace-only children are not counted. One remaining child gives its own serialization,
	 * so <price>10</price> yields "10" and an empty element yields "". Two or more, as in
	 * <a><b/><c/></a>, give the whole element with its tags.
	 */
	private String evaluateNode(Node node) throws TransformerException {
		int length = node.getChildNodes().getLength();
		int effectiveLength = length;
		
		String valueStr = StringUtils.EMPTY;
		for(int i=0; i<length; i++) {
			String nodeStr = nodeToString(node.getChildNodes().item(i));
			if(StringUtils.isWhitespace(nodeStr)) {
				effectiveLength--;
			}else {
				valueStr = nodeStr;
			}
		}
		if(effectiveLength > 1) {
			return nodeToString(node);
		}
		return valueStr;
	}
	
	/**
	 * With root "order", "item/id" becomes "/order/item/id", "/item" becomes "/order/item", and
	 * "/order/item" stays as is, because its first non-empty segment already names the root.
	 */
	private String qualifyPath(String path, String root) {
		String[] pathSegments = PATTERN.split(path);
        StringBuilder sb = new StringBuilder(PATH_SEPARATOR);
        
        int i = 0; 
        while (pathSegments[i].isEmpty()) {
            i++;
        }
        
        return pathSegments[i].equals(root) ? path
                : sb.append(root).append(path.startsWith(PATH_SEPARATOR) ? "" : PATH_SEPARATOR).append(path).toString();
    }
}
