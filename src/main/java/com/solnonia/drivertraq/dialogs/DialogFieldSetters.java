/*
 * Static setters that write collaborators straight into package-visible fields of an
 * EquipmentSwitchDialog, so code outside the dialog can wire it up without a constructor. Each
 * method assigns exactly one field of the given instance and does nothing more: no null checks, no
 * copying and no required order between calls.
 */
package com.solnonia.drivertraq.dialogs;

import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;

public final class DialogFieldSetters {

    /**
     * Calling a setter again overwrites the earlier value; the last call wins.
     */
    public static void injectEquipmentManager(EquipmentSwitchDialog instance, AssetManager equipmentManager) {
        instance.equipmentManager = equipmentManager;
    }
    public static void injectVehicleSwitcher(EquipmentSwitchDialog instance, AssetStatusSync vehicleSwitcher) {
        instance.vehicleSwitcher = vehicleSwitcher;
    }
    public static void injectPermissionChecker(EquipmentSwitchDialog instance, UserPermissionChecker permissionChecker) {
        instance.permissionChecker = permissionChecker;
    }
    public static void injectSyncAdapter(EquipmentSwitchDialog instance, SyncManager syncAdapter) {
        instance.syncAdapter = syncAdapter;
    }
    public static void injectPreferences(EquipmentSwitchDialog instance, AppPreferences preferences) {
        instance.preferences = preferences;
    }
    public static void injectLogRepository(EquipmentSwitchDialog instance, DailyLogManager logRepository) {
        instance.logRepository = logRepository;
    }
    public static void injectEquipmentHelper(EquipmentSwitchDialog instance, DeviceUtils equipmentHelper) {
        instance.equipmentHelper = equipmentHelper;
    }
}
