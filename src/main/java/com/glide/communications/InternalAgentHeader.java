/*
 * Lists the user-agent values that mark requests from internal clients; InternalSoapClient sends
 * INTERNAL_SOAP_CLIENT's value, and getHeader maps a received string back to its constant.
 */
package com.glide.communications;

public enum InternalAgentHeader {

    REMOTE_GLIDE_RECORD_CLIENT("remote_glide_record_client"), INTERNAL_SOAP_CLIENT("internal_soap_client");

    private String headerValue;

    InternalAgentHeader(String inputValue) {
        headerValue = inputValue;
    }

    public String getHeaderValue(){
        return headerValue;
    }
    /**
     * Linear search comparing exact, case-sensitive strings; an unknown value or null input
     * returns null.
     */
    public static InternalAgentHeader getHeader(String inputValue) {
        for (InternalAgentHeader header : InternalAgentHeader.values()) {
            if (header.getHeaderValue().equals(inputValue)) {
                return header;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return headerValue;
    }

}
