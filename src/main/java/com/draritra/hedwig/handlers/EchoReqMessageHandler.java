/*
 * Answers an echo request by sending back, on the same server connection, an acknowledgement that
 * carries the request's getMsg value.
 */
package com.draritra.hedwig.handlers;

import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.messages.EchoAckMessage;
import com.draritra.hedwig.messages.EchoReqMessage;

import java.io.IOException;

public class EchoReqMessageHandler implements IMessageHandler {
        
	public void handle(ServerConnection conn, AMessage msg) throws IOException, UnexpectedMessageTypeException {
    	
    	EchoReqMessage erm = (EchoReqMessage)msg;
    	EchoAckMessage eam = new EchoAckMessage(erm.getMsg());

    	conn.send(eam);
    	
	}

	/**
	 * Handlers.register maps each listed class to this handler, and Handlers.handle looks a
	 * message up by its exact class, so subclasses are not routed here.
	 */
	public Class[] handles() {
		return new Class[]{EchoReqMessage.class};
	}
	
}
