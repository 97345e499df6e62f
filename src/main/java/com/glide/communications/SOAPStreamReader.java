/*
 * Wraps a stream reader and, on construction and on every rewind, walks a SOAP response up to the
 * first element inside its Body. It checks for the Envelope, skips Header content and records the
 * name of the first body element. When that element is a Fault, it reads the fault code, string
 * and detail in that order. A failing step is logged and thrown, so a reader built without error
 * sits just inside the Body.
 */
package com.glide.communications;

import com.glide.communications.soap.ISOAPConstants;
import com.glide.util.Log;

public class SOAPStreamReader extends AbstractXMLStreamReader implements ISOAPConstants {

	protected String fSoapBodyElementName;
	private boolean fStreamContainsSOAPFault;
	private String fFaultCode;
	private String fFaultString;
	private String fFaultDetail;

	public SOAPStreamReader(StreamReader sr) throws Exception {
		super(sr);
		
		init();
	}
	
	public boolean hasSOAPFault() {
		return fStreamContainsSOAPFault;
	}
	
	public String getSOAPFaultCode() {
		return fFaultCode;
	}

	public String getSOAPFaultString() {
		return fFaultString;
	}
	
	public String getSOAPFaultDetail() {
		return fFaultDetail;
	}
	
	public String getSoapBodyElementName() {
		return fSoapBodyElementName;
	}
	
	public String getContentType() {
		return fStreamReader.getContentType();
	}
	
	public void rewind()
	throws Exception {
		// Rewinding the raw stream is not enough: the XML reader is rebuilt on the restarted input
		// and the envelope scan is repeated.
		fStreamReader.rewind();
		
		// reinitialize
		initXMLReader(fStreamReader.getInputStream());
		
		init();
	}
	
	@Override public void close() {
		// Close failures are only logged as warnings, never thrown.
		try {
			super.close();
		} catch (Exception e) {
			Log.warn(e);
		}
	}
	
	private void init() throws Exception {
		try {
			if (!scanForSOAPEnvelope())
				throw new Exception("StreamReader failed to find SOAP Envelope element");

			if (!scanForSOAPBody())
				throw new Exception("StreamReader failed to find SOAP Body element");

			if (SOAPBodyContainsFault()) {
				fStreamContainsSOAPFault = true;
				
				fFaultCode = scanForSOAPFaultCode();
				fFaultString = scanForSOAPFaultString();
				fFaultDetail = scanForSOAPFaultDetail();
			}
		}
		catch (Exception e) {
			Log.error("Exception during SOAPStreamReader initialization", e);
			throw e;
		}
	}
	
	private boolean scanForSOAPEnvelope() throws Exception {
		if (!nextElementIsNamed("Envelope")) {
			Log.warn("SOAPStreamReader: unexpected first XML tag:" + getCurrentElementName() + " expected tag:" + "Envelope");
			return false;
		}
		
		return true;
	}
	
	private boolean scanForSOAPBody() throws Exception {
		// Step through any number of SOAP Headers until we'd see SOAP Body element
		if (!scanToNextElement())
			return false;

		// After a Header start, elements are skipped until a Body start or the end of the
		// document.
		if (isStartElement("Header")) {				
			while(true) {
				if (!scanToNextElement())
					return false;
				
				if (isStartElement("Body"))
					break;
				if (isEndOfDocument()) {
					break;
				}
			}
		}

		// Without a Header, the first element must itself be Body.
		if (isStartElement("Body"))
			return true;

		return false;
	}	
	
	private boolean SOAPBodyContainsFault() throws Exception {
		// Enter <Body>
		if (!scanToNextElement())
			return false;
		
		// Stored whether or not the element is a Fault, so callers can see which response element
		// came back.
		fSoapBodyElementName = getCurrentElementName();
		
		// Look for the presence of Fault in the body
		if (isStartElement("Fault")) {
			return true;
		}

		return false;
	}
	
	/**
	 * Returns null when the next element is not named faultcode; the faultstring and detail scans
	 * below work the same way.
	 */
	private String scanForSOAPFaultCode() throws Exception {
		// Look for the faultcode
		if (nextElementIsNamed("faultcode")) {
			return getCurrentElementText();
		}
		
		return null;
	}
	
	private String scanForSOAPFaultString() throws Exception {
		// Look for the faultstring
		if (nextElementIsNamed("faultstring")) {
			return getCurrentElementText();
		}
		
		return null;
	}

	private String scanForSOAPFaultDetail() throws Exception {
		// Look for the detail
		if (nextElementIsNamed("detail")) {
			return getCurrentElementText();
		}

		return null;
	}
}
