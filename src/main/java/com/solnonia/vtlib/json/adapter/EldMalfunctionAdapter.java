/*
 * Converts ELD malfunction records to JSON, handling only the vehicle asset link by hand. Incoming
 * JSON sets the asset id through a Builder seeded from the parsed model. Outgoing JSON resolves
 * the stored asset id through the asset helper and sends that asset's server id.
 */
package com.solnonia.vtlib.json.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EldMalfunctionAdapter extends ExcludedFieldsAdapterFactory<EldMalfunction> {

    private final AssetDbHelper assetProvider;

    public EldMalfunctionAdapter(AssetDbHelper assetProvider) {
        super(EldMalfunction.class);
        this.assetProvider = assetProvider;
        excludeFields("assetId");
    }

    @Override protected EldMalfunction applyExtraFields(EldMalfunction model, Map<String, JsonElement> fields) {
        // The model is copied into a Builder, so the method returns the object that build()
        // produces rather than the model passed in.
        EldMalfunction.Builder builder = new EldMalfunction.Builder(model);
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            switch (entry.getKey()) {
                case "assetId":
                    long assetId = entry.getValue().getAsLong();
                    // The value is stored as received, without any server-to-local lookup, while
                    // getExtraFields looks the stored id up with findById.
                    builder.setVehicleAssetId(assetId);
                    break;
            }
        }
        return builder.build();
    }

    @Override protected Map<String, JsonElement> getExtraFields(EldMalfunction model, List<String> fieldsRequested) {
        Map<String, JsonElement> fields = new HashMap<>();

        for (String field : fieldsRequested) {
            switch (field) {
                case "assetId":
                    IAsset asset = assetProvider.findById(model.getVehicleAssetId());
                    // If no asset matches the stored id, assetId is left out of the output.
                    if (asset != null) {
                        fields.put(field, new JsonPrimitive(asset.getServerId()));
                    }
                    break;
            }
        }
        return fields;
    }
}
