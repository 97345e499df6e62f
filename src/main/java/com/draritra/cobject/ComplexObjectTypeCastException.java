/*
 * An exception for a value whose type does not fit the type that was required; it keeps the two
 * type names as plain strings next to its message. The generic constructors leave both names null.
 * The constructors that take types or values first turn them into names, then go through the
 * three-string constructor, which builds the message from the text and both names.
 */
package com.draritra.cobject;

import com.draritra.cobject.impl.IComplexTyped;

public class ComplexObjectTypeCastException extends ComplexObjectException {
	private final String fRequiredTypeName;
	private final String fValueTypeName;
	
	/**
	 * Returns null when either the typed item or its type is null; String.format then prints that
	 * part of the message as "null".
	 */
	static String typeName(final IComplexTyped typed) {
		return (typed == null || typed.getType() == null) ? null : typed.getType().getQualifiedName();
	}

	public ComplexObjectTypeCastException() {
		fRequiredTypeName = null;
		fValueTypeName = null;
	}

	public ComplexObjectTypeCastException(String message) {
		super(message);
		fRequiredTypeName = null;
		fValueTypeName = null;
	}

	public ComplexObjectTypeCastException(String message, Throwable cause) {
		super(message, cause);
		fRequiredTypeName = null;
		fValueTypeName = null;
	}

	public ComplexObjectTypeCastException(Throwable cause) {
		super(cause);
		fRequiredTypeName = null;
		fValueTypeName = null;
	}

	public ComplexObjectTypeCastException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
		fRequiredTypeName = null;
		fValueTypeName = null;
	}

	public ComplexObjectTypeCastException(String message, String requiredTypeName, String valueTypeName) {
		// A null message is replaced by the fixed label. For example, message "bad field",
		// required "ns.Foo" and value "ns.Bar" give "bad field: required type: ns.Foo,
		// incompatible value type: ns.Bar".
		super(String.format("%s: required type: %s, incompatible value type: %s",
				(message != null) ? message : "ComplexObjectClassCastException", requiredTypeName, valueTypeName));
		fRequiredTypeName = requiredTypeName;
		fValueTypeName = valueTypeName;
	}

	public ComplexObjectTypeCastException(final String message, final IComplexTyped requiredType, final IComplexTyped valueType) {
		this(message, typeName(requiredType), typeName(valueType));
	}

	/**
	 * For a plain Java value the name comes from its runtime class, for example
	 * "java.lang.Integer"; a null value is stored as the text "<null>", not as a null name.
	 */
	public ComplexObjectTypeCastException(final String message, final IComplexTyped requiredType, final Object value) {
		this(message, typeName(requiredType),
						(value == null)
						? "<null>"
						: value.getClass().getName());
	}

	public String getRequiredTypeName() {
		return fRequiredTypeName;
	}

	public String getValueTypeName() {
		return fValueTypeName;
	}

}
