/*
 * A field value whose type comes from its field, so the default getType needs getField to be
 * non-null.
 */
package com.draritra.cobject;

import com.draritra.cobject.impl.IComplexAnyValue;

public interface IComplexObjectFieldValue
	extends IComplexAnyValue
{
	IComplexObjectField getField();
	@Override
	default ComplexObjectType getType() { return getField().getType(); }
}
