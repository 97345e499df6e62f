/*
 * Sends HTTP requests described by probe parameters and writes the outcome back as probe output.
 * There are two modes: a single request, or a batch given as XML in which every request element
 * gets its own response element. In single mode, the request is built from endpoint, credential
 * and header/parameter fields, and the method name is validated. The body comes from inline
 * content or from an attachment fetched from the instance. The response body then goes to the
 * output or to a new attachment, with cookies, headers and status code added. The field
 * fAttachmentContentSize is set while fetching an attachment and read when sending, so the fetch
 * must happen before makeHttpRequest.
 */
package com.draritra.commons.eccprobe;

import com.glide.communications.HTTPRequest;
import com.glide.communications.HTTPResponse;
import com.glide.communications.IHTTPHeader;
import com.glide.communications.IHTTPResponse;
import com.glide.util.HTTPUtil;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.glide.util.XMLUtil;
import com.google.common.collect.Maps;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.EncryptionException;
import com.draritra.commons.AttachmentHttpRequest;
import com.draritra.commons.AttachmentMetadata;
import com.draritra.commons.ParameterEncrypter;
import com.draritra.commons.credentials.CredentialsProviderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.Charsets;
import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RESTProbe extends AECCProbe {
	private static final String SIZE_BYTES = "size_bytes";
	private static final String X_ATTACHMENT_METADATA = "x-attachment-metadata";
	private static final String HTTP_HEADER = "httpHeader";
	private static final String HTTP_HEADERS = "httpHeaders";
	private static final String HTTP_COOKIE = "httpCookie";
	private static final String HTTP_COOKIES = "httpCookies";
	private static final String CONTENT = "content";
	private static final String HTTP_STATUS_CODE = "http_status_code";

	private static final String REST_USERNAME = "rest_user";
	private static final String REST_PASSWORD = "rest_password";

	private static final String BATCHED_REQUESTS = "batched_requests";
	private static final String REQUEST = "request";
	private static final String RESPONSES = "responses";
	private static final String RESPONSE = "response";
	private static final String ENDPOINT = "endpoint";
	private static final String MESSAGE_HEADERS = "message_headers";
	private static final String MESSAGE_ATTACHMENT_DEST = "message_attachment_dest";
	private static final String MESSAGE_PARAMETERS = "message_parameters";
	private static final String FUNCTION = "function";

	private static final String CONTENT_ATTACHMENT_SOURCE_ID = "content_attachment_source_id";
	private static final String ATTACHMENT_OUTPUT = "attachment_output";
	private static final String SAVE_RESPONSE_ATTACHMENT_ERROR_PREFIX = "Unable to save response body as attachment: ";

	/**
	 * Attachment body size as text, taken from the attachment metadata header; null until an
	 * attachment stream is fetched. Once set, every later makeHttpRequest call on this instance
	 * applies it as the content length.
	 */
	private String fAttachmentContentSize;

	public RESTProbe(IECCProbeProxy proxy) {
		super(proxy);
	}

	@Override
	public void probe() {
		// A batched_requests parameter switches to batch mode. Endpoint, credentials, headers and
		// function then come from each request element, while http_timeout and follow_redirect are
		// still read from the probe parameters inside getHttpRequest.
		if (hasParameter(BATCHED_REQUESTS)) {
			String batchedRequests = getParameter(BATCHED_REQUESTS);
			Document doc = XMLUtil.parse(batchedRequests);

			NodeList requests = doc.getElementsByTagName(REQUEST);

			// Create XDOC for results
			XMLDocument responses = new XMLDocument(RESPONSES);

			int numRequests = requests.getLength();
			for (int i = 0; i < numRequests; i++) {
				// Maps attribute name to value for this request. A child without a name attribute
				// is stored under the empty string, and a repeated name overwrites the earlier
				// value.
				HashMap hm = new HashMap();

				Node request = requests.item(i);
				NodeList nl = request.getChildNodes();

				int numParams = nl.getLength();
				for (int j = 0; j < numParams; j++) {
					// Grab each node
					Node param = nl.item(j);

					// Get name value pair
					NamedNodeMap attributes = param.getAttributes();

					// Text and comment nodes return null attributes, so only element children
					// contribute entries.
					if (attributes != null) {
						String name = (attributes.getNamedItem("name") != null) ? attributes.getNamedItem("name")
								.getNodeValue() : "";
						String value = (attributes.getNamedItem("value") != null) ? attributes.getNamedItem("value")
								.getNodeValue() : "";

						hm.put(name, value);
					}
				}

				String source = (String) hm.get(ENDPOINT);
				// Batch entries use the plain user/password keys, and the password is used as
				// given, without the decryption applied in the single-request path.
				String user = (String) hm.get("user");
				String password = (String) hm.get("password");
				String headers = (String) hm.get(MESSAGE_HEADERS);
				String parameters = (String) hm.get(MESSAGE_PARAMETERS);

				// defaultString turns a missing function into an empty string so the
				// equalsIgnoreCase checks cannot hit null. An empty or unknown function matches no
				// branch in makeHttpRequest, which returns null, so the entry is reported through
				// the error branch below.
				String function = StringUtils.defaultString((String) hm.get(FUNCTION));
				String content = null;
				// Only put, post and patch take a body; for other methods content stays null and
				// becomes an empty stream.
				if (function.equalsIgnoreCase("put") || function.equalsIgnoreCase("post")
						|| function.equalsIgnoreCase("patch"))
					content = (String) hm.get(CONTENT);

				// Create sub root for each response
				Element response = responses.createElement(RESPONSE);
				// Makes the new response element current so the createElement calls below add
				// children to it. The pop at the end of the loop body steps back out before the
				// next request.
				responses.setCurrent(response);

				// Make the request
				HTTPRequest httpRequest = getHttpRequest(source, headers, parameters, user, password);
				// makeHttpRequest compares against lowercase method names, so the batch value is
				// lowered first.
				HTTPResponse httpResponse = makeHttpRequest(httpRequest, function.toLowerCase(), content);

				// A transport-level error or a missing response records only the URL and the
				// request's error message. A response carrying an HTTP error status still takes
				// the else branch.
				if ((httpRequest.getError() != 0) || (httpResponse == null)) {
					// output the url as identifier to determine which request fails
					responses.createElement("request_url", httpRequest.getURL());
					responses.createElement("response_error", httpRequest.getErrorMessage());
				} else {
					int httpStatusCode = httpResponse.getHttpMethod().getStatusCode();

					responses.createElement("response_code", String.valueOf(httpStatusCode));
					responses.createElement("response_body", httpResponse.getBody());

					responses.createElement("request_url", httpRequest.getURL());
					String resHeaders = getResponseHeaders(httpResponse);
					if (!StringUtil.nil(resHeaders)) {
						responses.createElement("response_headers", resHeaders);
					}

					if (httpResponse.haveError()) {
						responses.createElement("response_error", httpResponse.getErrorMessage());
					}

					// For GET, the query string that was sent is echoed back as a content element.
					if (function.equalsIgnoreCase("get"))
						responses.createElement(CONTENT, httpResponse.getHttpMethod().getQueryString());
				}

				responses.pop();
			}

			// Set the result
			String responseXML = responses.toString();
			Log.info("responses length: " + responseXML.length());
			createOutputResult(responseXML);
		} else {
			// Single request
			HTTPRequest httpRequest = getHttpRequestFromPayload();
			String function = getFunction();
			// Status or error already decided
			if (StringUtil.nil(function)) {
				return;
			}

			InputStream inputStream = null;
			// function is already lowercase from getNormalizedFunction, so plain equals is enough
			// here.
			if (function.equals("put") || function.equals("post") || function.equals("patch")) {
				try {
					inputStream = getContentStream();
				} catch (IllegalArgumentException e) {
					setError(e.getMessage());
					return;
				}

				// null means the attachment fetch failed with an API or IO error. Inline content
				// always yields a stream, possibly empty.
				if (inputStream == null) {
					setError(function + " request body is missing content");
					return;
				}
			}

			HTTPResponse httpResponse = makeHttpRequest(httpRequest, function, inputStream);
			handleHttpResponse(httpRequest, function, httpResponse);
		}
	}

	private InputStream getContentStream() {
		String content = StringUtils.defaultIfEmpty(getParameter(CONTENT), "");
		String attachmentId = getParameter(CONTENT_ATTACHMENT_SOURCE_ID);
		// An attachment id takes precedence; inline content is ignored when both are given.
		if (attachmentId != null)
			return getStreamFromAttachment(attachmentId);
		else
			return getInputStreamFromString(content);
	}

	private InputStream getStreamFromAttachment(String attachmentId) {
		AttachmentHttpRequest attachmentRequest = getAttachmentHttpRequest();
		HTTPResponse httpResponse = attachmentRequest.getAttachment(attachmentId);

		// 404 is checked before haveError, so a missing attachment aborts the probe with a
		// specific message, while other failures only return null.
		if (httpResponse != null && httpResponse.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			Log.warn("Given attachment id for request is not found: " + attachmentId);

			throw new IllegalArgumentException("attachment does not exist with sys_id: " + attachmentId);
		}

		if (attachmentRequest.haveError()) {
			Log.warn("Error occured while retreiving attachment stream " + attachmentRequest.getErrorMessage());
			return null;
		}

		// The size is recorded before the stream is returned so the request sent next can carry it
		// as its content length.
		setAttachmentContentSize(httpResponse);
		try {
			return httpResponse.getBodyAsStream();
		} catch (IOException e) {
			Log.warn("IOException occured while retreiving attachment stream" + e.getMessage());
			return null;
		}
	}

	/**
	 * Parses the x-attachment-metadata header as JSON; e.g. {"size_bytes":"2048"} stores "2048". A
	 * JSONException only logs a warning and leaves the earlier value in place.
	 */
	private void setAttachmentContentSize(HTTPResponse httpResponse) {
		String metaData = httpResponse.getHeader(X_ATTACHMENT_METADATA);
		try {
			JSONObject jsonObject = new JSONObject(metaData);
			this.fAttachmentContentSize = jsonObject.getString(SIZE_BYTES);
		} catch (JSONException e) {
			Log.warn("Error while parsing attachment metadata " + e.getMessage());
		}
	}

	/**
	 * Builds a client for the instance attachment API from the mid_instance_* parameters and
	 * applies the proxy's host configuration. A new client is made per call, so its error state
	 * covers only one operation.
	 */
	private AttachmentHttpRequest getAttachmentHttpRequest() {
		String username = getParameter("mid_instance_username");
		String password = getParameter("mid_instance_password");
		String baseUrl = getParameter("mid_instance_url");

		AttachmentHttpRequest request = new AttachmentHttpRequest(baseUrl, username, password);
		request.setProxyHostConfig(fProxy.getProxyHostConfig());
		return request;
	}

	/**
	 * Reports only a request with no transport error and a non-null response; the
	 * message_attachment_dest parameter decides whether the body goes to output or to a new
	 * attachment. Cookies, headers and status code are added in both cases, even when saving the
	 * attachment failed.
	 */
	protected void handleHttpResponse(HTTPRequest httpRequest, String function, HTTPResponse httpResponse) {
		if (httpRequest.getError() == 0 && httpResponse != null) {
			String attachmentMetadataXML = getParameter(MESSAGE_ATTACHMENT_DEST);
			if (attachmentMetadataXML != null) {
				saveResponseStreamAsAttachment(httpResponse, attachmentMetadataXML);
			} else {
				// A response flagged as an error still has its body written as output, so both the
				// error and the body reach the caller.
				if (httpResponse.haveError()) {
					setError(httpResponse.getErrorMessage());
				}

				createOutputResult(httpResponse.getBody());
			}

			if (function.equalsIgnoreCase("get"))
				setParameter(CONTENT, httpResponse.getHttpMethod().getQueryString());

			// Return cookies
			addCookiesToResponse(httpResponse);

			// Create headers output
			createOutputHeader(httpResponse);

			int httpStatusCode = httpResponse.getHttpMethod().getStatusCode();
			setParameter(HTTP_STATUS_CODE, String.valueOf(httpStatusCode));

		} else {
			setError("The request failed: " + httpRequest.getErrorMessage());
		}
	}

	/**
	 * Uploads the response body as an attachment described by the metadata XML, tagged with the
	 * response Content-Type, and on success adds the new attachment id as attachment_output.
	 */
	private void saveResponseStreamAsAttachment(HTTPResponse httpResponse, String attachmentMetadataXML) {
		if (httpResponse.haveError()) {
			// Request failed, report the response body as the error
			setError(httpResponse.getBody());
			return;
		}

		AttachmentHttpRequest attachmentRequest = getAttachmentHttpRequest();

		AttachmentMetadata attachmentMetadata = buildAttachmentMetadataObject(attachmentMetadataXML,
				httpResponse.getHeader("Content-Type"));

		try {
			HTTPResponse response = attachmentRequest.uploadAttachment(attachmentMetadata,
					getResponseInputStream(httpResponse));
			if (attachmentRequest.haveError()) {
				String errorMessage = attachmentRequest.getErrorMessage();

				// Uses the API's own error.message when the body is JSON of that shape; otherwise
				// the client's generic message is kept.
				if (response != null) {
					try {
						JSONObject json = new JSONObject(response.getBody());
						errorMessage = json.getJSONObject("error").getString("message");
					} catch (Exception e) {
						Log.warn("Attachment API returned invalid response error body: " + response.getBody());
					}
				}

				setError(SAVE_RESPONSE_ATTACHMENT_ERROR_PREFIX + errorMessage);
				return;
			}

			// A successful upload body is expected to hold result.sys_id. A parse failure yields
			// null, which is reported as a missing attachment.
			String attachmentId = getAttachmentSysId(response.getBody());
			if (StringUtil.nil(attachmentId)) {
				setError("Unable to locate created attachment");
			} else {
				createElement(ATTACHMENT_OUTPUT, attachmentId);
			}
		} catch (IOException e) {
			Log.warn("IOException occured while retreiving response stream" + e.getMessage());
			setError(e.getMessage());
		}
	}

	/**
	 * Delegates to HTTPUtil; package-private and overridable, so a subclass in this package can
	 * supply the stream differently.
	 */
	InputStream getResponseInputStream(IHTTPResponse response) throws IOException {
		return HTTPUtil.getResponseInputStream(response);
	}

	private String getAttachmentSysId(String response) {
		try {
			JSONObject responseBody = new JSONObject(response);
			JSONObject result = responseBody.getJSONObject("result");
			return result.getString("sys_id");
		} catch (JSONException e) {
			Log.warn("Error while parsing create attachment response body" + e.getMessage());
			return null;
		}
	}

	/**
	 * Passes the table_name, record_sysid, file_name and encryption_context_sysid fields to
	 * AttachmentMetadata; any field absent from the XML is passed as null.
	 */
	private AttachmentMetadata buildAttachmentMetadataObject(String attachmentMetadataXML, String contentType) {
		Map<String, String> attachmentMetadataMap = getFieldMap(attachmentMetadataXML);
		AttachmentMetadata attachmentMetadata = new AttachmentMetadata(attachmentMetadataMap.get("table_name"),
				attachmentMetadataMap.get("record_sysid"), attachmentMetadataMap.get("file_name"),
				attachmentMetadataMap.get("encryption_context_sysid"));
		attachmentMetadata.setContentType(contentType);

		return attachmentMetadata;
	}

	/**
	 * Expects field elements carrying name and value attributes; e.g. <field name="file_name"
	 * value="out.json"/> maps file_name to out.json. A repeated name keeps the last value.
	 */
	private Map<String, String> getFieldMap(String attachmentMetadata) {
		Map<String, String> fieldMap = Maps.newHashMap();
		Document doc = XMLUtil.parse(attachmentMetadata);
		NodeList nl = doc.getElementsByTagName("field");
		int num = nl.getLength();
		for (int i = 0; i < num; i++) {
			NamedNodeMap attributes = nl.item(i).getAttributes();
			fieldMap.put(attributes.getNamedItem("name").getNodeValue(), attributes.getNamedItem("value").getNodeValue());
		}

		return fieldMap;
	}

	/**
	 * Credentials start as rest_user plus the decrypted rest_password. When fixed_credential_id
	 * names a credential the provider returns, its username and password replace both; an unknown
	 * id keeps the parameter values.
	 */
	protected HTTPRequest getHttpRequestFromPayload() {
		String endpoint = getParameter("source");
		String user = getUserName();
		String password = getPassword();

		String credentialSysId = getParameter("fixed_credential_id");
		if (credentialSysId != null) {
			ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
			Credential credential = provider.getCredentialByID(credentialSysId);
			if (credential != null) {
				user = credential.getUsername();
				password = credential.getPassword();
			}
		}

		String headers = getParameter(MESSAGE_HEADERS);
		String parameters = getParameter(MESSAGE_PARAMETERS);

		return getHttpRequest(endpoint, headers, parameters, user, password);
	}

	/**
	 * Adds an httpCookies element with one httpCookie child per cookie, each holding the raw
	 * cookie text in its value attribute. Nothing is added when there are no cookies.
	 */
	private void addCookiesToResponse(HTTPResponse httpResponse) {
		// Return cookies
		if (httpResponse.getCookies().isEmpty()) {
			return;
		}

		Element e = createElement(HTTP_COOKIES);
		setCurrent(e);
		for (String cookie : httpResponse.getCookies()) {
			Element h = createElement(HTTP_COOKIE);
			h.setAttribute("value", cookie);
		}
		pop();
	}

	/**
	 * Checks that getHeaders is non-empty, then iterates getAllHeaders. Each entry becomes an
	 * httpHeader child, with name and value attributes, of an httpHeaders element in the probe
	 * output.
	 */
	private void createOutputHeader(HTTPResponse httpResponse) {
		// Return headers
		if (httpResponse.getHeaders() != null && !httpResponse.getHeaders().isEmpty()) {
			Element e = createElement(HTTP_HEADERS);
			setCurrent(e);

			String key = null;
			String value = null;
			for (IHTTPHeader currHeader : httpResponse.getAllHeaders()) {
				key = currHeader.getName();
				value = currHeader.getValue();

				Element h = createElement(HTTP_HEADER);
				h.setAttribute("name", key);
				h.setAttribute("value", value);
			}

			pop();
		}
	}

	/**
	 * Uses the same httpHeaders/httpHeader layout as createOutputHeader, but builds it in a
	 * standalone XMLDocument returned as text for embedding in a batch response. Returns an empty
	 * string when there are no headers, which the caller skips.
	 */
	private String getResponseHeaders(HTTPResponse httpResponse) {
		if (httpResponse.getHeaders() != null && !httpResponse.getHeaders().isEmpty()) {
			XMLDocument headers = new XMLDocument(HTTP_HEADERS);

			for (IHTTPHeader currHeader : httpResponse.getAllHeaders()) {
				Element h = headers.createElement(HTTP_HEADER);
				String key = currHeader.getName();
				String value = currHeader.getValue();

				h.setAttribute("name", key);
				h.setAttribute("value", value);
			}

			return headers.toString();
		}
		return "";
	}

	private String getUserName() {
		return getParameter(REST_USERNAME);
	}

	/**
	 * rest_password is passed through decryption. If decryption throws, the error is logged and
	 * the raw parameter value is returned as the password.
	 */
	private String getPassword() {
		String passwd = getParameter(REST_PASSWORD);
		try {
			passwd = ParameterEncrypter.get().decrypt(passwd);
		} catch (EncryptionException e) {
			Log.error("Unable to decrypt password", e);
		}

		return passwd;
	}

	protected String getFunction() {
		String function = getParameter("name");

		return getNormalizedFunction(function);
	}

	/**
	 * Lowercases the name and checks it against get, post, put, delete and patch; e.g. "PATCH"
	 * returns "patch", while "HEAD" or an empty name sets an error and returns null.
	 */
	private String getNormalizedFunction(String function) {
		if (StringUtil.nil(function)) {
			setError("No function to run was specified");
			return null;
		}
		// normalize the method name case
		function = function.toLowerCase();
		if (!function.equals("get") && !function.equals("post") && !function.equals("put") && !function.equals("delete")
				&& !function.equals("patch")) {

			setError("The function specified to run is not supported or invalid: " + function);
			return null;
		}
		return function;
	}

	/**
	 * Basic auth is set only when a user is given, so a password without a user is ignored.
	 * Headers and parameters come from field elements with name and value attributes and are added
	 * in document order; timeout and redirect come from probe parameters, not from the arguments.
	 */
	protected HTTPRequest getHttpRequest(String endpoint, String messageHeaders, String messageParameters, String user,
			String password) {
		HTTPRequest request = new HTTPRequest(endpoint);
		if (StringUtil.notNil(user)) {
			request.setBasicAuth(user, password);
		}

		if (messageHeaders != null) {
			Document doc = XMLUtil.parse(messageHeaders);
			NodeList nl = doc.getElementsByTagName("field");
			int num = nl.getLength();
			for (int i = 0; i < num; i++) {
				NamedNodeMap attributes = nl.item(i).getAttributes();
				request.addHeader(attributes.getNamedItem("name").getNodeValue(),
						attributes.getNamedItem("value").getNodeValue());
			}
		}

		if (messageParameters != null) {
			Document doc = XMLUtil.parse(messageParameters);
			NodeList nl = doc.getElementsByTagName("field");
			int num = nl.getLength();
			for (int i = 0; i < num; i++) {
				NamedNodeMap attributes = nl.item(i).getAttributes();
				request.addParameter(attributes.getNamedItem("name").getNodeValue(),
						attributes.getNamedItem("value").getNodeValue());
			}
		}

		applyHTTPTimeout(request);
		applyFollowRedirect(request);
		return request;
	}

	private void applyHTTPTimeout(HTTPRequest httpRequest) {
		// The value goes unchanged to setHttpTimeout; e.g. "30000" gives 30000. A non-numeric
		// value throws NumberFormatException out of request building.
		String httpTimeOut = getParameter("http_timeout");
		if (StringUtil.notNil(httpTimeOut)) {
			int timeoutMs = Integer.parseInt(httpTimeOut);
			httpRequest.setHttpTimeout(timeoutMs);
		}
	}

	private void applyFollowRedirect(HTTPRequest httpRequest) {
		String param = getParameter("follow_redirect");
		if (StringUtil.notNil(param)) {
			// parseBoolean yields true only for a case-insensitive "true", so a value like "yes"
			// turns redirects off.
			boolean followRedirect = Boolean.parseBoolean(param);
			httpRequest.setFollowRedirect(followRedirect);
		}
	}

	/**
	 * String-body overload used by the batch path; null or empty content becomes an empty stream
	 * before dispatch.
	 */
	protected HTTPResponse makeHttpRequest(HTTPRequest request, String function, String content) {
		InputStream is = getInputStreamFromString(content);
		return makeHttpRequest(request, function, is);
	}

	private InputStream getInputStreamFromString(String content) {
		content = StringUtils.defaultIfEmpty(content, "");

		StringReader reader = new StringReader(content);
		// The text is turned into UTF-8 bytes through the reader as the stream is consumed.
		return new ReaderInputStream(reader, Charsets.UTF_8);
	}

	protected HTTPResponse makeHttpRequest(HTTPRequest request, String function, InputStream content) {
		HTTPResponse httpResponse = null;
		// The field is set only after an attachment body was fetched and is parsed as a long, e.g.
		// "2048" gives 2048.
		if (this.fAttachmentContentSize != null) {
			request.setContentLength(Long.parseLong(this.fAttachmentContentSize));
		}

		// Only lowercase names match; any other value, including null, sends nothing and returns
		// null. get and delete ignore the content stream.
		if (StringUtil.areEqual(function, "get"))
			httpResponse = request.get();
		else if (StringUtil.areEqual(function, "post"))
			httpResponse = request.post(content);
		else if (StringUtil.areEqual(function, "put"))
			httpResponse = request.put(content);
		else if (StringUtil.areEqual(function, "patch"))
			httpResponse = request.patch(content);
		else if (StringUtil.areEqual(function, "delete"))
			httpResponse = request.del();

		return httpResponse;
	}
}
