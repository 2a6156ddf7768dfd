package com.solnonia.vtlib.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * This class, tells Gson how to serialize and deserialize DateTime objects from the JSON body
 * to a DateTime
 *
 * The string value will be parsed to a DateTime object using the deserialize method.
 */

public class DateTimeAdapter implements JsonDeserializer<DateTime>, JsonSerializer<DateTime> {

    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeDateTime(src, typeOfSrc, context);
    }

    public JsonElement serializeDateTime(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        // Writes ISO 8601 with the offset, so the text pins down the instant.
        return new JsonPrimitive(src.toString());
    }

    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeDateTime(json, typeOfT, context);
    }

    public DateTime deserializeDateTime(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Parsing keeps the instant, but the resulting DateTime is in the default zone, not the
        // zone of the offset that was written.
        return new DateTime(json.getAsJsonPrimitive().getAsString());
    }
}
