/*
 * Holds an attribute's value and qualified name, both fixed at construction; it carries no DTD
 * type (returning null) and always reports itself as not specified.
 */
package com.glide.transform.transformer.xml.objects;

import javax.xml.namespace.QName;

public class AttributesObject implements Attribute{
	
	private String fValue;
	private QName fQName;
	
	public AttributesObject(String value, QName qName) {
		this.fValue = value;
		this.fQName = qName;
	}
	
	@Override
	public QName getName() {
		return fQName;
	}

	@Override
	public String getValue() {
		return fValue;
	}

	@Override
	public String getDTDType() {
		return null;
	}

	@Override
	public boolean isSpecified() {
		return false;
	}

}
