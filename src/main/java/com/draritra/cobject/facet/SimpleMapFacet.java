/*
 * Wraps a single string-to-string attribute map that serves as the facet value and is stored as a
 * plain JSON object by writeTo and readFrom. The map starts null and is either created lazily by
 * addAttribute or replaced wholesale by setAttributes, setFacetValue or readFrom.
 */
package com.draritra.cobject.facet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SimpleMapFacet
    implements ISerializableFacet, ITypeFacetClass, IFieldFacetClass, IValueFacetClass {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private Map<String, String> fAttributes;

  @Override
  public String writeTo() throws IOException {
    // A null map is written as JSON null, and reading that text back restores null.
    return OBJECT_MAPPER.writeValueAsString(fAttributes);
  }

  @Override
  public void readFrom(String in) throws IOException {
    fAttributes = OBJECT_MAPPER.readValue(in, HashMap.class);
  }

  public Map<String, String> getAttributes() {
    // Returns the live map, so a caller's changes alter this facet and its equality.
    return fAttributes;
  }

  public void setAttributes(Map<String, String> attributes) {
    fAttributes = attributes;
  }

  public void addAttribute(String key, String value) {
    // The map is created only on the first added attribute, so a facet with no attributes keeps a
    // null map.
    if (fAttributes == null) {
      fAttributes = new HashMap<>(8);
    }
    fAttributes.put(key, value);
  }

  public String getAttribute(String key) {
    return fAttributes == null ? null : fAttributes.get(key);
  }

  @Override
  public Class<?> getFacetClass() {
    return SimpleMapFacet.class;
  }

  @Override
  public <T> T getFacetValue() {
    return (T) fAttributes;
  }

  @Override
  public void setFacetValue(Object facetValue) {
    // Any non-Map argument, including null, clears the attributes.
    fAttributes = facetValue instanceof Map ? (Map) facetValue : null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SimpleMapFacet that = (SimpleMapFacet) o;
    return Objects.equals(fAttributes, that.fAttributes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fAttributes);
  }
}
