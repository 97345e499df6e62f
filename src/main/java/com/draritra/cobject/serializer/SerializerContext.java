package com.draritra.cobject.serializer;

import com.draritra.cobject.ComplexObjectType;

import java.util.Stack;
import java.util.stream.Collectors;

/**
 * An artifact of the serialization process, the SerializerContext produces the
 * SerializerResult as part of the serialization flow. It can be considered
 * a mutable delegate of one or more SerializerResults
 *
 * Use the static get methods to create a SerializerContext, initialized for either instances or schema
 */
final class SerializerContext {

	private SerializerResult result;
	private final Stack<String> currentPath = new Stack<>();

	private boolean fSimpleJson = false;
	
	private SerializerContext() {
		this.result = null;
	}


	/**
	 * Like setResultType, this creates the result and pushes the "$" root on the path.
	 */
	private SerializerContext(ComplexObjectType type) {
		setResultType(type);
	}

	public static SerializerContext get() {
		return new SerializerContext();
	}
	public static SerializerContext get(ComplexObjectType t) {
		return new SerializerContext(t);
	}


	/**
	 * Set the result type.
	 * Only the first caller using the context wins, 
	 * to protect reentrant cases.
	 * @param type - The ComplexObjectType (Schema or Namespace)
	 */
	void setResultType(ComplexObjectType type) {
		// The first type wins. The "$" root is pushed only once, when the result is created.
		if (this.result != null) {
			return;
		}
		this.result = new SerializerResult(type);
		currentPath.push("$");
	}

	void setSimpleJson(boolean simpleJson) {
		fSimpleJson = simpleJson;
	}
	boolean isSimpleJson() {
		return fSimpleJson;
	}
	
	SerializerResult getResult() {
		return result;
	}

	void setResult(SerializerResult result) {
		this.result = result;
	}

	String getCurrentPathAsString() {
		// Path segments are joined with dots, for example "$", "items", "0" gives "$.items.0".
		return currentPath.stream().collect(Collectors.joining("."));
	}
	
	Stack<String> getCurrentPath() {
		return currentPath;
	}
}
