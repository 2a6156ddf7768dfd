/*
 * Converts an Asset to and from JSON, handling three fields by hand: custom name/value fields,
 * DVIR form references and the asset group. The constructor registers these names with
 * excludeFields. applyExtraFields sends each received key to a parse helper, and getExtraFields
 * builds the matching JSON for each requested name. Form references are swapped between local ids
 * in the asset and server ids in JSON through the DvirFormProvider, so a form is only carried when
 * the provider already holds it.
 */
package com.solnonia.vtlib.json.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnonia.model.IAssetGroup;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.AssetGroup;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.base.DvirFormProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetAdapter extends ExcludedFieldsAdapterFactory<Asset> {

    /**
     * Looks up DVIR forms by local id when writing and by server id when reading.
     */
    private final DvirFormProvider provider;

    public AssetAdapter(DvirFormProvider provider) {
        super(Asset.class);
        this.provider = provider;

        // Each name here has a matching case in applyExtraFields and getExtraFields.
        excludeFields("fields", "formIds", "assetGroup");
    }

    @Override
    protected Asset applyExtraFields(Asset asset, Map<String, JsonElement> fields) {
        String key;

        // Keys other than the three handled names fall through the switch and are ignored. Each
        // helper reads its value back from the map by key rather than from the entry.
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            key = entry.getKey();
            switch (key) {
                case "fields":
                    parseFields(asset, fields);
                    break;
                case "formIds":
                    parseDvirForms(asset, fields);
                    break;
                case "assetGroup":
                    parseAssetGroup(asset, fields);
                    break;
            }
        }

        return asset;
    }

    @Override
    protected Map<String, JsonElement> getExtraFields(Asset asset, List<String> fields) {
        final Map<String, JsonElement> map = new HashMap<>();

        // Only names present in fields are written; an unknown name adds nothing to the map.
        for (String field : fields) {
            switch (field) {
                case "fields":
                    // Each map entry becomes an object with "name" and "value"; for a map of
                    // color=red and vin=null this yields two objects, the second with value "".
                    final JsonArray fieldsArray = new JsonArray();
                    for (Map.Entry<String, String> entry : asset.getFieldMap()
                                                                .entrySet()) {
                        final JsonObject field1 = new JsonObject();
                        field1.addProperty("name", entry.getKey());
                        field1.addProperty("value",
                                entry.getValue() == null ? "" : entry.getValue());
                        fieldsArray.add(field1);
                    }
                    map.put(field, fieldsArray);
                    break;
                case "formIds":
                    final JsonArray formsArray = new JsonArray();
                    // Forms not found locally are skipped, so this array can be shorter than the
                    // asset's form id list. Each entry is the form's getServerId value.
                    for (long formId : asset.getFormIdsArray()) {
                        final DvirForm dvirForm = provider.findById(formId);
                        if (dvirForm != null) {
                            formsArray.add(dvirForm.getServerId());
                        }
                    }
                    map.put(field, formsArray);
                    break;
                case "assetGroup":
                    final IAssetGroup assetGroup = asset.getGroup();
                    // An asset with no group leaves "assetGroup" out of the result instead of
                    // writing a null.
                    if (assetGroup != null) {
                        final JsonObject assetGroupObj = new JsonObject();
                        // "id" carries the group's getServerId value, and parseAssetGroup reads
                        // it back as the server id.
                        assetGroupObj.addProperty("id", assetGroup.getServerId());
                        assetGroupObj.addProperty("name", assetGroup.getName());
                        assetGroupObj.addProperty("useImage", assetGroup.getUseImage());
                        map.put(field, assetGroupObj);
                    }
                    break;
            }
        }

        return map;
    }

    private void parseFields(Asset asset, Map<String, JsonElement> fields) {
        // Throws if "fields" is not a JSON array or an element is not an object.
        final JsonArray fieldsArray = fields.get("fields").getAsJsonArray();
        for (int i = 0; i < fieldsArray.size(); i++) {
            JsonObject fieldObj = fieldsArray.get(i).getAsJsonObject();
            String fieldName = fieldObj.get("name").getAsString();
            JsonElement valueElement = fieldObj.get("value");
            // An entry without a "value" key is stored as an empty string, the same form
            // getExtraFields writes for nulls. An entry without "name" throws.
            String value = valueElement == null ? "" : valueElement.getAsString();
            asset.putField(fieldName, value);
        }
    }

    private void parseDvirForms(Asset asset, Map<String, JsonElement> fields) {
        // "formIds" must be a JSON array of numbers.
        final JsonArray formsArray = fields.get("formIds").getAsJsonArray();
        for (JsonElement formId : formsArray) {
            // Each entry is a form's server id, appended in array order as the form's local id.
            // Forms not found locally are skipped, and each id must be numeric or getAsLong throws.
            final DvirForm dvirForm = provider.findByServerId(formId.getAsLong());
            if (dvirForm != null) {
                asset.addFormId(dvirForm.getLocalId());
            }
        }
    }

    private void parseAssetGroup(Asset asset, Map<String, JsonElement> fields) {
        // A new group is always built, so a present "assetGroup" key replaces whatever group the
        // asset had, even when the object is empty.
        final IAssetGroup assetGroup = new AssetGroup();

        final JsonObject assetGroupObject = fields.get("assetGroup").getAsJsonObject();
        // Each property is optional; a missing or JSON null one keeps the new group's default for
        // that field. For an object holding only "name": "Trucks", only the name is set.
        if (assetGroupObject.has("id") && !assetGroupObject.get("id").isJsonNull()) {
            assetGroup.setServerId(assetGroupObject.get("id").getAsLong());
        }
        if (assetGroupObject.has("name") && !assetGroupObject.get("name").isJsonNull()) {
            assetGroup.setName(assetGroupObject.get("name").getAsString());
        }
        if (assetGroupObject.has("useImage") && !assetGroupObject.get("useImage").isJsonNull()) {
            assetGroup.setUseImage(assetGroupObject.get("useImage").getAsBoolean());
        }
        asset.setAssetGroup(assetGroup);
    }
}
