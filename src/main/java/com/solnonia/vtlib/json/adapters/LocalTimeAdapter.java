package com.solnonia.vtlib.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalTime;

/**
 * This class, tells Gson how to serialize and deserialize LocalTime objects from the JSON body
 * to a LocalTime
 *
 * The string value will be parsed to a LocalTime object using the deserialize method.
 */

public class LocalTimeAdapter implements JsonDeserializer<LocalTime>, JsonSerializer<LocalTime> {

    public JsonElement serialize(LocalTime src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeLocalTime(src, typeOfSrc, context);
    }

    public JsonElement serializeLocalTime(LocalTime src, Type typeOfSrc, JsonSerializationContext context) {
        // toString writes "HH:mm:ss.SSS", so milliseconds survive the round trip and no zone is
        // involved.
        return new JsonPrimitive(src.toString());
    }

    public LocalTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeLocalTime(json, typeOfT, context);
    }

    public LocalTime deserializeLocalTime(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return LocalTime.parse(json.getAsJsonPrimitive().getAsString());
    }
}
