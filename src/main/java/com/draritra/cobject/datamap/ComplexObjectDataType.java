/*
 * Describes the type of a wrapped complex value or field definition for the tdata layer. It
 * answers the boolean, number, map and collection checks by comparing ComplexObjectType values. A
 * value whose getValue is itself a complex value is judged by that inner value's type. This lets a
 * wrapper that holds an object or a list count as a map or a collection.
 */
package com.draritra.cobject.datamap;

import com.draritra.cobject.ComplexObjectCollectionType;
import com.draritra.cobject.ComplexObjectNamespace;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.IComplexValue;
import com.draritra.cobject.IFaceted;
import com.draritra.tdata.IDataCollectionType;
import com.draritra.tdata.IDataMapType;
import com.draritra.tdata.IDataType;
import com.draritra.tdata.impl.AbstractDataType;

import java.util.Collections;
import java.util.Map;

public class ComplexObjectDataType
    extends AbstractDataType
    implements IDataCollectionType, IDataMapType {

  private final IFaceted fComplexValue;

  public ComplexObjectDataType(IFaceted complexValue) {
    fComplexValue = complexValue;
  }

  @Override
  public boolean mustBeBoolean() {
    return isOfType(ComplexObjectNamespace.BOOLEAN);
  }

  private boolean isOfType(ComplexObjectType type) {
    // Anything that is not an IComplexValue is cast to IComplexObjectField, so any other IFaceted
    // kind fails with ClassCastException.
    if (fComplexValue instanceof IComplexValue) {
      return ((IComplexValue) fComplexValue).getType().equals(type);
    } else {
      return ((IComplexObjectField) fComplexValue).getType().equals(type);
    }
  }

  @Override
  public boolean mustBeNumber() {
    return isOfType(ComplexObjectNamespace.NUMBER);
  }

  @Override
  public boolean mustBeDataMap() {
    return getValueType() instanceof ComplexObjectSchemaType;
  }

  @Override
  public boolean mustBeCollection() {
    return getValueType() instanceof ComplexObjectCollectionType;
  }

  @Override
  public Iterable<Map.Entry<String, IDataType>> getFields() {
    // Always empty, so field types are not listed at this level; field values come from
    // ComplexObjectDataMap instead.
    return Collections.emptyList();
  }

  public ComplexObjectType getValueType() {
    // For a wrapper value the inner value's type wins; otherwise the value's own type, or the
    // field's declared type, is used.
    if (fComplexValue instanceof IComplexValue) {
      Object value = ((IComplexValue) fComplexValue).getValue();
      return value instanceof IComplexValue ? ((IComplexValue) value).getType()
          : ((IComplexValue) fComplexValue).getType();
    } else {
      return ((IComplexObjectField) fComplexValue).getType();
    }
  }
}
