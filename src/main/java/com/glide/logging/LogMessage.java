/*
 * Immutable record of one logged call: its level, message and throwable, where the message or the
 * throwable may be null.
 */
package com.glide.logging;

public class LogMessage {
    private final LogLevel fLevel;
    private final String fMessage;
    private final Throwable fThrowable;

    /**
     * Package-private, so only logging-package classes such as MemoryLogger create entries.
     */
    LogMessage(LogLevel level, String message, Throwable throwable) {
        this.fLevel = level;
        this.fMessage = message;
        this.fThrowable = throwable;
    }

    public LogLevel getLevel() { return fLevel; }

    public String getMessage() { return fMessage; }

    public Throwable getThrowable() { return fThrowable; }
}
