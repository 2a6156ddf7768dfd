/*
 * Runs a started service that pairs with a vehicle over Wi-Fi Direct and reports the outcome to
 * the caller by broadcast. onStartCommand checks Wi-Fi, a background session and a known vehicle
 * name, then builds a WifiDirectManager and registers itself as its listener; each failed check
 * broadcasts a result code and stops the service. The manager's callbacks drive the rest:
 * onConnected sends a _RESULT broadcast with the device IP and a password, onFailure maps the
 * reason to a code and stops, and connection changes update one ongoing notification with an
 * optional sound. Every result takes its request code and action from the last start intent.
 */
package com.solnonia.hos_integration.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.hos_integration.receivers.AbstractReceiver;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.services.service_vbus.VbusServiceDebugActivity;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.vbus.utils.pairing.WifiDirectListener;
import com.solnonia.vtlib.vbus.utils.pairing.WifiDirectManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.joda.time.DateTime;

public class SolnoNiaConnectionService extends Service implements WifiDirectListener {

    private static String TAG = SolnoNiaConnectionService.class.getSimpleName();

    /**
     * A single fixed ID, so each status update replaces the same notification and
     * cancelNotification removes it.
     */
    private static final int SOLNONIA_CONNECTION_SERVICE_NOTIFICATION_ID = 93;
    /**
     * Replaced before each sound in showNotification; a finished player is released by its
     * completion listener.
     */
    private MediaPlayer mediaPlayer;
    private WifiDirectManager wifiP2p;
    /**
     * Overwritten on every start, so callbacks answer whichever start intent arrived last.
     */
    private Intent intentFromOnStart; // this is for RESULT.
    private IAsset selectedVehicle;
    private SessionManager appState;
    private AssetManager equipmentUtil;
    private DeviceUtils appUtils;
    /**
     * Set true in onConnected and checked in onDestroy, so the disconnect notice there plays only
     * after a connection was made.
     */
    private boolean isDeviceConnected;

    @Override
    public void onCreate() {
        super.onCreate();

        // onStartCommand relies on appState and equipmentUtil being assigned here.
        AppComponent appComponent = VtApplication.getInstance().getAppComponent();
        appUtils = appComponent.getDeviceUtils();
        appState = appComponent.getSessionManager();
        equipmentUtil = appComponent.getEquipmentUtil();

        mediaPlayer = new MediaPlayer();

        // The initial notification has no sound and is posted before any start command is checked.
        showNotification("Not Connected", null, AppResources.drawable.home_title_bar_not_connected);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Stored before any check so finishWithResult can read REQUEST_CODE and the action even
        // when the first check fails.
        intentFromOnStart = intent;

        // Check if Wifi is enabled on this android
        final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiMgr.isWifiEnabled()) {
            // Uses 73, the same code onFailure gives for WIFI_DIRECT_DISABLED.
            return finishWithResult(73, "Wifi direct disabled");
        }

        // Check if there is a logged in driver
        if (appState.getBackgroundSession() == null) {
            return finishWithResult(1, "No Authenticated User");
        }

        // Check if WVA Vehicle name was included
        String vehName = intent.getStringExtra("WVA_VEHICLE_NAME");
        if (vehName == null) {
            // Code 72 covers both a missing and an unknown vehicle name; only the description
            // differs.
            return finishWithResult(72, "Vehicle name is null");
        }

        // Check if vehicle name is known to application
        selectedVehicle = equipmentUtil.getAssetByNameAndType(vehName, AssetType.Vehicle);
        if (selectedVehicle == null) {
            return finishWithResult(72, "Unknown vehicle name");
        }

        // Start running
        if (wifiP2p != null) wifiP2p.dispose();
        // A repeated start disposes any earlier manager first, so at most one manager is held; the
        // new one is built for the vehicle looked up above.
        wifiP2p = new WifiDirectManager(this, this.selectedVehicle);
        wifiP2p.addListener(this);

        // The result is broadcast once the connection attempt completes
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The last sound, played below, releases its own player when done
        mediaPlayer.release();

        // Cleanup notifications
        if (isDeviceConnected) {
            notifyDisconnected("Disconnected");
            isDeviceConnected = false;
        }
        // The disconnect notice may still play its sound, but the notification itself is then
        // cancelled.
        cancelNotification();

        // Remove self as WifiP2pMgr listener
        if (wifiP2p != null) {
            wifiP2p.removeListener(SolnoNiaConnectionService.this);
            wifiP2p.dispose();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // we're not using binder
    }



    // -------------- Callbacks from WiFi Direct ----------------------

    @Override
    public void onConnected(InetAddress ip) {
        isDeviceConnected = true;
        notifyConnected("Connected");

        // The reply action is the connect action with _RESULT appended, and REQUEST_CODE is echoed
        // from the start intent, or -1 if it had none.
        final Intent result = new Intent("com.solnonia.intent.action.HOS_WVA_CONNECT" + "_RESULT");
        result.putExtra("REQUEST_CODE", intentFromOnStart.getIntExtra("REQUEST_CODE", -1));
        result.putExtra("RESULT_CODE", Activity.RESULT_OK);
        result.putExtra("WVA_IP", ip.getHostAddress());

        // Check if there is a password defined in asset fields
        String appPass = selectedVehicle.getEldPassword();
        // A null or empty asset password falls back to a fixed default.
        if (TextUtils.isEmpty(appPass)) {
            appPass = "admin";      // default
        }
        result.putExtra("WVA_ADMIN__PASSWD", appPass);

        // Only receivers holding AbstractReceiver.PERMISSION get this. The service does not stop
        // on success, so the connection stays up until the service is stopped.
        sendBroadcast(result, AbstractReceiver.PERMISSION);
    }

    @Override
    public void onDisconnected() {
        // Only the notification changes; the service keeps running and no result is broadcast.
        notifyDisconnected("Disconnected");
    }

    @Override
    public void onFailure(WifiDirectManager.FailureReason reason, String reasonDesc, Throwable exception) {

        int resultCode;
        // For example, WIFI_DIRECT_DEVICE_NOT_REACHABLE becomes 71, and any reason not listed
        // becomes 2.
        switch (reason) {

            case WIFI_DIRECT_DISABLED:
                resultCode = 73;
                break;

            case WIFI_DIRECT_NOT_SUPPORTED:
                resultCode = 74;
                break;

            case WIFI_DIRECT_CONNECTION_FAILED:
                resultCode = 70;
                break;

            case WIFI_DIRECT_DEVICE_NOT_REACHABLE:
                resultCode = 71;
                break;

            default:
                resultCode = 2;
                break;
        }
        // The returned start mode is unused here; the call broadcasts the code and stops the
        // service.
        finishWithResult(resultCode, reasonDesc);
    }


    // -------------- Wifi Direct device callbacks ----------------------

    @Override
    public void onThisDeviceChanged(WifiP2pDevice wifiP2pDevice) {

    }

    /**
     * Peer and own-device changes are not used by this service.
     */
    @Override
    public void onPeersChanged(List<WifiP2pDevice> peers) {

    }


    // -------------- Support methods ----------------------

    @SuppressWarnings("deprecation")
    private void notifyConnected(final String status) {
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + AppResources.raw.alert_connect_sound);
        showNotification(status, sound, AppResources.drawable.ic_vbus_connected_white);
    }

    @SuppressWarnings("deprecation")
    private void notifyDisconnected(final String status) {
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + AppResources.raw.alert_disconnect_sound);
        showNotification(status, sound, AppResources.drawable.home_title_bar_not_connected);
    }



    /**
     * Posts or replaces the ongoing notification with this status and icon. When a sound is given
     * and the device is not silenced, the sound plays on a new MediaPlayer.
     */
    private void showNotification(final String status, Uri sound, int iconID) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, VbusServiceDebugActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // The millisecond of the day serves as the PendingIntent request code; for example,
        // 01:00:00.000 gives 3600000, so calls made at different times within a day get different
        // codes.
        int requestIDDate = DateTime.now().getMillisOfDay();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestIDDate, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        // The status is appended directly to the formatted string resource, with no separator
        // added.
        String contentText = getString(AppResources.string.connection_service_running_format) + status;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "vt_service_channel")
                .setWhen(java.lang.System.currentTimeMillis())
                .setContentTitle(getString(AppResources.string.app_name))
                .setSmallIcon(iconID)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setOngoing(true)
                .setGroup("SolnoniaConnectionService");

        try {
            if (!appUtils.isSilenced() && sound != null) {
                // The previous player is released before it is replaced, even if it is still
                // playing.
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_NOTIFICATION);
                mediaPlayer.setDataSource(context, sound);
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(mp -> mp.release());
                mediaPlayer.start();
            }
        } catch(IOException e) {
            Log.e(TAG, "Error playing sound", e);
        }

        NotificationManagerCompat mNM = NotificationManagerCompat.from(context);
        mNM.notify(SOLNONIA_CONNECTION_SERVICE_NOTIFICATION_ID, builder.build());
    }


    private void cancelNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
        notificationManager.cancel(SOLNONIA_CONNECTION_SERVICE_NOTIFICATION_ID);
    }


    /**
     * Broadcast result and then shutdown the service
     */
    private int finishWithResult(int resultCode, String resultDesc) {
        // Reads intentFromOnStart, which onStartCommand assigns before any check can call this
        // method.
        int requestID = intentFromOnStart.getIntExtra("REQUEST_CODE", -1);
        AbstractReceiver.broadcastResult(this, requestID, intentFromOnStart.getAction(), resultCode, resultDesc );

        // stopSelf leads to onDestroy, which cleans up. START_NOT_STICKY becomes onStartCommand's
        // return value when a check fails, so the system does not restart the service for that
        // intent.
        this.stopSelf();
        return START_NOT_STICKY;
    }

}
