/*
 * Turns a complex-object schema into a TransformerDefinition whose rules copy each schema field
 * out of an XML or JSON source. buildSymbolHierarchy walks the schema depth-first. For each field
 * it records a symbol and a source path in symbolPaths, grouped under a top-level symbol. Fields
 * inside a collection share their collection's group, and their symbols get "[*]" after the
 * collection node. buildTransformerRuleHierarchy then turns each group into a single extract rule
 * or into a complex node with one extract per member. terminalNodes, filled during the same walk,
 * tells that second step which member paths are collections of scalars.
 */
package com.glide.transform.transformer;

import com.glide.path.IPath;
import com.glide.path.Path;
import com.glide.path.PathSegment;
import com.glide.util.StringUtil;
import com.draritra.cobject.ComplexObjectCollectionType;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.IComplexObjectSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TransformerDefinitionGenerator
{
	public static final String SOURCE_PATH_XML = "SOURCE_PATH_XML";
    public static final String SOURCE_PATH_JSON = "SOURCE_PATH_JSON";
    
    private IComplexObjectSchema schema;
    private String recordPath;
    private TransformerType transformerType;
    /**
     * Maps each top-level symbol to its members. A group holds one entry for a field outside any
     * collection, or every field found under one collection. As a HashMap it yields groups in no
     * fixed order, so rule order is not the schema order.
     */
    private Map<String, List<SymbolPath>> symbolPaths;
    /**
     * Keyed by a member's source path, the childPath of a scalar-collection entry. The value is
     * the path that reads one scalar from each element.
     */
    private Map<String, String> terminalNodes;  //Node name for collection of strings


	/*
     * Generate the TransformerDefinition based on the ComplexObjectSchema
     *  1. Build the transformation rule list based on the ComplexObjectSchema
     *  2. Generate the TransformerDefinition
     */
    public TransformerDefinitionGenerator( IComplexObjectSchema schema, String recordPath, TransformerType transformerType )
    {
        // Only the schema is checked here. A null transformerType is accepted, but the switch in
        // getPath throws NullPointerException if it is reached with null.
        if( schema == null )
        {
            throw new IllegalArgumentException( "schema cannot be null" );
        }
        this.schema = schema;
        this.recordPath = recordPath;
        this.transformerType = transformerType;
        this.symbolPaths = new HashMap<>();
        this.terminalNodes = new HashMap<>();
    }

    /**
     * The record path is passed through unchanged, and the output strategy builds objects of the
     * schema's own type.
     */
    public TransformerDefinition createFromComplexObjectSchema()
    {
        final TransformerRuleList trl = buildTransformerRuleList();

        return TransformerDefinition.createDefinition( trl, recordPath, new ComplexObjectOutputStrategy( schema.getType() ) );
    }

    private TransformerRuleList buildTransformerRuleList()
    {
        // The walk starts with no enclosing collection node, so top-level fields take the plain,
        // ungrouped branch of the addSymbolPath overloads.
        buildSymbolHierarchy(schema, Path.EMPTY_PATH, "");
        TransformerRuleList.Builder builder = TransformerRuleList.Builder.create(transformerType);
        // Emits one rule, or one complex node, per group; all of them go into the same builder and
        // so into one list.
        for(Map.Entry<String, List<SymbolPath>> entry : symbolPaths.entrySet())
        {
            buildTransformerRuleHierarchy(builder, entry);
        }
        return builder.build();
    }

    private void buildTransformerRuleHierarchy(TransformerRuleList.Builder builder, Map.Entry<String, List<SymbolPath>> entry)
    {
        final String topLevelSymbol = entry.getKey();
        // Only the first member is checked. A group from the plain branch holds one entry whose
        // symbol is the field path. A group filled through addEntry holds collection members whose
        // symbols carry "[*]".
        if(!needsComplexNode(entry))
        {
            // The group key, which is the field path, becomes the rule's symbol, and the single
            // entry's path is where the value is read from.
            builder.extract (topLevelSymbol, entry.getValue().get(0).getPath());
        }
        else
        {
            // The node's symbol and source path are the same string, the group key. That key is
            // the collection's own source path: the facet text before "[*]", or the converted path
            // up to the collection node.
            builder = builder.extractComplexNode(topLevelSymbol, topLevelSymbol);
            for(SymbolPath symbolpath : entry.getValue())
            {
                // Gives the member's path relative to one collection element. For a facet
                // "$.items[*].name" this is ".name", read inside each element of "$.items". A path
                // with no "[*]" yields an empty string.
                final String relativeSourcePath = StringUtils.substringAfter(symbolpath.getPath(), "[*]");
                // A collection of scalars inside a collection element gets its own nested node that
                // reads the terminal node inside each element; one that is itself the node (nothing
                // after its "[*]") reads the terminal node directly.
                if (terminalNodes.containsKey(symbolpath.getPath()) && !relativeSourcePath.isEmpty()) {
                    builder = builder.extractComplexNode(symbolpath.getSymbol(), relativeSourcePath);
                    builder = builder.extract(symbolpath.getSymbol(), terminalNodes.get(symbolpath.getPath()));
                    builder = builder.endComplexNode();
                } else {
                    // Plain members read their relative path. A scalar-collection member whose
                    // path ends at "[*]" reads its terminal node instead.
                    builder = builder.extract(symbolpath.getSymbol(), terminalNodes.getOrDefault(symbolpath.getPath(), relativeSourcePath));
                }
            }
            // Closes the group's node; each extractComplexNode in this method is matched by one
            // endComplexNode.
            builder = builder.endComplexNode();
        }
    }

    private boolean needsComplexNode(final Map.Entry<String, List<SymbolPath>> entry)
    {
        final String childSymbol = entry.getValue().get(0).getSymbol();
        return StringUtils.contains(childSymbol, "[*]");
    }

    /**
     * XML paths are converted with the schema's type name, and JSON paths without one. Any other
     * transformer type throws UnsupportedOperationException.
     */
    private String getPath(final String path, final String typeName)
    {
        String result;
        switch (transformerType)
        {
            case XML:
                result = Path.getXPath(Path.forPath(path), typeName);
                break;
            case JSON:
                result = Path.getJPath(Path.forPath(path));
                break;
            default:
                throw new UnsupportedOperationException(transformerType.toString());
        }
        return result;
    }

    private String getIndexedPathIfNecessary(final String path)
    {
        final String arrayIndex = StringUtil.getNumeric(path);
        if (StringUtils.isNotEmpty (arrayIndex))
        {
            // If StringUtil.getNumeric returns non-empty text, each occurrence of that text is
            // wrapped in brackets, e.g. "2" in "a/b2" gives "a/b[2]". StringUtils.replace changes
            // all occurrences, not only the first.
            return StringUtils.replace (path, arrayIndex, "[" + arrayIndex + "]");
        }
        return path;
    }

    /**
     * Walks one schema level depth-first. collectionNode stays empty until the walk enters a
     * collection of schemas. From then on it holds that collection field's name for everything
     * below, including nested single schemas.
     */
    private void buildSymbolHierarchy(final IComplexObjectSchema cos, IPath basePath, final String collectionNode)
    {
        if (cos == null)
        {
            return;
        }
        // The schema's own name becomes the root segment only when a caller passes null; the first
        // call passes EMPTY_PATH.
        if (basePath == null) {
            basePath = Path.forSegments(PathSegment.segmentFor(cos.getName()));
        }

        for (Map.Entry<String, IComplexObjectField> entry : cos.getFacetedChildrenMap().entrySet())
        {
            final IComplexObjectField field = entry.getValue();
            final String key = entry.getKey();
            // A source-path facet for the current type overrides the computed path, even on parent
            // types, which are then not descended into.
            if (hasFieldFacet(field))
            {
                handleFieldFacetPath(field, basePath.childPath(key).toString(), collectionNode, "");
            }
            else if (!field.getType().isParentType())
            {
                addSymbolPath(basePath.childPath(key).toString(), collectionNode, "");
            }
            else
            {
                if (field.getType().isCollectionType())
                {
                    final ComplexObjectCollectionType subField = (ComplexObjectCollectionType) field.getType();
                    if (subField.getElementType().isParentType())
                    {
                        final ComplexObjectSchemaType elemType = (ComplexObjectSchemaType) subField.getElementType();
                        // The collection's field name, not its map key, becomes the collection
                        // node marked with "[*]" in member symbols. A collection nested inside
                        // another replaces the outer node.
                        buildSymbolHierarchy(elemType.getSchema(), basePath.childPath(key), field.getName());
                    }
                    else
                    {
                        // For a collection of scalars, the key becomes the terminal node; outside a
                        // collection of schemas the collection itself is the collection node.
                        addSymbolPath(basePath.childPath(key).toString(), StringUtils.isEmpty(collectionNode) ? key : collectionNode, key);
                    }
                }
                else
                {
                    // A plain nested schema adds a path level but keeps the enclosing collection
                    // node.
                    final ComplexObjectSchemaType subField = (ComplexObjectSchemaType) field.getType();
                    buildSymbolHierarchy(subField.getSchema(), basePath.childPath(key), collectionNode);
                }
            }
        }
    }

    /**
     * Uses the facet's string form as the source path. For types other than XML and JSON it adds
     * nothing. Callers check hasFieldFacet first, so get() finds a value.
     */
    private void handleFieldFacetPath(final IComplexObjectField field, final String fieldPath, final String collectionNode, final String terminalNode)
    {
        if (TransformerType.XML == transformerType)
        {
            addSymbolPath(fieldPath, collectionNode, field.getDefaultFacetAttribute(SOURCE_PATH_XML).get().toString(), terminalNode);
        }
        else if (TransformerType.JSON == transformerType)
        {
            addSymbolPath(fieldPath, collectionNode, field.getDefaultFacetAttribute(SOURCE_PATH_JSON).get().toString(), terminalNode);
        }
    }

    private boolean hasFieldFacet(final IComplexObjectField field)
    {
        if (TransformerType.XML == transformerType)
        {
            return field.getDefaultFacetAttribute(SOURCE_PATH_XML).isPresent();
        }
        if (TransformerType.JSON == transformerType)
        {
            return field.getDefaultFacetAttribute(SOURCE_PATH_JSON).isPresent();
        }
        // For any type other than XML or JSON, either facet counts.
        return field.getDefaultFacetAttribute(SOURCE_PATH_XML).isPresent() || field.getDefaultFacetAttribute(SOURCE_PATH_JSON).isPresent();
    }

    private void addSymbolPath(final String fieldPath, final String collectionNode, final String facetValue, final String terminalNode)
    {
        // Outside a collection the field path is both group key and symbol. A later field with the
        // same path replaces the group.
        if (StringUtils.isEmpty(collectionNode))
        {
            addChildren(fieldPath, fieldPath, facetValue);
        }
        else
        {
            // The group key is the facet text before its first "[*]", or the whole facet if it has
            // none.
            final String topLevelSymbol = StringUtils.substringBefore(facetValue, "[*]");
            final String childPath = facetValue;
            // Marks only the first occurrence of the collection node, e.g. "Order.items.name" with
            // node "items" becomes "Order.items[*].name".
            final String childSymbol = StringUtils.replaceOnce(fieldPath, collectionNode, collectionNode + "[*]");
            addEntry(topLevelSymbol, childPath, childSymbol);
        }
    }

    /**
     * Parameters are (key, symbol, path), unlike addEntry's (key, path, symbol). put replaces any
     * existing group for the key.
     */
    private void addChildren(final String topLevelSymbol, final String childSymbol, final String childPath)
    {
        final List<SymbolPath> childSymbolPaths = new ArrayList<>();
        childSymbolPaths.add(new SymbolPath(childSymbol, childPath));
        symbolPaths.put(topLevelSymbol, childSymbolPaths);
    }

    /**
     * Input params -
     *      fieldPath: Incident.notes  (This is a collection of strings)
     *      collectionNode: notes
     *      terminalNode: note (this is now a terminal node)
     *
     *  Resulting symbol and path
     *      symbol: Incident.notes[*]
     *      path:   Incident/notes/note
     */
    private void addSymbolPath(final String fieldPath, final String collectionNode, final String terminalNode)
    {
        // Unlike the facet overload, every path here is derived from the schema: converted by
        // getPath and then given bracketed indexes.
        final String typeName = schema.getType().getTypeName();
        if (StringUtils.isEmpty(collectionNode))
        {
            addChildren(fieldPath, fieldPath, getIndexedPathIfNecessary(getPath(fieldPath, typeName)));
        }
        else
        {
            // The group key is the field path cut just after the first occurrence of the
            // collection node, then converted. In the documented example, "Incident.notes" is what
            // gets converted.
            final String topLevelSymbol = getPath(StringUtils.substring(fieldPath, 0, fieldPath.indexOf(collectionNode) + collectionNode.length()), typeName);
            final String childSymbol = StringUtils.replaceOnce(fieldPath, collectionNode, collectionNode + "[*]");
            final String childPath = getIndexedPathIfNecessary(getPath(childSymbol, typeName));
            addEntry(topLevelSymbol, childPath, childSymbol);

            if(StringUtils.isNotEmpty(terminalNode))
            {
                // Keyed by the same childPath that buildTransformerRuleHierarchy looks up. The
                // terminal node path gets no type name; it reads the element itself, which in JSON
                // is the scalar, at "$".
                terminalNodes.put(childPath, TransformerType.JSON == transformerType ? "$" : getPath(terminalNode, ""));
            }
        }
    }

    /**
     * Appends to an existing group, so members keep the order of the walk; identical entries are
     * not merged.
     */
    private void addEntry(final String topLevelSymbol, final String childPath, final String childSymbol)
    {
        if (!symbolPaths.containsKey(topLevelSymbol))
        {
            addChildren(topLevelSymbol, childSymbol, childPath);
        }
        else
        {
            symbolPaths.get(topLevelSymbol).add(new SymbolPath(childSymbol, childPath));
        }
    }

    /**
     * One group member: the symbol the value is stored under and the source path it is read from,
     * both set once at construction.
     */
    private static class SymbolPath
    {
        private String symbol;
        private String path;

        private SymbolPath(final String symbol, final String path)
        {
            this.symbol = symbol;
            this.path = path;
        }

        private String getSymbol()
        {
            return symbol;
        }

        private String getPath()
        {
            return path;
        }
    }

}
