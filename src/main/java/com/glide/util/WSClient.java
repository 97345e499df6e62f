package com.glide.util;

import com.glide.communications.HTTPClient;
import com.glide.script.api.GlideScriptable;
import com.glide.soapui.GlideWSDLInterface;
import com.glide.soapui.GlideWSDLInterfaceBuilder;
import com.glide.soapui.GlideWSDLLoader;
import com.glide.soapui.SOAPFunction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Script-facing SOAP client: load or parse a WSDL, choose a method, set parameters and invoke it
 * over the inherited HTTP support.
 */
@GlideScriptable(name = "GlideWSClient")
public class WSClient extends HTTPClient implements ICharsetConstants {

	/**
	 * Keyed by WSDL URL + "_" + method name; holds the template envelope for each method, per
	 * instance.
	 */
	HashMap fSoapDocCache = new HashMap(); // map from (wsdl+method name) -> Soap
											// xml

	String fParentElementName;
	String fMethodName;
	String fMessageName;
	HashMap fParameters = new HashMap();
	private String fUserName;
	private String fPassword;
	private String fWSDLURL;
	private String fPortLocation;
	private boolean fTrace;
	private boolean fIsNameSpaceAware;

	private GlideWSDLInterface iFace;
	/**
	 * WSDL_STR_URL is a compile-time constant, so using it before its declaration still sees its
	 * value.
	 */
	private GlideWSDLLoader loader = new GlideWSDLLoader(WSDL_STR_URL);

	private static final String WSDL_STR_URL = "db://wsdl";
	private boolean isValid;

	private String error_message;

	@GlideScriptable
	public WSClient() {
	}

	@GlideScriptable
	public WSClient(String wsdlurl) {
		this();
		setWSDLUrl(wsdlurl);
	}

	@GlideScriptable
	public WSClient(String wsdlurl, String userName, String password) {
		this();
		setWSDLUrl(wsdlurl);
		setBasicAuth(userName, password);
	}

	@GlideScriptable
	public void setWSDLUrl(String url) {
		fWSDLURL = url;
		loader.setUrl(url);
		iFace = null;
		isValid = false;
	}

	@GlideScriptable
	public void parse() {
		try {
			this.iFace = GlideWSDLInterfaceBuilder.importWsdl(this.loader);
			// isValid becomes true only on success; a failure leaves it unchanged and keeps the
			// message for getErrorMessage.
			isValid = true;
		} catch (Exception e) {
			error_message = e.toString() + ":" + e.getMessage();
			Log.warn(error_message);
		}
	}

	@GlideScriptable
	public void loadWSDLDocument(String url, String xml) {
		if (StringUtil.nil(url)) {
			url = WSDL_STR_URL;
		}
		setWSDLUrl(url);
		loader.addDocument(url, xml);
	}

	@GlideScriptable
	public void loadImportDocument(String url, String xml) throws Exception {
		if (loader == null)
			loader = new GlideWSDLLoader(WSDL_STR_URL);
		loader.addDocument(url, xml);
	}

	/**
	 * for the current setup, invoke the function, looking for
	 * '//<methodName>Response' and if found, return that node as a string.
	 */
	public String invoke() throws TransformerException, IOException, WSException {
		String response = null;
		Node node = invokeNode();
		if (node != null) {
			response = XMLUtil.toString((Element) node, true);
		}
		return response;
	}

	/**
	 * invoke the request and look for the node matching the XPath expression
	 * //<methodName>Response. If found return that, otherwise return the
	 * document element of the response.
	 */
	public Node invokeNode() throws TransformerException, IOException, WSException {
		String response = invoke(null);
		if (response == null) {
			return null;
		}

		Document returnDoc = XMLUtil.parse(response);
		// Falls back to the document element when no <method>Response node is found.
		Node node = XMLUtil.selectSingleNode(returnDoc, "//" + getMethodName() + "Response");
		if (node == null) {
			// return the element
			node = returnDoc.getDocumentElement();
		}
		return node;
	}

	/**
	 * execute the current request and return the value from the xpath
	 * 
	 * @param xpath
	 */
	@GlideScriptable
	public String invoke(String xpath) throws TransformerException, IOException, WSException {
		String ret = null;
		// Credentials are applied for any host and realm, before the validity check.
		if (fUserName != null)
			getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(fUserName, fPassword));

		StopWatch sw = new StopWatch();

		// nothing to send unless the WSDL was parsed
		if (!isValid())
			return null;

		// generate the soap request
		String soapRequest = getSoapRequest(fMethodName);
		// The WSDL endpoint is used only when none was set, and it is stored, so later calls reuse
		// it.
		if (fPortLocation == null) {
			fPortLocation = getGlideWsdlInterface().getDefaultEndpoint();
		}

		PostMethod post = new PostMethod(fPortLocation);
		post.setRequestHeader("Content-Type", "text/xml");
		// Asks the server to close the connection after the response instead of keeping it alive.
		post.setRequestHeader("Connection", "Close");

		String action = getSoapAction(fMethodName);
		post.setRequestHeader("SoapAction", action);
		setRequestContent(post, soapRequest);

		if (fTrace)
			Log.info("posting: " + sw);

		executeMethod(post);

		// The body is read before releaseConnection so it is still available.
		ret = post.getResponseBodyAsString();
		post.releaseConnection();

		if (fTrace)
			Log.info("response: " + sw);
		// An empty body is reported as an error rather than returned.
		if (ret == null || ret.length() == 0) {
			throw new WSException("Call to " + fMethodName + " on " + fPortLocation + " failed, no content retrieved.");
		}

		// without an xpath the whole response is returned
		if (xpath == null)
			return ret;

		// parse return into xml
		Document returnDoc = XMLUtil.parse(ret, fIsNameSpaceAware);
		Node node = XMLUtil.selectSingleNode(returnDoc, xpath);
		if (node == null)
			return null;
		// Returns the text of the matched node's first child; a matched node without children
		// falls through to the raw response.
		node = node.getFirstChild();
		if (node != null)
			return node.getNodeValue();

		if (fTrace)
			Log.info("finished: " + sw);
		return ret;
	}

	private void setRequestContent(EntityEnclosingMethod m, String content) {
		byte[] bytesOut = null;
		try {
			if (content == null)
				content = "";
			// Content-Length counts UTF-8 bytes, not characters; e.g. "é" is 2 bytes. On an
			// encoding failure no header or body is set.
			bytesOut = content.getBytes("UTF-8");
		} catch (Exception e) {
			Log.error(e);
			return;
		}

		m.setRequestHeader("Content-Length", String.valueOf(bytesOut.length));
		m.setRequestEntity(new ByteArrayRequestEntity(bytesOut));
	}

	/**
	 * return the soap request we send with the current parameters set up. We
	 * expect that the parent element name = the method name
	 * 
	 * @throws TransformerException
	 */
	public String getSoapRequest(String methodName) throws TransformerException {
		Document soapDoc = getSoapDoc(methodName);

		// adjust the variables for the node
		String parentName = fMessageName == null ? methodName : fMessageName;

		if (!StringUtil.nil(fParentElementName))
			parentName = fParentElementName;

		// override the body
		Iterator it = fParameters.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			String value = (String) fParameters.get(name);
			// set the value of the node to the value
			this.modifyNode(soapDoc, "//" + parentName + "/" + name, value);
		}

		// remove any nodes that we didn't set parameters for
		NodeIterator ni = XPathUtil.selectNodeIterator(soapDoc, "//" + parentName + "/*");
		for (Node n = ni.nextNode(); n != null; n = ni.nextNode()) {
			String name = n.getNodeName();
			if (!fParameters.containsKey(name)) {
				n.getParentNode().removeChild(n);
			}
		}

		// remove all the comments
		ni = XPathUtil.selectNodeIterator(soapDoc, "//" + parentName + "/comment()");
		for (Node n = ni.nextNode(); n != null; n = ni.nextNode()) {
			n.getParentNode().removeChild(n);
		}

		return XMLUtil.toString(soapDoc);
	}

	private Document getSoapDoc(String methodName) {
		String soapRequest = createSoapRequest(methodName);
		return XMLUtil.parse(soapRequest);
	}

	@GlideScriptable
	public String[] listSchemaLocations() {
		return loader.listSchemaLocations();
	}

	@GlideScriptable
	public String getImportedDocument(String schemaLocation) {
		return loader.getImportedDocument(schemaLocation);
	}

	@GlideScriptable
	public String[] listMethods() {
		Set<String> functions = getGlideWsdlInterface().getAllFunctions();
		return functions.toArray(new String[0]);
	}

	public String[] listMethodPorts(String methodName) {
		return getGlideWsdlInterface().getEndpoints().keySet().toArray(new String[0]);
	}

	@GlideScriptable
	public String getSoapAction(String methodName) {
		return getGlideWsdlInterface().getSoapAction(methodName);
	}

	@GlideScriptable
	public String getSoapEndpoint() {
		return getGlideWsdlInterface().getDefaultEndpoint();
	}

	@GlideScriptable
	public String getSoapEndpoint(String methodName) {
		return getGlideWsdlInterface().getEndpoint(new SOAPFunction(methodName));
	}

	@GlideScriptable
	public String createSoapRequest(String methodName) {
		GlideWSDLInterface glideWSDLInterface = getGlideWsdlInterface();
		if (glideWSDLInterface == null) {
			Log.warn("WSClient didn't parse the WSDL or had exception parsing WSDL");
			error_message = "WSClient didnt properly parse the WSDL or had exception parsing WSDL";
			return null;
		}

		// Holding the cache lock makes concurrent callers build each template once; a failed build
		// is not cached.
		synchronized (fSoapDocCache) {
			String key = fWSDLURL + "_" + methodName;
			String answer = (String) fSoapDocCache.get(key);
			if (answer != null)
				return answer;

			try {
				answer = glideWSDLInterface.createSoapMessage(methodName);
			} catch (Exception e) {
				error_message = e.getMessage();
				Log.warn(e.getMessage());
				return null;
			}
			fSoapDocCache.put(key, answer);
			return answer;
		}
	}

	@GlideScriptable
	public String getWSDL() throws HttpException, IOException {
		if (fWSDLURL != null) {
			return loader.getImportedDocument(fWSDLURL);
		} else {
			return loader.getImportedDocument(WSDL_STR_URL);
		}
	}

	/**
	 * Modify the XML contained in the soapDoc. Set the node containing the xpath
	 * to the value contained in the xpath
	 * 
	 * @param soapDoc
	 * @param xpath
	 */
	private void modifyNode(Document soapDoc, String xpath, String value) {
		Node node = XMLUtil.selectSingleNode(soapDoc.getDocumentElement(), xpath);
		if (node != null) {
			// Sets the first child's value, so the target element is expected to already hold a
			// text node.
			node.getFirstChild().setNodeValue(value);
		}
	}

	public String getMethodName() {
		return fMethodName;
	}

	@GlideScriptable
	public void setMethodName(String methodName) {
		fMethodName = methodName;
	}

	public String getMessageName() {
		return fMessageName;
	}

	/**
	 * The message name and the method name may not correspond They can try
	 * calling using the method name, and the infrastructure will find and
	 * overlay the message name.
	 * 
	 * @param messageName
	 */
	public void setMessageName(String messageName) {
		this.fMessageName = messageName;
	}

	@GlideScriptable
	public void setParameter(String name, String value) {
		fParameters.put(name, value);
	}

	public void removeParameter(String name) {
		fParameters.remove(name);
	}

	/**
	 * set if using nameSpace aware
	 */
	public void setNameSpaceAware(boolean isNameSpaceAware) {
		this.fIsNameSpaceAware = isNameSpaceAware;
	}

	@Override
	@GlideScriptable
	public void setBasicAuth(String user, String pass) {
		this.fUserName = user;
		this.fPassword = pass;
		loader.setBasicAuth(user, pass);
	}

	public String getPortLocation() {
		return fPortLocation;
	}

	public void setPortLocation(String portLocation) {
		this.fPortLocation = portLocation;
	}

	/**
	 * add all map values to the parameters.
	 */
	public void setParameters(Map map) {
		// putAll keeps existing parameters that the map does not name.
		fParameters.putAll(map);
	}

	@GlideScriptable
	public boolean isValid() {
		return isValid;
	}

	@GlideScriptable
	public void setParentElementName(String parentElementName) {
		fParentElementName = parentElementName;
	}

	@Override
	@GlideScriptable
	public String getErrorMessage() {
		return error_message;
	}

	public GlideWSDLInterface getGlideWsdlInterface() {
		// Parsed lazily on first use; when parsing fails iFace stays null and each later call
		// tries again.
		if (iFace == null)
			parse();
		return iFace;
	}

}
