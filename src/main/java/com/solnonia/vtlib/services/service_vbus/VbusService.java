/*
 * Runs a foreground Android service that owns the vehicle-bus device connection for the selected
 * vehicle, keeping an ongoing status notification and an optional wake lock. Each start command
 * stops the current device service, validates the vehicle, initializes the tracker SDK for some
 * device types and starts a new device service from the factory. When the driver starts it, an
 * RxJava chain waits on two PublishSubjects fed by EventBus subscribers: first a connected status,
 * then vehicle-bus data. It then records a login event and broadcasts success. The static helpers
 * handle failures by logging, optionally showing a dialog, broadcasting a login failure and
 * clearing the service preference flags.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pt.sdk.Sdk;
import com.pt.sdk.TrackerService;
import com.solnonia.hos_integration.receivers.AbstractReceiver;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.diagnostics.DiagnosticLog;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.driverevents.LoginEvent;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.BleErrorDialogActivity;
import com.solnonia.vtlib.util.LocationEventUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.VbusErrorDialogActivity;
import com.solnonia.vtlib.util.VbusProgressDialogActivity;
import com.solnonia.vtlib.util.VinValidator;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class VbusService extends Service {
    private static final String TAG = "VbusService";
    /**
     * Shared by every showNotification call; each sound replaces the previous player after
     * releasing it.
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();
    private LocalBinder binder = new LocalBinder();
    /**
     * Subscription of the current connection chain; a new chain disposes the previous one, and
     * onDestroy disposes it too.
     */
    private io.reactivex.disposables.Disposable connectionChain;
    /**
     * Non-null only while this service holds the lock, which lets acquire and release be called
     * repeatedly.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Receives at most one connected status and then completes; both onEvent handlers check
     * hasComplete, so later statuses are ignored.
     */
    private io.reactivex.subjects.PublishSubject<ConnectionStatusHolder> connectionStatusSubject = io.reactivex.subjects.PublishSubject.create();
    /**
     * Gets its single item only after the connection subject has completed, so bus data that
     * arrives earlier is dropped.
     */
    private io.reactivex.subjects.PublishSubject<VbusDataHolder> vbusDataSubject = io.reactivex.subjects.PublishSubject.create();
    /**
     * Device service for the vehicle of the latest start command; it is stopped before a
     * replacement is made and again in onDestroy.
     */
    private VbusDeviceService deviceService;

    /**
     * Declares no members, so clients that bind get no methods from it.
     */
    private class LocalBinder extends Binder {
    }

    /**
     * These collaborators are filled by the injection call at the top of onCreate and are unusable
     * before it.
     */
    IUserSession userSession;
    AssetManager assetManager;
    UserPermissionChecker userPermissionChecker;
    AppPreferences preferences;
    VbusDeviceServiceFactory deviceServiceFactory;
    HandlerThread handlerThread;

    /**
     * Handles a bus-data failure: it logs, shows the vbus error dialog with a retry button only
     * for the background login flow, broadcasts the login failure and clears the service flags.
     */
    public static void handleSubscriptionError(Context context, String errorMsg, boolean isBackgroundLoginService)
    {
        Log.e(TAG, errorMsg);
        if (VtApplication.getInstance().getAppComponent().getPreferencesManager().isLoggingEnabled()) {
            FileLogger.logMessage(TAG, "VbusService.processSubscriptionError " + errorMsg);
        }

        if (isBackgroundLoginService) {
            showVbusErrorDialog(context, context.getString(R.string.error_title_vbus_data_error), errorMsg, true);
        }

        sendEldLoginFailureIntent(context);
        stopVbusService();
    }

    /**
     * Same steps as handleSubscriptionError, but the dialog is the BLE error activity; the chain
     * uses it when no connected status arrives.
     */
    public static void handleBleSubscriptionError(Context context, String errorMsg, boolean isBackgroundLoginService)
    {
        Log.e(TAG, errorMsg);
        if (VtApplication.getInstance().getAppComponent().getPreferencesManager().isLoggingEnabled()) {
            FileLogger.logMessage(TAG, "VbusService.processSubscriptionError " + errorMsg);
        }

        if (isBackgroundLoginService) {
            showBleErrorDialog(context, context.getString(R.string.error_title_vbus_data_error), errorMsg, true);
        }

        sendEldLoginFailureIntent(context);
        stopVbusService();
    }

    /**
     * Broadcasts the login action with the failure message through the receiver helper, and always
     * writes the file log even when logging is disabled.
     */
    private static void sendEldLoginFailureIntent(Context context)
    {
        FileLogger.logMessage(TAG, "VbusService.sendIntentForEldLoginFailure ");
        AbstractReceiver.broadcastResult(
            context,
            -1,
            "com.solnonia.intent.action.HOS_ELD_LOGIN",
            6,
            "Eld login failed");
    }

    /**
     * Only resets the started and connection-enabled preference flags; it does not call stopSelf
     * or stopService itself.
     */
    private static void stopVbusService()
    {
        AppComponent appComponent = VtApplication.getInstance().getAppComponent();

        if (appComponent.getPreferencesManager().isLoggingEnabled()) {
            FileLogger.logMessage(TAG, "VbusService.stopVbusService");
        }

        appComponent.getPreferencesManager().setVbusServiceStarted(false);
        appComponent.getPreferencesManager().setVbusConnectionEnabled(false);
    }

    /**
     * Builds the intent for the error dialog activity, with the title, the message and whether a
     * retry button is shown as extras.
     */
    private static void showVbusErrorDialog(Context context, String entryPointTitle, String errorMsg, boolean showRetryButton)
    {
        Intent intent = new Intent(context, VbusErrorDialogActivity.class);

        intent.putExtra("TITLE", entryPointTitle);
        intent.putExtra("MESSAGE", errorMsg);
        intent.putExtra("ARG_SHOW_RETRY_BUTTON", showRetryButton);
        // NEW_TASK is needed to start an activity from a non-activity context such as this
        // service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
        FileLogger.logEvent(TAG, "displayVbusError-----\n " + errorMsg);
    }

    private static void showBleErrorDialog(Context context, String entryPointTitle, String errorMsg, boolean showRetryButton)
    {
        Intent intent = new Intent(context, BleErrorDialogActivity.class);

        intent.putExtra("TITLE", entryPointTitle);
        intent.putExtra("MESSAGE", errorMsg);
        intent.putExtra("ARG_SHOW_RETRY_BUTTON", showRetryButton);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
        FileLogger.logEvent(TAG, "displayVbusError-----\n " + errorMsg);
    }

    /**
     * Builds the ongoing status notification whose icon follows the connection status; the
     * notification opens the debug activity when tapped.
     */
    private static Notification buildNotification(Context context, String message, ConnectionStatus connectionStatus)
    {
        Context appContext = context.getApplicationContext();
        Intent i = new Intent(appContext, VbusServiceDebugActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The request code is the current millisecond of the day, so successive builds rarely
        // reuse one, and FLAG_CANCEL_CURRENT drops any matching earlier intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext,
            DateTime.now().getMillisOfDay(), i, PendingIntent.FLAG_CANCEL_CURRENT);

        int icon;
        // CONNECTING and CONNECTED get their own icons; DISCONNECTED and every other status use
        // the not-connected icon.
        switch (connectionStatus) {
            case CONNECTING:
                icon = R.drawable.vbus_connecting_progress;
                break;
            case CONNECTED:
                icon = R.drawable.ic_vbus_connected_white;
                break;
            default:
                icon = R.drawable.home_title_bar_not_connected;
        }

        LocationEventUtils locationEventUtils = LocationEventUtils.getInstance();
        // Building a notification also hands the status to the location utility, so each status
        // notification drives location insertion.
        locationEventUtils.startInsertingLocations(connectionStatus, "vbusServcice 176");

        // On Android 8 and later the notification shows only if a channel with this id is
        // registered with the system.
        return new NotificationCompat.Builder(appContext, "vt_service_channel")
            .setWhen(System.currentTimeMillis())
            .setContentTitle(appContext.getString(R.string.app_name))
            .setSmallIcon(icon)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setOngoing(true)
            .setGroup("VbusService")
            .build();
    }

    /**
     * Updates the ongoing notification and can play a sound, which is played only when vbus
     * connection is not enabled in preferences and a sound is given.
     */
    public static void showNotification(Context context, String message, Uri sound, ConnectionStatus connectionStatus)
    {
        // This exact message causes no notification update and no sound, so a reconnect after a
        // timeout leaves the previous status visible.
        if ("Connection timeout. Reconnecting...".equals(message)) {
            return;
        }

        Context appContext = context.getApplicationContext();

        Notification notification = buildNotification(appContext, message, connectionStatus);

        // Play the given sound
        try {
            AppComponent appComponent = VtApplication.getInstance().getAppComponent();

            // A new player is made for each sound because the old one is released first; prepare
            // runs synchronously, and only its IOException is caught below.
            if (!appComponent.getPreferencesManager().isVbusConnectionEnabled() && sound != null) {
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mediaPlayer.setDataSource(appContext, sound);
                mediaPlayer.prepare();
                // Resetting on completion returns the player to its idle state until the next
                // sound releases it.
                mediaPlayer.setOnCompletionListener(MediaPlayer::reset);
                mediaPlayer.start();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Error playing sound", e);
        }

        NotificationManager notificationManager
            = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);

        // Uses the same id as startForeground, so this replaces the service's foreground
        // notification and cancelNotification removes it.
        notificationManager.notify(171717, notification);
    }

    /**
     * Tells the app the device manager's connection status: the ongoing notification (with an
     * optional sound) and the sticky ConnectionStatusHolder the screens and this service read.
     */
    public static void broadcastConnectionStatus(Context context, String message, Uri sound, ConnectionStatus connectionStatus)
    {
        showNotification(context, message, sound, connectionStatus);
        EventBus.getDefault().postSticky(new ConnectionStatusHolder(connectionStatus));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns the same binder instance created with the service.
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must run first because preferences, userSession and the other injected fields are used
        // right after.
        VtApplication.getInstance().getAppComponent().getVbusServiceComponentBuilder().build().inject(this);

        if (preferences.isLoggingEnabled()) FileLogger.logMessage(TAG, "VbusService.onCreate starting");

        // The stay-awake preference is read once here; a later change does not affect this service
        // instance.
        setStayAwake(userSession.getPreferences().getStayAwake());

        EventBus.getDefault().register(this);

        // Runs in onCreate, so the service is in the foreground with a disconnected status before
        // any start command is handled.
        startForeground(171717,
            buildNotification(this, "Not Connected", ConnectionStatus.DISCONNECTED));
    }

    /**
     * Selects the vehicle, checks it has a supported device, and starts the matching device
     * service; only a driver start also sets up the login chain.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (preferences.isLoggingEnabled()) FileLogger.logMessage(TAG, "VbusService.onStartCommand starting");

        boolean bStartedByDriver = false;
        IAsset selectedVehicle;

        // The previous device service is stopped even if the checks below reject this start.
        if (deviceService != null) deviceService.onStop();

        boolean showProgressDialog = true;
        // The platform passes a null intent when it restarts a sticky service; then the saved
        // vehicle is used, the start counts as not driver-started and no login chain is built.
        if (intent != null) {
            bStartedByDriver = intent.getBooleanExtra("EXTRA_DRIVER_STARTS_VBUS_SERVICE", false);
            selectedVehicle = (IAsset) intent.getSerializableExtra("EXTRA_SELECTED_VEHICLE");
            showProgressDialog = intent.getBooleanExtra("EXTRA_SHOW_VBUS_PROGRESS_DIALOG", true);
        } else {
            selectedVehicle = preferences.getSelectedVehicle();
        }

        // Both rejection paths clear the flags, show a dialog without a retry button and return
        // START_NOT_STICKY so the system does not restart the service.
        if (selectedVehicle == null) {
            if (preferences.isLoggingEnabled()) FileLogger.logMessage(TAG, "VbusService.onStartCommand selectedVehicle==null");

            stopVbusService();

            String entryPointTitle = getString(R.string.error_vbus);
            String errorMsg = getString(R.string.error_vbus_started_without_equipment);

            showVbusErrorDialog(this, entryPointTitle, errorMsg, false);

            return START_NOT_STICKY;
        }

        if (AssetManager.getAssetVbusDevice(selectedVehicle) == VbusDeviceType.NONE) {
            if (preferences.isLoggingEnabled()) FileLogger.logMessage(TAG, "VbusService.onStartCommand eldDevice==NONE");

            stopVbusService();

            String entryPointTitle = getString(R.string.error_vbus);
            String errorMsg = getString(R.string.error_vbus_started_with_unsupported_eld_device);

            showVbusErrorDialog(this, entryPointTitle, errorMsg, false);
            return START_NOT_STICKY;
        }

        // These two device types need the tracker SDK initialized before the factory creates their
        // device service.
        if (AssetManager.getAssetVbusDevice(selectedVehicle) == VbusDeviceType.PACIFIC_TRACK || AssetManager.getAssetVbusDevice(selectedVehicle) == VbusDeviceType.ATLAS) {
            FileLogger.logEvent(TAG, "--onStartCommand---initPacificTrackService()------");
            initPacificTrackService();
        }

        deviceService = deviceServiceFactory.createService(selectedVehicle);
        deviceService.onStart();

        // The progress flag defaults to true when the extra is missing, so a driver start shows
        // the progress dialog unless told otherwise.
        if (bStartedByDriver) {
            setupVbusConnectionChain(showProgressDialog);
        }

        if (preferences.isLoggingEnabled()) FileLogger.logMessage(TAG, "VbusService.onStartCommand finished");

        // START_STICKY asks the platform to restart the service after it is killed, which leads to
        // the null-intent path above.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Tears down in order: device service, wake lock, foreground state and notification,
        // handler thread, EventBus registration, chain, then the tracker service.
        if (preferences.isLoggingEnabled()) FileLogger.logMessage(TAG, "VbusService.onDestroy starting");

        if (deviceService != null) deviceService.onStop();

        releaseWakeLock();
        stopForeground(true);
        cancelNotification();

        // handlerThread is not created in this class; it must have been set by injection or this
        // call fails.
        handlerThread.quit();

        EventBus.getDefault().unregister(this);

        if (connectionChain != null) {
            connectionChain.dispose();
        }

        // Any exception from the tracker shutdown is only printed, so the final log line still
        // runs.
        try {
            TrackerService.getInstance().destroy(this);
            TrackerService.getInstance().close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (preferences.isLoggingEnabled()) FileLogger.logMessage(TAG, "VbusService.onDestroy finishing");
    }

    /**
     * Passes the first bus data after a connection on to the chain and completes the subject, so
     * later data events have no effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VbusDataHolder event)
    {
        FileLogger.logEvent(TAG, "onevnet==VbusChangedEvent===349");
        if (connectionStatusSubject.hasComplete() && !vbusDataSubject.hasComplete()) {
            vbusDataSubject.onNext(event);
            vbusDataSubject.onComplete();
            FileLogger.logEvent(TAG, "onevnet==VbusChangedEvent===359");
        }
    }

    /**
     * Only a connected status passes; disconnect events are ignored, and once the subject
     * completes no status is forwarded again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStatusHolder event)
    {
        FileLogger.logEvent(TAG, "onevnet==eldConnectionSubject.hasComplete()===365==" + connectionStatusSubject.hasComplete());
        FileLogger.logEvent(TAG, "onevnet==event.getConnectionStatus().isConnected(\uff09===366==" + event.getConnectionStatus().isConnected());
        if (!connectionStatusSubject.hasComplete() && event.getConnectionStatus().isConnected()) {
            FileLogger.logEvent(TAG, "onevnet==VbusConnectionChangedEvent===369");
            connectionStatusSubject.onNext(event);
            connectionStatusSubject.onComplete();
        }
    }

    /**
     * Builds the login chain for a driver start; the error dialogs appear only when the progress
     * dialog was requested.
     */
    private void setupVbusConnectionChain(boolean showProgressDialog)
    {
        // Disposing first keeps an older chain from also logging a login or handling an error.
        if (connectionChain != null && !connectionChain.isDisposed()) {
            connectionChain.dispose();
        }

        // The connection segment waits 30 seconds for a status and retry(2) resubscribes twice
        // after a timeout, so the BLE error handler runs once after about 90 seconds without a
        // connection, and that error ends concat before the data segment starts. The data
        // segment's 60-second timeout starts only when concat subscribes to it.
        FileLogger.logEvent(TAG, "setupVbusConnectionChain========");

        if (showProgressDialog) {
            startVbusProgressDialog();
        }

        boolean isBackgroundLoginService = showProgressDialog;

        // Waits for a connection, then for vbus data, and records the ELD login.
        connectionChain = io.reactivex.Observable.concat(
            connectionStatusSubject.timeout(30L, TimeUnit.SECONDS)
                .retry(2L)
                .doOnError((io.reactivex.functions.Consumer<Throwable>) error -> handleBleSubscriptionError(this, getString(R.string.error_vbus_connection_failed_due_timeout), isBackgroundLoginService)),
            vbusDataSubject.timeout(60L, TimeUnit.SECONDS)
                .doOnNext((io.reactivex.functions.Consumer<VbusDataHolder>) event -> {
                    IAsset selectedVehicle = assetManager.getPrimaryAsset(userSession);

                    // Without a primary asset the error is handled and the next two steps return
                    // early on the same check, so no login event is recorded.
                    if (selectedVehicle == null) {
                        DiagnosticLog.logMessage("selectedVehicle == null");
                        handleSubscriptionError(this, getString(R.string.error_vbus_connection_failed_due_no_selected_vehicle), isBackgroundLoginService);
                        return;
                    }

                    // With a valid bus VIN "ABC" and asset VIN "-ABC" the values match and nothing
                    // is updated; a bus VIN "XYZ" would update the asset.
                    String vin = event.getVbusData().getVin();
                    boolean isValidVin = VinValidator.isValidVin(vin);
                    String desc = selectedVehicle.getVin();
                    // A leading "-" on the asset VIN is dropped before comparing, e.g. "-ABC" is
                    // compared as "ABC".
                    desc = desc.startsWith("-") ? desc.substring(1) : desc;

                    // The asset is updated only for a valid VIN that differs from the asset's, and
                    // only for users with the driver preference.
                    if (isValidVin && !vin.equals(desc)) {
                        if (userPermissionChecker.isDriverPreference(userSession.getPreferences())) {
                            assetManager.updateAsset(selectedVehicle);
                        }
                    }
                })
                .doOnNext((io.reactivex.functions.Consumer<VbusDataHolder>) event -> {
                    // Records the login event with the received bus data and the current time,
                    // then broadcasts success.
                    if (assetManager.getPrimaryAsset(userSession) == null) return;
                    LoginEvent loginEvent = new LoginEvent(userSession, event.getVbusData(), DateTime.now());
                    loginEvent.logDriverEvent();
                    Log.v(TAG, "ELD Login event added");
                    broadcastEldLogin();
                })
                .doOnNext((io.reactivex.functions.Consumer<VbusDataHolder>) event -> {
                    // Tells the device service the driver is logged in, after the login event was
                    // recorded.
                    if (assetManager.getPrimaryAsset(userSession) == null) return;
                    if (deviceService != null) deviceService.onDriverLoggedIn();
                })
                .doOnError((io.reactivex.functions.Consumer<Throwable>) error -> {
                    // On a data timeout, or an exception in the steps above, the login is still
                    // recorded using the sticky bus data, and success is still broadcast.
                    if (preferences.isLoggingEnabled()) FileLogger.logMessage(TAG, "VbusService.setupVbusConnectionChain.doOnError login success with diagnostic event");
                    LoginEvent loginEvent = new LoginEvent(userSession,
                        EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData(),
                        DateTime.now());
                    loginEvent.logDriverEvent();
                    Log.v(TAG, "ELD Login event added with a diagnostic event");
                    DiagnosticLog.logMessage("with a diagnostic event");
                    broadcastEldLogin();
                })
        ).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), (io.reactivex.functions.Consumer<Throwable>) error -> {
            // Receives every error that reaches the end of the chain, including connection and
            // data timeouts; it only logs.
            if (preferences.isLoggingEnabled()) FileLogger.logMessage(TAG, "VbusService.setupVbusConnectionChainsetup Connection timed out");
            Log.e(TAG, "Vbus Error encountered: " + error.toString());
        });

        // Feed an already established connection from the sticky event.
        ConnectionStatusHolder eventConnectionStatusHolder = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class);
        // Runs after subscribing because a PublishSubject does not replay items to later
        // subscribers; an existing connection thus starts the chain at once.
        if (eventConnectionStatusHolder.getConnectionStatus().isConnected()) {
            FileLogger.logEvent(TAG, "========event.getConnectionStatus().isConnected()====");
            connectionStatusSubject.onNext(eventConnectionStatusHolder);
            connectionStatusSubject.onComplete();
        }
    }

    /**
     * Broadcasts the login action with RESULT_OK through the receiver helper.
     */
    private void broadcastEldLogin()
    {
        AbstractReceiver.broadcastResultOk(this, Activity.RESULT_OK, "com.solnonia.intent.action.HOS_ELD_LOGIN");
    }

    /**
     * NEW_TASK is needed because the activity is started from the service rather than an activity.
     */
    private void startVbusProgressDialog()
    {
        Intent intent = new Intent(this, VbusProgressDialogActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Acquires or releases the partial wake lock, which keeps the CPU running while the screen may
     * turn off.
     */
    private void setStayAwake(boolean stayAwake)
    {
        if (stayAwake) {
            FileLogger.logEvent(TAG, "===setStayAwake==stayAwake===507");
            acquireWakeLock();
        } else {
            FileLogger.logEvent(TAG, "===setStayAwake==stayAwake===510");
            releaseWakeLock();
        }
    }

    private void releaseWakeLock()
    {
        // The field is cleared so a later acquireWakeLock creates a new lock.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void acquireWakeLock()
    {
        // Skips acquiring when a lock is already held, so repeated calls hold one lock.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fleetline Location Service");
            wakeLock.acquire();
        }
    }

    /**
     * Removes the notification posted by showNotification and startForeground, since they share
     * the id.
     */
    private void cancelNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.cancel(171717);
    }

    /**
     * The SDK is initialized and given its API key before its TrackerService is initialized;
     * onDestroy later destroys and closes that TrackerService.
     */
    private void initPacificTrackService()
    {
        FileLogger.logEvent(TAG, "initPacificTrackService-----------");
        Sdk.getInstance().initialize(this);
        Sdk.getInstance().setApiKey(getString(R.string.pacific_track_sdk_api_key));

        TrackerService.getInstance().initialize(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Only delegates to the base class; no cleanup is done here when the app's task is
        // removed.
        super.onTaskRemoved(rootIntent);
    }
}
