/*
 * Starts a SOAP document on construction: opens the Envelope with xsd and xsi namespace
 * declarations, then the Body, which stays open so later writes land inside it.
 */
package com.glide.communications;

import com.glide.communications.soap.ISOAPConstants;

public class SOAPStreamWriter extends BufferedXMLStreamWriter implements ISOAPConstants {

	public SOAPStreamWriter() {
		super();
		
		startDocument();
		startElement("SOAP-ENV", "Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
		addAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		startElement("SOAP-ENV", "Body", "http://schemas.xmlsoap.org/soap/envelope/");
	}
}
