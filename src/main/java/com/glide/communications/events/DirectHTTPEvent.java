/*
 * Describes a call made through commons-httpclient 3 for logging, reading most values from the
 * HttpMethod each time they are asked for rather than copying them. Instances come from Builder,
 * which collects the method, an optional HTTPResponse or StreamReader, timing, error and URI;
 * package setters can swap the sources afterwards. Response bodies come from the StreamReader when
 * present, otherwise from the HTTPResponse's repeatable stream. Both go through getString with a
 * cap clamped to 0–1000 bytes. Request bodies are written into a CeilOutputStream. Unknown or
 * non-text content types yield a bracketed message instead of a body.
 */
package com.glide.communications.events;

import com.glide.communications.HTTPResponse;
import com.glide.communications.StreamReader;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.http.entity.ContentType;

/**
 * Base class for events of HTTP calls made directly through an {@link HttpMethod}.
 */
public class DirectHTTPEvent extends HTTPEvent {

    /**
     * Source of status, headers, query, protocol and method name. Most getters dereference it, so
     * it must be set before they are called.
     */
    private HttpMethod fHttpMethod;
    private HTTPResponse fHttpResponse;
    /**
     * For the response body this takes priority over fHttpResponse, but for the response length
     * fHttpResponse is checked first.
     */
    private StreamReader fStreamReader;

    @Override
    public int getRequestLength() {
        int requestLength = 0;
        // Only methods that carry an entity report a length. Others report 0.
        if (fHttpMethod instanceof EntityEnclosingMethod) {
            EntityEnclosingMethod entityMethod = (EntityEnclosingMethod) fHttpMethod;
            RequestEntity requestEntity = entityMethod.getRequestEntity();
            if (requestEntity != null) {
                requestLength = (int) requestEntity.getContentLength();
            }
        }
        return requestLength;
    }

    @Override
    public int getResponseLength() {
        // An error reports -1, ahead of every other length source.
        if (isError()) {
            return -1;
        }
        if (fHttpResponse != null) {
            return fHttpResponse.getResponseLength();
        } else if (fStreamReader != null) {
            return fStreamReader.getBytesRead();
        } else {
            // if content length is specified in the header and result is
            // success, the call has happened so return it, else we don't know.
            if (getStatusCode() >= 200 && getStatusCode() < 300) {
                // A missing or non-numeric Content-Length gives -2, which differs from the -1 for
                // errors and the 0 for statuses outside 2xx.
                return getLengthFromHeader();
            } else {
                return 0;
            }
        }
    }

    private int getLengthFromHeader() {
        int contentLength;
        Header contentLengthHeader = fHttpMethod.getResponseHeader("Content-Length");
        if (contentLengthHeader != null && StringUtil.notNil(contentLengthHeader.getValue())) {
            try {
                contentLength = Integer.parseInt(contentLengthHeader.getValue());
            } catch (Throwable t) {
                Log.info("Non-numeric Content-Length value in response header: " + contentLengthHeader.getValue());
                contentLength = -2;
            }
        } else {
            contentLength = -2;
        }
        return contentLength;
    }

    @Override
    public int getStatusCode() {
        // Errors give -1 without touching fHttpMethod.
        if (isError()) {
            return -1;
        }
        return fHttpMethod.getStatusCode();
    }

    @Override
    public URI getRequestURI() {
        return fUri;
    }

    @Override
    public String getResponseBody() {
        // The content type is checked before any stream is opened, so non-text bodies are never
        // read.
        String contentType = getResponseContentType();
        if (StringUtil.nil(contentType)) {
            return "**Payload logging not supported for unknown content-type.**";
        }
        if (!ContentUtil.isTextContent(contentType)) {
            return String.format("**Payload logging not supported for content-type: '%s'**", contentType);
        }
        if (fStreamReader != null) {
            return getContentFromStream();
        } else if (fHttpResponse != null) {
            return getContentFromHTTPResponse();
        }
        return "**Response body logging not supported for GlideHTTPClient**";
    }

    private String getContentFromHTTPResponse() {
        // Read on each call, so a property change applies to the next body rendered.
        int maxContent = getMaxContent();
        Header encoding = fHttpMethod.getResponseHeader("Content-Encoding");
        try {
            InputStream inputStream = fHttpResponse.getBodyAsRepeatableStream();

            // With no stored body this path returns null, whereas a request without an entity
            // gives "".
            if (inputStream == null) {
                return null;
            }
            // Gzip is chosen by a substring test on Content-Encoding. The charset comes from the
            // method's response Content-Type, and only a blank one falls back to ISO-8859-1.
            String content = getString(maxContent,
                                inputStream,
                                ((HttpMethodBase)fHttpMethod).getResponseCharSet(),
                                encoding != null && encoding.getValue().indexOf("gzip") >= 0);
            // Each call hands out a new stream over the copied body, so this one is closed.
            inputStream.close();
            return content;
        } catch (IOException e) {
            return String.format("**Unable to read response body: %s**", e.getMessage());
        }
    }

    protected String getRequstContentType() {
        Header header = fHttpMethod.getRequestHeader("Content-Type");
        return getContentType(header);
    }

    protected String getResponseContentType() {
        Header header = fHttpMethod.getResponseHeader("Content-Type");
        return getContentType(header);
    }

    private String getContentType(Header header) {
        if (header != null && !StringUtil.nil(header.getValue())) {
            return ContentType.parse(header.getValue()).getMimeType();
        }
        return "";
    }

    private String getContentFromStream() {
        int maxContent = getMaxContent();
        try {
            // Gzip decoding is never applied on this path.
            String content = getString(maxContent, fStreamReader.getInputStream(),
                                       ((HttpMethodBase)fHttpMethod).getResponseCharSet(),
                                     false);
            // Rewound after the capped read, and only when that read succeeded.
            fStreamReader.rewind();
            return content;
        } catch (Exception e) {
            return String.format("**Unable to read response body: %s**", e.getMessage());
        }
    }

    /**
     * Protected so subclasses can change the cap. The property is clamped to 0–1000, so 1500 gives
     * 1000 and a negative value gives 0.
     */
    protected int getMaxContent() {
        return Integer.max(Integer.min(fContentLimit.getInt(), 1000), 0);
    }

    /**
     * Reads up to maxSize bytes, then probes one more to decide truncation, and ignores a failing
     * probe. Example: maxSize 1000 and a 1500-byte body give 1000 decoded bytes plus the marker.
     * With maxSize 0, any non-empty body becomes only the marker.
     */
    protected String getString(int maxSize, InputStream input, String charSet, boolean isGziped) throws IOException {
        if (input == null) {
            return null;
        }
        if (isGziped) {
            // Wrapped before the cap applies, so maxSize counts decompressed bytes.
            input = new GZIPInputStream(input);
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

    @Override
    public String getProtocolVersion() {
        return fHttpMethod.getParams().getVersion().toString();
    }

    @Override
    public String getHttpMethod() {
        return fHttpMethod.getName();
    }

    @Override
    public String getRequestBody() {
        // only entity enclosing methods are supported
        if (fHttpMethod instanceof EntityEnclosingMethod) {
            EntityEnclosingMethod method = (EntityEnclosingMethod) fHttpMethod;
            // The content type is checked before the entity, so a request with no entity and an
            // unknown type gets the unknown-type message, not "".
            String contentType = getRequstContentType();
            if (StringUtil.nil(contentType)) {
                return "**Payload logging not supported for unknown content-type.**";
            }
            // check content type
            if (!ContentUtil.isTextContent(contentType)) {
                return String.format("**Payload logging not supported for content-type: '%s'**", contentType);
            }
            RequestEntity requestEntity = method.getRequestEntity();
            if (requestEntity == null) {
                return "";
            }
            // supports only repeatable entities (buffered)
            if (requestEntity.isRepeatable()) {
                boolean truncated = false;
                // With a cap of 1000, a 1200-byte entity makes CeilOutputStream keep 1000 bytes
                // and throw, which marks the body truncated.
                CeilOutputStream out = new CeilOutputStream(getMaxContent());
                try {
                    requestEntity.writeRequest(out);
                } catch (IOException e) {
                    truncated = true;
                }
                // The request charset comes from the method. A blank charset falls back to
                // ISO-8859-1 inside CeilOutputStream.
                String body = out.getString(method.getRequestCharSet());
                if (truncated) {
                    body += "**body truncated**";
                }
                return body;
            } else {
                return "**Request body logging not supported for stream payloads**";
            }
        } else {
            return "**Request body logging only supported for POST/PUT/PATCH methods**";
        }
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // Rebuilt from the live method on each call, so later header changes show up.
        return extractHeaders(fHttpMethod.getRequestHeaders());
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return extractHeaders(fHttpMethod.getResponseHeaders());
    }

    /**
     * The map keeps the order of the header array. A repeated header name keeps only its last
     * value.
     */
    Map<String, String> extractHeaders(Header[] headers) {
        Map<String, String> map = Maps.newLinkedHashMap();
        if (headers != null) {
            Arrays.stream(headers).forEach(h -> map.put(h.getName(), h.getValue()));
        }
        return map;
    }

    @Override
    public String getRequestQuery() {
        return fHttpMethod.getQueryString();
    }

    /**
     * Self-typed so that subclass builders can chain their own setters with the inherited ones.
     * Each setter casts this to T without a check.
     */
    public static class Builder<T extends Builder> {

        private HttpMethod fHttpMethod;
        private HTTPResponse fHttpResponse;
        private StreamReader fStreamReader;
        private long fResponseTime;
        private String fErrorMessage;
        private URI fUri;

        public T streamReader(StreamReader reader) {
            fStreamReader = reader;
            return (T) this;
        }

        public T httpMethod(HttpMethod httpMethod) {
            fHttpMethod = httpMethod;
            return (T) this;
        }

        public T responseTime(long responseTime) {
            fResponseTime = responseTime;
            return (T) this;
        }

        public T error(String errorMessage) {
            fErrorMessage = errorMessage;
            return (T) this;
        }

        public T httpResponse(HTTPResponse response) {
            fHttpResponse = response;
            return (T) this;
        }

        public T uri(URI uri) {
            fUri = uri;
            return (T) this;
        }

        /**
         * Always builds a plain DirectHTTPEvent. Fields never set stay null, and responseTime
         * stays 0.
         */
        public DirectHTTPEvent build() {
            return new DirectHTTPEvent(this);
        }
    }

    /**
     * Package-private setters replace the sources after construction. The next getter call reads
     * the new value, because nothing is cached.
     */
    void setHttpMethod(HttpMethod httpMethod) {
        fHttpMethod = httpMethod;
    }

    void setHttpResponse(HTTPResponse httpResponse) {
        fHttpResponse = httpResponse;
    }

    void setStreamReader(StreamReader streamReader) {
        fStreamReader = streamReader;
    }

    /**
     * Copies each builder field without validation, so a null HttpMethod fails only later, in the
     * getters that use it.
     */
    protected DirectHTTPEvent(Builder builder)
    {
        fHttpMethod = builder.fHttpMethod;
        fHttpResponse = builder.fHttpResponse;
        fResponseTime = builder.fResponseTime;
        fErrorMessage = builder.fErrorMessage;
        fStreamReader = builder.fStreamReader;
        fUri = builder.fUri;
    }

    /**
     * Leaves every source null. setHttpMethod must run before most getters can work.
     */
    protected DirectHTTPEvent()
    {}

}
