/*
 * Holds a schema together with a list of entity rows, each row a map of field name to value.
 */
package com.draritra.cobject.impl;

import com.draritra.cobject.IComplexObjectSchema;

import java.util.List;
import java.util.Map;

public class ComplexObjectRelatedList {

  private IComplexObjectSchema fSchema;
  private List<Map<String, Object>> fEntities;
}
