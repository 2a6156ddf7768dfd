package com.solnonia.vtlib.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalDate;

/**
 * This class, tells Gson how to serialize and deserialize LocalDate objects from the JSON body
 * to a LocalDate
 *
 * The string value will be parsed to a LocalDate object using the deserialize method.
 */

public class LocalDateAdapter implements JsonDeserializer<LocalDate>, JsonSerializer<LocalDate> {

    public JsonElement serialize(LocalDate src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeLocalDate(src, typeOfSrc, context);
    }

    public JsonElement serializeLocalDate(LocalDate src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeLocalDate(json, typeOfT, context);
    }

    public LocalDate deserializeLocalDate(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // LocalDate writes "yyyy-MM-dd" and parse reads it back with no time or zone, so the value
        // survives unchanged.
        return LocalDate.parse(json.getAsJsonPrimitive().getAsString());
    }
}
