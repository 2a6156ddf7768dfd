/*
 * Receives integration intents from other apps, holds a partial wake lock while each one is
 * handled, and routes it by action string. Most actions go to a handler object that is built with
 * collaborators from the application's dependency component and then asked to validateSession. A
 * few actions are handled inline: connect starts SolnoNiaConnectionService with the caller's
 * extras, disconnect stops it and reports success, and the lock-screen flag is written to the
 * foreground session's preferences. Any exception, including an unknown action, is logged and
 * answered with a result broadcast carrying code 2 and the exception message.
 */
package com.solnonia.hos_integration.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.solnonia.hos_integration.services.SolnoNiaConnectionService;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;

public class VtBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = VtBroadcastReceiver.class.getSimpleName();
    /**
     * Set anew on each onReceive and stays null when no PowerManager is available, so
     * releaseWakeLock then does nothing.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Fetched in each onReceive before dispatchIntent runs, because every handler branch reads its
     * collaborators from it.
     */
    private AppComponent appComponent;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The wake lock is taken before any work so the device stays awake through dispatch, and
        // the finally block releases it whether dispatch returns or throws.
        try {
            acquireWakeLock(context);
            appComponent = VtApplication.getInstance().getAppComponent();
            dispatchIntent(context, intent);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            // The failure reply echoes the caller's REQUEST_CODE extra, or -1 when it is absent,
            // so the caller can match the reply to its request.
            final int requestId = intent.getIntExtra("REQUEST_CODE", -1);
            final String action = intent.getAction();
            AbstractReceiver.broadcastResult(context, requestId, action,  2, e.getLocalizedMessage());
        } finally {
            releaseWakeLock();
        }
    }

    /**
     * Each handler constructor receives only the collaborators its action needs. A null action
     * makes the string switch throw NullPointerException, which onReceive reports like any other
     * failure.
     */
    private void dispatchIntent(final Context context, final Intent intent) {
        final String action = intent.getAction();
        switch(action) {
            case "com.solnonia.intent.action.HOS_GET_CERTIFIED_LOG_PDF":
                new CertifiedLogPdfReceiver(context, intent).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_GET_DRIVERS_PROFILE":
                new DriverProfileReceiver(context, intent, appComponent.getUserUtil()).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_ELD_LOGIN":
                new EldLoginReceiver(context, intent, appComponent.getSessionManager(), appComponent.getDailyLogManager(), appComponent.getEquipmentUtil(), appComponent.getSyncManager()).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_ELD_LOGOUT":
                new EldLogoutReceiver(context, intent).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_CHANGE_TRAILER":
                new TrailerReceiver(context, intent, appComponent.getDailyLogManager(), appComponent.getEquipmentUtil(), appComponent.getUserUtil(), appComponent.getSyncManager()).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_GET_EQUIPMENT_LIST":
                new GetEquipmentListReceiver(context, appComponent.getEquipmentDao(), appComponent.getGson(), intent).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_SWITCH_VEHICLE":
                new SwitchVehicleReceiver(context, appComponent.getSessionManager(), appComponent.getAssetStatusSync(), appComponent.getPreferencesManager(), appComponent.getDailyLogManager(), appComponent.getEquipmentUtil(), intent, appComponent.getSyncManager()).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_GET_LOGGED_IN_USERS":
                new GetLoggedInUsersReceiver(context, appComponent.getGson(), appComponent.getAccountProvider(), intent).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_SWITCH_DRIVER":
                new SwitchDriverReceiver(context, appComponent.getSessionManager(), intent).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_ACCOUNT_SETTINGS":
                new AccountSettingsReceiver(context, intent, appComponent.getAccountUtil(), appComponent.getGson()).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_PENDING_EDIT_REQUESTS":
                new PendingHistoryUpdatesReciever(context, intent, appComponent.getSessionManager(), appComponent.getDriverHistoryDao(), appComponent.getGson()).validateSession();
                break;
            // Both shipping-manifest actions fall through to the same handler type, which is given
            // the intent that carries the action.
            case "com.solnonia.intent.action.HOS_CHANGE_SHIPPING_MANIFEST":
            case "com.solnonia.intent.action.HOS_GET_SHIPPING_MANIFEST":
                new ShipmentReceiver(context, intent, appComponent.getDailyLogManager(), appComponent.getSyncManager()).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_CHANGE_DRIVER_HISTORY":
                new DriverHistoryChangeReceiver(context, intent).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_WVA_CONNECT":
                // The caller's extras, including REQUEST_CODE and WVA_VEHICLE_NAME, are copied so
                // the service can validate them and address its own result; no result is sent from
                // here.
                final Intent startServiceIntent = new Intent(context, SolnoNiaConnectionService.class);
                startServiceIntent.setAction(action);
                startServiceIntent.putExtras(intent);
                context.startService(startServiceIntent);
                break;
            case "com.solnonia.intent.action.HOS_WVA_DISCONNECT":
                // Success is reported right after the stop request, whether or not the service was
                // running.
                context.stopService(new Intent(context, SolnoNiaConnectionService.class ));
                AbstractReceiver.broadcastResultOk(context, intent.getIntExtra("REQUEST_CODE", -1), action);
                break;
            case "com.solnonia.intent.action.HOS_VBUS_CONNECTION_CHANGED":
                new VbusConnectionChangedReceiver(context, appComponent.getIntegrationPublisher(), intent).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_VEHICLE_UPDATE":
                new VehicleUpdateReceiver(context, intent, appComponent.getEquipmentUtil(), appComponent.getSyncManager(), appComponent.getUserUtil()).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_VEHICLE_QUERY":
                new VehicleQueryReceiver(context, appComponent.getEquipmentUtil(), intent).validateSession();
                break;
            case "com.solnonia.intent.action.HOS_SET_LOCKSCREEN_DISABLED":
                // A missing extra defaults to false, so the lock screen is left enabled.
                Boolean isLockScreenDisabled = intent.getBooleanExtra("DISABLE_LOCKSCREEN", false);
                // If getForegroundSession returns null this call throws, and onReceive then sends
                // the failure result instead of success.
                appComponent.getSessionManager().getForegroundSession().getPreferences().setLockScreenDisabled(isLockScreenDisabled);
                final int requestId = intent.getIntExtra("REQUEST_CODE", -1);
                AbstractReceiver.broadcastResultOk(context, requestId, action);
                break;
            default:
                // Caught in onReceive, which replies with code 2 and this message.
                throw new IllegalArgumentException("Unknown Intent");
        }
    }

    /**
     * No timeout is passed to acquire, so the lock is held until releaseWakeLock runs in
     * onReceive's finally block.
     */
    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DriverHistoryChangeReceiverWakeLock");
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
