/*
 * Answers a vehicle query with a result broadcast describing the vehicle named in the intent, or
 * the session's primary asset when no name is given. An unknown name or a missing primary asset
 * replies 62, and a named asset that is not a vehicle replies 61. The reply copies plate, state,
 * name, VIN and device details from the asset and echoes the request code.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.util.AssetManager;

class VehicleQueryReceiver extends AbstractReceiver {
    private final AssetManager equipmentUtil;

    VehicleQueryReceiver(Context context, AssetManager equipmentUtil, Intent intent) {
        super(context, intent);
        this.equipmentUtil = equipmentUtil;
    }

    @Override
    public void validateSession() {
        IAsset asset;
        String vehicleName = getIntent().getStringExtra("HOS_VQ_VEHICLE_NAME");

        if (vehicleName != null) {
            // The name lookup covers all asset types, so the type is checked afterwards to give a
            // distinct error.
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
        } else {
            // The primary asset is used as is, with no vehicle-type check.
            asset = equipmentUtil.getPrimaryAsset(getUserSession());
            if (asset == null) {
                replyError(62, "No current vehicle selected");
                return;
            }
        }

        String licensePlate = asset.getPlate();
        IftaState licensePlateState = asset.getIftaStateValue();
        String vrn = asset.getName();
        String vin = asset.getVin();
        String vbusDevice = asset.getEldDevice();
        String vbusConnectionType = asset.getEldConnectionType();
        String deviceDescription = asset.getEldDeviceDescription();
		String macAddress = asset.getEldMacAddress();
		String manufacturer = asset.getEldDeviceManufacturer();
		String deviceName = asset.getEldDeviceName();
        String wifiApSsid = asset.getEldWifiApSsid();
        String wifiSsid = asset.getEldWifiSsid();

        String intentAction = getIntent().getAction();
        Intent resultIntent = new Intent(intentAction.concat("_RESULT"));
        resultIntent.putExtra("RESULT_CODE", Activity.RESULT_OK);
        // The caller's REQUEST_CODE is echoed so it can match the reply to its request; -1 is sent
        // when the request had none.
        resultIntent.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1));
        resultIntent.putExtra("HOS_EXTRA_VQ_LICENSE_PLATE", licensePlate);
        // A missing state is sent as an empty string, otherwise as the enum constant's name.
        resultIntent.putExtra("HOS_EXTRA_VQ_LICENSE_PLATE_STATE", licensePlateState == null ? "" : licensePlateState.name());
        resultIntent.putExtra("HOS_EXTRA_VQ_VEHICLE_NAME", vrn);
        resultIntent.putExtra("HOS_EXTRA_VQ_VIN", vin);
        resultIntent.putExtra("HOS_EXTRA_VQ_VBUS_DEVICE", vbusDevice);
        resultIntent.putExtra("HOS_EXTRA_VQ_DEVICE_CONNECTION_TYPE", vbusConnectionType);
		resultIntent.putExtra("HOS_EXTRA_VQ_DEVICE_DESCRIPTION", deviceDescription);
		resultIntent.putExtra("HOS_EXTRA_VQ_DEVICE_MAC_ADDRESS", macAddress);
		resultIntent.putExtra("HOS_EXTRA_VQ_DEVICE_MANUFACTURER", manufacturer);
		resultIntent.putExtra("HOS_EXTRA_VQ_DEVICE_NAME", deviceName);
        resultIntent.putExtra("HOS_EXTRA_VQ_DEVICE_WIFI_AP_SSID", wifiApSsid);
        resultIntent.putExtra("HOS_EXTRA_VQ_DEVICE_WIFI_SSID", wifiSsid);

        // As in the other query replies, the action is the request action plus "_RESULT", and only
        // receivers holding PERMISSION get it.
        getContext().sendBroadcast(resultIntent, PERMISSION);
    }
}
