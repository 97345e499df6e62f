/*
 * Mutable holder for one ComplexObject; after the no-argument constructor it stays null until
 * setComplexObject is called.
 */
package com.draritra.cobject.serializer;

import com.draritra.cobject.ComplexObject;

class ComplexObjectEnvelopeBody {
	public ComplexObjectEnvelopeBody() {
	}
	public ComplexObjectEnvelopeBody(ComplexObject obj) {
		fComplexObject = obj;
	}
	public ComplexObject getComplexObject() {
		return fComplexObject;
	}
	public void setComplexObject(ComplexObject obj) {
		fComplexObject = obj;
	}
	ComplexObject fComplexObject;
}
