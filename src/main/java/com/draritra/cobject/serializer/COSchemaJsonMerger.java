/*
 * Folds a list of Gson objects into one JSON string holding the union of their keys, merging
 * pairwise from left to right. Each pairwise merge copies the first object's members, then
 * resolves keys present in both by kind, then appends keys only the second object has. Nested
 * objects merge recursively, arrays by their first elements, two primitives keep the first value,
 * and mixed kinds follow a fixed precedence.
 */
package com.draritra.cobject.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class COSchemaJsonMerger {

	public static final JsonObject JSON_OBJECT = new JsonObject();

	public static final String EMPTY_JSON = "{}";

	/**
	 * Merge json object in list into a single json object
	 */
	public static String mergeJsonObjects(List<JsonObject> jsons) {
		if (jsons.isEmpty()) {
			return EMPTY_JSON;
		}

		// Null entries are absorbed by the two-argument overload, which returns the other side, so
		// a null in the list is skipped rather than failing; an all-null list still yields "{}".
		JsonObject mergedJson = jsons.get(0);
		for (int i = 1; i < jsons.size(); i++) {
			JsonObject jo = jsons.get(i);
			// Merge two objects
			mergedJson = mergeJsonObjects(mergedJson, jo);
		}

		return mergedJson == null ? EMPTY_JSON : mergedJson.toString();
	}

	/**
	 * Merges two json objects
	 *
	 * @return The merged json object
	 */
	static JsonObject mergeJsonObjects(JsonObject jsonA, JsonObject jsonB) {
		if (jsonA == null && jsonB == null) {
			return JSON_OBJECT;
		} else if (jsonA == null) {
			return jsonB;
	  } else if (jsonB == null) {
			return jsonA;
    }
    return mergeObjects(jsonA, jsonB);
  	}

	private static JsonObject mergeObjects(JsonObject ajson, JsonObject bJson) {
		// Gson's equals compares members deeply, so identical inputs are returned without copying.
		if(ajson.equals(bJson)){
			return ajson;
		}
		// The intersection step must run before the distinct step; otherwise keys just copied from
		// bJson would be merged with themselves, which cuts their arrays to one element. Example:
		// {a:1,o:{x:1}} with {a:"s",o:{y:2},b:true} gives {a:1,o:{x:1,y:2},b:true}.
		JsonObject mergedJson = shallowCopy(ajson);
		copyIntersectionToTarget(bJson, mergedJson);
		copyDistinctOfABToTarget(bJson, mergedJson);
		return mergedJson;
	}

	private static JsonObject shallowCopy(JsonObject original) {
		JsonObject shallowCopy = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : original.entrySet()) {
			shallowCopy.add(entry.getKey(), entry.getValue());
		}
		return shallowCopy;
	}

	private static void copyIntersectionToTarget(JsonObject source, JsonObject target) {
		Iterator<Map.Entry<String, JsonElement>> targetMembers = target.entrySet().iterator();
		while (targetMembers.hasNext()) {
			Map.Entry<String, JsonElement> aEntry = targetMembers.next();
			JsonElement jsonElement = source.get(aEntry.getKey());
			if (jsonElement == null) {
				continue;
			}
			// Both are primitives, so the value already copied from the first object is kept.
			if (jsonElement.isJsonPrimitive() && aEntry.getValue().isJsonPrimitive()) {
				continue;
			}

			if (aEntry.getValue().isJsonObject() && jsonElement.isJsonObject()) {
				target.add(aEntry.getKey(), mergeObjects(aEntry.getValue().getAsJsonObject(), jsonElement.getAsJsonObject()));
			} else if (aEntry.getValue().isJsonArray() && jsonElement.isJsonArray()) {
				target.add(aEntry.getKey(), mergeArrays(aEntry.getValue().getAsJsonArray(), jsonElement.getAsJsonArray()));
			}else{
				target.add(aEntry.getKey(), mergeMixedTypes(aEntry.getValue(), jsonElement));
			}
		}
	}

	private static JsonElement mergeArrays(JsonArray ajson, JsonArray bJson) {

		if (ajson.size() == 0) {
			return bJson;
		}
		if (bJson.size() == 0) {
			return ajson;
		}
		// Only the first element of each array is read: two objects give a one-element array of
		// their merge, two primitives keep A's first element, and any other pairing gives an empty
		// array. Example: [{n:1},{n:2}] and [{t:3}] give [{n:1,t:3}].
		JsonArray mergedArr = new JsonArray();
		JsonElement jsonElementA = ajson.get(0);

		JsonElement jsonElementB = bJson.get(0);
		if (jsonElementA.isJsonObject() && jsonElementB.isJsonObject()) {// [
																		// {name:sheetAI}] [{topping:prime}]

			mergedArr.add(mergeObjects(jsonElementA.getAsJsonObject(), jsonElementB.getAsJsonObject()));
		} else if (jsonElementA.isJsonPrimitive() && jsonElementB.isJsonPrimitive()) {
			mergedArr.add(jsonElementA);
		}

		return mergedArr;
	}

	private static JsonElement mergeMixedTypes(JsonElement jsonA, JsonElement jsonB) {
		// Precedence: a JSON null yields the other side, then a primitive yields the other side.
		if (jsonA.isJsonNull()) {
			return jsonB;
		}
		if (jsonB.isJsonNull()) {
			return jsonA;
		}

		if (jsonA.isJsonPrimitive()) {
			return jsonB;
		}
		if (jsonB.isJsonPrimitive()) {
			return jsonA;
		}

		// The array's first element must be an object, or getAsJsonObject throws; an empty array
		// contributes null, so the object alone is wrapped.
		if (jsonA.isJsonArray() && jsonB.isJsonObject()) {
			JsonArray jsonArray = new JsonArray();
			jsonArray.add(mergeJsonObjects(jsonA.getAsJsonArray().size() == 0 ? null : jsonA.getAsJsonArray().get(0).getAsJsonObject(), jsonB.getAsJsonObject()));
			return jsonArray;
		}
		if (jsonB.isJsonArray() && jsonA.isJsonObject()) {
			JsonArray jsonArray = new JsonArray();
			jsonArray.add(mergeJsonObjects(jsonA.getAsJsonObject(), jsonB.getAsJsonArray().size() == 0 ? null : jsonB.getAsJsonArray().get(0).getAsJsonObject()));
			return jsonArray;
		}
		return null;// to be handled
	}

	private static void copyDistinctOfABToTarget(JsonObject source, JsonObject target) {
		Iterator<Map.Entry<String, JsonElement>> bEntries = source.entrySet().iterator();
		while (bEntries.hasNext()) {
			Map.Entry<String, JsonElement> bEntry = bEntries.next();
			// Keys already in target, including those merged above, are left as they are.
			if (target.get(bEntry.getKey()) == null) {
				target.add(bEntry.getKey(), bEntry.getValue());
			}
		}
	}
}
