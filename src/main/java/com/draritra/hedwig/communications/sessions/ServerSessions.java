package com.draritra.hedwig.communications.sessions;

import com.draritra.commons.networks.IPAddressV4;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Class for managing a set of security sessions at the server.
 */
public class ServerSessions extends ASessions {
	
	/** The next session number to be assigned */
	protected int fNextSessionNumber = 1;

	/** A map of session by client (IP address and port) */
	protected Map fByClient = new HashMap();
	
	/**
	 * Constructs a new set of sessions
	 */
	public ServerSessions() {
		super(new Session(true));
	}

	/**
	 * Creates and adds a new session for the specified client
	 * 
	 * @param ip the client's IP address
	 * @param port the client's port
	 * @param key the session's security key
	 */
	public Session addNewSession(IPAddressV4 ip, int port, SecretKey key) {
		Session result = newSession(0, key);
		fSessions.put(key(result.getSession()), result);
		fByClient.put(clientKey(ip, port), result);
		return result;
	}

	/**
	 * Retrieves the specified session
	 * 
	 * @param session the session number
	 * @return the session or null if not defined
	 */
	public Session get(int session) {
		if (session == 0) return fInsecureSession;
		return (Session)fSessions.get(key(session));
	}
	
	/**
	 * Retrieves the specified session
	 * 
	 * @param ip the client's IP address
	 * @param port the client's port
	 * @return the session or null if not defined
	 */
	public Session get(IPAddressV4 ip, int port) {
		return (Session)fByClient.get(clientKey(ip, port));
	}
	
	/**
	 * Removes a session.  This is a no-op if the session does not exist.
	 * 
	 * @param sessionNum the number of the session to remove
	 */
	public void remove(int sessionNum) {
		Session session = get(sessionNum);
		if (sessionNum == 0) return;
		fSessions.remove(key(sessionNum));
		fByClient.values().remove(session);
	}
	
	/**
	 * Removes all sessions older than the specified lifetime.
	 * 
	 * @param lifetimeMS the session's lifetime (ms)
	 */
	public void purgeExpiredSessions(long lifetimeMS) {
		for (Iterator it = fSessions.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			Session session = (Session)fSessions.get(key);
			if (session.hasExpired(lifetimeMS)) {
				it.remove();
				fByClient.values().remove(session);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.draritra.hedwig.communications.sessions.ASessions#newSession(int, javax.crypto.SecretKey)
	 */
	protected Session newSession(int session, SecretKey key) {
		return new Session(fNextSessionNumber++, key, true);
	}
	
	/**
	 * Creates a map key for a session number
	 * 
	 * @param session the session number
	 * @return the map key for the session number
	 */
	protected String key(int session) {
		return Integer.toString(session);
	}
	
	/**
	 * Creates a map key for a client connection
	 * 
	 * @param ip the client's IP address
	 * @param port the client's port
	 * @return the map key for the client connection
	 */
	protected String clientKey(IPAddressV4 ip, int port) {
		return ip.getAddressAsString() + ":" + port;
	}
	
}
