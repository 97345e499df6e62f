/*
 * Records each InjectableLogger call as a LogMessage in an in-memory list instead of writing it
 * anywhere, so the calls can be inspected afterwards. Entries keep call order; getLogMessages
 * returns a snapshot and clearMessages empties the list.
 */
package com.glide.logging;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class MemoryLogger implements InjectableLogger {

    /**
     * Keeps insertion order and grows with every call until clearMessages runs.
     */
    private final List<LogMessage> fLogMessages = Lists.newLinkedList();

    public ImmutableList<LogMessage> getLogMessages() {
        // Copies the list, so later logging or clearing does not change a snapshot already
        // returned.
        return ImmutableList.copyOf(fLogMessages);
    }

    public void clearMessages() {
        fLogMessages.clear();
    }

    @Override
    public void error(String message) {
        fLogMessages.add(new LogMessage(LogLevel.ERROR, message, null));
    }

    @Override
    public void error(String message, Throwable t) {
        fLogMessages.add(new LogMessage(LogLevel.ERROR, message, t));
    }

    @Override
    public void error(Throwable t) {
        // Throwable-only calls store a null message.
        fLogMessages.add(new LogMessage(LogLevel.ERROR, null, t));
    }

    @Override
    public void warn(String message) {
        fLogMessages.add(new LogMessage(LogLevel.WARN, message, null));
    }

    @Override
    public void warn(String message, Throwable t) {
        fLogMessages.add(new LogMessage(LogLevel.WARN, message, t));
    }

    @Override
    public void warn(Throwable t) {
        fLogMessages.add(new LogMessage(LogLevel.WARN, null, t));
    }

    @Override
    public void info(String message) {
        fLogMessages.add(new LogMessage(LogLevel.INFO, message, null));
    }

    @Override
    public void info(String message, Throwable t) {
        fLogMessages.add(new LogMessage(LogLevel.INFO, message, t));
    }

    @Override
    public void info(Throwable t) {
        fLogMessages.add(new LogMessage(LogLevel.INFO, null, t));
    }

    @Override
    public void infoNoBroadcast(String message) {
        // Stored as an ordinary INFO entry; the no-broadcast distinction is not recorded.
        info(message);
    }
}
