package com.glide.transform.transformer.builders;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ContainerNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.glide.transform.transformer.JsonConstants;
import com.glide.transform.transformer.exceptions.TransformerException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * This converts a map of paths (represents json paths) into a full serialized JSON document
 */
public class JsonBuilderStrategy implements IBuilderStrategy {
    /**
     * fLevel is the current recursion depth. It indexes both the path tokens and fVisited, and
     * every insertObjects call raises it on entry and lowers it on exit.
     */
    private int fLevel;
    /**
     * One set per depth holds the lineages already turned into nodes, so paths that share a prefix
     * reuse one node instead of creating duplicates.
     */
    private List<Set<String>> fVisited = new ArrayList<Set<String>>();
    /**
     * Maps each key to its split tokens; only keys that pass the validity check in buildDocument
     * get an entry.
     */
    private Map<String, String[]> fPathTokens = new HashMap<String, String[]>();
    private JsonNodeFactory fJNodeFactory = JsonNodeFactory.instance;
    private ContainerNode fTopNode;
    /**
     * Replaces empty and "*" tokens. It starts with a letter, so inside an object it is written as
     * an ordinary key.
     */
    private static final String ANON_TAG = "JBS-ANON-TAG";
    private static final int MIN_VALID_PATH = 3;
    private static final int INIT_PATH_LENGTH = 64;
    private PrintFormat fPrintingFormat = PrintFormat.COMPACT;

    public JsonBuilderStrategy(PrintFormat printFormat) {
        this.fPrintingFormat = printFormat;
    }

    public JsonBuilderStrategy() {
        this(PrintFormat.COMPACT);
    }

    @Override
    public String buildDocument(Map<String, Object> paths) throws TransformerException {
        fVisited.clear();
        fPathTokens.clear();
        fLevel = 0;
        // Ends as the largest token count, which sizes fVisited.
        int maxLevels = 0;
        Map.Entry<String, Object> path;

        // Sort the hash to take advantage of the nature of sorted paths (i.e. correctly order substring
        // hierarchies attached to arrays).

        // Create TreeMap from Map - could be a constraint or inefficient
        TreeMap<String, Object> orderedPaths = new TreeMap<String, Object>(JsonBuilderStrategy::comparePaths);
        orderedPaths.putAll(paths);

        // Split paths in their individual nodes... replace empty or * tokens with the anonymous tag
        for (Map.Entry<String, Object> entry : orderedPaths.entrySet()) {
            path = entry;

            // A key must start with "$" and be at least MIN_VALID_PATH characters long; other keys
            // get no tokens.
            if (!StringUtils.isEmpty(path.getKey()) && '$' == path.getKey().charAt(0) && path.getKey().length() >= MIN_VALID_PATH) {
                // path is valid; an index is a token of its own, written "a.[0]" or "a[0]"
                String[] pathTokens = path.getKey().split("(?<!\\.)(?=\\[)|\\.");

                for (int i = 0; i < pathTokens.length; i++) {
                    // Example: "$..a" splits into "$", "", "a", and the empty middle token becomes
                    // ANON_TAG.
                    if (StringUtils.isEmpty(pathTokens[i]) || pathTokens[i].trim().equals("*")) {
                        pathTokens[i] = ANON_TAG;
                    }

                    maxLevels = Math.max(maxLevels, pathTokens.length);
                }

                fPathTokens.put(path.getKey(), pathTokens);
            }
        }

        // Create a JSON Object or Array depending on available path information and print it at the end
        createTopNode(orderedPaths);

        // Initialize the visiting state for maxLevels of the children tree
        for (int i = 0; i < maxLevels; i++) {
            fVisited.add(new HashSet<String>());
        }

        // Recursive compile form paths
        if (fTopNode instanceof ObjectNode) {
            // fLevel starts at 0, so the first call works on token 1 and compares each key's
            // level-0 lineage, "$", with the given parents.
            insertObjects((ObjectNode) fTopNode, orderedPaths, "$");
        } else {
            insertObjects((ArrayNode) fTopNode, orderedPaths, "$");
        }

        // using jackson mapper
        ObjectMapper mapper = new ObjectMapper();

        try {
            String doc = null;

            // PRETTY uses Jackson's default pretty printer; any other format is written compact.
            if (this.fPrintingFormat == PrintFormat.PRETTY) {
                doc = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(fTopNode);
            } else { // default compact
                doc = mapper.writer().writeValueAsString(fTopNode);
            }

            return doc;
        } catch (JsonProcessingException e) {
            throw new TransformerException(e);
        }
    }

    /**
     * Adds to objectNode every path whose lineage up to the level above equals parents, recursing
     * into child objects and arrays. Returns the last node produced by a put or a nested call, or
     * null when nothing was inserted.
     */
    private ObjectNode insertObjects(ObjectNode objectNode, Map<String, Object> paths, String parents) {
        fLevel++;
        // return the last node created from the path map
        ObjectNode node = null;

        // Create all the objects below the given parents
        for (Map.Entry<String, Object> path : paths.entrySet()) {

            ArrayNode arNode = null;

            // The lineage is the tokens joined with ".", e.g. "$.a.b" at level 1 gives
            // "$.a".
            String[] pathTokens = fPathTokens.get(path.getKey());
            if (pathTokens != null && parents.equals(aggregateLineage(pathTokens, fLevel - 1))) {
                // one level deeper
                String pathToken = pathTokens[fLevel];
                String al = aggregateLineage(pathTokens, fLevel);

                // Only the first path that reaches a lineage at this level creates a node; its
                // recursive call already handles the siblings that share that lineage.
                if (!fVisited.get(fLevel).contains(al)) {
                    fVisited.get(fLevel).add(al);

                    // start inserting obj
                    if (Character.isLetterOrDigit(pathToken.charAt(0))) {
                        if (fLevel < pathTokens.length - 1) {
                            // still visiting hierarchy
                            // is that hierarchy an array?
                            if (!isArray(pathTokens[fLevel + 1])) {
                                // object
                                ObjectNode obNode = objectNode.putObject(pathToken);
                                node = insertObjects(obNode, paths, al);
                            } else {
                                // array
                                arNode = null == arNode ? objectNode.putArray(pathToken) : arNode;
                                node = insertObjects(arNode, paths, al);
                            }

                        } else {
                            // last key
                            node = createScalarNode(objectNode, pathTokens[pathTokens.length - 1], path.getValue());
                        }
                    }
                }
            }
        }

        fLevel--;
        return node;
    }

    /**
     * Array counterpart of the method above. Only tokens that start with the array marker are
     * used, and nested containers are appended in visiting order, so their index text is never
     * read.
     */
    private ObjectNode insertObjects(ArrayNode arrayNode, Map<String, Object> paths, String parents) {
        fLevel++;
        // return the last node created from the path map
        ObjectNode node = null;

        // Create all the array elements below the given parents
        for (Map.Entry<String, Object> path : paths.entrySet()) {

            ArrayNode arNode = null;

            String[] pathTokens = fPathTokens.get(path.getKey());
            if (pathTokens != null && parents.equals(aggregateLineage(pathTokens, fLevel - 1))) {
                // one level deeper
                String pathToken = pathTokens[fLevel];
                String al = aggregateLineage(pathTokens, fLevel);

                if (!fVisited.get(fLevel).contains(al)) {
                    fVisited.get(fLevel).add(al);

                    // start inserting  array element
                    if (isArray(pathToken)) {
                        // At the last token the member index is the token without its first and
                        // last characters, so a bracketed 2 gives 2; non-numeric text throws
                        // NumberFormatException.
                        if (fLevel < pathTokens.length - 1) {
                            // still visiting hierarchy
                            // is that hierarchy an array?
                            if (!isArray(pathTokens[fLevel + 1])) {
                                // object
                                ObjectNode obNode = arrayNode.addObject();
                                node = insertObjects(obNode, paths, al);
                            } else {
                                // array
                                arNode = null == arNode ? arrayNode.addArray() : arNode;
                                node = insertObjects(arNode, paths, al);
                            }

                        } else {
                            // last level
                            insertArrayMember(arrayNode, Integer.valueOf(pathToken.substring(1, pathToken.length() - 1)),
                                    path.getValue());
                        }
                    }
                }
            }
        }

        fLevel--;
        return node;
    }

    /**
     * The top node is an array when any key has the array marker right after "$" or "$.";
     * otherwise it is an object.
     */
    private void createTopNode(Map<String, Object> paths) {
        for (Map.Entry<String, Object> path : paths.entrySet()) {

            if (isArray(StringUtils.substring(path.getKey(), path.getKey().startsWith("$.") ? 2 : 1))) {
                this.fTopNode = this.fJNodeFactory.arrayNode();
                return;
            }
        }

        this.fTopNode = this.fJNodeFactory.objectNode();
    }

    /**
     * Joins tokens 0..index with "." between them, clamping index to the last token: "$","a" with
     * index 5 gives "$.a".
     */
    private String aggregateLineage(String[] parents, int index) {
        // Use set initialcapacity to optimize memory allocation
        StringBuilder sb = new StringBuilder(INIT_PATH_LENGTH);
        //Avoid OOB
        index = Math.min(index, parents.length - 1);

        for (int i = 0; i <= index; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parents[i]);
        }

        return sb.toString();
    }

    /**
     * Orders paths as text, except that indexes after "[" compare as numbers: "[2]" before "[10]".
     */
    private static int comparePaths(String a, String b) {
        int n = Math.min(a.length(), b.length());
        for (int i = 0; i < n; i++) {
            if (a.charAt(i) == '[' && b.charAt(i) == '[') {
                int da = digitRun(a, i + 1);
                int db = digitRun(b, i + 1);
                if (da > 0 && db > 0 && da != db) {
                    return da - db;
                }
            }
            if (a.charAt(i) != b.charAt(i)) {
                return a.charAt(i) - b.charAt(i);
            }
        }
        return a.length() - b.length();
    }

    private static int digitRun(String s, int start) {
        int end = start;
        while (end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9') {
            end++;
        }
        return end - start;
    }

    private boolean isArray(String json) {
        return json.startsWith(JsonConstants.BEGIN_ARRAY.toString());
    }

    /**
     * Null becomes JSON null, and boxed numbers and Boolean keep their JSON type. Any other type,
     * e.g. a Byte or Character, is written as its toString() text. Jackson's put returns
     * objectNode itself.
     */
    private ObjectNode createScalarNode(ObjectNode objectNode, String name, Object value) {
        ObjectNode node = null;
        if (value == null) {
            node = objectNode.putNull(name);
        } else if (value instanceof Integer) {
            node = objectNode.put(name, (Integer) value);
        } else if (value instanceof Short) {
            node = objectNode.put(name, (Short) value);
        } else if (value instanceof Long) {
            node = objectNode.put(name, (Long) value);
        } else if (value instanceof Float) {
            node = objectNode.put(name, (Float) value);
        } else if (value instanceof Double) {
            node = objectNode.put(name, (Double) value);
        } else if (value instanceof Boolean) {
            node = objectNode.put(name, (Boolean) value);
        } else if (value instanceof BigDecimal) {
            node = objectNode.put(name, (BigDecimal) value);
        } else if (value instanceof BigInteger) {
            node = objectNode.put(name, (BigInteger) value);
        } else {
            node = objectNode.put(name, value.toString());
        }
        return node;
    }

    /**
     * Jackson's insert appends when index is at or past the current size, so gaps are not padded:
     * inserting at 5 into an empty array puts the value at position 0.
     */
    private void insertArrayMember(ArrayNode arrayNode, int index, Object value) {
        if (value == null) {
            arrayNode.insertNull(index);
        } else if (value instanceof Integer) {
            arrayNode.insert(index, (Integer) value);
        } else if (value instanceof Short) {
            arrayNode.insert(index, ((Short) value).shortValue());
        } else if (value instanceof Long) {
            arrayNode.insert(index, (Long) value);
        } else if (value instanceof Float) {
            arrayNode.insert(index, (Float) value);
        } else if (value instanceof Double) {
            arrayNode.insert(index, (Double) value);
        } else if (value instanceof Boolean) {
            arrayNode.insert(index, (Boolean) value);
        } else if (value instanceof BigDecimal) {
            arrayNode.insert(index, (BigDecimal) value);
        } else if (value instanceof BigInteger) {
            arrayNode.insert(index, (BigInteger) value);
        } else {
            arrayNode.insert(index, value.toString());
        }
    }
}
