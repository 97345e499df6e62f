package com.draritra.cobject;

import com.glide.path.PathSegment;
import com.glide.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A ComplexObjectNamespace defines a named domain for complex types.
 */
public final class ComplexObjectNamespace {
    /**
     * Constant representing the anonymous namespace prefix, within which anonymously-named types reside.
     */
    public static final String ANONYMOUS_NAMESPACE_PREFIX = "$";

    /**
     * Constant representing the default namespace within which global complex object types reside.
     */
    public static final ComplexObjectNamespace DEFAULT_NAMESPACE;

    /**
     * Basic types of the default namespace. The default namespace is identified by a null name.
     */

    public static final com.draritra.cobject.ComplexObjectType ANY;
    public static final com.draritra.cobject.ComplexObjectType NUMBER;
    public static final com.draritra.cobject.ComplexObjectType INTEGER;
    public static final com.draritra.cobject.ComplexObjectType STRING;
    public static final com.draritra.cobject.ComplexObjectType ENUM;
    public static final com.draritra.cobject.ComplexObjectType BOOLEAN;
    public static final com.draritra.cobject.ComplexObjectType DATE;

    public static final ComplexObjectCollectionType LIST;
    public static final com.draritra.cobject.ComplexObjectSchemaType OBJECT;
    public static final com.draritra.cobject.ComplexObjectStreamType STREAM;

    /**
     * Return a new anonymous namespace (i.e. one whose name starts with {@link #ANONYMOUS_NAMESPACE_PREFIX}).
     * @return A newly created anonymous namespace.
     */
    public static synchronized ComplexObjectNamespace newAnonymousNamespace() {
        // The lock guards the shared static counter that the private constructor increments. Names
        // come out as "$0", "$1" and so on.
        return new ComplexObjectNamespace();
    }

    /**
     * Return the default namespace for a null name, otherwise the namespace with the given name, created on first use.
     * @param namespace The namespace name.
     * @return The default or named namespace.
     * @throws IllegalArgumentException if the namespace name is invalid.
     */
    public static synchronized ComplexObjectNamespace get(String namespace) {
        if(namespace == null) {
            return DEFAULT_NAMESPACE;
        }
        return fNamedNamespaces.computeIfAbsent(namespace, ComplexObjectNamespace::new);
    }

    public static ComplexObjectType getTypeForNameFromDefaultNamespace(String typeName) {
        return DEFAULT_NAMESPACE.fTypes.get(typeName);
    }

    /**
     * Resolve a type by namespace and name, optionally checking that it is of the given type class.
     */
    public static <T extends ComplexObjectType> T getValidType(
            Class<T> typeClass, ComplexObjectNamespace namespace, CharSequence namespaceName, CharSequence typeName) {
        if(typeName == null || typeName.length() == 0) {
            throw new ComplexObjectException("No complex object type name specified");
        }

        String typeString = typeName.toString();

        // Validate namespace
        String namespaceString;
        if(namespace != null) {
            // The namespace passed in must be correct
            if(namespaceName != null && !namespaceName.toString().equals(namespace.getName())) {
                throw new ComplexObjectException(String.format("Namespace mismatch: %s != %s (typeName=%s)", namespace, namespaceName, typeName));
            }

            namespaceString = namespace.getName();
        }
        else {
            // An empty namespace name is treated like null and resolves to the default namespace.
            namespaceString = namespaceName != null && namespaceName.length() != 0 ? namespaceName.toString() : null;
            namespace = ComplexObjectNamespace.get(namespaceString);
            if (namespace == null) {
                throw new ComplexObjectException("No such namespace: " + namespaceString);
            }
        }

        // Validate complex object type
        String[] parts = ComplexObjectType.getNameParts(namespaceString, typeString);
        ComplexObjectType type = namespace.getType(parts[1]);
        if (type == null) {
            throw new ComplexObjectTypeNotFoundException(namespaceString, typeString);
        }

        // If a complex object type class is specified, it must match the actual object class type
        if(typeClass != null && typeClass != type.getClass()) {
            throw new ComplexObjectTypeCastException("Wrong kind of type for " + type.getQualifiedName() +
                    ": required=" + typeClass.getSimpleName() + ", actual=" + type.getClass().getSimpleName());
        }

        // With a null typeClass nothing is checked, so a wrong T shows up later as a
        // ClassCastException at the caller.
        return (T) type;
    }

    /**
     * Return the name of this namespace.
     * @return The name of this namespace
     */
    public String getName() {
        return fName;
    }

    /**
     * @return true iff types cannot be overwritten by different instances in this namespace.
     */
    public boolean hasImmutableTypes() {
        return fHasImmutableTypes;
    }

    /**
     * Mark this namespace so that addType no longer overwrites existing types.
     */
    public void setImmutableTypes() {
        // This is a one-way switch, and nothing in this class clears it.
        fHasImmutableTypes = true;
    }


    /**
     * @return Whether this namespace is anonymous.
     */
    public boolean isAnonymous() {
        return fAnonymous;
    }

    /**
     * Return a new integer-based anonymous type name which is unique within this namespace.
     *
     * @return A new anonymous type name, prefixed by a dollar sign ('$').
     */
    public synchronized String nextAnonymousTypeName() {
        // The counter is post-incremented, so a fresh namespace hands out "$0" first, then "$1".
        // Both overloads share the counter under this instance's lock, so no number is handed out
        // twice.
        return ANONYMOUS_NAMESPACE_PREFIX + (fNextAnonymousType++);
    }

    /**
     * Return a new integer-based anonymous type name which is unique within this namespace.
     * @param partialName The partial name for the type, to include with the unique identifier.
     * @return A new anonymous type name of the form
     *          ANONYMOUS_NAMESPACE_PREFIX + uniqueNum + _ + partialName.
     */
    public synchronized String nextAnonymousTypeName(String partialName) {
        return ANONYMOUS_NAMESPACE_PREFIX + (fNextAnonymousType++) + "_" + partialName;
    }

    /**
     * Constructs a name for an anonymous collection type, based on its element type if one is given.
     *
     * @param elementType The element type of the collection, or null.
     * @return An anonymous collection type name, prefixed by "$_".
     */
    public String nextAnonymousCollectionTypeName(com.draritra.cobject.ComplexObjectType elementType) {
        // For example, a named element "Foo" with the counter at 3 gives "$_$3_Foo" and advances
        // the counter. An anonymous element "$5" gives "$_$5" and does not, so collections of one
        // anonymous element type share a name.
        String typeName;

        if(elementType == null) {
            typeName = nextAnonymousTypeName();
        }
        else {
            if(elementType.isAnonymous()) {
                // An anonymous element type's name is already unique
                typeName = elementType.getName();
            }
            else {
                // A named element type gets a new unique anonymous name that includes its name
                typeName = nextAnonymousTypeName(elementType.getName());
            }
        }

        // An anonymous collection name looks just like an anonymous type name, but with a "_" prefix.
        return ANONYMOUS_NAMESPACE_PREFIX + "_" + typeName;
    }

    /**
     * Add the specified type to this namespace. Anonymous types are not added, and types without
     * an unqualified type name are rejected.
     *
     * @param type The type to add.
     * @return true if addType succeeded. If types are mutable, the return value is true for any named type;
     *               otherwise false means that a different type with the same name already existed in this
     *               ComplexObjectNamespace.
     */
    boolean addType(com.draritra.cobject.ComplexObjectType type) {
        // Anonymous types report success but are never stored, so getType cannot find them.
        if(type.isAnonymous()) {
            return true;
        }

        // Named types in the default namespace are registered only through addTypeForDefaultNamespace.
        if(this == DEFAULT_NAMESPACE) {
            throw new UnsupportedOperationException("Cannot add types to default namespace");
        }

        String typeName = type.getTypeName();
        if(typeName == null) {
            return false;
        }

        if(hasImmutableTypes()) {
            // Create behavior
            com.draritra.cobject.ComplexObjectType t = fTypes.putIfAbsent(typeName, type);
            // This compares by identity, not equals. Re-adding the same instance succeeds, while
            // an equal but distinct instance returns false and the stored type stays.
            return t == null || t == type;
        } else {
            // Update behavior
            com.draritra.cobject.ComplexObjectType t = fTypes.put(typeName, type);
            // Replacing a type always succeeds, and only a replacement by a different instance is
            // logged.
            if (t != null && t != type) {
                Log.info("Complex type redefined: " + type.getQualifiedName());
            }
            return true;
        }
    }

    /**
     * Add a type without considering whether this namespace has immutable types; an existing type is never replaced.
     * @param type The type to add.
     * @return true if the type was added or already present, false if it has no type name or another type holds the name.
     */
    boolean addTypeForDefaultNamespace(com.draritra.cobject.ComplexObjectType type) {
        if(type.isAnonymous()) {
            return true;
        }

        String typeName = type.getTypeName();
        if(typeName == null) {
            return false;
        }

        com.draritra.cobject.ComplexObjectType t = fTypes.putIfAbsent(typeName, type);
        return t == null || t == type;
    }

    public com.draritra.cobject.ComplexObjectType getType(String typeName) {
        // An unqualified name resolves in the default namespace, so the basic types are reachable
        // from any namespace. A name qualified with another namespace gives null.
        String[] parts = ComplexObjectType.getNameParts(fName, typeName);
        if (parts[0] == null) {
            return getTypeForNameFromDefaultNamespace(parts[1]);
        }

        return parts[0].equals(fName) ? fTypes.get(parts[1]) : null;
    }

    public ComplexObjectType getRequiredType(String typeName) throws ComplexObjectTypeNotFoundException {
        com.draritra.cobject.ComplexObjectType type = getType(typeName);
        if (type == null) {
            throw new ComplexObjectTypeNotFoundException(ComplexObjectType.qualifiedNameFor(getName(), typeName));
        }
        return type;
    }

    public com.draritra.cobject.ComplexObjectSchemaType getSchemaType(String typeName) {
        com.draritra.cobject.ComplexObjectType type = getType(typeName);
        return type instanceof com.draritra.cobject.ComplexObjectSchemaType ? (com.draritra.cobject.ComplexObjectSchemaType)type : null;
    }

    public Map<String, com.draritra.cobject.ComplexObjectType> getTypes() {
        // This is a read-only live view, so types added later show up in it.
        return Collections.unmodifiableMap(fTypes);
    }

    /**
     * Constructor for a new anonymous namespace.
     */
    private ComplexObjectNamespace() {
        // Anonymous namespace
        fName = ANONYMOUS_NAMESPACE_PREFIX+(fNextAnonymousNamespace++);
        fAnonymous = true;
    }

    /**
     * Constructor for a named namespace.
     * @param namespace The namespace name. A null name denotes the default namespace.
     */
    private ComplexObjectNamespace(String namespace) {
        // A null name is accepted only for the default namespace, which the static block builds.
        if(namespace != null && !PathSegment.NODE_SEGMENT_NAME_VALIDATOR.matcher(namespace).matches()) {
            throw new IllegalArgumentException("invalid namespace name: " + namespace);
        }

        fName = namespace;
        fAnonymous = false;
    }

    @Override
    public String toString() {
        // The default namespace prints as an empty string.
        return fName == null ? "" : fName;
    }

    private final String fName;
    /**
     * The map is synchronized so that single get, put and putIfAbsent calls are atomic across
     * threads.
     */
    private final Map<String, com.draritra.cobject.ComplexObjectType> fTypes = Collections.synchronizedMap(new HashMap<String, com.draritra.cobject.ComplexObjectType>());
    private int fNextAnonymousType;
    private static int fNextAnonymousNamespace;
    private static final Map<String, ComplexObjectNamespace> fNamedNamespaces = new HashMap<>();

    private final boolean fAnonymous;

    private boolean fHasImmutableTypes;

    static {
        // The default namespace is assigned first because getType and
        // getTypeForNameFromDefaultNamespace dereference it.
        DEFAULT_NAMESPACE = new ComplexObjectNamespace(null);
        DEFAULT_NAMESPACE.setImmutableTypes();

        // The order of the basic types is important:
        ANY = new com.draritra.cobject.ComplexObjectType("Any");
        // Each supertype is assigned before it is passed on: Number and String extend Any, Integer
        // and Date extend Number, and Enum extends String.
        NUMBER = new com.draritra.cobject.ComplexObjectType("Number", ANY);
        INTEGER = new com.draritra.cobject.ComplexObjectType("Integer", NUMBER);
        STRING = new ComplexObjectType("String", ANY);
        ENUM = new com.draritra.cobject.ComplexObjectType("Enum", STRING);
        BOOLEAN = new com.draritra.cobject.ComplexObjectType("Boolean", ANY);
        DATE = new com.draritra.cobject.ComplexObjectType("Date", NUMBER);

        // These come after ANY, which they take as supertype and element type. They are built here,
        // not copied from their classes, so they are set whichever class is initialized first.
        LIST = new com.draritra.cobject.ComplexObjectCollectionType("List");
        OBJECT = new ComplexObjectSchema("Object", ANY).getType();
        STREAM = new com.draritra.cobject.ComplexObjectStreamType("Stream");
    }
}
