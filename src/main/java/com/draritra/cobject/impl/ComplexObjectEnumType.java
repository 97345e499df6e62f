/*
 * Defines an enum type in the ENUM namespace whose allowed values are fixed at construction from
 * the given array; values() and contains() both read that one set.
 */
package com.draritra.cobject.impl;

import com.glide.collections.SncCollections;
import com.draritra.cobject.ComplexObjectNamespace;
import com.draritra.cobject.ComplexObjectType;

import java.util.Set;

public class ComplexObjectEnumType extends ComplexObjectType {

  private final Set<String> fEnumValues;

  public ComplexObjectEnumType(String typeName, String[] values) {
    // Delegates with a null namespace name.
    this(null, typeName, values);
  }

  public ComplexObjectEnumType(String nameSpaceName, String typeName, String[] values) {
    super(nameSpaceName, typeName, ComplexObjectNamespace.ENUM);
    fEnumValues = SncCollections.unmodifiableSetOf(values);
  }

  public Set<String> values() {
    return fEnumValues;
  }

  public boolean contains(String value) {
    return fEnumValues.contains(value);
  }
}
