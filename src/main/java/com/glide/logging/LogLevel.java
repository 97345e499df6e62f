/*
 * Severity tags that MemoryLogger attaches to each recorded LogMessage.
 */
package com.glide.logging;

public enum LogLevel {
    ERROR,
    WARN,
    INFO,
    DEBUG
}
