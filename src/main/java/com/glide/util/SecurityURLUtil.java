package com.glide.util;

import com.glide.collections.StringList;

import java.net.MalformedURLException;
import java.net.URL;

public class SecurityURLUtil {

	private static final String PROP_GLIDE_SECURITY_URL_WHITELIST = "glide.security.url.whitelist";
	private static final String PROP_GLIDE_SECURITY_URL_WHITELIST_STRICT_CHECK = "glide.security.url.whitelist.strict_check";

	private static final GlideProperty fGlideSecurityUrlWhitelistStrictMode = new GlideProperty(
	        PROP_GLIDE_SECURITY_URL_WHITELIST_STRICT_CHECK, true);

	private static final GlideProperty fGlideSecurityUrlWhitelist = new GlideProperty(
	        PROP_GLIDE_SECURITY_URL_WHITELIST, "") {

		public void notify(String name, String was, String becomes) {
			super.notify(name, was, becomes);
			fURLWhiteList = loadURLWhiteList();
		}
	};

	private static final String PROP_GLIDE_AUTHENTICATE_SSO_SAML2_IDP_LOGOUT_URL = "glide.authenticate.sso.saml2.idp_logout_url";
	private static final GlideProperty fSAML2LogoutURL = new GlideProperty(PROP_GLIDE_AUTHENTICATE_SSO_SAML2_IDP_LOGOUT_URL,
	        "") {

		public void notify(String name, String was, String becomes) {
			super.notify(name, was, becomes);
			fURLWhiteList = loadURLWhiteList();
		}
	};

	private static StringList fURLWhiteList = loadURLWhiteList();

	static boolean isURLWhiteListed(String urlStr) {
		return isURLWhiteListed(urlStr, false);
	}

	static boolean isURLWhiteListedStrict(String urlStr) {
		return isURLWhiteListed(urlStr, fGlideSecurityUrlWhitelistStrictMode.isTrue());
	}

	static boolean isURLWhiteListed(String urlStr, boolean strictMode) {
		if (StringUtil.nil(urlStr)) {
			return true;
		}

		urlStr = fixURL(urlStr);

		if (!hasFullURL(urlStr)) {
			return true;
		}

		if (fURLWhiteList.size() == 0) {
			return !strictMode;
		}

		String urlHostName = getHostNameFromURLObj(urlStr);
		if (StringUtil.nil(urlHostName)) {
			return false;
		}
		for (String urlHost : fURLWhiteList) {
			if (urlHostName.equals(urlHost)) {
				return true;
			}
		}
		return false;
	}

	private static StringList loadURLWhiteList() {
		String urls = fGlideSecurityUrlWhitelist.getValue();

		//The URL list will delimited by a comma and might have whitespace around the delimiter
		if (StringUtil.notNil(fGlideSecurityUrlWhitelist.getValue())) {
			urls = fGlideSecurityUrlWhitelist.getValue().trim();
		}

		//If this value was not set, the white list stays empty
		if (StringUtil.nil(urls)) {
			return new StringList();
		}

		String[] urlArray = urls.split("\\s*,\\s*");

		StringList urlWhiteList = hostNamesAsList(urlArray);

		if (urlArray.length != urlWhiteList.size()) {
			Log.error("Malformed URL's may be present on property " + PROP_GLIDE_SECURITY_URL_WHITELIST);
		}

		//Add the IDP URL's hostname to the white list
		if (StringUtil.notNil(fSAML2LogoutURL.getValue())) {
			String idpLogoutHost = getHostNameFromURLObj(fSAML2LogoutURL.getValue().toLowerCase());
			if (StringUtil.notNil(idpLogoutHost)) {
				urlWhiteList.add(idpLogoutHost);
			} else {
				Log.error("Error configuring IDP Logout URL onto URL Whitelist " + PROP_GLIDE_AUTHENTICATE_SSO_SAML2_IDP_LOGOUT_URL);
			}
		}

		return urlWhiteList;
	}

	private static StringList hostNamesAsList(String... urlList) {
		StringList hostNamesList = new StringList();
		for (String url : urlList) {
			String urlHostName = getHostNameFromURLObj(url);
			if (StringUtil.notNil(urlHostName)) {
				hostNamesList.add(urlHostName);
			} else {
				Log.error("Malformed URL " + url);
			}
		}

		return hostNamesList;
	}

	private static String getHostNameFromURLObj(String urlStr) {
		if (urlStr.endsWith("/")) {
			urlStr = urlStr.substring(0, urlStr.length() - 1);
		}

		//Java URL parser needs http protocol to get the host, so if one is not present then add it there
		if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
			urlStr = "http://" + urlStr;
		}

		URL urlObj = null;
		try {
			urlObj = new URL(urlStr);
		} catch (MalformedURLException e) {
			Log.error("Malformed URL, URL=" + urlStr, e);
			return null;
		}

		if (StringUtil.nil(urlObj.getHost())) {
			return null;
		}

		//The host is always lower cased per the spec
		return urlObj.getHost().toLowerCase();
	}

	private static boolean hasFullURL(String urlStr) {
		// In case we are getting double encoded URL
		String decodedUrl = StringUtil.urlDecode(urlStr);
		while (!urlStr.equals(decodedUrl)) {
			urlStr = decodedUrl;
			decodedUrl = StringUtil.urlDecode(urlStr);
		}

		int indexOfParams = urlStr.indexOf("?");
		if (indexOfParams > 0){
			urlStr = urlStr.substring(0, indexOfParams);
		}

		// Browsers drop tabs and line breaks, ignore surrounding whitespace and read a backslash as a slash
		String stripped = urlStr.replaceAll("[\\t\\n\\r]", "").trim();
		String normalized = stripped.replace('\\', '/');

		return normalized.startsWith("//") || normalized.contains("://")
				|| stripped.contains(":\\"); // Backslash forms may also point at another host
	}

	static String fixURL(String urlStr) {
		return CoreSecurityURLUtil.fixURL(urlStr);
	}

}
