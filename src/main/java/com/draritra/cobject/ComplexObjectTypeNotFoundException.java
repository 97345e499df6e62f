/*
 * An exception for a type that cannot be found; it keeps the missing type's name. Every
 * constructor that takes a type name ends in the (message, cause, typeName) constructor, which
 * builds the message. When a namespace name is also given, the two names are first joined with
 * ComplexObjectType.qualifiedNameFor.
 */
package com.draritra.cobject;

public class ComplexObjectTypeNotFoundException extends ComplexObjectException {
	private static final long serialVersionUID = 1L;
	private final String fTypeName;

	public ComplexObjectTypeNotFoundException() {
		fTypeName = null;
	}

	public ComplexObjectTypeNotFoundException(String message) {
		super(message);
		fTypeName = null;
	}

	public ComplexObjectTypeNotFoundException(String message, Throwable cause) {
		super(message, cause);
		fTypeName = null;
	}

	public ComplexObjectTypeNotFoundException(Throwable cause) {
		super(cause);
		fTypeName = null;
	}

	public ComplexObjectTypeNotFoundException(final Throwable cause, final String typeName) {
		// With a null message, the exception message is just the type name.
		this(null, cause, typeName);
	}

	public ComplexObjectTypeNotFoundException(final Throwable cause, final String namespaceName, final String typeName) {
		this(cause, ComplexObjectType.qualifiedNameFor(namespaceName, typeName));
	}

	public ComplexObjectTypeNotFoundException(final String message, final String typeName) {
		// The cast selects the (String, Throwable, String) constructor; a bare null would be
		// ambiguous with (String, String, String).
		this(message, (Throwable) null, typeName);
	}

	public ComplexObjectTypeNotFoundException(final String message, final Throwable cause, final String typeName) {
		// A null message becomes the type name on its own. Otherwise " missing type=<name>" is
		// appended when a name is given. For example, "lookup failed" with "ns.Foo" gives "lookup
		// failed missing type=ns.Foo", and with a null name gives just "lookup failed".
		super(((message == null) ? typeName : (message + ((typeName == null) ? "" : (" missing type=" + typeName)))),
				cause);
		fTypeName = typeName;
	}

	public ComplexObjectTypeNotFoundException(final String message, final String namespaceName, final String typeName) {
		this(message, (Throwable) null, ComplexObjectType.qualifiedNameFor(namespaceName, typeName));
	}

	public ComplexObjectTypeNotFoundException(
			final String message, final Throwable cause, final String namespaceName, final String typeName) {
		this(message, cause, ComplexObjectType.qualifiedNameFor(namespaceName, typeName));
	}

	public String getTypeName() {
		return fTypeName;
	}

}
