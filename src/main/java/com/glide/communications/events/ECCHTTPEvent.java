/*
 * Logs an exchange whose request and response bodies arrive already held as strings, together with
 * status, headers and timing supplied through Builder. Lengths are character counts of those
 * strings. Bodies come back cut to a cap clamped to 0–1000 characters. The event also carries
 * transaction, session, user, source record and app-scope context, exposed through
 * ITransactionAwareHTTPEvent. Only the constructor fills these fields, so the event does not
 * change after build.
 */
package com.glide.communications.events;

import com.glide.util.StringUtil;

import java.util.Map;

import org.apache.commons.httpclient.URI;
import org.apache.commons.lang.StringUtils;

/**
 * Event related to MID or ECC server.
 */
public class ECCHTTPEvent extends HTTPEvent implements ITransactionAwareHTTPEvent{

    /**
     * Protected so that subclasses can read the context. Here only the constructor assigns these
     * fields.
     */
    protected String fTransactionName;
    protected String fSessionID;
    protected String fUserID;
    protected String fSourceTable;
    protected String fSourceRecord;
    protected String fAppScope;

    @Override
    public int getRequestLength() {
        // StringUtils.length counts characters, not bytes, and gives 0 for null. The body is
        // measured before any trimming.
        return StringUtils.length(fRequestBody);
    }

    @Override
    public int getResponseLength() {
        return StringUtils.length(fResponseBody);
    }

    @Override
    public String getProtocolVersion() {
        // No protocol version is known for these events, so an empty string is reported.
        return "";
    }

    @Override
    public String getRequestBody() {
        return trimBody(fRequestBody);
    }

    @Override
    public String getResponseBody() {
        return trimBody(fResponseBody);
    }

    private String trimBody(String body) {
        // Same clamp as the other events, but counted in characters. A limit of 1500 gives 1000,
        // so a 1200-character body returns its first 1000 characters plus the marker. Null and
        // empty bodies come back unchanged.
        int maxSize = Integer.max(Integer.min(fContentLimit.getInt(), 1000), 0);
        if (!StringUtil.nil(body) && body.length() > maxSize) {
            return body.substring(0, maxSize) + "**body truncated**";
        }
        return body;
    }

    /**
     * Unlike the builder in DirectHTTPEvent it is not generic, and build returns the HTTPEvent
     * type. Setters may be called in any order, and a later call overwrites an earlier one.
     */
    public static class Builder {

        private Map<String, String> fRequestHeaders;
        private Map<String, String> fResponseHeaders;
        private int fStatusCode;
        private String fUri;
        private String fRequestBody;
        private String fResponseBody;
        private String fErrorMessage;
        private long fResponseTime;
        private String fMethod;
        /**
         * Passed to the inherited fMIDServer. No getter in this class returns it.
         */
        private String fMIDServer;
        private String fTransactionName;
        private String fSessionID;
        private String fUserID;
        private String fSourceTable;
        private String fSourceRecord;
        private String fAppScope;

        public Builder scope(String scope) {
            fAppScope = scope;
            return this;
        }

        public Builder transaction(String transaction) {
            fTransactionName = transaction;
            return this;
        }

        public Builder session(String session) {
            fSessionID = session;
            return this;
        }

        public Builder user(String user) {
            fUserID = user;
            return this;
        }

        public Builder sourceTable(String table) {
            fSourceTable = table;
            return this;
        }

        public Builder sourceRecord(String record) {
            fSourceRecord = record;
            return this;
        }

        public Builder midServer(String midServer) {
            fMIDServer = midServer;
            return this;
        }

        public Builder method(String method) {
            fMethod = method;
            return this;
        }

        public Builder responseTime(long responseTime) {
            fResponseTime = responseTime;
            return this;
        }

        public Builder error(String errorMessage) {
            fErrorMessage = errorMessage;
            return this;
        }

        public Builder statusCode(int statusCode) {
            fStatusCode = statusCode;
            return this;
        }

        public Builder uri(String uri) {
            fUri = uri;
            return this;
        }

        public Builder requestBody(String requestBody) {
            fRequestBody = requestBody;
            return this;
        }

        public Builder responseBody(String responseBody) {
            fResponseBody = responseBody;
            return this;
        }

        public Builder requestHeaders(Map<String, String> requestHeaders) {
            fRequestHeaders = requestHeaders;
            return this;
        }

        public Builder responseHeaders(Map<String, String> responseHeaders) {
            fResponseHeaders = responseHeaders;
            return this;
        }

        public HTTPEvent build() {
            return new ECCHTTPEvent(this);
        }
    }

    protected ECCHTTPEvent(Builder builder) {
        // Header maps are stored as given, so a map the caller changes afterwards also changes the
        // event.
        fRequestHeaders = builder.fRequestHeaders;
        fResponseHeaders = builder.fResponseHeaders;
        fStatusCode = builder.fStatusCode;
        fResponseTime = builder.fResponseTime;
        fErrorMessage = builder.fErrorMessage;
        fRequestBody = builder.fRequestBody;
        fResponseBody = builder.fResponseBody;
        fMethod = builder.fMethod;
        fMIDServer = builder.fMIDServer;
        fTransactionName = builder.fTransactionName;
        fSessionID = builder.fSessionID;
        fUserID = builder.fUserID ;
        fSourceTable = builder.fSourceTable;
        fSourceRecord = builder.fSourceRecord;
        fAppScope = builder.fAppScope;
        // URI(String, false) treats the text as unescaped and encodes it. Any failure is
        // swallowed, which leaves fUri and fRequestQuery unset while the other fields are kept.
        try {
            fUri = new URI(builder.fUri, false);
            fRequestQuery = fUri.getQuery();
        } catch (Exception e) {
        }
    }

    /**
     * Context getters return the builder values unchanged, or null for any value the builder did
     * not set.
     */
    @Override
    public String getTransactionName() {
        return fTransactionName;
    }

    @Override
    public String getSessionID() {
        return fSessionID;
    }

    @Override
    public String getUserID() {
            return fUserID;
    }

    @Override
    public String getSourceTable() {
        return fSourceTable;
    }

    @Override
    public String getSourceRecord() {
        return fSourceRecord;
    }

    @Override
    public String getAppScope() {
        return fAppScope;
    }

}
