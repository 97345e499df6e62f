/*
 * Flattens a schema type into a list of field definitions, each a dotted path plus the type found
 * at its leaf. The constructor captures the type's name, namespace and supertype, then walks the
 * declared fields starting from an empty path. Named nested schemas recurse with their name as a
 * prefix, collections add one "[*]" per nesting level, and fields of anonymous schemas are inlined
 * under the parent field's path. getFieldIterator then yields the definitions in discovery order.
 */
package com.draritra.cobject.impl;

import com.draritra.cobject.ComplexObjectCollectionType;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.ComplexObjectType;
import com.draritra.cobject.IComplexObjectField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComplexObjectSchemaDefinition {

  private final String fTypeName;
  private final String fNamespace;
  private final ComplexObjectType fSuperType;
  /**
   * Filled only during construction; each entry's path is relative to this schema's root.
   */
  private final List<FieldDefinition> fFields = new ArrayList<>();

  public ComplexObjectSchemaDefinition(ComplexObjectSchemaType inputType) {
    this.fTypeName = inputType.getTypeName();
    this.fNamespace = inputType.getNamespace().getName();
    this.fSuperType = inputType.getSupertype();

    recurseSchemaTree("", inputType);
  }

  private void recurseSchemaTree(String path, ComplexObjectSchemaType inputType) {

    // The anonymous check comes first and looks through collections, so a list of anonymous
    // schemas is inlined instead of being recorded as one collection field.
    for (IComplexObjectField field : inputType.getSchema().getDeclaredFields()) {
      if (isLeafTypeAnonymous(field.getType())) {
        handleAnonymousTypes(path, field);
      } else {
        if (field.getType().isCollectionType()) {
          // Collections of named types end the walk here: e.g. a field tags of list of list of
          // string becomes "tags[*][*]" with its innermost element type, and element schemas are
          // not expanded.
          fFields.add(
              new FieldDefinition(
                  path + getLeafPath(field.getName(), field.getType()),
                  getLeafType(field.getType())));
        } else if (field.getType() instanceof ComplexObjectSchemaType) {
          // A named nested schema contributes no entry of its own; its fields appear with a
          // prefix, e.g. "address.city".
          recurseSchemaTree(
              path + field.getName() + ".", (ComplexObjectSchemaType) field.getType());
        } else {
          fFields.add(new FieldDefinition(path + field.getName(), field.getType()));
        }
      }
    }
  }

  private void handleAnonymousTypes(String path, IComplexObjectField field) {
    ComplexObjectType type = field.getType();
    // Only anonymous schemas, given directly or as a collection's element base type, are expanded;
    // other anonymous leaf types add no definition.
    if (type instanceof ComplexObjectSchemaType) {
      handleAnonymousSchemaType(path, field, ((ComplexObjectSchemaType) type));
    } else if (type instanceof ComplexObjectCollectionType
        && ((ComplexObjectCollectionType) type).getElementBaseType()
            instanceof ComplexObjectSchemaType) {
      handleAnonymousSchemaType(
          path,
          field,
          (ComplexObjectSchemaType) ((ComplexObjectCollectionType) type).getElementBaseType());
    }
  }

  private void handleAnonymousSchemaType(
      String path, IComplexObjectField field, ComplexObjectSchemaType schemaType) {
    // The parent's leaf path keeps its "[*]" markers, so a list field items of an anonymous schema
    // with a field name yields "items[*].name".
    final String leafPath = getLeafPath(field.getName(), field.getType());
    for (IComplexObjectField currField : schemaType.getSchema().getDeclaredFields()) {
      // Anonymous schemas nested inside recurse with the extended path and a trailing dot; other
      // anonymous field types are not recorded.
      if (currField.getType().isAnonymous()) {
        if (currField.getType() instanceof ComplexObjectSchemaType) {
          recurseSchemaTree(
              path + getLeafPath(leafPath + "." + currField.getName(), currField.getType()) + ".",
              (ComplexObjectSchemaType) currField.getType());
        }
      } else {
        fFields.add(
            new FieldDefinition(
                path + getLeafPath(leafPath + "." + currField.getName(), currField.getType()),
                currField.getType()));
      }
    }
  }

  private String getLeafPath(String path, ComplexObjectType field) {
    // Appends "[*]" for each collection level until a non-collection element type is reached.
    if (field.isCollectionType()) {
      return getLeafPath(
          path + "[*]", ((ComplexObjectCollectionType) field).getElementType());
    } else {
      return path;
    }
  }

  private ComplexObjectType getLeafType(ComplexObjectType field) {
    if (field.isCollectionType()) {
      return getLeafType(((ComplexObjectCollectionType) field).getElementType());
    } else {
      return field.getType();
    }
  }

  private boolean isLeafTypeAnonymous(ComplexObjectType field) {
    // Unwraps every collection level so the anonymous test applies to the innermost element type.
    if (field.isCollectionType()) {
      return isLeafTypeAnonymous(((ComplexObjectCollectionType) field).getElementType());
    } else {
      return field.isAnonymous();
    }
  }

  public String getTypeName() {
    return fTypeName;
  }

  public String getNamespace() {
    return fNamespace;
  }

  public ComplexObjectType getSuperType() {
    return fSuperType;
  }

  public Iterator<FieldDefinition> getFieldIterator() {
    return fFields.iterator();
  }

  public static class FieldDefinition {
    private String fPath;
    private IComplexTyped fType;

    FieldDefinition(String path, ComplexObjectType type) {
      this.fPath = path;
      this.fType = type;
    }

    public String getPath() {
      return fPath;
    }

    public IComplexTyped getType() {
      return fType;
    }
  }
}
