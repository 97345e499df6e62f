/*
 * Runs a WSClient against a local HttpServer that serves both a WSDL and the echo endpoint it
 * describes. The server listens on a free port, and each WSDL request fills that port into the
 * template, so soap:address points back at the same server. The echo handler records the
 * SOAPAction header, pulls the text element from the request and replies with a document-literal
 * envelope. The test then checks the action sent, the answer queried by XPath and the raw answer,
 * and stops the server in finally.
 */
package com.glide.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Job U11: call a SOAP service from its WSDL.
 */
public class UtilSoapJobsTest {

	/**
	 * A document-literal WSDL with one operation, echo, whose action is urn:u11#echo;
	 * String.format replaces %d in the address with the server port.
	 */
	private static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
			+ " xmlns:tns='urn:u11' xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:u11' name='Echo'>"
			+ "<types><xsd:schema targetNamespace='urn:u11'>"
			+ "<xsd:element name='echo'><xsd:complexType><xsd:sequence><xsd:element name='text' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:element>"
			+ "<xsd:element name='echoResponse'><xsd:complexType><xsd:sequence><xsd:element name='result' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:element>"
			+ "</xsd:schema></types>"
			+ "<message name='echoIn'><part name='parameters' element='tns:echo'/></message>"
			+ "<message name='echoOut'><part name='parameters' element='tns:echoResponse'/></message>"
			+ "<portType name='EchoPort'><operation name='echo'><input message='tns:echoIn'/><output message='tns:echoOut'/></operation></portType>"
			+ "<binding name='EchoBinding' type='tns:EchoPort'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
			+ "<operation name='echo'><soap:operation soapAction='urn:u11#echo'/><input><soap:body use='literal'/></input>"
			+ "<output><soap:body use='literal'/></output></operation></binding>"
			+ "<service name='EchoService'><port name='EchoPort' binding='tns:EchoBinding'><soap:address location='http://127.0.0.1:%d/echo'/></port></service>"
			+ "</definitions>";

	/**
	 * Sends a 200 with the exact byte length of the UTF-8 body, and closing the body stream
	 * finishes the exchange.
	 */
	private static void reply(HttpExchange ex, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	/** U11: the WSDL is read, the request built from it is sent with its SOAPAction, the answer queried. */
	@Test
	public void wsdlCall() throws Exception {
		// Port 0 asks the system for a free port, which is read back before the contexts are
		// created.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int port = server.getAddress().getPort();
		// A one-element array lets the handler lambda store the header for the test thread to
		// check.
		String[] action = new String[1];
		server.createContext("/wsdl", ex -> reply(ex, String.format(WSDL, port)));
		server.createContext("/echo", ex -> {
			// HttpServer looks up header names without regard to case, so "SoapAction" matches a
			// SOAPAction header.
			action[0] = ex.getRequestHeaders().getFirst("SoapAction");
			String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The XPath "//text" finds the text element wherever the client nests it inside the
			// envelope.
			String text = XMLUtil.getText(XMLUtil.parse(req), "//text");
			reply(ex, "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>"
					+ "<echoResponse><result>got:" + text + "</result></echoResponse></s:Body></s:Envelope>");
		});
		server.start();
		try {
			WSClient ws = new WSClient("http://127.0.0.1:" + port + "/wsdl");
			// parse fetches and reads the WSDL, after which listMethods reports only "echo".
			ws.parse();
			assertEquals("echo", String.join(",", ws.listMethods()));
			ws.setMethodName("echo");
			ws.setParameter("text", "hello");
			// With an XPath, invoke returns the matching text "got:hello"; without one, the later
			// call returns the body content without the Envelope and Body wrappers.
			assertEquals("got:hello", ws.invoke("//result"));
			assertEquals("urn:u11#echo", action[0]);
			assertEquals("<echoResponse><result>got:hello</result></echoResponse>", ws.invoke());
		} finally {
			server.stop(0);
		}
	}
}
