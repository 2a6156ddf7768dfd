package com.solnonia.drivertraq.dialogs;

import android.content.ContentResolver;

import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;

/**
 * Static setters that each assign one dependency onto a SwitchEquipmentDialog. The target fields
 * must be reachable from this package, so making any of them private breaks its setter.
 */
public final class DialogDependencyInjector {

    /**
     * No null check is made: whatever is passed, null included, is stored as is.
     */
    public static void injectSwitchHelper(SwitchEquipmentDialog instance, AssetStatusSync object) {
        instance.switchHelper = object;
    }

    public static void injectConnectionManager(SwitchEquipmentDialog instance, DeviceUtils object) {
        instance.connectionManager = object;
    }

    public static void injectContentResolver(SwitchEquipmentDialog instance, ContentResolver object) {
        instance.contentResolver = object;
    }

    public static void injectPreferences(SwitchEquipmentDialog instance, AppPreferences object) {
        instance.preferences = object;
    }

    public static void injectDailyLogSaver(SwitchEquipmentDialog instance, DailyLogManager object) {
        instance.dailyLogSaver = object;
    }

    public static void injectAssetHelper(SwitchEquipmentDialog instance, AssetManager object) {
        instance.assetHelper = object;
    }

    public static void injectSyncAdapter(SwitchEquipmentDialog instance, SyncManager object) {
        instance.syncAdapter = object;
    }

    public static void injectFeatureChecker(SwitchEquipmentDialog instance, UserPermissionChecker object) {
        instance.featureChecker = object;
    }

}
