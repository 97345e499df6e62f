/*
 * Adds a WS-Security username token carrying the stored name and password to a SOAP document. The
 * token goes either into a supplied security header or into one that WSS4J creates for the
 * document.
 */
package com.glide.communications.soap;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecUsernameToken;
import org.w3c.dom.Document;

/**
 * Add a username token element to a SOAP Envelope.
 */
public class SOAPUsernameToken {
	private String fUsername;
	private String fPassword;
	
	public SOAPUsernameToken(String userName, String password) {
		fUsername = userName;
		fPassword = password;
	}

	public Document addToRequestHeader(Document doc) throws WSSecurityException {
		return addToRequestHeader(doc, null);
	}

	public Document addToRequestHeader(Document doc, WSSecHeader secHeader) throws WSSecurityException {
		WSSecUsernameToken usernameToken = null;
		// With no header given, the token creates its own for the document, and that header is
		// then inserted just like a supplied one.
		if (secHeader == null) {
			usernameToken = new WSSecUsernameToken(doc);
			secHeader = usernameToken.getSecurityHeader();
		} else {
		    usernameToken = new WSSecUsernameToken(secHeader); 
		}
		usernameToken.setUserInfo(fUsername, fPassword);
		// The password type is the profile's plain-text form, so the password itself travels in
		// the header.
		usernameToken.setPasswordType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
		
		secHeader.insertSecurityHeader();

		return usernameToken.build();
	}	
}
