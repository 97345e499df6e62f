package com.glide.util;

/**
 * Changes the text of each message before the Log writes it.
 */
public interface ILogMessageDecorator {

	String decorateMessage(String message);
}
