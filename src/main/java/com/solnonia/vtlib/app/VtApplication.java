/*
 * Sets up the application process. The chat SDK is started in every process, and everything else
 * in onCreate runs only in the main process. There, initServices loads map data in the background,
 * creates notification channels, posts default sticky bus events and builds the Dagger component.
 * Later steps read that component: the app-start log entry, the geofence operator, the account
 * cleanup and job scheduling. ActivityTracker is registered only after the fresh-start event has
 * been tracked. Static accessors give the rest of the app the instance, a main-thread handler and
 * objects held by the component.
 */
package com.solnonia.vtlib.app;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.business.contact.core.query.PinYin;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.util.NIMUtil;
import com.solnonia.hvat.message.widget.MessageWidget;
import com.solnonia.model.IAsset;
import com.solnonia.geo.ifta.IftaStateLocator;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.injection.component.DaggerAppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.poi.place.PlacesDbManager;
import com.solnonia.vtlib.services.VtJobService;
import com.solnonia.vtlib.services.service_logs.LogFileWriter;
import com.solnonia.vtlib.services.service_logs.ServiceLogEntry;
import com.solnonia.vtlib.util.AppConfigLoader;
import com.solnonia.vtlib.util.AppSettings;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.MixpanelTracker;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.util.logging.AppLogger;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public class VtApplication extends Application {
    /**
     * Assigned only in the main-process branch of onCreate, so it stays null in other processes
     * and before that point.
     */
    public static com.solnonia.vtlib.geofence.GeofenceOperator syncManager;
    public static String appVersion = "";
    /**
     * Set in the constructor, so getInstance returns this object even before onCreate runs.
     */
    private static VtApplication instance;
    private static Handler mainHandler;
    /**
     * Stays null outside the main process, and also when initServices returns early in the leak
     * analyzer process.
     */
    private AppComponent appComponent;
    private com.squareup.leakcanary.RefWatcher refWatcher;
    private MessageWidget messageWidget;

    static {
        // Runs once, when the class loads and before any activity exists, so every activity starts
        // with this default night mode.
        AppCompatDelegate.setDefaultNightMode(0);
    }

    public VtApplication() {
        instance = this;
    }

    public static VtApplication getInstance() {
        return instance;
    }

    /**
     * @param context Any context; its application context is used.
     * @return The session manager held by the application component.
     */
    public static SessionManager getComponent(Context context) {
        // The application context must be a VtApplication whose component is already built;
        // otherwise the cast or the dereference throws.
        VtApplication application = (VtApplication) context.getApplicationContext();
        return application.appComponent.getSessionManager();
    }

    public static com.squareup.leakcanary.RefWatcher getRefWatcher(Context context) {
        // Casts the given context itself, not its application context, so callers must pass the
        // application object.
        VtApplication application = (VtApplication) context;
        return application.refWatcher;
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26 on; older versions skip the block and post notifications
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel serviceChannel = new NotificationChannel("vt_service_channel"
                    , "Services"
                    , NotificationManager.IMPORTANCE_DEFAULT);
            serviceChannel.setDescription("Notifications for running services.");
            notificationManager.createNotificationChannel(serviceChannel);

            NotificationChannel alertChannel = new NotificationChannel("vt_alert_channel"
                    , "Alerts"
                    , NotificationManager.IMPORTANCE_DEFAULT);
            alertChannel.setDescription("Notifications for driving alerts.");
            alertChannel.setShowBadge(true);
            alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(alertChannel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the main-process check, so each process of the app starts the chat client.
        // buildLoginInfo passes null when no foreground session is stored.
        com.netease.nimlib.sdk.NIMClient.init(this, buildLoginInfo(), com.solnonia.vtlib.chat.ChatSdkOptions.create(this));

        // initialize for main process
        if (NIMUtil.isMainProcess(this)) {
            AppConfigLoader.init(this);

            // Must run before logAppStartEntry, the GeofenceOperator and the account loop below,
            // all of which read the appComponent that initServices builds.
            initServices();

            PinYin.init(this);
            PinYin.validate();

            // Runs after NIMClient.init above, which the chat kit setup relies on having been
            // called.
            initChatKit();

            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }

            // Fire-and-forget sync on the io scheduler. The returned true only satisfies
            // fromCallable and is never read.
            io.reactivex.Observable.fromCallable((Callable<Boolean>) () -> {
                PlacesDbManager.INSTANCE.syncWithServer();
                return true;
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();

            MixpanelTracker.trackEvent("Application Start", "App State", "Fresh Start");

            // Registered after the Fresh Start event, so the Resume event that the first activity
            // start triggers is tracked after it.
            registerLifecycleCallbacks();

            long dtForceKill = SharedPreferencesUtil.getLong("APP_FORCE_KILL_TIME", 0L);
            // Zero is the default for a missing key, so the time is logged only when one has been
            // stored.
            if (dtForceKill != 0) {
                DateTime dt = new DateTime(dtForceKill);
                Log.d("apollo", "dtForceKill: " + dt);
            }

            logAppStartEntry();

            syncManager = new com.solnonia.vtlib.geofence.GeofenceOperator(appComponent, getApplicationContext());

            // clear any stored registration id on every account
            AccountHelper authUtil = appComponent.getAuthenticationUtil();
            // The ids are cleared before the registration job is scheduled below.
            for (Account account : authUtil.getAccounts()) {
                authUtil.getAccountManager().setUserData(account, "GCM_REGISTRATION_ID", null);
            }

            VtJobService.scheduleGcmRegistration(this);
            VtJobService.scheduleOldAccountCleanup(this);
        }
    }

    private void logAppStartEntry() {
        // Joda's Z prints the zone offset without a colon, for example +0530.
        String timestamp = DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ");
        String deviceInfo = DeviceUtils.getDeviceInfo();
        String vehicle = "";
        IUserSession currentSession = getAppComponent().getSessionManager().getCurrentForegroundSession();
        // The VIN stays empty unless there is a foreground session whose vehicle asset id is
        // positive and whose primary asset resolves.
        if (currentSession != null && currentSession.getPreferences().getVehicleAssetId() > 0) {
            IAsset asset = appComponent.getAssetUtil().getPrimaryAsset(currentSession);
            if (asset != null) {
                vehicle = asset.getVin();
            }
        }

        // do log
        ServiceLogEntry entry = new ServiceLogEntry();
        // The fields carry app-start data: remarks hold the device info. The event code is always
        // "AS" and the connection status is always 'N'.
        entry.setLogTime(timestamp);
        entry.setVbusTime("");
        entry.setEventCode("AS");
        entry.setRemarks(deviceInfo);
        entry.setConnectionStatus('N');
        entry.setAssetVin(vehicle);

        Log.d("apollo", "LogsData: " + entry.getText());
        // The save result is only logged; a failed save does not stop startup.
        Log.d("apollo", "Logs save success: " + LogFileWriter.saveDataCollectionLog(entry));
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(ActivityTracker.INSTANCE);
    }

    private LoginInfo buildLoginInfo() {
        String account = AppSettings.getInstance().getLastForegroundSession();
        LoginInfo info = null;

        // With no stored session name, null is returned and no IM credentials are looked up.
        if (!TextUtils.isEmpty(account)) {
            String imAccount = AppSettings.getInstance().getImAccountInfo(account);
            String imToken = AppSettings.getInstance().getImAccountPassword(account);
            info = new LoginInfo(imAccount, imToken);
        }

        return info;
    }

    /**
     * 调用init初始化UIKit
     */
    private void initChatKit() {
        NimUIKit.init(this);

        // 设置地理位置提供者。
        NimUIKit.setLocationProvider(new com.solnonia.vtlib.chat.location.ChatLocationProvider());
        com.solnonia.vtlib.chat.session.SessionSetup.init();
        com.solnonia.vtlib.chat.ChatCustomization.init();
    }

    private void initServices() {
        // loadBinaryMaps catches its own IO and parse errors, so this error consumer only sees
        // other throwables. The success result is ignored.
        io.reactivex.Observable.fromCallable((Callable<Boolean>) () -> {
            loadBinaryMaps();
            return true;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer<Boolean>) result -> {
        }, (io.reactivex.functions.Consumer<Throwable>) throwable -> {
            AppLogger.logError("setup LocationUtils error", throwable);
        });

        // Runs before the early return below, so the channels are created even when the rest of
        // the setup is skipped.
        createNotificationChannels();

        // When this check is true, the remaining setup is skipped. appComponent, refWatcher and
        // messageWidget then stay null.
        if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        // Sticky posts make any subscriber that registers later receive an empty VbusData and a
        // DISCONNECTED status at once, before any real data arrives.
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(new VbusDataHolder(new VbusData()));
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(new ConnectionStatusHolder(ConnectionStatus.DISCONNECTED));

        refWatcher = com.squareup.leakcanary.LeakCanary.install(this);

        FirebaseApp.initializeApp(this);
        appComponent = DaggerAppComponent.builder().application(this).build();
        AppLogger.enableHttpLogging(false);

        messageWidget = new MessageWidget();
        IntentFilter intentFilter = new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Registered at runtime, so the widget receives APPWIDGET_UPDATE broadcasts while this
        // process is alive.
        registerReceiver(messageWidget, intentFilter);
    }

    private void loadBinaryMaps() {
        try {
            // Both files share one try block: if the first load throws, the second file is never
            // loaded.
            IftaStateLocator.loadLocations(getResources().openRawResource(AppResources.raw.usa), 56);
            IftaStateLocator.loadLocations(getResources().openRawResource(AppResources.raw.can), 13);
        } catch (IOException | org.locationtech.jts.io.ParseException e) {
            // The error is reported and logged but not rethrown, so the subscriber in initServices
            // treats the load as successful.
            com.crashlytics.android.Crashlytics.logException(e);
            Log.e(getClass().getSimpleName(), "Error parsing WKB stream.", e);
        }
    }

    /**
     * The value returned from this method may be null if the application component has not yet
     * been created.
     *
     * @return The instance of the application component.
     */
    public AppComponent getAppComponent() {
        return this.appComponent;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static Handler getMainHandler() {
        // Creates the handler on first use if onCreate has not done so yet. It is bound to the
        // main looper whichever thread calls.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

}
