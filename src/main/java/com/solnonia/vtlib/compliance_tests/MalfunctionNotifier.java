/*
 * Sends the user-facing alerts for malfunctions and data diagnostics. It can post a status
 * notification that reopens MainActivityDrawer with the vehicle and mode, start the malfunction
 * popup activity, or store a per-user unread-diagnostic flag in the default shared preferences.
 * The isMalfunction flag picks the title, icon, pending-intent request code and notification id,
 * so each kind has its own notification slot.
 */
package com.solnonia.vtlib.compliance_tests;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;

public class MalfunctionNotifier {

    public void showDiagnosticNotification(long vehicleAssetId, String message, boolean isMalfunction) {
        Context application = VtApplication.getInstance();
        // Nothing is posted when the resource flag disables indicators or when no session is
        // active.
        if (!application.getResources().getBoolean(AppResources.BoolRes.allow_show_diag_malf_indicators)) {
            return;
        }
        if (VtApplication.getInstance().getAppComponent().getAppState().getActiveSessions().isEmpty()) {
            return;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(application, "vt_alert_channel")
                .setContentTitle(isMalfunction ? application.getString(AppResources.StringResources.menu_malfunction_indicator) : application.getString(AppResources.StringResources.menu_diagnostic_indicator))
                .setContentText(message)
                .setSmallIcon(isMalfunction ? AppResources.DrawableIds.home_title_bar_malfunction : AppResources.DrawableIds.home_title_bar_data);

        Intent notificationIntent = new Intent(application, MainActivityDrawer.class);
        notificationIntent.putExtra("show_maul_dialog", true);
        notificationIntent.putExtra("vehicle_asset_id", vehicleAssetId);
        notificationIntent.putExtra("is_malfunction", isMalfunction);

        // Request code 1 or 2 gives one pending intent per kind. FLAG_UPDATE_CURRENT makes a
        // repost replace its extras, such as the vehicle id, instead of keeping the old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(application, isMalfunction ? 1 : 2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        // A fixed id per kind means a new notification replaces the previous one of the same kind.
        NotificationManagerCompat.from(application).notify(isMalfunction ? 13387 : 13381, mBuilder.build());
    }

    public void launchMalfunctionPopup(final Context context, final EventType eventType) {
        Intent popupIntent = new Intent(context, MalfunctionPopupDialogActivity.class);
        popupIntent.putExtra("MF_TITLE", context.getString(AppResources.StringResources.alert));
        popupIntent.putExtra("MF_EVENT_TYPE", eventType);
        // NEW_TASK allows starting from a context that is not an activity. CLEAR_TOP removes
        // activities above an existing popup instance.
        popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(popupIntent);
    }

    public void setDiagnosticAlertShown(IUserPreferences preferences, boolean shown) {
        // The user server id in the key gives each user a separate flag. apply writes
        // asynchronously.
        String key = "UnreadDataDiagnosticAlert." + preferences.getUserServerId();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VtApplication.getInstance());
        prefs.edit().putBoolean(key, shown).apply();
    }
}
