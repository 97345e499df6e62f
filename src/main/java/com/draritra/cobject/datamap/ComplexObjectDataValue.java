/*
 * Wraps a complex value or a field definition as a tdata IDataValue and builds the type, map and
 * list views over it on demand. Map and list views are created once under the instance lock and
 * cached in volatile fields, so repeated calls share one view whose children point back to it.
 * Scalars come from the wrapped value's getValue: strings through toString, and numbers by parsing
 * that string. Facets the wrapped object holds are passed along with those added explicitly.
 */
package com.draritra.cobject.datamap;

import com.draritra.cobject.ComplexObjectField;
import com.draritra.cobject.IComplexValue;
import com.draritra.cobject.IFaceted;
import com.draritra.cobject.facet.IFacet;
import com.draritra.cobject.impl.NullComplexObjectFieldValue;
import com.draritra.cobject.impl.NullComplexValue;
import com.draritra.tdata.DataTypeException;
import com.draritra.tdata.IDataContainer;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataList;
import com.draritra.tdata.IDataMap;
import com.draritra.tdata.IDataStream;
import com.draritra.tdata.IDataType;
import com.draritra.tdata.impl.AbstractDataValue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ComplexObjectDataValue extends AbstractDataValue {

  private IFaceted fComplexValue;
  private volatile IDataType fType;
  private volatile IDataMap fObject;
  private volatile IDataList fArray;

  public ComplexObjectDataValue(IComplexValue complexValue) {
    this(null, complexValue);
  }

  public ComplexObjectDataValue(IDataContainer parent, IFaceted complexValue) {
    super(parent);
    fComplexValue = complexValue;
  }

  @Override
  public IDataType getType() {
    if (fType == null) {
      synchronized (this) {
        fType = new ComplexObjectDataType(fComplexValue);
      }
    }
    return fType;
  }

  @Override
  public boolean isNull() {
    // A bare field definition means a field with no value, so it counts as null, like the two
    // null-value kinds.
    if (fComplexValue instanceof ComplexObjectField) {
      return true;
    }
    if (fComplexValue instanceof NullComplexValue) {
      return true;
    }
    if (fComplexValue instanceof NullComplexObjectFieldValue) {
      return true;
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T asNativeObject(Class<T> type) throws ClassCastException, DataTypeException {
    // Returns the wrapped object itself only when the requested class is a supertype of its
    // runtime class, for example IComplexValue for any complex value; no conversion is tried.
    if (type.isAssignableFrom(fComplexValue.getClass())) {
      return (T) fComplexValue;
    }
    throw new DataTypeException(this, type);
  }

  @Override
  public IDataMap asDataMap() throws DataTypeException {
    if (this.fObject == null) {
      synchronized (this) {
        if (this.fObject == null) {
          this.fObject = new ComplexObjectDataMap(this);
        }
      }
    }
    return this.fObject;
  }

  @Override
  public IDataList asDataList() throws DataTypeException {
    if (this.fArray == null) {
      synchronized (this) {
        if (this.fArray == null) {
          this.fArray = new ComplexDataList(this);
        }
      }
    }
    return this.fArray;
  }

  @Override
  public IDataStream asDataStream() throws DataTypeException {
    // The list view also serves as the stream, so streaming builds or reuses the same cached list.
    return asDataList();
  }

  @Override
  public String asString() throws DataTypeException {
    return ((IComplexValue) fComplexValue).getValue().toString();
  }

  @Override
  public Number asNumber() throws DataTypeException {
    // Parses the string form, so "3.5" and values outside int range are kept.
    try {
      return new java.math.BigDecimal(this.asString());
    } catch (NumberFormatException e) {
      throw new DataTypeException(this, Number.class);
    }
  }

  @Override
  public Stream<IDataFacet> getFacets(Class<? extends IDataFacet> facetClass) {
    // Passes getImplicitFacets to the base lookup so facets held by the wrapped object can be
    // included with those added explicitly.
    return this.getFacets(facetClass, this::getImplicitFacets);
  }

  public List<IDataFacet> getAllFacets() {
    return this.fFacets.getAllFacets();
  }

  private Stream<IDataFacet> getImplicitFacets(Class<? extends IDataFacet> facetClass) {
    IFacet facet = fComplexValue.getFacet(facetClass);
    // Returns null rather than an empty stream when the wrapped object has no facet of this class.
    return facet == null ? null : Stream.of(facet);
  }

  private List<IDataFacet> getAllImplicitFacets() {
    List<IDataFacet> facets = new ArrayList<>();
    facets.addAll(fComplexValue.getFacetsForClasses(false, Object.class));
    return facets;
  }

  public IComplexValue asComplexValue() {
    // Throws ClassCastException when the wrapped object is a field definition rather than a value.
    return (IComplexValue) fComplexValue;
  }
}
