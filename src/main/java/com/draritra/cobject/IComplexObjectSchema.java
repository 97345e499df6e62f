package com.draritra.cobject;

import com.glide.path.PathSegment;
import com.draritra.cobject.facet.SimpleMapFacet;
import com.draritra.cobject.impl.IComplexObjectFieldParent;
import com.draritra.cobject.impl.IComplexTyped;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

/**
 * Schema of a complex object: its fields are its faceted children, and it can be iterated field by
 * field. The default facet and choice lookups accept a type name, a field name or a field path,
 * each in string, segment-list or single-segment form.
 */
public interface IComplexObjectSchema extends IComplexTyped, IComplexObjectFieldParent, IFacetedParent, Iterable<IComplexObjectField>
{
	/**
	 * Narrows the inherited type so that a schema always reports a schema type.
	 */
	@Override
    ComplexObjectSchemaType getType();

    /**
     * <p>Returns the default simple map facet for a field's completely qualified extended type name that is not a
     * complex object field, or empty if no default is established. If the argument refers to a field then
     * returns the default simple map facet assigned to that field.</p>
     *
     * <p>This method will throw an exception if a field definition related to fieldPath can not be found in the schema.
     * If the argument is a field name or a field path related to a field definition then the default facet returned typically represents the field's
     * type. However sometimes it may not, such as in cases where the field was created with the simple map facet builder.
     *
     * @param extendedFieldTypeOrFieldNameOrPath either a fully qualified extended type name (like "sys#number") or a field name or
     *                                           or a field path related to a field's type
     * @return the default facet for the given field or assigned to the given type, or empty iff no default
     *         simple map facet for the given field or type
     */
    Optional<SimpleMapFacet> getDefaultFieldFacet(CharSequence extendedFieldTypeOrFieldNameOrPath);

    /**
     * <p>Returns the default simple map facet for a field's completely qualified extended type name that is not a
     * complex object field, or empty if no default is established. If the argument refers to a field then
     * returns the default simple map facet assigned to that field. </p>
     *
     * <p>This method will throw an exception if a field definition related to fieldPath can not be found in the schema.
     * If the argument is a field name or a field path related to a field definition then the default facet returned typically represents the field's
     * type. However sometimes it may not, such as in cases where the field was created with the simple map facet builder.
     *
     * @param fieldPathSegments path to the field or a path to the field type
     * @return the default facet for the given field or assigned to the given type, or empty iff no default
     *         simple map facet for the given field or type
     */
    Optional<SimpleMapFacet> getDefaultFieldFacet(Iterable<? extends PathSegment> fieldPathSegments);

    /**
     * <p>Returns the default simple map facet for a field's completely qualified extended type name that is not a
     * complex object field, or empty if no default is established. If the argument refers to a field then
     * returns the default simple map facet assigned to that field. </p>
     *
     * <p>This method will throw an exception if a field definition related to fieldPath can not be found in the schema.
     * If the argument is a field name or a field path related to a field definition then the default facet returned typically represents the field's
     * type. However sometimes it may not, such as in cases where the field was created with the simple map facet builder.
     *
     * @param fieldPathSegment path to the field or a path to the field type
     * @return the default facet for the given field or assigned to the given type, or empty iff no default
     *         simple map facet for the given field or type
     */
    Optional<SimpleMapFacet> getDefaultFieldFacet(PathSegment fieldPathSegment);

    /**
     * Returns the default value of the named facet attribute from the default facet of a field's completely qualified extended type name and that is not
     * a complex object type, or empty if no default for that facet's attribute is established. If the argument refers to a field then
     * returns the default value of the named facet attribute from the default simple map facet associated with that field if a default facet
     * has been established. The other non-default attributes on the facet will not be accessible by the methods of this interface declaration.
     *
     * <p>This method will throw an exception if a field definition related to fieldPath can not be found in the schema. If the argument is a
     * field name or a field path related to a field definition then the default facet returned typically represents the field's
     * type. However sometimes it may not, such as in cases where the field was created with the simple map facet builder. </p>
     *
     * <p>This method will throw an exception if the attribute(s) don't exist on the Simple Map facet.</p>
     *
     * @param extendedFieldTypeOrFieldNameOrPath either a fully qualified extended type name (like "sys#number") or a field name or
     *                                           or a field path related to a field's type
     * @param extendedFacetAttributeName the name of the facet attribute to get
     * @return the facet attribute value from the default facet for the given field or assigned to the given type,
     *         or empty iff no default or null facet attribute value from the default facet for the given field
     *         or assigned to the given type
     *
     */
    Optional<String> getDefaultFieldFacetAttribute(CharSequence extendedFieldTypeOrFieldNameOrPath, String extendedFacetAttributeName);

    /**
     * Returns the default value of the named facet attribute from the default facet of a field's completely qualified extended type name and that is not
     * a complex object type, or empty if no default for that facet's attribute is established. If the argument refers to a field then
     * returns the default value of the named facet attribute from the default facet associated with that field if a default facet
     * has been established. The other non-default attributes on the facet will not be accessible by the methods of this interface declaration.
     *
     * <p>This method will throw an exception if a field definition related to fieldPath can not be found in the schema. If the argument is a
     * field name or a field path related to a field definition then the default facet returned typically represents the field's
     * type. However sometimes it may not, such as in cases where the field was created with the simple map facet builder. </p>
     *
     * <p>This method will throw an exception if the attribute(s) don't exist on the Simple Map facet.</p>
     *
     * @param fieldPathSegments path to the field or a path to the field type
     * @param extendedFacetAttributeName the name of the facet attribute to get
     * @return the facet attribute value from the default facet for the given field or assigned to the given type,
     *         or empty iff no default or null facet attribute value from the default facet for the given field
     *         or assigned to the given type
     *
     */
    Optional<String> getDefaultFieldFacetAttribute(Iterable<? extends PathSegment> fieldPathSegments, String extendedFacetAttributeName);

    /**
     * Returns the default value of the named facet attribute from the default facet of a field's completely qualified extended type name and that is not
     * a complex object type, or empty if no default for that facet's attribute is established. If the argument refers to a field then
     * returns the default value of the named facet attribute from the default facet associated with that field if a default facet
     * has been established. The other non-default attributes on the facet will not be accessible by the methods of this interface declaration.
     *
     * <p>This method will throw an exception if a field definition related to fieldPath can not be found in the schema. If the argument is a
     * field name or a field path related to a field definition then the default facet returned typically represents the field's
     * type. However sometimes it may not, such as in cases where the field was created with the simple map facet builder. </p>
     *
     * <p>This method will throw an exception if the attribute(s) don't exist on the Simple Map facet.</p>
     *
     * @param fieldPathSegment path to the field or a path to the field type
     * @param extendedFacetAttributeName the name of the facet attribute to get
     * @return the facet attribute value from the default facet for the given field or assigned to the given type,
     *         or empty iff no default or null facet attribute value from the default facet for the given field
     *         or assigned to the given type
     *
     */
    Optional<String> getDefaultFieldFacetAttribute(PathSegment fieldPathSegment, String extendedFacetAttributeName);




    /**
     * Returns the default simple map facet for this schema's type, or empty if no default is established.
     * If no simple map facet has been assigned to this schema's type then empty is returned.
     *
     * @return the default facet for this type or empty if no default
     * @see #getDefaultTypeFacetAttribute(String) to get a specific default value from the default simple map facet
     */
    Optional<SimpleMapFacet> getDefaultTypeFacet();

    /**
     * Returns the default value of the named facet attribute from the default facet for this type if a default facet
     * has been established. The other non-default attributes on the facet will not be accessible by the methods
     * of this interface declaration.
     *
     * @param facetAttributeName the name of the facet attribute on the default simple map facet for this schema's type
     * @return the default facet attribute for this type or empty iff no default or null attribute on the default facet for this type
     * @see #getDefaultTypeFacet()  to get access to all of the default facet
     */
    Optional<String> getDefaultTypeFacetAttribute(String facetAttributeName);

    /**
     * Returns the value of the named choice from the choice metadata facet for the choice metadata associated with the
     * top-level field in this schema searched for atuuid paths related to that top-level field.
     * If a choice list for the given fieldPath or fieldTypeName is not set, then the qualified name of the
     * nearest supertype with a choice list set will be have its choice list returned.
     * If no related top-level field or not choice list for the field or nearest supertype is defined,
     * then this method will return empty.
     *
     * <p>This method will throw an exception if a field definition related to fieldPath can not be found in the schema.
     * If the argument is a fully qualified extended type name (e.g. sys#string) or a field name or field path related to a field's type
     * then contents of the types table will be checked for extended type names.</p>
     *
     * @param extendedFieldTypeOrFieldNameOrPath either a fully qualified extended type name (e.g. sys#string) or a field name or field path related
     *                                           or a field path related to a field's type
     * @param fieldChoiceAttributeName specifies the name for the field choice metadata
     * @return the top-level field metadata facet choice for the given field's topmost parent having the field or nearest super
     *         type field list with choices defined, the topmost parent having the field or nearest super type field list with choices with the given choiceAttributeName
     * @see #getChoices(CharSequence)  to get access to all of the top-level metadata facet choices for the field or nearest super type field list with choices
     */
    Optional<Object> getChoice(CharSequence extendedFieldTypeOrFieldNameOrPath, String fieldChoiceAttributeName);

    /**
     * Returns the value of the named choice from the choice metadata facet for the choice metadata associated with the
     * top-level field in this schema searched for atuuid paths related to that top-level field.
     * If a choice list for the given fieldPath or fieldTypeName is not set, then the qualified name of the
     * nearest supertype with a choice list set will be have its choice list returned.
     * If no related top-level field or not choice list for the field or nearest supertype is defined,
     * then this method will return empty.
     *
     * <p>This method will throw an exception if a field definition related to fieldPath can not be found in the schema.
     * If the argument is a field name or field path related to a field's type
     * then contents of the types table will be checked for extended type names.</p>
     *
     * @param fieldPathSegments a field path related to a field's type
     * @param fieldChoiceAttributeName specifies the name for the field choice metadata
     * @return the choice for the top-level field metadata facet for the given field's
     *         topmost parent having the field or nearest super type field list with choices defined, the topmost
     *         parent having the field or nearest super type field list with choices with the given choiceAttributeName
     * @see #getChoices(Iterable)  to get access to all of the top-level metadata facet choices for the field or nearest super type field list with choices
     */
    Optional<Object> getChoice(Iterable<? extends PathSegment> fieldPathSegments, String fieldChoiceAttributeName);

    /**
     * Returns the value of the named choice from the choice metadata facet for the choice metadata associated with the
     * top-level field in this schema searched for atuuid paths related to that top-level field.
     * If a choice list for the given fieldPath or fieldTypeName is not set, then the qualified name of the
     * nearest supertype with a choice list set will be have its choice list returned.
     * If no related top-level field or not choice list for the field or nearest supertype is defined,
     * then this method will return empty.
     *
     * <p>This method will throw an exception if a field definition related to fieldPath can not be found in the schema.
     * If the argument is a field name or field path related to a field's type
     * then contents of the types table will be checked for extended type names.</p>
     *
     * @param fieldPathSegment a field path related to a field's type
     * @param fieldChoiceAttributeName specifies the name for the field choice metadata
     * @return the choice for the top-level field metadata facet for the given field's
     *         topmost parent having the field or nearest super type field list with choices defined, the topmost
     *         parent having the field or nearest super type field list with choices with the given choiceAttributeName
     * @see #getChoices(PathSegment)  to get access to all of the top-level metadata facet choices for the field or nearest super type field list with choices
     */
    Optional<Object> getChoice(PathSegment fieldPathSegment, String fieldChoiceAttributeName);

    /**
     * Returns immutable metadata choices for the choice metadata associated with the top-level field in this schema for
     * atuuid paths related to that top-level field.
     * If a choice list for the given fieldPath or fieldTypeName is not set, then the qualified name of the
     * nearest supertype with a choice list set will be have its choice list returned.
     * If no related top-level field or not choice list for the field or nearest supertype is defined,
     * then this method will return empty.
     *
     * <p>This method will throw an exception is the field definition or extended type name cannot be resolved.</p>
     *
     * @param extendedFieldTypeOrFieldNameOrPath either a fully qualified extended type name (e.g. sys#string) or a field name or field path related
     *                                    or a field path related to a field's type
     * @return the top-level field metadata facet choices for the given field or nearest super type
     * @see #getChoice(CharSequence, String)  to get access to a specific default value from the metadata choices for the field or nearest super type
     */
    Optional<Map<String,Object>> getChoices(CharSequence extendedFieldTypeOrFieldNameOrPath);

    /**
     * Returns immutable metadata choices for the choice metadata associated with the top-level field in this schema for
     * atuuid paths related to that top-level field.
     * If a choice list for the given fieldPath or fieldTypeName is not set, then the qualified name of the
     * nearest supertype with a choice list set will be have its choice list returned.
     * If no related top-level field or not choice list for the field or nearest supertype is defined,
     * then this method will return empty.
     *
     * <p>This method will throw an exception if the field definition or extended type name cannot be resolved.</p>
     *
     * @param fieldPathSegments a field path related to a field's type
     * @return the top-level field metadata facet choices for the given field or nearest super type
     * @see #getChoice(Iterable, String)  to get access to a specific default value from the metadata choices for the field or nearest super type
     */
    Optional<Map<String,Object>> getChoices(Iterable<? extends PathSegment> fieldPathSegments);

    /**
     * Returns immutable metadata choices for the choice metadata associated with the top-level field in this schema for
     * atuuid paths related to that top-level field.
     * If a choice list for the given fieldPath or fieldTypeName is not set, then the qualified name of the
     * nearest supertype with a choice list set will be have its choice list returned.
     * If no related top-level field or not choice list for the field or nearest supertype is defined,
     * then this method will return empty.
     *
     * <p>This method will throw an exception if the field definition or extended type name cannot be resolved.</p>
     *
     * @param fieldPathSegment a field path related to a field's type
     * @return the top-level field metadata facet choices for the given field or nearest super type
     * @see #getChoice(PathSegment, String)  to get access to a specific default value from the metadata choices for the field or nearest super type
     */
    Optional<Map<String,Object>> getChoices(PathSegment fieldPathSegment);


    /**
     * Narrowed so that a schema's faceted children are always fields.
     */
    @Override
    Collection<IComplexObjectField> getFacetedChildren();

    /**
     * Narrowed the same way as getFacetedChildren, keyed by child key.
     */
    @Override
    Map<String, IComplexObjectField> getFacetedChildrenMap();

    /**
     * The declared fields are exactly the faceted children, so adding a child elsewhere also
     * changes this view.
     */
    default Collection<IComplexObjectField> getDeclaredFields()
    {
        return getFacetedChildren();
    }

    /**
     * Resolves a field path against a parent by walking one segment at a time, descending into the
     * schema of each schema-typed field and into the element schema of each collection of schemas.
     * Returns the field for the last name segment, or null if a name is not found. An empty path
     * returns null. For example, with field "a" a collection of schema S, the path a, 0, b
     * resolves "a" on the parent, switches to S, skips "0", then returns S's field "b".
     */
    static IComplexObjectField getField(IComplexObjectFieldParent parent, Iterable<? extends PathSegment> fieldPathSegments) {
        // Only the iterator is used, so the path is read once, front to back.
        Iterator<? extends PathSegment> fieldsItr = fieldPathSegments.iterator();
        // Stays null until the first name segment is resolved; an index segment seen while it is
        // null ends the walk with null.
        IComplexObjectField field = null;
        while (fieldsItr.hasNext()) {
            PathSegment ps = fieldsItr.next();
            // While the current parent is not a schema, segments are consumed without any lookup.
            // If the starting parent is not a schema, the whole path is skipped and null is
            // returned.
            if (!(parent instanceof IComplexObjectSchema)) {
                // After a collection of simple values only index segments may follow.
                if (field != null && ps.segmentKind() != PathSegment.SegmentKind.INDEX) {
                    return null;
                }
                continue;
            }
            // An index segment selects an element rather than a field, so it is accepted only
            // right after a collection-typed field. In every other position the path is invalid.
            if (ps.segmentKind() == PathSegment.SegmentKind.INDEX) {
                if (field != null && field.getType().isCollectionType()) {
                    // The parent was already switched to the element schema (or left as it was)
                    // when the collection field was resolved, so the next name segment is looked
                    // up there.
                    continue;
                }
                // An index after a non-collection field, or at the start of the path, has no
                // meaning.
                return null;
            }
            field = parent.getField(ps);
            // A missing name ends the walk with null. The last segment returns its field directly,
            // so its type is never inspected.
            if (field == null || !fieldsItr.hasNext()) {
                return field;
            }
            // More segments follow, so the next parent comes from this field's type.
            ComplexObjectType cot = field.getType();
            if (cot instanceof ComplexObjectSchemaType) {
                // A nested schema becomes the parent for the following segments.
                parent = ((ComplexObjectSchemaType)cot).getSchema();
                continue;
            }
            // For a collection of schemas, the parent becomes the element schema. The index
            // segment that usually follows is then skipped by the check above.
            if (cot instanceof ComplexObjectCollectionType && ((ComplexObjectCollectionType)cot).getElementType() instanceof ComplexObjectSchemaType) {
                parent = ((ComplexObjectSchemaType)((ComplexObjectCollectionType)cot).getElementType()).getSchema();
            } else if (cot instanceof ComplexObjectCollectionType) {
                // Elements of a collection of simple values have no fields to look up.
                parent = null;
            } else {
                // A simple value has no fields or elements, so no segment may follow it.
                return null;
            }
        }
        // Reached only when the last segment was skipped, for example a trailing index. In that
        // case the field resolved before it is returned: the path a, 0 yields the collection field
        // "a", not an element.
        return field;
    }
}
