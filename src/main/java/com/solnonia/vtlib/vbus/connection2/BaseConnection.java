/*
 * Tracks one vehicle-bus device connection through the DISCONNECTED, CONNECTING and CONNECTED
 * states, and reports each change in four ways: a database row, a ConnectionStatusHolder EventBus
 * event, the integration publisher and a VbusService broadcast. start runs once and posts connect
 * to the worker handler. Subclasses open their transport and hand the resulting reader to
 * setLifecycle, which starts it. The reader factory receives this object as its listener, and
 * notifyConnected and notifyError then move the state, with notifyError scheduling a retry of
 * connect. Every status change happens under one lock, and dispose ends the object for good.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.model.IAsset;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.ActivityTracker;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.VbusConnectionFailedActivityDialog;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.services.service_vbus.VbusService;
import com.solnonia.vtlib.util.AssetUtils;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.vbus.valdelin.ConnectionLifecycle;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class BaseConnection implements ConnectionListener, VbusConnection {

    private static final String TAG = "g";
    /**
     * Delay between a failure in notifyError and the retried connect; getMillis gives 2000.
     */
    private static final Duration RECONNECT_DELAY = Duration.standardSeconds(2);

    private final String deviceId;
    private final Context context;
    private final IAsset asset;
    private final IUserSession userSession;
    private final IntegrationPointsPublisher integrationPublisher;
    private final AppPreferences appPreferences;
    /**
     * Held by every state change and by dispose and onLifecycleAssigned, so a check of status or
     * disposed and the writes that follow it are not interleaved with another transition.
     */
    private final Object lock = new Object();
    private final Handler handler;

    /**
     * Volatile, so the is* checks and the log lines can read the current status outside the lock.
     */
    private volatile ConnectionStatus connectionStatus;

    private final DeviceManagerConnectionStatusDbAdapter statusDbAdapter;
    private final EldMalfunctionDao eldMalfunctionDao;

    private final VbusReaderFactory readerFactory;
    /**
     * The reader now in use. It stays null until a subclass calls setLifecycle, which is why
     * stopDataReader checks for null.
     */
    protected ConnectionLifecycle lifecycle;

    /**
     * Set once in start and never cleared, so later start calls do nothing, even after stop.
     */
    private volatile boolean started;
    /**
     * Set once in dispose and never cleared.
     */
    private volatile boolean disposed;
    /**
     * May stay null; connect checks for that before calling it.
     */
    private ConnectingListener listener;

    /**
     * One shared Runnable instance, because Handler.removeCallbacks matches by identity. A fresh
     * this::connect would not cancel the retry that is already pending.
     */
    Runnable connectRunnable = this::connect;

    BaseConnection(
            IAsset asset,
            IUserSession userSession,
            String deviceId,
            Handler workerHandler,
            DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
            EldMalfunctionDao eldMalfunctionDbHelper,
            AppPreferences devicePrefs,
            VbusReaderFactory factory) {
        this.asset = asset;
        this.userSession = userSession;
        this.deviceId = deviceId;
        this.handler = workerHandler;
        this.appPreferences = devicePrefs;
        // The factory is given the device id and this object as its listener. readerFactory keeps
        // whatever the setter chain returns.
        readerFactory = factory.setDeviceId(deviceId).setListener(this);

        AppComponent appComponent = VtApplication.getInstance().getAppComponent();
        this.context = appComponent.getContext();
        this.integrationPublisher = appComponent.getIntegrationPublisher();
        // Clears this preferences file on every construction, so nothing stored in it carries over
        // from an earlier connection object.
        context.getSharedPreferences("PREF_VBUS_CONNECTION_FAILED_DIALOG", Context.MODE_PRIVATE).edit().clear().apply();

        // Starting at DISCONNECTED lets the first connect pass notifyConnecting's guard and write
        // a CONNECTING row.
        connectionStatus = ConnectionStatus.DISCONNECTED;
        statusDbAdapter = connectionStatusDbHelper;
        this.eldMalfunctionDao = eldMalfunctionDbHelper;
    }

    public Context getContext() {
        return context;
    }

    protected VbusReaderFactory getReaderFactory() {
        return readerFactory;
    }

    public AppPreferences getAppPreferences() {
        return appPreferences;
    }

    @Override
    public String getDeviceName() {
        return deviceId;
    }

    @Override
    public io.reactivex.Observable<VbusData> observeData() {
        return this.readerFactory.getDataObservable();
    }

    public IAsset getAsset() {
        return asset;
    }

    private IUserPreferences getUserPreferences() {
        return userSession.getPreferences();
    }

    public IUserSession getUserSession() {
        return userSession;
    }

    /**
     * Default hysteresis of 1. Elm32xSocketConnection overrides it with 2.
     */
    @Override public int getHysteresisCount() {
        return 1;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isConnected() {
        return connectionStatus == ConnectionStatus.CONNECTED;
    }

    public boolean isConnecting() {
        return connectionStatus == ConnectionStatus.CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionStatus == ConnectionStatus.DISCONNECTED;
    }

    public boolean isDisposed() {
        return disposed;
    }

    protected boolean isStarted() {
        return started;
    }

    ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * The reader must be non-null. onLifecycleAssigned throws IllegalStateException after the
     * assignment if it is null, and otherwise starts the reader, or stops it if the connection is
     * already disposed.
     */
    protected void setLifecycle(ConnectionLifecycle lifecycle) {
        this.lifecycle = lifecycle;
        onLifecycleAssigned();
    }

    protected void onStart() {
        // stub: to be overridden by subclass
    }

    @Override public void stop() {
    }

    /**
     * onStart runs synchronously on the caller's thread before connect is posted. Objects a
     * subclass creates in onStart therefore exist when connect runs on the worker handler.
     */
    @Override public final void start() {
        if (!isStarted()) {
            // A disposed connection is never started, and started stays false.
            if (isDisposed()) {
                return;
            }
            started = true;

            onStart();
            getHandler().post(connectRunnable);
        }
    }

    @Override public void setListener(ConnectingListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the worker handler, both at start and for each retry. It only moves the status to
     * CONNECTING. Subclasses extend it to open their transport, and notifyConnected later marks the
     * connection CONNECTED.
     */
    protected void connect() {
        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(TAG, "CONNECT connect starting connectionStatus=" + connectionStatus);
        }
        // Called on every connect, including each retry that notifyError schedules.
        if (listener != null) {
            listener.onConnecting();
        }

        // Builds the message "Connecting to " followed by the asset's vbus device label.
        VbusDeviceName vbusDeviceName = AssetUtils.getAssetVbusService(getAsset());
        notifyConnecting("Connecting to" + " " + vbusDeviceName.getLabel());

        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(TAG, "connect finishing connectionStatus: " + connectionStatus);
        }
    }

    /**
     * A failure moves CONNECTED to DISCONNECTED, may show the dialog, stops the reader and
     * schedules connect again after RECONNECT_DELAY. It is ignored after dispose. A CONNECTING
     * status is left unchanged, so the retried connect writes no second CONNECTING row.
     */
    @Override public void notifyError(String reason, boolean showDialog) {
        Log.d(TAG, "resetConnection: " + reason);

        VbusDeviceName vbusDeviceName = AssetUtils.getAssetVbusService(getAsset());

        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(
                    TAG, "RESET CONNECTION starting. device=" +
                            vbusDeviceName.getLabel() + " connectionStatus=" + connectionStatus +
                            " message=" + reason);
        }

        synchronized (lock) {
            if (disposed) {
                return;
            }

            // Only CONNECTED is taken down here. A CONNECTING status survives the error, so the
            // broadcast below still reports CONNECTING.
            if (isConnected()) {
                notifyDisconnected("Disconnected");
            }

            if (showDialog) {
                showConnectionFailedDialog();
            }

            // The current reader is stopped before the retry is scheduled, and the next connect
            // works from a stopped reader.
            stopDataReader();

            // Sends the reason with the current status and no sound.
            broadcastStatus(reason);

            Handler handler = getHandler();
            // Removing the pending retry first keeps at most one queued. For example, two errors
            // 500 ms apart give a single connect 2000 ms after the second error.
            handler.removeCallbacks(connectRunnable);
            handler.postDelayed(connectRunnable, RECONNECT_DELAY.getMillis());
        }

        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(TAG, "resetConnection finishing. connectionStatus=" + connectionStatus + " message=" + reason);
        }
    }

    /**
     * Marks the connection CONNECTED. Repeat calls while connected, and calls after dispose, do
     * nothing. The status is set before the database row and broadcast so that receivers read
     * CONNECTED.
     */
    @Override public void notifyConnected(String reason) {
        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(
                    TAG, "onDeviceConnected starting connectionStatus=" + connectionStatus +
                            " message=" + reason);
        }

        synchronized (lock) {
            if (isConnected()) {
                return;
            }

            if (isDisposed()) {
                return;
            }

            connectionStatus = ConnectionStatus.CONNECTED;

            // The asset's local id is passed unchanged to the status row and to the malfunction
            // record.
            Long assetLocalId = getAsset().getLocalId();
            statusDbAdapter.insertStatus(
                    ConnectionStatus.CONNECTED,
                    getUserPreferences().getUserServerId(),
                    assetLocalId);

            EventBus.getDefault().post(new ConnectionStatusHolder(ConnectionStatus.CONNECTED));
            integrationPublisher.publishConnectionStatus(ConnectionStatus.CONNECTED);

            // Each move into CONNECTED also stores a VbusConnected malfunction event stamped with
            // the current time. notifyDisconnected closes the open ones.
            recordVbusConnected(assetLocalId);

            broadcastStatus(reason, Uri.parse("android.resource://" + context.getPackageName() + "/" + AppResources.raw.alert_connect_sound));
        }

        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(TAG, "onDeviceConnected finishing connectionStatus=" + connectionStatus);
        }
    }

    private void notifyDisconnected(String message) {
        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(TAG, "onDeviceDisconnected starting connectionStatus=" + connectionStatus + " message=" + message);
        }

        synchronized (lock) {
            // Already DISCONNECTED: no row, event or broadcast is written, so a repeated
            // disconnect leaves no duplicate.
            if (isDisconnected()) {
                return;
            }

            // Also reached from CONNECTING through dispose, which records a DISCONNECTED row in
            // that case too.
            Long assetLocalId = getAsset().getLocalId();
            statusDbAdapter.insertStatus(ConnectionStatus.DISCONNECTED, getUserPreferences().getUserServerId(), assetLocalId);
            EventBus.getDefault().post(new ConnectionStatusHolder(ConnectionStatus.DISCONNECTED));
            integrationPublisher.publishConnectionStatus(ConnectionStatus.DISCONNECTED);

            // Closes the open VbusConnected events that recordVbusConnected stored.
            closeOpenVbusEvents();

            // wasConnected holds the old value here. The disconnect sound therefore
            // plays only when leaving CONNECTED, not when leaving CONNECTING. The status is reset
            // before the broadcast.
            boolean wasConnected = isConnected();
            connectionStatus = ConnectionStatus.DISCONNECTED;
            if (wasConnected) {
                broadcastStatus(message, Uri.parse("android.resource://" + context.getPackageName() + "/" + AppResources.raw.alert_disconnect_sound));
            }
        }

        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(TAG, "onDeviceDisconnected finishing connectionStatus=" + connectionStatus + " message=" + message);
        }
    }

    private void notifyConnecting(String message) {
        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(TAG, "onDeviceConnecting starting connectionStatus=" + connectionStatus + " message=" + message);
        }

        synchronized (lock) {
            // Starting a connect again while CONNECTING or CONNECTED, or after dispose, writes
            // nothing.
            if (isConnecting() || isConnected() || isDisposed()) {
                return;
            }

            connectionStatus = ConnectionStatus.CONNECTING;

            Long assetLocalId = getAsset().getLocalId();
            statusDbAdapter.insertStatus(ConnectionStatus.CONNECTING, getUserPreferences().getUserServerId(), assetLocalId);

            EventBus.getDefault().post(new ConnectionStatusHolder(ConnectionStatus.CONNECTING));
            integrationPublisher.publishConnectionStatus(ConnectionStatus.CONNECTING);

            // CONNECTING is broadcast without a sound.
            broadcastStatus(message, null);
        }

        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(TAG, "onDeviceConnecting finishing connectionStatus=" + connectionStatus + " message=" + message);
        }
    }

    private void recordVbusConnected(Long assetLocalId) {
        // Only the event type is set on the event. The time, user and asset are passed to the DAO
        // separately.
        EldMalfunction eldEvent = new EldMalfunction.Builder()
                .setEventType(EventType.VbusConnected)
                .build();

        eldMalfunctionDao.recordVbusConnection(eldEvent, DateTime.now(), getUserPreferences().getUserServerId(), assetLocalId);
    }

    private void closeOpenVbusEvents() {
        eldMalfunctionDao.closeOpenVbusEvents();
    }

    /**
     * Broadcast the device manager's connection status without a sound
     */
    void broadcastStatus(String message) {
        broadcastStatus(message, null);
    }

    /**
     * Broadcast the device manager's connection status with an optional notification sound
     */
    private void broadcastStatus(String message, Uri notificationSound) {
        // Sends whatever connectionStatus holds at this moment. Callers therefore assign the new
        // status before they broadcast.
        VbusService.broadcastConnectionStatus(
                context,
                message,
                notificationSound,
                connectionStatus);
    }

    /**
     * Cannot be undone. disposed is set first so that later notifyError, notifyConnected and
     * onLifecycleAssigned calls return early. Then any pending retry is cancelled, the disconnect
     * is recorded and the reader is stopped.
     */
    @Override public void dispose() {
        Log.d(TAG, "AbstractVbusDeviceManager.Dispose");

        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(TAG, "dispose starting connectionStatus=" + connectionStatus);
        }

        synchronized (lock) {
            disposed = true;

            // The adapter's open connections are closed before notifyDisconnected inserts its
            // DISCONNECTED row.
            statusDbAdapter.closeOpenConnections();

            Handler workerHandler = getHandler();
            // Cancels a retry that notifyError may have queued. Without this, a disposed
            // connection would still run connect once more.
            workerHandler.removeCallbacks(connectRunnable);

            // notifyDisconnected returns early only when DISCONNECTED, so in both of these cases
            // the disconnect is recorded and published.
            if (isConnected() || isConnecting()) {
                notifyDisconnected("Disconnected");
            }

            stopDataReader();
        }

        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(TAG, "dispose finishing connectionStatus=" + connectionStatus);
        }
    }

    private void onLifecycleAssigned() {
        if (lifecycle == null) {
            throw new IllegalStateException("A data reader must be assigned first before calling this method.");
        }

        synchronized (lock) {
            // dispose may have run before the reader was assigned. In that case the new reader is
            // stopped instead of started.
            if (isDisposed()) {
                stopDataReader();
                return;
            }

            // DEVICE_FOUND is only posted to EventBus. No row is written, nothing is broadcast and
            // the status is left as it is.
            EventBus.getDefault().post(new ConnectionStatusHolder(ConnectionStatus.DEVICE_FOUND));
            // The reader is started under the lock, so a dispose running at the same time cannot
            // slip in between the disposed check and the start.
            lifecycle.start();
        }
    }

    private void stopDataReader() {
        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(TAG, "stopDataReader");
        }

        if (lifecycle != null) {
            lifecycle.stop();
        }
    }

    /**
     * The dialog opens only when the session is not read-only, the app is in the foreground and
     * the "show lost connection dialog" preference is true, which defaults to false.
     */
    private void showConnectionFailedDialog() {
        if (getUserSession().isReadOnly()) {
            return;
        }

        if (!ActivityTracker.INSTANCE.isInForeground()) {
            return;
        }

        if (SharedPreferencesUtil.getBoolean("show lost connection dialog", false)) {
            Intent intent = new Intent(getContext(), VbusConnectionFailedActivityDialog.class);
            // NEW_TASK is required to start an activity from a context that is not an Activity.
            // CLEAR_TOP reuses an instance of the dialog that is already on the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(
                    "ERROR_MESSAGE",
                    "ELD device");

            getContext().startActivity(intent);
        }
    }

    /**
     * Notified at the start of each connect attempt, including retries.
     */
    public interface ConnectingListener {
        void onConnecting();
    }
}
