/*
 * Drives the HTTP client classes against a JDK HttpServer bound to an ephemeral loopback port. The
 * handler picks a response by path: by default it echoes method, URI, X-Test header and body, and
 * special paths give basic auth, redirects, a redirect loop, gzip, a body cut off mid-stream, N
 * bytes, a JSON document and a cookie. The server starts before all tests and stops after them,
 * and base holds its URL. The tests cover every verb, downloads and uploads, size caps, async
 * queueing, JSON rows, event watchers, cookie parsing, bounded streams, a one-socket file server
 * and the downloader's main.
 */
package com.glide.communications;

import static org.junit.jupiter.api.Assertions.*;

import com.glide.communications.AbstractStreamParser.Tuple;
import com.glide.communications.events.CeilOutputStream;
import com.glide.communications.events.HTTPEvent;
import com.glide.communications.json.JSONStreamParser;
import com.glide.communications.nio.AsyncHttpResponse;
import com.glide.communications.nio.IAsyncClientSupport;
import com.glide.communications.nio.QueueProducerHttpClient;
import com.glide.io.HTTPFileWriter;
import com.glide.outbound_tracking.RequestUri;
import com.glide.util.GlideProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;

import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Jobs P5, M1-M3, M10-M12: HTTP against a loopback com.sun.net.httpserver started here. */
class HttpJobsTest {

	static {
		// HTTPClient reads this once when it loads; another test may have loaded it already
		GlideProperties.set("glide.http.max_redirects", "3");
		// With a limit of 3, the endless 302s from /loop exhaust the redirects quickly, and m1
		// then sees status 400.
		HTTPClient.MAX_HTTP_REDIRECTS = GlideProperties.getInt("glide.http.max_redirects");
	}

	static HttpServer server;
	static String base;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the operating system choose a free port, and a backlog of 0 selects the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", HttpJobsTest::handle);
		// A cached thread pool lets the handler serve overlapping requests, such as m3's two async
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		InputStream in = ex.getRequestBody();
		// Gzip request bodies are inflated before echoing, so a compressed post echoes its plain
		// text.
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		// ISO-8859-1 maps each byte to one char, so body bytes pass through the echo unchanged.
		String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		byte[] out;
		int status = 200;
		// Without an Authorization header the server sends 401 with a Basic challenge. With one,
		// it echoes the credentials decoded after the six-character "Basic " prefix, for example
		// user:pw.
		if (path.equals("/auth") && ex.getRequestHeaders().getFirst("Authorization") == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"t\"");
			status = 401;
			out = "no".getBytes();
		} else if (path.equals("/auth"))
			out = new String(Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("Authorization").substring(6))).getBytes();
		else if (path.startsWith("/redirect") || path.equals("/loop")) {
			// Any path starting with /redirect points to /echo, while /loop points back to itself.
			ex.getResponseHeaders().set("Location", base + (path.equals("/loop") ? "/loop" : "/echo"));
			status = 302;
			out = new byte[0];
		} else if (path.equals("/gzip")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write("zipped".getBytes());
			}
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			out = bos.toByteArray();
		} else if (path.equals("/cut")) { // a chunked body that breaks off
			// A length of 0 makes the JDK server send chunked output. Throwing after one chunk
			// leaves the body without its terminating chunk, so the client gets the 4 bytes of
			// "part" and then a broken stream.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("part".getBytes());
			ex.getResponseBody().flush();
			throw new IOException("cut");
		} else if (path.startsWith("/bytes/"))
			out = "x".repeat(Integer.parseInt(path.substring(7))).getBytes();
		else if (path.equals("/json"))
			out = "{\"result\":{\"rows\":[{\"name\":\"a\",\"n\":1,\"o\":{\"k\":true},\"arr\":[1,2]},{\"name\":\"b\",\"n\":2.5,\"o\":{\"k\":null},\"arr\":[]}]}}".getBytes();
		else {
			if (path.equals("/cookie"))
				ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
			out = (ex.getRequestMethod() + "|" + ex.getRequestURI() + "|" + ex.getRequestHeaders().getFirst("X-Test") + "|" + body).getBytes(StandardCharsets.ISO_8859_1);
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		// The JDK server reads -1 as no body and 0 as chunked, so empty output must be sent as -1.
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	@Test
	void m1_requestsOfEveryVerb() throws Exception {
		// One request object is reused for every verb. The parameter and header go out each time,
		// so each echo carries ?q=1 and h.
		HTTPRequest r = new HTTPRequest(base + "/echo");
		r.addParameter("q", "1");
		r.addHeader("X-Test", "h");
		assertEquals("GET|/echo?q=1|h|", r.get().getBody());
		assertEquals("POST|/echo?q=1|h|p", r.post("p").getBody());
		assertEquals("PUT|/echo?q=1|h|u", r.put("u").getBody());
		assertEquals("PATCH|/echo?q=1|h|a", r.patch("a").getBody());
		assertEquals("DELETE|/echo?q=1|h|d", r.del("d").getBody());
		r.setUseGZip(true);
		// With gzip on, the body goes out compressed and the handler inflates it, so the echo
		// matches the plain text.
		assertEquals("POST|/echo?q=1|h|zipped body", r.post("zipped body").getBody());

		// The empty body reads as "" twice, so reading it does not consume it, and it also gives a
		// zero-length stream.
		HTTPResponse empty = new HTTPRequest(base + "/bytes/0").get();
		assertEquals("", empty.getBody());
		assertEquals("", empty.getBody());
		assertEquals(0, empty.getBodyAsStream().readAllBytes().length);

		HTTPRequest streamed = new HTTPRequest(base + "/echo");
		streamed.setUseGZip(true);
		// Chunked streaming combined with gzip still delivers both stream bodies intact. No X-Test
		// header is set, so the echo shows null.
		streamed.enableContentChunked();
		assertEquals("POST|/echo|null|s1", streamed.post(new ByteArrayInputStream("s1".getBytes())).getBody());
		assertEquals("PATCH|/echo|null|s2", streamed.patch(new ByteArrayInputStream("s2".getBytes())).getBody());

		HTTPRequest auth = new HTTPRequest(base + "/auth");
		auth.setBasicAuth("user", "pw");
		// The client answers the 401 challenge with the credentials, and the server echoes them
		// decoded.
		assertEquals("user:pw", auth.get().getBody());

		HTTPRequest gz = new HTTPRequest(base + "/gzip");
		gz.setAcceptGZIP(true);
		assertEquals("zipped", gz.get().getBody());

		// The 302 is followed for GET and for POST, and the POST body x reaches /echo.
		assertEquals("GET|/echo|null|", new HTTPRequest(base + "/redirect").get().getBody());
		assertEquals("POST|/echo|null|x", new HTTPRequest(base + "/redirect").post("x").getBody());
		HTTPRequest loop = new HTTPRequest(base + "/loop");
		loop.post("x");
		// Running past the redirect limit returns without an exception and leaves the last status
		// at 400.
		assertEquals(400, loop.getLastStatus());

		HTTPResponse cookie = new HTTPRequest(base + "/cookie").get();
		assertTrue(cookie.getCookies().get(0).startsWith("sid=42"));

		// The named host is never contacted: with the loopback server as proxy, the request line
		// carries the absolute URI, which the echo shows.
		HTTPRequest proxied = new HTTPRequest("http://downloads.example/echo");
		proxied.setupProxy("127.0.0.1", server.getAddress().getPort());
		assertEquals("GET|http://downloads.example/echo|null|", proxied.get().getBody());

		// Nothing listens on loopback port 1, so get returns null and the error message keeps the
		// refusal text.
		HTTPRequest down = new HTTPRequest("http://127.0.0.1:1/");
		assertNull(down.get());
		assertTrue(down.getErrorMessage().contains("Connection refused"), down.getErrorMessage());
		// SimpleHTTPClient.get appends its argument to the URL as the query string.
		assertEquals("GET|/x?a=b|null|", new SimpleHTTPClient(base + "/x").get("a=b"));
	}

	@Test
	void m2_downloadUploadCapAndRewind(@TempDir Path dir) throws Exception {
		File target = dir.resolve("f.bin").toFile();
		// The download writes the 3000 x characters into the target file.
		HTTPDownloader d = new HTTPDownloader(base + "/bytes/3000", new HTTPFileWriter(target.getPath()));
		assertTrue(d.download());
		assertEquals(3000, target.length());
		HTTPDownloader failed = new HTTPDownloader("http://127.0.0.1:1/f", new HTTPFileWriter(target.getPath()));
		assertFalse(failed.download());
		assertTrue(failed.haveError(), "an I/O failure is an error");
		File cut = dir.resolve("cut.bin").toFile();
		// /cut breaks off after 4 bytes, so the download fails and its file must not exist.
		assertFalse(new HTTPDownloader(base + "/cut", new HTTPFileWriter(cut.getPath())).download());
		assertFalse(cut.exists(), "a broken-off body is no download");

		// The upload runs once without and once with a progress listener, and both runs must
		// produce the same multipart body.
		for (boolean listen : new boolean[] { false, true }) {
			HTTPUploader up = new HTTPUploader(base + "/up");
			long[] seen = new long[2];
			if (listen)
				up.setStreamProgressListener((done, total) -> { seen[0] = done; seen[1] = total; });
			up.addInputStream(new ByteArrayInputStream("file-content".getBytes()), "a.txt", "text/plain", 12);
			String body = up.upload().getBody();
			assertTrue(body.startsWith("POST|/up|") && body.contains("filename=\"a.txt\"") && body.contains("file-content"), body);
			// done ends above 12 because it counts bytes sent, including the multipart wrapping,
			// while total reports the declared length of 12.
			if (listen)
				assertTrue(seen[0] > 12 && seen[1] == 12, Arrays.toString(seen));
		}

		// A limiter built with 150 and 2000 lets the first 100-byte response through and throws on
		// a second get to the same URL.
		HTTPRequestPayloadSizeLimiter cap = new HTTPRequestPayloadSizeLimiter(150, 2000);
		cap.setURL(base + "/bytes/100");
		assertEquals(100, cap.get().getBody().length());
		assertThrows(Exception.class, cap::get);
		// A plain request to /cut still returns a response, marked as an error, holding the 4
		// bytes that arrived.
		HTTPResponse broken = new HTTPRequest(base + "/cut").get();
		assertTrue(broken.haveError(), "a broken-off body is an error");
		assertEquals(4, broken.getResponseLength());

		// invoke with a string posts it, and rewind lets the same response be read again from the
		// start.
		StreamReader sr = new HTTPRequest(base + "/echo").invoke("abc");
		assertEquals("POST|/echo|null|abc", new String(sr.getInputStream().readAllBytes()));
		sr.rewind();
		assertEquals("POST|/echo|null|abc", new String(sr.getInputStream().readAllBytes()));
		sr.close();
	}

	@Test
	void m3_asyncResponsesArriveInTheQueue() throws Exception {
		// The supplier provides the client's thread factory, and each response goes into the given
		// queue tagged with its call's token.
		QueueProducerHttpClient client = QueueProducerHttpClient.get(() -> Executors.defaultThreadFactory());
		BlockingQueue<AsyncHttpResponse> queue = new LinkedBlockingQueue<>();
		client.execute(new HttpGet(base + "/echo?n=1"), queue, "t1");
		client.execute(new HttpGet(base + "/echo?n=2"), queue, "t2");
		Set<Object> tokens = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			// The two responses may arrive in either order, so their tokens are collected in a
			// set. poll waits up to 20 seconds and returns null on timeout, which then fails at
			// isSuccess.
			AsyncHttpResponse r = queue.poll(20, TimeUnit.SECONDS);
			assertTrue(r.isSuccess());
			assertEquals(200, r.getResponse().getStatusLine().getStatusCode());
			tokens.add(r.getToken());
		}
		assertEquals(Set.of("t1", "t2"), tokens);
	}

	@Test
	void m10_jsonDocumentToRows() throws Exception {
		// The parser reads the server's JSON and yields each row as a list of tuples. Nested
		// object o gives both an o/k column and o as JSON text, and arrays stay as text.
		JSONStreamParser p = new JSONStreamParser("/result/rows/rows", new URL(base + "/json").openStream(), 1, true, false);
		List<List<Tuple>> rows = new ArrayList<>();
		while (p.hasNext())
			rows.add(p.getNext());
		assertEquals(2, rows.size());
		assertEquals("[name=a, n=1, o/k=true, o={\"k\" : true}, arr=[1, 2]]", rows.get(0).toString());
		assertEquals("[name=b, n=2.5, o/k=null, o={\"k\" : null}, arr=[]]", rows.get(1).toString());
		// The headers list the columns in first-row order, with o/k ahead of its parent o.
		assertEquals(List.of("name", "n", "o/k", "o", "arr"), p.getHeaders());
	}

	@Test
	void m11_eventsTrackingCookiesErrorsBuffers() throws Exception {
		List<HTTPEvent> events = new ArrayList<>();
		List<RequestUri> uris = new ArrayList<>();
		// The watchers are static on HTTPClient, so they are cleared in finally to keep later
		// requests from feeding these lists.
		HTTPClient.setHTTPEventWatcher(events::add);
		HTTPClient.setOutboundUsageWatcher(new com.glide.outbound_tracking.IOutboundUsageEventWatcher() {
			@Override
			public void watch(RequestUri u) {
				uris.add(u);
			}
		});
		try {
			HTTPRequest r = new HTTPRequest(base + "/echo");
			r.setContentType("text/plain");
			r.post("abcde");
			new HTTPRequest(base + "/bytes/6000000").get(); // over the in-memory threshold
		} finally {
			HTTPClient.setHTTPEventWatcher(null);
			HTTPClient.setOutboundUsageWatcher(null);
		}
		assertEquals(200, events.get(0).getStatusCode());
		assertEquals("POST", events.get(0).getHttpMethod());
		assertEquals("abcde", events.get(0).getRequestBody());
		assertEquals(events.get(0).getResponseBody().length(), events.get(0).getResponseLength()); // the body read first
		assertEquals("/echo", uris.get(0).getPath());
		// The large body is still readable from its event and begins with the x characters.
		assertTrue(events.get(1).getResponseBody().startsWith("xxxxxxxx"), events.get(1).getResponseBody());

		// The header value is split into two cookies at the comma between them, even though b's
		// Expires date also contains a comma.
		List<?> cookies = new ClientCookies().analyzeCookies("a=\"1\"; Path=/x, b=2; Expires=Sun, 01-Jan-2040 00:00:00 GMT; Secure");
		assertEquals(2, cookies.size());
		ClientCookie a = (ClientCookie) cookies.get(0), b = (ClientCookie) cookies.get(1);
		// The quotes around 1 are stripped from the value.
		assertEquals("1", a.getValue());
		assertEquals("/x", a.getPath());
		assertTrue(b.isSecure() && b.getExpires() != null);

		// An unknown host maps to that message, and a ProtocolException maps to code 8.
		assertEquals("Unknown host", new HTTPCustomError.Builder(new UnknownHostException("h"), true).build().getMessage());
		assertEquals(8, new HTTPCustomError.Builder(new org.apache.commons.httpclient.ProtocolException("p"), true).build().getCode());

		CeilOutputStream ceil = new CeilOutputStream(5);
		ceil.write("abcde".getBytes(), 0, 5); // exactly the limit fits
		// One byte past the ceiling throws, and the five bytes already written stay readable.
		assertThrows(IOException.class, () -> ceil.write('f'));
		assertEquals("abcde", ceil.getString(null));
		// The limit counts total bytes: once 4 of 4 are written, both the array write and the
		// single-byte write throw.
		SizeLimitedOutputStream limited = new SizeLimitedOutputStream(new ByteArrayOutputStream(), 4);
		limited.write("abcd".getBytes(), 0, 4);
		assertThrows(SizeLimitedOutputStream.ByteLimitExceededException.class, () -> limited.write("e".getBytes(), 0, 1));
		assertThrows(SizeLimitedOutputStream.ByteLimitExceededException.class, () -> limited.write('e'));
		// data that failed to reach the temp file is not read back as if complete
		DiskBackedBufferedOutputStream full = new DiskBackedBufferedOutputStream(16, "t", ".tmp");
		full.fTempFile = new File("/dev/full"); // a disk with no room left
		// Writing 40000 bytes pushes data toward the temp file, where writes fail. flush must
		// report that failure, and getInputStream must refuse to read the partial data.
		full.write(new byte[40000]);
		assertThrows(IOException.class, full::flush);
		assertThrows(IOException.class, full::getInputStream);
	}

	@Test
	void m12_servesAFileOverOneSocket() throws Exception {
		// Each pass accepts one connection on a fresh thread and hands the socket to
		// HTTPRequestHandler for a single request.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// pom.xml is resolved against the working directory and must come back with 200 and
			// identical bytes; a missing file gets 404.
			for (String path : new String[] { "/pom.xml", "/no-such-file.txt" }) {
				Thread t = new Thread(() -> {
					try {
						new HTTPRequestHandler(ss.accept()).run();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				t.start();
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ss.getLocalPort() + path).openConnection();
				if (path.equals("/pom.xml")) {
					assertEquals(200, c.getResponseCode());
					assertArrayEquals(Files.readAllBytes(Paths.get("pom.xml")), c.getInputStream().readAllBytes());
				} else
					assertEquals(404, c.getResponseCode());
				// join waits at most 10 seconds for the handler thread to finish.
				t.join(10000);
			}
		}
	}

	@Test
	void p5_downloaderMainThroughTheProxySettings(@TempDir Path dir) throws Exception {
		// Pointing the proxy at the loopback server means main's download of an absolute URL is
		// answered by the echo handler.
		GlideProperties.set("glide.http.proxy_host", "127.0.0.1");
		GlideProperties.set("glide.http.proxy_port", String.valueOf(server.getAddress().getPort()));
		String cwd = System.getProperty("user.dir");
		// Where backslash is not a path separator, this is a single file name in the working
		// directory.
		File out = new File("c:\\tmp\\a.zip");
		try {
			HTTPDownloader.main(new String[0]);
			assertTrue(out.isFile());
			assertEquals("GET|http://downloads.example/glide/distribution/builds/agent/agent.win.zip|null|", Files.readString(out.toPath()));
		} finally {
			out.delete();
			// An empty proxy host keeps later requests from going through the proxy.
			GlideProperties.set("glide.http.proxy_host", "");
			// main must leave user.dir unchanged.
			assertEquals(cwd, System.getProperty("user.dir"));
		}
	}
}
