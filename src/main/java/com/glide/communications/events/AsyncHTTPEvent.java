/*
 * Captures an outbound request made through Apache HttpClient 4, and later its outcome, in the
 * form HTTPEvent logs. The constructor reads the URI, headers, query, method, protocol version and
 * request length from the request right away. setResponse adds status, headers and length once a
 * response exists, and setError records a failure instead. Bodies are rendered only when asked for
 * and are capped at a limit clamped to 0–1000 bytes. Request bodies pass through CeilOutputStream
 * and response bodies through getString, and both append a truncation marker when cut. A bracketed
 * message replaces the body for unknown or non-text content types and for entities that cannot be
 * read again.
 */
package com.glide.communications.events;

import com.glide.outbound_http_log.HTTPLogLevel;
import com.glide.outbound_http_log.IHTTPLoggableEvent;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;

/**
 * Event for an asynchronous HTTP request.
 */
public class AsyncHTTPEvent extends HTTPEvent implements IHTTPLoggableEvent {

    /**
     * Starts as BASIC, but both constructors end in the three-argument one, which overwrites it
     * with the level passed in.
     */
    private HTTPLogLevel fHTTPLogLevel = HTTPLogLevel.BASIC;
    /**
     * Kept so the body can be rendered later, since the constructor copies only metadata.
     */
    private HttpUriRequest fRequest;
    /**
     * Stays null until setResponse, and getResponseBody then returns its not-supported message,
     * for example after setError.
     */
    private HttpResponse fResponse;
    /**
     * Entity content length narrowed to int. It is 0 when the response carries no entity.
     */
    private int fResponseLength;
    private int fRequestLength;
    /**
     * Byte cap for logged bodies, fixed at construction.
     */
    private final int fMaxContentLimit;

    @Override
    public HTTPLogLevel getLogLevel() {
        return fHTTPLogLevel;
    }

    @Override
    public void setLogLevel(HTTPLogLevel logLevel) {
        fHTTPLogLevel = logLevel;
    }

    public AsyncHTTPEvent(HttpUriRequest request, HTTPLogLevel logLevel) {
        // getMaxContent is static because an instance method cannot be called inside the arguments
        // of this(...).
        this(request, logLevel, getMaxContent());
    }

    public AsyncHTTPEvent(HttpUriRequest request, HTTPLogLevel logLevel, int maxContentLimit) {
        // A malformed URI is only logged. fUri stays unset, and the rest of the event is still
        // captured.
        try {
            fUri = new URI(request.getURI().toASCIIString(), true);
        } catch (URIException e) {
            Log.warn("Failed to log URI for async http request", e);
        }
        fMaxContentLimit = maxContentLimit;
        fRequest = request;
        fRequestHeaders = extractHeaders(fRequest.getAllHeaders());
        fRequestQuery = fRequest.getURI().getQuery();
        fHTTPLogLevel = logLevel;
        fProtocolVersion = fRequest.getProtocolVersion().toString();
        fMethod = fRequest.getMethod();
        // Only requests that can carry a body get a length. Others, such as GET, keep 0.
        if (fRequest instanceof HttpEntityEnclosingRequest ) {
            HttpEntity requestEntity = ((HttpEntityEnclosingRequest)fRequest).getEntity();
            if (requestEntity != null) {
                fRequestLength = (int) requestEntity.getContentLength();
            }
        }
    }

    /**
     * Reads status, length and headers at once but leaves the body until getResponseBody asks for
     * it.
     */
    public void setResponse(HttpResponse response, long responseTime) {
        fResponse = response;
        fStatusCode = response.getStatusLine().getStatusCode();
        fResponseLength = response.getEntity() == null ? 0 : (int) response.getEntity().getContentLength();
        fResponseTime = responseTime;
        fResponseHeaders = extractHeaders(fResponse.getAllHeaders());
    }

    /**
     * Records a failure without a response, so fResponse and the fields set by setResponse keep
     * their previous values.
     */
    public void setError(String errorMessage, long responseTime) {
        fErrorMessage = errorMessage;
        fResponseTime = responseTime;
    }

    @Override
    public int getResponseLength() {
        return fResponseLength;
    }

    @Override
    public int getRequestLength() {
        return fRequestLength;
    }

    @Override
    public String getRequestBody() {
        if (fRequest instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) fRequest;
            HttpEntity httpEntity = entityEnclosingRequest.getEntity();
            // A body-capable request with no entity logs as empty text.
            if (httpEntity == null) {
                return "";
            }
            String contentType = getContentType(fRequest.getFirstHeader("Content-Type"));
            if (StringUtil.nil(contentType)) {
                return "**Payload logging not supported for unknown content-type.**";
            }
            // check content type
            if (!ContentUtil.isTextContent(contentType)) {
                return String.format("**Payload logging not supported for content-type: '%s'**", contentType);
            }

            // supports only repeatable entities (buffered)
            if (httpEntity.isRepeatable()) {
                boolean truncated = false;
                String body = "";
                // The stream throws once more than fMaxContentLimit bytes arrive. Any exception
                // here counts as truncation and keeps the bytes already captured. Example: with a
                // cap of 1000, a 1500-byte body gives its first 1000 bytes plus the marker.
                CeilOutputStream out = new CeilOutputStream(fMaxContentLimit);
                try {
                    httpEntity.writeTo(out);
                } catch (Exception e) {
                    truncated = true;
                }
                // The charset comes from the entity's content type. Without one, CeilOutputStream
                // decodes as ISO-8859-1.
                Charset charset = ContentType.getOrDefault(httpEntity).getCharset();
                body = out.getString(charset != null ? charset.name() : null);
                if (truncated) {
                    body += "**body truncated**";
                }
                return body;
            } else {
                return "**Request body logging not supported for stream payloads**";
            }
        }
        return "**Request body logging only supported for POST/PUT/PATCH methods**";
    }

    @Override
    public String getResponseBody() {
        String body = "";
        if (fResponse != null) {
            String contentType = getContentType(fResponse.getFirstHeader("Content-Type"));
            if (StringUtil.nil(contentType)) {
                return "**Payload logging not supported for unknown content-type.**";
            }

            // check content type
            if (!ContentUtil.isTextContent(contentType)) {
                return String.format("**Payload logging not supported for content-type: '%s'**", contentType);
            }

            try {
                final HttpEntity entity = fResponse.getEntity();
                final InputStream inputStream = entity != null ? entity.getContent() : null;

                if (inputStream == null) {
                    return "";
                }

                // A stream is already open at this point, but the body is read only when the
                // entity can be read again.
                if (!entity.isRepeatable()) {
                    return String.format("**Unable to read response body: %s**", "Response entity is not repeatable.");
                }

                // Gzip is found by a substring test on Content-Encoding. It is unzipped before the
                // cap applies, so the cap counts decompressed bytes.
                final boolean gziped = entity.getContentEncoding() != null && entity.getContentEncoding().getValue().indexOf("gzip") >= 0;
                final InputStream is = gziped ? new GZIPInputStream(inputStream) : inputStream;
                // try-with-resources closes the wrapper, and with it the entity stream.
                try (InputStream responseInputStream = is) {
                    Charset charset = ContentType.getOrDefault(entity).getCharset();
                    return getString(fMaxContentLimit, responseInputStream, charset != null ? charset.name() : null);
                }
            } catch (IOException e) {
                body = String.format("**Unable to read response body: %s**", e.getMessage());
            }
        } else {
            body = "**Response body logging not supported for GlideHTTPClient**";
        }
        return body;
    }

    /**
     * Keeps only the MIME type and drops parameters, so "text/html; charset=UTF-8" gives
     * "text/html". A missing or blank header gives "", which callers report as unknown.
     */
    protected String getContentType(Header header) {
        if (header != null && !StringUtil.nil(header.getValue())) {
            return ContentType.parse(header.getValue()).getMimeType();
        }
        return "";
    }

    /**
     * Reads up to maxSize bytes, then probes one more byte; any extra byte marks truncation.
     * Example: with maxSize 1000, a 1000-byte body probes -1 and gets no marker, but a 1001-byte
     * body gets it. A failing probe counts as not truncated. A blank charset decodes as
     * ISO-8859-1.
     */
    protected String getString(int maxSize, InputStream input, String charSet) throws IOException {
        if (input == null) {
            return null;
        }
        byte[] buffer = new byte[maxSize];
        int read = ByteStreams.read(input, buffer, 0, maxSize);
        boolean truncated = false;
        try {
            if (input.read() != -1) {
                truncated = true;
            }
        } catch (Exception e) {
        }
        String body = EncodingUtil.getString(buffer, 0, read, !StringUtil.nil(charSet) ? charSet : "ISO-8859-1");
        if (truncated) {
            body += "**body truncated**";
        }
        return body;
    }

    /**
     * The map keeps the order of the header array. A repeated name keeps only its last value, so
     * two Set-Cookie headers log as one.
     */
    protected Map<String, String> extractHeaders(Header[] headers) {
        Map<String, String> map = Maps.newLinkedHashMap();

        if (headers != null) {
            Arrays.stream(headers).forEach(h -> map.put(h.getName(), h.getValue()));
        }

        return map;
    }

    /**
     * Clamps the shared limit to 0–1000, so 5000 becomes 1000 and -5 becomes 0.
     */
    private static int getMaxContent() {
        return Integer.max(Integer.min(fContentLimit.getInt(), 1000), 0);
    }
}
