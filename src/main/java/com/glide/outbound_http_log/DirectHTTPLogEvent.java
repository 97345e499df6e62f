/*
 * Extends a direct HTTP event with an HTTP log level. The level is carried in through the Builder
 * and can be changed later through the IHTTPLoggableEvent setter.
 */
package com.glide.outbound_http_log;

import com.glide.communications.events.DirectHTTPEvent;

public class DirectHTTPLogEvent extends DirectHTTPEvent implements IHTTPLoggableEvent {
    protected HTTPLogLevel fHTTPLogLevel;

    public HTTPLogLevel getLogLevel() {
        return fHTTPLogLevel;
    }

    public void setLogLevel(HTTPLogLevel fHTTPLogLevel) {
        this.fHTTPLogLevel = fHTTPLogLevel;
    }

    /**
     * Runs only through Builder.build or a subclass; the level is null unless logLevel was called
     * on the builder.
     */
    protected DirectHTTPLogEvent(Builder builder){
        super(builder);

        this.fHTTPLogLevel = builder.fHTTPLogLevel;
    }

    public static class Builder extends DirectHTTPEvent.Builder<DirectHTTPLogEvent.Builder> {
        private HTTPLogLevel fHTTPLogLevel;

        public Builder logLevel(HTTPLogLevel level) {
            this.fHTTPLogLevel = level;
            return this;
        }

        @Override
        public DirectHTTPLogEvent build() {
            return new DirectHTTPLogEvent(this);
        }
    }
}
