package com.draritra.cobject.path;

import com.glide.path.IPath;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.glide.path.PathSyntaxType;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectFieldValue;
import com.draritra.cobject.IComplexObject;
import com.draritra.cobject.IComplexObjectFieldValue;
import com.draritra.cobject.facet.SimpleMapFacet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ComplexObjectPathFacetResolver {

    /**
     * Field facet attribute. When it is set, the collection's own key is left out of its item
     * paths.
     */
    public static final String UP_SHIFT_COLLECTION_LEVEL = "up-shift-collection-level";
    /**
     * Facet attribute naming the XML element. It replaces field and schema names only when
     * generating XPATH paths.
     */
    public static final String XML_ELEMENT_NAME = "xml-element-name";

    /**
     * Parses a {@link ComplexObject} into a Map stucture with field name as key and all the field type facets including field XML element name
     * and resolves repeating collection using [x] notation (x = index of repeating elements)
     *
     * @param co
     * @param pathType
     * @return Map
     */
    public static Map<IPath, List<Object>> toPathMap(final IComplexObject co, final PathSyntaxType pathType) {
        // Each path maps to a list because several values can land on the same path; they are kept
        // in insertion order.
        final Map<IPath, List<Object>> structureMap = new HashMap<>();
        String schemaName = co.getSchema().getName();
        // Only XPATH output renames the schema; other syntaxes keep the schema's own name.
        if (co.getSchema().getDefaultTypeFacet().isPresent() && co.getSchema().getDefaultTypeFacet().get()
                .getAttribute(XML_ELEMENT_NAME) != null && isXpathGeneration(pathType)) {
            schemaName = co.getSchema().getDefaultTypeFacet().get().getAttribute(XML_ELEMENT_NAME);
        }
        toPathMap(co, Path.EMPTY_PATH, structureMap, schemaName, pathType);
        return structureMap;
    }

    private static void toPathMap(final IComplexObject co, final IPath basePath, final Map<IPath, List<Object>> structureMap,
            final String schemaName, final PathSyntaxType pathType) {

        if (co == null) {
            return;
        }
        // Records the schema itself at the object's path, so nested objects with a default type
        // facet also get an entry at their own path.
        if (co.getSchema().getDefaultTypeFacet().isPresent()) {
            generateStructureEntry(structureMap, basePath, co.getSchema());
        }
        // Iterate over all fields and find any inner fields recursively and convert them to proper path in the map
        for (final IComplexObjectFieldValue fieldValue : co.getFacetedChildren()) {
            // Must run before isUpShiftCollectionLevelFacetSet, which strips the facet's other
            // attributes, xml-element-name included.
            PathSegment key = processElementNameFacet(fieldValue, pathType);

            if (!fieldValue.getType().isParentType()) { // Primitive Non Array field
                generateStructureEntry(structureMap, basePath.childPath(key), fieldValue);
                continue;
            }

            // Parse Complex Array to add x,y,z array notation if any ("": [{"":,""}]
            // [{"":,""}]
            if (fieldValue.getType().isCollectionType()) {
                IPath iPath;

                // check for UP_SHIFT_COLLECTION_LEVEL facet. this will remove collection notation
                if (isUpShiftCollectionLevelFacetSet(fieldValue)) {
                    // Under XPATH, when basePath is not a leaf and has no root segment, items go
                    // under the schema name (schema "Order" gives Order/0, Order/1). Otherwise
                    // they go directly under basePath (basePath/0, basePath/1), without the field
                    // key.
                    iPath = isXpathGeneration(pathType) && !basePath.isLeaf() && basePath.rootSegment() == null ?
                            Path.forPath(schemaName) :
                            basePath; // append schema
                } else {
                    iPath = basePath.childPath(key);
                }
                // Array elements are stored as wrapped values without recursion, even when
                // complex. A collection value that is neither an array nor a List adds no entries.
                if (fieldValue.getValue() != null && fieldValue.getValue().getClass().isArray()) {
                    final Object[] valArray = (Object[]) fieldValue.getValue();

                    for (int i = 0; i < valArray.length; i++) {
                        final Object childValue = valArray[i];
                        // A fresh field value per element keeps the original field holding its
                        // whole array.
                        final IComplexObjectFieldValue arrayComplexObjFieldVal = new ComplexObjectFieldValue(fieldValue.getField()); //avoid setting value on original ComplexFieldValue
                        arrayComplexObjFieldVal.setValue(childValue);
                        // Adds index to the collection
                        final IPath path = iPath.childPath(PathSegment.segmentFor(i));
                        generateStructureEntry(structureMap, path, arrayComplexObjFieldVal);
                    }
                } else if (fieldValue.getValue() instanceof List) {
                    final List childList = (List<?>) fieldValue.getValue();
                    for (int i = 0; i < childList.size(); i++) {
                        final Object childValue = childList.get(i);
                        // Adds index to the collection and recursive if child is complex object
                        final IPath path = iPath.childPath(PathSegment.segmentFor(i));
                        // Only List children recurse. A nested ComplexObject at index i
                        // contributes its paths under .../i.
                        if (childValue instanceof ComplexObject) {
                            toPathMap((ComplexObject) childValue, path, structureMap, schemaName, pathType);
                        } else {
                            final IComplexObjectFieldValue coPrimitiveField = new ComplexObjectFieldValue(
                                    fieldValue.getField()); //avoid setting value on original ComplexFieldValue
                            coPrimitiveField.setValue(childValue);
                            generateStructureEntry(structureMap, path, coPrimitiveField);
                        }
                    }
                }
            } else {
                // Complex Field Non Array
                toPathMap(((ComplexObject) fieldValue.getValue()), basePath.childPath(key), structureMap, schemaName, pathType);
            }
        }
    }

    /**
     * Returns field XML element name if the field has XML element name facet, otherwise returns field key
     *
     * @param fieldValue
     * @param pathType
     * @return PathSegment
     */
    private static PathSegment processElementNameFacet(final IComplexObjectFieldValue fieldValue, final PathSyntaxType pathType) {
        PathSegment key = PathSegment.segmentFor(fieldValue.key());
        if (isFieldFacetPresent(fieldValue) && getFieldFacets(fieldValue).get().getAttributes()
                .containsKey(XML_ELEMENT_NAME) && isXpathGeneration(pathType)) {
            key = PathSegment.segmentFor(getFieldFacets(fieldValue).get().getAttribute(XML_ELEMENT_NAME));
        }
        return key;
    }

    /**
     * Returns true if field has UP_SHIFT_COLLECTION_LEVEL facet, in which case the other attributes are removed from the facet
     *
     * @param fieldValue the field
     * @return boolean
     */
    private static boolean isUpShiftCollectionLevelFacetSet(final IComplexObjectFieldValue fieldValue) {
        boolean isIgnoreFieldFacetSet = false;
        if (isFieldFacetPresent(fieldValue) && getFieldFacets(fieldValue).get().getAttribute(UP_SHIFT_COLLECTION_LEVEL) != null) {
            // check for up-shift-collection-level attribute and remove attribute that doesn't match
            isIgnoreFieldFacetSet = true;
            // Mutates the facet returned by getDefaultFacet() in place. Every attribute whose key
            // is not a substring of the up-shift name is removed.
            getFieldFacets(fieldValue).get().getAttributes().keySet()
                    .removeIf(k -> !UP_SHIFT_COLLECTION_LEVEL.contains(k));
        }
        return isIgnoreFieldFacetSet;
    }

    /**
     * Adds a value to the list of values kept for a path in the Map
     *
     * @param structureMap
     * @param path
     * @param val
     */
    private static void generateStructureEntry(final Map<IPath, List<Object>> structureMap, final IPath path, final Object val) {
        // A new list is stored the first time a path is seen; later calls append to it.
        final List<Object> valList = structureMap.getOrDefault(path, new ArrayList<>());
        valList.add(val);
        structureMap.put(path, valList);
    }

    private static boolean isFieldFacetPresent(final IComplexObjectFieldValue fieldValue) {
        return getFieldFacets(fieldValue).isPresent();
    }

    private static Optional<SimpleMapFacet> getFieldFacets(final IComplexObjectFieldValue fieldValue) {
        return fieldValue.getField().getDefaultFacet();
    }

    private static boolean isXpathGeneration(final PathSyntaxType pathType) {
        return pathType == PathSyntaxType.XPATH;
    }
}
