/*
 * Contract for server-side message handlers: handle replies to one message on a connection, and
 * handles lists the classes that Handlers.register binds to the handler.
 */
package com.draritra.hedwig.handlers;

import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.messages.AMessage;

import java.io.IOException;

public interface IMessageHandler {

	public abstract void handle(ServerConnection conn, AMessage msg) throws IOException, UnexpectedMessageTypeException;

	public abstract Class[] handles();
	
}
