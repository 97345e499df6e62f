/*
 * Immutable, script-visible HTTP header made of a name and a value, plus an append flag and an
 * order index. Names and values that StringUtil.isWhiteSpace flags are stored as empty strings,
 * and a header with an empty name reports itself as invalid.
 */
package com.glide.communications;

import com.glide.script.api.GlideScriptable;
import com.glide.util.StringUtil;

@GlideScriptable(name = "GlideHTTPHeader")
public class HTTPHeader implements IHTTPHeader {

	private final String fName;
	private final String fValue;
	private final boolean fIsAppend;
	private final int fOrder;

	
	public HTTPHeader() {
		this(null,null);
	}
	
	/**
	 * Copies only the name and the value, so the copy always gets append false and order -1,
	 * whatever the source holds.
	 */
	public HTTPHeader(IHTTPHeader httpHeader){
		this(httpHeader != null ? httpHeader.getName() : null,
			 httpHeader != null ? httpHeader.getValue(): null);
	}
	
	
	public HTTPHeader(String name, String value) {
		// Order -1 and append false are the defaults for a plain name/value header.
		this(name, value, false, -1);
	}
	
	public HTTPHeader(String name, String value, boolean isAppend, int order) {
		this.fName = !StringUtil.isWhiteSpace(name) ? name : "";
		this.fValue = !StringUtil.isWhiteSpace(value) ? value : "";
		this.fIsAppend = isAppend;
		this.fOrder = order;
	}
	
	@Override
	@GlideScriptable
	public String getName() {
		return fName;
	}
	
	@Override
	@GlideScriptable
	public String getValue() {
		return fValue;
	}

	@Override
	public boolean isAppend() {
		return fIsAppend;
	}

	@Override
	public int getOrder() {
		return fOrder;
	}
	
	/**
	 * Only the name decides validity; a header with an empty value is still valid.
	 */
	public boolean isValid(){
		return !fName.isEmpty();
	}
	
	@Override
	public String toString(){
		return getName() + ": " + getValue();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fName == null) ? 0 : fName.hashCode());
		result = prime * result + ((fValue == null) ? 0 : fValue.hashCode());
		result = prime * result + Boolean.valueOf(fIsAppend).hashCode();
		result = prime * result + Integer.valueOf(fOrder).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Equality compares all four fields, the same fields hashCode uses. Because getClass() is
		// compared, an instance of a subclass never equals a plain HTTPHeader.
		return fName.equals(((HTTPHeader) obj).getName()) && fValue.equals(((HTTPHeader) obj).getValue())
				&& fIsAppend == ((HTTPHeader) obj).isAppend() && fOrder == ((HTTPHeader) obj).getOrder();
	}

}
