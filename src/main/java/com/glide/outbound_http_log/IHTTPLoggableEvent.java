/*
 * Lets the log-level setting be read and changed on either HTTP log event type.
 */
package com.glide.outbound_http_log;

public interface IHTTPLoggableEvent {

    void setLogLevel(HTTPLogLevel logLevel);

    HTTPLogLevel getLogLevel();

}
