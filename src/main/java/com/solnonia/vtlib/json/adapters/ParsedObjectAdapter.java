package com.solnonia.vtlib.json.adapters;

import com.g.a.b.i_2;
import com.g.a.e.h_2;
import com.g.a.e.k;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * This class, tells Gson how to serialize and deserialize i_2 objects from the JSON body
 * to a i_2
 *
 * The string value is parsed to a i_2 object using the deserialize method; on a parse error
 * null is returned.
 */

public class ParsedObjectAdapter implements JsonDeserializer<i_2>, JsonSerializer<i_2> {

    public JsonElement serialize(i_2 src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeParsed(src, typeOfSrc, context);
    }

    public JsonElement serializeParsed(i_2 src, Type typeOfSrc, JsonSerializationContext context) {
        // Writes the value's toString, which is the text passed to the parser on read.
        return new JsonPrimitive(src.toString());
    }

    public i_2 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeParsed(json, typeOfT, context);
    }

    /**
     * A parse failure does not abort the enclosing document. The field just becomes null.
     */
    public i_2 deserializeParsed(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        i_2 parsed = null;
        try {
            parsed = new k().a(json.getAsJsonPrimitive().getAsString());
        } catch (h_2 e) {
            e.printStackTrace();
        }

        return parsed;
    }
}
