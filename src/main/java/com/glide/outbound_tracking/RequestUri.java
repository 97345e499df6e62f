package com.glide.outbound_tracking;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

/**
 * The target of an outbound request as handed to usage watchers: its host and path.
 */
public class RequestUri {

	private final String fHost;
	private final String fPath;
	private final String fUri;

	private RequestUri(String host, String path, String uri) {
		fHost = host;
		fPath = path;
		fUri = uri;
	}

	public static RequestUri buildFromURI(URI uri) {
		try {
			return new RequestUri(uri.getHost(), uri.getPath(), uri.getURI());
		} catch (URIException e) {
			return new RequestUri(null, null, uri.getEscapedURI());
		}
	}

	public String getHost() {
		return fHost;
	}

	public String getPath() {
		return fPath;
	}

	@Override
	public String toString() {
		return fUri;
	}
}
