/*
 * Stores a field's allowed choices, each mapping a choice key either to a plain string value or to
 * a complex object schema; the addChoice overloads keep each key in only one of the two maps.
 * getChoice and getChoices read both maps, with string values taking precedence. writeTo turns
 * both maps into one JSON document with each schema embedded as a JSON string, and readFrom
 * rebuilds the maps from that document. Equality and hashing compare both maps.
 */
package com.draritra.cobject.facet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.glide.util.Log;
import com.draritra.cobject.IComplexObjectSchema;
import com.draritra.cobject.serializer.ComplexObjectSerializer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SimpleChoiceFacet implements ISerializableFacet, IFieldFacetClass {
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  /**
   * Choice key to plain string value; readFrom replaces this whole map with the parsed one rather
   * than filling it.
   */
  private Map<String, String> fChoiceMap = new HashMap<>();
  private Map<String, IComplexObjectSchema> fComplexChoiceMap = new HashMap<>();
  /**
   * Top-level JSON keys under which writeTo stores the two maps and readFrom looks them up;
   * readFrom expects the complex-choice key to be present in its input.
   */
  static String CHOICE_MAP_KEY = "choice_map_key$";
  static String COMPLEX_CHOICE_MAP_KEY = "complex_choice_map_key$";

  public void addChoice(String choice, String value) {
    // Removing the key from the other map keeps a choice either plain or complex, so a later
    // string value replaces an earlier schema for the same key.
    if (fComplexChoiceMap.containsKey(choice)) {
      fComplexChoiceMap.remove(choice);
    }
    fChoiceMap.put(choice, value);
  }

  public void addChoice(String choice, IComplexObjectSchema value) {
    // Same exclusivity in the other direction: a schema added for a key drops any earlier string
    // value.
    if (fChoiceMap.containsKey(choice)) {
      fChoiceMap.remove(choice);
    }
    fComplexChoiceMap.put(choice, value);
  }

  public Object getChoice(String choice) {
    // A string hit wins; a missing or null string entry falls through to the schema map.
    Object value = fChoiceMap.get(choice);
    return value != null ? value : fComplexChoiceMap.get(choice);
  }

  public Map<String, Object> getChoices() {
    Map<String, Object> product = new HashMap<>();
    // putIfAbsent lets the string entry win if a key ever sits in both maps, as can happen after
    // readFrom.
    fChoiceMap.forEach(product::putIfAbsent);
    fComplexChoiceMap.forEach(product::putIfAbsent);
    return Collections.unmodifiableMap(product);
  }

  @Override
  public String writeTo() throws IOException {
    Map<String, Object> product = new HashMap<>();
    Map<String, String> serializedComplexObjects = new HashMap<>();

    product.put(CHOICE_MAP_KEY, fChoiceMap);
    // Each schema becomes its own JSON string, so the output nests JSON text, e.g.
    // {"complex_choice_map_key$":{"a":"{...}"}}; a schema that fails to serialize is logged and
    // left out instead of aborting the whole write.
    fComplexChoiceMap.forEach(
        (k, v) -> {
          try {
            serializedComplexObjects.put(k, ComplexObjectSerializer.schemaToJson(v));
          } catch (IOException e) {
            Log.error(e);
          }
        });
    product.put(COMPLEX_CHOICE_MAP_KEY, serializedComplexObjects);
    return OBJECT_MAPPER.writeValueAsString(product);
  }

  @Override
  public void readFrom(String in) throws IOException {
    Map<String, Object> product = OBJECT_MAPPER.readValue(in, Map.class);
    fChoiceMap = (Map<String, String>) product.get(CHOICE_MAP_KEY);
    // Clearing before the refill drops schemas absent from the input; an entry that fails to parse
    // is logged and skipped.
    fComplexChoiceMap.clear();

    ((Map<String, String>) product.get(COMPLEX_CHOICE_MAP_KEY))
        .forEach(
            (k, v) -> {
              try {
                fComplexChoiceMap.put(k, ComplexObjectSerializer.schemaFromJson(v));
              } catch (IOException e) {
                Log.error(e);
              }
            });
  }

  @Override
  public Class<?> getFacetClass() {
    return SimpleChoiceFacet.class;
  }

  @Override
  public <T> T getFacetValue() {
    // Returns the unmodifiable merged snapshot from getChoices, so changes must go through
    // addChoice.
    return (T) getChoices();
  }

  @Override
  public void setFacetValue(Object facetValue) {}

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SimpleChoiceFacet that = (SimpleChoiceFacet) o;
    return Objects.equals(fChoiceMap, that.fChoiceMap)
        && Objects.equals(fComplexChoiceMap, that.fComplexChoiceMap);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fChoiceMap, fComplexChoiceMap);
  }
}
