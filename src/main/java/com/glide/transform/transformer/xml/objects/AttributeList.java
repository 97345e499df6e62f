/*
 * Growable list of one element's attributes, kept in insertion order and read by index; an
 * out-of-range index throws from the backing list.
 */
package com.glide.transform.transformer.xml.objects;

import java.util.ArrayList;
import java.util.List;

public class AttributeList extends AbstractXmlObject {
	List<AttributesObject> fAttributes;
	
	public AttributeList() {
		fAttributes = new ArrayList<>();
	}

	public void addAttribute(AttributesObject attribute) {
		fAttributes.add(attribute);
	}
	
	int getAttributeCount() {
		return fAttributes.size();
	}
	
	AttributesObject getAttribute(int index) {
		return fAttributes.get(index);
	}
}
