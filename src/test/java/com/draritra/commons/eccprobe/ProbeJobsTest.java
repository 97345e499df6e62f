/*
 * Runs the REST probe classes against an in-process HTTP server on loopback and inspects what they
 * report through a proxy-based probe runtime. The server starts once for the class on a free port.
 * Its /echo context returns the request's method, raw query, Authorization and X-Sig headers and
 * body, joined by bars. Its /aws context fails every odd-numbered call with a throttling error.
 * Each scenario builds its own Runtime, fills parameters, runs preProcess and then probe, and
 * checks the recorded results, parameters and output document. The /aws counters are static and
 * shared, so the AWS checks depend on the order of the scenarios within the one test.
 */
package com.draritra.commons.eccprobe;

import static org.junit.jupiter.api.Assertions.*;

import com.glide.util.GlideProperties;
import com.glide.util.XMLDocument;
import com.glide.util.XMLUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Job C8: REST probes against a loopback HTTP server, run by a probe runtime that the test
 * supplies in place of the agent's.
 */
class ProbeJobsTest {
	private static HttpServer fServer;
	/**
	 * Scheme, loopback host and the port the server was given; every source URL is built from it.
	 */
	private static String fBase;
	/**
	 * Counts /aws calls across the whole class; its parity decides whether a call is throttled.
	 */
	private static final AtomicInteger fAwsCalls = new AtomicInteger();
	/**
	 * Every /aws request body in arrival order, so later checks can pick calls out by position.
	 */
	private static final List<String> fAwsBodies = new ArrayList<>();

	@BeforeAll
	static void start() throws IOException {
		// Port 0 asks the system for a free port, which is read back after start.
		fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers with what it received: method, query, authorization, signature header, body
		fServer.createContext("/echo", x -> reply(x, 200, x.getRequestMethod() + "|" + x.getRequestURI().getRawQuery() + "|"
				+ x.getRequestHeaders().getFirst("Authorization") + "|" + x.getRequestHeaders().getFirst("X-Sig") + "|"
				+ new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		// throttles every first call of a pair, as the cloud API does past its rate
		fServer.createContext("/aws", x -> {
			fAwsBodies.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Calls 1, 3, 5 get a 400 throttling reply and calls 2, 4, 6 get 200, so one retry
			// after each throttled call succeeds.
			if (fAwsCalls.incrementAndGet() % 2 == 1)
				reply(x, 400, "<ErrorResponse><Error><Code>Throttling</Code><Message>Rate exceeded</Message></Error></ErrorResponse>");
			else
				reply(x, 200, "<ok/>");
		});
		fServer.start();
		fBase = "http://127.0.0.1:" + fServer.getAddress().getPort();
	}

	private static void reply(HttpExchange x, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// Every reply carries a custom header and a cookie, so header capture and cookie output
		// can be checked on the probe side.
		x.getResponseHeaders().add("X-Served", "c8");
		x.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
		// The content length is the UTF-8 byte count, which can differ from the character count.
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	@AfterAll
	static void stop() {
		fServer.stop(0);
	}

	/** The probe runtime: parameters, an output document, results, errors and script objects. */
	static class Runtime {
		final Map<String, String> fParams = new HashMap<>();
		/**
		 * Maps a script object name to the code run in its place; callScriptObject hands it the
		 * probe found as the first element of its third argument.
		 */
		final Map<String, Consumer<AECCProbe>> fScripts = new HashMap<>();
		final XMLDocument fOut = new XMLDocument("results");
		final List<String> fResults = new ArrayList<>();
		String fError;

		/**
		 * Dispatches on method name: parameter calls read and write fParams, element calls build
		 * into fOut, results and errors are recorded, and any other method throws, so an
		 * unexpected call fails the test.
		 */
		IECCProbeProxy proxy() {
			return (IECCProbeProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IECCProbeProxy.class },
					(p, m, a) -> switch (m.getName()) {
						// The two-argument form falls back to the given default when the parameter
						// is absent.
						case "getParameter" -> a.length == 1 ? fParams.get(a[0]) : fParams.getOrDefault(a[0], (String) a[1]);
						case "hasParameter" -> fParams.containsKey(a[0]);
						case "setParameter" -> fParams.put((String) a[0], (String) a[1]);
						case "createElement" -> a.length == 1 ? fOut.createElement((String) a[0]) : fOut.createElement((String) a[0], (String) a[1]);
						// setCurrent and pop return nothing, so yield null completes the switch
						// expression.
						case "setCurrent" -> { fOut.setCurrent((org.w3c.dom.Element) a[0]); yield null; }
						case "pop" -> { fOut.pop(); yield null; }
						case "createOutputResult" -> fResults.add((String) a[0]);
						case "setError" -> fError = String.valueOf(a[0]);
						// A name with no registered script causes a NullPointerException here,
						// which fails the probe run.
						case "callScriptObject" -> { fScripts.get(a[0]).accept((AECCProbe) ((Object[]) a[2])[0]); yield null; }
						// Returning null leaves the probe with no proxy host configuration.
						case "getProxyHostConfig" -> null;
						default -> throw new UnsupportedOperationException(m.getName());
					});
		}

		/** Runs a probe the way the agent does: pre-process, then probe. */
		Runtime run(AECCProbe probe) {
			// preProcess runs before probe, in the order the test treats as the agent's.
			probe.preProcess();
			probe.probe();
			return this;
		}
	}

	@Test
	void c8RestProbesSingleBatchSigningAndThrottledRetry() throws Exception {
		Runtime single = new Runtime();
		single.fParams.putAll(Map.of("source", fBase + "/echo", "name", "PUT", "content", "hello", "rest_user", "u",
				"rest_password", "p", "message_headers", "<f><field name=\"Accept\" value=\"text/plain\"/></f>"));
		single.run(new RESTProbe(single.proxy()));
		assertNull(single.fError);
		// The echo shows PUT taken from name, no query, the Authorization value the test expects
		// for user u and password p, no X-Sig, and the content as the body.
		assertEquals(List.of("PUT|null|Basic dTpw|null|hello"), single.fResults);
		assertEquals("200", single.fParams.get("http_status_code"));
		// The JDK server's Headers class stores a name with only its first letter upper-case, so
		// X-Served arrives as X-served and is looked up that way.
		assertEquals("c8", single.fOut.selectSingleNodeText("//httpHeader[@name='X-served']/@value"));
		// The cookie from Set-Cookie is expected somewhere in the output document text.
		assertTrue(single.fOut.toString().contains("sid=42"));

		Runtime signed = new Runtime();
		signed.fParams.putAll(Map.of("source", fBase + "/echo", "name", "get", "message_parameters",
				"<f><field name=\"q\" value=\"1+2\"/></f>", "signing_script_include_name", "Signer"));
		// Stands in for a signing script: it sets message_headers to an X-Sig field holding the
		// hex hash of the source URL, and the echo later shows that header arrived.
		signed.fScripts.put("Signer", probe -> probe.setParameter("message_headers",
				"<f><field name=\"X-Sig\" value=\"" + Integer.toHexString(probe.getParameter("source").hashCode()) + "\"/></f>"));
		signed.run(new SigningRESTProbe(signed.proxy()));
		// The lower-case name get goes out as GET, the message parameter becomes the query q=1+2,
		// and the body is empty.
		assertEquals("GET|q=1+2|null|" + Integer.toHexString((fBase + "/echo").hashCode()) + "|", signed.fResults.get(0));
		// The encoded parameters are also expected back in content.
		assertEquals("q=1+2", signed.fParams.get("content"));

		Runtime batch = new Runtime();
		// Two requests: a GET whose endpoint already carries a query, and a mixed-case Post with a
		// body, a user and a password.
		batch.fParams.put("batched_requests", "<requests>"
				+ "<request><p name=\"endpoint\" value=\"" + fBase + "/echo?a=1\"/><p name=\"function\" value=\"GET\"/></request>"
				+ "<request><p name=\"endpoint\" value=\"" + fBase + "/echo\"/><p name=\"function\" value=\"Post\"/>"
				+ "<p name=\"content\" value=\"body2\"/><p name=\"user\" value=\"u\"/><p name=\"password\" value=\"p\"/></request></requests>");
		batch.run(new RESTProbe(batch.proxy()));
		// A batch yields one result, an XML document with one response element per request, in
		// request order.
		Document responses = XMLUtil.parse(batch.fResults.get(0));
		assertEquals("GET|a=1|null|null|", XMLUtil.getText(responses, "//response[1]/response_body"));
		// The mixed-case Post is expected to go out upper-cased as POST.
		assertEquals("POST|null|Basic dTpw|null|body2", XMLUtil.getText(responses, "//response[2]/response_body"));
		assertEquals("200", XMLUtil.getText(responses, "//response[2]/response_code"));

		// With max_retries at 1, a throttled call is retried once; the global property stays set
		// for the rest of the test.
		GlideProperties.set("glide.eccprobe.awsrestprobe.max_retries", "1");
		Runtime aws = new Runtime();
		aws.fParams.putAll(Map.of("source", fBase + "/aws", "name", "get"));
		int[] signings = { 0 };
		aws.fScripts.put("AWSRequestSigner", probe -> signings[0]++);
		// Call 1 is throttled and call 2 succeeds, so one result, two calls and a single signing
		// are expected.
		aws.run(new AWSRESTProbe(aws.proxy()));
		assertEquals(List.of("<ok/>"), aws.fResults);
		assertEquals(2, fAwsCalls.get());
		assertEquals(1, signings[0]);

		// a throttled request with a body is resent with the same body
		Runtime awsPost = new Runtime();
		awsPost.fParams.putAll(Map.of("source", fBase + "/aws", "name", "post", "content", "Action=RunInstances&Count=2"));
		awsPost.fScripts.put("AWSRequestSigner", probe -> signings[0]++);
		awsPost.run(new AWSRESTProbe(awsPost.proxy()));
		// Calls 3 and 4 are this request's throttled attempt and its retry, and both must carry
		// the same body.
		assertEquals(List.of("Action=RunInstances&Count=2", "Action=RunInstances&Count=2"), fAwsBodies.subList(2, 4));

		// batched requests go out as they are given, each retried on its own
		Runtime awsBatch = new Runtime();
		// Reuses the earlier batch definition, whose endpoints are /echo, so neither request is
		// throttled here.
		awsBatch.fParams.put("batched_requests", batch.fParams.get("batched_requests"));
		awsBatch.fScripts.put("AWSRequestSigner", probe -> signings[0]++);
		awsBatch.run(new AWSRESTProbe(awsBatch.proxy()));
		assertEquals("GET|a=1|null|null|", XMLUtil.getText(XMLUtil.parse(awsBatch.fResults.get(0)), "//response[1]/response_body"));
	}
}
