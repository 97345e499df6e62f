/*
 * Answers a TestStringReqMessage with a TestAckMessage holding the sum of its char codes, matching
 * the client's calc(String). handles() names the one request class, and handle casts the message
 * to it.
 */
package com.draritra.hedwig.test.app.server;

import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.handlers.IMessageHandler;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.test.app.common.TestAckMessage;
import com.draritra.hedwig.test.app.common.TestStringReqMessage;

import java.io.IOException;

public class TestStringReqMessageHandler implements IMessageHandler {

	public void handle(ServerConnection conn, AMessage msg) throws IOException, UnexpectedMessageTypeException {
		TestStringReqMessage tsrm = (TestStringReqMessage) msg;
		String test = tsrm.getString();
		
		int result = 0;
		for(int i=0;i<test.length();i++) {
			// Chars add as unsigned codes, so "AB" gives 65 + 66 = 131, and an empty string gives
			// 0.
			result += test.charAt(i);
		}
		
		TestAckMessage tam = new TestAckMessage(result);
		conn.send(tam);
	}

	public Class[] handles() {
		return new Class[] {TestStringReqMessage.class};
	}
}
