/*
 * Version tag held by a SerializationMap; ONE is its only value.
 */
package com.draritra.cobject.serializer;

public enum MapVersion {
	ONE;
}
