package com.draritra.cobject.impl;

import com.draritra.cobject.ComplexObjectNamespace;

/**
 * An interface with methods for setting the basic structural properties
 * of a type builder.
 *
 */
public interface ITypeBuilder<B extends ITypeBuilder<B>> {

    /**
     * Sets the unqualified name of the type.
     *
     * @param unqualifiedTypeName the unqualified name of the type
     *
     * @return the receiver for chaining further modifications
     */
    B withTypeName(String unqualifiedTypeName);

    /**
     * Sets an anonymous namespace for the type.
     *
     * @return the receiver for chaining further modifications
     */
    B withAnonymousNamespace();

    /**
     * Sets the namespace to the {@link ComplexObjectNamespace} associated
     * with the given name.
     *
     * @param namespaceName the name of the type's namespace
     *
     * @return the receiver for chaining further modifications
     */
    B withNamespace(String namespaceName);

    /**
     * Sets the namespace to {@code namespace}.
     *
     * @param namespace the type's namespace
     *
     * @return the receiver for chaining further modifications
     */
    B withNamespace(ComplexObjectNamespace namespace);

    /**
     * Sets the supertype of this type to the type named by {@code supertypeName}.
     *
     * @param supertypeName the qualified name of the type's supertype
     *
     * @return the receiver for chaining further modifications
     */
    B withSupertype(String supertypeName);

    /**
     * Sets the supertype of this type to the type named by {@code supertypeName}
     * in {@code namespace}.
     *
     * @param namespace the namespace of the supertype
     * @param supertypeName the name of the type's supertype
     *
     * @return the receiver for chaining further modifications
     */
    B withSupertype(ComplexObjectNamespace namespace, String supertypeName);
}
