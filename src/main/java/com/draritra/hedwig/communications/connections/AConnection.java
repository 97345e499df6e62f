/*
 * Moves messages over a non-blocking SocketChannel, adding a one-byte frame marker after each
 * outgoing message and splitting incoming bytes at that marker. send serializes a message through
 * its session and queues the message and its marker. A subclass's selector loop then calls
 * onWritable to drain that queue and onReadable to read chunks. Received bytes pile up in
 * fRcvBuffers until a marker arrives. The pieces are then joined, the leading int picks the
 * session, and the decoded message, or an InvalidSessionReqMessage, goes to onMessageReceived.
 * Subclasses supply the session lookup, the selector and the delivery.
 */
package com.draritra.hedwig.communications.connections;

import com.glide.util.ByteBufferUtil;
import com.glide.util.Log;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.sessions.Session;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.messages.ASecureMessage;
import com.draritra.hedwig.messages.InvalidSessionReqMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Base class for client and server connections.  A wrapper around a SocketChannel,
 * this class handles framing and encoding for network transport.  Subclasses handle
 * session establishment which is what takes place between framing and encoding in
 * the stack.  The deserialization and processing of the messages happens above
 * these layers
 * 
 *
 */
public abstract class AConnection {

	/**
	 * Ends each frame; any 0xCC byte inside a serialized message would be read as the end of the
	 * frame.
	 */
	protected static final byte FRAMING_FLAG 		= (byte) 0xCC;
	protected final static int  RECEIVE_CHUNK_SIZE	= 4096;
	/**
	 * Cap on bytes held in fRcvBuffers while waiting for a marker; addRcvBuffer throws once it is
	 * passed.
	 */
	protected static final int MAX_RECEIVED_MESSAGE_SIZE = 1048576; // 1 Mb
	protected static final long DEFAULT_SEND_TIMEOUT_MS	 = 10000l; 	// 10s
	protected static final long DEFAULT_RCV_TIMEOUT_MS	 = 30000l; 	// 30s

	protected SocketChannel 			fChannel;
	/**
	 * Sum of the limits of the buffers in fRcvBuffers, which coalesceBuffers uses as the size of
	 * the joined frame and then resets to zero.
	 */
	protected int						fBytesInBuffers;
	/**
	 * Queue of buffers waiting to be written, head first; onWritable removes a buffer only once it
	 * is fully written.
	 */
	protected LinkedList 				fSndBuffers;
	protected LinkedList 				fRcvBuffers = new LinkedList();
	protected long 						fSendTimeoutMS;
	protected long 						fRcvTimeoutMS;
	/**
	 * Set when a read hits end of stream; the owner of the selector loop checks it and closes.
	 */
	protected boolean					fPendingClose;
	
	public AConnection() {
		fSndBuffers 	= new LinkedList();
		fSendTimeoutMS 	= DEFAULT_SEND_TIMEOUT_MS;
		fRcvTimeoutMS	= DEFAULT_RCV_TIMEOUT_MS;
	}
	
	public void send( AMessage msg ) throws IOException, UnexpectedMessageTypeException {

		// For a client this may first run a session negotiation, which sends and receives its own
		// messages before this one is queued.
		int sessionNum = getSessionNumber( msg );
		Session session = getSession( sessionNum );
		
		StringBuffer sb = new StringBuffer();
		sb.append( "Sending message" );
		if( msg instanceof ASecureMessage ) {
			session.bind( (ASecureMessage) msg );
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

		ByteBuffer msgBuf = session.serialize( msg );
		ByteBufferUtil.flipper( msgBuf );

		ByteBuffer frameBuf = ByteBuffer.allocate( 1 );
		frameBuf.put( FRAMING_FLAG );
		ByteBufferUtil.flipper( frameBuf );

		// Message first, then its marker, so the marker goes out after the last message byte.
		addSndBuffer( msgBuf );
		addSndBuffer( frameBuf );
		
		// add interest in writing
		fChannel.register( getSelector(), SelectionKey.OP_WRITE | SelectionKey.OP_READ, this );
	}
	
	public void onWritable() throws IOException {
				
		// de-register write interest if we have no more buffers to write
		if( fSndBuffers.size() == 0 ) {
			// Write interest is dropped once the queue is empty, or the selector would keep
			// reporting the channel writable.
			fChannel.register( getSelector(), SelectionKey.OP_READ, this );
			return;
		}
		
		// otherwise, write and pop off the buffers as we empty them
		ByteBuffer first = (ByteBuffer) fSndBuffers.getFirst();
		// Only one write per call; a partial write leaves the buffer at the head with its position
		// advanced, and the next writable event continues it.
		fChannel.write( first );
		if( first.remaining() == 0 ) {
			fSndBuffers.removeFirst();
		}
	}
	
	public void onReadable() throws IOException {
		
		ByteBuffer buff = ByteBuffer.allocate( RECEIVE_CHUNK_SIZE );
		// 0 means nothing was available; -1 means the peer closed the stream, which only sets the
		// close flag.
		int read = fChannel.read( buff );
		if( read == 0 ) {
			return;
		} else if( read < 0 ) {
			fPendingClose = true;
			return;
		}
		
		handleFrames( buff );
	}
	
	private void handleFrames( ByteBuffer buff ) {
		ByteBufferUtil.flipper( buff );
		while( buff != null ) {
			boolean frameFound = false;
			// Reads one byte per pass and stops just past the first marker or at the end of the
			// data; for the bytes A B 0xCC C D it stops at position 3.
			for( ; buff.remaining() > 0 && !frameFound; frameFound = buff.get() == FRAMING_FLAG ) ;
			if( frameFound ) {
				buff = handleFrameFound( buff );
			} else {
				// No marker: the whole chunk, rewound to its start, is kept as part of a frame
				// still arriving.
				buff.rewind();
				addRcvBuffer( buff );
				buff = null;
			}
		}	
	}
	
	// handle a received message with a potential carryover of other data
	private ByteBuffer handleFrameFound( ByteBuffer buff ) {
		// reset the position to read the data rest of the buffer 
		ByteBuffer rem = null;
		if( buff.remaining() > 0 ) {
			// Bytes after the marker start the next frame; in the example above the slice holds C
			// D, and the loop in handleFrames scans it again.
			rem = buff.slice();
		}
		// Limit drops to just before the marker, so only A B is stored; setting a limit below the
		// position also pulls the position back to it.
		buff.limit( buff.position() - 1 );
		addRcvBuffer( buff );
		buff = rem;

		ByteBuffer mondo = coalesceBuffers(); 
		// The frame's first four bytes name the session, and the rewind lets deserialize read the
		// frame from its start. A frame shorter than four bytes makes getInt throw
		// BufferUnderflowException.
		int 		sessionNum 	= mondo.getInt();
		mondo.rewind();
		
		Session session = getSession( sessionNum );
		AMessage msg  	= null;
		if( session != null && validateSession( session ) ) {
			msg = session.deserialize( mondo );
		} else {
			// Unknown or rejected sessions are passed up as this message, carrying the session
			// number that was asked for.
			msg = new InvalidSessionReqMessage( sessionNum );
		}
		onMessageReceived( msg );
		return buff;

	}

	/**
	 * Accepts every session here; ServerConnection narrows this.
	 */
	protected boolean validateSession(Session session) {
		return true;
	}

	public void close() throws IOException {
		if( fChannel != null ) {
			// A client whose connect never finished is closed without logging.
			if( this instanceof ClientConnection && !((ClientConnection)this).fConnected ) {
				// don't log a close if not connected
			} else {
				Log.info("Closing connection to " + remoteStr());
			}
			fChannel.close();
		}
	}
	
	protected abstract Session 	getSession( int sessionNum );
	protected abstract int 		getSessionNumber( AMessage msg ) throws IOException, UnexpectedMessageTypeException;
	protected abstract Selector getSelector();
	protected abstract void 	onMessageReceived( AMessage msg );

	protected void addRcvBuffer( ByteBuffer buff ) {
     	// The buffer is kept even when the cap is passed, because the exception comes after it is
     	// added.
     	fBytesInBuffers += buff.limit();
		fRcvBuffers.add(buff);
		if( fBytesInBuffers > MAX_RECEIVED_MESSAGE_SIZE ) {
			throw new IllegalStateException("Message was greater than max size of " + MAX_RECEIVED_MESSAGE_SIZE + " bytes");
		}
	}

	protected void addSndBuffer( ByteBuffer buff ) {
		fSndBuffers.add( buff );
	}
	
	protected ByteBuffer coalesceBuffers() {
		// Frame size comes from the counter, so every stored buffer must have been counted by
		// addRcvBuffer.
		ByteBuffer result = ByteBuffer.allocate( fBytesInBuffers );
		for( Iterator it = fRcvBuffers.iterator(); it.hasNext(); ) {
			ByteBuffer buff = (ByteBuffer) it.next();
			ByteBufferUtil.flipper( buff );
			result.put( buff );
			// Each piece is removed as it is copied, leaving the list empty for the next frame.
			it.remove();
		}
		result.flip();
		fBytesInBuffers = 0;
		return result;
	}

	public String remoteStr() {
		return fChannel.socket().getInetAddress().getHostAddress() + ":" + fChannel.socket().getPort();
	}
	
	protected static class ReceiveScanResult {
		ByteBuffer frame;
		ByteBuffer remaining;
	}

	public IPAddressV4 getClientIP() {
		return IPAddressV4.getIPAddressV4Instance( fChannel.socket().getInetAddress().getHostAddress() );
	}

	public int getClientPort() {
		return fChannel.socket().getPort();
	}

	public SocketChannel getChannel() {
		return fChannel;
	}

	public void setChannel(SocketChannel channel) {
		this.fChannel = channel;
	}

	public long getRcvTimeoutMS() {
		return fRcvTimeoutMS;
	}

	public void setRcvTimeoutMS( long rcvTimeoutMS ) {
		fRcvTimeoutMS = rcvTimeoutMS;
	}

	public long getSendTimeoutMS() {
		return fSendTimeoutMS;
	}

	public void setSendTimeoutMS( long sendTimeoutMS ) {
		fSendTimeoutMS = sendTimeoutMS;
	}

	public boolean isPendingClose() {
		return fPendingClose;
	}
	
}
