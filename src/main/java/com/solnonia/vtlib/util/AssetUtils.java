package com.solnonia.vtlib.util;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;

/** Asset facts that the vehicle-bus connections need. */
public class AssetUtils {

    /** The ELD device that the asset names, or null when it names none. */
    public static VbusDeviceName getAssetVbusService(IAsset asset) {
        return asset == null ? null : VbusDeviceName.fromNameOrLabel(asset.getEldDevice());
    }
}
