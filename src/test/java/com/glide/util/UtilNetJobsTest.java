package com.glide.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Jobs U18-U19: DNS against a loopback DNS server, JMX registration and connectors.
 */
public class UtilNetJobsTest {

	/** A loopback DNS server on port 53 (the port zone transfers use) answering from one zone, UDP and TCP. */
	private static class DnsServer {
		/**
		 * The SOA must stay at index 0, because answer adds fZone.get(0) again to close every AXFR
		 * reply.
		 */
		final List<Record> fZone = new ArrayList<>();
		final DatagramSocket fUdp;
		final ServerSocket fTcp;

		DnsServer() throws Exception {
			Name zone = Name.fromString("u18.test."), ns = Name.fromString("ns1.u18.test.");
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			fZone.add(new SOARecord(zone, DClass.IN, 60, ns, Name.fromString("admin.u18.test."), 1, 60, 60, 60, 60));
			fZone.add(new NSRecord(zone, DClass.IN, 60, ns));
			fZone.add(new ARecord(Name.fromString("host1.u18.test."), DClass.IN, 60, InetAddress.getByName("10.2.3.4")));
			fZone.add(new ARecord(Name.fromString("host2.u18.test."), DClass.IN, 60, InetAddress.getByName("10.2.3.5")));
			fZone.add(new PTRRecord(Name.fromString("4.3.2.10.in-addr.arpa."), DClass.IN, 60, Name.fromString("host1.u18.test.")));
			fUdp = new DatagramSocket(53, lo);
			fTcp = new ServerSocket(53, 5, lo);
			daemon(this::serveUdp);
			daemon(this::serveTcp);
		}

		/**
		 * Daemon threads let the JVM exit while the serve loops are still blocked in receive or
		 * accept.
		 */
		void daemon(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			t.start();
		}

		/**
		 * Copies the query ID and sets QR and AA, so the reply reads as an authoritative response,
		 * and echoes the question. An AXFR question takes every record; any other takes only
		 * records whose name and type both match, so host1 A gives 10.2.3.4.
		 */
		byte[] answer(byte[] query) throws Exception {
			Message q = new Message(query);
			Record question = q.getQuestion();
			Message a = new Message(q.getHeader().getID());
			a.getHeader().setFlag(Flags.QR);
			a.getHeader().setFlag(Flags.AA);
			a.addRecord(question, Section.QUESTION);
			for (Record r : fZone)
				if (question.getType() == Type.AXFR || (r.getName().equals(question.getName()) && r.getType() == question.getType()))
					a.addRecord(r, Section.ANSWER);
			// A zone transfer starts and ends with the SOA, so the first record is added again at
			// the end.
			if (question.getType() == Type.AXFR)
				a.addRecord(fZone.get(0), Section.ANSWER);
			return a.toWire();
		}

		void serveUdp() {
			try {
				while (true) {
					// A new 512-byte buffer per query, the classic UDP DNS size limit; only the
					// received length is passed to answer.
					DatagramPacket p = new DatagramPacket(new byte[512], 512);
					fUdp.receive(p);
					byte[] out = answer(Arrays.copyOf(p.getData(), p.getLength()));
					fUdp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				}
			} catch (Exception e) {
				// closed
			}
		}

		void serveTcp() {
			try {
				while (true) {
					try (Socket s = fTcp.accept()) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						// DNS over TCP prefixes each message with a two-byte unsigned length; it
						// is read here and written back before the answer.
						byte[] q = new byte[in.readUnsignedShort()];
						in.readFully(q);
						byte[] out = answer(q);
						DataOutputStream os = new DataOutputStream(s.getOutputStream());
						os.writeShort(out.length);
						os.write(out);
						os.flush();
					}
				}
			} catch (Exception e) {
				// closed
			}
		}

		/**
		 * Closing the sockets makes receive and accept throw, which ends both serve loops.
		 */
		void close() throws Exception {
			fUdp.close();
			fTcp.close();
		}
	}

	/** U18: name servers, the A records of a zone transfer and a reverse lookup, from the loopback server. */
	@Test
	public void dns() throws Exception {
		DnsServer server = new DnsServer();
		// dnsjava lookups and the JNDI DNS provider both go to the loopback server; finally
		// restores them with clearProperty and refreshDefault.
		Lookup.setDefaultResolver(new SimpleResolver("127.0.0.1"));
		System.setProperty("java.naming.provider.url", "dns://127.0.0.1");
		try {
			assertEquals(Arrays.asList("ns1.u18.test."), DNSUtil.getNameServers("u18.test."));
			// Names go in with a trailing dot, but the reverse lookup result comes back without
			// one, and an input that is not an address yields null.
			assertEquals(Arrays.asList("10.2.3.4", "10.2.3.5"), DNSUtil.getARecordsFromZone("u18.test.", "127.0.0.1"));
			assertEquals("host1.u18.test", DNSUtil.reverseDns("10.2.3.4"));
			assertNull(DNSUtil.reverseDns("not-an-ip"));
		} finally {
			System.clearProperty("java.naming.provider.url");
			Lookup.refreshDefault();
			server.close();
		}
	}

	/**
	 * Standard MBean pattern: the interface is named after the class plus "MBean", and getCount
	 * exposes the attribute "Count".
	 */
	public interface U19MBean {
		int getCount();
	}

	public static class U19 implements U19MBean {
		public int getCount() {
			return 19;
		}
	}

	/** U19: a registered MBean read through both connectors the JMX setup starts. */
	@Test
	public void jmx() throws Exception {
		List<String> urls = new ArrayList<>();
		// Keeps the text from "service:" onward of each info message that starts with "JMX ",
		// which is how the connector URLs are found.
		ILogInfoListener l = m -> {
			if (m.startsWith("JMX "))
				urls.add(m.substring(m.indexOf("service:")));
		};
		Log.addInfoListener(l);
		JMXUtil.instance().registerMBean(new U19(), "u19.counter");
		Log.removeInfoListener(l);
		// Registration is expected to log exactly two connector URLs.
		assertEquals(2, urls.size(), urls.toString());
		try {
			for (String url : urls)
				try (JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL(url))) {
					MBeanServerConnection mbs = c.getMBeanServerConnection();
					// The name "u19.counter" is expected under the Service-Now domain, split at
					// the dot into the keys snc0 and snc1.
					assertEquals(19, mbs.getAttribute(new ObjectName("Service-Now:snc0=u19,snc1=counter"), "Count"));
				}
		} finally {
			JMXUtil.instance().shutdownJMX();
		}
	}
}
