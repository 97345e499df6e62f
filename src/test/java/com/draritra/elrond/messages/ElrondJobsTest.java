/*
 * Runs a message server and client on loopback and checks two request and reply exchanges. The
 * first verifies an address against an allowed range; the second builds logon credentials per
 * requested role. The server runs on a daemon thread, and each handler is registered for one
 * message class and replies on the connection the request arrived on. The client sends each
 * request and waits for a reply of the listed class.
 */
package com.draritra.elrond.messages;

import static org.junit.jupiter.api.Assertions.*;

import com.draritra.commons.networks.IPAddressV4;
import com.draritra.commons.networks.IPRangeV4;
import com.draritra.elrond.objects.LogonCredential;
import com.draritra.hedwig.AHedwigClient;
import com.draritra.hedwig.AHedwigServer;
import com.draritra.hedwig.ServerInfo;
import com.draritra.hedwig.communications.connections.ClientConnection;
import com.draritra.hedwig.communications.connections.ServerConnection;
import com.draritra.hedwig.handlers.IMessageHandler;
import com.draritra.hedwig.messages.AMessage;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * Job C14: the elrond messages sent over a secure hedwig session between a client and a server on
 * loopback.
 */
class ElrondJobsTest {

	/** Verifies client addresses against one range and hands out one credential per requested role. */
	static class ElrondServer extends AHedwigServer {
		ElrondServer(int port) {
			super(IPAddressV4.getIPAddressV4Instance("127.0.0.1"), port);
			IPRangeV4 allowed = IPRangeV4.getIPRangeV4Instance("10.0.0.1-10.0.0.9");
			register(handler(IPVerifyReqMessage.class, (conn, m) -> {
				IPVerifyReqMessage req = (IPVerifyReqMessage) m;
				boolean ok = allowed.contains(req.getClientIP());
				conn.send(new IPVerifyAckMessage(ok, ok ? null : req.getClientIP() + " not allowed for " + req.getRoles()));
			}));
			register(handler(LogonCredentialsReqMessage.class, (conn, m) -> {
				LogonCredentialsReqMessage req = (LogonCredentialsReqMessage) m;
				LogonCredentialsAckMessage ack = new LogonCredentialsAckMessage();
				// Roles are split on commas, and each gets login name user.role and a password of
				// w plus the port. So ann asking for itil,admin on 8443 gets ann.itil and
				// ann.admin, both with w8443.
				for (String role : req.getRequestedRoles().split(","))
					ack.addCredential(new LogonCredential(role, req.getUserName() + "." + role, "w" + req.getPort(), null));
				conn.send(ack);
			}));
		}
	}

	interface Handle {
		void handle(ServerConnection conn, AMessage msg) throws Exception;
	}

	/**
	 * Adapts a lambda that may throw to the handler interface: checked exceptions are wrapped in
	 * IllegalStateException, and handles reports the single message class.
	 */
	static IMessageHandler handler(Class<?> type, Handle h) {
		return new IMessageHandler() {
			public void handle(ServerConnection conn, AMessage msg) {
				try {
					h.handle(conn, msg);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			public Class[] handles() {
				return new Class[] { type };
			}
		};
	}

	static class ElrondClient extends AHedwigClient {
		ElrondClient(int port) {
			addServer(new ServerInfo(IPAddressV4.get("127.0.0.1"), port));
		}
	}

	@Test
	void c14ElrondMessagesOverHedwig() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a free port number for the server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ElrondServer server = new ElrondServer(port);
		Thread t = new Thread(server::run);
		// Daemon, so the server thread does not keep the JVM alive if shutdown is never reached.
		t.setDaemon(true);
		t.start();
		ClientConnection conn = new ElrondClient(port).getConnection();
		try {
			IPVerifyAckMessage ok = (IPVerifyAckMessage) conn.sendAndReceive(
					new IPVerifyReqMessage(IPAddressV4.get("10.0.0.5"), "admin"), new Class[] { IPVerifyAckMessage.class });
			assertTrue(ok.isVerified());
			IPVerifyAckMessage no = (IPVerifyAckMessage) conn.sendAndReceive(
					new IPVerifyReqMessage(IPAddressV4.get("10.0.1.5"), "admin"), new Class[] { IPVerifyAckMessage.class });
			assertEquals("10.0.1.5 not allowed for admin", no.getErrorMsg());

			LogonCredentialsReqMessage req = new LogonCredentialsReqMessage();
			req.setClientIP(IPAddressV4.get("10.0.0.5"));
			req.setUserName("ann");
			req.setPort(8443);
			req.setRequestedRoles("itil,admin");
			LogonCredentialsAckMessage ack = (LogonCredentialsAckMessage) conn.sendAndReceive(req,
					new Class[] { LogonCredentialsAckMessage.class });
			assertEquals(2, ack.getCredentials().size());
			// Index 1 is admin, the second requested role, so credentials are expected in request
			// order.
			LogonCredential admin = (LogonCredential) ack.getCredentials().get(1);
			assertEquals("admin", admin.getRoles());
			assertEquals("ann.admin", admin.getLoginName());
			assertEquals("w8443", admin.getWordsPassword());
			// The server passes null as the base94 password.
			assertNull(admin.getBase94Password());
		} finally {
			// The connection is closed before the server shuts down, also when an assertion fails.
			conn.close();
			server.shutdown();
		}
	}
}
