package com.glide.util;

/**
 * While a gate is closed the Log writes nothing.
 */
public interface ILogGate {

	boolean isClosed();
}
