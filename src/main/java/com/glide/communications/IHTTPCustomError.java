/*
 * A numeric code with a message; HTTPResponse copies both and treats a positive code as an error.
 */
package com.glide.communications;

public interface IHTTPCustomError {

    int getCode();
    String getMessage();

}
