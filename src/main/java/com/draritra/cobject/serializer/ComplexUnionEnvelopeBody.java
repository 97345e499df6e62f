/*
 * Envelope body that can rebuild a union on read. Once the plain complex object, the union type
 * and the selector are set, getComplexObject returns either that plain object or a new
 * ComplexUnion wrapping it. ComplexObjectSerializer.deserialize reads every envelope through this
 * class, so a non-union envelope just leaves the union type null.
 */
package com.draritra.cobject.serializer;

import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectUnionSchemaType;
import com.draritra.cobject.ComplexUnion;

final class ComplexUnionEnvelopeBody extends ComplexObjectEnvelopeBody {

	private ComplexObjectUnionSchemaType fUnionSchemaType;

	private String fUnionSelector;

	public ComplexUnionEnvelopeBody() {
		super();
	}

	public ComplexUnionEnvelopeBody(ComplexObject obj) {
		super(obj);
	}

	@Override
	public ComplexObject getComplexObject() {
		// without a union schema return the plain complex object, otherwise wrap it in a union
		return fUnionSchemaType == null ? fComplexObject : getComplexUnion();
	}

	@Override
	public void setComplexObject(final ComplexObject ob) {
		// set the actual complex object
		fComplexObject = ob;
	}

	public String getSelector() {
		return fUnionSelector;
	}

	public void setSelector(String unionSelector) {
		fUnionSelector = unionSelector;
	}

	public ComplexObjectUnionSchemaType getUnionType() {
		return fUnionSchemaType;
	}

	public void setUnionType(final ComplexObjectUnionSchemaType unionType) {
		fUnionSchemaType = unionType;
	}

	public ComplexObject getComplexUnion() {

		if (fUnionSchemaType==null){
			return null;
		}
		// A new union is built on every call and named after the inner object, so fComplexObject
		// must already be set.
		ComplexUnion complexUnion = new ComplexUnion(fComplexObject.getName(), fUnionSchemaType);
		// Without a selector the union comes back empty, with no value set.
		if (fUnionSelector != null){
			complexUnion.setValue(fComplexObject);
		}
		return complexUnion;
	}
}
