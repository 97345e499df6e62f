/*
 * Holds a complex object together with its schema, a serialization version string and a format
 * whose enum has only JSON. The full constructor reads the schema from obj.getSchema(), so schema
 * and object agree when the envelope is built; the setters can later change each field on its own.
 * The no-argument constructor leaves every field null.
 */
package com.draritra.cobject.serializer;

import com.draritra.cobject.IComplexObject;
import com.draritra.cobject.IComplexObjectSchema;

class ComplexObjectEnvelope {
	static enum SerializationFormat {JSON};
	public ComplexObjectEnvelope() {
	}
	public ComplexObjectEnvelope(IComplexObject obj, String version, SerializationFormat serializationFormat) {
		fComplexObjectSchema = obj.getSchema();
		fComplexObject = obj;
		fSerializationVersion = version;
		fSerializationFormat = serializationFormat;
	}
	public IComplexObjectSchema getComplexObjectSchema() {
		return fComplexObjectSchema;
	}
	public void setComplexObjectSchema(IComplexObjectSchema schema) {
		fComplexObjectSchema = schema;
	}
	public IComplexObject getComplexObject() {
		return fComplexObject;
	}
	public void setComplexObject(IComplexObject obj) {
		fComplexObject = obj;
	}
	public String getVersion() {
		return fSerializationVersion;
	}
	public void setSerializationVersion(String serializationVersion) {
		fSerializationVersion = serializationVersion;
	}
	public SerializationFormat getSerializationFormat() {
		return fSerializationFormat;
	}
	public void setSerializationFormat(SerializationFormat serializationFormat) {
		this.fSerializationFormat = serializationFormat;
	}
	
	protected IComplexObjectSchema fComplexObjectSchema;
	protected IComplexObject fComplexObject;
	protected String fSerializationVersion;
	protected SerializationFormat fSerializationFormat;
	
}
