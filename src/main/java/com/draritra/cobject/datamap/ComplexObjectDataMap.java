/*
 * Presents a complex object as an IDataMap of named fields. Each field's value is built on the
 * first getValue for that name, wrapped in a ComplexObjectDataValue whose parent is this map, and
 * cached in a concurrent map. Field iteration follows the schema's declared fields and reads each
 * value through the same cache. Parent, type and facets come from the wrapped
 * ComplexObjectDataValue.
 */
package com.draritra.cobject.datamap;

import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.IComplexObjectField;
import com.draritra.cobject.IFaceted;
import com.draritra.cobject.impl.IComplexValueParent;
import com.draritra.cobject.impl.NullComplexObjectFieldValue;
import com.draritra.tdata.IDataContainer;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataMap;
import com.draritra.tdata.IDataMapType;
import com.draritra.tdata.IDataValue;
import com.draritra.tdata.impl.ValueFacets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class ComplexObjectDataMap implements IDataMap {

  private final Map<String, IDataValue> fFields = new ConcurrentHashMap<>();
  private ComplexObjectDataValue fComplexDataValue;

  public ComplexObjectDataMap(ComplexObjectDataValue complexDataValue) {
    fComplexDataValue = complexDataValue;
  }

  @Override
  public IDataContainer getParent() {
    return fComplexDataValue.getParent();
  }

  @Override
  public IDataMapType getType() {
    return (IDataMapType) fComplexDataValue.getType();
  }

  @Override
  public ValueFacets getFacets() {
    return fComplexDataValue.getFacets();
  }

  @Override
  public Stream<IDataFacet> getFacets(Class<? extends IDataFacet> facetClass) {
    return fComplexDataValue.getFacets(facetClass);
  }

  @Override
  public void addFacets(IDataFacet... facet) {
    fComplexDataValue.addFacets(facet);
  }

  @Override
  public IDataValue getValue(String fieldName) {
    // computeIfAbsent records nothing when the function returns null. A name the schema does not
    // know is therefore recomputed on every lookup, while a known name returns the same instance
    // every time.
    return fFields.computeIfAbsent(fieldName, f -> computeCODataValue(fieldName));
  }

  private IDataValue computeCODataValue(String fieldName) {
    IComplexValueParent complexValue = (IComplexValueParent) fComplexDataValue.asComplexValue();
    // A null field value is still wrapped when its field definition can be found, first from the
    // null value itself and then from the owning object's schema. Callers then get a value
    // carrying the field's type and facets instead of null.
    if (complexValue.getValue(fieldName) instanceof NullComplexObjectFieldValue) {
      IFaceted field = ((NullComplexObjectFieldValue) complexValue.getValue(fieldName)).getField();
      if (field == null) {
        field = ((ComplexObject) complexValue).getSchema().getField(fieldName);
      }
      return field == null ? null : new ComplexObjectDataValue(this, field);
    }
    return new ComplexObjectDataValue(this, complexValue.getValue(fieldName));
  }

  @Override
  public Iterable<Map.Entry<String, IDataValue>> getFields() {
    // The wrapped value is either the ComplexObject itself or a holder whose getValue returns one;
    // anything else fails with ClassCastException.
    ComplexObject co =
        fComplexDataValue.asComplexValue() instanceof ComplexObject ? (ComplexObject) fComplexDataValue.asComplexValue()
            : (ComplexObject) fComplexDataValue.asComplexValue().getValue();
    // Each new iteration re-reads the declared fields. Entries are read-only and resolve their
    // values lazily through getValue.
    return () -> co.getSchema().getDeclaredFields().stream().map(this::toEntry).iterator();

  }

  private Map.Entry<String, IDataValue> toEntry(final IComplexObjectField field) {
    return new Map.Entry<String, IDataValue>() {

      @Override
      public String getKey() {
        return field.getName();
      }

      @Override
      public IDataValue getValue() {
        return ComplexObjectDataMap.this.getValue(field.getName());
      }

      @Override
      public IDataValue setValue(IDataValue value) {
        throw new UnsupportedOperationException();
      }
    };
  }
}
