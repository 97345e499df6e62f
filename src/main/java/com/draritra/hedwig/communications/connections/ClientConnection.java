/*
 * Client side of the connection: it opens a non-blocking connect to the server, drives its own
 * Selector through waitForIO, and turns the asynchronous I/O into blocking request and reply
 * calls. sendAndReceive queues one message and pumps the selector until the send queue drains and
 * one reply lands in fReceivedMessages. On an InvalidSessionAckMessage it runs negotiateSession
 * and sends again. Secure messages need a session; when none is found, one is set up by a
 * Diffie-Hellman exchange through KeyAgreer and stored in ClientSessions with the derived key.
 * open must run before any send, since sending uses fSelector and fChannel.
 */
package com.draritra.hedwig.communications.connections;

import com.glide.util.Log;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.hedwig.ServerInfo;
import com.draritra.hedwig.communications.KeyAgreer;
import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.sessions.ClientSessions;
import com.draritra.hedwig.communications.sessions.Session;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.messages.ASecureMessage;
import com.draritra.hedwig.messages.InitiateSessionAckMessage;
import com.draritra.hedwig.messages.InitiateSessionReqMessage;
import com.draritra.hedwig.messages.InvalidSessionAckMessage;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class connects to a server, encodes and frames messages for transit, establishes
 * encrypted sessions which uniquely identify the client to the server, and provides a 
 * receive queue for messages that are received from the server
 * 
 *
 */
public class ClientConnection extends AConnection {
	
	protected ServerInfo fServerInfo;
	protected ClientSessions fSessions;
	protected Selector fSelector;
	/**
	 * Set by onConnectable once finishConnect succeeds; AConnection.close reads it to decide
	 * whether to log.
	 */
	protected boolean fConnected;
	/**
	 * Replies passed up by onMessageReceived, collected while waitForIO pumps.
	 */
	protected LinkedList fReceivedMessages;
	
	public ClientConnection(ClientSessions sessions, ServerInfo serverInfo) {
		super();
		fServerInfo = serverInfo;
		fSessions = sessions;
		fReceivedMessages = new LinkedList();
	}
	
	public boolean open( long waitMS ) throws IOException {
		
		fConnected = false;
		
		InetSocketAddress addx = new InetSocketAddress( fServerInfo.getIP().toString(), fServerInfo.getPort() );
		
		fChannel = SocketChannel.open();
		fChannel.configureBlocking( false );
		
		fSelector = Selector.open();
		
		fChannel.register( fSelector, SelectionKey.OP_CONNECT );
		fChannel.connect( addx );
		
		try {
			// Only one select is made, so if the connect has not finished within waitMS, open
			// returns false. A ConnectException raised while finishing the connect is swallowed
			// and also gives false.
			waitForIO( waitMS );
		} catch( ConnectException e ) {}
				
		return fConnected;
	}
	
	public void close() throws IOException {
		
		fSelector.close();
		super.close();
		
	}
	
	public AMessage sendAndReceive( AMessage msg, Class[] expectedTypes ) throws IOException, UnexpectedMessageTypeException {
		
		AMessage rcvMsg = null;
		
		while( rcvMsg == null ) {
			// Cleared on every attempt so that a reply left from an earlier try is not counted.
			fReceivedMessages.clear();
			send( msg );
			
			// pump a bit
			while( fSndBuffers.size() > 0 && waitForIO( fSendTimeoutMS ) );
			
			// The pump above stops when the queue empties or when a select finds no ready key
			// within the send timeout, so a non-empty queue here means the timeout was hit.
			if( fSndBuffers.size() > 0 ) {
				throw new IOException("Send message timed out");
			}
			
			// pump until a response is received
			while( fReceivedMessages.size() == 0 && waitForIO( fRcvTimeoutMS ) );
			
			// The same rule applies to receiving: a select with no ready key ends the wait.
			// Exactly one reply must have arrived.
			if( fReceivedMessages.size() == 0 ) {
				throw new IOException("Receive message timed out");
			} else if( fReceivedMessages.size() != 1 ) {
				throw new IOException("Expected exactly one message, but got " + fReceivedMessages.size() + " messages");
			}
			rcvMsg = (AMessage) fReceivedMessages.removeFirst();
			logReceivedMessage( rcvMsg );
			if( rcvMsg instanceof InvalidSessionAckMessage ) {
				// The server did not accept the session, so a new one is negotiated, which itself
				// calls sendAndReceive; the loop then sends the original message again.
				negotiateSession();
				rcvMsg = null;
			}
		}
		
		// check that we got an expected type of message back
		if( expectedTypes != null ) {
			boolean found = false;
			for( int i = 0; !found && i < expectedTypes.length; i++ ) {
				// Exact class match, so a subclass of an expected type is rejected; a null
				// expectedTypes skips the check.
				found |= rcvMsg.getClass().equals( expectedTypes[i] );
			}
			if( ! found ) {
				throw new UnexpectedMessageTypeException( "Unexpected message type: " + rcvMsg.getObjectClassName() );
			}
		}
		return rcvMsg;
	}
	
	protected void logReceivedMessage( AMessage msg ) {		
		StringBuffer sb = new StringBuffer();
		sb.append( "Received message" );
		if( msg instanceof ASecureMessage ) {
			ASecureMessage secMsg = (ASecureMessage) msg;
			sb.append( " (" );
			sb.append( secMsg.getSession() );
			sb.append( ":" );
			sb.append( secMsg.getMsgNum() );
			sb.append( ")" );
		}
		sb.append( " from " );
		sb.append( this.remoteStr() );
		sb.append( " - " );
		sb.append( msg.toString() );
		
		Log.info( sb.toString() );
	}
	
	protected boolean waitForIO( long waitMS ) throws IOException {
		// With a timeout of 0, select blocks until some key is ready.
		fSelector.select( waitMS );
		boolean result = false;

		for( Iterator it = fSelector.selectedKeys().iterator(); it.hasNext(); ) {
			// True means at least one key was ready; the callers' pump loops stop on false, which
			// is how they time out.
			result = true;

			SelectionKey key = (SelectionKey) it.next();
			if( key.isConnectable() ) {
				onConnectable();
			}
			if( key.isReadable() ) {
				onReadable();
			}
			if( key.isWritable() ) {
				onWritable();
			}
			// Checked for each key, so an end of stream seen by onReadable closes the selector and
			// channel at once.
			if( fPendingClose ) {
				close();
			}
			
			// Removed here because the selector does not clear its selected-key set itself.
			it.remove();
		}
		
		return result;

	}
	
	protected void onMessageReceived( AMessage msg ) {
		fReceivedMessages.add( msg );
	}
	
	protected void onConnectable() throws IOException {
		fConnected = fChannel.finishConnect();
		if( fConnected ) {
			// Read interest only, with this as the attachment; send adds write interest when there
			// is data.
			fChannel.register( fSelector, SelectionKey.OP_READ, this );
		}
	}

	protected Session getSession( int sessionNum ) {
		return fSessions.get( this, sessionNum );
	}

	protected Selector getSelector() {
		return fSelector;
	}

	protected Session negotiateSession() throws IOException, UnexpectedMessageTypeException {
		KeyAgreer ka = new KeyAgreer();
		// phase1 supplies our public key. The ack carries the server's public key and the new
		// session number, and phase2 turns the server's key into the AES key stored with that
		// session.
		AMessage  msg = new InitiateSessionReqMessage( ka.phase1() );
		InitiateSessionAckMessage isam = (InitiateSessionAckMessage) sendAndReceive( msg, new Class[] { InitiateSessionAckMessage.class });		
		ka.phase2( isam.getPublicKeyBytes() );
		return fSessions.addNewSession( this, isam.getNewSession(), ka.getkey() );
	}
	
	protected int getSessionNumber( AMessage msg ) throws IOException, UnexpectedMessageTypeException {
		if( !(msg instanceof ASecureMessage) ) {
			// Non-secure messages travel under session 0.
			return 0;
		} else {
			int secureSession = -1;
			// Looks up the session stored under -1 for this connection; if none is found, a
			// session is negotiated before the message goes out.
			Session session = fSessions.get( this, secureSession );
			if( session == null ) {
				session = negotiateSession();
			}
			return session.getSession();
		}
	}
	
	public ClientSessions getSessions() {
		return fSessions;
	}

	public IPAddressV4 getIP() {
		return fServerInfo.getIP();
	}

	public int getPort() {
		return fServerInfo.getPort();
	}

	public ServerInfo getServerInfo() {
		return fServerInfo;
	}
	
}
