package com.draritra.cobject.serializer;

import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.ComplexValue;
import com.draritra.cobject.ComplexValueList;
import com.draritra.cobject.IComplexValue;
import com.draritra.cobject.IComplexValueList;

import java.util.Set;
import java.util.TreeSet;

/**
 * Container class for any deserialization result.
 * The result can take several forms depending upon what and how it has been deserialized.
 *
 * It can contain a definitional schema which can be used as an entry point into the
 * deserialized result, in addition to any errors encountered during deserialization.
 *
 * If the SerializerResult is instantiated from an object (not schema) JSON, then it contains
 * the resulting ComplexObject. A list will produce a result with a ComplexValueList object.
 *
 */
public final class SerializerResult {

	private final ComplexObjectType fComplexType;

	private String json;
	
	private IComplexValue fComplexValue;
	private IComplexValueList fComplexValueList;

	/**
	 * TreeSet keeps paths sorted and drops duplicates.
	 */
	private final Set<String> unknownNodes = new TreeSet<>();
	private final Set<String> unknownTypes = new TreeSet<>();

	private String fSerializationFormat;
	private String fSerializerVersion = SerializerUtil.getSerializerVersion();
	private SerializationMap fSerializationMap;

	public <U extends ComplexObjectType> SerializerResult(U complexType) {
		fComplexType = complexType;
	}
	
	public SerializerResult(ComplexValue cv) {
		fComplexType = cv.getType();
		fComplexValue = cv;
	}
	
	/**
	 * The envelope header supplies the type, format and version; no value or list is set.
	 */
	SerializerResult(ComplexObjectEnvelopeHeader header) {
		fComplexType = header.getComplexObjectSchema().getType();
		fSerializationFormat = header.getSerializationFormat();
		fSerializerVersion = header.getSerializationVersion();
	}

	public ComplexObjectSchemaType getSchemaType() {
		// This returns null when the type is a namespace rather than a schema.
		if(fComplexType instanceof ComplexObjectSchemaType) {
			return (ComplexObjectSchemaType)fComplexType;
		}
		return null;
	}

	public ComplexObjectType getType() {
		return fComplexType;
	}

	public ComplexObject getComplexObject() {
		if(fComplexValue instanceof ComplexObject) {
			return (ComplexObject) fComplexValue;
		}
		return null;
	}

	public void setComplexObject(ComplexObject complexObject) {
		fComplexValue = complexObject;
	}

	public ComplexValue getComplexValue() {
		if(fComplexValue instanceof ComplexValue) {
			return (ComplexValue) fComplexValue;
		}
		return null;
	}
	void setComplexValue(ComplexValue complexValue) {
		fComplexValue = complexValue;
	}

	public ComplexValueList getComplexValueList() {
		// This returns null when no list has been set.
		if(fComplexValueList instanceof ComplexValueList) {
			return (ComplexValueList) fComplexValueList;
		}
		return null;
	}

	void setComplexValueList(ComplexValueList complexValueList) {
		fComplexValueList = complexValueList;
	}

	public String getJson() {
		return json;
	}

	void setJson(String json) {
		this.json = json;
	}

	public boolean hasErrors() {
		// Any unknown node or unknown type counts as an error.
		return !unknownTypes.isEmpty() || !unknownNodes.isEmpty();
	}

	/**
	 * The live set is returned, so changes made by callers affect hasErrors.
	 */
	public Set<String> getUnknownNodes() {
		return unknownNodes;
	}

	void addUnknownNode(String path) {
		unknownNodes.add(path);
	}

	public Set<String> getUnknownTypes() {
		return unknownTypes;
	}

	void addUnknownType(String path) {
		unknownTypes.add(path);
	}
	
	String getSerializationFormat() {
		return fSerializationFormat;
	}
	
	void setSerializationFormat(String serializationFormat) {
		fSerializationFormat = serializationFormat;
	}
	
	String getSerializerVersion() {
		return fSerializerVersion;
	}
	
	void setSerializerVersion(String serializerVersion) {
		fSerializerVersion = serializerVersion;
	}

	SerializationMap getMap() {
		return fSerializationMap;
	}
	void setMap(SerializationMap map) {
		fSerializationMap = map;
	}
}
