package com.draritra.cobject.serializer;

import com.draritra.cobject.ComplexObjectCollection;

import java.util.Set;

/**
 * Pairs a deserialized collection with the unknown node paths, unknown type paths and JSON
 * reported while reading it.
 */
public class CollectionSerializerResult {

	private final ComplexObjectCollection fCollection;
	private final Set<String> fUnknownNodes;
	private final Set<String> fUnknownTypes;
	private final String fJson;

	public CollectionSerializerResult(ComplexObjectCollection collection, Set<String> unknownNodes, Set<String> unknownTypes, String json) {
		this.fCollection = collection;
		this.fUnknownNodes = unknownNodes;
		this.fUnknownTypes = unknownTypes;
		this.fJson = json;
	}

	/**
	 * Construct a CollectionSerializerResult associated to a ComplexObjectCollection
	 * @param sr SerializerResult returned from the deserialization
	 * @param collection The deserialized collection object
	 */
	public CollectionSerializerResult(SerializerResult sr, ComplexObjectCollection collection) {
		// Unknown nodes, unknown types and JSON come from sr; the collection is passed in
		// separately.
		this.fCollection = collection;
		this.fUnknownNodes = sr.getUnknownNodes();
		this.fUnknownTypes = sr.getUnknownTypes();
		this.fJson = sr.getJson();
	}

	/**
	 * Returns the deserialized ComplexObjectCollection.
	 */
	public ComplexObjectCollection getComplexCollection() {
		return fCollection;
	}

	/**
	 * @return true if there were errors during deserialization
	 */
	public boolean hasErrors() {
		// Any unknown type or unknown node counts as an error; both sets must be non-null.
		return !fUnknownTypes.isEmpty() || !fUnknownNodes.isEmpty();
	}

	/**
	 * @return Set of paths to unknown nodes
	 */
	public Set<String> getUnknownNodes() {
		return fUnknownNodes;
	}

	/**
	 * @return Set of paths to unknown types
	 */
	public Set<String> getUnknownTypes() {
		return fUnknownTypes;
	}

	/**
	 * @return The serialized collection
	 */
	public String getJson() {
		return fJson;
	}
}
