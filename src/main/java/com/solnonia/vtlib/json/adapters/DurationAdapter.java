package com.solnonia.vtlib.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.Duration;

/**
 * This class, tells Gson how to serialize and deserialize Duration objects from the JSON body
 * to a Duration
 *
 * The string value will be parsed to a Duration object using the deserialize method.
 */

public class DurationAdapter implements JsonDeserializer<Duration>, JsonSerializer<Duration> {

    public JsonElement serialize(Duration src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeDuration(src, typeOfSrc, context);
    }

    public JsonElement serializeDuration(Duration src, Type typeOfSrc, JsonSerializationContext context) {
        // Joda writes durations in seconds only, so 90 seconds becomes "PT90S", the form the
        // string constructor reads back.
        return new JsonPrimitive(src.toString());
    }

    public Duration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeDuration(json, typeOfT, context);
    }

    public Duration deserializeDuration(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Only the "PT…S" seconds form is accepted here; any other text makes the constructor
        // throw.
        return new Duration(json.getAsJsonPrimitive().getAsString());
    }
}
