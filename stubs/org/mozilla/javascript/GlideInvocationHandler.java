package org.mozilla.javascript;

import java.lang.reflect.InvocationHandler;

/**
 * Stand-in for the engine's invocation handler type for Java proxies handed to scripts.
 */
public interface GlideInvocationHandler extends InvocationHandler {
}
