/*
 * Holds read, write, create and delete permissions, either all set one way in the two shared
 * defaults or read from the canRead, canWrite, canCreate and canDelete attributes of an element.
 */
package com.glide.communications;

import com.glide.util.StringUtil;

import org.w3c.dom.Element;

public class SOAP_ACL implements ISOAPACL
{
	public static final SOAP_ACL DEFAULT_DENY_ACL = new SOAP_ACL(false);
	public static final SOAP_ACL DEFAULT_ALLOW_ACL = new SOAP_ACL(true);
	
	private boolean fCanRead;
	private boolean fCanWrite;
	private boolean fCanCreate;
	private boolean fCanDelete;
	
	
	private SOAP_ACL(boolean def)
	{
			fCanCreate = def;
			fCanWrite = def;
			fCanDelete = def;
			fCanRead = def;
	}
	
	public SOAP_ACL(Element elem)
	{
		// Only the value "true" grants a permission; under DOM a missing attribute reads as an
		// empty string and so denies it.
		fCanRead = StringUtil.areEqual("true",elem.getAttribute("canRead"));	
		fCanWrite = StringUtil.areEqual("true", elem.getAttribute("canWrite"));
		fCanCreate = StringUtil.areEqual("true",elem.getAttribute("canCreate"));	
		fCanDelete = StringUtil.areEqual("true",elem.getAttribute("canDelete"));	
	}
	
	//implementing ISOAPACL
	public boolean canRead()
	{
		return fCanRead;
	}
	public boolean canWrite()
	{
		return fCanWrite;
	}
	public boolean canCreate()
	{
		return fCanCreate;
	}
	public boolean canDelete()
	{
		return fCanDelete;
	}
}
