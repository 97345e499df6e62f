package com.glide.util;

import com.glide.communications.IWSDLConstants;
import com.glide.script.api.GlideScriptable;

import java.util.ArrayList;
import java.util.List;

@GlideScriptable(name="GlideURLUtil")
public class URLUtil implements IWSDLConstants {
	/**
	 * Append the url parm to the current url, properly adding the ? or & as needed.
	 * This method does not verify if the same parm is added twice.
	 */
	@GlideScriptable
	public static String addURLParm(String url, String parm) {
		// Any '?' already in the url makes the separator '&'.
		if (url.indexOf("?") == -1) {
			url += '?';
		} else {
			url += '&';
		}

		return url + parm;
	}

	public static String stripParamWithNullValue(String paramString, String param, boolean ignoreCase) {
		String[] params = paramString.split("&");
		List vParams = new ArrayList();
		for (int i = 0; i < params.length; i++) {
			// Name=value pairs are kept; a bare token, including one starting with '=', is dropped
			// only when it equals "wsdl", ignoring case when ignoreCase is set.
			if (params[i].indexOf('=') > 0) {
				vParams.add(params[i]);
			} else {
				if (ignoreCase) {
					if (!params[i].equalsIgnoreCase("wsdl"))
						vParams.add(params[i]);
				} else if (!params[i].equals("wsdl"))
					vParams.add(params[i]);
			}
		}
		return StringUtil.join(vParams, "&");
	}
}
