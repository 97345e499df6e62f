package com.draritra.cobject;

import com.glide.path.IPath;
import com.glide.path.PathSegment;
import com.glide.util.StringUtil;
import com.draritra.cobject.facet.Facet;
import com.draritra.cobject.facet.FacetTargetKind;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.facet.IFieldFacetClass;
import com.draritra.cobject.facet.ITypeFacetClass;
import com.draritra.cobject.facet.ITypeValueValidator;
import com.draritra.cobject.facet.SimpleMapFacet;
import com.draritra.cobject.impl.FacetedParent;
import com.draritra.cobject.impl.IComplexTyped;
import com.draritra.cobject.impl.ITypeBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The type of a complex object.
 */
public class ComplexObjectType extends FacetedParent implements IComplexTyped, IFieldFacetClass
{
    public static final String ANONYMOUS_NAME_PREFIX = "$";
    public static final String ANONYMOUS_COLLECTION_TYPE_NAME_PREFIX = "$_";
    public static final String NAMESPACE_TYPE_SEPARATOR = ":";
    /**
     * Indexes into the array returned by getNameParts.
     */
    public static final int NAMESPACE = 0;
    public static final int NAME = 1;
    /**
     * Matches "$" alone or "$" followed only by digits, for example "$" or "$12"; the next pattern
     * matches prefixes such as "$3_".
     */
    public static final Pattern EMPTY_TYPE_NAME = Pattern.compile("^\\$[0-9]*$");
    public static final Pattern ANONYMOUS_TYPE_NAME_PREFIX = Pattern.compile("^\\$[0-9]*_");
    // Derived from Java identifier with the addition of the '-' character, allowing URI Unicode escape like '\u00cd'
    //
    private static final Pattern LEGAL_TYPE_NAME = Pattern.compile("" +
            "(?:(" +
                "(?:(?:\\p{javaJavaIdentifierStart}|(?:\\\\[uU][0-9a-fA-F]{4}))(?:[\\p{javaJavaIdentifierPart}-]|(?:\\\\[uU][0-9a-fA-F]{4}))*?)" +
            ")" +
                Pattern.quote(NAMESPACE_TYPE_SEPARATOR) +
            ")?(" +
                "(?:(?:\\p{javaJavaIdentifierStart}|(?:\\\\[uU][0-9a-fA-F]{4}))(?:[\\p{javaJavaIdentifierPart}-]|(?:\\\\[uU][0-9a-fA-F]{4}))*?)" +
            ")");

    /**
     * Fixed hash for the root type, which has no supertype to derive a hash from.
     */
    static final int ANY_HASH_VALUE = 1767675450;

    private final ComplexObjectNamespace fNamespace;
    private final String fTypeName;
    private final ComplexObjectType fSupertype;
    private final String fQualifiedName;
    /**
     * Set once by each constructor; hashCode is final and returns it unchanged.
     */
    protected transient int fHashCode;

    /**
     * For example ("ns","Foo") gives "ns:Foo", and a null namespace gives just "Foo".
     */
    public static String qualifiedNameFor(String namespaceName, String typeName) {
        return namespaceName==null?typeName:namespaceName+NAMESPACE_TYPE_SEPARATOR+typeName;
    }

    /**
     * Returns an array of namespace and type name based on the input Qualified Name.
     *
     * @param typeName qualified name
     * @return {namespace,typeName}
     */
    public static String[] getNameParts(String typeName) {
        return getNameParts(null, typeName);
    }

    /**
     * Returns an array of namespace and type name based on the input namespace and type name.
     *
     * @param namespaceName namespace name
     * @param typeName type name that may or may not have a namespace embedded in it
     * @return {namespace,typeName}
     */
    public static String[] getNameParts(String namespaceName, String typeName) {
        String[] parts = new String[]{namespaceName, typeName};
        // A null type name yields {namespaceName, null}; the constructors then generate an
        // anonymous name for the null NAME part.
        if (typeName==null) {
            // nothing to parse
            return parts;
        }
        // Group 1 is the optional namespace before ":" and group 2 is the type name; for example,
        // "ns:Foo" gives {"ns","Foo"}. getNameParts("a","b:Foo") throws, while
        // getNameParts(null,"b:Foo") gives {"b","Foo"}.
        Matcher m = LEGAL_TYPE_NAME.matcher(typeName);
        if (!m.matches()) {
            throw new ComplexObjectException("Invalid type name: "+typeName);
        }
        if (!StringUtil.nil(m.group(1))) {
            parts[NAMESPACE] = m.group(1);
            if (!StringUtil.nil(namespaceName)) {
                // a namespace embedded in the type name must match the given namespace name
                //
                if (!namespaceName.equals(parts[NAMESPACE])) {
                    throw new ComplexObjectException("Wrong namespace: "+namespaceName+" for "+typeName);
                }
            }
        }
        parts[NAME] = StringUtil.nil(m.group(2))?null:m.group(2);
        return parts;
    }

    /**
     * Returns true if <code>lValue</code> is an assignment compatible with <code>rValue</code>.
     */
    public static boolean compatibleTypes(ComplexObjectType lValue, ComplexObjectType rValue) {
        // A null lValue accepts anything. A null rValue is only accepted by a null lValue, because
        // the rValue!=null guard keeps it out of isAssignableFrom.
        return lValue==null || lValue==rValue || (rValue!=null && lValue.isAssignableFrom(rValue));
    }

    /**
     * Returns true if <code>lValue</code> is an assignment compatible with <code>rValue</code>.
     */
    public static boolean compatibleTypes(Object lValue, Object rValue) {
        return compatibleTypes(typeFor(lValue), typeFor(rValue));
    }

    /**
     * Returns the run-time type of the given object.
     */
    public static ComplexObjectType typeFor(Object obj) {
        // Values that carry no complex type map to ANY, so they are only compatible with an lValue
        // that accepts ANY.
        return obj instanceof ComplexObjectType ? (ComplexObjectType)obj :
               obj instanceof IComplexTyped ? ((IComplexTyped)obj).getType() :
               ComplexObjectNamespace.ANY;
    }

    /**
     * Throws a {@link ComplexObjectTypeCastException} if <code>lValue</code> is not an assignment compatible with <code>rValue</code>.
     */
    public static void validateCompatibleTypes(ComplexObjectType lValue, ComplexObjectType rValue) throws ComplexObjectTypeCastException {
        if (!compatibleTypes(lValue, rValue)) {
            throw new ComplexObjectTypeCastException("Incompatible types; cannot assign "+rValue+" to "+lValue);
        }
    }
    /**
     * Throws a {@link ComplexObjectTypeCastException} if <code>lValue</code> is not an assignment compatible with <code>rValue</code>.
     */
    public static void validateCompatibleTypes(Object lValue, Object rValue) throws ComplexObjectTypeCastException {
        validateCompatibleTypes(typeFor(lValue), typeFor(rValue));
    }

    /**
     * Type constructor for the root ComplexObject type and internal types.
     */
    ComplexObjectType(String typeName) {
        // Root constructor: there is no supertype, the hash is fixed, and registering the same
        // name twice in the default namespace throws IllegalStateException.
        super(typeName);
        fNamespace = ComplexObjectNamespace.DEFAULT_NAMESPACE;
        fTypeName = typeName;
        fSupertype = null;
        fQualifiedName = qualifiedNameFor(fNamespace.getName(),typeName);
        fHashCode = ANY_HASH_VALUE;
        if (!fNamespace.addTypeForDefaultNamespace(this)) {
            throw new IllegalStateException("Internal complex object type "+typeName+" already exists!");
        }
    }
    /**
     * Type constructor for internal types.
     */
    ComplexObjectType(String typeName, ComplexObjectType supertype) {
        super(typeName);
        fNamespace = ComplexObjectNamespace.DEFAULT_NAMESPACE;
        fTypeName = typeName;
        fSupertype = supertype;
        fQualifiedName = qualifiedNameFor(fNamespace.getName(),typeName);
        // The supertype must be non-null here, because computeHashCode dereferences it.
        fHashCode = computeHashCode();
        if (!fNamespace.addTypeForDefaultNamespace(this)) {
            throw new IllegalStateException("Internal complex object type "+typeName+" already exists!");
        }
    }
    /**
     * Type constructor.
     */
    ComplexObjectType(ComplexObjectNamespace namespace, String typeName, ComplexObjectType supertype) {
        this(namespace, typeName, supertype, null);
    }
    protected ComplexObjectType(String namespaceName, String typeName, ComplexObjectType supertype) {
        this(namespaceName, typeName, supertype, null);
    }

    /**
     * Type constructor.
     */
    ComplexObjectType(ComplexObjectNamespace namespace, String typeName, ComplexObjectType supertype, Iterable<IFacet> facets) {
        super(typeName,supertype);
        if (supertype==null) {
            throw new IllegalArgumentException("null supertype");
        }
        if (namespace==null) {
            throw new IllegalArgumentException("null namespace");
        }
        // A namespace embedded in typeName is only checked against the given namespace's name; the
        // type always belongs to the given namespace.
        String[] nameParts = getNameParts(namespace.getName(),typeName);
        fNamespace = namespace;
        fSupertype = supertype;
        // A missing name gets the namespace's next anonymous type name.
        fTypeName = nameParts[NAME]==null?fNamespace.nextAnonymousTypeName():nameParts[NAME];
        fQualifiedName = qualifiedNameFor(fNamespace.getName(),fTypeName);
        // Facet class-name hashes are XORed, so the facet order does not change the hash.
        fHashCode = internalSetFacets(facets) ^ computeHashCode();
        // facets are set before adding the type to its namespace
        // since they contribute to the type's hash code
        //
        if (!fNamespace.addType(this)) {
            throw new IllegalStateException("Complex object type "+this+" already exists");
        }
    }

    ComplexObjectType(String namespaceName, String typeName, ComplexObjectType supertype, Iterable<IFacet> facets) {
        super(typeName,supertype);
        if (supertype==null) {
            throw new IllegalArgumentException("null supertype");
        }
        // Unlike the other constructor, a null namespace is allowed: the embedded namespace is
        // used if present, otherwise a new anonymous namespace is created.
        String[] nameParts = getNameParts(namespaceName,typeName);
        fSupertype = supertype;
        fNamespace = nameParts[NAMESPACE]==null? ComplexObjectNamespace.newAnonymousNamespace() : ComplexObjectNamespace.get(nameParts[NAMESPACE]);
        fTypeName = nameParts[NAME]==null?fNamespace.nextAnonymousTypeName():nameParts[NAME];
        fQualifiedName = qualifiedNameFor(fNamespace.getName(),fTypeName);
        fHashCode = internalSetFacets(facets) ^ computeHashCode();
        if (!fNamespace.addType(this)) {
            throw new IllegalStateException("Complex object type "+this+" already exists");
        }
    }
    @Override
    public ComplexObjectType getType() {
        return this;
    }
    /**
     * The name of this type within its {@link #getNamespace() namespace}.
     */
    public String getTypeName() {
        return fTypeName;
    }
    /**
     * The namespace containing this type.
     */
    public ComplexObjectNamespace getNamespace() {
        return fNamespace;
    }
    /**
     * The fully qualified name of this type.
     */
    public String getQualifiedName() {
        return fQualifiedName;
    }
    /**
     * Return true if this type is anonymous.
     */
    public boolean isAnonymous() {
        // This tests the name given at construction (fName), so a type created with a null name
        // counts as anonymous even though fTypeName holds a generated name.
        return fName==null||fName.startsWith(ANONYMOUS_NAME_PREFIX);
    }
    /**
     * Returns true if this type is a {@link ComplexObjectParentType}.
     *
     * @see ComplexObjectType#isCollectionType()
     */
    public boolean isParentType()
    {
        // Subclasses may override
        //
        return false;
    }
    /**
     * Returns true if this type is a {@link ComplexObjectStreamType}.
     */
    public boolean isStreamType() {
        return false;
    }
    /**
     * Returns true if this type is a {@link ComplexObjectCollectionType}.
     *
     * @see ComplexObjectType#isParentType()
     */
    public boolean isCollectionType() {
        // Subclasses may override
        //
        return false;
    }
    /**
     * The supertype of this type.
     */
    public ComplexObjectType getSupertype() {
        return fSupertype;
    }
    /**
     * Returns true if the <code>value</code> is allowed for this value. If
     * the type has no facet of class {@link ITypeValueValidator} this type
     * allows any value.
     */
    boolean isAllowedValue(Object value) {
        IFacet facet = getFacet(ITypeValueValidator.class);
        // The validator receives null for its first two arguments, because there is no owning
        // object or field at the type level.
        return facet == null || ((ITypeValueValidator)facet.getFacetValue()).isAllowedValue(null,null, value);
    }
    boolean isAllowedComplexValue(IComplexTyped typedValue)
    {
        // The type check comes first; the validator then only applies to IComplexValue instances,
        // and other typed values pass on type alone.
        if (!isAssignableFrom(ComplexValue.typeOf(typedValue)))
        {
            return false;
        }
        IFacet facet = getFacet(ITypeValueValidator.class);
        return facet==null || !(typedValue instanceof IComplexValue) || ((ITypeValueValidator)facet.getFacetValue()).isAllowedValue(null, null, ComplexValue.valueOf((IComplexValue) typedValue));
    }
    /**
     * Returns true if the <code>typed</code> can be assigned to a variable
     * of this type.
     */
    public boolean isAssignableFrom(IComplexTyped typed) {
        // A value whose type is null is never assignable. A null value is treated as ANY, so only
        // a type equal to ANY accepts it.
        if (this==typed) {
            return true;
        }
        if (typed!=null && typed.getType()==null) {
            return false;
        }
        // This walks the supertype chain of the value's type using equals, so a structurally equal
        // type anywhere in the chain counts as a match.
        for (ComplexObjectType t = typed==null?ComplexObjectNamespace.ANY:typed.getType();t!=null;t = t.fSupertype) {
            if (equals(t)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns true if <code>complexValue</code> is not null, holds a non-null value
     * and can be assigned to a variable of this type.
     */
    public boolean isInstanceof(IComplexValue complexValue) {
        // A value holding null is not an instance of any type, even though isAssignableFrom would
        // accept it.
        return complexValue!=null && complexValue.getValue()!=null && isAssignableFrom(complexValue);
    }
    /**
     * Throws a {@link ComplexObjectTypeCastException} if the <code>value</code> is not allowed for this type.
     */
    boolean validateAllowedValue(Object value) {
        return validateAllowedValue(null, value);
    }
    /**
     * Throws a {@link ComplexObjectTypeCastException} if the <code>value</code> is not allowed for this type.
     */
    boolean validateAllowedValue(String message, Object value) {
        if (!isAllowedValue(value)) {
            throw new ComplexObjectTypeCastException(message, this, value);
        }
        return true;
    }
    boolean validateAllowedComplexValue(IComplexTyped typedValue) {
        return validateAllowedComplexValue(null, typedValue);
    }
    boolean validateAllowedComplexValue(String message, IComplexTyped typedValue) {
        if (!isAllowedComplexValue(typedValue)) {
            throw new ComplexObjectTypeCastException(message, this, typedValue);
        }
        return true;
    }
    /**
     * Throw a {@link ComplexObjectTypeCastException} if <code>typedValue</code> is not assignment compatible with this type.
     */
    boolean validateAssignableFrom(IComplexTyped typedValue) {
        return validateAssignableFrom(null, typedValue);
    }
    /**
     * Throw a {@link ComplexObjectTypeCastException} if <code>typedValue</code> is not assignment compatible with this type.
     */
    boolean validateAssignableFrom(String message, IComplexTyped typedValue) {
        if (!isAssignableFrom(typedValue)) {
            throw new ComplexObjectTypeCastException(message, this, typedValue);
        }
        return true;
    }

    public Optional<SimpleMapFacet> getDefaultFacet() {
        return Optional.ofNullable((SimpleMapFacet)getFacet(SimpleMapFacet.class));

    }
    public Optional<String> getDefaultFacetAttribute(String facetName) {
        return getDefaultFacet().map(simpleMapFacet -> simpleMapFacet.getAttribute(facetName));
    }
    public  Optional<IFacet> getFacetByClass(Class clazz) {
        IFacet facet = getFacet(clazz);
        return Optional.ofNullable(facet);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<ComplexObjectType> getFacetedChildren() {
        return (Collection<ComplexObjectType>)super.getFacetedChildren();
    }
    public IFacet asFacet() {
        return Facet.newFacetFor(getClass(), this);
    }
    /**
     * @throws UnsupportedOperationException since facets may not be set after a type is created.
     */
    @Override
    public final void setFacet(IFacet facet) {
        // Facets feed fHashCode, which is computed before the type is added to its namespace and
        // is used by equals, so they must not change afterwards.
        throw new UnsupportedOperationException("Facets may only be attached to complex object types when the type is created.");
    }
    /**
     * @throws UnsupportedOperationException since facets may not be removed from a complex object type once it is created.
     */
    @Override
    public final boolean removeFacet(IFacet value) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object type.");
    }
    /**
     * @throws UnsupportedOperationException since facets may not be removed from a complex object type once it is created.
     */
    @Override
    public Collection<IFacet> removeFacetsForClasses(boolean returnRemovedFacets, Class<?>...facetClasses) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object type.");
    }
    /**
     * @throws UnsupportedOperationException since facets may not be removed from a complex object type once it is created.
     */
    @Override
    public Collection<IFacet> retainOnlyFacetsForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object type.");
    }
    /**
     * @throws UnsupportedOperationException since facets may not be removed from a complex object type once it is created.
     */
    @Override
    public Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenForClasses(boolean returnRemovedFacets, Class<?>... facetClasses) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object type.");
    }
    /**
     * @throws UnsupportedOperationException since facets may not be removed from a complex object type once it is created.
     */
    @Override
    public Map<IPath, Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(boolean returnRemovedFacets,
                                                                                      Class<?>... facetClasses) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object type.");
    }
    /**
     * @throws UnsupportedOperationException since facets may not be removed from a complex object type once it is created.
     */
    @Override
    public Map<IPath,Collection<IFacet>> retainOnlyFacetsIncludingChildrenForClasses(PathSegment childSegment, boolean returnRemovedFacets,
                                                                                     Class<?>... facetClasses) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object type.");
    }
    /**
     * @throws UnsupportedOperationException since facets may not be removed from a complex object type once it is created.
     */
    @Override
    public Map<IPath,Collection<IFacet>> removeFacetsIncludingChildrenForClasses(PathSegment childSegment,
                                                                                 boolean returnRemovedFacets,
                                                                                 Class<?>[] facetClasses) {
        throw new UnsupportedOperationException("Facets may not be removed from a complex object type.");
    }
    @Override
    public String key() {
        // Types with a null name or the name "_" are keyed by identity hash, so they never share a
        // key.
        return fName!=null && !"_".equals(fName)?getQualifiedName():Integer.toHexString(System.identityHashCode(this));
    }
    @Override
    public String toString() {
        return getQualifiedName();
    }
    /**
     * Two types are equal if
     * <ul>
     *   <li>They are instances of the same class and have the same hash code</li>
     *   <li>They are both {@link ComplexObjectType#isAnonymous anonymous} types or they have both the same {@link ComplexObjectNamespace namespace} and the same {@link ComplexObjectType#fTypeName name}</li>
     *   <li>They have the same facets</li>
     *   <li>They have the same supertype</li>
     * </ul>
     */
    @Override
    public boolean equals(Object o)
    {
        if (o==this)
        {
            return true;
        }
        // The class and hash comparison filters out most unequal types cheaply. Root types have a
        // null supertype, so they are only ever equal to themselves.
        if (o!=null && o.getClass()==getClass() && o.hashCode()==hashCode() && fSupertype!=null)
        {
            ComplexObjectType type = (ComplexObjectType)o;
            // Any two anonymous namespaces compare as equal, and the same holds for anonymous type
            // names.
            return (type.fNamespace==fNamespace || (fNamespace.isAnonymous()?type.fNamespace.isAnonymous():Objects.equals(fNamespace.getName(), type.fNamespace.getName())))
                && (isAnonymous()?type.isAnonymous():fTypeName.equals(type.fTypeName))
                && this.fSupertype.equals(type.fSupertype)
                && Facet.facetsEqual(this.getFacetsForClasses(false,IFaceted.ALL_FACETS),type.getFacetsForClasses(false,IFaceted.ALL_FACETS));
        }
        return false;
    }
    @Override
    public final int hashCode() {
        return fHashCode;
    }
    private int computeHashCode() {
        // For example, a supertype hash of 1 gives 0x80000000.
        return Integer.rotateRight(fSupertype.hashCode(),1);
    }

    /**
     * Restricts facet classes to extend {@link com.draritra.cobject.facet.ITypeFacetClass} when attached to a {@link ComplexObjectType}.
     */
    private void internalSetFacet(IFacet facet) {
        // A facet whose class does not implement ITypeFacetClass aborts construction with
        // IllegalArgumentException before the type is registered.
        if (ITypeFacetClass.class.isAssignableFrom(facet.getFacetClass())) {
            super.setFacet(facet);
            return;
        }
        throw new IllegalArgumentException("Facet classes attached to types must extend or implement ITypeFacetClass");
    }
    private int internalSetFacets(Iterable<IFacet> facets) {
        int facetsHashCode = 0;
        if (facets != null)
        {
            for (IFacet facet : facets) {
                internalSetFacet(facet);
                facetsHashCode ^= facet.getFacetClass().getName().hashCode();
            }
        }
        return facetsHashCode;
    }

    public static TypeBuilder<?,?> create()
    {
        return new TypeBuilder<>();
    }

    public static class TypeBuilder<B extends TypeBuilder<B, T>, T extends ComplexObjectType>
            extends AbstractFacetBuilder<B>
            implements ITypeBuilder<B>
    {
        protected ComplexObjectNamespace fNamespace;
        protected String fTypeName;
        protected T fSupertype;
        protected String fSupertypeName;

        @Override
        public B withTypeName(String typeName)
        {
            checkFacetBuilder();
            fTypeName = typeName;
            return (B) this;
        }

        @Override
        public B withNamespace(ComplexObjectNamespace namespace)
        {
            checkFacetBuilder();
            fNamespace = namespace;
            return (B) this;
        }

        @Override
        public B withNamespace(String namespace)
        {
            checkFacetBuilder();
            fNamespace = ComplexObjectNamespace.get(namespace);
            return (B) this;
        }

        @Override
        public B withAnonymousNamespace()
        {
            checkFacetBuilder();
            fNamespace = ComplexObjectNamespace.newAnonymousNamespace();
            return (B) this;
        }

        public B withSupertype(T supertype)
        {
            checkFacetBuilder();
            fSupertype = supertype;
            return (B) this;
        }


        @Override
        public B withSupertype(String supertype)
        {
            checkFacetBuilder();
            fSupertypeName = supertype;
            return (B) this;
        }

        @Override
        public B withSupertype(ComplexObjectNamespace namespace, String typeName)
        {
            checkFacetBuilder();
            // castType rejects collection and schema types before the null check, so those fail
            // with ComplexObjectException rather than as not found.
            T type = castType(namespace.getType(typeName));
            if (type==null) {
                throw new ComplexObjectTypeNotFoundException("Super type not found",typeName);
            }
            checkSupertype(type);
            fSupertype = type;
            return (B) this;
        }

        @Override
        public B addTypeAttribute(IFacet facet)
        {
            return super.addTypeAttribute(facet);
        }

        @Override
        public B addTypeAttribute(Class<? extends ITypeFacetClass> facetClass)
        {
            return super.addTypeAttribute(facetClass);
        }

        @Override
        public B addTypeAttribute(Class<? extends ITypeFacetClass> facetClass, Object facetValue)
        {
            return super.addTypeAttribute(facetClass, facetValue);
        }

        @Override
        public B addTypeAttribute(CharSequence facetClassName)
        {
            return super.addTypeAttribute(facetClassName);
        }

        @Override
        public B addTypeFacetArray(Class<? extends ITypeFacetClass> facetClass)
        {
            return super.addTypeFacetArray(facetClass);
        }

        @Override
        public B addTypeFacetArray(CharSequence facetClassName)
        {
            return super.addTypeFacetArray(facetClassName);
        }

        public T build()
        {
            checkFacetBuilder();
            resolveNamespaceAndSupertype();
            return buildType();
        }

        protected void resolveNamespaceAndSupertype()
        {
            // An explicitly set supertype skips name resolution but is still checked below.
            if (fSupertype==null)
            {
                if (fNamespace!=null)
                {
                    if (fSupertypeName!=null)
                    {
                        // try default namespace first and then our namespace
                        //
                        fSupertype = castType(ComplexObjectNamespace.getTypeForNameFromDefaultNamespace(fSupertypeName));
                        if (fSupertype==null)
                        {
                            String[] supername = ComplexObjectType.getNameParts(fSupertypeName);
                            if (supername[NAMESPACE]==null)
                            {
                                fSupertype = castType(fNamespace.getType(supername[NAME]));
                            }
                        }
                    }
                }
                else if (fSupertypeName==null)
                {
                    // With no namespace and no supertype name, the type falls back to
                    // defaultSuperType.
                    fSupertype = defaultSuperType();
                }
                else
                {
                    fSupertype = castType(ComplexObjectNamespace.getTypeForNameFromDefaultNamespace(fSupertypeName));
                }
                if (fSupertype==null)
                {
                    throw new IllegalStateException("missing supertype: "+fSupertypeName);
                }
            }
            checkSupertype(fSupertype);
            // The namespace is resolved after the supertype, so an anonymous namespace is never
            // used to look up a supertype name.
            if (fNamespace==null)
            {
                // default to a new anonymous namespace
                //
                fNamespace = ComplexObjectNamespace.newAnonymousNamespace();
            }
        }
        protected void checkSupertype(ComplexObjectType supertype)
        {
            // The supertype must be exactly ComplexObjectType; subclasses such as stream,
            // collection or schema types are rejected.
            if (supertype.getClass()!=ComplexObjectType.class)
            {
                throw new IllegalStateException("Super type must be a simple type: "+supertype);
            }
        }

        protected T defaultSuperType()
        {
            return (T)ComplexObjectNamespace.ANY;
        }
        protected T castType(ComplexObjectType type)
        {
            // A null type passes through unchanged, so callers must handle the not-found case
            // themselves.
            if (type instanceof ComplexObjectCollectionType)
            {
                throw new ComplexObjectException("Super type of ComplexObjectType value type cannot be a collection type: "+type);
            }
            if (type instanceof ComplexObjectSchemaType)
            {
                throw new ComplexObjectException("Super type of ComplexObjectType value type cannot be a schema type: "+type);
            }
            // default: cast to T
            return (T)type;
        }

        protected T buildType()
        {
            // Only facets targeted at TYPE are handed to the constructor, which fixes them for the
            // life of the type.
            return (T)new ComplexObjectType(fNamespace, fTypeName, fSupertype, removeFacets(FacetTargetKind.TYPE));
        }
    }
}
