/*
 * Answers a secure echo request by sending a secure echo acknowledgement that carries the
 * request's getMsg value back on the same connection.
 */
package com.draritra.hedwig.handlers;

import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.messages.SecureEchoAckMessage;
import com.draritra.hedwig.messages.SecureEchoReqMessage;

import java.io.IOException;

public class SecureEchoReqMessageHandler implements IMessageHandler {

    public void handle(ServerConnection conn, AMessage msg) throws IOException, UnexpectedMessageTypeException {

        // Through Handlers this runs only for messages whose exact class is SecureEchoReqMessage,
        // so the cast holds there.
        SecureEchoReqMessage erm = (SecureEchoReqMessage)msg;
        SecureEchoAckMessage eam = new SecureEchoAckMessage(erm.getMsg());

        conn.send(eam);

    }

    public Class[] handles() {
        return new Class[]{SecureEchoReqMessage.class};
    }

}
