package com.glide.communications.soap;

import com.glide.util.GlideProperties;
import com.glide.util.StringUtil;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * AlgorithmSuite is a helper class that keeps all the cryptographic algorithms ids
 * required to perform 
 * 
 * 1: Computation of digest to fill the message digest field in the WS-Security digital signature
 * 
 * 2:  Computation of hash value, SignedInfo block and  final cryptographic operation to digitially sign
 * the final SoapEnvelop with the Gliden private key
 * 
 * 3: xml canonicalization in order to serialize the XML document into a stream of bytes
 *
 */

public class AlgorithmSuite {

	// Constants

	// Algorithm identifiers
	public static final String MSG_DIGEST_ALG_SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";

	public static final String SIG_ALG_RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

	public static final String CANON_ALG_XML_11 = "http://www.w3.org/2001/10/xml-exc-c14n#";

	// Algoirthms human readble labels
	public static final String MSG_DIGEST_ALG_SHA1_LABEL = "SHA-1";

	public static final String SIG_ALG_RSA_SHA1_LABEL = "RSA-SHA-1";

	public static final String CANON_ALG_XML_11_LABEL = "EXCLUSIVE CANONICAL XML 1.0";

	// Properties
	public static final String MSG_DIGEST_ALG_PROP = "glide.soap.msg_digest.algorithm";
	public static final String SIG_ALG_PROP = "glide.soap.signature.algorithm";
	public static final String CANON_ALG_PROP = "glide.soap.canonical.algorithm";

	// ---------------------------------------------------------------------------

	// Instance variables

	private String fMsgDigestAlg;
	private String fSignatureAlg;
	private String fCanonicalizationAlg;

	private static final ImmutableMap<String, String> fMsgDigestMap = new ImmutableMap.Builder<String, String>()
			.put("SHA-1", MSG_DIGEST_ALG_SHA1).put("SHA-256", "http://www.w3.org/2001/04/xmlenc#sha256")
			.put("SHA-512", "http://www.w3.org/2001/04/xmlenc#sha512").build();

	private static final ImmutableMap<String, String> fSignatureMap = new ImmutableMap.Builder<String, String>()
			.put("SHA-1",SIG_ALG_RSA_SHA1)
			.put("RSA-SHA-256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")
			.put("RSA-SHA-512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512").build();

	private static final ImmutableMap<String, String> fCanonicalizationMap = new ImmutableMap.Builder<String, String>()
			.put("CANONICAL XML 1.0", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315")
			.put("CANONICAL XML 1.0 WITH COMMENTS", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")
			.put(CANON_ALG_XML_11_LABEL, CANON_ALG_XML_11)
			.put("EXCLUSIVE CANONICAL XML 1.0 WITH COMMENTS", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments")
			.build();

	public AlgorithmSuite() {
		setMsgDigestAlg(GlideProperties.get(MSG_DIGEST_ALG_PROP));
		setSignatureAlg(GlideProperties.get(SIG_ALG_PROP));
		setCanonicalizationAlg(GlideProperties.get(CANON_ALG_PROP, CANON_ALG_XML_11_LABEL));
	}

	public String getMsgDigestAlg() {
		return fMsgDigestAlg;
	}

	private void setMsgDigestAlg(String msgDigestAlg) {
		if (StringUtil.notNil(msgDigestAlg)) {
			fMsgDigestAlg = getValue(fMsgDigestMap, msgDigestAlg.toUpperCase(), MSG_DIGEST_ALG_SHA1);
		}
	}

	public String getSignatureAlg() {
		return fSignatureAlg;
	}

	private void setSignatureAlg(String signatureAlg) {
		if (StringUtil.notNil(signatureAlg)) {
			fSignatureAlg = getValue(fSignatureMap, signatureAlg.toUpperCase(), SIG_ALG_RSA_SHA1);
		}
	}

	public String getCanonicalizationAlg() {
		return fCanonicalizationAlg;
	}

	private void setCanonicalizationAlg(String canonicalizationAlg) {
		fCanonicalizationAlg = getValue(fCanonicalizationMap, canonicalizationAlg.toUpperCase(), CANON_ALG_XML_11);
	}

	private String getValue(Map<String, String> map, String key, String defaultValue) {
		if (map.containsKey(key)) {
			return map.get(key);
		} else {
			return defaultValue;
		}
	}

}
