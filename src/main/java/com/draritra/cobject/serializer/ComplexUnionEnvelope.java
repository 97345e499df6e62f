/*
 * Extends the complex-object envelope with a union's schema type and its selected type name. When
 * the wrapped object is an IComplexUnion, the constructor copies both from it, and the setters let
 * a reader fill them back in.
 */
package com.draritra.cobject.serializer;

import com.draritra.cobject.ComplexObjectUnionSchemaType;
import com.draritra.cobject.IComplexObject;
import com.draritra.cobject.IComplexUnion;

final class ComplexUnionEnvelope extends ComplexObjectEnvelope {

	private ComplexObjectUnionSchemaType fComplexObjectUnionSchemaType;

	private String fUnionSelector;

	public ComplexUnionEnvelope() {
		super();
	}

	public ComplexUnionEnvelope(final IComplexObject obj, String version, SerializationFormat serializationFormat) {
		super(obj, version, serializationFormat);
		
		// A non-union object is still accepted, and both union fields then stay null.
		if (obj instanceof IComplexUnion) {
			this.fComplexObjectUnionSchemaType = ((IComplexUnion) obj).getUnionType();
			this.fUnionSelector = ((IComplexUnion) obj).getSelectedType();
		}
	}

	public String getSelector() {
		return this.fUnionSelector;
	}

	public void setSelector(String unionSelector) {
		fUnionSelector = unionSelector;
	}

	public ComplexObjectUnionSchemaType getUnionType() {
		return fComplexObjectUnionSchemaType;
	}

	public void setUnionType(final ComplexObjectUnionSchemaType unionType) {
		fComplexObjectUnionSchemaType = unionType;
	}
}
