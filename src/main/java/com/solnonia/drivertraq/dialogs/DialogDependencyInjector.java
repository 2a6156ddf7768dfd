/*
 * Static setters that fill a SwitchEquipmentDialog's collaborator fields from outside the dialog.
 * Each method writes one field straight onto the given instance, so those fields must be visible
 * within this package. Nothing here checks for null, requires a call order or checks that every
 * setter was called. A dialog is fully wired only after all eight setters have run on it.
 */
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
 * Holds no state and only has static methods, so one injector serves every dialog instance.
 */
public final class DialogDependencyInjector {

    /**
     * The field named switchHelper takes an AssetStatusSync, and a later call replaces any earlier
     * value.
     */
    public static void injectSwitchHelper(SwitchEquipmentDialog instance, AssetStatusSync switchHelper) {
        instance.switchHelper = switchHelper;
    }

    /**
     * The field named connectionManager takes a DeviceUtils instance.
     */
    public static void injectConnectionManager(SwitchEquipmentDialog instance, DeviceUtils connectionManager) {
        instance.connectionManager = connectionManager;
    }

    public static void injectContentResolver(SwitchEquipmentDialog instance, ContentResolver contentResolver) {
        instance.contentResolver = contentResolver;
    }

    public static void injectPreferences(SwitchEquipmentDialog instance, AppPreferences preferences) {
        instance.preferences = preferences;
    }

    public static void injectDailyLogSaver(SwitchEquipmentDialog instance, DailyLogManager dailyLogSaver) {
        instance.dailyLogSaver = dailyLogSaver;
    }

    public static void injectAssetHelper(SwitchEquipmentDialog instance, AssetManager assetHelper) {
        instance.assetHelper = assetHelper;
    }

    public static void injectSyncAdapter(SwitchEquipmentDialog instance, SyncManager syncAdapter) {
        instance.syncAdapter = syncAdapter;
    }

    public static void injectFeatureChecker(SwitchEquipmentDialog instance, UserPermissionChecker featureChecker) {
        instance.featureChecker = featureChecker;
    }

}
