/*
 * Reads only; it pulls the "name" string from a JSON object and resolves it with the enum's
 * valueOf, so the JSON text must spell a UserPermission constant exactly.
 */
package com.solnonia.vtlib.json.adapters;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnonia.model.impl.UserPermission;

import java.lang.reflect.Type;

/**
 * Deserializes a UserPermission from the "name" field of its JSON object;
 * an unknown name yields null.
 */

public class UserPermissionAdapter implements JsonDeserializer<UserPermission> {
    private static final String TAG = "h";

    @Override
    public UserPermission deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeUserPermission(json, typeOfT, context);
    }

    public UserPermission deserializeUserPermission(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObj = json.getAsJsonObject();
        // A missing "name" member makes this line throw, since it runs before the try.
        String name = jsonObj.get("name").getAsString();

        try {
            // valueOf is case-sensitive, so a name that differs from a constant only in case
            // throws IllegalArgumentException, which is logged and turned into null.
            return UserPermission.valueOf(name);
        } catch (IllegalArgumentException|NullPointerException e) {
            Log.w(TAG, "Error parsing enum UserPermission from name '" + name + "'", e);
            return null;
        }
    }
}
