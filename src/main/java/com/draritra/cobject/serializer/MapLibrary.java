/*
 * Lists mapping libraries a SerializationMap can wrap; only FASTERXML.
 */
package com.draritra.cobject.serializer;

public enum MapLibrary {
	FASTERXML;
}
