/*
 * Lets Gson convert CustomizationParams to and from JSON by handing both directions to the class's
 * own serialize and static deserialize methods, so registering one instance covers reads and
 * writes.
 */
package com.belbeza.notifications.customization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CustomizationParamsGsonTypeHandler implements JsonDeserializer<CustomizationParams>, JsonSerializer<CustomizationParams> {

    public CustomizationParamsGsonTypeHandler() {
    }

    @Override
    public JsonElement serialize(CustomizationParams params, Type type, JsonSerializationContext jsonSerializationContext) {
        // The JSON shape is whatever CustomizationParams.serialize builds; the type and context
        // arguments are ignored.
        return params.serialize();
    }

    @Override
    public CustomizationParams deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Gson calls this for every CustomizationParams field it reads, and the parsed element is
        // passed on unchanged.
        return CustomizationParams.deserialize(jsonElement);
    }
}
