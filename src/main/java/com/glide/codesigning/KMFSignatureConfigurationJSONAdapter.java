/*
 * Gson deserializer that takes the concrete class from the JSON itself. It reads the "fClassName"
 * property, loads that class by name, and lets the Gson context deserialize the same object into
 * it. This pairs with KMFSignatureConfiguration, which stores its runtime class name in a field of
 * that name.
 */
package com.glide.codesigning;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class KMFSignatureConfigurationJSONAdapter<IKMFSignatureConfiguration>
        implements JsonDeserializer<IKMFSignatureConfiguration> {


    private static final String CLASSNAME = "fClassName";

    @Override
    public IKMFSignatureConfiguration deserialize(JsonElement jsonElement, Type type,
                                       JsonDeserializationContext jsonDeserializationContext) {

        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // The cast expects the property to exist as a JSON primitive, and its string value must be
        // a fully qualified class name for Class.forName.
        JsonPrimitive prim = (JsonPrimitive) jsonObject.get(CLASSNAME);
        String className = prim.getAsString();

        Class<IKMFSignatureConfiguration> klass = getClassInstance(className);
        return jsonDeserializationContext.deserialize(jsonObject, klass);
    }

    public Class<IKMFSignatureConfiguration> getClassInstance(String className) {
        try {
            return (Class<IKMFSignatureConfiguration>) Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // A missing class becomes JsonParseException, the unchecked type Gson deserializers
            // use for parse failures; only the message is carried over.
            throw new JsonParseException(cnfe.getMessage());
        }
    }

}
