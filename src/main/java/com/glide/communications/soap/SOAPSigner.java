/*
 * Signs an outbound SOAP envelope with WS-Security. sign converts the document into an Axis-built
 * DOM, signDocument adds a security header and an XML signature, and the result is rebuilt as a
 * SOAPMessage and serialized to a string. The security header is cached together with the document
 * it was made for, so addUsernameToken and signDocument called on the same Document object share
 * one header. Creating that header is also when the timestamp is added and the list of parts to
 * sign is reset. So setMessageTimeToLive and setTimeStamp take effect only if they are called
 * before the first header is made for a document.
 */
package com.glide.communications.soap;

import com.glide.script.api.GlideScriptable;
import com.glide.util.StringUtil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.message.WSSecTimestamp;
import org.w3c.dom.Document;

/**
 * Sign an outbound SOAP request.
 */
@GlideScriptable(name="GlideSOAPSigner")
public class SOAPSigner implements ISOAPConstants {
	/**
	 * Default timestamp lifetime, 5 * 60 = 300, is given to WSSecTimestamp, which counts seconds.
	 */
	private static int DEFAULT_MESSAGE_TTL = 5 * 60;
	private int fTimeToLive;
	private String fPrivateKey;
	private String fCertificate;
	private WSSecHeader fSecHeader;
	private Document fSecHeaderDoc;
	private X509Certificate fCert;
	private PrivateKey fKey;
	private SOAPCryptoProxy fCrypto;
	private List<WSEncryptionPart> fPartsToSign;
	/**
	 * Defaults to true: a timestamp is added and signed unless setTimeStamp(false) runs before the
	 * header is created.
	 */
	private boolean fAddTimeStamp = true;

	/**
	 * The crypto proxy is built from the two strings, and the key and certificate object fields
	 * stay null.
	 */
	@GlideScriptable
	public SOAPSigner(String key, String cert) {
		this.fTimeToLive = DEFAULT_MESSAGE_TTL;
		this.fPartsToSign = new ArrayList<WSEncryptionPart>();
		this.fPrivateKey = key;
		this.fCertificate = cert;
		this.fCrypto = new SOAPCryptoProxy(this.fPrivateKey, this.fCertificate);
	}

	public SOAPSigner(final PrivateKey key, final X509Certificate cert) {
		this.fTimeToLive = DEFAULT_MESSAGE_TTL;
		this.fPartsToSign = new ArrayList<WSEncryptionPart>();
		this.fKey = key;
		this.fCert = cert;
		this.fCrypto = new SOAPCryptoProxy(this.fKey, this.fCert);
	}

	public SOAPSigner(final SOAPCryptoProxy crypto) {
		this.fTimeToLive = DEFAULT_MESSAGE_TTL;
		this.fPartsToSign = new ArrayList<WSEncryptionPart>();
		this.fCrypto = crypto;
	}

	public void setMessageTimeToLive(final int ttl) {
		this.fTimeToLive = ttl;
	}

	@GlideScriptable
	public String sign(final Document d) throws Exception {
		final Document doc = SOAPUtil.convertToAxisDocument(d);
		final Document signedDoc = this.signDocument(doc);
		final SOAPMessage sm = this.toSOAPMessage(signedDoc);
		return SOAPUtil.toString(sm);
	}

	public Document signDocument(final Document doc) throws Exception {
		// The header is reused only for the very same Document object (a reference check), so a
		// username token added earlier lands in the header that gets signed.
		if (this.fSecHeader == null || this.fSecHeaderDoc != doc) {
			this.fSecHeader = this.createHeader(doc);
		}
		final WSSecSignature signature = this.getSignature();
		return signature.build(this.fCrypto);
	}

	public Document addUsernameToken(final Document doc, final String userName, final String password) {
		try {
			if (this.fSecHeader == null || this.fSecHeaderDoc != doc) {
				this.fSecHeader = this.createHeader(doc);
			}
			final SOAPUsernameToken token = new SOAPUsernameToken(userName, password);
			return token.addToRequestHeader(doc, this.fSecHeader);
		}
		catch (WSSecurityException e) {
			// Rethrown unchecked, carrying only the message text.
			throw new RuntimeException(e.getMessage());
		}
	}

	private void addTimeStamp(final Document d, final int time, final WSSecHeader header) {
		if (!this.fAddTimeStamp) {
			return;
		}
		// The part is named in the wsu utility namespace, so getSignature signs the timestamp as
		// well.
		final WSSecTimestamp timestamp = new WSSecTimestamp(header);
		timestamp.setTimeToLive(time);
		timestamp.build();
		this.fPartsToSign.add(new WSEncryptionPart("Timestamp",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Content"));
	}

	private WSSecHeader createHeader(final Document doc) throws WSSecurityException {
		final WSSecHeader secHeader = new WSSecHeader(doc);
		secHeader.insertSecurityHeader();
		this.fSecHeaderDoc = doc;
		// Clearing first keeps a previous document's timestamp part out of this signature.
		this.fPartsToSign.clear();
		this.addTimeStamp(doc, this.fTimeToLive, secHeader);
		return secHeader;
	}

	protected WSSecSignature getSignature() throws WSSecurityException {
		final WSSecSignature sec509 = new WSSecSignature(this.fSecHeader);
		final AlgorithmSuite algorithmSuite = new AlgorithmSuite();
		// Digest and signature algorithms are set only when the suite gives a non-empty value;
		// otherwise the library defaults stay.
		if (StringUtil.notNil(algorithmSuite.getMsgDigestAlg())) {
			sec509.setDigestAlgo(algorithmSuite.getMsgDigestAlg());
		}
		if (StringUtil.notNil(algorithmSuite.getSignatureAlg())) {
			sec509.setSignatureAlgorithm(algorithmSuite.getSignatureAlg());
		}
		sec509.setSigCanonicalization(algorithmSuite.getCanonicalizationAlg());
		sec509.setKeyIdentifierType(1);
		sec509.getParts().addAll(this.fPartsToSign);
		// The Body is always signed, after any timestamp part.
		sec509.getParts()
				.add(new WSEncryptionPart("Body", "http://schemas.xmlsoap.org/soap/envelope/", "Content"));
		return sec509;
	}

	public SOAPMessage toSOAPMessage(final Document doc) throws Exception {
		return this.toSOAPMessage(doc, null);
	}

	public SOAPMessage toSOAPMessage(final Document doc, final MimeHeaders hdrs) throws Exception {
		return SOAPUtil.toSOAPMessage(doc, hdrs);
	}

	public void setTimeStamp(final boolean b) {
		this.fAddTimeStamp = b;
	}
}
