/*
 * Provides static setters that assign each injected field of ConfirmOdometerDialog directly. This
 * works because those fields are package-private and this class is in the same package. Each
 * setter only stores the given reference, without checks.
 */
package com.solnonia.drivertraq.dialogs;

import com.solnonia.drivertraq.equipment.dialog.EquipmentContract;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.UserPermissionChecker;

/**
 * Sets the injected fields of {@link ConfirmOdometerDialog}.
 */
public final class DialogFieldInjector {

    /**
     * The presenter set here is the one updateSelectedAsset calls to save an asset after a port
     * type is chosen.
     */
    public static void setAssetUpdater(ConfirmOdometerDialog confirmOdometerDialog, EquipmentContract.EquipmentPresenter equipmentPresenter) {
        confirmOdometerDialog.assetUpdater = equipmentPresenter;
    }

    /**
     * loadVehicles, saveOdometer, saveVehicleOdometer and switchVehicle all read this manager, so
     * it must be set before the dialog builds its list.
     */
    public static void setAssetManager(ConfirmOdometerDialog confirmOdometerDialog, AssetManager assetManager) {
        confirmOdometerDialog.assetManager = assetManager;
    }

    public static void setDeviceUtils(ConfirmOdometerDialog confirmOdometerDialog, DeviceUtils deviceUtils) {
        confirmOdometerDialog.deviceUtils = deviceUtils;
    }

    public static void setSyncManager(ConfirmOdometerDialog confirmOdometerDialog, SyncManager syncManager) {
        confirmOdometerDialog.syncManager = syncManager;
    }

    /**
     * switchVehicle saves and syncs the daily log through this manager.
     */
    public static void setDailyLogStore(ConfirmOdometerDialog confirmOdometerDialog, DailyLogManager driverDailyUtil) {
        confirmOdometerDialog.dailyLogStore = driverDailyUtil;
    }

    public static void setAssetStatusSync(ConfirmOdometerDialog confirmOdometerDialog, AssetStatusSync assetStatusSync) {
        confirmOdometerDialog.assetStatusSync = assetStatusSync;
    }

    public static void setUserPermissionChecker(ConfirmOdometerDialog confirmOdometerDialog, UserPermissionChecker userPermissionChecker) {
        confirmOdometerDialog.userPermissionChecker = userPermissionChecker;
    }

    public static void setPreferences(ConfirmOdometerDialog confirmOdometerDialog, AppPreferences appPreferences) {
        confirmOdometerDialog.preferences = appPreferences;
    }
}
