/*
 * Lists six output type constants: MAP, JSON, XML, DSR, CO and TEST.
 */
package com.glide.transform.transformer;

public enum OutputType {
	MAP,
	JSON,
	XML,
	DSR,
	CO,
	TEST
}
