package com.glide.kmf.commons.util;

/**
 * Class to record standard response information from a HTTP request.  Response is comprised
 * of the HTTP response code (ie. 404, 200, 504, etc) and the returned message body.
 */
public class KMFRestResponse {

    /**
     * Integer code indicating the HTTP return status for the request (ie. 200, 425, 501, etc)
     */
    private int fStatusCode;

    /**
     * String body of the HTTP response
     */
    private String fMessageBody;

    /**
     * Construct a new REST response
     */
    public KMFRestResponse() {
    }

    /**
     * Set the HTTP status code
     *
     * @param statusCode integer HTTP status code
     * @return this REST response
     */
    public KMFRestResponse setStatusCode(int statusCode) {

        fStatusCode = statusCode;

        return this;
    }

    /**
     * Return the HTTP status code passed in during the the response
     *
     * @return HTTP status code
     */
    public int getStatusCode() { return fStatusCode; }

    /**
     * Set the body message for the HTTP response
     *
     * @param messageBody body message string
     * @return this REST response
     */
    public KMFRestResponse setBody(String messageBody) {

        fMessageBody = messageBody;

        return this;
    }

    /**
     * Returns the body message found in the HTTP response
     *
     * @return body message
     */
    public String getBody() { return fMessageBody; }

}
