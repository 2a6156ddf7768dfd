package com.solnonia.vtlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.AppUpdateDialog;
import com.solnonia.vtlib.model.IUserSession;

/**
 * The installed app's version, the start-up bookkeeping of it, and the check against the newest
 * version the server reported (AppSettings), which offers the update once a day.
 */
public class AppVersionUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo pi = info(context);
        return pi != null && pi.versionName != null ? pi.versionName : "";
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context) + " (" + getVersionCode(context) + ")";
    }

    public static int getVersionCode(Context context) {
        PackageInfo pi = info(context);
        return pi != null ? pi.versionCode : 0;
    }

    /** Records the version this start runs, so that an upgrade is seen once. */
    public static void vtStartup(Context context, IUserSession session) {
        int current = getVersionCode(context);
        if (SharedPreferencesUtil.getInt("last_started_version_code", 0) != current) {
            SharedPreferencesUtil.putInt("last_started_version_code", current);
        }
    }

    /** True when the server knows a newer version than the installed one. */
    public static boolean checkVersion() {
        return AppSettings.getInstance().getOdlServerVersionCode() > getVersionCode(VtApplication.getInstance());
    }

    public static void checkVersion(Activity activity, IUserPreferences prefs) {
        AppSettings settings = AppSettings.getInstance();
        long now = System.currentTimeMillis();
        if (checkVersion() && activity != null && now - settings.getLastShowUpdateDialogTime() > DAY_MILLIS) {
            settings.setLastShowUpdateDialogTime(now);
            AppUpdateDialog.newInstance(null).show(activity.getFragmentManager(), "AppUpdateDialog");
        }
    }

    /** Keeps the activity's screen on while the keep-screen-on preference is set. */
    public static void applyKeepScreenOn(Activity activity, IUserPreferences prefs) {
        if (prefs.getKeepScreenOn()) {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Kilometres per one unit of the given distance unit. */
    public static double unitFactor(OdometerUnits units) {
        return units == OdometerUnits.MILES ? 1.609344 : 1.0;
    }
}
