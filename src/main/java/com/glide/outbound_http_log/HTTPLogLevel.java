/*
 * Levels of outbound HTTP logging, each tied to a lowercase label that toString returns in place
 * of the constant name.
 */
package com.glide.outbound_http_log;

import org.apache.commons.lang.StringUtils;

public enum HTTPLogLevel {
    BASIC("basic"),
    ELEVATED("elevated"),
    ALL("all");

    private String fLogLevel;

    HTTPLogLevel(String level) {
        fLogLevel = level;
    }

    /**
     * Case-insensitive lookup by label; for example, "ELEVATED" gives ELEVATED, and unknown or
     * null input returns null.
     */
    public static HTTPLogLevel get(String level) {
        for (HTTPLogLevel l : values()) {
            if (StringUtils.equalsIgnoreCase(l.toString(), level)) {
                return l;
            }
        }
        return null;
    }

    public String toString() {
        return fLogLevel;
    }
}
