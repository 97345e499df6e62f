/*
 * Sends one HTTP request per call to a given URL and returns the response body as a String. Each
 * verb wrapper delegates to sendHttpRequest, which builds the request and attaches a URL-encoded
 * form body for POST, PUT and PATCH. It then copies the headers, runs the request on a freshly
 * built HttpClient, and closes client and response afterwards. Callers get null when the status is
 * outside 200–299, when an IOException occurs or when the method is not handled, with the cause
 * logged. Only classes in this package can call the verb methods.
 */
package com.glide.kmf.keysecure;

import com.glide.kmf.commons.util.KMFHttpMethod;
import com.glide.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * The class is responsible for sending all HTTP requests to KeySecure.
 */
public class KMFKeySecureRestHelper {

	/**
	 * Holds no state; instances come from newInstance.
	 */
	private KMFKeySecureRestHelper () {
		
	}
	
	/**
	 * Factory method to get a new instance of KMFKeySecureRestHelper
	 * @return KMFKeySecureRestHelper instance.
	 */
	public static KMFKeySecureRestHelper newInstance () {
		return new KMFKeySecureRestHelper();
	}

	/* package-private */ 
	String httpGET(String url, HashMap<String, String> header) {
		return sendHttpRequest(url, KMFHttpMethod.GET, header, null);
	}
	
	/* package-private */ 
	String httpPOST(String url, HashMap<String, String> header, 
			HashMap<String, String> body) {
		return sendHttpRequest(url, KMFHttpMethod.POST, header, body);
	}
	
	/* package-private */ 
	String httpPUT(String url, HashMap<String, String> header, 
			HashMap<String, String> body) {
		return sendHttpRequest(url, KMFHttpMethod.PUT, header, body);
	}

	/* package-private */ 
	String httpPATCH(String url, HashMap<String, String> header, 
			HashMap<String, String> body) {
		return sendHttpRequest(url, KMFHttpMethod.PATCH, header, body);
	}

	/* package-private */ 
	String httpDELETE(String url, HashMap<String, String> header) {
		return sendHttpRequest(url, KMFHttpMethod.DELETE, header, null);
	}

	private String sendHttpRequest(String url, KMFHttpMethod method, 
			HashMap<String, String> header, HashMap<String, String> body) {
		HttpResponse response = null;
		HttpClient client = null;
		try {
			HttpRequest request;

			// Only the body-carrying verbs read body, and a null body sends no entity. A method
			// not listed here returns null before any client is built.
			switch (method) {
			case GET:
				request = new HttpGet(url);
				break;
			case PUT:
				request = new HttpPut(url);
				if (null != body) {
					((HttpPut) request).setEntity(new UrlEncodedFormEntity(
							hashMapToList(body)));
				}
				break;
			case POST:
				request = new HttpPost(url);
				if (null != body) {
					((HttpPost) request).setEntity(new UrlEncodedFormEntity(
							hashMapToList(body)));
				}
				break;
			case DELETE:
				request = new HttpDelete(url);
				break;
			case PATCH:
				request = new HttpPatch(url);
				if (null != body) {
					((HttpPatch) request).setEntity(new UrlEncodedFormEntity(
							hashMapToList(body)));
				}
				break;
			default:
				Log.error(KMFKeySecureConstants.ERROR_UNKNOWN_HTTP_REQUEST + method);
				return null;
			}

			// Because a new client is built for each request, no connection is reused between
			// calls; the finally block closes it on every path.
			client = HttpClientBuilder.create().build();

			if (null != header) {
				for (String key : header.keySet()) {
					// setHeader replaces any header of the same name, so each map key yields
					// exactly one header.
					request.setHeader(key, header.get(key));
				}
			}

			// Every request built above is an Apache request class that implements HttpUriRequest,
			// so the cast holds.
			response = client.execute((HttpUriRequest) request);

			int resultCode = response.getStatusLine().getStatusCode();
			if (resultCode < KMFKeySecureConstants.HTTP_STATUS_200 || 
					resultCode >= KMFKeySecureConstants.HTTP_STATUS_300) {
				Log.error(String.format("%s (%s: %s)", 
						KMFKeySecureConstants.ERROR_KEYSECURE_REST, resultCode, 
						response.getStatusLine().getReasonPhrase()));
				return null;
			}
			// Lines are joined with no separator, so a body of "a", a newline and "b" comes back
			// as "ab"; the reader uses the platform default charset.
			try {
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(response.getEntity().
								getContent()));
				StringBuilder results = new StringBuilder();
				String line = null;

				while ((line = bufferedReader.readLine()) != null) {
					results.append(line);
				}
				response.getEntity().getContent().close();
				bufferedReader.close();
				return(results.toString());
			} catch (NullPointerException npException) {
				// No response body: return the HTTP status code instead
				return(Integer.toString(resultCode));
			}
		} catch (IOException e) {
			// Covers failures from execute and from reading the body; the
			// UnsupportedEncodingException that UrlEncodedFormEntity can throw is an IOException
			// too and ends up here.
			Log.error(String.format("%s: %s)" , KMFKeySecureConstants.ERROR_KEYSECURE_REST, e.toString()));
			return null;
		} finally {
			HttpClientUtils.closeQuietly(response);
			HttpClientUtils.closeQuietly(client);
		}
	}

	/**
	 * Converts HashMap into List of Name Value Pairs. This is useful since 
	 * the String data needs to be sent as Name Value Pairs.
	 * @param keyValues HashMap of key values.
	 * @return returns the List of Name Value Pairs.
	 */
	private List hashMapToList(HashMap<String, String> keyValues) {
		// Builds one BasicNameValuePair per entry, and the list grows past its initial capacity of
		// 1 as needed. Field order follows HashMap iteration, so it is not fixed, and an empty map
		// gives an empty form body.
		List kvList = new ArrayList(1);
		Set set = keyValues.entrySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			Map.Entry mapEntry = (Map.Entry) iterator.next();
			kvList.add(new BasicNameValuePair((String) mapEntry.getKey(), 
					(String) mapEntry.getValue()));
		}
		return kvList;
	}
	
}
