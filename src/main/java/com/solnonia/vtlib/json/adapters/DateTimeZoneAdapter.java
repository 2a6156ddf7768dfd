package com.solnonia.vtlib.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTimeZone;

/**
 * This class, tells Gson how to serialize and deserialize DateTimeZone objects from the JSON body
 * to a DateTimeZone
 *
 * The zone id string will be parsed to a DateTimeZone object using the deserialize method.
 */

public class DateTimeZoneAdapter implements JsonDeserializer<DateTimeZone>, JsonSerializer<DateTimeZone> {
	@Override
	public JsonElement serialize(DateTimeZone src, Type typeOfSrc, JsonSerializationContext context) {
		return serializeDateTimeZone(src, typeOfSrc, context);
	}
	
	public JsonElement serializeDateTimeZone(DateTimeZone src, Type typeOfSrc, JsonSerializationContext context) {
		// toString gives the zone ID, such as "UTC" or "America/Chicago", which is the form forID
		// accepts.
		return new JsonPrimitive(src.toString());
	}

	@Override
	public DateTimeZone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		return deserializeDateTimeZone(json, typeOfT, context);
	}

	public DateTimeZone deserializeDateTimeZone(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		// An ID that Joda does not know throws IllegalArgumentException instead of returning null.
		return DateTimeZone.forID(json.getAsJsonPrimitive().getAsString());
	}
}
