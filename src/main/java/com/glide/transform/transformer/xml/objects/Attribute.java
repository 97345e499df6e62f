/*
 * Read-only view of one attribute: qualified name, value, DTD type and whether it was specified.
 */
package com.glide.transform.transformer.xml.objects;

import javax.xml.namespace.QName;

public interface Attribute {
	
	QName getName();
	
	String getValue();
	
	String getDTDType();
	
	boolean isSpecified();

}
