/*
 * Static helpers that move SOAP envelopes between DOM documents, Axis messages and SAAJ
 * SOAPMessages, and that serialize messages to strings.
 */
package com.glide.communications.soap;

import com.glide.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.configuration.NullProvider;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.soap.MessageFactoryImpl;
import org.w3c.dom.Document;

/**
 * Convenience methods related to SOAP messages and/or Axis.
 */
public class SOAPUtil implements ISOAPConstants {
	public static Document convertToAxisDocument(Document d) throws Exception {
		// The previous MessageFactory property is saved so it can be put back once the Axis parse
		// is done, or removed if it was unset.
		String oldProp = System.getProperty("javax.xml.soap.MessageFactory");
		System.setProperty("javax.xml.soap.MessageFactory", MessageFactoryImpl.class.getName());

		String soapString = XMLUtil.toString(d);
		// The document makes a round trip through text: the DOM is serialized, parsed as an Axis
		// message and read back as the envelope's document.
		Message axisMessage = createAxisMessage(soapString);
		SOAPEnvelope envelope = axisMessage.getSOAPEnvelope();
		Document newDoc = envelope.getAsDocument();
		
		if (oldProp == null)
			System.getProperties().remove("javax.xml.soap.MessageFactory");
		else 
			System.setProperty("javax.xml.soap.MessageFactory", oldProp);

		return newDoc;
	}

	public static Message createAxisMessage(String envelope) {
		InputStream inStream = new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8));
		Message axisMessage = new Message(inStream);
		// A client context with an empty configuration lets the Axis message parse without any
		// deployed services.
		axisMessage.setMessageContext(new MessageContext(new AxisClient(new NullProvider())));
		
		return axisMessage;
	}

	public static String toString(SOAPMessage msg) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		msg.writeTo(os);
		return os.toString();
	}
	
	public static SOAPMessage toSOAPMessage(Document doc, MimeHeaders hdrs) throws Exception {
		// newInstance picks the implementation named by the MessageFactory system property when
		// that property is set.
		MessageFactory factory = MessageFactory.newInstance();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		XMLUtil.writeStream(doc, baos);
		return factory.createMessage(hdrs, new ByteArrayInputStream(baos.toByteArray()));
	}
}
