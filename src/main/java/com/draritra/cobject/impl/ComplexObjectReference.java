/*
 * Pairs a raw reference value with the complex object it refers to; either part may be absent, and
 * the three constructors set one or both.
 */
package com.draritra.cobject.impl;

import com.draritra.cobject.IComplexObject;

public class ComplexObjectReference {

  private Object fReferenceValue;
  private IComplexObject fObject;

  public ComplexObjectReference(IComplexObject object) {
    fObject = object;
  }

  public ComplexObjectReference(Object referenceValue) {
    fReferenceValue = referenceValue;
  }

  public ComplexObjectReference(Object referenceValue, IComplexObject object) {
    fReferenceValue = referenceValue;
    fObject = object;
  }

  public Object getReferenceValue() {
    return fReferenceValue;
  }

  public void setReferenceValue(Object referenceValue) {
    fReferenceValue = referenceValue;
  }

  public IComplexObject getObject() {
    return fObject;
  }

  public void setObject(IComplexObject object) {
    fObject = object;
  }

  public boolean isNull() {
    // True only when neither the raw value nor the object is set, so a reference holding just one
    // of them does not count as null.
    return fReferenceValue == null && fObject == null;
  }
}
