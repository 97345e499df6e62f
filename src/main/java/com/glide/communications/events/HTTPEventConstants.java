/*
 * Collects the shared constants for HTTP event logging: sentinel status and length values, the
 * property name and bounds for the logged content limit, and placeholder messages that stand in
 * for bodies that cannot be logged. The class is final with a private constructor, so it is never
 * instantiated or extended.
 */
package com.glide.communications.events;

public final class HTTPEventConstants
{
    /**
     * Negative sentinels: -1 marks an error and -2 a length not yet determined, so neither can
     * clash with a real length of zero or more.
     */
    public static final int ERROR_RESPONSE_STATUS_CODE = -1;
    public static final int ERROR_RESPONSE_LENGTH = -1;
    public static final int NOT_DETERMINED_RESPONSE_LENGTH = -2;
    
    public static final String OUTBOUND_HTTP_CONTENT_LIMIT = "glide.outbound_http.content.max_limit";
    public static final int DEFAULT_CONTENT_LENGTH = 100;
    public static final int MAX_CONTENT_LENGTH = 1000;

    // messages used in place of logged HTTP request/response bodies
    public static final String STREAM_READ_ERROR = "**Unable to read response body: %s**";
    public static final String NON_ENCLOSING_METHOD = "**Request body logging only supported for POST/PUT/PATCH methods**";
    public static final String NON_REPEATABLE_ENTITY = "**Request body logging not supported for stream payloads**";
    public static final String DIRECT_HTTP_CLIENT_RESPONSE = "**Response body logging not supported for GlideHTTPClient**";
    public static final String UNSUPPORTED_CONTENT_TYPE_MESSAGE = "**Payload logging not supported for content-type: '%s'**";
    public static final String UNKNOWN_CONTENT_TYPE_MESSAGE = "**Payload logging not supported for unknown content-type.**";
    /**
     * The value is a character-set name rather than a MIME type.
     */
    public static final String DEFAULT_CONTENT_TYPE = "ISO-8859-1";
    public static final String BODY_TRUNCATED_MESSAGE = "**body truncated**";

    private HTTPEventConstants()
    {
        // Constants only, do nothing here.
    }
}
