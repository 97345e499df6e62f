package com.draritra.hedwig.communications.sessions;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Abstract class for managing a set of security sessions.
 */
public abstract class ASessions {

	/** The set of user sessions */
	protected Map fSessions = new HashMap();
	
	/** The insecure session */
	protected Session fInsecureSession;
	
	/**
	 * Constructs a new set of sessions
	 * 
	 * @param insecureSession the insecure session
	 */
	protected ASessions(Session insecureSession) {
		fInsecureSession = insecureSession;
	}

	/**
	 * Constructs a new session 
	 * 
	 * @param session the session number
	 * @param key the session's encryption key
	 */
	protected abstract Session newSession(int session, SecretKey key);

}
