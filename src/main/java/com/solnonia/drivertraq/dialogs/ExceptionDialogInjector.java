/*
 * Static setters that write the four package-visible dependency fields of ExceptionDialogFragment,
 * which is why the class sits in the same package. devicePrefs and driverDailyDbHelper must be set
 * before onCreateDialog, which reads them at once; driverDailyUtil and syncHelper are used later
 * when saving.
 */
package com.solnonia.drivertraq.dialogs;

import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.DailyLogManager;

public final class ExceptionDialogInjector {

    public static void setDevicePrefs(ExceptionDialogFragment dialog, AppPreferences devicePrefs) {
        dialog.devicePrefs = devicePrefs;
    }

    public static void setDriverDailyDbHelper(ExceptionDialogFragment dialog, DriverDailyCache driverDailyDbHelper) {
        dialog.driverDailyDbHelper = driverDailyDbHelper;
    }

    public static void setDriverDailyUtil(ExceptionDialogFragment dialog, DailyLogManager driverDailyUtil) {
        dialog.driverDailyUtil = driverDailyUtil;
    }

    public static void setSyncHelper(ExceptionDialogFragment dialog, SyncManager syncHelper) {
        dialog.syncHelper = syncHelper;
    }

}
