/*
 * Completes the server side of a session key exchange by deriving a shared key from the client's
 * public key, storing a new session for the client's IP and port, and replying with the server's
 * public key and session number.
 */
package com.draritra.hedwig.handlers;

import com.draritra.hedwig.communications.KeyAgreer;
import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.communications.sessions.ServerSessions;
import com.draritra.hedwig.communications.sessions.Session;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.messages.InitiateSessionAckMessage;
import com.draritra.hedwig.messages.InitiateSessionReqMessage;

import java.io.IOException;

import javax.crypto.SecretKey;

public class InitiateSessionReqMessageHandler implements IMessageHandler {

	public void handle(ServerConnection conn, AMessage msg) throws IOException, UnexpectedMessageTypeException {
		
    	InitiateSessionReqMessage isrm = (InitiateSessionReqMessage)msg;
    	byte[] remotePubKeyBytes = isrm.getPublicKeyBytes();    	
    	KeyAgreer ka = new KeyAgreer();
    	// The calls run in the order phase1, phase2, getkey, and the public bytes from phase1 are
    	// what the reply sends to the client.
    	byte[] ourPubKeyBytes = ka.phase1();
    	ka.phase2(remotePubKeyBytes);
    	SecretKey key = ka.getkey();
    	
    	ServerSessions sessions = conn.getSessions();
    	// The number is assigned from the ServerSessions counter, which starts at 1, so the first
    	// session gets 1 and the next 2.
    	Session session = sessions.addNewSession(conn.getClientIP(), conn.getClientPort(), key);
    	InitiateSessionAckMessage isam = new InitiateSessionAckMessage(ourPubKeyBytes, session.getSession());
    	
    	conn.send(isam);
    	
	}

	public Class[] handles() {
		return new Class[]{InitiateSessionReqMessage.class};
	}
}
