/*
 * Splits a URL string into a path and a map of decoded query parameters, lets callers read and
 * change the parameters, and rebuilds the string with encoded values in toString. Parameter order
 * in the rebuilt string follows HashMap iteration, not the input order, and parameters with nil
 * values are left out.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.util.HashMap;
import java.util.Iterator;

@GlideScriptable(name = "GlideURL")
public class GlideURL {
	protected String fPath;
	protected HashMap fMap = new HashMap();
	
	protected GlideURL() {
		
	}

	@GlideScriptable
	public GlideURL(String base) {
		this();
		parse(base);
	}
	
	@GlideScriptable
	public String get(String name) {
		Object o = fMap.get(name);
		if (o == null) {
			// A missing parameter reads as an empty string, never null.
			return "";
		}
		return o.toString();
	}
	
	public HashMap getParameters() {
		return fMap;
	}
	
	@GlideScriptable
	public final void set(String name, String value) {
		// A null value removes the parameter from the map.
		if (value == null) {
			fMap.remove(name);
		} else {
			fMap.put(name, value);
		}
	}
	
	@GlideScriptable
	public String toString() {
		StringBuffer sb = new StringBuffer(256);
		sb.append(fPath);
		if (fMap.isEmpty()) {
			return sb.toString();
		}
		sb.append("?");
		Iterator it = fMap.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next().toString();
			String value = (String)fMap.get(name);
			// Nil values are skipped, so set(name, "") keeps the key in the map but leaves it out
			// of the string.
			if (!StringUtil.nil(value)) {
				// Adds a separator only after an earlier pair, so path p with a=1 and b=2 becomes
				// p?a=1&b=2, with the pair order set by the map.
				if (sb.charAt(sb.length() - 1) != '?')
					sb.append("&");
				sb.append(name);
				sb.append("=");
				sb.append(StringUtil.urlEncode((value == null) ? "" : value));
			}
		}
		return sb.toString();				
	}
	
	public final void set(String name, boolean value) {
		set(name, Boolean.toString(value));
	}	
	
	public final void set(String name, long value) {
		set(name, new Long(value).toString());
	}
	
	public String getPath() {
		return fPath;
	}
	
	private void parse(String url) {
		// A nil URL leaves fPath null and the map empty.
		if (StringUtil.nil(url))
			return;
		
		// Splits at the first question mark only, so any later question marks stay in the query
		// text.
		String[] parts = url.split("\\?", 2);
		fPath = parts[0];
		
		if (parts.length != 2)
			return;
		
		parts = parts[1].split("&");
		String name, value;
		for (int i = 0; i < parts.length; i++) {
			// Splits at the first equals sign, so "x=a=b" gives x with value a=b, and a bare
			// "flag" gives flag with an empty value. A repeated name keeps its last value.
			String[] pair = parts[i].split("\\=", 2);
			name = pair[0];
			value = "";
			if (pair.length == 2)
				value = pair[1];
			
			set(name, StringUtil.urlDecode((value == null) ? "" : value));
		}
	}
	
	/**
	 * This method retrieves the page name from the URL. It uses the endpoint as page name.
	 * 
	 * @return String -- page name for the URL
	 */
	public String getPageName() {
		String path = getPath();
		if (path == null)
			return null;
		// String.split drops trailing empty strings, so "a/b/" ends in b, while "/" gives no parts
		// and returns null.
		String[] parts = path.split("/");
		if (parts != null && parts.length > 0)
			return getPageNameFromEndPoint(parts[parts.length - 1]);
		return null;
	}
	
	private String getPageNameFromEndPoint(String endPoint) {
		if (StringUtil.nil(endPoint))
			return null;
		
		int index = endPoint.indexOf('?');
		// Only strips a query part that follows at least one character. An endpoint starting with
		// a question mark is passed through whole.
		if (index > 0) // ignore query string
			endPoint = endPoint.substring(0, index);
		
		// clean out junk chars
		String pageName = HTTPUtil.cleanupPath(endPoint);
		
		return pageName;
	}	
}
