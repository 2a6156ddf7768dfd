/*
 * Edits an existing vehicle's plate, state, VIN and device fields from intent extras, for fleet or
 * asset admins only. Checks run in order: permission (2), name present (62), asset found (62),
 * asset is a vehicle (61), VIN valid (60). Only non-empty extras overwrite fields, so omitted ones
 * keep their values. The asset is then saved; a count above zero requests an asset sync and
 * replies OK, and anything else replies 63.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.VinValidator;

class VehicleUpdateReceiver extends AbstractReceiver {
    private final AssetManager equipmentUtil;
    private final SyncManager syncHelper;
    private final UserPermissionChecker userUtils;

    VehicleUpdateReceiver(Context context, Intent intent, AssetManager equipmentUtil, SyncManager syncHelper, UserPermissionChecker userUtils) {
        super(context, intent);
        this.equipmentUtil = equipmentUtil;
        this.syncHelper = syncHelper;
        this.userUtils = userUtils;
    }

    @Override
    public void validateSession() {

        IAsset asset;

        // The permission check runs before any lookup, so an unauthorised caller gets error 2
        // whatever name it sends.
        if (!userUtils.isFleetOrAssetAdmin(getUserPreferences().getUserServerId())) {
            replyError(2, "You are not authorized to edit vehicles");
            return;
        }

        String vehicleName = getIntent().getStringExtra("HOS_VU_VEHICLE_NAME");

        if (vehicleName == null) {
            replyError(62, "vehicle name is null");
            return;
        }

        asset = equipmentUtil.getAssetByName(vehicleName);

        if (asset == null) {
            replyError(62, "Unknown vehicle name");
            return;
        } else {
            if (asset.getAssetType() != AssetType.Vehicle) {
                replyError(61, "Not a vehicle");
                return;
            }
        }

        String licensePlate = getIntent().getStringExtra("HOS_VU_LICENSE_PLATE");
        String licensePlateState = getIntent().getStringExtra("HOS_VU_LICENSE_PLATE_STATE");
        String vin = getIntent().getStringExtra("HOS_VU_VIN");
        String vbusDevice = getIntent().getStringExtra("HOS_VU_VBUS_DEVICE");
        String vbusConnectionType = getIntent().getStringExtra("HOS_VU_DEVICE_CONNECTION_TYPE");
        String deviceDescription = getIntent().getStringExtra("HOS_VU_DEVICE_DESCRIPTION");
		String macAddress = getIntent().getStringExtra("HOS_VU_DEVICE_MAC_ADDRESS");
		String manufacturer = getIntent().getStringExtra("HOS_VU_DEVICE_MANUFACTURER");
		String deviceName = getIntent().getStringExtra("HOS_VU_DEVICE_NAME");
        String wifiApSsid = getIntent().getStringExtra("HOS_VU_DEVICE_WIFI_AP_SSID");
        String wifiSsid = getIntent().getStringExtra("HOS_VU_DEVICE_WIFI_SSID");

        // Every field below follows the same rule: a null or empty extra leaves the field
        // unchanged, so no field can be cleared through this intent.
        if (!TextUtils.isEmpty(licensePlate))
            asset.setLicensePlate(licensePlate);

        if (!TextUtils.isEmpty(licensePlateState))
            asset.setIftaState(EnumParser.enumValueOrDefault(IftaState.class, licensePlateState, null));

        if (!TextUtils.isEmpty(vin)) {
            // An invalid VIN ends the request before updateAsset is called, even though the plate
            // setters above have already run on the in-memory asset.
            if (VinValidator.isValidVin(vin))
                asset.setVin(vin);
            else {
                replyError(60, "Cannot set invalid vin");
                return;
            }
        }

        if (!TextUtils.isEmpty(vbusDevice))
            asset.setEldDeviceText(vbusDevice);

        if (!TextUtils.isEmpty(vbusConnectionType))
            asset.setEldConnectionTypeText(vbusConnectionType);

		if (!TextUtils.isEmpty(deviceDescription))
			asset.setEldDeviceDescriptionText(deviceDescription);

		if (!TextUtils.isEmpty(macAddress))
			asset.setEldMacAddressText(macAddress);

		if (!TextUtils.isEmpty(manufacturer))
			asset.setEldDeviceManufacturerText(manufacturer);

		if (!TextUtils.isEmpty(deviceName))
			asset.setEldDeviceNameText(deviceName);

        if (!TextUtils.isEmpty(wifiApSsid))
            asset.setEldWifiApSsidText(wifiApSsid);

		if (!TextUtils.isEmpty(wifiSsid))
			asset.setEldWifiSsidText(wifiSsid);

		// A return of zero or less replies 63, and no sync is requested in that case.
		if (equipmentUtil.updateAsset(asset) > 0) {
			syncHelper.requestAssetSync(SyncType.INCREMENTAL_SYNC, getUserSession());
			replyOk();
		} else {
			replyError(63, "Vehicle update failed");
		}

    }
}
