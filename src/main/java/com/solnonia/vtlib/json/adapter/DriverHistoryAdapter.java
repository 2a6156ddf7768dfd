/*
 * Serializes DriverHistory with four hand-coded fields: the vehicle asset reference, the id of
 * whoever requested a change, and co-driver user ids and usernames. The asset reference is swapped
 * between local and server id through AssetDbHelper. Each co-driver list is carried in JSON as one
 * comma-separated string. applyExtraFields splits and converts the incoming values, and
 * getExtraFields joins them again with TextUtils.join.
 */
package com.solnonia.vtlib.json.adapter;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverHistoryAdapter extends ExcludedFieldsAdapterFactory<DriverHistory> {

    private final AssetDbHelper provider;

    public DriverHistoryAdapter(AssetDbHelper provider) {
        super(DriverHistory.class);
        this.provider = provider;

        excludeFields("assetId", "changeRequestedBy", "coDriverUserIds", "coDriverUsernames");
    }

    @Override
    protected DriverHistory applyExtraFields(DriverHistory driverHistory,
                                        Map<String, JsonElement> fields) {
        String key;
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            key = entry.getKey();
            switch (key) {
                case "assetId":
                    // An unknown server id leaves the history's vehicle asset id as it was.
                    final long serverId = entry.getValue().getAsLong();
                    final IAsset asset = provider.findByServerId(serverId);
                    if (asset != null) {
                        driverHistory.setVehicleAssetId(asset.getLocalId());
                    }
                    break;
                case "changeRequestedBy":
                    driverHistory.setChangeRequestedBy(entry.getValue()
                                                            .getAsLong());
                    break;
                case "coDriverUserIds":
                    // Long.parseLong does not trim, so "12,x, 7" keeps only 12: "x" and " 7" each
                    // throw, are logged and are skipped. Empty pieces, such as the middle of
                    // "12,,7", are skipped without a log, and an empty string yields an empty
                    // list.
                    String[] ids = entry.getValue()
                                        .getAsString()
                                        .split(",");
                    List<Long> userIds = new ArrayList<>(ids.length);
                    for (String id : ids) {
                        if (!TextUtils.isEmpty(id)) {
                            try {
                                userIds.add(Long.parseLong(id));
                            } catch (NumberFormatException e) {
                                Log.e(DriverHistoryAdapter.class.getSimpleName(),
                                      "Invalid co-driver id.",
                                      e);
                            }
                        }
                    }
                    driverHistory.setCoDriverUserIds(userIds);
                    break;
                case "coDriverUsernames":
                    // Reuses the ids variable declared in the case above, since switch cases share
                    // one scope. Empty names between commas are kept here: "ann,,bo" gives ann, an
                    // empty name and bo, while String.split drops trailing empties.
                    ids = entry.getValue()
                               .getAsString()
                               .split(",");
                    driverHistory.setCoDriverUsernames(new ArrayList(Arrays.asList(ids)));
            }
        }

        return driverHistory;
    }

    @Override
    protected Map<String, JsonElement> getExtraFields(DriverHistory object, List<String> fields) {
        final Map<String, JsonElement> map = new HashMap<>();

        for (String field : fields) {
            switch (field) {
                case "assetId":
                    if (object.getVehicleAssetId() != null) {
                        final IAsset asset = provider.findById(object.getVehicleAssetId());
                        if (asset != null) {
                            map.put(field, new JsonPrimitive(asset.getServerId()));
                        }
                    }
                    break;
                case "changeRequestedBy":
                    // Zero or negative values are treated as unset and omitted.
                    if (object.getChangeRequestedBy() > 0) {
                        map.put(field, new JsonPrimitive(object.getChangeRequestedBy()));
                    }
                    break;
                case "coDriverUserIds":
                    // An empty id list joins to "", which applyExtraFields reads back as an empty
                    // list.
                    if (object.getCoDriverUserIds() != null) {
                        // Joined with commas to match the split in applyExtraFields.
                        map.put(field, new JsonPrimitive(TextUtils.join(",",
                                                                        object.getCoDriverUserIds())));
                    }
                    break;
                case "coDriverUsernames":
                    // An empty list joins to "", which applyExtraFields reads back as one empty
                    // username.
                    if (object.getCoDriverUsernames() != null) {
                        map.put(field, new JsonPrimitive(TextUtils.join(",",
                                                                        object.getCoDriverUsernames())));
                    }
            }
        }

        return map;
    }
}
