package com.glide.communications.soap;

import com.glide.script.api.GlideScriptable;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.glide.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SOAPDocument is a wrapper to an XML document (as DOM), providing a common interface
 * that both Glide code and scripts can access
 */
@GlideScriptable(name = "GlideSOAPDocument")
public class SOAPDocument extends XMLDocument implements ISOAPConstants {

    /**
     * Private key used for signing
	 * This can be set to null to prevent signing
     */
    private String fSignerKey;

    /**
     * PEM encoded x509 certificate used for signing
     */
    private String fSignerCert;

	@GlideScriptable
    public SOAPDocument() {
        super(SOAP_ENVELOPE_TAG);
    }

    /**
     * Initializes the document with a default envelop
     */
    public void initDefaults() {
		setDocument(SOAP_DEFAULT_ENVELOPE);
    }

    @GlideScriptable
    public Element getBody() {
		return XMLUtil.getElementByTagName(getDocument(), SOAP_BODY_TAG);
	}

    /**
     * Sets the signing key to be used by this document
     */
	@GlideScriptable
	public void setSignerKey(String keyData) {
		fSignerKey = keyData;
	}

    /**
     * Sets the x509 certificate (PEM encoded) to be used by this document
     */
	@GlideScriptable
	public void setSignerCertificate(String certData) {
		fSignerCert = certData;
	}

    /**
     * Returns a signed document using the signer set for this document
     */
	@GlideScriptable
	public Document getSignedDocument() {
	
		SOAPSigner ss = new SOAPSigner(fSignerKey, fSignerCert);
		try {
			return XMLUtil.parse(ss.sign(getDocument()));
		} catch (Exception ex) {
			//failed to sign the document or parse the result as XML
			Log.error("Signing SOAP message failed: " + ex.getMessage());
		}
		return null;
	
	}

    /**
     * Returns true if a signing key or a signing certificate has been set for this document
     */
	@GlideScriptable
	public boolean wantSigned() {
		return !StringUtil.nil(fSignerKey) || !StringUtil.nil(fSignerCert);
	}

    /**
     * Returns a string with the XML of this SOAP document
     */
    @Override
    @GlideScriptable
    public String toString() {
		if(!wantSigned())
			return super.toString();
	
		return XMLUtil.toString(getSignedDocument());
    }

}
