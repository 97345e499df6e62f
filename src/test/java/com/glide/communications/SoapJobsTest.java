/*
 * Runs the SOAP client code against two loopback services: a record SOAP service whose tables the
 * tests fill directly, and an HTTP server bound once for the class that serves a WSDL, the schema
 * it imports and an echo endpoint. start() must finish before any test, because wsdl() embeds
 * wsBase, which exists only after the server is bound to a free port. Both services live in static
 * fields shared by every test, and stop() shuts both down after the last test. m6 and m8 go
 * through the record service, while m9 and u11 fetch and call the WSDL service.
 */
package com.glide.communications;

import static org.junit.jupiter.api.Assertions.*;

import com.glide.communications.soap.SOAPRequest;
import com.glide.communications.soap.SOAPResponse;
import com.glide.communications.standin.RecordSoapService;
import com.glide.soapui.GlideWSDLInterface;
import com.glide.soapui.GlideWSDLInterfaceBuilder;
import com.glide.soapui.GlideWSDLLoader;
import com.glide.util.WSClient;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

import org.junit.jupiter.api.*;
import org.w3c.dom.Element;

/** Jobs M6, M8 (record SOAP stand-in of stubs/), M9 and U11 (loopback WSDL and SOAP service started here). */
class SoapJobsTest {

	/**
	 * Rows added by row() go straight into this service's tables, and the SOAP requests in m6 then
	 * read them back.
	 */
	static RecordSoapService records;
	static HttpServer wsdlServer;
	static String wsBase;

	/**
	 * Declares echo with a single string child named text, and echoResponse as a plain string. It
	 * is served separately at /types.xsd so that the WSDL has to import it.
	 */
	static final String XSD = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
			+ "<xsd:element name='echo'><xsd:complexType><xsd:sequence><xsd:element name='text' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:element>"
			+ "<xsd:element name='echoResponse' type='xsd:string'/></xsd:schema>";

	/**
	 * Built on each request because it needs wsBase. Its inline schema, in namespace urn:w, only
	 * imports urn:t from /types.xsd. The document/literal binding gives the single operation echo
	 * the SOAP action urn:t#echo and the address wsBase/ep.
	 */
	static String wsdl() {
		return "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:tns='urn:t' xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
				+ "<types><xsd:schema targetNamespace='urn:w'><xsd:import namespace='urn:t' schemaLocation='" + wsBase + "/types.xsd'/></xsd:schema></types>"
				+ "<message name='in'><part name='p' element='tns:echo'/></message><message name='out'><part name='p' element='tns:echoResponse'/></message>"
				+ "<portType name='PT'><operation name='echo'><input message='tns:in'/><output message='tns:out'/></operation></portType>"
				+ "<binding name='B' type='tns:PT'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
				+ "<operation name='echo'><soap:operation soapAction='urn:t#echo'/><input><soap:body use='literal'/></input><output><soap:body use='literal'/></output></operation></binding>"
				+ "<service name='S'><port name='P' binding='tns:B'><soap:address location='" + wsBase + "/ep'/></port></service></definitions>";
	}

	@BeforeAll
	static void start() throws Exception {
		records = new RecordSoapService();
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		wsdlServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Reads the actual port back, since it is only known once the server is bound.
		wsBase = "http://127.0.0.1:" + wsdlServer.getAddress().getPort();
		// A single context at "/" receives every path, so the WSDL, the schema and the echo
		// endpoint share one handler.
		wsdlServer.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String out;
			if (path.equals("/svc.wsdl"))
				out = wsdl();
			else if (path.equals("/types.xsd"))
				out = XSD;
			else {
				// the echo service: answers the text of the request upper-cased, if the SOAPAction is right
				String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// Captures the text of a text element, with or without a namespace prefix, up to
				// the next '<'. For example, "<ns:text>hello<" yields "hello".
				Matcher m = Pattern.compile("<(?:\\w+:)?text>([^<]*)<").matcher(req);
				// Quotes are stripped from the SOAPAction header, so both "urn:t#echo" and its
				// quoted form are accepted. Any other action, or no text element, is answered with
				// "?".
				String text = m.find() && "urn:t#echo".equals(ex.getRequestHeaders().getFirst("SOAPAction").replace("\"", "")) ? m.group(1).toUpperCase() : "?";
				out = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body><echoResponse xmlns='urn:t'>" + text
						+ "</echoResponse></soapenv:Body></soapenv:Envelope>";
			}
			// The length is counted in UTF-8 bytes rather than chars, so the declared content
			// length matches what is written.
			byte[] b = out.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		wsdlServer.start();
	}

	@AfterAll
	static void stop() {
		// stop(0) does not wait for exchanges still in progress.
		records.stop();
		wsdlServer.stop(0);
	}

	/**
	 * kv alternates column name and value. An odd count throws at kv[i + 1], and LinkedHashMap
	 * keeps the columns in the order given.
	 */
	static void row(String table, String... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			r.put(kv[i], kv[i + 1]);
		records.getTable(table).add(r);
	}

	@Test
	void m6_soapRequestStreamsAndWriters() throws Exception {
		// Two of the three rows have state open, so a getKeys filtered on open should answer k1
		// and k2.
		row("task", "sys_id", "k1", "number", "T1", "state", "open");
		row("task", "sys_id", "k2", "number", "T2", "state", "open");
		row("task", "sys_id", "k3", "number", "T3", "state", "closed");

		SOAPStreamWriter sw = new SOAPStreamWriter();
		sw.startElement("getKeys");
		sw.addElement("state", "open");
		sw.endElement();
		sw.endDocument();
		String request = sw.getDocumentAsString();
		assertTrue(request.contains("<getKeys><state>open</state></getKeys>"), request);
		// getSize must report the document's length in UTF-8 bytes, not in chars.
		assertEquals(request.getBytes(StandardCharsets.UTF_8).length, sw.getSize());
		// a deferred element closes the start tag left open by an attribute
		BufferedXMLStreamWriter bw = new BufferedXMLStreamWriter();
		bw.startElement("r");
		bw.addAttribute("a", "1");
		// The deferred element takes its place here, before e, even though its content is written
		// later through d1.
		BufferedXMLStreamWriter.DeferredElementReference d1 = bw.startDeferredElement("d1");
		bw.addElement("e", "y");
		// a start tag in a deferred element leaves the main writer's own state as it was
		d1.startElement("i");
		BufferedXMLStreamWriter.DeferredElementReference d2 = bw.startDeferredElement("d2");
		bw.addElement("f", "z");
		// The first endElement closes i and the second closes d1, which gives "<d1><i/></d1>" in
		// the result.
		d1.endElement();
		d1.endElement();
		d1.close();
		d2.endElement();
		d2.close();
		bw.endElement();
		bw.endDocument();
		assertTrue(bw.getDocumentAsString().endsWith("<r a=\"1\"><d1><i/></d1> <e>y</e><d2/><f>z</f></r>"), bw.getDocumentAsString());
		// a segment spilled to disk leaves the destination open for the rest of the document
		BufferedXMLStreamWriter big = new BufferedXMLStreamWriter();
		big.startElement("r");
		// 300 * 1024 chars of text make the segment before d large, so the deferred element starts
		// after it has been spilled.
		big.addElement("t", "x".repeat(300 * 1024));
		BufferedXMLStreamWriter.DeferredElementReference d = big.startDeferredElement("d");
		d.endElement();
		d.close();
		big.addElement("f", "z");
		big.endElement();
		big.endDocument();
		assertTrue(new String(big.getAsInputStream().readAllBytes(), StandardCharsets.UTF_8).endsWith("x</t><d/><f>z</f></r>"));
		// once closed, the piped stream ends instead of blocking its reader
		big.close();
		// assertTimeoutPreemptively runs the read on another thread and fails after 10 seconds, so
		// a reader that blocks fails the test instead of hanging it.
		assertEquals(-1, assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> big.getAsInputStream().read()));

		// The path task.do?SOAP, appended to the service URL, selects the task table filled above.
		SOAPRequest req = new SOAPRequest(records.getURL() + "task.do?SOAP");
		req.setAction("getKeys");
		req.setDocument(request);
		SOAPResponse resp = req.send();
		// The getKeys answer carries every matching key in one comma-separated sys_id element.
		assertEquals("k1,k2", resp.getDocument().getDocument().getElementsByTagName("sys_id").item(0).getTextContent());

		// invoke() returns a stream reader instead of a parsed document, and KeysStreamReader
		// splits the keys as it reads them.
		KeysStreamReader keys = new KeysStreamReader(req.invoke());
		assertEquals(2, keys.getCount());
		assertEquals("k1", keys.next());
		assertEquals("k2", keys.next());
		assertNull(keys.next());
		keys.close();
		String noCount = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body><getKeysResponse><sys_id>k1,k2</sys_id></getKeysResponse></soapenv:Body></soapenv:Envelope>";
		keys = new KeysStreamReader(new StreamReader(new ByteArrayInputStream(noCount.getBytes()), false));
		assertTrue(keys.hasNext()); // the count element is optional
		assertEquals("k1", keys.next());
		// The count is 2 after only the first key has been read, so without a count element it
		// comes from the split key list.
		assertEquals(2, keys.getCount());
		assertEquals("k2", keys.next());
		assertFalse(keys.hasNext());
		keys.close();

		req.setAction("getRecords");
		req.setDocument(request.replace("getKeys", "getRecords"));
		RecordsStreamReader recs = new RecordsStreamReader(req.invoke(), "getRecords");
		assertEquals(2, recs.getCount());
		assertEquals("T1", recs.next().get("number"));
		// One reader gives the first record as a map and the second as a DOM element.
		Element second = recs.nextAsDOMElement();
		assertEquals("T2", second.getElementsByTagName("number").item(0).getTextContent());
		assertFalse(recs.hasNext());
		recs.close();

		req.setAction("nope");
		// With an unknown action, send() returns null and the fault text is kept as the error
		// body.
		assertNull(req.send());
		assertTrue(req.haveError() && req.getErrorBody().contains("unknown SOAP action nope"));
		SOAPStreamReader fault = req.invoke();
		assertTrue(fault.hasSOAPFault());
		assertEquals("unknown SOAP action nope", fault.getSOAPFaultString());

		// scanToNextElement stops at r and nextXmlEvent steps past it, so nextElement returns the
		// children a and b and then null.
		DOMElementStreamReader dom = new DOMElementStreamReader(new ByteArrayInputStream("<r><a x='1'>A</a><b>B</b></r>".getBytes()));
		dom.scanToNextElement();
		dom.nextXmlEvent();
		assertEquals("1", dom.nextElement().getAttribute("x"));
		assertEquals("B", dom.nextElement().getTextContent());
		assertNull(dom.nextElement());
	}

	@Test
	void m8_remoteRecordsAndAggregates() {
		String url = records.getURL();
		// Three incidents, two of them with priority 2, which the query and aggregate below count
		// on.
		String[][] data = { { "disk", "1" }, { "cpu", "2" }, { "net", "2" } };
		String first = null;
		for (String[] d : data) {
			RemoteGlideRecord gr = new RemoteGlideRecord(url, "incident");
			gr.setValue("short_description", d[0]);
			gr.setValue("priority", d[1]);
			String id = gr.insert();
			assertNotNull(id);
			// Keeps the sys_id of the first insert, the disk row, for the update and delete steps.
			first = first == null ? id : first;
		}

		RemoteGlideRecord q = new RemoteGlideRecord(url, "incident");
		q.addQuery("priority", "2");
		// In descending order of short_description, the two priority-2 rows come back as net and
		// then cpu.
		q.orderByDesc("short_description");
		assertTrue(q.query());
		assertEquals(2, q.getRowCount());
		assertTrue(q.next());
		assertEquals("net", q.getValue("short_description"));
		assertTrue(q.next());
		assertEquals("cpu", q.getValue("short_description"));
		assertFalse(q.next());

		RemoteGlideRecord batched = new RemoteGlideRecord(url, "incident");
		// The three-argument form takes an operator, and all three rows have a priority above 0.
		batched.addQuery("priority", ">", "0");
		batched.setLimit(2);
		assertTrue(batched.query());
		List<String> seen = new ArrayList<>();
		while (batched.next())
			seen.add(batched.getValue("short_description"));
		assertEquals(List.of("disk", "cpu", "net"), seen); // the limit is the batch size of the reads

		RemoteGlideRecord upd = new RemoteGlideRecord(url, "incident");
		// get() loads the disk row by its sys_id, and update() then changes its priority from 1 to
		// 3.
		assertTrue(upd.get(first));
		upd.setValue("priority", "3");
		assertTrue(upd.update());
		RemoteGlideRecord check = new RemoteGlideRecord(url, "incident");
		assertTrue(check.get(first));
		assertEquals(3, check.getIntValue("priority"));
		assertTrue(check.delete());
		// A fresh record cannot load the deleted sys_id, which shows the delete reached the
		// service.
		assertFalse(new RemoteGlideRecord(url, "incident").get(first));

		RemoteGlideRecord single = new RemoteGlideRecord(url, "incident");
		single.setValue("short_description", "os");
		single.setValue("priority", "5");
		assertNotNull(single.insert());
		// The table now holds cpu and net at priority 2 and os at priority 5. The groups are
		// therefore priority 2 with count 2 and sum 4, and priority 5 with count 1.
		RemoteGlideAggregate agg = new RemoteGlideAggregate(url, "incident");
		agg.addAggregate("COUNT", "priority");
		agg.addAggregate("SUM", "priority");
		agg.groupBy("priority");
		agg.addHaving("COUNT", "priority", ">", "1"); // leaves out the group of priority 5
		assertTrue(agg.query());
		assertTrue(agg.next());
		assertEquals("2", agg.getValue("priority"));
		assertEquals(2, agg.getIntAggregate("COUNT", "priority"));
		assertEquals(4, agg.getIntAggregate("SUM", "priority"));
		assertFalse(agg.next());
	}

	@Test
	void m9_importWsdlWithAnImport() throws Exception {
		// The loader fetches svc.wsdl and then the imported types.xsd, both from the loopback
		// server.
		GlideWSDLInterface iface = GlideWSDLInterfaceBuilder.importWsdl(new GlideWSDLLoader(wsBase + "/svc.wsdl"));
		assertEquals(Set.of("echo"), iface.getAllFunctions());
		// The endpoint comes from the soap:address of the single port, which is wsBase + "/ep".
		assertEquals(wsBase + "/ep", iface.getEndpoint(iface.getOperations().get("echo")));
		assertEquals("urn:t#echo", iface.getSoapAction("echo"));
		String sample = iface.createSoapMessage("echo");
		// (?s) lets '.' match line breaks. The space after echo requires an attribute, such as a
		// namespace declaration, on the element, and a text child must follow it.
		assertTrue(sample.contains("http://schemas.xmlsoap.org/soap/envelope/") && sample.matches("(?s).*<(\\w+:)?echo .*<(\\w+:)?text>.*"), sample);
	}

	@Test
	void u11_wsClientCallsAnOperationFromItsWsdl() throws Exception {
		WSClient ws = new WSClient(wsBase + "/svc.wsdl");
		// parse() fetches and reads the WSDL, and isValid() reports whether that worked, with
		// getErrorMessage() giving the reason.
		ws.parse();
		assertTrue(ws.isValid(), ws.getErrorMessage());
		ws.setMethodName("echo");
		ws.setParameter("text", "hello");
		// The echo handler only upper-cases "hello" to "HELLO" when the SOAPAction header is
		// urn:t#echo, so this result also shows that the client sent the action named in the WSDL.
		assertEquals("HELLO", ws.invoke("//echoResponse"));
	}
}
