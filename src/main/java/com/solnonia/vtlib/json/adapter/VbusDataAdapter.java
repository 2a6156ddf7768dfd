/*
 * Converts vehicle bus readings to and from JSON, handling the asset, the driver history and three
 * on/off flags by hand. Incoming asset and driver history server ids are looked up so that the
 * matching local ids can be stored. Incoming flags are integers, and any positive value means on.
 * On the way out, the local ids are looked up again so that server ids can be sent, and each
 * non-null flag is written as 1 or 0. applyExtraFields finishes by passing the model to the base
 * class.
 */
package com.solnonia.vtlib.json.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.vtlib.json.ExcludedFieldsAdapterFactory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VbusDataAdapter extends ExcludedFieldsAdapterFactory<VbusData> {

    private final AssetDbHelper assetProvider;
    private final DriverHistoryDao driverHistoryProvider;

    public VbusDataAdapter(AssetDbHelper assetProvider, DriverHistoryDao driverHistoryProvider) {
        super(VbusData.class);

        this.assetProvider = assetProvider;
        this.driverHistoryProvider = driverHistoryProvider;

        // These five names are exactly the keys that both switches below handle.
        excludeFields("assetId", "driverHistoryId", "ignition", "ptoStatus", "seatBelt");
    }

    @Override protected VbusData applyExtraFields(VbusData model, Map<String, JsonElement> fields) {
        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            switch (entry.getKey()) {
                case "assetId":
                    long assetId = entry.getValue().getAsLong();
                    // The local asset's localId becomes the model's asset id. If the asset is
                    // unknown, the id stays unset.
                    IAsset asset = assetProvider.findByServerId(assetId);
                    if (asset != null) model.setVehicleAssetId(asset.getLocalId());
                    break;
                case "ignition":
                    // Any value above zero counts as on, so 1 or 2 gives true while 0 or -1 gives
                    // false.
                    boolean ignition = entry.getValue().getAsInt() > 0;
                    model.setIgnition(ignition);
                    break;
                case "driverHistoryId":
                    long driverHistoryId = entry.getValue().getAsLong();
                    // Works like assetId: an unknown server id leaves the driver history id unset.
                    IDriverHistory driverHistory = (IDriverHistory) driverHistoryProvider.findByServerId(driverHistoryId);
                    if (driverHistory != null) model.setDriverHistoryId(driverHistory.getLocalId());
                    break;
                case "ptoStatus":
                    boolean pto = entry.getValue().getAsInt() > 0;
                    model.setPtoStatus(pto);
                    break;
                case "seatBelt":
                    boolean seatBelt = entry.getValue().getAsInt() > 0;
                    model.setSeatBelt(seatBelt);
                    break;
            }
        }
        return super.applyExtraFields(model, fields);
    }

    @Override protected Map<String, JsonElement> getExtraFields(VbusData model, List<String> fieldsRequested) {
        Map<String, JsonElement> fields = new HashMap<>();

        for (String field : fieldsRequested) {
            // je holds a looked-up id. If it is still null after the switch, nothing is added
            // through it for that field.
            JsonElement je = null;
            switch (field) {
                case "assetId":
                    // A null asset id, or one that matches no local asset, leaves assetId out of
                    // the output.
                    if (model.getVehicleAssetId() != null) {
                        IAsset asset = assetProvider.findById(model.getVehicleAssetId());
                        if (asset != null) {
                            je = new JsonPrimitive(asset.getServerId());
                        }
                    }
                    break;
                case "ignition":
                    if (model.getIgnition() != null) {
                        // Booleans go out as 1 or 0 to match how applyExtraFields reads them. A null flag
                        // omits the field.
                        int value = model.getIgnition() ? 1 : 0;
                        // The flag cases put their value straight into the map, so only the id
                        // cases go through je, and both routes fill the same map.
                        fields.put(field, new JsonPrimitive(value));
                    }
                    break;
                case "driverHistoryId":
                    if (model.getDriverHistoryId() != null) {
                        // Maps the local id to the server id, the reverse of applyExtraFields.
                        IDriverHistory driverHistory = (IDriverHistory) driverHistoryProvider.findById(model.getDriverHistoryId());
                        if (driverHistory != null) {
                            je = new JsonPrimitive(driverHistory.getServerId());
                        }
                    }
                    break;
                case "ptoStatus":
                    if (model.getPtoStatus() != null) {
                        int value = model.getPtoStatus() ? 1 : 0;
                        fields.put(field, new JsonPrimitive(value));
                    }
                    break;
                case "seatBelt":
                    if (model.getSeatBelt() != null) {
                        int value = model.getSeatBelt() ? 1 : 0;
                        fields.put(field, new JsonPrimitive(value));
                    }
                    break;
            }
            if (je != null) {
                fields.put(field, je);
            }
        }
        return fields;
    }
}
