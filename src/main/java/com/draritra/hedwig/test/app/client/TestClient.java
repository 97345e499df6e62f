/*
 * Stress-tests a messaging server: it registers three local endpoints, opens one connection, and
 * sends 100 requests, each randomly either a string or a byte array. Each reply must be a
 * TestAckMessage whose number equals the sum that calc computes here, and a log line marks any
 * mismatch. The server handlers compute the same sums, so those handlers and the two calc methods
 * must change together. An I/O error or an unexpected reply type ends the loop. In finally the
 * connection is closed unless it is already pending close.
 */
package com.draritra.hedwig.test.app.client;

import com.glide.util.Log;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.hedwig.AHedwigClient;
import com.draritra.hedwig.ServerInfo;
import com.draritra.hedwig.communications.UnexpectedMessageTypeException;
import com.draritra.hedwig.communications.connections.ClientConnection;
import com.draritra.hedwig.messages.AMessage;
import com.draritra.hedwig.test.app.common.TestAckMessage;
import com.draritra.hedwig.test.app.common.TestBytesReqMessage;
import com.draritra.hedwig.test.app.common.TestStringReqMessage;

import java.io.IOException;
import java.util.Random;

public class TestClient extends AHedwigClient {

	public TestClient() {
		
		addServer(new ServerInfo(IPAddressV4.get("127.0.0.1"),2000));
		addServer(new ServerInfo(IPAddressV4.get("127.0.0.1"),2001));
		addServer(new ServerInfo(IPAddressV4.get("127.0.0.1"),2002));
	}
	
	public void run() {
		
		// Seeded from the clock, so each run sends a different mix of requests.
		Random rand = new Random(System.currentTimeMillis());
		
		ClientConnection conn = null;
		try {
			conn = getConnection();
			for(int i=0;i<100;i++) {
				if (rand.nextBoolean()) {
					String test = randomString(rand);
					AMessage msg = new TestStringReqMessage(test);
					TestAckMessage tam = (TestAckMessage) conn.sendAndReceive(msg,new Class[] {TestAckMessage.class});
					if (calc(test) != tam.getNumber()) {
						Log.info("Error! Error!");
					}
				}
				else {
					byte[] test = randomBytes(rand);
					AMessage msg = new TestBytesReqMessage(test);
					TestAckMessage tam = (TestAckMessage) conn.sendAndReceive(msg,new Class[] {TestAckMessage.class});
					if (calc(test) != tam.getNumber()) {
						Log.info("Error! Error! Error!");
					}
				}
			}
		} catch (IOException e) {
			Log.error("Uh oh...",e);
		} catch (UnexpectedMessageTypeException e) {
			Log.error("Uh oh...",e);
		} finally {
			try {
				if(conn != null && !conn.isPendingClose()) {
					conn.close();
				}
			} catch (IOException e) {}
		}
	}

	private String randomString(Random rand) {
		
		StringBuffer sb = new StringBuffer();
		
		int len = rand.nextInt(1000);
		
		for(int i=0;i<len;i++) {
			// Codes 32 to 126 are printable ASCII, and the length is 0 to 999, so an empty string
			// with sum 0 can occur.
			sb.append((char)(32+rand.nextInt(95)));
		}
		
		return sb.toString();
	}
	
	private int calc(String test) {
		
		int result = 0;
		for(int i=0;i<test.length();i++) {
			result += test.charAt(i);
		}
		
		return result;
	}

	private byte[] randomBytes(Random rand) {

		byte[] result = new byte[rand.nextInt(1000)];
		
		rand.nextBytes(result);
		
		return result;
	}
	
	private int calc(byte[] bytes) {
		int result = 0;
		for(int i=0;i<bytes.length;i++) {
			// Bytes are signed, so {-1, 3} sums to 2.
			result += bytes[i];
		}
		
		return result;
	}
	
	public static void main(String[] args) {
		TestClient tc = new TestClient();
		tc.run();
	}
}
