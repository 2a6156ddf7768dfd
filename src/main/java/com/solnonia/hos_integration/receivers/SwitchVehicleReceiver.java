/*
 * Switches the current driver's vehicle to one named or identified in the intent. The switch is
 * refused if the driver is driving, a vbus is connected, or today's daily is certified. With vbus
 * enabled, the target must also match the daily's vehicle. An allowed switch records the name in
 * the daily's vehicles-used list, saves and syncs the daily, stores the vehicle id in preferences,
 * refreshes session assets, resets the shared vbus data, syncs asset status and logs a driver
 * event. A missing or unknown vehicle replies 91, and a blocked switch replies 92.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solnonia.drivertraq.certify.AssetChangeFormatter;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.driverevents.DriverEvent;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.DailyLogManager;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

class SwitchVehicleReceiver extends AbstractReceiver {
    private final AssetManager equipmentUtil;
    private final SessionManager appState;
    private final DailyLogManager driverDailyUtil;
    private final SyncManager syncHelper;
    private final AppPreferences devicePrefs;
    private final AssetStatusSync assetStatusUtil;

    SwitchVehicleReceiver(
        Context context,
        SessionManager appState,
        AssetStatusSync assetStatusUtil,
        AppPreferences devicePrefs,
        DailyLogManager driverDailyUtil,
        AssetManager equipmentUtil,
        Intent intent,
        SyncManager syncHelper
    ) {
        super(context, intent);
        this.appState = appState;
        this.assetStatusUtil = assetStatusUtil;
        this.devicePrefs = devicePrefs;
        this.driverDailyUtil = driverDailyUtil;
        this.equipmentUtil = equipmentUtil;
        this.syncHelper = syncHelper;
    }

    @Override
    public void validateSession() {
        String vehicleName = getIntent().getStringExtra("HOS_SV_VEHICLE_NAME");
        if (vehicleName != null) {
            // The name lookup is limited to vehicle assets and takes priority over the id extra.
            switchVehicle(equipmentUtil.getAssetByNameAndType(vehicleName, AssetType.Vehicle));
        } else if (getIntent().hasExtra("HOS_SV_VEHICLE_ID")) {
            long clientId = getIntent().getLongExtra("HOS_SV_VEHICLE_ID", -1);
            // The id goes straight to getAsset with no asset-type check, unlike the name path.
            switchVehicle(equipmentUtil.getAsset(clientId));
        } else {
            replyError(91, "No vehicle to switch");
        }
    }

    private void switchVehicle(IAsset vehicle) {
        if (vehicle == null) {
            replyError(91, "Unknown vehicle to switch");
            return;
        }

        // Each blocking check sets errorMessage, and the single check at the end sends it, so a
        // request gets either OK or error 92, never both.
        String errorMessage = null;
        if (isDrivingOrVbusConnected()) {
            // Vehicle switching is not allowed while driving or while a vbus is attached
            errorMessage = "Currently driving. Unable to switch vehicle";
        } else {
            IDriverDaily currentDaily = getHosAlgorithm().getDriverDaily(DateTime.now());
            if (currentDaily.isCertified()) {
                // Certified daily logs cannot be changed
                errorMessage = "Daily Log was already certified. Unable to switch vehicle";
            } else {
                IAsset currentVehicle = equipmentUtil.getDailyVehicle(currentDaily);

                // With vbus enabled, the only allowed target is the vehicle already on the daily,
                // or any vehicle when the daily has none.
                if (devicePrefs.isVbusEnabled() &&
                    currentVehicle != null &&
                    currentVehicle.getLocalId() != vehicle.getLocalId()) {
                    // With vbus enabled, switching to a different vehicle is not allowed
                    errorMessage = "Currently connected to vbus device. Unable to switch vehicle";
                } else {
                    // applyVehicleSwitch returns early when the vehicle is unchanged, so a no-op
                    // switch also replies OK.
                    applyVehicleSwitch(currentDaily, currentVehicle, vehicle);
                    replyOk();
                }
            }
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            replyError(92, errorMessage);
        }
    }

    private void applyVehicleSwitch(IDriverDaily currentDaily, IAsset currentVehicle, IAsset newVehicle) {
        // equals decides sameness here, while the vbus check in switchVehicle compares local ids.
        if (newVehicle.equals(currentVehicle)) {
            return;
        }

        // AssetChangeFormatter merges the new name into the existing list, and the daily is saved
        // before the preferences change.
        currentDaily.setListOfVehiclesUsed(AssetChangeFormatter.format(currentDaily.getListOfVehiclesUsed(), newVehicle.getName()));
        driverDailyUtil.saveDailyAndSync(getUserSession(), currentDaily);

        if (!newVehicle.equals(currentVehicle)) {
            getUserPreferences().setVehicleAssetId(newVehicle.getLocalId());

            equipmentUtil.updateSessionAssets(getUserSession());
            appState.updateCurrentAsset();
            syncHelper.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, getUserSession());
        }

        // Reset the VBUS data regardless
        EventBus.getDefault().postSticky(new VbusDataHolder(new VbusData()));
        assetStatusUtil.syncAssetStatus(getUserSession().getAccount(), newVehicle.getLocalId());

        String eventMessage = "Switched vehicle " + (currentVehicle == null ? "" : currentVehicle.getName())
            + " to vehicle " + newVehicle.getName();
        // The sticky holder read here is the one just posted, so the event is logged with the
        // reset data; with no current vehicle the message reads "Switched vehicle  to vehicle V2".
        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        DriverEvent driverEvent = new DriverEvent(getUserSession(), vbusData, eventMessage, DateTime.now());
        driverEvent.logDriverEvent();
    }

    private boolean isDrivingOrVbusConnected() {
        // Either a Driving last duty status or a connected vbus blocks the switch.
        return getHosAlgorithm().getLastHosDuty().getEventType() == EventType.Driving ||
            VtApplication.getComponent(getContext()).isVbusConnected();
    }
}
