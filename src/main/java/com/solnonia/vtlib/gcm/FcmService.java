/*
 * Receives Firebase Cloud Messaging callbacks and turns each data message into local work: a
 * "reassign" message posts a view-log notification, a delete message removes a provider row by
 * server id, and an incremental or full sync message queues a SyncRequest for the addressed
 * account. When the metrics preference is on, every incoming message is first recorded as a
 * request metric. A refreshed token is stored, each account's saved registration id is cleared and
 * registration is rescheduled. The collaborators are set in onCreate, so they are in place before
 * any message callback uses them.
 */
package com.solnonia.vtlib.gcm;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.RequestDataMetric;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.AccountProvider;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricProvider;
import com.solnonia.vtlib.services.VtJobService;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class FcmService extends FirebaseMessagingService {

    /**
     * These fields are package-private so FcmServiceInjector, in the same package, can assign
     * them; onCreate fills them through the app component.
     */
    SyncManager syncScheduler;

    AccountHelper accountHelper;

    /**
     * Gates sync messages: hasAccount(to) must be true unless the message is a delete or targets
     * the unidentified-driver address.
     */
    AccountProvider accessChecker;

    /**
     * Used only when request data metrics are enabled in preferences.
     */
    RequestDataMetricProvider dataMetricRecorder;

    AppPreferences preferences;

    SessionManager sessionProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        VtApplication.getInstance().getAppComponent().inject(this);

        // After inject, preferences and accountHelper are read straight from the component's
        // getters, so those two fields hold the getters' results whatever inject assigned.
        AppComponent component = VtApplication.getInstance().getAppComponent();
        preferences = component.getPreferencesManager();
        accountHelper = component.authenticationUtil();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("fcm", "on god ,we got it!!!!!!!!");

        // Recording happens before any type check, so dropped and malformed messages are still
        // counted.
        recordIncomingMessage(message);

        Map<String, String> data = message.getData();

        String incomingType = data.get("type");

        // Reassign shares the "type" key with sync types and is checked first, so it never reaches
        // SyncType.fromString.
        if ("reassign".equals(incomingType)) {
            showViewLogNotification(data);
            return;
        }

        SyncRequest syncRequest;
        Account account;
        SyncObjectType objectType;
        SyncType syncRequestType;

        try {
            try {
                syncRequestType = SyncType.fromString(data.get("type"));
            } catch (IllegalArgumentException e) {
                // An unrecognised type is logged and the message is dropped.
                Log.e("fcm", "Invalid SyncRequestType", e);
                return;
            }

            String to = data.get("to");

            // An address containing this suffix maps to the unidentified-driver account, which
            // hasAccount would not find.
            boolean isUnidentifiedDriverEmail = isUnidentifiedDriverEmail(to);

            // Delete messages are handled even when the recipient account is not on this device
            if (syncRequestType != SyncType.DELETE_FROM_GCM_MESSAGE &&
                    !isUnidentifiedDriverEmail && !accessChecker.hasAccount(to)) {
                return;
            }

            String objectTypeName = data.get("objectType");
            objectType = SyncObjectType.fromString(objectTypeName);

            // A missing or unknown objectType name gives null here and ends handling.
            if (objectType == null) {
                Log.e("fcm", "Unknown objectType: " + objectTypeName);
                return;
            }

            if (syncRequestType == SyncType.DELETE_FROM_GCM_MESSAGE) {
                String payload = data.get("payload");
                // The payload must be a decimal server id; for "42" the matching row with
                // server_id 42 is deleted, while a missing or non-numeric payload throws
                // NumberFormatException, which the outer catch logs.
                long recordServerId = Long.parseLong(payload);
                deleteLocalRecord(objectType, recordServerId);
                return;
            }

            // Sync types other than these two, and other than delete, pass through without effect.
            if ((syncRequestType == SyncType.INCREMENTAL_SYNC) || (syncRequestType == SyncType.FULL_SYNC)) {
                if (isUnidentifiedDriverEmail) {
                    account = accountHelper.getUnidentifiedDriverAccount();
                } else {
                    account = accountHelper.getAccountByName(to);
                }

                // No matching account on the device means no sync is queued.
                if (account != null) {
                    syncRequest = new SyncRequest.SyncRequestBuilder()
                            .setObjectType(objectType)
                            .setSyncType(syncRequestType)
                            .setAccount(account)
                            .build();
                    // The request is only handed to the SyncManager here; the sync itself runs
                    // elsewhere.
                    syncScheduler.addRequest(syncRequest);
                }
            }
        } catch (Exception e) {
            Log.e("fcm", "Failed to handle FCM message", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("fcm", "Refreshed token: " + token);
        handleNewToken(token);
    }

    private void handleNewToken(String token) {
        // The token is saved before the emptiness check, so an empty token is still stored and the
        // empty case is only reported to Crashlytics.
        preferences.setFcmToken(token);

        if (TextUtils.isEmpty(token)) {
            Exception e = new ReportException("Refresh token should never be null or empty: " + token, null);
            Crashlytics.logException(e);
        }

        /* Clear the stored registration id from every account */
        Account[] accounts = accountHelper.getAccounts();

        for (Account account : accounts) {
            accountHelper.getAccountManager().setUserData(account, "GCM_REGISTRATION_ID", null);
        }

        // Clearing the stored ids first means every account is registered again under the new
        // token when the scheduled job runs.
        VtJobService.scheduleGcmRegistration(this);
    }

    private void recordIncomingMessage(RemoteMessage message) {
        if (!preferences.isRequestDataMetricsEnabled()) { return; }

        // The raw Map is read untyped, hence the cast on "to" below.
        Map data = message.getData();
        DateTime now = DateTime.now();

        String jsonData = data.toString();

        // The size field is the byte length of the map's toString in the default charset; for data
        // {type=full} that text is 11 ASCII characters, giving 11. Start and end times are both
        // now, and the three other numeric fields are fixed at -1L.
        RequestDataMetric dataMetric = new RequestDataMetric(
                "GCM " + jsonData,
                (String) data.get("to"),
                now,
                now,
                -1L,
                -1L,
                -1L,
                jsonData.getBytes().length
        );

        dataMetricRecorder.insert2(dataMetric);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        // Both this and onSendError pass an empty Bundle, so the dialog's intent carries no extras
        // beyond what is shown.
        showNotification(getString(AppResources.StringResources.deleted_messages_on_server), new Bundle());
    }

    @Override
    public void onSendError(String messageId, Exception exception) {
        super.onSendError(messageId, exception);
        Log.e("fcm", messageId, exception);
        showNotification(String.format(getString(AppResources.StringResources.send_error_format),
                messageId), new Bundle());
    }

    private boolean isUnidentifiedDriverEmail(String to) {
        return (to != null) && to.contains("@placeholder-accounts.example");
    }

    private void deleteLocalRecord(SyncObjectType objectType, long recordServerId) {

        // Object types without local rows to delete return early; USER removes the whole account
        // through the data cleaner instead of a row.
        Uri uri;
        switch (objectType) {
            case WORK_ORDER:
                uri = VtContract.Workorder.CONTENT_URI;
                break;
            case DRIVER_HISTORY:
                return;
            case DRIVER_CALC:
                return;
            case DRIVER_DAILY_DOCUMENT:
                uri = VtContract.DriverDailyDocument2.CONTENT_URI;
                break;
            case DVIR_FORM_TEMPLATE:
                uri = VtContract.DvirForm2.CONTENT_URI;
                break;
            case JOB_SITE:
                uri = VtContract.Jobsite.CONTENT_URI;
                break;
            case ACCOUNT_PROPERTY:
                uri = VtContract.AccountProperty2.CONTENT_URI;
                break;
            case DRIVER_VIOLATION:
                return;
            case ASSET:
                uri = VtContract.Asset2.CONTENT_URI;
                break;
            case ZONE:
                uri = VtContract.Zone2.CONTENT_URI;
                break;
            case USER:
                VtApplication.getInstance().getAppComponent().getUserDataCleaner().removeAccountById(recordServerId);
                return;
            case DRIVER_DAILY:
                uri = VtContract.DriverDaily2.CONTENT_URI;
                break;
            case USER_PREFERENCE:
                uri = VtContract.UserPreference2.CONTENT_URI;
                break;

            default:
                Log.e("fcm", "Unknown delete objectType: " + objectType.toString());
                return;
        }

        ContentResolver cr = getContentResolver();
        // Rows are matched on the server_id column, not the local id, because the message carries
        // the server's id.
        cr.delete(uri, "server_id=?", new String[]{String.valueOf(recordServerId)});
    }

    private void showNotification(String message, Bundle data) {
        Intent intent = new Intent(this, GcmActivityDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(data);

        // Request code 0 with FLAG_UPDATE_CURRENT and notification id 0 mean each new generic
        // notification replaces the previous one and its intent extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vt_alert_channel")
                .setSmallIcon(AppResources.DrawableIds.ic_stat_cloud)
                .setContentTitle(getString(AppResources.StringResources.gcm_notification))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setTicker(message)
                .setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true);

        builder.setContentIntent(pi);

        NotificationManagerCompat.from(getApplicationContext()).notify(0, builder.build());
    }

    private void showViewLogNotification(Map<String, String> data) {
        String title = data.get("title");
        String body =  data.get("body");
        String time = data.get("time");

        // The time must match this pattern exactly, including the two spaces between year and
        // hour; it is read in the device's default time zone.
        long timeLong = DateTimeFormat.forPattern("MMM dd, yyyy  hh:mm a").withZone(DateTimeZone.getDefault()).parseMillis(time);
        long toUserId = Long.parseLong(data.get("toUserId"));

        IUserSession userSession = sessionProvider.getForegroundSession();

        // The notification is posted only when a foreground session exists and its user's server
        // id equals toUserId.
        if (userSession != null) {
            if (userSession.getPreferences().getUserServerId() != toUserId) {
                return;
            }

            Intent intent = new Intent(this, MainActivityDrawer.class);
            intent.putExtra("show_view_log_fragment", true);
            intent.putExtra("view_log_time", timeLong);
            // A distinct type per time makes each intent unequal, so PendingIntents sharing
            // request code 0 do not overwrite one another's extras.
            intent.setType(timeLong + "");
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vt_alert_channel")
                    .setSmallIcon(AppResources.DrawableIds.news_truck)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setTicker(body)
                    .setContentIntent(pi)
                    .setAutoCancel(true);

            // The narrowing cast keeps the low 32 bits of the millisecond time, so different times
            // normally give separate notification ids.
            NotificationManagerCompat.from(this).notify((int) timeLong, builder.build());
        }
    }
}
