package com.glide.communications.soap;

import com.glide.communications.HTTPRequest;
import com.glide.communications.HTTPResponse;
import com.glide.communications.SOAPStreamReader;
import com.glide.communications.StreamReader;
import com.glide.script.api.GlideScriptable;
import com.glide.sys.TransactionCancelledException;
import com.glide.util.StringUtil;

import java.net.URL;

/**
 * SOAPRequest is a wrapper to HTTPRequest, providing a common interface
 * that both Glide code and scripts can access.
 * 
 * Note that this wrapper always uses "text/xml" as the content type
 * header.
 *   
 */
@GlideScriptable(name = "GlideSOAPRequest")
public class SOAPRequest extends HTTPRequest implements ISOAPConstants {

	// Instance variables

    private SOAPDocument fDocument = new SOAPDocument();

	// Constructors
	
	public SOAPRequest(URL soapURL) {
    	this(soapURL.toExternalForm());
	}

    @GlideScriptable
    public SOAPRequest(String soapURL) {
        super(soapURL);
        fDocument.initDefaults();
        setContentType("text/xml;charset=UTF-8");
    }

	/**
	 * Returns the representation of this SOAP request object
	 * as a SOAPDocument.
	 *
	 * @return SOAPDocument An XML document representing this
     * SOAP request
	 */
	 @GlideScriptable
	 public SOAPDocument getDocument() 
	 {
		return fDocument;
	 }

    @GlideScriptable
    public SOAPResponse send() {
    	HTTPResponse response = post(fDocument.toString());
    	if (response == null)
    		return null;
    	if (response.haveError()) {
        	setError(response.getErrorCode(), response.getErrorMessage());
        	setErrorBody(response.getBody());
        	return null;
    	}
		
		return new SOAPResponse(response);
    }

	/**
	 * streams request.
	 * 
	 * @return SOAPStreamReader
	 */
	public SOAPStreamReader invoke() {
		try {
			StreamReader response;

			response = invoke(fDocument.toString());
			if (response == null) {
				return null;
			}

			return new SOAPStreamReader(response);
		} catch (Exception e) {
			if (e instanceof TransactionCancelledException) {
				throw (RuntimeException) e;
			}
		}
		return null;
	}

    @GlideScriptable
	public void setSignatureKeys(String privateKey, String certificateKey) {
		fDocument.setSignerCertificate(certificateKey);
		fDocument.setSignerKey(privateKey);
    }

    /**
     * Adds the SOAPAction header to this request
     */
    @GlideScriptable
    public void setAction(String action) {
    	addHeader(SOAPACTION, wrapQuotes(action));
    }
    
    /**
     * Sets this request's document using the supplied XML
     * string
     */
    @GlideScriptable
    public void setDocument(String xmlString) {
    	fDocument = new SOAPDocument();
    	fDocument.setDocument(xmlString);
    }

    /**
     * Returns a String representation of this request
     */
    @Override
    @GlideScriptable
    public String toString() {
    	return fDocument.toString();
    }
    
    /**
     * Wraps header value in quotation marks.  Quotation marks are important in SOAPAction headers.
     */
    private String wrapQuotes(String str) {
    	if (StringUtil.notNil(str))
    		str = "\"" + str.trim().replaceFirst("^\"", "").replaceFirst("\"$", "") + "\"";
    	return str;
    }
    
}
