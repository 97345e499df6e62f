/*
 * Answers an undefined-message request by sending an acknowledgement that repeats the class name
 * the request reports.
 */
package com.draritra.hedwig.handlers;

import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.messages.UndefinedAckMessage;
import com.draritra.hedwig.messages.UndefinedReqMessage;

import java.io.IOException;

public class UndefinedMessageHandler implements IMessageHandler {
        
    public void handle(ServerConnection conn, AMessage msg) throws IOException, UnexpectedMessageTypeException {
        
        // Registered for UndefinedReqMessage; if this handler were used as the default in
        // Handlers, any other message would make this cast throw ClassCastException.
        UndefinedReqMessage urm = (UndefinedReqMessage)msg;
        UndefinedAckMessage uam = new UndefinedAckMessage(urm.getClassName());
        
        conn.send(uam);
        
    }

    public Class[] handles() {
        return new Class[]{UndefinedReqMessage.class};
    }
    
}
