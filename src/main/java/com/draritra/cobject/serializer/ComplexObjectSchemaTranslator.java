/*
 * Converts schemas to a nested map that maps directly onto JSON, and back again. Serializing
 * writes one root entry keyed by the schema's qualified type name. Its value maps each declared
 * field to a type name, a one-element list or a nested map. Facets go in sibling entries keyed by
 * the owner's name plus ".$field_facets" or ".$type_facets"; each maps a facet class's simple name
 * to its writeTo text. Deserializing walks the same shape with one SchemaBuilder per nesting
 * level, skipping facet keys while iterating and fetching them by owner name. Namespaces are
 * resolved through a cache that lasts as long as the translator.
 */
package com.draritra.cobject.serializer;

import com.glide.util.Log;
import com.draritra.cobject.ComplexObjectCollectionType;
import com.draritra.cobject.ComplexObjectNamespace;
import com.draritra.cobject.ComplexObjectSchema;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.IComplexObjectSchema;
import com.draritra.cobject.IFaceted;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.facet.ISerializableFacet;
import com.draritra.cobject.facet.SimpleChoiceFacet;
import com.draritra.cobject.facet.SimpleMapFacet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

public class ComplexObjectSchemaTranslator {

    /**
     * Keys are tested with contains, so any key that holds either suffix anywhere is read as a
     * facet entry and never as a field.
     */
    private static final String FIELD_FACET_SUFFIX = ".$field_facets";

    private static final String TYPE_FACET_SUFFIX = ".$type_facets";

    /**
     * Facet maps are keyed by these simple class names; any other key is ignored when reading
     * back.
     */
    private static final String SIMPLE_MAP_FACET = SimpleMapFacet.class.getSimpleName();

    private static final String SIMPLE_CHOICE_FACET = SimpleChoiceFacet.class.getSimpleName();

    /**
     * Attribute keys set on the SimpleMapFacet that stands in for a facet whose text could not be
     * read.
     */
    static final String DESERIALIZATION_FACET_DATA_ERROR_KEY = "Deserialization Error";

    static final String DESERIALIZATION_FACET_DATA_ERROR_DETAILS = "Deserialization Error Details";

    private Map<String, ComplexObjectNamespace> cachedNamespace = new HashMap<>();

    /**
     * For example, a schema with qualified name Q whose type has a default facet yields {Q:
     * {fields}, "Q.$type_facets": {"SimpleMapFacet": text}}. The root entry comes first, which
     * deserialize depends on.
     */
    Map<String, Object> serialize(IComplexObjectSchema schema) {
        Map<String, Object> fieldMap = new LinkedHashMap<>();
        putField(schema, fieldMap, schema.getType().getQualifiedName(),
                addMapNodeToJsonMap(new LinkedHashMap<>(), schema));
        return fieldMap;
    }

    /**
     * The value goes in before its facet entries, so in the insertion-ordered maps built here each
     * facet entry follows its owner.
     */
    private void putField(IFaceted iFaceted, Map<String, Object> fieldMap, String name, Object value) {
        fieldMap.put(name, value);
        putFacets(iFaceted, fieldMap, name);
    }

    /**
     * Empty facet maps are left out, so a missing facet key means the owner had no facets.
     */
    private void putFacets(IFaceted iFaceted, Map<String, Object> fieldMap, String name) {
        Map<String, String> fieldFacetMap = getFieldFacetMap(name, iFaceted);
        Map<String, String> typeFacetMap = getTypeFacetMap(name, iFaceted);
        if (!fieldFacetMap.isEmpty()) {
            fieldMap.put(getFieldFacetKey(name), fieldFacetMap);
        }
        if (!typeFacetMap.isEmpty()) {
            fieldMap.put(getTypeFacetKey(name), typeFacetMap);
        }
    }

    /**
     * Only fields supply field facets: the default facet goes under the SimpleMapFacet key and the
     * choice facet under the SimpleChoiceFacet key.
     */
    private Map<String, String> getFieldFacetMap(String name, IFaceted schema) {
        Map<String, Optional<? extends IFacet>> facets = new HashMap<>();
        if (schema instanceof IComplexObjectField) {
            facets.put(SIMPLE_MAP_FACET, ((IComplexObjectField) schema).getDefaultFacet());
            facets.put(SIMPLE_CHOICE_FACET, ((IComplexObjectField) schema).getChoiceFacet());
        }
        return getFacetMap(facets, name);
    }

    private Map<String, String> getTypeFacetMap(String name, IFaceted schema) {
        Map<String, Optional<? extends IFacet>> facets = new HashMap<>();
        if (schema instanceof IComplexObjectSchema) {
            facets.put(SIMPLE_MAP_FACET, ((IComplexObjectSchema) schema).getType().getDefaultFacet());
        }
        return getFacetMap(facets, name);
    }

    /**
     * Empty optionals are skipped, and each present facet is cast to ISerializableFacet. An
     * IOException from writeTo is logged and drops only that facet.
     */
    private Map<String, String> getFacetMap(Map<String, Optional<? extends IFacet>> facets, String name) {
        Map<String, String> facetMap = new HashMap<>();
        for (Map.Entry<String, Optional<? extends IFacet>> entry : facets.entrySet()) {
            if (entry.getValue().isPresent()) {
                try {
                    facetMap.put(entry.getKey(), ((ISerializableFacet) entry.getValue().get()).writeTo());
                } catch (IOException e) {
                    Log.error("Failed to Serialize " + entry.getKey() + " for field: " + name);
                }
            }
        }
        return facetMap;
    }
	
	private Object addMapNodeToJsonMap(Map<String, Object> fieldMap, IComplexObjectSchema schemaType) {
		Collection<IComplexObjectField> declaredFields = schemaType.getDeclaredFields();
		
		for(IComplexObjectField declaredField : declaredFields) {
			addEntry(fieldMap, declaredField);
		}
		return fieldMap;
	}
	
	/**
	 * Stores a one-element list that holds a one-entry map from the element schema's name (not its
	 * qualified name) to its field map. handleList reads this back from the first element.
	 */
	private Object addArrayNodeToJsonMap(ArrayList<Object> fields, IComplexObjectSchema schemaType) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		IComplexObjectSchema schema = schemaType.getType().getSchema();
		map.put(schema.getName(), addMapNodeToJsonMap(new LinkedHashMap<>(), schema));
		fields.add(map);
		return fields;
	}
	
	private void addEntry(Map<String, Object> fieldMap, IComplexObjectField field) {
		if(field == null) {
			return;
		}

		// Simple fields store only their type name, with its namespace when it has one.
		if(!field.getType().isParentType()) {
			putField(field, fieldMap, field.getName(), field.getType().getQualifiedName());
			return;
		}

		// A parent type that is not a collection must be a ComplexObjectSchemaType, or the cast
		// throws. For a nested schema, putField attaches the nested schema's type facets under the
		// field name, and the putFacets call below adds the field's own facets.
		if(field.getType() instanceof ComplexObjectCollectionType) {
			handleCollections(fieldMap, field);
		} else {
			IComplexObjectSchema schema = ((ComplexObjectSchemaType) field.getType()).getSchema();
			putField(schema, fieldMap, field.getName(), addMapNodeToJsonMap(new LinkedHashMap<>(), schema));
		}
		putFacets(field, fieldMap, field.getName());
	}

	/**
	 * A simple element type becomes a one-element list holding its type name. A schema element's
	 * type facets are stored under the field name. A parent element type that is not a schema adds
	 * no value entry, though addEntry still writes the field facets.
	 */
	private void handleCollections(Map<String, Object> fieldMap, IComplexObjectField field) {
		ComplexObjectType coType = ((ComplexObjectCollectionType) field.getType()).getElementType();
		if (!coType.isParentType()) {
			putField(field, fieldMap, field.getName(), Collections.singletonList(coType.getQualifiedName()));
		}
		else if(coType instanceof  ComplexObjectSchemaType ) {
			IComplexObjectSchema schema = ((ComplexObjectSchemaType) coType).getSchema();
			putField(schema, fieldMap, field.getName(), addArrayNodeToJsonMap(new ArrayList<>(), schema));
		}
	}

	/**
	 * The map must be non-empty, with the root schema as its first entry; serialize's output meets
	 * this, and an empty map throws NoSuchElementException. The root's type facets are read from
	 * the same top-level map under its qualified name.
	 */
	IComplexObjectSchema deserialize(Map<String, Object> fieldMap) {
		ComplexObjectSchema.SchemaBuilder builder = ComplexObjectSchema.create();

		String qualifiedName = fieldMap.keySet().iterator().next();
		getTypeForName(qualifiedName);

		addTypeFacets(qualifiedName, builder, fieldMap);
		return importSchema(
				addNamespaceAndTypeNameToSchemaBuilder(builder, qualifiedName),
				(Map<String, Object>) fieldMap.entrySet().iterator().next().getValue(), qualifiedName);
	}

	/**
	 * A facet that fails to parse is replaced rather than dropped: the replacement carries the
	 * failed entry and the exception text.
	 */
	private SimpleMapFacet handleFailedDeserializationOfFacet(Map.Entry<String, String> facet, Exception e) {
        Log.error("Failed to Deserialize facet: " + facet.toString(), e);
        SimpleMapFacet simpleMapFacet = new SimpleMapFacet();
        simpleMapFacet.addAttribute(DESERIALIZATION_FACET_DATA_ERROR_KEY,
                "Failed to Deserialize: " + facet.toString());
        simpleMapFacet.addAttribute(DESERIALIZATION_FACET_DATA_ERROR_DETAILS, e.toString());
        return simpleMapFacet;
    }
    
    /**
     * Splits on the colon. "ns:Person" gets namespace ns and type Person, while "$x:Person" or a
     * plain "Person" gets the anonymous namespace. Parts after the second are ignored.
     */
    private ComplexObjectSchema.SchemaBuilder addNamespaceAndTypeNameToSchemaBuilder(ComplexObjectSchema.SchemaBuilder builder, String qualifiedName) {
        String[] name = qualifiedName.split(":");

        if (name.length > 1) {
			if (name[0].startsWith("$")) {
				builder.withAnonymousNamespace();
			} else {
				builder.withNamespace(getCachedComplexObjectNamespace(name[0]));
			}
			setTypeNameIfNotAnonymous(builder, name[1]);
        }
        else {
			builder.withAnonymousNamespace();
			setTypeNameIfNotAnonymous(builder, name[0]);
        }
        return builder;
    }

    /**
     * A name that EMPTY_TYPE_NAME matches from its first character leaves the type name unset. Any
     * other name is set with its anonymous prefix stripped.
     */
    private void setTypeNameIfNotAnonymous(ComplexObjectSchema.SchemaBuilder builder, String name) {
		Matcher matcher = ComplexObjectType.EMPTY_TYPE_NAME.matcher(name);
		if(matcher.find() && matcher.start() == 0) {
			return; //return for empty type name
		}
		builder.withTypeName(stripPrefix(name));
	}

	//Removes a leading ANONYMOUS_TYPE_NAME_PREFIX from the type name
	private String stripPrefix(String name) {
		Matcher matcher = ComplexObjectType.ANONYMOUS_TYPE_NAME_PREFIX.matcher(name);
		if(matcher.find() && matcher.start() == 0) {
			return matcher.replaceFirst("");
		}
		return name;
	}

    /**
     * Entries are handled in map order, and facet entries are skipped because each is fetched by
     * name when its field is added. A list becomes a field named with "[*]" appended, so "tags"
     * becomes "tags[*]". Any value other than a map or a list must be a String type name, or the
     * cast throws.
     */
    private ComplexObjectSchema importSchema(ComplexObjectSchema.SchemaBuilder builder, Map<String, Object> fieldMap, String name) {
		for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
			if (!entry.getKey().contains(FIELD_FACET_SUFFIX) && !entry.getKey().contains(TYPE_FACET_SUFFIX)) {
				// Only LinkedHashMap and ArrayList are recognized; other Map or List types fall
				// through to the type-name branch.
				if(entry.getValue() instanceof LinkedHashMap) {
					// The child's type facets are looked up in the parent map under the child key.
					// The new field takes its name from the built child schema, not from the key.
					ComplexObjectSchema.SchemaBuilder childBuilder = addNamespaceAndTypeNameToSchemaBuilder(ComplexObjectSchema.create(), entry.getKey());
					String childName = entry.getKey();
                    addTypeFacets(childName, childBuilder, fieldMap);
					ComplexObjectSchema child = importSchema(childBuilder, (Map<String, Object>) entry.getValue(), childName);
                    builder.addField(com.draritra.cobject.ComplexObjectField.newField(child.getName(), child.getType()));
                    addFieldFacets(childName, builder, fieldMap);
                }
                else if(entry.getValue() instanceof ArrayList) {
                    try {
                        builder.addField(entry.getKey() + "[*]",
                                handleList(entry.getKey(), (ArrayList<Object>) entry.getValue(), fieldMap).getType());
                        addFieldFacets(entry.getKey(), builder, fieldMap);
                    } catch (IllegalStateException e) {
                        Log.error("List field Entry " + entry.getKey() + " has no defined type");
                    }
                }
                else {
					builder.addField(getAPlainOldFieldWithAFacet(entry.getKey(),
									getTypeForName((String) entry.getValue()), fieldMap));
				}
			}
        }
		return builder.build();
	}
    
    /**
     * Sets each recognized facet from the field's ".$field_facets" entry; unknown keys are
     * ignored. A value that is not a String leaves the facet as newly constructed.
     */
    private com.draritra.cobject.ComplexObjectField getAPlainOldFieldWithAFacet(String name, ComplexObjectType complexObjectType, Map<String, Object> fieldMap) {
        com.draritra.cobject.ComplexObjectField complexObjectField = (com.draritra.cobject.ComplexObjectField) com.draritra.cobject.ComplexObjectField.newField(name, complexObjectType);

        String key = getFieldFacetKey(name);
		if(!fieldMap.containsKey(key)) {
			return complexObjectField;
        }

        Map<String, String> facets = (Map<String, String>) fieldMap.get(key);
        for (Map.Entry<String, String> facet : facets.entrySet()) {
            ISerializableFacet serializableFacet = null;
            if (SIMPLE_MAP_FACET.equals(facet.getKey())) {
                serializableFacet = new SimpleMapFacet();
            } else if (SIMPLE_CHOICE_FACET.equals(facet.getKey())) {
                serializableFacet = new SimpleChoiceFacet();
            }
            if (serializableFacet != null) {
                try {
                    if (facet.getValue() instanceof String) {
                        serializableFacet.readFrom(facet.getValue());
                    }
                } catch (IOException e) {
                    serializableFacet = handleFailedDeserializationOfFacet(facet, e);
                }
                complexObjectField.setFacet(serializableFacet);
            }
        }
        return complexObjectField;
    }

    /**
     * Every recognized entry is parsed, but only the SimpleMapFacet entry becomes a type
     * attribute; a SimpleChoiceFacet entry is dropped.
     */
    private void addTypeFacets(String name, ComplexObjectSchema.SchemaBuilder builder, Map<String, Object> fieldMap) {
        String key = getTypeFacetKey(name);
		if(!fieldMap.containsKey(key)) {
			return;
        }

		Map<String, String> facets = (Map<String, String>) fieldMap.get(key);
        for (Map.Entry<String, String> facet : facets.entrySet()) {
            ISerializableFacet serializableFacet = getSerializableFacet(facet);
			if(serializableFacet != null && SIMPLE_MAP_FACET.equals(facet.getKey())) {
				builder.addTypeAttribute(serializableFacet);
            }
        }
    }

	private void addFieldFacets(String name, ComplexObjectSchema.SchemaBuilder builder, Map<String, Object> fieldMap) {
        String key = getFieldFacetKey(name);
		if(!fieldMap.containsKey(key)) {
			return;
		}

		Map<String, String> facets = (Map<String, String>) fieldMap.get(key);
        for (Map.Entry<String, String> facet : facets.entrySet()) {
            ISerializableFacet serializableFacet = getSerializableFacet(facet);
			if(serializableFacet != null) {
				builder.addFieldAttribute(serializableFacet);
            }
        }
    }

    /**
     * Returns null for an unknown key. A value that is not a String leaves the facet unread, and a
     * read failure yields the error-carrying replacement.
     */
    private ISerializableFacet getSerializableFacet(Map.Entry<String, String> facet) {
        ISerializableFacet serializableFacet = null;
        if (SIMPLE_MAP_FACET.equals(facet.getKey())) {
            serializableFacet = new SimpleMapFacet();
        } else if (SIMPLE_CHOICE_FACET.equals(facet.getKey())) {
            serializableFacet = new SimpleChoiceFacet();
        }
        if (serializableFacet != null) {
            try {
                if (facet.getValue() instanceof String) {
                    serializableFacet.readFrom(facet.getValue());
                }
            } catch (IOException e) {
                serializableFacet = handleFailedDeserializationOfFacet(facet, e);
            }
        }

        return serializableFacet;
    }

    /**
     * Only the first element decides the type; later elements are ignored. For a Map element, the
     * first key names the element schema and its value holds the fields. Its type facets are
     * looked up under the list's own name, where handleCollections stored them.
     */
    private ComplexObjectType handleList(String listName, ArrayList<Object> list, Map<String, Object> fieldMap) throws IllegalStateException {
        if(list.isEmpty()) {
            throw new IllegalStateException();
        }

        Object listType = list.get(0);
        if(listType instanceof String) {
            return getTypeForName((String) listType);
        }
        else if (listType instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) listType;
			String key = map.keySet().iterator().next();
			Map<String, Object> value = (Map<String, Object>) map.entrySet().iterator().next().getValue();
			ComplexObjectSchema.SchemaBuilder builder = addNamespaceAndTypeNameToSchemaBuilder(ComplexObjectSchema.create(), key);
            addTypeFacets(listName, builder, fieldMap);
            return importSchema(builder, value, key).getType();
        }

        throw new IllegalStateException();
    }

    private String getFieldFacetKey(String name) {
       return name + FIELD_FACET_SUFFIX;
    }

    private String getTypeFacetKey(String name) {
        return name + TYPE_FACET_SUFFIX;
    }

	/**
	 * containsKey is used, so a null lookup result is cached and returned like any other result.
	 */
	private ComplexObjectNamespace getCachedComplexObjectNamespace(String namespaceName) {
        if (cachedNamespace.containsKey(namespaceName)) {
            return cachedNamespace.get(namespaceName);
        }
        ComplexObjectNamespace ns = ComplexObjectNamespace.get(namespaceName);
        cachedNamespace.put(namespaceName, ns);
        return ns;
    }
    
    /**
     * "ns:Person" looks up Person in namespace ns, while an unqualified "Person" is looked up in
     * whatever namespace is returned for a null name.
     */
    private ComplexObjectType getTypeForName(String typeName) {
        String[] name = typeName.split(":");
        String namespaceNamePart = null;
        String typeNamePart = null;
        
        if (name.length > 1) {
            namespaceNamePart = name[0];
            typeNamePart = name[1];
        }
        else {
            typeNamePart = name[0];
        }
        
        ComplexObjectNamespace ns = getCachedComplexObjectNamespace(namespaceNamePart);
        return ns.getType(typeNamePart);
    }
}
