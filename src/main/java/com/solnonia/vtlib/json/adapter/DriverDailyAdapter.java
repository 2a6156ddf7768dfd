/*
 * Serializes DriverDaily, hand-coding six fields whose JSON form differs from the object: a
 * deferral timestamp as a string, HOS exceptions as one joined string, custom fields as a
 * name/value array, and vehicle, trailer and attached-trailer lists as strings handled by
 * AssetChangeFormatter. applyExtraFields reads each key into the daily, and getExtraFields writes
 * each requested name back with the matching conversion. No providers are involved, so the adapter
 * keeps no state of its own.
 */
package com.solnonia.vtlib.json.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solnonia.drivertraq.certify.AssetChangeFormatter;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.util.DateTimeParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DriverDailyAdapter extends ExcludedFieldsAdapterFactory<DriverDaily> {

    public DriverDailyAdapter() {
        super(DriverDaily.class);

        // Each name here has a matching case in applyExtraFields and getExtraFields.
        excludeFields("attachedTrailers",
                      "caOffDutyDeferral",
                      "exceptions",
                      "fields",
                      "trailerId",
                      "vehicleId");
    }

    @Override
    protected DriverDaily applyExtraFields(DriverDaily driverDaily, Map<String, JsonElement> fields) {
        String key;

        // Keys not registered in the constructor fall through the switch and are ignored.
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            key = entry.getKey();
            switch (key) {
                case "caOffDutyDeferral":
                    final DateTime dateTime = DateTimeParser.parse(entry.getValue().getAsString());
                    // Times at or near the epoch are treated as unset
                    if (dateTime.getMillis() > 1000) {
                        // For example, a parsed time 500 ms after the epoch is dropped, while one
                        // at 1001 ms is stored.
                        driverDaily.setCanOffDutyDeferral(dateTime);
                    }
                    break;
                case "exceptions":
                    // Exceptions arrive as one string, which parseExceptions splits. getExtraFields
                    // writes them back with joinExceptions.
                    driverDaily.setExceptions(HosException.parseExceptions(entry.getValue()
                                                                                .getAsString()));
                    break;
                case "fields":
                    // "fields" must be a JSON array. parseFieldMap turns its elements into a map
                    // that replaces the daily's field map.
                    final JsonArray fieldsArray = entry.getValue().getAsJsonArray();
                    if (fieldsArray.isJsonArray()) {
                        driverDaily.setFields(parseFieldMap(fieldsArray));
                    }
                    break;
                case "vehicleId":
                    // Each of the three asset-list strings is parsed by AssetChangeFormatter.parse
                    // and reduced by toAssetList; getExtraFields writes them back with
                    // AssetChangeFormatter.format.
                    final String vehiclesUsed = entry.getValue().getAsString();
                    driverDaily.setListOfVehiclesUsed(
                            AssetChangeFormatter.toAssetList(
                                    AssetChangeFormatter.parse(vehiclesUsed)));
                    break;
                case "trailerId":
                    final String trailersUsed = entry.getValue().getAsString();
                    driverDaily.setListOfTrailersUsed(
                            AssetChangeFormatter.toAssetList(
                                    AssetChangeFormatter.parse(trailersUsed)));
                    break;
                case "attachedTrailers":
                    final String trailerList = entry.getValue().getAsString();
                    driverDaily.setAttachedTrailerNames(
                            AssetChangeFormatter.toAssetList(
                                    AssetChangeFormatter.parse(trailerList)));
                    break;
            }
        }

        return driverDaily;
    }

    @Override
    protected Map<String, JsonElement> getExtraFields(DriverDaily object, List<String> fields) {
        final Map<String, JsonElement> map = new HashMap<>();

        for (String field : fields) {
            switch (field) {
                case "caOffDutyDeferral":
                    // A null deferral omits the key; a set one is written as the DateTime's ISO
                    // 8601 toString form.
                    if (object.getCanOffDutyDeferral() != null) {
                        map.put(field, new JsonPrimitive(object.getCanOffDutyDeferral()
                                                                .toString()));
                    }
                    break;
                case "exceptions":
                    // An empty exception list omits "exceptions" rather than writing an empty
                    // string.
                    if (object.getExceptions()
                              .size() > 0) {
                        final String exceptions = HosException.joinExceptions(object.getExceptions());
                        map.put(field, new JsonPrimitive(exceptions));
                    }
                    break;
                case "fields":
                    // "fields" is always written, as an empty array when the map is empty.
                    map.put(field, toFieldArray(object.getFieldMap()));
                    break;
                case "vehicleId":
                    // The three asset lists are always written, whatever
                    // AssetChangeFormatter.format returns for them.
                    final String usedAssets = AssetChangeFormatter.format(object.getListOfVehiclesUsed());
                    map.put(field, new JsonPrimitive(usedAssets));
                    break;
                case "trailerId":
                    final String trailers = AssetChangeFormatter.format(object.getListOfTrailersUsed());
                    map.put(field, new JsonPrimitive(trailers));
                    break;
                case "attachedTrailers":
                    final String attachedTrailers = AssetChangeFormatter.format(object.getAttachedTrailerNames());
                    map.put(field, new JsonPrimitive(attachedTrailers));
                    break;
            }
        }

        return map;
    }

    /**
     * Builds a map from elements that each carry "name" and "value"; for one element with name a
     * and value 1 and another with only name b, it returns a=1 and b=null.
     */
    private Map<String, String> parseFieldMap(JsonArray jsonArray) {
        final Map<String, String> fieldMap = new HashMap<>();
        JsonObject fieldObj;

        for (int i = 0; i < jsonArray.size(); i++) {
            fieldObj = jsonArray.get(i).getAsJsonObject();
            String fieldName = fieldObj.get("name").getAsString();
            // Every entry needs a "name", or this throws; a null "value" is left out when written,
            // so a missing or null one reads as null. For duplicate names, the last value wins.
            final JsonElement valueElement = fieldObj.get("value");
            String value = valueElement == null || valueElement.isJsonNull() ? null : valueElement.getAsString();
            fieldMap.put(fieldName, value);
        }

        return fieldMap;
    }

    private JsonArray toFieldArray(Map<String, String> fieldMap) {
        final JsonArray fieldArray = new JsonArray();
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            final JsonObject field = new JsonObject();
            field.addProperty("name", entry.getKey());
            // A null map value becomes a JSON null here; parseFieldMap reads both a JSON null and
            // an absent "value" as null.
            field.addProperty("value", entry.getValue());
            fieldArray.add(field);
        }
        return fieldArray;
    }
}
