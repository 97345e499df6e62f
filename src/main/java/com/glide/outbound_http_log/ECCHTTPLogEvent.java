/*
 * Applies the same pattern to ECC HTTP events: it adds an HTTP log level, set through the Builder
 * or later through setLogLevel.
 */
package com.glide.outbound_http_log;

import com.glide.communications.events.ECCHTTPEvent;

public class ECCHTTPLogEvent extends ECCHTTPEvent implements IHTTPLoggableEvent {
    private HTTPLogLevel fHTTPLogLevel;

    public void setLogLevel(HTTPLogLevel level) {
        fHTTPLogLevel = level;
    }

    public HTTPLogLevel getLogLevel() {
        return fHTTPLogLevel;
    }

    protected ECCHTTPLogEvent(Builder builder) {
        super(builder);

        this.fHTTPLogLevel = builder.fHTTPLogLevel;
    }

    /**
     * Extends the parent builder without a type argument, unlike DirectHTTPLogEvent.Builder; build
     * returns this subclass's event.
     */
    public static class Builder extends ECCHTTPEvent.Builder {
        private HTTPLogLevel fHTTPLogLevel;

        public Builder logLevel(HTTPLogLevel level) {
            this.fHTTPLogLevel = level;
            return this;
        }

        @Override
        public ECCHTTPLogEvent build() {
            return new ECCHTTPLogEvent(this);
        }
    }
}
