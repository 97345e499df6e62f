/*
 * A simple typed value: pairs a ComplexObjectType with a plain Java value, plus static helpers
 * that wrap and unwrap values. setValue and setRawValue both check the new value with the type's
 * isAllowedValue when a type is set; setValue unwraps an IComplexValue first, while setRawValue
 * stores the argument as it is. Equality and hashing use only the value and the exact class, never
 * the type.
 */
package com.draritra.cobject;

import com.draritra.cobject.impl.FacetedObject;
import com.draritra.cobject.impl.IComplexTyped;
import com.draritra.cobject.impl.NullComplexValue;
import com.draritra.cobject.serializer.ComplexObjectSerializer;
import com.draritra.cobject.serializer.SerializerResult;

import java.io.IOException;

public class ComplexValue
	extends FacetedObject
	implements IComplexSimpleValue
{
	public static IComplexValue complexValueFor(Object value)
		{
			// An IComplexValue is returned unchanged, null maps to the shared NullComplexValue,
			// and anything else is wrapped with a type inferred by ComplexObjectType.typeFor.
			return
				(value instanceof IComplexValue)
				? (IComplexValue)value
				: ((value == null)
					? NullComplexValue.INSTANCE
					:new ComplexValue(ComplexObjectType.typeFor(value), value));
		}

	public static Object valueFor(Object value)
		{
			return (value instanceof IComplexValue)
				? ((IComplexValue)value).getValue()
				: value;
		}

	public static Object valueOf(IComplexValue complexValue)
		{
			return (complexValue == null) ? null : complexValue.getValue();
		}

	public static ComplexObjectType typeOf(IComplexTyped complexTyped)
		{
			// A null argument falls back to the ANY namespace type.
			return (complexTyped == null) ? ComplexObjectNamespace.ANY : complexTyped.getType();
		}

	protected ComplexValue(ComplexObjectType type)
		{
			super(null);
			fType = type;
		}

	public ComplexValue(ComplexObjectType type, Object value)
		{
			super(null);
			fType = type;
			fValue = value;
		}

	public ComplexValue(IComplexValue complexValue)
		{
			super(null);
			// Rejects null, then copies the source's type and its unwrapped value.
			if (complexValue == null) throw new IllegalArgumentException();
			fType = complexValue.getType();
			fValue = complexValue.getValue();
		}

	@Override
	public Class getValueClass()
		{
			return (fValue == null) ? null : fValue.getClass();
		}

	@Override
	public ComplexObjectType getType() { return fType; }

	@Override
	public Object getValue() { return fValue; }

	@Override
	public Object getRawValue() { return fValue; }

	@Override
	public void setValue(Object value)
		{
			// With no type set, any value is accepted.
			if (fType != null && !fType.isAllowedValue(value))
			{
				throw new IllegalArgumentException("Value has invalid schema type!");
			}

			// Only the inner value is stored, so wrapping one complex value in another does not
			// nest.
			if (value instanceof IComplexValue) {
				fValue = ((IComplexValue) value).getValue();
			} else {
				fValue = value;
			}
		}

	@Override
	public void setRawValue(Object value)
		{
			if (fType != null && !fType.isAllowedValue(value))
			{
				throw new IllegalArgumentException("Value has invalid schema type!");
			}
			fValue = value;
		}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// The exact-class check means subclasses never equal a ComplexValue. The type is ignored:
		// two values with different types but equal contents are equal.
		if (o == null || getClass() != o.getClass()) return false;

		final ComplexValue that = (ComplexValue) o;

		return fValue != null ? fValue.equals(that.fValue) : that.fValue == null;
	}

	@Override
	public int hashCode()
		{
			return (fValue == null) ? 0 : fValue.hashCode();
		}

	@Override
	public SerializerResult serialize() { return null; }

	public static SerializerResult deserialize(final String json) throws IOException {
		return ComplexObjectSerializer.deserialize(json);
	}

	@Override
	public ComplexValue fromJavaScriptObject(final Object jsObj) throws IOException {
		// Passes this instance to the serializer as the target and returns the complex value from
		// its result.
		return ComplexObjectSerializer.fromJSObject(jsObj, this).getComplexValue();
	}

	private final ComplexObjectType fType;
	private Object fValue;
}
