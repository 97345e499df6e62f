package com.glide.communications;

import com.glide.communications.soap.ISOAPConstants;
import com.glide.io.CountingInputStream;
import com.glide.util.CompressionUtil;
import com.glide.util.GlideProperty;
import com.glide.util.ICharsetConstants;
import com.glide.util.IXSDConstants;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A class for communicating with the Glide SOAP service.
 */

public class GlideSoap extends HTTPClient 
	implements IRemoteGlideRecord, IWSDLConstants, IXSDConstants, ICharsetConstants, ISOAPConstants {

	private static final GlideProperty fProxyHost = new GlideProperty("glide.glidesoap.proxy_host");
	private static final GlideProperty fProxyPort = new GlideProperty("glide.glidesoap.proxy_port", 80);
	
	/**
	 * The fully-qualified dataservice URL
	 */
	private URL fURL;

	/**
	 * The table the request is posted to
	 */
	private String fTableName;

	/**
	 * The name of the GlideRecord message we're going to send
	 */
	private String fMethodName;

	/**
	 * The String we got back from the remote server
	 */
	private String fResponse;
	
	/**
	 * The result as an XML document
	 */
	private Document fResponseDocument;

	/**
	 * The result as a Stream
	 */
	private StreamReader fResponseStreamReader;

	/**
	 * The possibly nested set of GlideRecord queries
	 */
	private RemoteGlideRecordParameters fParameters;

	/**
	 * The attributes to be applied to the query
	 */
	private HashMap fAttributes;

	/** The HTTP headers to be sent with each request. */
	private HashMap fHeaders;

	/**
	 * Debugging flag.
	 */
	private boolean fDebug;

	/**
	 * Controls the system.workflow attribute.
	 */
	private boolean fWorkflow = true;

	/**
	 * Controls the displayValue attribute.
	 */
	private String fReturnDisplayValue;

	/**
	 * Controls the Accept-Encoding header
	 */
	private boolean fAcceptGZIP;
	
	/**
	 * Controls compression of request
	 */
	private boolean fSendGZIP;

	/**
	 * Request byte count.
	 */
	private int fRequestByteCount;

	/**
	 * Response byte count.
	 */
	private int fResponseByteCount;
	
	private Header[] fResponseHeaders;

	public GlideSoap(URL url, String tableName) {
		fReturnDisplayValue = "false";
		fParameters = new RemoteGlideRecordParameters();
		fAttributes = new HashMap();
		fHeaders = new HashMap();
		fURL = url;
		fTableName = tableName;
		setupProxy(fProxyHost.getValue(), fProxyPort.getInt());
	}

	/**
	 * Like invoke, but always creates a new String.
	 */
	public String invoke() {
		invokeDocument();
		return getResponse();
	}

	private String getInvokeError() {
		String answer  = null;
		if (haveSoapFault()) {
			getResponse();
			if (fResponse.indexOf("OutOfMemory") > -1)
				answer = "Instance is out of memory (OutOfMemoryError)";
			else
				answer = XMLUtil.getText(fResponseDocument, "//faultstring");
			return answer;
		}
		answer = getErrorMessage();
		if (!StringUtil.nil(answer))
			return answer;
		return "Non-parseable result";		
	}
	
	/**
	 * Streaming version of the invoke method.
	 */
	protected StreamReader invokeStreamReader() {
		SOAPStreamWriter sw = createSoapStreamWriter();
		return (StreamReader) postHelper(sw, true);
	}

	/**
	 * Invokes the RemoteGlideRecord message.
	 *
	 * @return the XML answer document.
	 */
	protected Document invokeDocument() {
		SOAPStreamWriter sw = createSoapStreamWriter();
		return (Document) postHelper(sw, false);
	}

	/**
	 * Invokes the RemoteGlideRecord message and returns the result node.
	 */
	public Node invokeNode() {
		Document d = invokeDocument();
		if (d == null) return null;
		if (haveSoapFault()) {
			setError(2, getInvokeError());
			return null;
		}
		Node node = null;
		try {
			node = selectSingleNode(d,"//" + fMethodName + "Response");
			if (node == null)
				node = d.getDocumentElement();
		} catch (Exception e) {
			setError(2, e.getMessage());
		}
		return node;
	}

	/**
	 * Invokes the RemoteGlideRecord message and returns the result at xpath.
	 */
	public String invoke(String xpath) {
		invokeDocument();
		if (fResponseDocument == null) return null;
		if (haveSoapFault()) {
			setError(2, getInvokeError());
			return null;
		}
		if (StringUtil.nil(xpath))
			return getResponse();
		Node node = selectSingleNode(fResponseDocument, xpath);
		if (node == null)
			return null;
		node = node.getFirstChild();
		if (node == null) return "";
		String val = null;
		try {
			val = node.getNodeValue();
		} catch (Throwable t) {
			setError(t);
		}
		return val;
	}

	/**
	 * Posts the SOAP request and returns the answer as a stream or a document.
	 */
	private Object postHelper(SOAPStreamWriter sw, boolean returnStream) {
		fResponse = null;
		fResponseDocument = null;
		fResponseStreamReader = null;
		clearError();
		URL u = null;
		PostMethod post = null;
		try {
			String url = fTableName + ".do?SOAP";
			if (!"false".equals(fReturnDisplayValue)) {
				url += "&displayvalue=" + fReturnDisplayValue;
			}
			if (getFollowRedirect()) {
				url += "&redirectSupported=true";
			}
			u = new URL(fURL, url);
			post = new PostMethod(u.toString());
			post.setRequestHeader("Content-Type", "text/xml");
			post.setRequestHeader("SOAPAction", fMethodName);
			setAdditionalHeaders(post);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(sw.getSize());
			sw.writeTo(baos);
			sw.close();
			byte[] bytesOut = baos.toByteArray();
			fRequestByteCount = bytesOut.length;
			if (fSendGZIP) bytesOut = zipIt(post, bytesOut);
			if (fAcceptGZIP)
				post.setRequestHeader("Accept-Encoding", "gzip");
			post.setRequestHeader("Content-Length", String.valueOf(bytesOut.length));
			post.setRequestEntity(new ByteArrayRequestEntity(bytesOut));
			int statusCode = (executeMethod(post));
			if (fDebug)
				Log.info("Posting " + fMethodName + " to " + u.toString() + " returned " + statusCode);
			if (statusCode != 200) {
				String msg = "Method failed: (" + u.toString() + ")"
											+ post.getStatusLine() + " with code: " + statusCode;
				if (statusCode == 401)
					setError(3, msg);
				else if (statusCode == 500 && 
							isXmlResponse(post))
					setError(5, msg);
				else
					setError(1, msg);
				if (getError() != 5) {
					if (fDebug && statusCode >= 500)
						logErrorPage(post);
					return null;
				}
			}
			fResponseHeaders = post.getResponseHeaders();
			if (returnStream) {
				fResponseStreamReader = new StreamReader(post);
				fResponseByteCount = fResponseStreamReader.getBytesRead();
			} else {
				fResponseDocument = extractAnswer(post);
			}
		} catch(Throwable e) {
			setError(e);
		} finally {
			sw.close();
			if (post != null)
				post.releaseConnection();
		}
		if (returnStream)
			return fResponseStreamReader;
		return fResponseDocument;
	}

	private boolean isXmlResponse(PostMethod p) {
		Header contentTypeHdr = p.getResponseHeader("Content-Type");
		if (contentTypeHdr != null) {
			String contentType = contentTypeHdr.getValue();
			return (contentType != null && contentType.indexOf("text/xml") != -1);
		}
		return false;
	}
	
	private void logErrorPage(PostMethod p) {
		try {
			StreamReader sr = new StreamReader(p);
			int bytesRead = sr.getBytesRead();
			if (bytesRead > 0) {
				StringBuffer msg = new StringBuffer();
				msg.append("Received non-XML response: ");
				StringUtil.getStringFromStream(msg, sr.getInputStream(), 4096);
				Log.debug(msg.toString());
				sr.close();
			}
		} catch (Exception e) {
		}
	}

	private void setAdditionalHeaders(PostMethod post) {
		Iterator iter = fHeaders.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String)iter.next();
			String value = (String) fHeaders.get(name);
			post.setRequestHeader(name, value);
		}
	}

	protected Document extractAnswer(PostMethod post) throws Throwable {
		if (getMethodName().equals("isValid")) return null;
		Header h = post.getResponseHeader("Content-Type");
		if (h != null && h.getValue().indexOf("text/html") != -1) return null;
		InputStream is = post.getResponseBodyAsStream();
		// check for gzip encoding
		Header encoding = post.getResponseHeader("Content-Encoding");
		if (encoding != null && encoding.getValue().indexOf("gzip")>=0) {
			is = new GZIPInputStream(is);
		}
		// count bytes read from the response body
		CountingInputStream cs = new CountingInputStream(is);
		Document d = XMLUtil.parse(cs);
		cs.close();
		is.close();
		fResponseByteCount = cs.getBytesRead();
		return d;
	}

	private byte[] zipIt(PostMethod post, byte[] bytesOut) {
		bytesOut = CompressionUtil.compress(bytesOut);
		post.setRequestHeader("Content-Encoding", "gzip");
		return bytesOut;
	}

	/**
	 * Get the HttpClient state
	 */
	public HttpState getHttpState() {
		return getState();
	}

	/**
	 * Set the HttpClient state
	 */
	public void setHttpState(HttpState state) {
		if (state != null) {
			setState(state);
		}
	}

	/**
	 * Set debugging flag to log request status
	 */
	public void setDebug(boolean b) {
		fDebug = b;
	}

	/**
	 * Create a SOAPStreamWriter and write out the nested XML gobbledegook
	 */
	public SOAPStreamWriter createSoapStreamWriter() {
		SOAPStreamWriter sw = new SOAPStreamWriter();
		sw.setDefaultNamespaceURI("http://www.vendor.example");
		sw.startElement(null, fMethodName, "http://www.vendor.example");
		if (!fWorkflow)
			sw.addElement("system.workflow", "false");
		fParameters.addToStream(sw);
		if (fAttributes.size() > 0) {
			sw.startElement("__attributes");
			Iterator it = fAttributes.keySet().iterator();
			while (it.hasNext()) {
				String name = (String)it.next();
				String value = (String)fAttributes.get(name);
				sw.startElement("__attribute");
				sw.addElement("name", name);
				sw.addElement("value", value);
				sw.endElement();
			}
			sw.endElement();
		}
		sw.endElement();
		sw.endDocument();
		return sw;
	}

	/**
	 * Extracts a single node given an xpath expression
	 */
	private Node selectSingleNode(Document parent, String path) {
		if (parent == null)
			return null;
		return XMLUtil.getElementByTagName(parent, path.substring(2));
	}


	/**
	 * The method name is the same as the RemoteGlideRecord name.
	 */
	public String getMethodName() {
		return fMethodName;
	}

	/**
	 * Set the name of the message to send
	 */
	public void setMethodName(String methodName) {
		fMethodName = methodName;
	}

	/**
	 * Does a quiet isValid method call
	 */
	boolean isValid() {
		setMethodName("isValid");
		fQuiet = true;
		String response = invoke();
		fQuiet = false;
		// HTTP 200 means all is well
		if (getLastStatus() == 200) return true;
		if (response == null) return false;
		if (haveSoapFault()) {
			fQuiet = true;
			setError(-1, response);
			fQuiet = false;
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the schema as an XML document
	 */
	Document getSchema() {
		setMethodName("getSchema");
		Document d = invokeDocument();
		if (d == null) return null;
		Node node = null;
		try {
			node = selectSingleNode(d,"//" + fMethodName + "Response");
			if ((node == null) || (node.getFirstChild() == null))
				return null;
			node = node.getFirstChild();
			return XMLUtil.parse(XMLUtil.getAllText(node));
		} catch (Exception e) {
			setError(2, e.getMessage());
		}
		return null;
	}

	/**
	 * Check for network and schema faults.
	 */
	public boolean haveFault() {
		if (getError() != 0) return true;
		return false;
	}

	/**
	 * Check for remote SOAP Exceptions.
	 */
	public boolean haveSoapFault() {
		if (getError() == 5)
			return true;
		return false;
	}

	protected void setParameters(RemoteGlideRecordParameters parameters) {
		fParameters = parameters;
	}

	public void setAttributes(HashMap attributes) {
		fAttributes = attributes;
	}


	public void setHeaders(HashMap headers) {
		fHeaders = headers;
	}
	
	protected void setParameter(String name, String value) {
		fParameters.put(name, value);
	}

	public void initialize() {
		fParameters = new RemoteGlideRecordParameters();
		fAttributes = new HashMap();
	}

	/**
	 * Return total number of bytes sent and received
	 */
	public int getByteCount() {
		return fRequestByteCount + fResponseByteCount;
	}
	
	/**
	 * Return number of bytes received
	 */
	public int getResponseByteCount() {
		return fResponseByteCount;
	}
	

	/**
	 * Enable/disable gzip. If gzip enabled then set accept-encoding header.
	 * Response will then try to be returned gzip compressed.
	 */
	public void setAcceptGZIP(boolean b) {
		fAcceptGZIP = b;
	}

	/**
	 * Enable/disable gzip request compression. 
	 */
	public void setSendGZIP(boolean sendGZIP) {
		fSendGZIP = sendGZIP; 
	}

	/**
	 * Sets the value of the display property.
	 */
	public void setReturnDisplayValue(String b) {
		fReturnDisplayValue = b;
	}

	/**
	 * Sets the value of the workflow property.
	 */
	public void setWorkflow(boolean workflow) {
		fWorkflow = workflow;
	}
	
	/**
	 * Returns the response as a string
	 */
	public String getResponse() {
		if (fResponse == null && fResponseDocument != null) {
			fResponse = XMLUtil.toString(fResponseDocument);
		}
		return fResponse;
	}
	
	public String getResponseHeader(String headerName) {
		if (fResponseHeaders == null)
			return null;
		
		for (int i=0; i < fResponseHeaders.length; i++) {
			Header header = fResponseHeaders[i];
			if (headerName.equalsIgnoreCase(header.getName())) 
				return header.getValue();
		}
		return null;
	}
}
