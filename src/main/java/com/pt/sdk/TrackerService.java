/*
 * A process-wide singleton that fronts a Bluetooth tracker link for the app. It gets a UART
 * service either by binding one or by adopting a caller's service, hands it to a Uart object for
 * connect and disconnect, and sends requests and statuses through a message handler thread. Sdk
 * must be initialized, then one of the initialize methods must run before connect, sendRequest and
 * the upgrade or diagnostics calls. Shared state is mUartService (non-null counts as initialized),
 * mSvcBound, mModel (device info, sync flag, dev mode, logger) and the upgrade and diagnostics
 * threads. The firmware availability check sends a status request and blocks on a latch while
 * firmware lists are fetched.
 */
package com.pt.sdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pt.TLog;
import com.pt.sdk.request.GetDeviceStatus;
import com.pt.ws.CHFirmwareMgt;
import com.pt.ws.DeviceInfo;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.PtError;
import com.pt.ws.TelemeteryMgt;
import com.solnonia.vtlib.R;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackerService {

    public static final String TAG = "PT";
    /**
     * Used as the timeout in isUpgradeAvailable's status request; sendRequest names that parameter
     * in milliseconds, so this is 2000 ms.
     */
    public static final int DEFAULT_REQ_TIME_OUT = 2000;  
    
    /**
     * Both notification paths pass this id to startForeground, so either one shows the same
     * foreground notification that runInForegroundCancel removes.
     */
    private static final int UART_NOTI_ID = 11;

    /**
     * Most public methods test this for null to decide whether the tracker is initialized. It is
     * set by the bind callback or directly by initialize(Service).
     */
    protected Service  mUartService = null;

    protected TrackerModel mModel = new TrackerModel();
    /**
     * Set true only by the bind callback. initialize(Service) leaves it false, so destroy will not
     * unbind or stop a caller-supplied service, and runInForeground does nothing in that mode.
     */
    private boolean mSvcBound = false;
    protected Uart mUart = new Uart();
    /**
     * Binding is asynchronous, so mUartService stays null until onServiceConnected runs. A connect
     * made before that throws "Service not initialized".
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mUartService = ((UartService.LocalBinder)service).getService();
            mSvcBound = true;
            mUart.init(TrackerService.getInstance(), mUartService);
            TLog.i(TAG, "TS: onServiceConnected mUartService = "+mUartService + " initialized.");
        }
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared here; mUartService keeps its reference, so isInitialized
            // still reports true.
            TLog.w(TAG, "TS: onServiceDisconnected; Cleanup not performed");
            mSvcBound = false;
        }
    };
    
    protected MsgHandlerThread mMHT = null;
    protected UpgradeHandlerThread mUHT = null;
    protected DiagsHandlerThread   mDHT = null;

    /**
     * The instance is created eagerly. The bind callback uses getInstance, so it initializes Uart
     * against this same object.
     */
    public static TrackerService getInstance() { return ourInstance; }
    private static TrackerService ourInstance = new TrackerService();

    /**
     * Dereferences mMHT, so this works only after one of the initialize methods has created the
     * message thread.
     */
    public void setReqHandler(BaseRequest.Type type, RequestHandler rh) { mMHT.setReqHandler(type.value(), rh);}


    /**
     * Binds with BIND_AUTO_CREATE and also starts the service, so it keeps running until destroy
     * calls stopSelf. The application context is used so the binding is not tied to a short-lived
     * caller context.
     */
    public void initialize(Context context) {

        if (!Sdk.getInstance().isInitialized()) {
            throw new IllegalStateException("Sdk is not initialized.");
        }

        if (mUartService != null) {
            throw new IllegalStateException("Service already initialized.");
        }

        Intent i = new Intent(context.getApplicationContext(), UartService.class);
        context.getApplicationContext().bindService(i, mServiceConnection, Service.BIND_AUTO_CREATE);
        context.getApplicationContext().startService(i);

        // The message thread is created right away, before the bind callback has delivered the
        // service.
        mMHT = new MsgHandlerThread(context.getApplicationContext(), this);
        
        TLog.d(TAG, "TS: initialize");
    }

    /**
     * Adopts a caller's service synchronously, with no re-initialization guard. Uart is ready as
     * soon as this returns.
     */
    public void initialize(Service service) {

        if (!Sdk.getInstance().isInitialized()) {
            throw new IllegalStateException("Sdk is not initialized.");
        }

        mUartService = service;
        mUart.init(this, mUartService);

        mMHT = new MsgHandlerThread(mUartService.getApplicationContext(), this);

        TLog.d(TAG, "TS: initialize, with client Service");
    }
    
    /**
     * Checks run in order: SDK, service, then non-empty address. The boolean result comes straight
     * from mUart.connect.
     */
    public boolean connect(String address) throws TrackerAlreadyConnectedException, TrackerNotFoundException {

        TLog.d(TAG, "TS: connecting ..." + address);

        if (!Sdk.getInstance().isInitialized()) {
            throw new IllegalStateException("Sdk is not initialized.");
        }

        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }

        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("unspecified address.");
        }

        return mUart.connect(address);
    }

    public void disconnect() {
        TLog.d(TAG, "TS: disconnect");

        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }

        // cancelUpgrade follows so an upgrade thread is not left running against a dropped link.
        if (mUart != null)
            mUart.disconnect();

        cancelUpgrade();
    }

    /**
     * Unlike disconnect, this returns quietly when the service was never initialized instead of
     * throwing.
     */
    public void close() {
        TLog.d(TAG, "TS: close");

        if (mUartService == null) {
            return;
        }

        if (mUart != null)
            mUart.close();

        // cancel any asynch transactions in progress
        cancelUpgrade();
    }

    public boolean isConnected() {
        return mUartService != null?mUart.isConnected():false;
    }

    /**
     * True only when all three hold: service present, link connected and the model marked synched.
     */
    public boolean isSynched() {
        return mUartService != null && mUart.isConnected() && mModel.isSynched;
    }

    public boolean isInitialized() {
        return mUartService != null;
    }

    /**
     * TX notifications are turned off first because setTXNotification acts only while the link is
     * still connected. The message thread is then reset, interrupted and quit. Unbinding and
     * stopSelf happen only for a bound service. Clearing mUartService makes isInitialized false,
     * so initialize(Context) can pass its guard again.
     */
    public void destroy(Context ctx) {
        TLog.i(TAG, "TS: destroy ...");

        setTXNotification(false);

        runInForegroundCancel();
        cancelUpgrade();
        if (mMHT != null) {
            mMHT.reset();
            mMHT.interrupt();
            mMHT.quit();
        }
        if (mSvcBound) {
            TLog.i(TAG, "TS: unbinding mUartService = " + mUartService);
            ctx.getApplicationContext().unbindService(mServiceConnection);
            mUartService.stopSelf();
            mSvcBound = false;
            mUartService = null;
        }
        if (mUart != null) {
            mUart.forgetRecentDevices();
        }
        TLog.d(TAG, "TS: destroyed.");
    }

    /**
     * Keeps the service bound and mUartService set. disconnect throws when mUartService is null,
     * so this must run only after initialization. disconnect and close each call cancelUpgrade;
     * the second call does nothing because the first clears mUHT.
     */
    protected void shutdown(Context ctx) {

        // do abbrev. destroy, leave service bound

        setTXNotification(false);

        runInForegroundCancel();
        disconnect();
        close();
        if (mMHT != null) {
            mMHT.interrupt();
            mMHT.quit();
        }

        TLog.d(TAG, "TS: shutdown.");
    }

    /**
     * Silently ignored unless the service exists and the link is connected.
     */
    protected void setTXNotification(Boolean b) {
        if (mUartService != null && mUart.isConnected()) {
            mMHT.setNotification(b);
        }
    }

    public DeviceInfo getDeviceInfo() {
        return mModel.mDevInfo;
    }

    protected TrackerModel getModel() {
        return mModel;
    }
    
    /**
     * Builds the notification with the support-library builder and no channel. It is used when
     * isPreO is true.
     */
    protected static class PreO_Notification {

        @TargetApi(25)
        public static void create(Service svc, PendingIntent i) {
            svc.startForeground(UART_NOTI_ID, new NotificationCompat.Builder(svc)
                    .setContentTitle((CharSequence) svc.getResources().getString(R.string.app_name))
                    .setContentText((CharSequence) svc.getResources().getString(R.string.tracker_running))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(i)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .build());
        }

        @TargetApi(25)
        public static Notification.Builder getBuilder(Service svc) {
            return new Notification.Builder(svc);
        }        
    }

    /**
     * Channels are required from API 26. Creating a channel that already exists with the same id
     * does nothing, so calling create again is harmless.
     */
    @TargetApi(26)
    protected static class O_Notification
    {
        public static final String CHANNEL_ID = "Uart";

        public static void create(Service svc, PendingIntent i) {
            // Registers a low-importance channel named "Default" under CHANNEL_ID before starting
            // foreground.
            String channelId = channelCreate(svc, "Default");
             svc.startForeground(UART_NOTI_ID, buildNotification(svc, channelId, i));
        }

        public static Notification.Builder getBuilder(Service svc, String channelId) {
            return new Notification.Builder(svc, channelId);
        }        
        private static Notification buildNotification(Service svc, String channelId, PendingIntent i) {
            Notification n = getBuilder(svc, channelId)
                        .setContentTitle(svc.getResources().getString(R.string.app_name))
                        .setContentText(svc.getResources().getString(R.string.tracker_running))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(i)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .build();

            return n;
        }

        public static String channelCreate(Service svc, CharSequence name) {
            NotificationManager mNotificationManager = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    name, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);

            return CHANNEL_ID;
        }
    }

    protected static boolean isPreO() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1;
    }

    /**
     * Does nothing unless the service exists, is bound and the link is connected.
     */
    public void runInForeground(Context context, PendingIntent intent) {
        if (mUartService != null && mUart.isConnected() && mSvcBound) {
            TLog.d(TAG, "TS: US in f/g");
            if (isPreO()) {
                PreO_Notification.create(mUartService, intent);
            } else {
                O_Notification.create(mUartService, intent);
            }
        }
    }

    public void runInForegroundCancel() {
        if (mUartService != null && mSvcBound) {
            TLog.d(TAG, "TS: US f/g cancel");
            mUartService.stopForeground(true);
        }
    }

    /**
     * Throws for a missing service, missing API key, no active network, a disconnected device or
     * absent device info, in that order. It returns -1 if an upgrade is already running and 0
     * after init. An existing thread object is reused.
     */
    public int upgrade() {

        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }

        if (TextUtils.isEmpty(Sdk.getInstance().getApiKey())) {
            throw new IllegalArgumentException("API Key is not configured!");
        }

        ConnectivityManager cm = (ConnectivityManager) mUartService.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            throw new IllegalStateException("No network connectivity!");
        }

        if (!mUart.isConnected()) {
            throw new IllegalStateException("Device is disconnected!");
        }

        // This checks only that device info exists, while isUpgradeAvailable requires the full
        // isSynched state.
        if (getDeviceInfo() == null) {
            throw new IllegalStateException("Device is not synched!");
        }

        if (isUpgrading()) {
            return -1;
        }

        if (mUHT == null) {
            mUHT = new UpgradeHandlerThread(this);
        }

        mUHT.init();
        return 0;
    }

    /**
     * Takes a caller-supplied image, checksum and payload. The API key and network checks are
     * absent here.
     */
    public int upgrade(String image, Long chksum, byte[] payload) {

        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }

        if (!mUart.isConnected()) {
            throw new IllegalStateException("Device is disconnected!");
        }

        if (getDeviceInfo() == null) {
            throw new IllegalStateException("Device is not synched!");
        }

        if (isUpgrading()) {
            return -1;
        }

        if (mUHT == null) {
            mUHT = new UpgradeHandlerThread(this);
        }

        mUHT.init(image, chksum, payload);
        return 0;
    }

    /**
     * A null thread means not upgrading. Otherwise any mState other than 100 counts as in
     * progress.
     */
    public boolean isUpgrading() {
        return mUHT == null ? false : mUHT.mState != 100;
    }

    /**
     * Acts only while isUpgrading is true. A thread whose state is 100 is kept, and the next
     * upgrade call reuses it.
     */
    public void cancelUpgrade() {
        if (isUpgrading()) {
            mUHT.cancel();
            mUHT = null;
        }
    }

    /**
     * Blocks the calling thread until the status handler's onRecv or onError counts the latch
     * down. It returns true at once if an upgrade is already running.
     */
    public boolean isUpgradeAvailable() {

        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }

        if (TextUtils.isEmpty(Sdk.getInstance().getApiKey())) {
            throw new IllegalArgumentException("API Key is not configured!");
        }

        ConnectivityManager cm = (ConnectivityManager) mUartService.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            throw new IllegalStateException("No network connectivity!");
        }

        if (!mUart.isConnected()) {
            throw new IllegalStateException("Device is disconnected!");
        }

        if (!TrackerService.getInstance().isSynched()) {
            throw new IllegalStateException("Device is not synched!");
        }

        if (isUpgrading()) {
            return true;
        }

        TLog.d(TAG, "Chk for upgrade ...");

        // The answer is produced on the handler's callback, so a latch and an AtomicBoolean carry
        // it back to this thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean isAvailable = new AtomicBoolean();
        isAvailable.set(false);

        sendRequest(new GetDeviceStatus(), new StatusHandler() {
            @Override
            public void onRecv(Context context, BaseStatus status) {
                // On a status reply while connected with a non-empty device name, telemetry is
                // posted, then the firmware list is queried. Names starting with "HOS" go to
                // CHFirmwareMgt with device info; all others go to FirmwareMgt, keyed also by the
                // device address.
                if (TrackerService.this.isConnected() && !TextUtils.isEmpty(TrackerService.getInstance().getDevice().getName())) {

                    TelemeteryMgt.post(mUart.mBluetoothDeviceAddress, status, mModel.mDevInfo);
                    PtError err = new PtError();
                    List<Firmware> fwvers;

                    if (TrackerService.getInstance().getDevice() != null && TrackerService.getInstance().getDevice().getName() != null && TrackerService.getInstance().getDevice().getName().startsWith("HOS")) {
                        fwvers = CHFirmwareMgt.get(TrackerService.getInstance().getDeviceInfo(), err);
                    } else {
                        fwvers = FirmwareMgt.get(TrackerService.getInstance().mUart.mBluetoothDeviceAddress, TrackerService.getInstance().getDeviceInfo(), err);
                    }

                    // A non-empty list makes the result true and an empty list leaves it false. A
                    // null list logs the error filled into err and also leaves it false.
                    if (fwvers != null) {
                        if (!fwvers.isEmpty()) {
                            isAvailable.set(true);
                        }
                    } else {
                        TLog.w(TAG, "PT WS Error:" + err.toString());
                    }
                } else {
                    TLog.w(TAG, "Device disconnected or missing name!");
                }
                // Counted down on every onRecv path so the waiting caller always resumes after a
                // reply.
                latch.countDown();
            }

            @Override
            public void onError(Context context) {
                // An error or timeout releases the waiter with the result still false.
                latch.countDown();
            }
        }, DEFAULT_REQ_TIME_OUT);

        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The method then returns whatever result had been set,
            // which is false unless the callback already set it.
            Thread.currentThread().interrupt();
        }

        TLog.d(TAG, "Chk for upgrade done.");

        return isAvailable.get();
    }

    public void runDiags() {

        if (mUartService == null) {
            throw new IllegalStateException("Service not initialized");
        }

        ConnectivityManager cm = (ConnectivityManager) mUartService.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            throw new IllegalStateException("No network connectivity!");
        }

        if (!mUart.isConnected()) {
            throw new IllegalStateException("Device is disconnected!");
        }

        TLog.i(TAG, "Run diags ...");

        // Each call builds a fresh diagnostics thread and replaces any previous mDHT reference.
        mDHT = new DiagsHandlerThread(this);

        mDHT.init();
    }

    /**
     * Rejects a request whose serialized form is empty, then delegates to the message thread,
     * which must already exist.
     */
    public void sendRequest(BaseRequest btr, StatusHandler sh, int reqTimeOuntMsec) {
        if (btr.toBytes().length == 0) {
            throw new IllegalArgumentException("payload length is zero!");
        }
        mMHT.sendRequest(btr, sh, reqTimeOuntMsec);
    }

    public void sendStatus(BaseStatus bts) {
        if (bts.toBytes().length == 0) {
            throw new IllegalArgumentException("payload length is zero!");
        }
        mMHT.sendStatus(bts);
    }

    /**
     * Null when no GATT connection object is held.
     */
    public BluetoothDevice getDevice() {
        return mUart.mBluetoothGatt != null ? mUart.mBluetoothGatt.getDevice() : null;
    }

    /**
     * Logs and returns without reading when there is no GATT object.
     */
    protected void readCharacteristics(UUID svc, UUID ch) {
        if (mUart.mBluetoothGatt == null) {
            TLog.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mUart.readCharacteristic(svc, ch);
    }

    public void setDevMode(boolean dm) {
        mModel.mDevMode = dm;
    }

    public boolean isDevMode() {
        return mModel.mDevMode;
    }

    /**
     * The three setProp overloads write into Configuration's static maps, so values are shared
     * process-wide, and a repeated key overwrites the earlier value.
     */
    public void setProp(String key, String val) {
        Configuration.mStringProps.put(key, val);
    }

    public void setProp(String key, Integer val) {
        Configuration.mIntProps.put(key, val);
    }

    public void setProp(String key, Boolean val) {
        Configuration.mBoolProps.put(key, val);
    }

    /**
     * The logger is kept in the model alongside device info, and getLogger returns whatever was
     * last set, possibly null.
     */
    public void setLogger(Logger l) {
        mModel.logger = l;
    }

    public Logger getLogger() {
        return mModel.logger;
    }
}
