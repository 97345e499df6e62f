/*
 * Supplies WSDL and schema text to the soapUI loader. load serves a URL from the loaded_Docs map
 * when present and otherwise issues an HTTP GET through the client, storing each fetched body
 * under its URL. loadXmlObject parses whatever load returns. Credentials set on the client apply
 * to every later fetch, and documents placed in the map beforehand through addDocument or
 * setLoadedDocs are served without a request.
 */
package com.glide.soapui;

import com.eviware.soapui.impl.wsdl.support.wsdl.WsdlLoader;
import com.eviware.soapui.support.xml.XmlUtils;
import com.glide.communications.HTTPClient;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * WsdlLoader that fetches documents over HTTP and caches them by URL.
 */
public class GlideWSDLLoader extends WsdlLoader {
	/**
	 * Stays null until the first addDocument or setLoadedDocs; setLoadedDocs stores the caller's
	 * map reference itself, so later fetches write into that map.
	 */
	private Map<String, String> loaded_Docs = null;
	private HTTPClient client = new HTTPClient();

	public GlideWSDLLoader(String url) {
		super(url);
	}

	public GlideWSDLLoader(String url, String userName, String password) {
		super(url);
		client.setBasicAuth(userName, password);
	}

	@Override
	public XmlObject loadXmlObject(String url, XmlOptions options)
			throws Exception {
		if (options == null) {
			options = new XmlOptions();
		}
		return XmlUtils.createXmlObject(load(url), options);
	}

	@Override
	public void close() {
	}

	@Override
	public InputStream load(String url) throws IOException, HttpException,
			TransformerConfigurationException, TransformerException {
		return getStream(url, loaded_Docs);
	}

	public void setBasicAuth(String userName, String password) {
		// make it null safe
		if (client == null) {
			client = new HTTPClient();
		}
		client.setBasicAuth(userName, password);
	}

	public void addDocument(String url, String xml) {
		if (loaded_Docs == null) {
			loaded_Docs = new HashMap<String, String>();
		}
		loaded_Docs.put(url, xml);
	}

	private InputStream getStream(String url, Map<String, String> loadedDocs)
			throws IOException, HttpException,
			TransformerConfigurationException, TransformerException,
			TransformerFactoryConfigurationError {
		if (StringUtil.nil(url)) {
			Log.error("Cannot retrieve XML from an empty url.");
			return null;
		}

		// A cache hit builds a new stream from the stored string, so the same document can be read
		// any number of times.
		if ((loadedDocs != null) && (loadedDocs.containsKey(url))) {
			return getISfromString(loadedDocs.get(url));
		}
		GetMethod get = new GetMethod(url);
		int status = client.executeMethod(get);
		// Only an exact 200 is accepted; redirects and other 2xx codes raise HttpException and
		// nothing is cached.
		if (status != 200) {
			throw new HttpException("Unable to retrieve XML, HTTP status code: "
					+ status);
		}
		// The body is decoded to a String here and re-encoded as UTF-8 below, so any XML encoding
		// declaration no longer matches the bytes being parsed.
		String response = get.getResponseBodyAsString();

		InputStream is = getISfromString(response);
		// Stored only after a successful fetch, so later loads of the same URL skip the network.
		addDocument(url, response);
		if (is == null) {
			throw new IOException("Failed to load using URL:" + url);
		}
		return is;
	}

	private InputStream getISfromString(String doc) {
		// Encodes as UTF-8; the parser sees those bytes.
		return new ByteArrayInputStream(doc.getBytes(Charset.forName("UTF-8")));
	}

	public Map<String, String> getLoadedDocs() {
		return loaded_Docs;
	}

	public void setLoadedDocs(Map<String, String> loadedDocs) {
		loaded_Docs = loadedDocs;
	}

	public void setUrl(String newUrl) {
		super.setNewBaseURI(newUrl);
	}

	/**
	 * 
	 * @param schemaLocation
	 *            The SchemaLocation of the imported document
	 * @return the xml as string.
	 */
	public String getImportedDocument(String schemaLocation) {
		if (loaded_Docs != null) {
			return loaded_Docs.get(schemaLocation);
		}
		return null;
	}

	/**
	 * 
	 * @return an array of schema locations imported when the WSDL was loaded.
	 */
	public String[] listSchemaLocations() {
		// Returns null rather than an empty array before anything is loaded. The keys include the
		// main WSDL URL and any added documents, not just imported schemas.
		if (loaded_Docs == null) {
			return null;
		}
		return loaded_Docs.keySet().toArray(new String[0]);
	}
}
