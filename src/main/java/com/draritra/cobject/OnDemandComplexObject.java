/*
 * Builds ComplexObject instances from flat path-to-value maps or from nested maps and lists, and
 * ComplexValueList instances from lists. Each entry point turns its input into a set of field
 * paths, builds a NODEPATH schema from them, creates a ComplexObject of that schema's type and
 * then writes each value at its path. For XPATH input, paths that name the same element both with
 * and without an index are first aligned so the schema sees one list field. Nested maps and lists
 * are converted by fresh instances of this class, and the class keeps no instance state between
 * calls.
 */
package com.draritra.cobject;

import com.glide.path.Path;
import com.glide.path.PathSyntaxType;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OnDemandComplexObject {


    /**
     * Suffix that marks a list field. It is three characters long, which setValueInCO and
     * getArrayPaths rely on when they cut or skip it.
     */
    private static final String ARRAY_INDEX = "[*]";
    private static final Character DOT = '.';
    private static final Character OPENING_INDEX = '[';
    private static final Character CLOSING_INDEX = ']';
    /**
     * Matches a value wrapped in one pair of double quotes and captures the text between them.
     */
    public static final String REGEX_MATCH_QUOTES = "^\"(.*)\"$";

    /**
     * Keys are normalized first, so two input keys that normalize to the same path collapse and
     * the later value wins. The numeric indexes stay in cleanPathMap and are used when values are
     * written; only the schema uses the "[*]" form.
     */
    public ComplexObject createComplexObject(final Map<String, Object> pathMap, final PathSyntaxType pathSyntaxType) {
        final Map<String, Object> cleanPathMap = getCleanedPathMap(pathMap, pathSyntaxType);
        final Set<String> fieldPathNames = getFieldPathNames(cleanPathMap);
        Set<String> cleanedPaths = fieldPathNames;
        Set<String> arrayPath = new HashSet<String>();
        // Only XPATH input gets array alignment. For example, paths "a[*].x" and "a.y" give the
        // array paths {"a"} and the schema paths "a[*].x" and "a[*].y".
        if(pathSyntaxType == PathSyntaxType.XPATH) {
            arrayPath = getArrayPaths(fieldPathNames);
            cleanedPaths = cleanArrayPaths(fieldPathNames,arrayPath,true);
        }
        final ComplexObjectSchema schema = buildSchema(cleanedPaths);
        final ComplexObject co = new ComplexObject(schema.getType());
        // arrayPath stays empty for other syntaxes, so a path the schema rejects there is rethrown
        // instead of retried.
        setValuesFromMap(co, cleanPathMap, pathSyntaxType,arrayPath);
        return co;
    }

    /**
     * The keys are built here by flattening, so no normalization or array alignment is done, and
     * any field the schema rejects is rethrown.
     */
    public ComplexObject createComplexObject(final Map<Object, Object> jsObject) {
    	        final Map<String, Object> pathMap = new HashMap<>();
    	        extractPathsFromMap(jsObject, pathMap, "");
    	        final ComplexObjectSchema schema = buildSchema(pathMap.keySet());
    	        final ComplexObject co = new ComplexObject(schema.getType());
    	        setValuesFromMap(co, pathMap, PathSyntaxType.NODEPATH,new HashSet<String>());
    	        return co;

    }

    /**
     * Each element keeps its index. Maps become ComplexObjects, lists become nested
     * ComplexValueLists wrapped as values, and anything else is wrapped by
     * ComplexValue.complexValueFor.
     */
    public ComplexValueList createComplexValueList(final List<Object> jsObject) {
        final ComplexValueList list = new ComplexValueList(ComplexObjectNamespace.LIST);
        for (int i = 0; i < jsObject.size(); i++) {
        	final Object current = jsObject.get(i);
            if (current instanceof Map) {
                final ComplexObject co = new OnDemandComplexObject().createComplexObject((Map<Object, Object>) current);
                list.add(i, co);
            } else if (current instanceof List) {
                final ComplexValueList nestedCollection = new OnDemandComplexObject().createComplexValueList((List < Object >) current);
                list.add(i, ComplexValue.complexValueFor(nestedCollection));
            } else {
                list.add(i, ComplexValue.complexValueFor(current));
            }
        }
        return list;
    }

    /**
     * The schema always uses NODEPATH syntax whatever syntax the input had, so the paths given
     * here are read as NODEPATH paths.
     */
    private ComplexObjectSchema buildSchema(final Set<String> paths) {
    	final ComplexObjectSchema.SchemaBuilder builder = ComplexObjectSchema.create();
        builder.pathSyntax(PathSyntaxType.NODEPATH);
        for (final String key : paths) {
            builder.addField(key);
        }
        return builder.build();
    }

    /**
     * Values are written in the map's iteration order, which for the cleaned map is the input
     * order. A rejected path is retried once with each unindexed array element given index 0, so
     * "a.y" becomes "a[0].y". A second failure propagates.
     */
    private void setValuesFromMap(final ComplexObject co, final Map<String, Object> ansMap, final PathSyntaxType pathSyntaxType,final Set<String> arrayPaths) {
    	final Set<String> keySet = ansMap.keySet();
        final String[] keys = new String[ansMap.keySet().size()];
        keySet.toArray(keys);
        for (int i = 0; i < keySet.size(); i++) {
        	final String path = keys[i];
        	final Object value = ansMap.get(path);
            try {
                setValueInCO(co, path, value, pathSyntaxType);
            } catch (final IllegalFieldNameException e) {
                if(arrayPaths.isEmpty()){
                    throw e;
                }
                // retry with the array indexes the schema was built with
                final String cleanPath = cleanArrayPath(path, arrayPaths, false);
                setValueInCO(co, cleanPath, value, pathSyntaxType);
            }
        }
    }

    /**
     * Integers, doubles and booleans are stored typed, and strings are stored after quote
     * stripping. Lists are stored at the list field itself, so their path is expected to end in
     * "[*]" as extractPathsFromMap writes it. Any other type, such as a Long, goes through
     * setRawValue.
     */
    private void setValueInCO(final ComplexObject co, final String path, final Object value, final PathSyntaxType pathSyntaxType) {
            if (value instanceof Integer || value instanceof Double || value instanceof Boolean) {
                co.setValue(path, value);
            } else if (value instanceof String) {
                co.setValue(path, removeQuotesFromJsonValues(pathSyntaxType, (String) value));
            } else if (value instanceof List) {
                // strip the trailing "[*]" of the list path
                co.setValue(path.substring(0, path.length() - 3), (List < ? >) value);
            } else {
                co.setRawValue(path, value);
            }
    }

    /**
     * Only JPATH strings are unquoted, and only when the whole value is quoted: "\"abc\"" becomes
     * abc, while a"b is kept as it is. A null syntax or a value for which StringUtil.nil holds is
     * returned unchanged.
     */
    static String removeQuotesFromJsonValues(final PathSyntaxType syntaxType, final String value) {
        if (syntaxType == null || StringUtil.nil(value)) {
            return value;
        } else if (syntaxType == PathSyntaxType.JPATH) {
            return value.replaceAll(REGEX_MATCH_QUOTES, "$1");
        }
        return value;
    }

    /**
     * Recurses with the key plus "." as the prefix, so {a:{b:1}, c:[2,3]} yields "a.b" mapped to 1
     * and "c[*]" mapped to a list of 2 and 3. Keys are joined by string concatenation, so each key
     * object contributes its string form.
     */
    private void extractPathsFromMap(final Map<Object, Object> jsMap, final Map<String, Object> pathMap, final String path) {
        String key;
        Object value;
        for (final Map.Entry<Object, Object> entry : jsMap.entrySet()) {
            key = path + entry.getKey();
            value = entry.getValue();
            if (value instanceof Map) {
                extractPathsFromMap((Map<Object, Object>) value, pathMap, key + DOT);
            } else if (value instanceof List) {
            	final ArrayList<Object> list = new ArrayList<>();
                final String listPath = key + ARRAY_INDEX;
                handleArrayLists(list, listPath, (List<Object>) value);
                pathMap.put(listPath, list);
            } else {
                pathMap.put(key, value);
            }
        }
    }

    /**
     * Maps inside the list become separate ComplexObjects. Any exception is logged and rethrown to
     * the caller.
     */
    private void handleArrayLists(final ArrayList<Object> objectList, final String path, final List<Object> values) {
        try {
            Object value;
            for (int i = 0; i < values.size(); i++) {
                value = values.get(i);
                if (value instanceof Map) {
                    objectList.add(new OnDemandComplexObject().createComplexObject((Map<Object, Object>) value));
                } else if (value instanceof List) {
                	final ArrayList<Object> nestedList = new ArrayList<>();
                    handleArrayLists(nestedList, path + ARRAY_INDEX, (List<Object>) value);
                    objectList.add(nestedList);
                } else {
                    objectList.add(value);
                }
            }
        } catch (final Exception e) {
            Log.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Replaces each bracketed numeric or empty index with "[*]", so "a[2].b" and "a[5].b" collapse
     * into the one field "a[*].b". Any other bracket contents are left as they are.
     */
    Set<String> getFieldPathNames(final Map<String, Object> pathMap) {
    	final Set<String> fieldNames = new HashSet<>();
        for (final String path : pathMap.keySet()) {
        	final String cleanListSymbols = path.replaceAll("\\[[0-9]*\\]", ARRAY_INDEX);
            fieldNames.add(cleanListSymbols);
        }
        return fieldNames;
    }

    /**
     * LinkedHashMap keeps the input order, which setValuesFromMap then follows.
     */
    private Map<String, Object> getCleanedPathMap(final Map<String, Object> pathMap, final PathSyntaxType pathType) {
        final Map<String, Object> cleanPathMap = new LinkedHashMap<String, Object>();
        String cleanPath;
        for (final Map.Entry<String, Object> entry : pathMap.entrySet()) {
            cleanPath = Path.forPath(pathType, entry.getKey()).toString();
            cleanPathMap.put(cleanPath, entry.getValue());
        }
        return cleanPathMap;
    }

    /**
     * Collects every prefix that is followed by an index, with earlier index text removed. For
     * example, "a[*].b[*].c" yields "a" and "a.b".
     */
    Set<String> getArrayPaths(final Set<String> cleanPaths) {
        final Set<String> arrayPaths = new LinkedHashSet<String>();
        final StringBuilder pathWithoutArray = new StringBuilder(0);
        for (final String path : cleanPaths) {
        	final int length = path.length();
            pathWithoutArray.ensureCapacity(length);
            for (int i = 0; i < length; i++) {
                pathWithoutArray.append(path.charAt(i));
                // The jump assumes the index is the three-character "[*]" that getFieldPathNames
                // produces; with the loop's own increment it lands on the character after "]".
                if (i + 1 < length && path.charAt(i + 1) == OPENING_INDEX) {
                    arrayPaths.add(pathWithoutArray.toString());
                    // skip the "[*]" index
                    i = i + 3;
                }
            }
            pathWithoutArray.setLength(0);
        }
        return arrayPaths;
    }

    /**
     * Copies bracketed indexes unchanged. At the end of each unindexed dotted component whose
     * index-free prefix is a known array path, it inserts "[*]", or "[0]" for a value retry. With
     * arrayPaths {"a"}, "a.b" becomes "a[0].b" and "a[1].b" stays as it is.
     */
    private String cleanArrayPath(final String path, final Set<String> arrayPaths, final boolean appendWildCard) {
        final int length = path.length();
        final StringBuilder pathWithoutArray = new StringBuilder(length);
        final StringBuilder pathBuilder = new StringBuilder(length);
        final Character charToAppend = appendWildCard ? '*' : '0';
        for (int i = 0; i < length; i++) {
            if (path.charAt(i) == OPENING_INDEX) {
                while (path.charAt(i) != CLOSING_INDEX) {
                    pathBuilder.append(path.charAt(i));
                    i++;
                }
                pathBuilder.append(path.charAt(i)); //to append the ']'
            } else {
                pathBuilder.append(path.charAt(i));
                pathWithoutArray.append(path.charAt(i));
                if (i + 1 < length && path.charAt(i + 1) == DOT || i + 1 == length) {
                    if (arrayPaths.contains(pathWithoutArray.toString())) {
                        pathBuilder.append(OPENING_INDEX).append(charToAppend).append(CLOSING_INDEX);
                    }
                }
            }
        }
        // Returns the original string when nothing was inserted.
        return path.length() == pathBuilder.length() ? path : pathBuilder.toString();
    }

    /**
     * An empty set of array paths returns the input set itself rather than a copy.
     */
    Set<String> cleanArrayPaths(final Set<String> paths, final Set<String> arrayPaths, final boolean appendWildCard) {
        if (arrayPaths.isEmpty()) {
            return paths;
        }
        final Set<String> cleanedPaths = new HashSet<>();
        for (final String path : paths) {
            cleanedPaths.add(cleanArrayPath(path, arrayPaths, appendWildCard));
        }
        return cleanedPaths;
    }
}
