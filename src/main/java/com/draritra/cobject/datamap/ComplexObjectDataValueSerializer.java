/*
 * Turns tdata values backed by complex objects into Gson JSON. A map value with no parent becomes
 * an object with one member keyed by its string form that holds its fields, plus a "$value_facets"
 * member when it has facets. Every other value goes to the private serialize method, which
 * recurses through the context for each field and list element. Field facets are written beside
 * their field under "name.$value_facets".
 */
package com.draritra.cobject.datamap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.draritra.tdata.IDataFacet;
import com.draritra.tdata.IDataType;
import com.draritra.tdata.IDataValue;
import com.draritra.tdata.json.DataValueSerializer;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class ComplexObjectDataValueSerializer extends DataValueSerializer {

  public static final String $_VALUE_FACETS = "$value_facets";

  @Override
  public JsonElement serialize(IDataValue src, Type typeOfSrc, JsonSerializationContext context) {
    if (src.isDataMap() && src.getParent() == null) {

      JsonObject object = new JsonObject();

      object.add(src.asString(), serialize(src, context));

      List<IDataFacet> facets = src.getFacets().getAllFacets();
      if (!facets.isEmpty()) {
        object.add($_VALUE_FACETS, serializeFacets(facets));
      }

      return object;
    }
    return serialize(src, context);
  }

  private JsonElement serialize(IDataValue src, JsonSerializationContext context) {
    IDataType type = src.getType();
    if (src.isDataMap()) {
      JsonObject object = new JsonObject();
      for (Map.Entry<String, IDataValue> e : src.asDataMap().getFields()) {
        object.add(e.getKey(), context.serialize(e.getValue()));
        // Looks the field up again by its key; ComplexObjectDataMap caches values per name, so
        // this reaches the same value the entry returned.
        List<IDataFacet> facets = src.asDataMap().getValue(e.getKey()).getFacets().getAllFacets();
        if (!facets.isEmpty()) {
          object.add(e.getKey() + "." + $_VALUE_FACETS, serializeFacets(facets));
        }
      }
      return object;
    } else if (type.mustBeCollection()) {
      JsonArray array = new JsonArray();
      for (IDataValue e : src.asDataStream()) {
        array.add(context.serialize(e));
      }
      return array;
    } else if (src.isNull()) {
      return JsonNull.INSTANCE;
    } else if (src.isBoolean()) {
      return new JsonPrimitive(src.asBoolean());
    } else if (src.isNumber()) {
      // For complex values asNumber returns a BigDecimal parsed from the string form, so a value
      // such as "3.5" keeps its exact digits in the JSON.
      return new JsonPrimitive(src.asNumber());
    } else {
      return new JsonPrimitive(src.asString());
    }
  }

}
