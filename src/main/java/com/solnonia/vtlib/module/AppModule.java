/*
 * Builds the app's shared objects: each static provide method takes collaborators that are already
 * built and returns either one new object or an Android system service, and the factory classes in
 * this package call these methods inside checkNotNull. The results form chains, for example
 * SessionManager needs UserSessionFactory, which needs HosContainerFactory, which needs
 * DailyLogManager, which needs AssetManager. Some methods take a Provider instead of the object
 * itself: AssetManager and DvirManager receive theirs unresolved, while BorderCrossingHandler
 * resolves its Providers at once. Only getServerEnvironment holds branching logic, choosing the
 * environment prefix that provideReportUploader puts in front of the PDF API path.
 */
package com.solnonia.vtlib.module;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.solnonia.hos_integration.util.IntegrationPointsDvirHelper;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.form.pdf.ReportUploader;
import com.solnonia.vtlib.model.HosContainerFactory;
import com.solnonia.vtlib.model.UserSessionFactory;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AccountPropertyDbAdapter;
import com.solnonia.vtlib.provider.adapters.AccountProvider;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.AssetStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.DriverCalcCache;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentCache;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.provider.adapters.FactDao;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.provider.adapters.VbusDataProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderCheckInOutProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.provider.adapters.ZoneDbAdapter;
import com.solnonia.vtlib.provider.base.DvirAreaProvider;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.provider.base.DvirPointRepository;
import com.solnonia.vtlib.provider.base.DvirProvider;
import com.solnonia.vtlib.remote.AssetStatusApi;
import com.solnonia.vtlib.remote.UserPermissionsRequest;
import com.solnonia.vtlib.json.adapter.MediaFileHelper;
import com.solnonia.vtlib.scheduler.DefaultSchedulers;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.services.tasks.UserDataCleaner;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.BorderCrossingHandler;
import com.solnonia.vtlib.util.ConnectionDurationCalculator;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.EmailSender;
import com.solnonia.vtlib.util.FileUtils2;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.LocationStatusHelper;
import com.solnonia.vtlib.util.LogUploader;
import com.solnonia.vtlib.util.NetworkUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Provider;

/**
 * Only static methods are declared, so every caller uses them through the class name without an
 * instance.
 */
public abstract class AppModule {

    /**
     * Passes all fifteen collaborators straight to the SessionManager constructor in parameter
     * order and adds nothing else, so a new SessionManager dependency means changing both this
     * signature and the constructor call. DailyLogManager, AssetManager,
     * IntegrationPointsPublisher and UserSessionFactory come from methods further down, so all of
     * them must be buildable before a SessionManager can be.
     */
    public static SessionManager provideSessionManager(Context context,
                                     AccountHelper accountHelper,
                                     DeviceUtils deviceUtils,
                                     AssetStatusSync assetStatusSync,
                                     DailyLogManager dailyLogManager,
                                     DriverHistoryDao driverHistoryDao,
                                     AssetManager assetManager,
                                     IntegrationPointsPublisher integrationPointsPublisher,
                                     AccountProvider accountProvider,
                                     SharedPreferences sharedPreferences,
                                     SyncManager syncManager,
                                     UserPermissionsRequest userPermissionsRequest,
                                     UserSessionFactory userSessionFactory,
                                     UserPermissionChecker userPermissionChecker,
                                     AppPreferences appPreferences) {
        SessionManager app = new SessionManager(
                context,
                accountHelper,
                deviceUtils,
                assetStatusSync,
                dailyLogManager,
                driverHistoryDao,
                assetManager,
                integrationPointsPublisher,
                accountProvider,
                sharedPreferences,
                syncManager,
                userPermissionsRequest,
                userSessionFactory,
                userPermissionChecker,
                appPreferences
        );
        return app;
    }

    public static SharedPreferences provideSharedPreferences(Context context) {
        // Uses the package's default preferences file rather than a named one, so it holds the
        // same keys as any other PreferenceManager-based default preferences in the process.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Resources provideResources(Context context) {
        return context.getResources();
    }

    /**
     * Both DailyLogManager and UserSessionFactory take this object, so its
     * AccountPropertyDbAdapter must exist before either of them.
     */
    public static HosAccountProperties provideHosAccountProperties(Context context,
                                                  AccountPropertyDbAdapter accountPropertyDbAdapter) {
        return new HosAccountProperties(context, accountPropertyDbAdapter);
    }

    /**
     * DeviceUtils depends on WorkOrderCheckInManager, so the work-order adapters, ZoneDbAdapter
     * and JobSiteDao must be available before DeviceUtils. They are therefore also needed before
     * SessionManager, DvirManager and HosContainerFactory, which all take DeviceUtils.
     */
    public static DeviceUtils provideDeviceUtils(Context context,
                                             AppPreferences appPreferences,
                                             WorkOrderCheckInManager checkInManager) {
        return new DeviceUtils(context, appPreferences, checkInManager);
    }

    public static AssetStatusSync provideAssetStatusSync(Context context,
                                             AssetDbHelper assetDbHelper,
                                             AssetStatusDbAdapter assetStatusDbAdapter,
                                             AssetStatusApi assetStatusApi) {
        return new AssetStatusSync(context, assetDbHelper, assetStatusDbAdapter, assetStatusApi);
    }

    public static WorkOrderCheckInManager provideWorkOrderCheckInManager(Context context,
                                         WorkOrderDbAdapter workOrderDbAdapter,
                                         WorkOrderCheckInOutProvider workOrderCheckInOutProvider,
                                         ZoneDbAdapter zoneDbAdapter,
                                         JobSiteDao jobSiteDao) {
        return new WorkOrderCheckInManager(context, workOrderDbAdapter, workOrderCheckInOutProvider, zoneDbAdapter,
                jobSiteDao);
    }

    public static EmailSender provideEmailSender(Context context) {
        return new EmailSender(context);
    }

    public static LocationStatusHelper provideLocationStatusHelper(Context context, FactDao factDao) {
        return new LocationStatusHelper(context, factDao);
    }

    /**
     * Unlike provideAssetManager and provideDvirManager, this resolves both Providers immediately
     * with get(). A SessionManager and a DailyLogManager are therefore obtained while the handler
     * is being built. The Provider wrappers only delay that lookup until this method runs.
     */
    public static BorderCrossingHandler provideBorderCrossingHandler(
            Context context, Provider<SessionManager> sessionManagerProvider,
            Provider<DailyLogManager> dailyLogManagerProvider,
            SyncManager syncManager) {
        return new BorderCrossingHandler(context, sessionManagerProvider.get(),
                dailyLogManagerProvider.get(), syncManager);
    }

    public static MediaFileHelper provideMediaFileHelper(Context context, ApiClient apiClient) {
        // The helper receives the resolved api_media string, not the resource id, so the value is
        // fixed for the lifetime of that MediaFileHelper.
        return new MediaFileHelper(context.getString(R.string.api_media), apiClient);
    }

    public static UserPermissionChecker provideUserPermissionChecker(com.solnonia.vtlib.provider.adapters.UserProvider userProvider,
                                                      AccountHelper accountHelper) {
        return new UserPermissionChecker(userProvider, accountHelper);
    }

    /**
     * AppPreferences gets the Resources and the package name taken from the context, never the
     * context itself. DeviceUtils, DvirManager, ReportUploader, IntegrationPointsPublisher and
     * SessionManager all take it as a parameter.
     */
    public static AppPreferences provideAppPreferences(
            Context context,
            SharedPreferences prefs,
            AssetDbHelper assetDbHelper) {
        return new AppPreferences(context.getResources(), context.getPackageName(), prefs, assetDbHelper);
    }

    public static AppPreferenceHelper provideAppPreferenceHelper(Context context, SharedPreferences prefs, UserPreferenceProvider userPreferenceProvider) {
        // The constructor order is prefs, userPreferenceProvider, then resources, which differs
        // from this method's parameter order.
        return new AppPreferenceHelper(prefs, userPreferenceProvider, context.getResources());
    }

    /**
     * The DailyLogManager provider is passed on unresolved. It must stay a Provider, because
     * provideDailyLogManager needs an AssetManager to build a DailyLogManager; resolving it here
     * would make the two depend on each other at construction.
     */
    public static AssetManager provideAssetManager(
            AssetDbHelper assetDbHelper,
            DvirFormProvider dvirFormProvider,
            SyncManager syncManager, Provider<DailyLogManager> dailyLogManagerProvider) {
        return new AssetManager(assetDbHelper, dvirFormProvider,
                syncManager, dailyLogManagerProvider);
    }

    /**
     * Here AssetManager is a resolved argument. It is the other side of the unresolved
     * DailyLogManager Provider that provideAssetManager hands to AssetManager.
     */
    public static DailyLogManager provideDailyLogManager(Context context, HosAccountProperties hosAccountProperties, EmailSender emailSender, AssetManager assetManager, ReportUploader reportUploader,
                                               UserPermissionChecker userPermissionChecker, SyncManager syncManager, EldMalfunctionDao eldMalfunctionDao,
                                               DriverDailyCache driverDailyCache) {
        return new DailyLogManager(context, hosAccountProperties, emailSender, assetManager, reportUploader,
                userPermissionChecker, syncManager, eldMalfunctionDao, driverDailyCache);
    }

    public static ConnectivityManager provideConnectivityManager(Context context) {
        // getSystemService returns Object, so the cast picks the concrete service type. It uses
        // the given context directly, unlike provideWifiManager.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static WifiManager provideWifiManager(Context context) {
        // Looked up through the application context rather than the context passed in, unlike
        // ConnectivityManager above.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static NetworkUtils provideNetworkUtils(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        return new NetworkUtils(connectivityManager, wifiManager);
    }

    /**
     * sessionManagerProvider is forwarded unresolved, unlike in provideBorderCrossingHandler, so
     * DvirManager itself decides when a SessionManager is fetched.
     */
    public static DvirManager provideDvirManager(
            Context context, EmailSender emailSender, UserPermissionChecker userPermissionChecker,
            SyncManager syncManager, DvirAreaProvider dvirAreaProvider, DvirProvider dvirProvider,
            DvirFormProvider dvirFormProvider, DvirPointRepository dvirPointRepository,
            AppPreferences appPreferences, Provider<SessionManager> sessionManagerProvider,
            LocationStatusHelper locationStatusHelper, DeviceUtils deviceUtils) {
        return new DvirManager(context, emailSender, userPermissionChecker, syncManager, dvirAreaProvider,
                dvirProvider, dvirFormProvider, dvirPointRepository, appPreferences, sessionManagerProvider,
                locationStatusHelper, deviceUtils);
    }

    /**
     * The upload host comes from the pdf_server_url resource, while the configured server address
     * only selects the environment prefix of the API path. Worked example with a pdf_api_path
     * value p: an address containing "uat" gives apiPath "uat/p/", and an address that matches no
     * environment gives the empty prefix and "/p/".
     */
    public static ReportUploader provideReportUploader(Context context, ApiClient apiClient, AppPreferences appPreferences) {
        String endpoint = appPreferences.getServerAddress();

        String path = context.getResources().getString(R.string.pdf_api_path);
        String appName = context.getResources().getString(R.string.app_about_summary);
        // This storage directory path is the value passed as the last ReportUploader argument,
        // named prefsDirName here.
        String prefsDirName = FileUtils2.getStorageDir(context).getPath();
        String server = context.getResources().getString(R.string.pdf_server_url);
        // The prefix is computed once, at build time, so a later change to the server address does
        // not reach a ReportUploader that already exists.
        String apiPath = getServerEnvironment(context, endpoint) + "/" + path + "/";

        // The constructor order is apiClient, server, apiPath, appName, prefsDirName, which
        // differs from the order in which the values were read above.
        ReportUploader r = new ReportUploader(apiClient, server, apiPath, appName, prefsDirName);

        return r;
    }

    public static LogUploader provideLogUploader() {
        return new LogUploader();
    }

    // Maps the configured server address to the environment prefix of the PDF API path.
    private static String getServerEnvironment(Context context, String endpoint) {

        // Stays empty when no branch matches, which leaves the API path starting with "/".
        String server = "";

        Resources res = context.getResources();

        // The checks run in this order and the first match wins, so an endpoint containing both
        // "dev1" and "staging" yields "dev". Each test accepts either exact equality with the IP
        // resource or a case-sensitive substring. A null endpoint fails equals, reaches contains
        // and throws NullPointerException.
        if (res.getString(R.string.dev1_ip_number).equals(endpoint) || endpoint.contains("dev1")) {
            server = "dev";
        } else if (res.getString(R.string.uat_ip_number).equals(endpoint) || endpoint.contains("uat")) {
            server = "uat";
        } else if (res.getString(R.string.frozen_ip_number).equals(endpoint) || endpoint.contains("frozen")) {
            server = "frozen";
        } else if (res.getString(R.string.staging_ip_number).equals(endpoint) || endpoint.contains("staging")) {
            server = "staging";
        }

        return server;
    }

    public static ConnectionDurationCalculator provideConnectionDurationCalculator(DeviceManagerConnectionStatusDbAdapter deviceManagerConnectionStatusDbAdapter) {
        return new ConnectionDurationCalculator(deviceManagerConnectionStatusDbAdapter);
    }

    /**
     * SessionManager and HosContainerFactory both take this publisher, and the publisher needs
     * AssetManager, so AssetManager has to be built first.
     */
    public static IntegrationPointsPublisher provideIntegrationPublisher(Context context,
                                                                  AssetManager assetManager,
                                                                  AppPreferences appPreferences) {
        return new IntegrationPointsPublisher(context, assetManager, appPreferences);
    }

    /**
     * Needs DvirManager, so it can only be built after everything DvirManager needs, including the
     * SessionManager Provider.
     */
    public static IntegrationPointsDvirHelper provideDvirHelper(DvirFormProvider formProvider,
                                                         DvirManager dvirManager, AssetManager assetManager) {
        return new IntegrationPointsDvirHelper(formProvider, dvirManager, assetManager);
    }

    public static SyncManager provideSyncManager(Context context, NetworkUtils networkUtils) {
        // isRockchipDevice() is evaluated once, here, and only the boolean reaches SyncManager, so
        // the value stays fixed for that SyncManager. provideAccountHelper makes its own separate
        // call.
        return new SyncManager(context, networkUtils.isRockchipDevice());
    }

    public static AccountManager provideAccountManager(Context context) {
        return AccountManager.get(context);
    }

    public static AccountHelper provideAccountHelper(Context context, AccountManager accountManager, NetworkUtils networkUtils) {
        return new AccountHelper(context, accountManager, networkUtils.isRockchipDevice());
    }

    /**
     * Forwards ten collaborators in parameter order. DailyLogManager arrives resolved, so it is
     * built before any HosContainerFactory.
     */
    public static HosContainerFactory provideHosContainerFactory(Context context,
                                                             SyncManager syncManager,
                                                             DeviceUtils deviceUtils,
                                                             AppPreferences appPreferences,
                                                             DailyLogManager dailyLogManager,
                                                             DriverDailyCache driverDailyCache,
                                                             DriverHistoryDao driverHistoryDao,
                                                             DriverCalcCache driverCalcCache,
                                                             DriverStatusPublisher driverStatusPublisher,
                                                             IntegrationPointsPublisher integrationPointsPublisher) {
        return new HosContainerFactory(context, syncManager, deviceUtils, appPreferences,
                dailyLogManager, driverDailyCache, driverHistoryDao, driverCalcCache, driverStatusPublisher,
                integrationPointsPublisher);
    }

    /**
     * SessionManager takes the resulting factory, which in turn needs HosContainerFactory and
     * everything behind it.
     */
    public static UserSessionFactory provideUserSessionFactory(
            AccountHelper accountHelper,
            UserPreferenceProvider userPreferenceProvider,
            HosAccountProperties hosAccountProperties,
            Resources resources,
            HosContainerFactory hosContainerFactory) {
        return new UserSessionFactory(accountHelper, userPreferenceProvider, hosAccountProperties,
                resources, hosContainerFactory);
    }

    public static SchedulerProvider provideSchedulerProvider() {
        // Callers see only the SchedulerProvider interface, so the DefaultSchedulers choice is
        // made in this one place.
        return new DefaultSchedulers();
    }

    public static NotificationManager provideNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Gathers twelve stores into one set and passes it, together with the AccountHelper, to
     * UserDataCleaner. AccountHelper is not put in the set.
     */
    public static UserDataCleaner provideUserDataCleaner(AccountHelper accountHelper, DeviceManagerConnectionStatusDbAdapter deviceManagerConnectionStatusDbAdapter,
                                                  DriverCalcCache driverCalcCache, DriverDailyCache driverDailyCache,
                                                  DriverDailyDocumentCache driverDailyDocumentCache,
                                                  DriverHistoryDao driverHistoryDao,
                                                  DvirProvider dvirProvider,
                                                  DvirFormProvider dvirFormProvider,
                                                  EldMalfunctionDao eldMalfunctionDao,
                                                  RequestMetricProvider requestMetricProvider,
                                                  UserPreferenceProvider userPreferenceProvider,
                                                  VbusDataProvider vbusDataProvider,
                                                  WorkOrderDbAdapter workOrderDbAdapter) {
        // A raw HashSet has no element type and no defined iteration order. If any two arguments
        // are equal by equals(), only one of them is kept.
        Set caches = new HashSet<>();
        caches.add(deviceManagerConnectionStatusDbAdapter);
        caches.add(driverCalcCache);
        caches.add(driverDailyCache);
        caches.add(driverDailyDocumentCache);
        caches.add(driverHistoryDao);
        caches.add(dvirProvider);
        caches.add(dvirFormProvider);
        caches.add(eldMalfunctionDao);
        caches.add(requestMetricProvider);
        caches.add(userPreferenceProvider);
        caches.add(vbusDataProvider);
        caches.add(workOrderDbAdapter);
        return new UserDataCleaner(caches, accountHelper);
    }

    /**
     * Each of these store builders creates a new instance from the context alone. The factory
     * classes call them on every get(), so each get() gives a fresh instance.
     */
    public static JobSiteDao provideJobSiteDao(Context context) {
        return new JobSiteDao(context);
    }

    public static FactDao provideFactDao(Context context) {
        return new FactDao(context);
    }

    public static EldMalfunctionDao provideEldMalfunctionDao(Context context) {
        return new EldMalfunctionDao(context);
    }

    public static com.solnonia.vtlib.provider.base.DvirMediaRepository provideDvirMediaRepository(Context context) {
        return new com.solnonia.vtlib.provider.base.DvirMediaRepository(context);
    }

    public static com.solnonia.vtlib.provider.base.InspectionMediaRepository provideInspectionMediaRepository(Context context) {
        return new com.solnonia.vtlib.provider.base.InspectionMediaRepository(context);
    }

    /**
     * The media repository is a direct argument. ProviderHelperFactory resolves it from its own
     * Provider before calling this method.
     */
    public static com.solnonia.vtlib.provider.base.DvirPointRepository provideDvirPointRepository(Context context, com.solnonia.vtlib.provider.base.DvirMediaRepository mediaRepository) {
        return new com.solnonia.vtlib.provider.base.DvirPointRepository(context, mediaRepository);
    }

    /**
     * The three sync builders share one shape: context, AccountHelper, a remote client, a local
     * store, RequestMetricProvider and AppPreferenceHelper, passed in that order.
     * SyncAdapterFactory, SyncManagerFactory and SyncTaskFactory call them.
     */
    public static com.solnonia.vtlib.sync.DvirSync provideDvirSync(Context context, AccountHelper accountHelper, com.solnonia.vtlib.remote.DvirUploader uploader,
            com.solnonia.vtlib.provider.base.DvirProvider dvirProvider, RequestMetricProvider requestMetricProvider, com.solnonia.vtlib.preferences.AppPreferenceHelper prefs) {
        return new com.solnonia.vtlib.sync.DvirSync(context, accountHelper, uploader, dvirProvider, requestMetricProvider, prefs);
    }

    public static com.solnonia.vtlib.sync.DvirFormTemplateSync provideDvirFormTemplateSync(Context context, AccountHelper accountHelper, com.solnonia.vtlib.remote.DvirFormUploader uploader,
            com.solnonia.vtlib.provider.base.DvirFormTemplateProvider templateProvider, RequestMetricProvider requestMetricProvider, com.solnonia.vtlib.preferences.AppPreferenceHelper prefs) {
        return new com.solnonia.vtlib.sync.DvirFormTemplateSync(context, accountHelper, uploader, templateProvider, requestMetricProvider, prefs);
    }

    public static com.solnonia.vtlib.sync.EldMalfunctionSync provideEldMalfunctionSync(Context context, AccountHelper accountHelper, com.solnonia.vtlib.remote.EldMalfunctionClient client,
            EldMalfunctionDao eldMalfunctionDao, RequestMetricProvider requestMetricProvider, com.solnonia.vtlib.preferences.AppPreferenceHelper prefs) {
        return new com.solnonia.vtlib.sync.EldMalfunctionSync(context, accountHelper, client, eldMalfunctionDao, requestMetricProvider, prefs);
    }
}
