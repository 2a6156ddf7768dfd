/*
 * Logs the device into the ELD of the vehicle named in ELD_VEHICLE_NAME. The name is resolved to a
 * vehicle asset, and the request fails with error 3 when the name is missing or unknown, or error
 * 4 when the sticky connection status already reports connected. When the vehicle differs from the
 * session's primary asset, switchVehicle records it on today's log, updates preferences, sync and
 * asset state, clears the vehicle bus data and logs a driver event before connecting. No OK reply
 * is sent here; the connector's connectOrPrompt takes over after the switch.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.drivertraq.certify.AssetChangeFormatter;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.dialogs.vehicle.VbusConnector;
import com.solnonia.vtlib.driverevents.DriverEvent;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DailyLogManager;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

class EldLoginReceiver extends AbstractReceiver {

    private final SessionManager appState;
    private final DailyLogManager driverDailyUtil;
    private final AssetManager equipmentUtil;
    private final SyncManager syncHelper;

    EldLoginReceiver(Context context, Intent intent, SessionManager appState,
                     DailyLogManager driverDailyUtil, AssetManager equipmentUtil, SyncManager syncHelper) {
        super(context, intent);
        this.appState = appState;
        this.driverDailyUtil = driverDailyUtil;
        this.equipmentUtil = equipmentUtil;
        this.syncHelper = syncHelper;
    }

    public void handleRequest() {
        String vehicleName = getIntent().getStringExtra("ELD_VEHICLE_NAME");

        // Defaults to true, so the progress dialog is shown unless the caller passes false.
        boolean showVbusProgress = getIntent().getBooleanExtra("ELD_SHOW_VBUS_PROGRESS_DIALOG", true);
        String errorMessage;
        if (vehicleName == null) {
            errorMessage = "vehicle name is null";
        } else {
            IAsset newAsset = equipmentUtil.getAssetByNameAndType(vehicleName, AssetType.Vehicle);
            if (newAsset != null) {
                // Checked only after the name resolves, so an unknown name still gets error 3 even
                // while connected.
                if (EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected()) {
                    replyError(4, "ELD already logged in");
                    return;
                }

                IAsset currentAsset = equipmentUtil.getPrimaryAsset(getUserSession());
                // Vehicles are compared by local id, and having no current asset counts as a
                // change.
                if (currentAsset == null || newAsset.getLocalId() != currentAsset.getLocalId()) {
                    // Converts the current time to a log date through the HOS algorithm, and that
                    // day's daily log receives the vehicle change.
                    LocalDate now = getHosAlgorithm().toLogDate(DateTime.now());
                    IDriverDaily driverDaily = getHosAlgorithm().getDailyForDate(now);
                    switchVehicle(newAsset, currentAsset, driverDaily);
                }
                // login to ELD
                VbusConnector.getInstance().connectOrPrompt(this.getContext(), newAsset, showVbusProgress);
                return;
            } else {
                errorMessage = "Unknown vehicle name";
            }
        }
        replyError(3, errorMessage);
    }

    /**
     * The new vehicle is appended to the day's vehicle list first. The preference vehicle id is
     * then set before the sync request and the daily log, session asset and app state refreshes
     * that follow it.
     */
    private void switchVehicle(IAsset newAsset, IAsset primaryAsset, IDriverDaily dailyLog) {
        dailyLog.setListOfVehiclesUsed(AssetChangeFormatter.append(
                dailyLog.getListOfVehiclesUsed(),
                newAsset.getName()
        ));

        // With no previous vehicle this is empty, so switching to "T1" gives the message "Switched
        // vehicle  to vehicle T1".
        String priMake = primaryAsset == null ? "" : primaryAsset.getName();

        getUserPreferences().setVehicleAssetId(newAsset.getLocalId());
        syncHelper.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, getUserSession());

        driverDailyUtil.updateAssets(getUserSession());
        equipmentUtil.updateSessionAssets(getUserSession());
        appState.updateCurrentAsset();

        final String message = "Switched vehicle " + priMake + " to vehicle " + newAsset.getName();

        // reset VBUS data to empty values
        VbusDataHolder dataHolder = new VbusDataHolder(new VbusData());
        EventBus.getDefault().postSticky(dataHolder);

        // The switch is logged as a driver event with empty bus data, timestamped now.
        new DriverEvent(getUserSession(), new VbusData(), message, DateTime.now()).logDriverEvent();
    }
}
