package com.glide.communications.soap;

import com.glide.communications.HTTPResponse;
import com.glide.communications.IHTTPConstants;
import com.glide.communications.IHTTPHeader;
import com.glide.script.api.GlideScriptable;
import com.glide.util.ICharsetConstants;

import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;

/**
 * SOAPResponse is a convenience wrapper around the HTTP response.
 */
@GlideScriptable(name = "GlideSOAPResponse")
public class SOAPResponse implements IHTTPConstants, ISOAPConstants, ICharsetConstants{
 
	HTTPResponse fResponse;

	/**
	 * The SOAP response message as a string.
	 */
	String fDocumentStr;
	
	/**
	 * The SOAP response message as a SOAPDocument.
	 */
	SOAPDocument fDocument;

	/**
	 * Constructor for case where the HTTP response represents a successful
	 * response.
	 * 
	 * @param r
	 * A HTTP response representing a SOAP message
	 */
	 @GlideScriptable
	 public SOAPResponse(HTTPResponse r) {
		this(r.getBody());
		fResponse = r;
	}

	/**
	 * Constructor for case where the client wishes to create a SOAPResponse
	 * object from a well-formed String reprsenting a SOAP response.
	 * 
	 * @param response
	 *  A String representing a SOAP message.
	 */
	 @GlideScriptable
	 public SOAPResponse(String response) {

		 fDocumentStr = response;
		 fDocument = new SOAPDocument();
		 fDocument.setDocument(fDocumentStr);
	 }
	
	/**
	 * Get the underlying HTTPMethod of this response.
	 *
	 * @return The HTTPMethod associated with this response
	 */
	@GlideScriptable
	public HttpMethod getPostMethod()
	{
		if (fResponse == null)
			return null;
		return fResponse.getHttpMethod();
	}
    
    /**
	 * Get the response message as a SOAPDocument object.
	 *
	 * @return The SOAPDocument version of this response.
	 */
	@GlideScriptable		
	public SOAPDocument getDocument()
	{
		return fDocument;
	}

    public HTTPResponse getHttpResponse() {
    	return fResponse;
    }

    @Override
    @GlideScriptable
	public String toString() {
		return fDocumentStr;
	}

	public Map getHeaders() {
		if (fResponse == null)
			return null;
		return fResponse.getHeaders();
	}

	public List<IHTTPHeader> getAllHeaders() {
		if (fResponse == null)
			return null;
		return fResponse.getAllHeaders();
	}

}
