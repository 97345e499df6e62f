package com.draritra.hedwig.communications.sessions;

import com.draritra.hedwig.communications.connections.ClientConnection;

import javax.crypto.SecretKey;

public class ClientSessions extends ASessions {

	public ClientSessions() {
		super(new Session());
	}
	
	/**
	 * Creates and adds a new session
	 * 
	 * @param conn the client connection
	 * @param session the session number
	 * @param key the session's security key
	 */
	public Session addNewSession(ClientConnection conn, int session, SecretKey key) {
		Session result = newSession(session, key);
		add(conn, result);
		return result;
	}
	
	/**
	 * Adds a new session
	 * 
	 * @param conn the client connection
	 * @param session the session to add
	 */
	public void add(ClientConnection conn, Session session) {
		if (session.getSession() == 0) return;
		fSessions.put(key(conn), session);
	}

	/**
	 * Retrieves the specified session
	 * 
	 * @param conn the client connection
	 * @param session the session number
	 * @return the session or null if not defined
	 */
	public Session get(ClientConnection conn, int session) {
		if (session == 0) return fInsecureSession;
		return (Session)fSessions.get(key(conn));
	}
	
	/**
	 * Removes a session
	 * 
	 * @param conn the client connection
	 * @param session the session to remove
	 */
	public void remove(ClientConnection conn, int session) {
		if (session == 0) return;
		fSessions.remove(key(conn));
	}
	
	/* (non-Javadoc)
	 * @see com.draritra.hedwig.communications.sessions.ASessions#newSession(int, javax.crypto.SecretKey)
	 */
	protected Session newSession(int session, SecretKey key) {
		return new Session(session, key);
	}
	
	/**
	 * Creates a map key for a client connection
	 * 
	 * @param conn the client connection
	 * @return the map key for the client connection
	 */
	protected String key(ClientConnection conn) {
		StringBuffer sb = new StringBuffer();
		sb.append(conn.getIP().toString());
		sb.append(':');
		sb.append(conn.getPort());
		return sb.toString();
	}
	
}
