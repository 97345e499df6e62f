/*
 * Server side of the connection, bound to a channel already accepted by AHedwigServer, whose
 * selector, session table and message handler it uses. Sessions are tied to the client's IP
 * address and port. Secure replies use the session registered for that address, and incoming
 * frames that name another session number are rejected.
 */
package com.draritra.hedwig.communications.connections;

import com.glide.util.Log;
import com.draritra.hedwig.AHedwigServer;
import com.draritra.hedwig.communications.sessions.ServerSessions;
import com.draritra.hedwig.communications.sessions.Session;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.messages.ASecureMessage;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Provides the server-side connection that handles decoding and framing of received 
 * messages and the session identification.  Instances of this class are created and
 * managed by <code>AHedwigServer</code>.
 * 
 *
 */
public class ServerConnection extends AConnection {

	private AHedwigServer fServer;
	
	public ServerConnection( AHedwigServer server, SocketChannel channel ) {
		super();
		fServer 	= server;
		fChannel 	= channel;
		// remoteStr reads fChannel, so the channel must be set before this line.
		Log.info("Accepted connection from " + remoteStr() );
	}
	
	protected Session getSession( int sessionNum ) {
		return getServer().getSessions().get( sessionNum );
	}

	protected Selector getSelector() {
		return getServer().getSelector();
	}

	protected void onMessageReceived( AMessage msg ) {
		getServer().onMessageReceived( this, msg );
	}
	
	protected int getSessionNumber( AMessage msg ) throws IOException {
		if( !(msg instanceof ASecureMessage) ) {
			return 0;
		} else {
			Session session = getSessions().get( getClientIP(), getClientPort() );
			if( session == null ) {
				// A secure reply cannot go out before a session exists for this client's address
				// and port.
				throw new IOException( "No session for " + remoteStr() );
			}
			return session.getSession();
		}
	}
	
	protected boolean validateSession( Session session ) {
		// Session 0 carries non-secure messages and is accepted from any client.
		if( session.getSession() == 0 ) {
			return true;
		}
		ServerSessions sessions = getSessions();
		Session verify = sessions.get( this.getClientIP(), getClientPort() );
		
		if( verify == null ) {
			return false;
		} else {
			// A frame naming any session other than this address's own is answered with an
			// InvalidSessionReqMessage instead of being decoded.
			return verify.getSession() == session.getSession();
		}
	}

	public ServerSessions getSessions() {
		return fServer.getSessions();
	}
	
	public AHedwigServer getServer() {
		return fServer;
	}
}
