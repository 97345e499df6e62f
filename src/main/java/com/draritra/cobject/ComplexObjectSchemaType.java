package com.draritra.cobject;

import com.glide.path.PathSegment;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.impl.IComplexObjectFieldParent;

import java.util.Map;

/**
 * A ComplexObjectSchemaType defines a complex type whose objects are documents conforming to some schema.
 */
public class ComplexObjectSchemaType extends ComplexObjectType implements IComplexObjectFieldParent {
    /**
     * Unlike the constructors below, this one accepts a null schema.
     */
    ComplexObjectSchemaType(String typeName, com.draritra.cobject.ComplexObjectType supertype, com.draritra.cobject.ComplexObjectSchema schema) {
        super(typeName, supertype);
        fSchema = schema;
        // This must follow the fSchema assignment, because computeHashCode folds in the schema's
        // declared fields and would otherwise see null.
        fHashCode = computeHashCode();
    }

    /**
     * @param namespaceName Namespace where this type is defined.
     * @param typeName The type fName
     * @param supertype The supertype of this type
     * @param schema The schema to associate with the new type.
     * @param typeFacets Optional facets for the new type
     * @throws IllegalArgumentException If the schema is null.
     */
    ComplexObjectSchemaType(String namespaceName, String typeName, ComplexObjectSchemaType supertype, IComplexObjectSchema schema, Iterable<IFacet> typeFacets) {
        super(namespaceName, typeName, supertype, typeFacets);
        // The check can only come after super(), so a null schema is rejected after the supertype
        // constructor has already run.
        if(schema == null) {
            throw new IllegalArgumentException("null complex object schema");
        }

        fSchema = schema;
        fHashCode = computeHashCode();
    }

    /**
     * @param namespace The namespace where this type is defined
     * @param typeName The type fName
     * @param supertype The supertype of this type
     * @param schema The schema to associate with the new type.
     * @param typeFacets Optional facets for the new type
     * @throws IllegalArgumentException If the schema is null.
     */
    ComplexObjectSchemaType(com.draritra.cobject.ComplexObjectNamespace namespace, String typeName, ComplexObjectSchemaType supertype, IComplexObjectSchema schema, Iterable<IFacet> typeFacets) {
        super(namespace, typeName, supertype, typeFacets);
        if(schema == null) {
            throw new IllegalArgumentException("null complex object schema");
        }

        fSchema = schema;
        fHashCode = computeHashCode();
    }

    /**
     * @return This type's document schema. This MAY be null.
     */
    public IComplexObjectSchema getSchema() {
        return fSchema;
    }


    @Override
    public ComplexObjectSchemaType getType() {
        return this;
    }

    @Override
    public final boolean isParentType() {
        return true;
    }

    @Override
    public IComplexObjectField getField(Iterable<? extends PathSegment> fieldPath) {
        IComplexObjectSchema schema = getSchema();
        return schema == null ? null : schema.getField(fieldPath);
    }

    @Override
    public IComplexObjectField getField(PathSegment fieldSegment) {
        IComplexObjectSchema schema = getSchema();
        return schema == null ? null : schema.getField(fieldSegment);
    }

    /**
     * Two schema types are equal if they are equal as types and their schemas are
     * the same or have equal fields.
     * @param o The object to test for equality with this.
     * @return true iff this is equal to o
     */
    @Override
    public boolean equals(Object o) {
        if(!super.equals(o)) {
            return false;
        }

        // The cast relies on super.equals having returned false for anything that is not a
        // ComplexObjectSchemaType.
        IComplexObjectSchema schema = (((ComplexObjectSchemaType)o).getSchema());
        // The same schema instance, or both schemas null, counts as equal.
        if(schema == fSchema) {
            return true;
        }

        if (schema == null || fSchema == null) {
            return false;
        }

        Map<String, IComplexObjectField> myFields = fSchema.getFacetedChildrenMap();
        Map<String, IComplexObjectField> fields = schema.getFacetedChildrenMap();
        // Compare the fields by name; every field must have an equal counterpart.
        if (myFields.size() != fields.size()) {
            return false;
        }

        for (Map.Entry<String, IComplexObjectField> fieldEntry : myFields.entrySet()) {
            if (!fieldEntry.getValue().equals(fields.get(fieldEntry.getKey()))) {
                return false;
            }
        }
        return true;
    }
    
    private int computeHashCode() {
        // This starts from the hash the supertype set and XORs in each declared field, so field
        // order does not matter.
        int hashCode = fHashCode;
        if(fSchema != null) {
            for(IComplexObjectField field : fSchema.getDeclaredFields()) {
                hashCode ^= field.hashCode();
            }
        }
        return hashCode;
    }

    private final com.draritra.cobject.IComplexObjectSchema fSchema;
}
