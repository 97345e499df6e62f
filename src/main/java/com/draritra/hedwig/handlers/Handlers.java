package com.draritra.hedwig.handlers;

import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.messages.AMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Handlers {
	
	private Map fHandlers = new HashMap();
	
	private IMessageHandler fDefaultHandler;
	
	public Handlers(IMessageHandler defaultHandler) {
		fDefaultHandler = defaultHandler;
		
	}

	public void register(IMessageHandler handler) {
		Class[] msgs = handler.handles();
		for (int i = 0; i < msgs.length; i++) {
			fHandlers.put(msgs[i], handler);
		}
	}
		
	/**
	 * Handles a message from a client connection
	 * 
	 * @param conn the client connection
	 * @param msg the message
	 * @return true if the message was handled, false if the default handler was used.
	 */
	public boolean handle(ServerConnection conn, AMessage msg) throws IOException, UnexpectedMessageTypeException {
		
		boolean handled = true;
		IMessageHandler handler = (IMessageHandler)fHandlers.get(msg.getClass());
		if (handler == null) {
			handled = false;
			handler = fDefaultHandler;
		}

		//call handler
		handler.handle(conn, msg);
		
		return handled;
	}
    
}
