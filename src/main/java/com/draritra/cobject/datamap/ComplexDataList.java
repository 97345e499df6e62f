/*
 * Adapts a complex value that holds a ComplexValueList into an IDataList. The constructor wraps
 * each element once in a ComplexObjectDataValue whose parent is this list. Type, parent and facet
 * calls are forwarded to the wrapped value. Iteration walks that snapshot, so later changes to the
 * underlying list are not seen.
 */
package com.draritra.cobject.datamap;

import com.draritra.cobject.ComplexValueList;
import com.draritra.tdata.IDataCollectionType;
import com.draritra.tdata.IDataContainer;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataList;
import com.draritra.tdata.IDataValue;
import com.draritra.tdata.impl.ValueFacets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class ComplexDataList implements IDataList {

  private final List<IDataValue> fValues;
  private final ComplexObjectDataValue fComplexDataValue;

  public ComplexDataList(ComplexObjectDataValue complexDataValue) {
    this.fComplexDataValue = complexDataValue;
    this.fValues = new ArrayList<>();
    // A null value gives an empty list instead of reaching the ComplexValueList cast below.
    if (complexDataValue.isNull()) {
      return;
    }

    ((ComplexValueList) complexDataValue.asComplexValue().getRawValue()).forEach(
        e -> {
          fValues.add(new ComplexObjectDataValue(this, e));
        }
    );
  }

  @Override
  public IDataContainer getParent() {
    return this.fComplexDataValue.getParent();
  }

  @Override
  public IDataCollectionType getType() {
    // The cast holds because ComplexObjectDataValue builds a ComplexObjectDataType, which
    // implements both IDataCollectionType and IDataMapType.
    return (IDataCollectionType) this.fComplexDataValue.getType();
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
  public Iterator<IDataValue> iterator() {
    return fValues.iterator();
  }
}
