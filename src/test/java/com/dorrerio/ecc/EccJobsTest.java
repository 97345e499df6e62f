/*
 * Drives one output and one input queue message through record inserts against a local
 * RecordSoapService and checks the rows it keeps in its ecc_queue table, rows 0 and 1 in insertion
 * order. The default key provider is swapped for a fixed test key so encrypted payloads can be
 * read back. The finally block restores the provider and stops the service whatever the assertions
 * do.
 */
package com.dorrerio.ecc;

import static org.junit.jupiter.api.Assertions.*;

import com.draritra.commons.CommonsJobsTest.TestKeys;
import com.draritra.commons.ParameterEncrypter;
import com.glide.communications.RemoteGlideRecordFactory;
import com.glide.communications.standin.RecordSoapService;
import com.glide.util.AutomationEncrypter;
import com.glide.util.IAutomationEncryptionKeyProvider;
import com.glide.util.XMLParameters;
import com.glide.util.XMLUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job C11: queue messages stored and read as records through RemoteGlideRecord and the stand-in
 * of the record SOAP service.
 */
class EccJobsTest {

	@Test
	void c11QueueMessagesAsRecords() throws Exception {
		RecordSoapService service = new RecordSoapService();
		IAutomationEncryptionKeyProvider before = AutomationEncrypter.getDefaultKeyProvider();
		ParameterEncrypter.setDefaultKeyProvider(new TestKeys("AAECAwQFBgcICQoLDA0ODxAREhMUFRYX"));
		try {
			RemoteGlideRecordFactory factory = new RemoteGlideRecordFactory(service.getURL());
			ECCOutputMessage out = new ECCOutputMessage(factory, "mid1", service.getURL());
			out.setTopic("RESTProbe");
			out.setName("get");
			out.addParameter("source", "10.0.0.1");
			String outId = out.insert();
			List<Map<String, String>> queue = service.getTable("ecc_queue");
			assertEquals(outId, queue.get(0).get("sys_id"));
			assertEquals("output", queue.get(0).get("queue"));
			assertEquals("2", queue.get(0).get("priority"));

			// an input payload that asks for it is stored encrypted
			ECCInputMessage in = new ECCInputMessage(factory, "mid1", service.getURL());
			in.setTopic("RESTProbe");
			in.setState("ready");
			// The enc_input_payload parameter set to true is what makes insert store this payload
			// encrypted, as the next assertion checks.
			in.setPayload("<parameters><parameter name=\"enc_input_payload\" value=\"true\"/><parameter name=\"x\" value=\"1\"/></parameters>");
			String inId = in.insert();
			assertTrue(ParameterEncrypter.isFullyEncrypted(queue.get(1).get("payload")));

			ECCInputMessage reader = new ECCInputMessage(factory, "mid1", service.getURL());
			reader.setTopic("RESTProbe");
			assertTrue(reader.query());
			assertTrue(reader.next());
			assertEquals(inId, reader.getSysID());
			// The payload comes back as parseable plain parameter XML although row 1 holds it
			// encrypted.
			assertEquals("1", new XMLParameters(reader.getPayload()).getMap().get("x"));
			assertEquals("1", reader.getParameters().get("x")); // read from the stored, encrypted payload
			assertFalse(reader.next());
			// stampComplete writes the new state into the same row, which the shared queue list
			// shows.
			reader.stampComplete();
			assertEquals("processed", queue.get(1).get("state"));

			// Serializing the output message's document and rebuilding it with fromXML must keep
			// its name, topic, queue and parameters.
			ECCMessage copy = ECCMessage.fromXML(factory, "ecc_queue", XMLUtil.toString(out.toDocument()));
			assertEquals("get RESTProbe output", copy.getName() + " " + copy.getTopic() + " " + copy.getQueue());
			assertEquals("10.0.0.1", copy.getParameters().get("source"));
		} finally {
			ParameterEncrypter.setDefaultKeyProvider(before);
			service.stop();
		}
	}
}
