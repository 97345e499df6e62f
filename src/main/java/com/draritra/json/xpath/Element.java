package com.draritra.json.xpath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * A named node of a JSON document: an object member, or an item of an array, which carries the
 * array's name. The children of an object are its members, those of an array its items.
 */
public class Element {

	private final String fName;
	private JsonValue fValue;
	private List<Element> fChildren;

	public Element(String name, JsonValue value) {
		fName = name;
		fValue = value;
	}

	public String getName() {
		return fName;
	}

	public JsonValue getValue() {
		return fValue;
	}

	public String getStringValue() {
		if (fValue instanceof JsonString)
			return ((JsonString) fValue).getString();

		return fValue == null ? null : fValue.toString();
	}

	public boolean isArray() {
		return fValue != null && fValue.getValueType() == JsonValue.ValueType.ARRAY;
	}

	public Iterator<Element> getChildIterator() {
		return getChildren().iterator();
	}

	List<Element> getChildren() {
		if (fChildren == null) {
			if (fValue == null)
				fChildren = Collections.emptyList();
			else if (fValue.getValueType() == JsonValue.ValueType.OBJECT) {
				fChildren = new ArrayList<>();
				for (Map.Entry<String, JsonValue> e : ((JsonObject) fValue).entrySet())
					fChildren.add(new Element(e.getKey(), e.getValue()));
			} else if (fValue.getValueType() == JsonValue.ValueType.ARRAY) {
				fChildren = new ArrayList<>();
				for (JsonValue v : (JsonArray) fValue)
					fChildren.add(new Element(fName, v));
			} else
				fChildren = Collections.emptyList();
		}

		return fChildren;
	}

	/**
	 * Lets go of this node's value and children once the caller is done with it.
	 */
	public void discard() {
		fValue = null;
		fChildren = Collections.emptyList();
	}

	@Override
	public String toString() {
		return fName + "=" + fValue;
	}
}
