/*
 * Mutable holder for a ComplexObjectSchema plus the serialization format and version as plain
 * strings, all null until set. The version is written through setVersion but read through
 * getSerializationVersion.
 */
package com.draritra.cobject.serializer;

import com.draritra.cobject.ComplexObjectSchema;

class ComplexObjectEnvelopeHeader {
	public ComplexObjectEnvelopeHeader() {
	}
	public ComplexObjectSchema getComplexObjectSchema() {
		return fComplexObjectSchema;
	}
	public void setComplexObjectSchema(ComplexObjectSchema schema) {
		fComplexObjectSchema = schema;
	}
	public String getSerializationFormat() {
		return fSerializationFormat;
	}
	public void setSerializationFormat(String serializationFormat) {
		fSerializationFormat = serializationFormat;
	}
	public String getSerializationVersion() {
		return fSerializationVersion;
	}
	public void setVersion(String serializationVersion) {
		fSerializationVersion = serializationVersion;
	}
	private ComplexObjectSchema fComplexObjectSchema;
	private String fSerializationFormat;
	private String fSerializationVersion;
}
