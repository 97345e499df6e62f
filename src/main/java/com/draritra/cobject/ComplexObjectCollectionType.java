package com.draritra.cobject;

import com.draritra.cobject.facet.FacetTargetKind;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.impl.IComplexTyped;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

/**
 * Type of a complex collection.
 * <p>
 * Complex collection type has an element type. It can also be a collection type.
 */
public class ComplexObjectCollectionType extends ComplexObjectType {

    /**
     * May be null through the public constructors. isAssignableFrom and validateTypes treat null
     * as "no element constraint".
     */
    private final ComplexObjectType fElementType;
    /**
     * The innermost element type after unwrapping nested collections. For a collection of
     * collections of X, this is X.
     */
    private final ComplexObjectType fElementBaseType;
    /**
     * The nesting depth: 1 for a flat collection, and one more than the element's depth when the
     * element is itself a collection.
     */
    private final int fDimensions;

    private final CollectionBuilder fBuilder;

    /**
     * Creates an instance of any collection type
     */
    ComplexObjectCollectionType(String typeName) {
        // The built-in LIST type has ANY elements and one dimension. It is the only type whose
        // builder binds directly to a class (ComplexValueList). Every other type copies
        // constructors from its supertype chain, which ends here.
        super(typeName, ComplexObjectNamespace.ANY);
        fElementType = ComplexObjectNamespace.ANY;
        fElementBaseType = ComplexObjectNamespace.ANY;
        fDimensions = 1;
        fBuilder = new DefaultCollectionBuilder(ComplexValueList.class, this);
        // Extends the inherited fHashCode with the element type, so it must run after fElementType
        // is set.
        fHashCode = computeHashCode();
    }

    /**
     * Creates an instance of array type of the default namespace
     *
     * @param typeName    the name of the array type
     * @param elementType the element type of the array
     */
    public ComplexObjectCollectionType(String typeName, ComplexObjectType elementType) {
        this(null, typeName, elementType);
    }

    /**
     * Creates an instance of array type of the given namespace
     *
     * @param namespaceUri the namespace URI of the array type
     * @param typeName     the name of the array type
     * @param elementType  the element type of the array
     */
    public ComplexObjectCollectionType(String namespaceUri, String typeName, ComplexObjectType elementType) {
        // The supertype defaults to the built-in LIST type.
        this(namespaceUri, typeName, ComplexObjectNamespace.LIST, elementType);
    }

    /**
     * Covariant override so callers get the collection type without a cast.
     */
    public @Override ComplexObjectCollectionType getType() { 
    	return this;
    }
    /**
     * Creates a complex collection type
     *
     * @param namespaceUri the namespace URI of the collection type
     * @param typeName     the name of the collection type
     * @param supertype    the supertype of the collection type
     * @param elementType  the element type of the collection
     */
    public ComplexObjectCollectionType(String namespaceUri, String typeName,
                                       ComplexObjectCollectionType supertype, ComplexObjectType elementType) {
        this(namespaceUri, typeName, supertype, elementType, null);
    }

    /**
     * Creates a complex collection type
     *
     * @param namespace   the collection type namespace
     * @param typeName    the name of the collection type
     * @param supertype   the supertype of the collection type
     * @param elementType the element type of the collection
     */
    public ComplexObjectCollectionType(ComplexObjectNamespace namespace, String typeName,
                                       ComplexObjectCollectionType supertype, ComplexObjectType elementType) {
        this(namespace, typeName, supertype, elementType, null);
    }

    /**
     * Creates a complex collection type
     *
     * @param namespaceUri the namespace URI of the collection type
     * @param typeName     the name of the array type
     * @param supertype    the supertype of the collection type
     * @param elementType  the element type of the array
     * @param typeFacets   collection type facets
     */
    public ComplexObjectCollectionType(String namespaceUri, String typeName,
                                       ComplexObjectCollectionType supertype, ComplexObjectType elementType,
                                       Iterable<IFacet> typeFacets) {
        // Both full constructors differ only in how the namespace is given. Keep their bodies in
        // step.
        super(namespaceUri, typeName, supertype, typeFacets);

        // Throws IllegalArgumentException when the supertype is null, or when the supertype's
        // element type does not accept this element type.
        validateTypes(supertype, elementType);

        this.fElementType = elementType;

        // A null or non-collection element gives one dimension. A collection element adds one, so
        // an element with 2 dimensions gives 3, and the base type is taken from it.
        if (elementType != null && elementType.isCollectionType()) {
            ComplexObjectCollectionType elementCollectionType = (ComplexObjectCollectionType) elementType;
            this.fDimensions = elementCollectionType.getDimensions() + 1;
            this.fElementBaseType = elementCollectionType.getElementBaseType();
        } else {
            this.fDimensions = 1;
            this.fElementBaseType = elementType;
        }

        // Copies list constructors from the supertype's builder, which exists because the
        // supertype was checked non-null above.
        fBuilder = new DefaultCollectionBuilder(this);

        // Must stay last, because the hash reads fElementType.
        fHashCode = computeHashCode();
    }

    /**
     * Creates a complex collection type
     *
     * @param namespace   the collection type namespace
     * @param typeName    the name of the array type
     * @param supertype   the supertype of the collection type
     * @param elementType the element type of the array
     * @param typeFacets  collection type facets
     */
    public ComplexObjectCollectionType(ComplexObjectNamespace namespace, String typeName,
                                       ComplexObjectCollectionType supertype, ComplexObjectType elementType,
                                       Iterable<IFacet> typeFacets) {
        // Mirrors the namespace-URI constructor above.
        super(namespace, typeName, supertype, typeFacets);

        validateTypes(supertype, elementType);

        this.fElementType = elementType;

        if (elementType != null && elementType.isCollectionType()) {
            ComplexObjectCollectionType elementCollectionType = (ComplexObjectCollectionType) elementType;
            this.fDimensions = elementCollectionType.getDimensions() + 1;
            this.fElementBaseType = elementCollectionType.getElementBaseType();
        } else {
            this.fDimensions = 1;
            this.fElementBaseType = elementType;
        }

        fBuilder = new DefaultCollectionBuilder(this);

        fHashCode = computeHashCode();
    }

    /**
     * Returns the element type
     *
     * @return the array's element type
     */
    public ComplexObjectType getElementType() {
        return fElementType;
    }

    /**
     * Returns the base type of elements (including embedded elements for multi-dimensional arrays)
     *
     * @return the base element type of the array
     */
    public ComplexObjectType getElementBaseType() {
        return fElementBaseType;
    }

    /**
     * Returns dimensions of this array
     *
     * @return the number of array dimensions
     */
    public int getDimensions() {
        return fDimensions;
    }

    @Override
    public final boolean isParentType() {
        return true;
    }

    @Override
    public final boolean isCollectionType() {
        return true;
    }

    /**
     * Returns true if the type of the passed value is assignable to the element type of this array
     *
     * @param value the parameter value
     * @return true if the type matches, false otherwise
     */
    @Override
    public boolean isAllowedValue(Object value) {
        return super.isAllowedValue(value);
    }

    /**
     * Returns true if the type of the passed complex value is assignable to the element type of this array
     *
     * @param typedValue the parameter value
     * @return true if the type matches, false otherwise
     */
    @Override
    public boolean isAllowedComplexValue(IComplexTyped typedValue) {
        return super.isAllowedComplexValue(typedValue);
    }

    @Override
    public boolean isAssignableFrom(IComplexTyped typed) {
        // A null value is assignable to any collection type.
        if (typed == null) {
            return true;
        }
        if (typed.getType() == null || !typed.getType().isCollectionType()) {
            return false;
        }

        ComplexObjectCollectionType cType = (ComplexObjectCollectionType)typed.getType();
        // A null element type accepts any collection. Otherwise the element types must be the same
        // instance, or nested collection types assignable in turn. Distinct non-collection element
        // types never match, even if related.
        return fElementType == null || (fElementType == cType.fElementType) || (fElementType.isCollectionType() && fElementType.isAssignableFrom(cType.fElementType));
    }
        
    @Override
    public String toString() {
        // The base element type is printed once, then one "[]" per dimension. For example, a
        // two-dimensional collection over X appends <X's qualified name>[][].
        StringBuilder sb = new StringBuilder(100).append(super.toString());
        if (fElementBaseType != null) {
            sb.append('<').append(fElementBaseType.getQualifiedName()).append('>');
        }
        for (int i = 0; i < fDimensions; i++) {
            sb.append("[]");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Element types are compared in addition to what super.equals checks. computeHashCode
        // folds in the same element type, so equal types hash alike.
        return super.equals(o)
               && Objects.equals(this.getElementType(), ((ComplexObjectCollectionType) o).getElementType());
    }

    /**
     * A null element type leaves the inherited hash unchanged. Nested element types contribute
     * their own hashes in turn.
     */
    private int computeHashCode() {
        int hashCode = fHashCode;
        if (fElementType != null) {
            hashCode ^= Integer.rotateRight(fElementType.hashCode(), 7);
        }
        return hashCode;
    }

    /**
     * Return the {@link CollectionBuilder} of this collection type
     *
     * @return instance of array builder to construct instances of this array type
     */
    public CollectionBuilder getBuilder() {
        return fBuilder;
    }

    /**
     * Creates a {@link CollectionTypeBuilder} instance.
     *
     * @return builder
     */
    public static CollectionTypeBuilder create() {
        return new CollectionTypeBuilder();
    }

    private static void validateTypes(ComplexObjectCollectionType supertype, ComplexObjectType elementType) {
        if (supertype == null) {
            throw new IllegalArgumentException();
        }
        if (supertype.getElementType() != null && !supertype.getElementType().isAssignableFrom(elementType)) {
            throw new IllegalArgumentException(String.format(
                    "Incompatible complex collection element types: supertype=%s, element type=%s",
                    supertype, elementType));
        }
    }

    /**
     * Builder for collection types.
     */
    public static class CollectionTypeBuilder
        extends ComplexObjectType.TypeBuilder<CollectionTypeBuilder, ComplexObjectCollectionType> {

        private ComplexObjectType fElementType;
        private int fDimensions = 1;

        /**
         * Specifies element type
         * <p>
         * For addition dimensions use {@link #withDimensions(int)}
         *
         * @param elementType non-null element type
         * @return this builder
         */
        public CollectionTypeBuilder withElementType(ComplexObjectType elementType) {
            // Setting the same instance again is allowed. A different instance, even an equal one,
            // throws IllegalStateException.
            if (fElementType != null && fElementType != elementType) {
                throw new IllegalStateException(
                        "Element type already set to: " + fElementType +
                        ", can't change to " + elementType);
            }
            fElementType = elementType;
            return this;
        }

        /**
         * Specifies element type by its name
         * <p>
         * For addition dimensions use {@link #withDimensions(int)}
         *
         * @param elementTypeName non-null qualified name of an element type in a default namespace
         * @return this builder
         */
        public CollectionTypeBuilder withElementType(String elementTypeName) {
            return withElementType((String)null, elementTypeName);
        }

        /**
         * Specifies element type from a namespace
         * <p>
         * For addition dimensions use {@link #withDimensions(int)}
         *
         * @param elementNamespaceName namespace name or null to use default namespace
         * @param elementTypeName non-null name of an element type
         * @return this builder
         */
        public CollectionTypeBuilder withElementType(String elementNamespaceName, String elementTypeName) {
            String[] nameParts = ComplexObjectType.getNameParts(elementNamespaceName, elementTypeName);
            return withElementType(ComplexObjectNamespace.get(nameParts[0]), nameParts[1]);
        }

        /**
         * Specifies namespace and element type name
         * <p>
         * For addition dimensions use {@link #withDimensions(int)}
         *
         * @param namespace namespace or null to use default namespace
         * @param elementTypeName non-null name of an element type
         * @return this builder
         */
        public CollectionTypeBuilder withElementType(ComplexObjectNamespace namespace, String elementTypeName) {
            // A null namespace means DEFAULT_NAMESPACE. The name is resolved now, so the type must
            // exist before build().
            ComplexObjectType elementType
                = (namespace == null ? ComplexObjectNamespace.DEFAULT_NAMESPACE : namespace)
                    .getRequiredType(elementTypeName);
            return withElementType(elementType);
        }

        /**
         * Specifies collection dimensions
         *
         * @param dimensions number of collection dimensions, at least 1
         * @return this builder
         */
        public CollectionTypeBuilder withDimensions(int dimensions) {
            if (dimensions < 1) {
                throw new IllegalArgumentException(
                    "Complex collection type dimension must be at least 1: " + dimensions);
            }
            fDimensions = dimensions;
            return this;
        }

        @Override
        protected ComplexObjectCollectionType buildType() {
            // Each extra dimension wraps the element in an anonymous LIST-derived type. For X with
            // 3 dimensions: X, then anon(X), then anon(anon(X)). The named outer type takes that,
            // so getDimensions() returns 3.
            ComplexObjectType elementType = fElementType;
            // wrap the element type in anonymous collection types for each extra dimension
            for (int d = fDimensions; d > 1; d--) {
                elementType = new ComplexObjectCollectionType(
                    fNamespace,
                    fNamespace.nextAnonymousCollectionTypeName(elementType),
                    defaultSuperType(),
                    elementType);
            }
            // Only the outer type receives the TYPE-target facets. The anonymous inner types get
            // none.
            return new ComplexObjectCollectionType(
                fNamespace, fTypeName, fSupertype, elementType,
                removeFacets(FacetTargetKind.TYPE));
        }

        @Override
        public ComplexObjectCollectionType build() {
            // Both checks must come first, because buildType reads fNamespace and fSupertype.
            checkFacetBuilder();
            resolveNamespaceAndSupertype();
            // An unset element type defaults to ANY, so buildType never sees null.
            if (fElementType == null) {
                fElementType = ComplexObjectNamespace.ANY;
            }
            return buildType();
        }

        @Override
        protected void checkSupertype(ComplexObjectType supertype) {
            // Rejects null and non-collection supertypes.
            if (!(supertype instanceof ComplexObjectCollectionType)) {
                throw new IllegalArgumentException("Invalid complex collection type super type: " + supertype);
            }
        }

        @Override
        protected ComplexObjectCollectionType defaultSuperType() {
            return ComplexObjectNamespace.LIST;
        }

        @Override
        protected ComplexObjectCollectionType castType(ComplexObjectType type) {
            if (!(type instanceof ComplexObjectCollectionType)) {
                throw new ComplexObjectException("Super type of "
                        + ComplexObjectCollectionType.class.getSimpleName()
                        + " collection type must be a collection type: " + type);
            }
            return (ComplexObjectCollectionType)type;
        }
    }

    /**
     * Collection value builder
     */
    public interface CollectionBuilder extends IComplexTyped {

        IComplexValueList newInstance();

        IComplexValueList newInstance(String name);

        public @Override ComplexObjectCollectionType getType();

        ComplexObjectType getElementType();
    }

    /**
     * Default implementation of the collection builder
     */
    protected static class DefaultCollectionBuilder implements CollectionBuilder {

        private final ComplexObjectCollectionType fCollectionType;
        private final Constructor<? extends IComplexValueList> fConstructor;
        private final Constructor<? extends IComplexValueList> fNameConstructor;

        /**
         * The class needs public constructors taking (ComplexObjectCollectionType) and (String,
         * ComplexObjectCollectionType). A missing one fails with RuntimeException when the type is
         * created, which for LIST is class initialization.
         */
        private DefaultCollectionBuilder(Class<? extends IComplexValueList> clazz,
                                         ComplexObjectCollectionType collectionType) {
            this.fCollectionType = collectionType;
            try {
                fConstructor = clazz.getConstructor(ComplexObjectCollectionType.class);
                fNameConstructor = clazz.getConstructor(String.class, ComplexObjectCollectionType.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        protected DefaultCollectionBuilder(ComplexObjectCollectionType collectionType) {
            if (collectionType == null) {
                throw new IllegalArgumentException();
            }
            this.fCollectionType = collectionType;

            // The cast assumes the supertype is a collection type whose builder is a
            // DefaultCollectionBuilder. Instances are still created with this collection type.
            DefaultCollectionBuilder builder = (DefaultCollectionBuilder) ((ComplexObjectCollectionType) collectionType.getSupertype()).getBuilder();
            this.fConstructor = builder.fConstructor;
            this.fNameConstructor = builder.fNameConstructor;
        }

        @Override
        public IComplexValueList newInstance() {
            try {
                // Reflection errors, including exceptions thrown inside the list constructor, are
                // rethrown unchecked.
                return fConstructor.newInstance(fCollectionType);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public IComplexValueList newInstance(String name) {
            try {
                return fNameConstructor.newInstance(name, fCollectionType);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public ComplexObjectCollectionType getType() {
            return fCollectionType;
        }

        @Override
        public ComplexObjectType getElementType() {
            return fCollectionType.getElementType();
        }
    }
}
