/*
 * Jackson deserializer that rebuilds a ComplexObject from a JSON tree, guided by a schema type.
 * The caller supplies a SerializerResult under the context attribute "ctx"; it provides the schema
 * type and an optional SerializationMap, and it collects the paths of unknown nodes and types and
 * any conversion failures. writeParent walks the schema's fields and sends each to collection,
 * nested-object, wrapped complex-value or typed-scalar handling, recursing for nested schema
 * objects. Paths start at "$", grow by "." plus the field name and by ".*" for simple array
 * elements.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.glide.util.WhitelistedClassLoader;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectCollectionType;
import com.draritra.cobject.ComplexObjectNamespace;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.ComplexValueList;
import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.OnDemandComplexObject;
import com.glide.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ComplexObjectJsonDeserializer extends StdDeserializer<ComplexObject> {
    private static final long serialVersionUID = 1L;

    protected ComplexObjectJsonDeserializer(Class<ComplexObject> t) {
        super(t);
    }

    @Override
    public ComplexObject deserialize(JsonParser parser, DeserializationContext jsonCtx) throws IOException {

		// The context must be set before reading starts; without it nothing can be typed, so the
		// call fails at once.
		SerializerResult ctx = (SerializerResult) jsonCtx.getAttribute("ctx");
		if (ctx == null) {
			throw new IllegalStateException("Undefined context!");
		}

		JsonNode tree = parser.getCodec().readTree(parser);
        return writeParent(tree, ctx.getSchemaType(), "$", ctx);
    }

    private static ComplexObject writeParent(JsonNode tree, ComplexObjectSchemaType schemaType, String path, SerializerResult ctx) throws IOException {

    	// The object's name comes from the "name$" key; if that key is missing, empty or not text,
    	// the name is null.
    	ComplexObject co = new ComplexObject(getFieldNode(ComplexObjectField.NAME, tree), schemaType);

		Set<String> visitedFields = new HashSet<>();
        // The name key is marked visited up front so it is never reported as an unknown node.
        visitedFields.add(ComplexObjectField.NAME.asSerialized());

        SerializationMap map = ctx.getMap() == null ? SerializerUtil.MAPPER : ctx.getMap();

        for (IComplexObjectField field : schemaType.getSchema()) {
            JsonNode jsonNode = tree.get(field.getName());

            // Marking happens before the null check, so a schema field present in any shape, even
            // one later reported as an unknown type, is not also reported as an unknown node.
            visitedFields.add(field.getName());

            if (jsonNode == null)
                continue;
            if (field.getType().isParentType()) {
                String childPath = path + "." + field.getName();
                if (field.getType().isCollectionType()) {
					// A collection given as a JSON object is only accepted as a "$cv" wrapper; any
					// other node is read as a list.
					if (jsonNode.isObject()) {
						writeCollectionFromObject(jsonNode, co, field.getName(), childPath, ctx, map);
					} else {
						writeCollectionFromList(jsonNode, co, field, childPath, ctx, map);
					}
                } else {
					if (jsonNode.isContainerNode()) {
						// A container with "$cv" holds a complex value with class "$c" and value
						// "$v"; any other container is read recursively as a nested object of the
						// field's schema type.
						JsonNode complexValueNode = jsonNode.get("$cv");
						co.setRawValue(field.getName(), (complexValueNode != null ? getComplexValue(map, complexValueNode) : writeParent(jsonNode, (ComplexObjectSchemaType) field.getType(), childPath, ctx)));
					} else {
						// A scalar where a parent type is expected cannot be read, so its path is
						// recorded as an unknown type.
						ctx.addUnknownType(childPath);
					}
                }
            } else if (jsonNode.isValueNode()) {
                co.setRawValue(field.getName(), getTypedValue(jsonNode, field.getName(), path, field.getType(), ctx, false));
            } else if (!jsonNode.isArray()) {
				// For a simple-typed field, an object is read only through "$cv"; an object
				// without it is skipped and nothing is recorded.
				JsonNode complexValueNode = jsonNode.get("$cv");
				if (complexValueNode != null)
					co.setRawValue(field.getName(), getComplexValue(map, complexValueNode));
            } else {
            	//isArray
                ctx.addUnknownType(path + "." + field.getName());
            }
        }

        // Runs after every schema field is handled, so only JSON keys the schema never named are
        // reported.
        captureVisitedFields(tree, path, visitedFields, ctx);

        return co;
    }

    private static void writeCollectionFromObject(JsonNode objectNode, ComplexObject co, String fieldName, String path, SerializerResult ctx, SerializationMap map) throws IOException {
		// assume container has no collections of collections
		JsonNode complexValueNode = objectNode.get("$cv");
		if (complexValueNode != null) {
			co.setRawValue(fieldName, getComplexValue(map, complexValueNode));
		} else {
			// A collection object without "$cv" is recorded as an unknown type and the field stays
			// unset.
			ctx.addUnknownType(path);
		}
    }

	private static void writeCollectionFromList(JsonNode arrayNode, ComplexObject co, IComplexObjectField field, String path, SerializerResult result, SerializationMap map) throws IOException {
		ComplexObjectCollectionType subType = (ComplexObjectCollectionType) field.getType();

		ComplexObjectType elementType = subType.getElementType();

		List list;
		// e.g. a collection of a type
		if (elementType instanceof ComplexObjectSchemaType) {
			list = getListFromTypedArray(arrayNode, elementType, path, result);
		} else {
			// If the element type is abstract 'Any', this can be a list of anonymous objects i.e. of non schema objects
			// or of simple types so inferred types are used

			if (elementType == ComplexObjectNamespace.ANY) {
				list = getListFromAnonymousArray(arrayNode, path, result, map);
			} else {
				// the element type can be ComplexObjectNamespace.STRING, ANY simple type
				Object simpleValue = writeSimpleParent(arrayNode, path, result, subType.getType());
				// writeSimpleParent returns a List only for an array node; for other node kinds an
				// empty list is used, so the field stays unset.
				list = simpleValue instanceof List ? (List) simpleValue : new ArrayList();
			}
		}

		// Empty lists are not stored, so the field is left unset rather than set to an empty list.
		if (list.size() > 0) {
			co.setRawValue(field.getName(), list);
		}
    }

    private static List getListFromTypedArray(JsonNode arrayNode, ComplexObjectType elementType, String childPath, SerializerResult ctx) throws IOException {
        List list = new ArrayList();
        for (JsonNode elementNode : arrayNode) {
            // Every element is read with the collection's own path, so paths recorded for element
            // fields carry no index.
            list.add(writeParent(elementNode, (ComplexObjectSchemaType) elementType, childPath, ctx));
        }
        return list;
    }

    private static List getListFromAnonymousArray(JsonNode arrayNode, String childPath, SerializerResult ctx, SerializationMap map) throws IOException {

		List list = new ArrayList();
		if (arrayNode.size() == 0) {
			return list;
		}

		Iterator<JsonNode> arrayElements = arrayNode.elements();
		OnDemandComplexObject onDemand = new OnDemandComplexObject();
		while (arrayElements.hasNext()) {
			JsonNode elementNode = arrayElements.next();
			if (elementNode.isValueNode()) {
				// ignore spurious elements
				if (!(arrayNode.size() > 1 || (arrayNode.size() == 1 && StringUtil.notNil(elementNode.asText())))) {
					continue;
				}
				// Passing true makes a text value whose conversion gives null come back as ""
				// instead of null.
				list.add(writeSimpleParent(elementNode, childPath, ctx, getTypeForValueNode(elementNode), true));
			} else if (elementNode.isObject()) {
				// convert core tree node to Java object model of anonymous fields
				// then convert to a data json before reading back in as typed complex object
				ComplexObject onDemandCO = onDemand.createComplexObject((LinkedHashMap) map.readValue(map.writeString(elementNode), LinkedHashMap.class));
				String intermediateForm = onDemandCO.toDataJson().getJson();
				onDemandCO = ComplexObjectSerializer.fromJson(intermediateForm, onDemandCO.getSchema().getType()).getComplexObject();
				list.add(onDemandCO);
			} else if (elementNode.isArray()) {
				// For an array node getTypeForValueNode finds no int, number or boolean, so nested
				// arrays are converted as STRING.
				list.add(writeSimpleParent(elementNode, childPath, ctx, getTypeForValueNode(elementNode)));
			}
		}
		return list;
    }

	private static ComplexObjectType getTypeForValueNode(JsonNode valueNode) {

    	// isInt is tested before isNumber so whole numbers in int range become INTEGER: 5 gives
    	// INTEGER, while 5.5 or 5000000000 give NUMBER.
    	if (valueNode.isInt()) {
			return ComplexObjectNamespace.INTEGER;
		} else if (valueNode.isNumber()) {
			return ComplexObjectNamespace.NUMBER;
		} else if (valueNode.isBoolean()) {
			return ComplexObjectNamespace.BOOLEAN;
		} else {
			return ComplexObjectNamespace.STRING;
		}
	}

	private static Object getComplexValue(SerializationMap map, JsonNode node) throws IOException {
		JsonNode classNode = node.get("$c");
		// Without a text class name in "$c", or without a value in "$v", there is nothing to type,
		// so the result is null.
		if ( (classNode == null) || classNode.isNull() || (classNode.isTextual() == false) ) {
			return null;
		}
		JsonNode valueNode = node.get("$v");
		if ( (valueNode == null) || valueNode.isNull() ) {
			return null;
		}
		Class clazz;
		try {
			// The class is resolved only through WhitelistedClassLoader; any lookup failure is
			// wrapped in a SerializationException.
			clazz = WhitelistedClassLoader.get().getClass(classNode.textValue());
		} catch (ClassNotFoundException|IllegalAccessException|IllegalArgumentException cnfe) {
			throw new SerializationException(cnfe);
		}
		// An empty string value for String is treated as absent.
		if ( (clazz == String.class) && valueNode.asText().isEmpty() ) {
			return null;
		}
		// Union envelopes and value lists go to their own deserializers, fed the "$v" node written
		// back out as JSON text.
		if (clazz == ComplexUnionEnvelope.class) {
			return ComplexObjectSerializer.deserialize(map.writeString(valueNode)).getComplexObject();
		} else if (clazz == ComplexValueList.class) {
			return ComplexValueListSerializer.deserialize(map.writeString(valueNode)).getComplexValueList();
		} else if (valueNode.isContainerNode()) {
			return map.readValue(map.writeString(valueNode), clazz);
		} else {
			// readValue parses JSON text, so a text value is first passed through jsonify
			// (map.writeString); numbers and booleans are passed as their plain text.
			return map.readValue(valueNode.isTextual() ? jsonify(map, valueNode.asText()) : valueNode.asText(), clazz);
		}
	}

	private static String jsonify(SerializationMap map, String value) throws IOException {
		return map.writeString(value);
	}

	private static Object writeSimpleParent(JsonNode tree, String path, SerializerResult ctx, ComplexObjectType type) {
		return writeSimpleParent(tree, path, ctx, type, false);
	}

    private static Object writeSimpleParent(JsonNode tree, String path, SerializerResult ctx, ComplexObjectType type, boolean isArrayElement) {

        if (tree.isArray()) {
            List list = new ArrayList();
            for (JsonNode subNode : tree) {
                String childPath = path + ".*";
                // Elements go through the four-argument overload, so isArrayElement is false here
                // and an empty result is turned into "" by the branch below instead.
                Object v = writeSimpleParent(subNode, childPath, ctx, type);
                if (v != null) {
                    list.add(v);
                } else if (subNode.isTextual()) {
                    list.add("");
                } else if(subNode.isNull()) {
                	list.add(null);
                }
            }

            // A result of exactly one "" collapses to an empty list; for example ["x"] whose
            // conversion gives null first becomes [""], then [].
            return list.size() == 1 && Objects.equals(list.get(0), "") ? new ArrayList<>() : list;
        } else if (tree.isObject()) {
            // A LinkedHashMap keeps the JSON field order; keys whose converted value is null are
            // left out.
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            Iterator<String> it = tree.fieldNames();
            while(it.hasNext()) {
            	String k = it.next();
                String childPath = path + "." + k;
                JsonNode subNode = tree.get(k);
                Object v = writeSimpleParent(subNode, childPath, ctx, type);
                if (v != null) {
                    map.put(k, v);
                }
            }
            return map;
        } else {
            return getTypedValue(tree, "", path, type, ctx, isArrayElement);
        }
    }

    private static String getFieldNode(ComplexObjectField name, JsonNode node) {
        JsonNode res = node.get(name.asSerialized());
        // textValue is null for non-text nodes, so a numeric name also yields null.
        return res != null && !"".equals(res.textValue()) ? res.textValue() : null;
    }

    private static void captureVisitedFields(JsonNode tree, String path, Set<String> visitedFields, SerializerResult ctx) {
        Iterator<String> it = tree.fieldNames();
        while(it.hasNext()) {
        	String fieldName = it.next();
            if (!visitedFields.contains(fieldName)) {
                ctx.addUnknownNode(path + "." + fieldName);
            }
        }
    }

    /**
     * Converts a value node to a typed value using the converter for the given type.
     * On conversion failure the failure is recorded in the result and the node text is returned.
     */
    private static Object getTypedValue(JsonNode node, String fieldName, String path, ComplexObjectType type, SerializerResult result, boolean isArrayElement) {
        try {
          	if (type instanceof ComplexObjectCollectionType) {
				ComplexObjectType elementType = ((ComplexObjectCollectionType) type).getElementType();
				// For collection types the converter is chosen by the element type, and the
				// null-to-"" rule below does not apply.
				return ConverterFactory.getTypeConverterFor(elementType.getTypeName()).convert(node, elementType);
			} else {
				Object typedValue = ConverterFactory.getTypeConverterFor(type.getTypeName()).convert(node, type);
				// A null conversion becomes "" only for a non-null text node read as an array
				// element; otherwise it stays null.
				return typedValue != null ? typedValue : (node.isTextual() && !node.isNull() && isArrayElement ? "" : null);
			}

        } catch (ConverterException ce) {
			// The failure is recorded in the result and the raw text is returned, so reading
			// continues past a bad value.
			ce.captureConversionFailure(fieldName, path, result);
			return node.asText();
        }
    }
}
