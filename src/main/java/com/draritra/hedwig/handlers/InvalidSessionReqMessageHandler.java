/*
 * Replies to a request that names an invalid session with an acknowledgement that echoes the same
 * session number back over the connection.
 */
package com.draritra.hedwig.handlers;

import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.messages.InvalidSessionAckMessage;
import com.draritra.hedwig.messages.InvalidSessionReqMessage;

import java.io.IOException;

public class InvalidSessionReqMessageHandler implements IMessageHandler {

	public void handle(ServerConnection conn, AMessage msg) throws IOException, UnexpectedMessageTypeException {
    	
    	// The cast assumes Handlers routed only InvalidSessionReqMessage here; any other type
    	// throws ClassCastException.
    	InvalidSessionReqMessage isrm = (InvalidSessionReqMessage)msg;
    	InvalidSessionAckMessage isam = new InvalidSessionAckMessage(isrm.getInvalidSession());

    	conn.send(isam);
    	
	}

	public Class[] handles() {
		return new Class[]{InvalidSessionReqMessage.class};
	}
}
