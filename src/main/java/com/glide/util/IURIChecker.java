package com.glide.util;

import org.apache.commons.httpclient.URI;

/**
 * Checks a URI before it is requested; throws SecurityException to block it.
 */
public interface IURIChecker {

	void validateURI(URI uri);
}
