/*
 * Holds one directory-to-platform attribute mapping: the directory attribute name, the platform
 * field name, and a table of value translations read from the "value" child elements of an XML
 * element. getGlideValue translates a directory value through that table and returns the value
 * unchanged when it has no non-empty translation.
 */
package com.glide.sys.ldap;

import com.glide.util.ElementIterator;
import com.glide.util.StringUtil;

import java.util.Hashtable;

import org.w3c.dom.Element;

class CommonLDAPParameters {
	protected String fAttributeName;
	protected String fGlideName;
	protected Hashtable fValueMap;

	CommonLDAPParameters() {

	}

	CommonLDAPParameters(String attributeName, String glideName, Element eLdap) {
		fAttributeName = attributeName;
		fGlideName = glideName;
		ElementIterator ei = new ElementIterator(eLdap, "value");
		fValueMap = new Hashtable();
		Element e;
		while ((e = ei.next()) != null) {
			String aValue = e.getAttribute("attribute");
			String gValue = e.getAttribute("glide");
			// A later element with the same attribute value replaces the earlier translation.
			fValueMap.put(aValue, gValue);
		}
	}

	public String getAttributeName() {
		return fAttributeName;
	}

	public Object getGlideValue(String value) {
		String gValue = (String) fValueMap.get(value);

		if (!StringUtil.nil(gValue))
			return gValue;
		return value;
	}

	public String getGlideName() {
		return fGlideName;
	}
}
