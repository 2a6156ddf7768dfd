package com.solnonia.vtlib.json.adapters;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * This class, tells Gson how to serialize and deserialize Geometry objects from the JSON body
 * to a Geometry
 *
 * The string value is parsed to a Geometry object using the deserialize method; on a parse error
 * null is returned.
 */

public class ParsedObjectAdapter implements JsonDeserializer<Geometry>, JsonSerializer<Geometry> {

    public JsonElement serialize(Geometry src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeParsed(src, typeOfSrc, context);
    }

    public JsonElement serializeParsed(Geometry src, Type typeOfSrc, JsonSerializationContext context) {
        // Writes the value's toString, which is the text passed to the parser on read.
        return new JsonPrimitive(src.toString());
    }

    public Geometry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeParsed(json, typeOfT, context);
    }

    /**
     * A parse failure does not abort the enclosing document. The field just becomes null.
     */
    public Geometry deserializeParsed(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Geometry parsed = null;
        try {
            parsed = new WKTReader().read(json.getAsJsonPrimitive().getAsString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsed;
    }
}
