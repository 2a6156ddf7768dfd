/*
 * Carries a job site's free-form key/value fields as a nested JSON object under "fields", while
 * the base factory handles the other members. Reading copies each property into the model as a
 * string, and writing builds one object from the model's field map. Both directions turn null into
 * an empty string, so a null value does not survive a round trip.
 */
package com.solnonia.vtlib.json.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.model.impl.JobSite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobSiteAdapter extends ExcludedFieldsAdapterFactory<JobSite> {

    public JobSiteAdapter() {
        super(JobSite.class);
        excludeFields("fields");
    }

    @Override protected JobSite applyExtraFields(JobSite model, Map<String, JsonElement> fields) {
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            switch (entry.getKey()) {
                case "fields":
                    JsonObject jo = entry.getValue().getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : jo.entrySet()) {
                        String key = e.getKey();
                        JsonElement element = e.getValue();
                        // For example, {"gate":null,"bay":5} stores gate as "" and bay as "5".
                        String value = element == null || element.isJsonNull() ? "" : element.getAsString();
                        model.putField(key, value);
                    }
                    break;
            }
        }
        return model;
    }

    @Override protected Map<String, JsonElement> getExtraFields(JobSite model, List<String> fieldsRequested) {
        Map<String, JsonElement> fields = new HashMap<>();

        for (String field : fieldsRequested) {
            switch (field) {
                case "fields":
                    JsonObject root = new JsonObject();
                    // An empty field map still produces an empty object under "fields".
                    for (Map.Entry<String, String> entry : model.getFieldMap().entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue() == null ? "" : entry.getValue();
                        root.addProperty(key, value);
                    }
                    fields.put(field, root);
                    break;
            }
        }
        return fields;
    }
}
