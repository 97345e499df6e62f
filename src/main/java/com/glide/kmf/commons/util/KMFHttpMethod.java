/*
 * Names the HTTP verbs the REST helper sends, each holding its request-method string.
 */
package com.glide.kmf.commons.util;

public enum KMFHttpMethod {

    GET("GET"),
    DELETE("DELETE"),
    PATCH("PATCH"),
    PUT("PUT"),
    POST("POST");

    private final String fMethodName;

    KMFHttpMethod(String method) {
        fMethodName = method;
    }

    public String getName() { return fMethodName; }

}
