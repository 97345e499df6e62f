/*
 * Answers a TestBytesReqMessage with a TestAckMessage holding the sum of its signed bytes, the
 * same sum the client checks. handles() names the one request class, and handle casts the message
 * to it.
 */
package com.draritra.hedwig.test.app.server;

import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.handlers.IMessageHandler;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.test.app.common.TestAckMessage;
import com.draritra.hedwig.test.app.common.TestBytesReqMessage;

import java.io.IOException;

public class TestBytesReqMessageHandler implements IMessageHandler {

	public void handle(ServerConnection conn, AMessage msg) throws IOException, UnexpectedMessageTypeException {
		TestBytesReqMessage tbrm = (TestBytesReqMessage) msg;
		byte[] bytes = tbrm.getBytes();
		
		int result = 0;
		for(int i=0;i<bytes.length;i++) {
			// Each byte adds as signed, so a byte of 200 sent as -56 lowers the sum.
			result += bytes[i];
		}
		
		TestAckMessage tam = new TestAckMessage(result);
		conn.send(tam);
	}
	
	public Class[] handles() {
		return new Class[] {TestBytesReqMessage.class};
	}
}
