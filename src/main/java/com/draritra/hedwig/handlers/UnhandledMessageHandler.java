/*
 * Fallback reply for messages that no registered handler claims: sends an acknowledgement naming
 * the received message's class.
 */
package com.draritra.hedwig.handlers;

import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.messages.UnhandledAckMessage;

import java.io.IOException;

public class UnhandledMessageHandler implements IMessageHandler {
        
    public void handle(ServerConnection conn, AMessage msg) throws IOException, UnexpectedMessageTypeException {
        
        UnhandledAckMessage uam = new UnhandledAckMessage(msg.getObjectClassName());
        
        conn.send(uam);
        
    }

    public Class[] handles() {
        // The empty array makes register bind it to no class, so it is reached through Handlers as
        // the default handler instead.
        return new Class[]{};
    }
    
}
