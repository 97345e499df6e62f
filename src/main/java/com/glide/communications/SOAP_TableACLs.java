/*
 * Combines a table-level permission set with per-field permission sets read from child "field"
 * elements. Field lookups fall back to the table set, and the four permission checks always answer
 * for the table set.
 */
package com.glide.communications;

import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class SOAP_TableACLs implements ISOAPACL {

    public static final SOAP_TableACLs DEFAULT_ALLOW_ACL = new SOAP_TableACLs(true);
    public static final SOAP_TableACLs DEFAULT_DENY_ACL = new SOAP_TableACLs(false);
    
	private Map fFields;
	private SOAP_ACL fTableACL;
	private boolean fValid;
	
	private SOAP_TableACLs(boolean def)
	{
		fTableACL = (def ? SOAP_ACL.DEFAULT_ALLOW_ACL : SOAP_ACL.DEFAULT_DENY_ACL);
		fFields = new HashMap();
		fValid = true;
	}
	
	public SOAP_TableACLs(Element elem)
	{
		// Starts from the deny default, then each part is overwritten from the element.
		this(false);
		
		fTableACL = new SOAP_ACL(elem);
		
		fValid = StringUtil.areEqual("true", elem.getAttribute("isValid"));
		
		List fields = XMLUtil.getChildrenByTagName(elem, "field");
		for (int i = 0; i < fields.size(); i++) {
			
			Element field = (Element)fields.get(i);
			SOAP_ACL acl = new SOAP_ACL(field);
			
			String name = field.getAttribute("name");
			// Fields without a name are dropped; a repeated name keeps the later element's
			// permissions.
			if (StringUtil.notNil(name))
				fFields.put(name, acl);
		}
	}
	
	public ISOAPACL getFieldACL(String fieldName)
	{
		ISOAPACL acl = (ISOAPACL)fFields.get(fieldName);
		// A field with no entry of its own gets the table's permissions.
		return (acl == null ? fTableACL : acl);
	}
	
	public boolean isValid()
	{
		return fValid;
	}
	
	//implementing ISOAPACL
	public boolean canRead()
	{
		return fTableACL.canRead();
	}
	
	public boolean canWrite()
	{
		return fTableACL.canWrite();
	}
	
	public boolean canCreate()
	{
		return fTableACL.canCreate();
	}
	
	public boolean canDelete()
	{
		return fTableACL.canDelete();
	}
	
	

}
