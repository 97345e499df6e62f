package com.draritra.cobject.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

public class SchemaJsonCleanser {

	/**
	 * Mutate the provided jsonElement to remove any structure which is not required. 
	 * i.e. remove the '$' wrappers put into place during creation
	 * of the schema object.
	 *
	 * @param jsonElement the handle to the previously built schema
	 * @return the JsonObject which is the actual, cleansed schema.
	 */
	public static JsonObject cleanse(@Nonnull JsonElement jsonElement) {
		// Input that is not a JSON object yields null rather than an exception.
		if (!jsonElement.isJsonObject()) {
			return null;
		}
		
		JsonElement newRoot = skip$WrapperIfPresent(jsonElement.getAsJsonObject());
		traverse(newRoot);
		
		return newRoot.getAsJsonObject();
	}

	/*
	 * Walks arrays and objects. The first element of an array is unwrapped from any '$'
	 * wrapper; object members are traversed as they are.
	 */
	private static void traverse(JsonElement jsonElement) {
		if (jsonElement.isJsonArray()) {
			cleanseAndTraverseArray(jsonElement.getAsJsonArray());
		} else if (jsonElement.isJsonObject()) {
			traverseObject(jsonElement.getAsJsonObject());
		}
	}

	/**
	 * The array must be non-empty, or next() throws. Only the first element is examined and
	 * unwrapped; later elements are not traversed.
	 */
	private static void cleanseAndTraverseArray(JsonArray asJsonArray) {
		Iterator<JsonElement> elementIterator = asJsonArray.iterator();
		JsonElement zerothElement = elementIterator.next();
		JsonElement skipToElement;
		if (zerothElement.isJsonObject()) {
			skipToElement = skip$WrapperIfPresent(zerothElement.getAsJsonObject());
		} else if (zerothElement.isJsonPrimitive()) {
			skipToElement = zerothElement;
		} else {
			//this is an unexpected exceptional case
			throw new IllegalStateException("Cannot clean up the schema json");
		}
		
		//replace the inner $ wrapper with our correct element.
		elementIterator.remove();
		// The unwrapped element is appended. For a one-element array this replaces it in place.
		asJsonArray.add(skipToElement);
		
		traverse(skipToElement);
	}

	private static void traverseObject(JsonObject asJsonObject) {
		asJsonObject.entrySet().forEach( e -> {
			JsonElement element = e.getValue();
			if (element != null) {
				traverse(element);
			}
		});
	}

	/**
	 * Only the first entry is inspected. If its key starts with "$", its value is returned and any
	 * other entries are dropped. An empty object throws NoSuchElementException.
	 */
	private static JsonElement skip$WrapperIfPresent(JsonObject jsonObject) {
		Map.Entry<String, JsonElement> nextJsonEntry = jsonObject.entrySet().iterator().next();
		if (nextJsonEntry.getKey().startsWith("$")) {
			return nextJsonEntry.getValue();
		}
		return jsonObject;
	}


}
