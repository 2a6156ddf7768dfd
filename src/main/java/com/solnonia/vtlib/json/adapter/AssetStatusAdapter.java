/*
 * Serializes AssetStatus, swapping its vehicle asset reference between the local id held in the
 * object and the asset's server id carried in JSON as "assetId". Reading looks the asset up by
 * server id through AssetDbHelper and writing looks it up by local id. Either way, the reference
 * is only carried when the asset is stored locally.
 */
package com.solnonia.vtlib.json.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetStatusAdapter extends ExcludedFieldsAdapterFactory<AssetStatus> {

    private final AssetDbHelper provider;

    public AssetStatusAdapter(AssetDbHelper provider) {
        super(AssetStatus.class);
        this.provider = provider;

        excludeFields("assetId");
    }

    @Override
    protected AssetStatus applyExtraFields(AssetStatus assetStatus, Map<String, JsonElement> fields) {
        String key;

        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            key = entry.getKey();
            switch (key) {
                case "assetId":
                    // The value must be numeric, or getAsLong throws.
                    final long serverId = entry.getValue().getAsLong();
                    final IAsset asset = provider.findByServerId(serverId);
                    // An unknown server id leaves the status's vehicle asset id untouched.
                    if (asset != null) {
                        assetStatus.setVehicleAssetId(asset.getLocalId());
                    }
                    break;
            }
        }

        return assetStatus;
    }

    @Override
    protected Map<String, JsonElement> getExtraFields(AssetStatus object, List<String> fields) {
        final Map<String, JsonElement> map = new HashMap<>();

        for (String field : fields) {
            switch (field) {
                case "assetId":
                    // A null local id, or one with no stored asset, omits "assetId".
                    if (object.getVehicleAssetId() != null) {
                        final IAsset asset = provider.findById(object.getVehicleAssetId());
                        if (asset != null) {
                            map.put(field, new JsonPrimitive(asset.getServerId()));
                        }
                    }
                    break;
            }
        }

        return map;
    }
}
