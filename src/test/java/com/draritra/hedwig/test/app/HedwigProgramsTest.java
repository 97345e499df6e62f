/*
 * Runs the test server's main on a daemon thread and the test client's main on the test thread,
 * collecting log messages through a listener so the test can count acknowledgements and look for
 * error text afterwards. A second test adds one session to a fresh ServerSessions, purges with an
 * argument of zero, and expects a lookup by the same address and port to find nothing.
 */
package com.draritra.hedwig.test.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import javax.crypto.spec.SecretKeySpec;

import com.draritra.commons.networks.IPAddressV4;
import com.draritra.hedwig.communications.sessions.ServerSessions;
import com.draritra.hedwig.test.app.client.TestClient;
import com.draritra.hedwig.test.app.server.TestServer;
import com.glide.util.ILogListener;
import com.glide.util.Log;

/**
 * P1 and P2: the test server on port 2000 and the test client's 100 checked requests over a secure session.
 */
public class HedwigProgramsTest {

	@Test
	public void clientCompletesItsRequestsAgainstTheServer() {
		// The server's main runs off the test thread so the client can run on this one, and as a
		// daemon it cannot hold the JVM open after the tests end.
		Thread server = new Thread(() -> TestServer.main(new String[0]), "TestServer");
		server.setDaemon(true);
		server.start();

		// A copy-on-write list tolerates messages added from server and client threads while the
		// assertions later stream over it.
		List<String> messages = new CopyOnWriteArrayList<>();
		ILogListener listener = messages::add;
		Log.addListener(listener);
		try {
			TestClient.main(new String[0]);
		} finally {
			// Removing the listener in finally keeps later tests from feeding this list, even when
			// the client throws.
			Log.removeListener(listener);
		}

		// A message counts only if it both reports a received message and ends with the ack type's
		// name, so one acknowledgement per request gives exactly 100.
		long acks = messages.stream().filter(m -> m.contains("Received message") && m.endsWith("TestAckMessage")).count();
		assertEquals(100, acks, "acknowledgements received");
		assertFalse(messages.stream().anyMatch(m -> m.contains("Error!") || m.contains("Uh oh")), "a sum differed or a request failed");
	}

	@Test
	public void expiredSessionIsNoLongerFoundByClient() {
		ServerSessions sessions = new ServerSessions();
		IPAddressV4 ip = IPAddressV4.getIPAddressV4Instance("127.0.0.1");
		sessions.addNewSession(ip, 4000, new SecretKeySpec(new byte[16], "AES"));
		// With zero as the argument, the session just added is purged, and get for the same
		// address and port returns null.
		sessions.purgeExpiredSessions(0);
		assertNull(sessions.get(ip, 4000));
	}
}
