/*
 * Lists the equipment visible to the session's sets as JSON for holders of PERMISSION.
 * HOS_EQUIPMENT_TYPE selects an AssetType by exact constant name, defaults to Vehicle when absent,
 * and skips filtering when it is "All"; any other value gets error 90. Each entry is marked
 * selected when it is the preference vehicle or one of the attached trailers. The reply echoes
 * REQUEST_CODE.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.ArrayList;
import java.util.List;

class GetEquipmentListReceiver extends AbstractReceiver {
    private final AssetDbHelper assetDbHelper;
    private final Gson gson;

    GetEquipmentListReceiver(Context context, AssetDbHelper assetDbHelper, Gson gson, Intent intent) {
        super(context, intent);
        this.assetDbHelper = assetDbHelper;
        this.gson = gson;
    }

    /**
     * Gson serializes these private fields under their own names, with the type as its enum
     * constant name, so these names form the reply's JSON keys.
     */
    private static class EquipmentListOptionModel {

        private final long equipmentClientId;
        private final String equipmentName;
        private final AssetType equipmentType;
        private final boolean selected;

        EquipmentListOptionModel(long equipmentClientId, String equipmentName, AssetType equipmentType, boolean selected) {
            this.equipmentClientId = equipmentClientId;
            this.equipmentName = equipmentName;
            this.equipmentType = equipmentType;
            this.selected = selected;
        }
    }

    public void handleRequest() {
        String requestedEquipmentType = getIntent().getStringExtra("HOS_EQUIPMENT_TYPE");
        // An absent type means vehicles only, not all equipment.
        if (requestedEquipmentType == null) requestedEquipmentType = AssetType.Vehicle.name();

        long[] setIds = getUserSession().getSetIds();
        List<IAsset> equipments = assetDbHelper.findVisible(setIds);

        // The "All" match is case-sensitive, so "all" falls through to valueOf, fails, and gets
        // error 90.
        if (!requestedEquipmentType.equals("All")) {
            try {
                final AssetType requestedType = AssetType.valueOf(requestedEquipmentType);
                // Replaces the list with only the assets of the requested type; the unfiltered
                // list from findVisible is used only for "All".
                equipments = StreamSupport.stream(equipments)
                        .filter((Predicate<IAsset>) iAsset -> iAsset.getAssetType() == requestedType)
                        .collect(Collectors.toCollection(ArrayList::new));
            } catch (Exception e) {
                replyError(90, "Unknown specified equipment type");
                return;
            }
        }

        List<EquipmentListOptionModel> result = StreamSupport.stream(equipments)
                .map((Function<IAsset, EquipmentListOptionModel>) input -> {
                    long equipmentClientId = input.getLocalId();
                    String equipmentName = input.getName();
                    AssetType equipmentType = input.getAssetType();
                    // The && binds tighter than ||, so an asset is selected when it is the
                    // preference vehicle, or when the trailer list is non-null and contains its
                    // id; for vehicle 7 and trailers [12], asset 12 is selected and asset 3 is
                    // not.
                    boolean selected = getUserPreferences().getVehicleAssetId() == input.getLocalId() || getUserPreferences().getAttachedTrailerAssetIds() != null && getUserPreferences().getAttachedTrailerAssetIds().contains(input.getLocalId());
                    return new EquipmentListOptionModel(equipmentClientId, equipmentName, equipmentType, selected);
                })
                .collect(Collectors.toCollection(ArrayList::new));

        Intent resultIntent = new Intent(getIntent().getAction().concat("_RESULT"));
        resultIntent.putExtra("RESULT_CODE", Activity.RESULT_OK);
        resultIntent.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1));
        resultIntent.putExtra("HOS_EXTRA_EQUIPMENTS_JSON", gson.toJson(result));

        getContext().sendBroadcast(resultIntent, PERMISSION);
    }
}
