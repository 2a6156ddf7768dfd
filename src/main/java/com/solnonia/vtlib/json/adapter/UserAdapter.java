/*
 * Reads a user's permissions from JSON into the model and leaves the other fields to the base
 * factory. Each entry of the "permissions" array is an object whose "name" is matched exactly
 * against the UserPermission constant names. Names with no matching constant are logged and
 * skipped, so one unknown permission does not fail the whole user. Only the reading direction is
 * overridden here.
 */
package com.solnonia.vtlib.json.adapter;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.model.impl.User;

import java.util.Map;

public class UserAdapter extends ExcludedFieldsAdapterFactory<User> {

    public UserAdapter() {
        super(User.class);
        excludeFields("permissions");
    }

    @Override protected User applyExtraFields(User model, Map<String, JsonElement> fields) {
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            switch (entry.getKey()) {
                case "permissions":
                    JsonArray array = entry.getValue().getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject obj = array.get(i).getAsJsonObject();
                        String key = obj.get("name").getAsString();
                        UserPermission perm = parsePermission(key);
                        if (perm != null) model.addPermission(perm);
                    }
                    break;
            }
        }
        return model;
    }

    private UserPermission parsePermission(String permissionName) {
        try {
            // valueOf is case-sensitive, so a name that differs from a constant only in letter
            // case returns null here.
            return UserPermission.valueOf(permissionName);
        } catch (IllegalArgumentException e) {
            Log.w(getClass().getSimpleName(), "Invalid UserPermission :" + permissionName, e);
        }
        return null;
    }
}
