/*
 * Stores app-wide settings in one SharedPreferences file, reached through a single instance that
 * is created on first use. The holder class builds the instance on the first getInstance call, and
 * the constructor takes its context from VtApplication, so that application object must exist by
 * then. Each getter reads with a fixed default. Each setter writes through one shared Editor and
 * commits at once. The account entries take a suffix p, so one file can hold separate values for
 * each suffix.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.solnonia.vtlib.app.VtApplication;

public class AppSettings {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;

    private static class Holder {
        private static final AppSettings instance = new AppSettings();
    }

    public static AppSettings getInstance() {
        return Holder.instance;
    }

    private AppSettings() {
        initPrefs(VtApplication.getInstance());
    }

    public void initPrefs(Context context) {
        int mode;
        // A null context keeps the context stored earlier. Only the application context is kept,
        // never the one passed in.
        if (context != null) this.context = context.getApplicationContext();
        // SDK levels above 8 open the file with MODE_MULTI_PROCESS, so other processes of the app
        // can see written values. Older levels use MODE_PRIVATE.
        if (Build.VERSION.SDK_INT > 8) // Build.VERSION_CODES.GINGERBREAD and later
            mode = Context.MODE_MULTI_PROCESS;
        else
            mode = Context.MODE_PRIVATE;
        prefs = this.context.getSharedPreferences("setting_data_pref", mode);
        // This one editor is reused by every setter. commit() writes synchronously on the calling
        // thread.
        editor = prefs.edit();
    }

    public void setChooseMode(int mode) {
        editor.putInt("current_choose_mode", mode).commit();
    }

    public int getChooseMode() {
        // Returns 1 until a mode has been stored.
        return prefs.getInt("current_choose_mode", 1);
    }

    public boolean isRemindUpdateNewVersionAgain() {
        return prefs.getBoolean("is_remind_update_new_version_again", false);
    }

    public void setRemindUpdateNewVersionAgain(boolean isRemindUpdateNewVersionAgain) {
        editor.putBoolean("is_remind_update_new_version_again", isRemindUpdateNewVersionAgain).commit();
    }

    public boolean isNeedToGetUnidentifiedData() {
        return prefs.getBoolean("is_need_to_get_unidentified_data", true);
    }

    public void setNeedToGetUnidentifiedData(boolean isNeedToGetUnidentifiedData) {
        editor.putBoolean("is_need_to_get_unidentified_data", isNeedToGetUnidentifiedData).commit();
    }

    public long getLastShowUpdateDialogTime() {
        return prefs.getLong("last_show_update_dialog_time", 0);
    }

    public void setLastShowUpdateDialogTime(long lastShowUpdateDialogTime) {
        editor.putLong("last_show_update_dialog_time", lastShowUpdateDialogTime).commit();
    }

    public long getLastLocationUploadTime() {
        return prefs.getLong("last_location_upload_time", 0);
    }

    public void setLastLocationUploadTime(long lastLocationUploadTime) {
        editor.putLong("last_location_upload_time", lastLocationUploadTime).commit();
    }

    public long getOdlServerVersionCode() {
        // Until a value is stored, the default is the installed app's own version code, which is
        // looked up again on each call.
        return prefs.getLong("odl_server_version_code", AppVersionUtil.getVersionCode(VtApplication.getInstance()));
    }

    public void setOdlServerVersionCode(long versionCode) {
        editor.putLong("odl_server_version_code", versionCode).commit();
    }


    public String getImAccountInfo(String p) {
        return prefs.getString("im_account_info" + p, "");
    }

    public void setImAccountInfo(String p, String imAccountInfo) {
        // Values longer than 32 characters are cut to their first 32, and the stored value is then
        // lowercased. A 40-character mixed-case value is stored as its first 32 characters in
        // lower case, so the getter can return something other than what was passed in.
        if (!TextUtils.isEmpty(imAccountInfo) && imAccountInfo.length() > 32) {
            imAccountInfo = imAccountInfo.substring(0, 32);
        }
        editor.putString("im_account_info" + p, imAccountInfo.toLowerCase()).commit();
    }

    public String getImAccountPassword(String p) {
        return prefs.getString("im_account_password" + p, "");
    }

    public void setImAccountPassword(String p, String imAccountPassword) {
        editor.putString("im_account_password" + p, imAccountPassword).commit();
    }


    /**
     * Last foreground session
     */

    public void setLastForegroundSession(String session) {
        editor.putString("last_foreground_session2", session).commit();
    }

    public String getLastForegroundSession() {
        return prefs.getString("last_foreground_session2", "");
    }

    /**
     * Last Update Location event time
     */

    public void setLastUpdateLocationEventTime(long time) {
        editor.putLong("last_update_location_event_time", time).commit();
    }

    public long getLastUpdateLocationEventTime() {
        return prefs.getLong("last_update_location_event_time", 0);
    }

}
