/*
 * Declares the logging calls that GlideLogLogger and MemoryLogger implement: three levels, each
 * taking a message, a throwable or both.
 */
package com.glide.logging;

public interface InjectableLogger {
    void error(String message);
    void error(String message, Throwable t);
    void error(Throwable t);

    void warn(String message);
    void warn(String message, Throwable t);
    void warn(Throwable t);

    void info(String message);
    void info(String message, Throwable t);
    void info(Throwable t);
    void infoNoBroadcast(String message);
}
