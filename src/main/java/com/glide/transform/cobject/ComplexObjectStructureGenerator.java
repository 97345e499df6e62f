/*
 * Turns a ComplexObject into flat path-keyed views, as JPATH or XPATH, held either in a HashMap
 * (deprecated) or in a PathTree. Each public method asks ComplexObjectPathFacetResolver.toPathMap
 * for a map from each path to the objects found there, then walks every entry. The JPATH side
 * keeps only field values and boxes them to plain Java objects by field type. The XPATH side
 * builds XPathNodes from field values and nested schemas, reads XML facet attributes to decide
 * where each node goes and which attributes it carries, and merges nodes that land on the same
 * xpath. The map and tree variants share this logic, and all state lives in the collection being
 * filled.
 */
package com.glide.transform.cobject;

import com.glide.path.IPath;
import com.glide.path.Path;
import com.glide.path.PathSyntaxType;
import com.glide.path.PathTree;
import com.glide.util.StringUtil;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectFieldValue;
import com.draritra.cobject.ComplexObjectNamespace;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.ComplexObjectTypeCastException;
import com.draritra.cobject.IComplexObjectFieldValue;
import com.draritra.cobject.IComplexObjectSchema;
import com.draritra.cobject.facet.SimpleMapFacet;
import com.draritra.cobject.path.ComplexObjectPathFacetResolver;
import com.draritra.cobject.path.XPathNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ComplexObjectStructureGenerator class provides useful methods to generate complex object path tree for xpaths and jpaths.
 */
public class ComplexObjectStructureGenerator {
    /**
     * Used to build the root xpath for the empty path and for fields with no parent path, so a
     * root named "order" gives "/order".
     */
    public static final String XPATH_SEPARATOR = "/";
    /**
     * Field facet key that moves the field's value onto its parent element as an attribute; the
     * other XML_ constants are likewise facet keys tested in the switch statements below.
     */
    public static final String XML_AS_ATTRIBUTE = "xml-as-attribute";
    public static final String XML_ELEMENT_PREFIX = "xml-element-prefix";
    public static final String XML_WRAP_ARRAY = "xml-wrap-array";
    /**
     * Prepended by addAttribute to every xml-element-prefix value, so a prefix "ns1" is stored as
     * "xmlns:ns1".
     */
    public static final String NAMESPACE_ATTRIBUTE_PREFIX = "xmlns:";
    public static final String XML_ELEMENT_NAMESPACE_URI = "xml-element-namespace-uri";

    /**
     * Returns a complex object structure in the previous jpath map format
     *
     * @deprecated use #getStructureAsJpathTree(ComplexObject) which builds a PathTree instead of a flat map
     * @param co A non-null complex object which is being parsed to return a shallow map of paths and the resolved primitive types.
     * @return Map<String, Object> of jpaths as keys and resolved primitive Java type objects (Boolean, Integer, String etc.) depending on the field types
     */
    @Deprecated
    public static Map<String, Object> getStructureAsJpathMap(ComplexObject co) {
        // Uses the same JPATH path map as getStructureAsJpathTree; only the target collection
        // differs.
        Map<IPath, List<Object>> coFacetStructureMap = ComplexObjectPathFacetResolver.toPathMap(co, PathSyntaxType.JPATH);
        return toJpathMap(coFacetStructureMap, co);
    }

    /**
     * Returns a tree like structure for a complex object in the form of a JPATH Tree.
     *
     * @param co A non-null complex object whose shallow JPATH tree and associated values will be generated.
     * @return a PathTree<Object> structure which contains all the JPATH and associated values in a shallow tree structure.
     */
    public static PathTree<Object> getStructureAsJpathTree(ComplexObject co) {
        Map<IPath, List<Object>> coFacetStructureMap = ComplexObjectPathFacetResolver.toPathMap(co, PathSyntaxType.JPATH);
        return toJpathTree(coFacetStructureMap, co);
    }

    @Deprecated
    private static Map<String, Object> toJpathMap(Map<IPath, List<Object>> structureMap, ComplexObject co) {
        Map<String, Object> jPathMap = new HashMap<>();
        for (Map.Entry<IPath, List<Object>> entry : structureMap.entrySet()) {
            for (Object o : entry.getValue()) {
                if (o instanceof ComplexObjectFieldValue) {
                    // Each field value is put under its jpath string, so when one path holds
                    // several field values the last one in the list wins. Objects that are not
                    // field values, such as schemas, are skipped.
                    jPathMap.put(Path.getJPath(entry.getKey()), boxPrimitiveCOFieldValue((ComplexObjectFieldValue) o));
                }
            }
        }
        return jPathMap;
    }

    private static PathTree<Object> toJpathTree(Map<IPath, List<Object>> structureMap, ComplexObject co){
        // Fills a PathTree with the same jpath keys and boxed values that toJpathMap puts in its
        // map.
        PathTree<Object> jPathTree = new PathTree<>(PathSyntaxType.JPATH);
        for (Map.Entry<IPath, List<Object>> entry : structureMap.entrySet()) {
            for (Object o : entry.getValue()) {
                if (o instanceof ComplexObjectFieldValue) {
                    jPathTree.put(Path.getJPath(entry.getKey()), boxPrimitiveCOFieldValue((ComplexObjectFieldValue) o));
                }
            }
        }
        return jPathTree;
    }

    private static Object boxPrimitiveCOFieldValue(IComplexObjectFieldValue fieldValue) {
        // A null value returns before any type check, so a field of any type can yield null.
        if (fieldValue.getValue() == null) {
            return null;
        }

        ComplexObjectType fieldType = fieldValue.getField().getType();
        if (fieldType == ComplexObjectNamespace.BOOLEAN) {
            return fieldValue.asBoolean();

        } else if (fieldType == ComplexObjectNamespace.INTEGER) {
            // An INTEGER field with no raw value, or with an empty string value, gives null
            // instead of being passed to asInt.
            if (fieldValue.getRawValue() == null || fieldValue.asString().isEmpty())
                return null;
            return fieldValue.asInt();

        } else if (fieldType == ComplexObjectNamespace.STRING) {
            return fieldValue.asString(); // avoid improper type cast exceptions
        } else if (fieldType == ComplexObjectNamespace.NUMBER) {
            if (fieldValue.getRawValue() == null || fieldValue.asString().isEmpty())
                return null;
            // A NUMBER is tried as int first. If asInt throws ComplexObjectTypeCastException it is
            // tried as long, and if asLong throws too it is read as double, so the first of the
            // three that succeeds is returned.
            try {
                return fieldValue.asInt();
            } catch (ComplexObjectTypeCastException e) {
                try {
                    return fieldValue.asLong();
                }
                catch (ComplexObjectTypeCastException e1){
                    return fieldValue.asDouble();
                }
            }
        }
        // Types other than the four above are returned as the field's own value, without
        // conversion.
        return fieldValue.getValue();
    }

    /**
     * Returns a complex object structure in the previous xpath XPathNode map format
     *
     * @deprecated use #getStructureAsXpathTree(ComplexObject) which builds a PathTree instead of a flat map
     * @param co non-null complex Object
     * @return Map<String, XPathNode>of xPaths as keys and XPathNode as object depending on the required xml data types (string, xml etc.)
     */
    @Deprecated
    public static Map<String, XPathNode> getStructureAsXpathMap(ComplexObject co) {
        Map<IPath, List<Object>> coMap = ComplexObjectPathFacetResolver.toPathMap(co, PathSyntaxType.XPATH);
        String schemaName = co.getSchema().getName();
        // The root element name defaults to the schema name. It is replaced by the
        // xml-element-name attribute of the schema's default type facet when that facet exists and
        // sets it, and it becomes the first step of every xpath.
        if (co.getSchema().getDefaultTypeFacet().isPresent() && co.getSchema().getDefaultTypeFacet().get().getAttribute("xml-element-name") != null) {
            schemaName = co.getSchema().getDefaultTypeFacet().get().getAttribute("xml-element-name");
        }
        return toXpathMap(co, coMap, schemaName);
    }

    /**
     * Returns a tree like structure for a complex object in the form of an XPath Tree.
     *
     * @param co A non-null complex object whose shallow XPath tree and associated values will be generated. 
     * @return a PathTree<Object> structure which contains all the XPath and associated values in a shallow tree structure.
     */
    public static PathTree<Object> getStructureAsXpathTree(ComplexObject co) {
        Map<IPath, List<Object>> coMap = ComplexObjectPathFacetResolver.toPathMap(co, PathSyntaxType.XPATH);
        String schemaName = co.getSchema().getName();
        if (co.getSchema().getDefaultTypeFacet().isPresent() && co.getSchema().getDefaultTypeFacet().get().getAttribute("xml-element-name") != null) {
            schemaName = co.getSchema().getDefaultTypeFacet().get().getAttribute("xml-element-name");
        }
        return toXpathTree(co, coMap, schemaName);
    }

    @Deprecated
    private static Map<String, XPathNode> toXpathMap(ComplexObject co, Map<IPath, List<Object>> structureMap, String schemaName) {
        // Keyed by xpath string; processXPathFacets writes and merges entries through
        // generateStructureEntry.
        Map<String, XPathNode> xPathNodeMap = new HashMap<>();
        for (Map.Entry<IPath, List<Object>> entry : structureMap.entrySet()) {
            processXPathFacets(xPathNodeMap, entry, schemaName);
        }

        return xPathNodeMap;
    }

    private static PathTree<Object>toXpathTree(ComplexObject co, Map<IPath, List<Object>> structureMap, String schemaName) {
        // Only generateTreeStructureEntry writes to this tree, so every value in it is an
        // XPathNode.
        PathTree<Object> xPathNodeTree = new PathTree<>(PathSyntaxType.XPATH);
        for (Map.Entry<IPath, List<Object>> entry : structureMap.entrySet()) {
            processXPathFacetsTree(xPathNodeTree, entry, schemaName);
        }

        return xPathNodeTree;
    }

    @Deprecated
    private static void processXPathFacets(Map<String, XPathNode> xPathMap, Map.Entry entry, String schemaName) {
        IPath iPath = (IPath) entry.getKey();
        // The empty path stands for the root object and maps to "/" plus the root name; any other
        // path is converted by Path.getXPath with the root name.
        String xPath = iPath.equals(Path.EMPTY_PATH) ? XPATH_SEPARATOR + schemaName : Path.getXPath(iPath, schemaName);
        for (Object o : (ArrayList) entry.getValue()) {

            if (o instanceof IComplexObjectFieldValue) {
                IComplexObjectFieldValue fieldValue = (IComplexObjectFieldValue) o;
                // The node's text is String.valueOf of the field value. The facet cases below may
                // add attributes to this node or write it at a different xpath.
                XPathNode xPathNode = new XPathNode(String.valueOf(fieldValue.getValue()));
                if(fieldValue.getField().getDefaultFacet().isPresent()) {
                    SimpleMapFacet fieldFacetMap = fieldValue.getField().getDefaultFacet().get();


                    // Each facet attribute is handled on its own. A field with both a prefix and a
                    // namespace URI is therefore merged into the same xpath twice, and the second
                    // call adds its attribute to the entry stored by the first.
                    for (Map.Entry<String, String> attributeEntry : fieldFacetMap.getAttributes().entrySet()) {
                        switch (attributeEntry.getKey()) {
                            // A node with no value and one attribute, named after the field, is
                            // merged into the parent xpath, so the parent keeps its own text. This
                            // key gives the field no element of its own.
                            case XML_AS_ATTRIBUTE: // the field becomes an attribute of its parent element
                                XPathNode parentNode = new XPathNode(null);
                                addAttribute(parentNode, fieldValue.getField().getName(), String.valueOf(fieldValue.getValue()));
                                String xPathParent = getParentPath(iPath, schemaName);
                                generateStructureEntry(xPathMap, xPathParent, parentNode);
                                break;
                            case XML_ELEMENT_PREFIX:
                                addAttribute(xPathNode, XML_ELEMENT_PREFIX, attributeEntry.getValue());
                                generateStructureEntry(xPathMap, xPath, xPathNode);
                                break;
                            case XML_ELEMENT_NAMESPACE_URI:
                                addAttribute(xPathNode, XML_ELEMENT_NAMESPACE_URI, attributeEntry.getValue());
                                generateStructureEntry(xPathMap, xPath, xPathNode);
                                break;
                            // Takes the last step of the field's xpath and places it under the
                            // field's parent path, passing true to Path.getXPath; a field at
                            // /order/items uses "items" as that step.
                            case XML_WRAP_ARRAY: {
                                String originalXpath = Path.getXPath(iPath, schemaName);
                                String arrayElement = originalXpath.substring(originalXpath.lastIndexOf("/") + 1);
                                // A field directly under the root has no parent path, so the empty
                                // path is used as the base.
                                IPath wrapParent = iPath.parentPath() == null ? Path.EMPTY_PATH : iPath.parentPath();
                                generateStructureEntry(xPathMap, Path.getXPath(wrapParent.childPath(arrayElement), schemaName, true), xPathNode);
                                break;
                            }
                            // Any other facet key writes the element at its plain xpath, unless
                            // xml-wrap-array is also set; in that case only the wrapped entry from
                            // the case above is written.
                            default:
                                if (fieldFacetMap.getAttribute(XML_WRAP_ARRAY) == null)
                                    generateStructureEntry(xPathMap, xPath, xPathNode);

                                break;
                        }
                    }

                }
                else{
                    // A field with no default facet is written as a plain element with its value
                    // and no attributes.
                    generateStructureEntry(xPathMap, xPath, xPathNode);
                }
            } else if (o instanceof IComplexObjectSchema) {
                // A nested schema contributes only a node with no value, carrying its prefix or
                // namespace URI attribute, at its own xpath. Other type-facet keys have no case
                // and are ignored.
                IComplexObjectSchema coSchema = (IComplexObjectSchema) o;
                if (coSchema.getDefaultTypeFacet().isPresent()) {
                    SimpleMapFacet schemaTypeFacet = coSchema.getDefaultTypeFacet().get();
                    for (Map.Entry<String, String> attributeEntry : schemaTypeFacet.getAttributes().entrySet()) {
                        // A fresh node for each attribute key means each merge adds only the one
                        // attribute being handled.
                        XPathNode xPathNode = new XPathNode(null);

                        switch (attributeEntry.getKey()) {
                            case XML_ELEMENT_PREFIX:
                                addAttribute(xPathNode, XML_ELEMENT_PREFIX, attributeEntry.getValue());
                                generateStructureEntry(xPathMap, xPath, xPathNode);
                                break;
                            case XML_ELEMENT_NAMESPACE_URI:
                                addAttribute(xPathNode, XML_ELEMENT_NAMESPACE_URI, attributeEntry.getValue());
                                generateStructureEntry(xPathMap, xPath, xPathNode);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Tree counterpart of processXPathFacets with the same case handling. Every write goes through
     * generateTreeStructureEntry, so merging into an existing node follows the tree rules.
     */
    private static void processXPathFacetsTree(PathTree<Object> xPathTree, Map.Entry entry, String schemaName) {
        IPath iPath = (IPath) entry.getKey();
        String xPath = iPath.equals(Path.EMPTY_PATH) ? XPATH_SEPARATOR + schemaName : Path.getXPath(iPath, schemaName);
        for (Object o : (ArrayList) entry.getValue()) {

            if (o instanceof IComplexObjectFieldValue) {
                IComplexObjectFieldValue fieldValue = (IComplexObjectFieldValue) o;
                XPathNode xPathNode = new XPathNode(String.valueOf(fieldValue.getValue()));
                if(fieldValue.getField().getDefaultFacet().isPresent()) {
                    SimpleMapFacet fieldFacetMap = fieldValue.getField().getDefaultFacet().get();


                    for (Map.Entry<String, String> attributeEntry : fieldFacetMap.getAttributes().entrySet()) {
                        switch (attributeEntry.getKey()) {
                            case XML_AS_ATTRIBUTE: // the field becomes an attribute of its parent element
                                XPathNode parentNode = new XPathNode(null);
                                addAttribute(parentNode, fieldValue.getField().getName(), String.valueOf(fieldValue.getValue()));
                                String xPathParent = getParentPath(iPath, schemaName);
                                generateTreeStructureEntry(xPathTree, xPathParent, parentNode);
                                break;
                            case XML_ELEMENT_PREFIX:
                                addAttribute(xPathNode, XML_ELEMENT_PREFIX, attributeEntry.getValue());
                                generateTreeStructureEntry(xPathTree, xPath, xPathNode);
                                break;
                            case XML_ELEMENT_NAMESPACE_URI:
                                addAttribute(xPathNode, XML_ELEMENT_NAMESPACE_URI, attributeEntry.getValue());
                                generateTreeStructureEntry(xPathTree, xPath, xPathNode);
                                break;
                            case XML_WRAP_ARRAY: {
                                String originalXpath = Path.getXPath(iPath, schemaName);
                                String arrayElement = originalXpath.substring(originalXpath.lastIndexOf("/") + 1);
                                IPath wrapParent = iPath.parentPath() == null ? Path.EMPTY_PATH : iPath.parentPath();
                                generateTreeStructureEntry(xPathTree, Path.getXPath(wrapParent.childPath(arrayElement), schemaName, true), xPathNode);
                                break;
                            }
                            default:
                                if (fieldFacetMap.getAttribute(XML_WRAP_ARRAY) == null)
                                    generateTreeStructureEntry(xPathTree, xPath, xPathNode);

                                break;
                        }
                    }

                }
                else{
                    generateTreeStructureEntry(xPathTree, xPath, xPathNode);
                }
            } else if (o instanceof IComplexObjectSchema) {
                IComplexObjectSchema coSchema = (IComplexObjectSchema) o;
                if (coSchema.getDefaultTypeFacet().isPresent()){
                    SimpleMapFacet schemaTypeFacet = coSchema.getDefaultTypeFacet().get();
                    for (Map.Entry<String, String> attributeEntry : schemaTypeFacet.getAttributes().entrySet()) {
                        XPathNode xPathNode = new XPathNode(null);

                        switch (attributeEntry.getKey()) {
                            case XML_ELEMENT_PREFIX:
                                addAttribute(xPathNode, XML_ELEMENT_PREFIX, attributeEntry.getValue());
                                generateTreeStructureEntry(xPathTree, xPath, xPathNode);
                                break;
                            case XML_ELEMENT_NAMESPACE_URI:
                                addAttribute(xPathNode, XML_ELEMENT_NAMESPACE_URI, attributeEntry.getValue());
                                generateTreeStructureEntry(xPathTree, xPath, xPathNode);
                                break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Used by xml-as-attribute to find the element that receives the attribute. A field with no
     * parent path belongs to the root element, "/" plus the root name.
     */
    private static String getParentPath(IPath iPath, String schemaName){
        IPath iPathParent = iPath.parentPath();
        if (iPathParent == null){
            return XPATH_SEPARATOR + schemaName;
        }
        else{
            return Path.getXPath(iPathParent, schemaName);
        }
    }

    private static void addAttribute(XPathNode xPathNode, String attributeName, String attributeVal) {
        // Only the prefix attribute gets "xmlns:" in front; namespace URIs and field names from
        // xml-as-attribute are stored as given.
        if (attributeName.equals(XML_ELEMENT_PREFIX)) {
            attributeVal = NAMESPACE_ATTRIBUTE_PREFIX + attributeVal;
        }
        xPathNode.addAttribute(attributeName, attributeVal);
    }

    /**
     * Helper function for the deprecated xpath map structure.
     * Merges the node into any existing entry for the xPath, with the same
     * logic as the tree implementation.
     */
    private static void generateStructureEntry(Map<String, XPathNode> structureAsPathTree, String xPath, XPathNode xPathNode){
        // When the xpath already exists and the new node has an attribute map, the new attributes
        // are copied onto the stored node, which then serves as the base; otherwise the new node
        // is the base.
        XPathNode xPathNodeExisting;
        Map<String, String> xPathNodeAttributes = xPathNode.getAttributes();
        if (structureAsPathTree.containsKey(xPath) && xPathNodeAttributes != null){
            xPathNodeExisting = structureAsPathTree.get(xPath);
            xPathNodeAttributes.forEach(xPathNodeExisting::addAttribute);
        }
        else {
            xPathNodeExisting = xPathNode;
        }
        // The final node's text is the new value unless StringUtil finds it nil, in which case the
        // base node's text is kept. For example, an existing "/order/id" with text "7" merged with
        // a prefix node that has no value stays "7" and gains the xml-element-prefix attribute.
        String finalVal = xPathNode.getValue();
        XPathNode xPathNodeFinal = new XPathNode(StringUtil.nil(finalVal)? xPathNodeExisting.getValue() : finalVal);
        xPathNodeExisting.getAttributes().
                forEach((key, value) -> xPathNodeFinal.addAttribute(key, value));
        // A node with nil text and no attributes is not stored, and any existing entry for that
        // xpath stays as it was.
        if (StringUtil.notNil(xPathNodeFinal.getValue()) || !xPathNodeFinal.getAttributes().isEmpty()) {
            structureAsPathTree.put(xPath, xPathNodeFinal);
        }
    }

    private static void generateTreeStructureEntry(PathTree<Object> structureAsPathTree, String xPath, XPathNode xPathNode){
        // The cast holds because this tree is filled only by this method.
        XPathNode xPathNodeExisting = (XPathNode)structureAsPathTree.get(xPath);
        Map<String, String> attributes;
        // The attribute map is read inside the condition only when a node already exists. A
        // missing node or a null map makes the new node the base, as in the map version.
        if (xPathNodeExisting == null || (attributes = xPathNode.getAttributes()) == null){
            xPathNodeExisting = xPathNode;
        }
        else {
            attributes.forEach(xPathNodeExisting::addAttribute);
        }

        // The new value wins unless it is nil, in which case the stored node's text is kept. For
        // example, merging a namespace node with no value into a field entry with text "abc" keeps
        // "abc".
        String finalVal = StringUtil.notNil(xPathNode.getValue())? xPathNode.getValue() : xPathNodeExisting.getValue();

        XPathNode xPathNodeFinal = new XPathNode(finalVal);
        xPathNodeExisting.getAttributes().
                forEach(xPathNodeFinal::addAttribute);
        // Nil text with no attributes means nothing is written, so the tree never gains an empty
        // node.
        if (StringUtil.notNil(xPathNodeFinal.getValue()) || !xPathNodeFinal.getAttributes().isEmpty()) {
            structureAsPathTree.put(xPath, xPathNodeFinal);
        }

    }
}
