package com.glide.communications;

import com.glide.util.GlideAggregateFunction;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 *   The RemoteGlideRecordParameters represents the parameters passed in to
 *   a soap call and the parameters returned from the soap call. 
 * 
 */

public class RemoteGlideRecordParameters extends HashMap {
	
	private static final long serialVersionUID = 8387035162168350536L;
	
	/**
	 * Returns only the first value for a key, even when several were stored.
	 */
	public Object get(Object key) {
		return getNthValue((String) key, 0);
	}
	
	public Object get(Object key, int i) {
		return getNthValue((String) key, i);
	}

	/**
	 * A repeated key turns the entry into a list of all values in arrival order. The return value
	 * is the previous entry, which may itself be a list.
	 */
	public Object put(Object key, Object value) {
		GlideAggregateFunction agg_Func = GlideAggregateFunction.getAggregateFunction((String)key);
		// Normalize to the canonical aggregate function name
		if (agg_Func != null) {
			key = agg_Func.toString();
		}
		
		// For example, put("a","1") then put("a","2") leaves ["1","2"] under "a", and a third put
		// adds "3".
		Object prevEntry = super.put(key, value);
		if (prevEntry == null)
			return null;
		
		if (prevEntry instanceof ArrayList) {
			// Already have a list for this key. Add the incoming value to it
			ArrayList newList = new ArrayList();
			newList.addAll((ArrayList) prevEntry);
			newList.add(value);
			
			// Put it back
			super.put(key, newList);
		} else {
			// Add the previous value and new value to a new array list
			ArrayList lst = new ArrayList();
			lst.add(prevEntry);
			lst.add(value);
			
			// Put this list in as the new value for this key
			super.put(key, lst);
		}
		
		// Return the previous value
		return prevEntry;
	}
	
	public void fromXML(String xml) 
	{
		if (StringUtil.nil(xml))
			return;
		
		Document doc = XMLUtil.parse(xml);
		fromXMLDocument(doc);
	}
	
	public void fromXMLDocument(Document doc)
	{
		if (doc == null)
			return;

		// Only direct children of the root element are read; text nodes, comments and empty
		// elements are skipped.
		NodeList nl = doc.getFirstChild().getChildNodes();

		for (int i=0; i < nl.getLength(); i++) 
		{
			Node node = nl.item(i);
			String name = node.getNodeName();
			String value = "";

			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				if (node.getFirstChild() == null) 
					continue;

				// A plain text child gives its text; nested markup is kept as an XML fragment
				// string.
				if (!node.getFirstChild().hasChildNodes()) 
				{
					value = node.getFirstChild().getNodeValue();
			    } else {
			    	Document d = XMLUtil.newDocument((Element) node.getFirstChild());
			    	value = XMLUtil.toFragmentString(d);
			    }

			    // If there can be more than one clob 
				// with same name, use a private put here instead.
				put(name, value);
			} 
		}	
	}

	public void fromMap(Map <String,String> map) {

		if (map == null)
			return;
		Iterator<Map.Entry<String,String>> i = map.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry<String,String> e = i.next();
			this.put(e.getKey(),e.getValue());
		}
	}

	public void addToStream(BufferedXMLStreamWriter sw) {
		// Walk through the key set 
		Iterator it = super.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			Object value = super.get(name);
			
			if (value instanceof ArrayList) {
				ArrayList lst = (ArrayList) value;
				for (int i=0; i < lst.size(); i++) 
					sw.addElement(name, (String) lst.get(i));
			} else {
				sw.addElement(name, (String) value);
			}
		}
	}

	private String getNthValue(String sKey, int iNthValue) 
	{
		GlideAggregateFunction agg_Func = GlideAggregateFunction.getAggregateFunction(sKey);
		// Normalize to the canonical aggregate function name
		if (agg_Func != null) {
			sKey = agg_Func.toString();
		}	
		
		Object entry = super.get(sKey);
		if (entry == null) 
			return null;
		
		if (entry instanceof ArrayList) {
			// An out-of-range index returns null instead of throwing.
			if ((iNthValue < 0) || (iNthValue >= ((ArrayList) entry).size())) 
				return null;
			
			// Entries are cast to String, so only strings may be stored.
			return (String) ((ArrayList) entry).get(iNthValue);
		} 
		
		// A single stored value answers only index 0.
		if (iNthValue != 0)
			return null;
		 
		return (String) entry;
	}
}
