/*
 * Each static setter assigns one dependency of the given dialog directly, with no checks and no
 * null handling. A caller must therefore set every dependency before the dialog uses it, and
 * passing null overwrites the field with null.
 */
package com.solnonia.drivertraq.equipment.dialog;

import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;

/**
 * Sets the injected fields of {@link NewEquipmentDialog}; it stays in the dialog's package.
 */
public final class NewEquipmentDialogInjector {

    public static void setPreferences(NewEquipmentDialog dialog, AppPreferences preferences) {
        dialog.preferences = preferences;
    }

    public static void setApiService(NewEquipmentDialog dialog, ApiClient apiService) {
        dialog.apiService = apiService;
    }

    public static void setPresenter(NewEquipmentDialog dialog, EquipmentContract.EquipmentPresenter presenter) {
        dialog.presenter = presenter;
    }

    public static void setSyncAdapter(NewEquipmentDialog dialog, SyncManager syncAdapter) {
        dialog.syncAdapter = syncAdapter;
    }
}
