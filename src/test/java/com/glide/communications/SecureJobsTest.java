/*
 * Builds a throwaway CA with BouncyCastle FIPS and uses it in three tests. The first runs a TLS
 * server and an OCSP responder on loopback to check the socket factory's hostname check and
 * revocation checks. The second runs an Apache MINA sshd server to check SSHClient commands, SCP
 * transfers and an interactive terminal. The third signs and verifies SOAP documents with
 * WS-Security. The CA key and certificate are set up once before all tests, cert signs every
 * certificate with that key, and pem wraps DER bytes for the profile setters.
 */
package com.glide.communications;

import static org.junit.jupiter.api.Assertions.*;

import com.draritra.commons.outbound.ws.WSSecurityPolicy;
import com.glide.communications.soap.SOAPCryptoProxy;
import com.glide.communications.soap.SOAPSigner;
import com.glide.communications.soap.SOAPVerifier;
import com.glide.communications.soap.SOAPWSUtil;
import com.glide.outbound.authentication.profile.WSSecurityUsernameProfile;
import com.glide.outbound.authentication.profile.WSSecurityX509Profile;
import com.glide.sys.cache.SynchronizedLRUCache;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;

import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpException;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.operator.jcajce.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Jobs M4 (loopback TLS server and OCSP responder made with BouncyCastle FIPS), M5 (loopback MINA sshd), M7. */
class SecureJobsTest {

	/**
	 * Set once in ca(); cert signs every certificate with the private half of this pair.
	 */
	static KeyPair caKeys;
	static X509Certificate caCert;

	@BeforeAll
	static void ca() throws Exception {
		// The OCSP digest calculator asks for this provider by name, so it is added when not yet
		// registered.
		if (Security.getProvider("BCFIPS") == null)
			Security.addProvider(new BouncyCastleFipsProvider());
		caKeys = rsa();
		caCert = cert("Test CA", caKeys.getPublic(), 1, null);
	}

	static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** A certificate issued by the test CA (self-signed for the CA itself), for localhost, naming an OCSP responder if given. */
	static X509Certificate cert(String cn, PublicKey key, long serial, String ocspUrl) throws Exception {
		long now = System.currentTimeMillis();
		// The issuer is always CN=Test CA. Validity runs from one hour ago (3600000 ms) to one day
		// ahead (86400000 ms), so a small clock difference does not matter.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(serial),
				new Date(now - 3600_000), new Date(now + 86400_000), new X500Name("CN=" + cn), key);
		// Serial 1 marks the CA and gets critical basic constraints with cA true. Every other
		// serial gets a DNS name of localhost, the name the hostname check matches.
		if (serial == 1)
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		else
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
		// Only certificates given a URL name the responder; the CA and the WS-Security signer
		// carry none.
		if (ocspUrl != null)
			b.addExtension(Extension.authorityInfoAccess, false,
					new AuthorityInformationAccess(X509ObjectIdentifiers.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	static String pem(String type, byte[] der) {
		// The MIME encoder breaks the Base64 text into lines of 76 characters, as PEM bodies are
		// laid out.
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	@Test
	void m4_tlsSocketFactoryAndOcsp() throws Exception {
		// Serial 3 belongs to the revoked certificate below, and the responder reports good for
		// every other serial.
		Set<BigInteger> revoked = new HashSet<>(Set.of(BigInteger.valueOf(3)));
		HttpServer ocsp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ocsp.createContext("/", ex -> {
			try {
				// The handler parses the DER request and answers each requested CertID, then signs
				// the response with the CA key and attaches the CA certificate.
				OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
				JcaBasicOCSPRespBuilder rb = new JcaBasicOCSPRespBuilder(caCert.getPublicKey(),
						new JcaDigestCalculatorProviderBuilder().setProvider("BCFIPS").build().get(RespID.HASH_SHA1));
				for (Req r : req.getRequestList())
					rb.addResponse(r.getCertID(), revoked.contains(r.getCertID().getSerialNumber())
							? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
				BasicOCSPResp basic = rb.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()),
						new X509CertificateHolder[] { new JcaX509CertificateHolder(caCert) }, new Date());
				byte[] out = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
				ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
			} catch (Exception e) {
				// A parse or signing failure yields status 500 with no body.
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		ocsp.start();
		String ocspUrl = "http://127.0.0.1:" + ocsp.getAddress().getPort() + "/";

		KeyPair srvKeys = rsa();
		X509Certificate srvCert = cert("localhost", srvKeys.getPublic(), 2, ocspUrl);
		X509Certificate revokedCert = cert("revoked", rsa().getPublic(), 3, ocspUrl);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The TLS server presents the chain of server certificate then CA, and the key is stored
		// and opened with password pw.
		ks.setKeyEntry("srv", srvKeys.getPrivate(), "pw".toCharArray(), new X509Certificate[] { srvCert, caCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "pw".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
		// The server socket is bound on loopback with a backlog of 5, on a port chosen by the
		// operating system.
		SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			// Connections are served one at a time until the socket closes. Each is handshaken,
			// then held by a blocking read until the client closes it.
			while (!server.isClosed())
				try (SSLSocket s = (SSLSocket) server.accept()) {
					s.startHandshake();
					s.getInputStream().read();
				} catch (IOException e) {
					// handshake refused by the client, or the server is closing
				}
		});
		acceptor.setDaemon(true);
		acceptor.start();

		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", caCert);
		// The TLS policy is static on the factory, so the finally block restores a default policy.
		GlideSSLProtocolSocketFactory.setTLSPolicy(new DefaultTLSPolicy() {
			@Override
			public TrustManager getTrustManager(String hostName) throws KeyStoreException, NoSuchAlgorithmException {
				// Trust is built from a store that holds only the test CA.
				return new GlideX509TrustManager(trust);
			}

			@Override
			public boolean shouldVerifyHostname(String hostName) {
				return true;
			}
		});
		try {
			// Connecting as localhost matches the server certificate's DNS name, and the peer's
			// leaf certificate has subject CN=localhost.
			try (Socket s = new GlideSSLProtocolSocketFactory().createSocket("localhost", server.getLocalPort())) {
				assertEquals("CN=localhost", ((X509Certificate) ((SSLSocket) s).getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
			}
			assertThrows(HttpException.class, () -> new GlideSSLProtocolSocketFactory().createSocket("127.0.0.1", server.getLocalPort()));

			// srvCert, serial 2, gets GOOD from the responder; revokedCert, serial 3, is reported
			// revoked and throws.
			assertEquals(RevokeCheckStatus.SUCCESSFUL, new OCSPCheck().checkIfRevoked(srvCert, caCert));
			HttpException e = assertThrows(HttpException.class, () -> new OCSPCheck().checkIfRevoked(revokedCert, caCert));
			assertTrue(e.getMessage().startsWith("Server certificate revoked"), e.getMessage());
			// while checks at this responder are deferred after timeouts, the certificate known as revoked stays refused
			Constructor<?> entry = Class.forName(OCSPCheck.class.getName() + "$CommunicationErrorEntry").getDeclaredConstructor(String.class);
			entry.setAccessible(true);
			Object deferring = entry.newInstance(ocspUrl);
			Field deferral = deferring.getClass().getDeclaredField("fInFrequencyReduction"), cache = OCSPCheck.class.getDeclaredField("TIMEOUT_CACHE");
			deferral.setAccessible(true);
			deferral.setBoolean(deferring, true);
			cache.setAccessible(true);
			((SynchronizedLRUCache) cache.get(null)).put(ocspUrl, deferring);
			assertThrows(HttpException.class, () -> new OCSPCheck().checkIfRevoked(revokedCert, caCert));
		} finally {
			GlideSSLProtocolSocketFactory.setTLSPolicy(new DefaultTLSPolicy());
			server.close();
			ocsp.stop(0);
		}
	}

	@Test
	void m5_sshCommandScpAndTerminal(@TempDir Path dir) throws Exception {
		// Port 0 binds a free port, which getPort reports back to the client.
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The library creates the host key file in the temp dir when it is first needed.
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser"));
		hostKey.setAlgorithm("RSA");
		sshd.setKeyPairProvider(hostKey);
		// the algorithms j2ssh 0.2.9 speaks
		sshd.setKeyExchangeFactories(List.of(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1)));
		sshd.setCipherFactories(List.of(BuiltinCiphers.tripledescbc, BuiltinCiphers.blowfishcbc));
		sshd.setMacFactories(List.of(BuiltinMacs.hmacsha1));
		sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
		// Only user tester with password secret authenticates, which the wrong-password check at
		// the end relies on.
		sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		// Exec requests starting with scp go to the SCP handler, and all others run as shell
		// commands.
		sshd.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(ProcessShellCommandFactory.INSTANCE).build());
		// an interactive shell that prompts and echoes what it reads (as on a terminal), errors merged
		Path typed = dir.resolve("typed.log");
		// tee appends everything the client types to typed.log before the shell reads it, so the
		// history check below can count what was sent.
		sshd.setShellFactory(new ProcessShellFactory("sh", "/bin/sh", "-c", "tee -a " + typed + " | /bin/sh -iv 2>&1"));
		sshd.start();
		try {
			SSHClient ssh = new SSHClient("127.0.0.1", "tester", "secret");
			ssh.setPort(sshd.getPort());
			// The output must match exactly, including the trailing newline; on failure the
			// client's error text becomes the message.
			assertEquals("hello\n", ssh.executeCommand("echo hello"), ssh.getErrorStr());

			Path src = dir.resolve("src.txt");
			Files.writeString(src, "scp payload");
			assertTrue(ssh.putFile(src.toString(), dir.resolve("put.txt").toString(), false), ssh.getErrorStr());
			assertEquals("scp payload", Files.readString(dir.resolve("put.txt")));
			// 8 bytes are streamed into in.txt under dir, and the length passed must match the
			// data.
			assertTrue(ssh.putInputStream(new ByteArrayInputStream("streamed".getBytes()), 8, "in.txt", dir.toString()), ssh.getErrorStr());
			assertEquals("streamed", Files.readString(dir.resolve("in.txt")));
			assertTrue(ssh.getFile(dir.resolve("got.txt").toString(), dir.resolve("put.txt").toString(), false), ssh.getErrorStr());
			assertEquals("scp payload", Files.readString(dir.resolve("got.txt")));
			// getInputStream reads the remote file, and readNBytes(8) takes exactly its length.
			assertEquals("streamed", new String(ssh.getInputStream(dir.resolve("in.txt").toString()).readNBytes(8)));

			SSHTerminal term = ssh.getTerminal();
			assertNotNull(term, ssh.getErrorStr());
			// The history-unset command is sent once even though two commands follow.
			term.suppressHistory();
			assertEquals("terminal\n", term.executeCommand("echo terminal"));
			assertEquals("again\n", term.executeCommand("echo again"));
			// split with limit -1 keeps trailing empty pieces, so the number of occurrences is
			// pieces minus 1, and exactly 1 is expected.
			assertEquals(1, Files.readString(typed).split("unset HISTFILE", -1).length - 1, "history is unset once per session");
			assertTrue(term.lastCommandSuccessful());
			// The sudo variant is given the password and, here, reports root.
			assertEquals("root\n", term.executeSudoCommand("whoami", "secret", false));
			// the sudo rule's word "ALL" inside a word of the command is no place for the prefix
			assertEquals("SMALL\n", term.executeSudoCommand("echo SMALL", "secret", false));
			term.close();
			ssh.disconnect();
			// a client used again after disconnect connects anew
			assertEquals("again\n", ssh.executeCommand("echo again"), ssh.getErrorStr());
			ssh.disconnect();

			SSHClient wrong = new SSHClient("127.0.0.1", "tester", "nope");
			wrong.setPort(sshd.getPort());
			// With the wrong password, executeCommand returns null and authenticationFailed
			// reports true.
			assertNull(wrong.executeCommand("echo x"));
			assertTrue(wrong.authenticationFailed());
		} finally {
			// true stops the server at once, closing any open sessions.
			sshd.stop(true);
		}
	}

	@Test
	void m7_wsSecuritySignVerifyUsernameToken() throws Exception {
		KeyPair keys = rsa();
		X509Certificate signer = cert("signer", keys.getPublic(), 4, null);
		WSSecurityX509Profile x509 = new WSSecurityX509Profile("ks", "pw", "alias", "cert");
		// getEncoded on the RSA private key gives PKCS#8 bytes, which match the PRIVATE KEY label.
		x509.setKeyPEM(pem("PRIVATE KEY", keys.getPrivate().getEncoded()));
		x509.setCertPEM(pem("CERTIFICATE", signer.getEncoded()));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getElementsByTagNameNS find the Username and Signature
		// elements.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'>"
				+ "<soapenv:Header/><soapenv:Body><m:op xmlns:m='urn:m'>data</m:op></soapenv:Body></soapenv:Envelope>").getBytes()));
		// The policy adds both a username token and an X.509 signature, so afterwards the header
		// holds user bob and exactly one XML-DSig Signature element.
		SOAPWSUtil.applyWSPolicy(doc, new WSSecurityPolicy(new WSSecurityUsernameProfile("bob", "pw1"), x509));
		assertEquals("bob", doc.getElementsByTagNameNS("*", "Username").item(0).getTextContent());
		assertEquals(1, doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").getLength());

		// The clone is taken before verifying, so the later tampering changes only the copy and
		// doc stays as signed.
		Document tampered = (Document) doc.cloneNode(true);
		SOAPVerifier verifier = new SOAPVerifier(new SOAPCryptoProxy(signer));
		// On failure the verifier's last error becomes the message.
		assertTrue(verifier.verifySignedRequest(doc), verifier.getLastError());

		Document plain = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'>"
				+ "<soapenv:Body><m:op xmlns:m='urn:m'>more</m:op></soapenv:Body></soapenv:Envelope>").getBytes()));
		// sign returns the signed document as text. Parsing it again before verifying shows that
		// the serialized form still carries a valid signature.
		String signedText = new SOAPSigner(x509.getKeyPEM(), x509.getCertPEM()).sign(plain);
		assertTrue(new SOAPVerifier(new SOAPCryptoProxy(signer)).verifySignedRequest(
				dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signedText.getBytes("UTF-8")))), signedText);

		// The clone's signed body changes from data to evil, so its signature no longer matches.
		tampered.getElementsByTagNameNS("urn:m", "op").item(0).setTextContent("evil");
		SOAPVerifier refuser = new SOAPVerifier(new SOAPCryptoProxy(signer));
		assertFalse(refuser.verifySignedRequest(tampered));
		// a header with only a username token carries no signature to verify
		SOAPWSUtil.applyUsernameToken(plain, new WSSecurityUsernameProfile("bob", "pw1"));
		assertFalse(refuser.verifySignedRequest(plain));

		// one signer signs each document it is given
		SOAPSigner reused = new SOAPSigner(x509.getKeyPEM(), x509.getCertPEM());
		String envelope = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body><m:op xmlns:m='urn:m'>%s</m:op></soapenv:Body></soapenv:Envelope>";
		reused.sign(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(String.format(envelope, "first").getBytes())));
		// The second output must contain its own body text, second, showing that the signer is not
		// tied to the first document.
		assertTrue(reused.sign(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(String.format(envelope, "second").getBytes()))).contains("second"));
	}
}
