/*
 * Element parse item carrying the tag name, whether the tag closed itself, and an attribute list
 * that is set after construction and may be absent.
 */
package com.glide.transform.transformer.xml.objects;

public class XmlObjectElement extends AbstractXmlObject {
	
	private AttributeList fAttributeList;
	
	private String fName;
	
	private boolean fSelfClosingTag;
	
	public String getName() {
		return fName;
	}

	public void setName(String name) {
		this.fName = name;
	}

	public void setSelfClosingTag(boolean selfClosingTag) {
		this.fSelfClosingTag = selfClosingTag;
	}
	
	public boolean isSelfClosingTag(){
		return fSelfClosingTag;
	}
	
	/**
	 * Unlike the count, this does not guard against a null list, so setAttributeList must have
	 * been called before it.
	 */
	public AttributesObject getAttribute(int index) {
		return fAttributeList.getAttribute(index);
	}
    
    /**
     * A missing list counts as zero attributes.
     */
    public int getAttributeCount() {
    	return fAttributeList == null ? 0 : fAttributeList.getAttributeCount();
    }

	public void setAttributeList(AttributeList attributeList) {
		this.fAttributeList = attributeList;
	}


}
