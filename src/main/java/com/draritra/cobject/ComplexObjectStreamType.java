/*
 * Defines a stream type: a complex object type that also carries one element type, which must be
 * non-null and must not itself be a stream type. Each constructor first runs a superclass
 * constructor, which registers the name, namespace, supertype and facets. It then stores the
 * element type and folds that type's hash into the inherited hash code, so both hashing and
 * equality account for the element type. The nested builder gathers the element type along with
 * the inherited builder settings and accepts only a stream supertype.
 */
package com.draritra.cobject;

import com.draritra.cobject.facet.FacetTargetKind;
import com.draritra.cobject.facet.IFacet;

import java.util.Objects;

/**
 * The type of a complex object stream.
 */
public class ComplexObjectStreamType extends ComplexObjectType
{
    /**
     * Set once per instance; the package-private constructor sets it to ANY without validation.
     */
    private final ComplexObjectType fElementType;

    ComplexObjectStreamType(String internalType)
    {
        super(internalType,ComplexObjectNamespace.ANY);
        fElementType = ComplexObjectNamespace.ANY;
        // Recomputed only after fElementType is assigned, because computeHashCode reads it and
        // starts from the value the super constructor left in fHashCode.
        fHashCode = computeHashCode();
    }

    public ComplexObjectStreamType(ComplexObjectNamespace namespace,
                                   String typeName,
                                   ComplexObjectStreamType supertype)
    {
        // Reuses the supertype's element type, so a null supertype fails here with a
        // NullPointerException.
        this(namespace, typeName, supertype, supertype.fElementType, null);
    }

    public ComplexObjectStreamType(String namespace,
                                   String typeName,
                                   ComplexObjectStreamType supertype)
    {
        this(namespace, typeName, supertype, supertype.fElementType, null);
    }

    public ComplexObjectStreamType(ComplexObjectNamespace namespace,
                                   String typeName,
                                   ComplexObjectStreamType supertype,
                                   ComplexObjectType elementType)
    {
        this(namespace, typeName, supertype, elementType, null);
    }
    public ComplexObjectStreamType(String namespace,
                                   String typeName,
                                   ComplexObjectStreamType supertype,
                                   ComplexObjectType elementType)
    {
        this(namespace, typeName, supertype, elementType, null);
    }
    public ComplexObjectStreamType(ComplexObjectNamespace namespace,
                                   String typeName,
                                   ComplexObjectStreamType supertype,
                                   ComplexObjectType elementType,
                                   Iterable<IFacet> facets)
    {
        super(namespace,typeName,supertype,facets);
        // A null or stream element type throws IllegalArgumentException before the field is
        // assigned.
        validateElementType(elementType);
        fElementType = elementType;
        fHashCode = computeHashCode();
    }
    public ComplexObjectStreamType(String namespace,
                                   String typeName,
                                   ComplexObjectStreamType supertype,
                                   ComplexObjectType elementType,
                                   Iterable<IFacet> facets)
    {
        super(namespace,typeName,supertype,facets);
        validateElementType(elementType);
        fElementType = elementType;
        fHashCode = computeHashCode();
    }
    @Override
    public ComplexObjectStreamType getType()
    {
        return this;
    }
    /**
     * The type of the elements of this stream.
     */
    public ComplexObjectType getElementType()
    {
        return fElementType;
    }
    @Override
    public boolean isStreamType()
    {
        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        // The cast is reached only after super.equals has returned true, which requires o to be of
        // the same class and have an equal hash code.
        return super.equals(o) && Objects.equals(getElementType(), ((ComplexObjectStreamType)o).getElementType());
    }
    private int computeHashCode()
    {
        int hashCode = super.fHashCode;
        if (fElementType!=null)
        {
            // Rotating the element hash right by 7 moves its bits before the XOR; for example, an
            // element hash of 0x80 becomes 0x1.
            hashCode ^= Integer.rotateRight(fElementType.hashCode(), 7);
        }
        return hashCode;
    }
    private void validateElementType(ComplexObjectType elementType)
    {
        if (elementType==null || elementType instanceof ComplexObjectStreamType)
        {
            throw new IllegalArgumentException("Complex object stream element type must be a valid non-stream type: "+elementType);
        }
    }

    public static StreamTypeBuilder create()
    {
        return new StreamTypeBuilder();
    }

    public static class StreamTypeBuilder extends TypeBuilder<StreamTypeBuilder,ComplexObjectStreamType>
    {
        private ComplexObjectType fElementType;

        public StreamTypeBuilder()
        {
        }

        public StreamTypeBuilder withElementType(ComplexObjectType elementType)
        {
            // Repeating the same instance is allowed. Any different value, including null, after
            // one is set throws IllegalStateException.
            if (fElementType!=null&&fElementType!=elementType)
            {
                throw new IllegalStateException("Element type already set to: "+fElementType+", can't change to "+elementType);
            }
            fElementType = elementType;
            return this;
        }

        public StreamTypeBuilder withElementType(ComplexObjectNamespace namespace, String elementTypeName)
        {
            // A null namespace is looked up in the default namespace.
            ComplexObjectType elementType = (namespace==null?ComplexObjectNamespace.DEFAULT_NAMESPACE:namespace).getRequiredType(elementTypeName);
            return withElementType(elementType);
        }

        @Override
        public ComplexObjectStreamType build()
        {
            // resolveNamespaceAndSupertype calls the checkSupertype override below, so a
            // non-stream supertype fails before construction. An element type never set reaches
            // the constructor as null and is rejected there.
            checkFacetBuilder();
            resolveNamespaceAndSupertype();
            // Only facets whose target kind is TYPE are passed on to the new type.
            return new ComplexObjectStreamType(fNamespace,fTypeName,fSupertype,fElementType,removeFacets(FacetTargetKind.TYPE));
        }
        @Override
        protected void checkSupertype(ComplexObjectType supertype)
        {
            // Replaces the base rule, which requires exactly ComplexObjectType. A null supertype
            // also fails this instanceof test.
            if (!(supertype instanceof ComplexObjectStreamType))
            {
                throw new IllegalArgumentException("Invalid complex stream type super type: " + supertype);
            }
        }
    }
}
