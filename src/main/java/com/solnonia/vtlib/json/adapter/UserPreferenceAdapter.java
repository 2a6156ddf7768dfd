/*
 * Sends user preferences as JSON and rewrites stringVal so that vehicle and trailer references
 * carry server ids instead of local ids. Reading stores stringVal as received, with no reverse
 * mapping. Writing checks the preference key against string resources. For the single vehicle or
 * trailer asset key with a LONG_PREF type, the local id is replaced by the asset's server id. For
 * the attached-trailers key, the id list is resolved in one findByIds call and rejoined as
 * comma-separated server ids.
 */
package com.solnonia.vtlib.json.adapter;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.PrefType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.model.impl.UserPreference;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;

import java8.util.J8Arrays;
import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPreferenceAdapter extends ExcludedFieldsAdapterFactory<UserPreference> {

    private final Context context;
    private final AssetDbHelper assetProvider;

    public UserPreferenceAdapter(Context context, AssetDbHelper assetProvider) {
        super(UserPreference.class);
        this.context = context;
        this.assetProvider = assetProvider;
        excludeFields("stringVal");
    }

    @Override protected UserPreference applyExtraFields(UserPreference model, Map<String, JsonElement> fields) {
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            switch (entry.getKey()) {
                case "stringVal":
                    model.setStringVal(entry.getValue().getAsString());
                    break;
            }
        }
        return model;
    }

    @Override protected Map<String, JsonElement> getExtraFields(UserPreference model, List<String> fieldsRequested) {
        Map<String, JsonElement> fields = new HashMap<>();

        for (String field : fieldsRequested) {
            switch (field) {
                case "stringVal":
                    // getValue() is sent unchanged for every other preference. It is also the
                    // fallback when no asset is found.
                    String value = model.getValue();
                    if (model.getKey().equals(context.getString(R.string.key_prefs_vehicle_asset_id)) || model.getKey().equals(context.getString(R.string.key_prefs_trailer_asset_id))) {
                        // A vehicle or trailer key with any other pref type is sent with its raw
                        // value.
                        if (model.getPrefType() == PrefType.LONG_PREF) {
                            // The stored value must parse as a long, since Long.parseLong throws
                            // on anything else.
                            IAsset asset = assetProvider.findById(Long.parseLong(model.getValue()));
                            if (asset != null) value = String.valueOf(asset.getServerId());
                        }
                    } else if (model.getKey().equals(context.getString(R.string.key_prefs_attached_trailer_ids))) {
                        // getValue() holds a comma-separated id list, and tokens that are not all
                        // digits are dropped. For example, "12, 7,x" keeps only "12", because " 7"
                        // contains a space.
                        List attachedIds = J8Arrays.stream(model.getValue().split(","))
                                .filter((Predicate<String>) token -> token.matches("^[0-9]+$"))
                                .map((Function<String, Long>) Long::valueOf)
                                .collect(Collectors.toList());
                        // The result lists the server id of each asset that findByIds returns, in
                        // the order returned, separated by commas.
                        value = (String) StreamSupport.stream(assetProvider.findByIds(attachedIds))
                                .map((Function<IAsset, String>) attached -> String.valueOf(attached.getServerId()))
                                .collect(Collectors.joining(","));
                    }

                    JsonPrimitive primitive = new JsonPrimitive(value);
                    fields.put(field, primitive);
                    break;
            }
        }
        return fields;
    }
}
