/*
 * Shared constants for building and reading SOAP 1.1 messages: namespace URIs, prefixed and bare
 * element names, fault element names, the SOAPAction header name, a buffer size and the text of a
 * timeout fault. SOAP_DEFAULT_ENVELOPE builds an empty envelope from the other constants. It
 * declares the xsd, xsi, SOAP-ENV and SOAP-ENC namespaces and an encodingStyle, and holds an empty
 * Body.
 */
package com.glide.communications.soap;

public interface ISOAPConstants {

    String JAVAX_XML_SOAP_MESSAGEFACTORY        = "javax.xml.soap.MessageFactory";

    String ENVELOPE_URI                         = "http://schemas.xmlsoap.org/soap/envelope/";
    String XML_SCHEMA_URI                       = "http://www.w3.org/2001/XMLSchema";
    String XML_SCHEMA_INSTANCE_URI              = "http://www.w3.org/2001/XMLSchema-instance";

    String SOAP_ENVELOPE_TAG                    = "SOAP-ENV:Envelope";
    String SOAP_BODY_TAG                        = "SOAP-ENV:Body";
    String SOAP_FAULT_TAG                       = "SOAP-ENV:Fault";
    String TIMESTAMP                            = "Timestamp";
    String CONTENT                              = "Content";

    String XMLNS                                = "xmlns";
    String SOAP_NS_PREFIX                       = "SOAP-ENV";
    String ENVELOPE_TAG                         = "Envelope";
    String HEADER_TAG                           = "Header";
    String BODY_TAG                             = "Body";
    String FAULT_TAG                            = "Fault";
    String FAULT_CODE_TAG                       = "faultcode";
    String FAULT_STRING_TAG                     = "faultstring";
    String FAULT_DETAIL_TAG                     = "detail";

    String SOAPACTION                           = "SOAPAction";

    /**
     * 65536 is 64 × 1024.
     */
    int SOAP_BUFFER_SIZE                        = 65536;
    String SOAP_QUOTA_EXCEEDED_FAULTSTRING      = "Maximum Time Exceeded";
    String SOAP_QUOTA_EXCEEDED_MESSAGE          = "The transaction exceeded the maximum permissible duration.\r\n";
    
    String SOAP_DEFAULT_ENVELOPE = 
        "<" + 
            SOAP_ENVELOPE_TAG + " " +

            XMLNS + ":" + "xsd" + "=\"" + XML_SCHEMA_URI + "\"" + " " +
            XMLNS + ":" + "xsi" + "=\"" + XML_SCHEMA_INSTANCE_URI + "\"" + " " +
            XMLNS + ":" + SOAP_NS_PREFIX + "=\"" + ENVELOPE_URI + "\"" + " " +
            XMLNS + ":" + "SOAP-ENC" + "=\"" + ENVELOPE_URI.substring(0, ENVELOPE_URI.length() - 9) + "encoding/\"" + " " +

            SOAP_NS_PREFIX + ":encodingStyle" + "=\"" + ENVELOPE_URI.substring(0, ENVELOPE_URI.length() - 9) + "encoding/\"" +
            " >" +

            "<" + SOAP_BODY_TAG + ">" + "</" + SOAP_BODY_TAG + ">" +
        "</" + SOAP_ENVELOPE_TAG + ">";

}
