/*
 * Forwards each InjectableLogger call unchanged to the same-named static method of
 * com.glide.util.Log, except the two info overloads taking a Throwable, which pass on text only.
 */
package com.glide.logging;

import com.glide.util.Log;

public class GlideLogLogger implements InjectableLogger {

    @Override
    public void error(String message) {
        Log.error(message);
    }

    @Override
    public void error(String message, Throwable t) {
        Log.error(message, t);
    }

    @Override
    public void error(Throwable t) {
        Log.error(t);
    }

    @Override
    public void warn(String message) {
        Log.warn(message);
    }

    @Override
    public void warn(String message, Throwable t) {
        Log.warn(message, t);
    }

    @Override
    public void warn(Throwable t) {
        Log.warn(t);
    }

    @Override
    public void info(String message) {
        Log.info(message);
    }

    @Override
    public void info(String message, Throwable t) {
        // Only the throwable's message text is appended, as in "Saved : timeout"; a null t adds
        // nothing.
        Log.info(message + (t == null ? "" : " : " + t.getMessage()));
    }

    @Override
    public void info(Throwable t) {
        // Logs just t.getMessage(), so t must not be null, and no stack trace is passed on.
        Log.info(t.getMessage());
    }

    @Override
    public void infoNoBroadcast(String message) {
        Log.infoNoBroadcast(message);
    }
}
