/*
 * Builds the application's object graph by hand: initialize assigns one Provider field per
 * binding, and every one except contextProvider is wrapped by single, so its first get()
 * constructs the object and later calls return it. Lambda providers read other provider fields
 * only when called, while a factory's create(...) takes the provider objects at that moment, so
 * those fields must be assigned above it. Getters and inject methods read these providers;
 * subcomponent builders combine a captured fragment or service with the application singletons,
 * and each service injection makes its own handler thread, handler and session.
 */
package com.solnonia.vtlib.injection.component;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.solnonia.drivertraq.dialogs.AcceptHistoryDialog;
import com.solnonia.drivertraq.dialogs.DiagnosticReportDialog;
import com.solnonia.drivertraq.dialogs.DialogHostInjector;
import com.solnonia.drivertraq.dvir.DvirHistoryFragment;
import com.solnonia.drivertraq.equipment.manage.EquipmentManageFragment;
import com.solnonia.drivertraq.ifta.IftaSummaryFragment;
import com.solnonia.drivertraq.ifta.IftaSummaryFragmentInjector;
import com.solnonia.drivertraq.ifta.TripInformationFragment;
import com.solnonia.drivertraq.ifta.TripInformationFragmentInjector;
import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog;
import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog_MembersInjector;
import com.solnonia.hos_integration.util.IntegrationPointsDvirHelper;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.hvat.main_activity.SplashScreenFragment;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawerInjector;
import com.solnonia.hvat.commandalkon.CommandMessenger;
import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthCallbacks;
import com.solnonia.vtlib.authentication.AuthenticatorFragment;
import com.solnonia.vtlib.authentication.AuthenticatorFragmentInjector;
import com.solnonia.vtlib.authentication.authenticator.AccountAuthenticatorInjector;
import com.solnonia.vtlib.authentication.authenticator.SessionApiClient;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;
import com.solnonia.vtlib.authentication.util.AccountCreator;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.broadcast_receiver.AccountRemovedReceiver;
import com.solnonia.vtlib.broadcast_receiver.AccountRemovedReceiverInjector;
import com.solnonia.vtlib.form.pdf.ReportUploader;
import com.solnonia.vtlib.gcm.FcmService;
import com.solnonia.vtlib.gcm.FcmServiceInjector;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.injection.AuthenticatorComponent;
import com.solnonia.vtlib.injection.DataLogsServiceInjector;
import com.solnonia.vtlib.injection.DvirItemInjector;
import com.solnonia.vtlib.injection.EquipmentManageInjector;
import com.solnonia.vtlib.injection.LoginDialogComponent;
import com.solnonia.vtlib.injection.MainActivityInjector;
import com.solnonia.vtlib.injection.VbusServiceInjector;
import com.solnonia.vtlib.injection.VtJobServiceInjector;
import com.solnonia.vtlib.injection.VtServiceComponent;
import com.solnonia.vtlib.json.adapter.MediaFileHelper;
import com.solnonia.vtlib.json.adapter.SessionSettings;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.HosContainerFactory;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.UserSessionFactory;
import com.solnonia.vtlib.module.AppComponentProvider;
import com.solnonia.vtlib.module.AppModule;
import com.solnonia.vtlib.module.AuthenticationIntentFactory;
import com.solnonia.vtlib.module.AuthenticationPresenterFactory;
import com.solnonia.vtlib.module.AuthenticationUtilFactory;
import com.solnonia.vtlib.module.AuthenticatorFactory;
import com.solnonia.vtlib.module.ComplianceTestProvider;
import com.solnonia.vtlib.module.ComplianceTestSyncProvider;
import com.solnonia.vtlib.module.DeviceServiceProvider;
import com.solnonia.vtlib.module.HandlerProvider;
import com.solnonia.vtlib.module.HandlerThreadProvider;
import com.solnonia.vtlib.module.LocationManagerProvider;
import com.solnonia.vtlib.module.MainActivityIntentFactory;
import com.solnonia.vtlib.module.MainActivityPresenterFactory;
import com.solnonia.vtlib.module.NetworkModule;
import com.solnonia.vtlib.module.ServiceComponentProvider;
import com.solnonia.vtlib.module.ServiceLogsProvider;
import com.solnonia.vtlib.module.UserPreferencesProvider;
import com.solnonia.vtlib.module.UserSessionProvider;
import com.solnonia.vtlib.module.VbusConnectorFactory;
import com.solnonia.vtlib.module.VbusDataProcessorFactory;
import com.solnonia.vtlib.module.VbusHandlerFactory;
import com.solnonia.vtlib.module.VbusHandlerThreadFactory;
import com.solnonia.vtlib.module.VbusServiceFactory;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AccountPropertyDbAdapter;
import com.solnonia.vtlib.provider.adapters.AccountProvider;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.AssetDtcDbAdapter;
import com.solnonia.vtlib.provider.adapters.AssetEventDbAdapter;
import com.solnonia.vtlib.provider.adapters.AssetStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.DriverCalcCache;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentCache;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.provider.adapters.FactDao;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.LocationEventProvider;
import com.solnonia.vtlib.provider.adapters.MileageProvider;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricProvider;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.provider.adapters.UserProvider;
import com.solnonia.vtlib.provider.adapters.VbusDataProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderCheckInOutProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.provider.adapters.WorkOrderItemDbAdapter;
import com.solnonia.vtlib.provider.adapters.ZoneDbAdapter;
import com.solnonia.vtlib.provider.base.DatabaseHelper;
import com.solnonia.vtlib.provider.base.DocumentMediaCache;
import com.solnonia.vtlib.provider.base.DvirAreaProvider;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.provider.base.DvirFormTemplateProvider;
import com.solnonia.vtlib.provider.base.DvirMediaRepository;
import com.solnonia.vtlib.provider.base.DvirPointRepository;
import com.solnonia.vtlib.provider.base.DvirProvider;
import com.solnonia.vtlib.provider.base.InspectionMediaRepository;
import com.solnonia.vtlib.remote.AccountDetailsRequest;
import com.solnonia.vtlib.remote.AccountPropertyApi;
import com.solnonia.vtlib.remote.AssetApi;
import com.solnonia.vtlib.remote.AssetEventClient;
import com.solnonia.vtlib.remote.AssetStatusApi;
import com.solnonia.vtlib.remote.DriverStatusApi;
import com.solnonia.vtlib.remote.DvirFormUploader;
import com.solnonia.vtlib.remote.EventUploader;
import com.solnonia.vtlib.remote.FmcsaClient;
import com.solnonia.vtlib.remote.UserPermissionsRequest;
import com.solnonia.vtlib.remote.UserPreferenceRequest;
import com.solnonia.vtlib.remote.UserRequest;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.services.VtJobService;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.services.VtServiceInjector;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;
import com.solnonia.vtlib.services.driverstatus.DriverStatusService;
import com.solnonia.vtlib.services.service_logs.DataLogsService;
import com.solnonia.vtlib.services.service_malfunction.MalfunctionService;
import com.solnonia.vtlib.services.service_vbus.VbusProcessingFactory;
import com.solnonia.vtlib.services.service_vbus.VbusService;
import com.solnonia.vtlib.services.service_vbus.VbusServiceFieldSetter;
import com.solnonia.vtlib.services.service_violation.ViolationMonitorService;
import com.solnonia.vtlib.services.tasks.GcmRegistrationTask;
import com.solnonia.vtlib.services.tasks.StaleSessionTask;
import com.solnonia.vtlib.services.tasks.TaskProvider;
import com.solnonia.vtlib.services.tasks.UserDataCleaner;
import com.solnonia.vtlib.sync.AccountPropertySync;
import com.solnonia.vtlib.sync.AssetEventSync;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.sync.DriverCalcSync;
import com.solnonia.vtlib.sync.DriverDailyDocumentSync;
import com.solnonia.vtlib.sync.DriverDailySync;
import com.solnonia.vtlib.sync.DriverHistorySync;
import com.solnonia.vtlib.sync.DvirFormRecordSync;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;
import com.solnonia.vtlib.sync.DvirSync;
import com.solnonia.vtlib.sync.EldMalfunctionSync;
import com.solnonia.vtlib.sync.JobSiteSync;
import com.solnonia.vtlib.sync.UserPreferenceSyncer;
import com.solnonia.vtlib.sync.UserSyncer;
import com.solnonia.vtlib.sync.VbusDataSyncer;
import com.solnonia.vtlib.sync.WorkOrderSyncer;
import com.solnonia.vtlib.sync.syncadapter.SyncAdapter;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestInjector;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.BorderCrossingHandler;
import com.solnonia.vtlib.util.ConnectionDurationCalculator;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.EmailSender;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.LocationStatusHelper;
import com.solnonia.vtlib.util.LogUploader;
import com.solnonia.vtlib.util.LogUploaderInjector;
import com.solnonia.vtlib.util.NetworkUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java.util.HashSet;
import java.util.Set;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * The application graph, written out the way Dagger wires AppModule, NetworkModule and the
 * factories in vtlib.module. Every application-level binding is created once, on first use; the
 * subcomponents below take their inputs from it.
 */
public final class DaggerAppComponent implements AppComponent {
    /**
     * The application this graph belongs to; it is the only Context bindings receive, and the
     * source of the content resolver and string resources used below.
     */
    private final VtApplication application;

    /**
     * Not memoized: it returns the same application object on every call, so no caching is needed.
     */
    private Provider<Context> contextProvider;
    /**
     * Every provider field is assigned by initialize, which the constructor runs, so none is null
     * once the component exists.
     */
    private Provider<SharedPreferences> sharedPreferencesProvider;
    private Provider<Resources> resourcesProvider;
    private Provider<AccountManager> accountManagerProvider;
    private Provider<ConnectivityManager> connectivityManagerProvider;
    private Provider<WifiManager> wifiManagerProvider;
    private Provider<NetworkUtils> networkUtilsProvider;
    private Provider<AccountHelper> accountHelperProvider;
    private Provider<SyncManager> syncManagerProvider;

    /**
     * Local stores, each built on first get() from the application context; a few also take
     * another store, such as the work-order adapter taking the item adapter.
     */
    private Provider<AssetDbHelper> assetDbHelperProvider;
    private Provider<ZoneDbAdapter> zoneDbAdapterProvider;
    private Provider<LocationEventProvider> locationEventProvider;
    private Provider<WorkOrderItemDbAdapter> workOrderItemDbAdapterProvider;
    private Provider<WorkOrderDbAdapter> workOrderDbAdapterProvider;
    private Provider<UserPreferenceProvider> userPreferenceProvider;
    private Provider<RequestDataMetricProvider> requestDataMetricProvider;
    private Provider<MileageProvider> mileageProvider;
    private Provider<AccountProvider> accountProvider;
    private Provider<EldMalfunctionDao> eldMalfunctionDaoProvider;
    private Provider<DriverHistoryDao> driverHistoryDaoProvider;
    private Provider<DriverDailyCache> driverDailyCacheProvider;
    private Provider<DocumentMediaCache> documentMediaCacheProvider;
    private Provider<DriverDailyDocumentCache> driverDailyDocumentCacheProvider;
    private Provider<DriverCalcCache> driverCalcCacheProvider;
    private Provider<AssetStatusDbAdapter> assetStatusDbAdapterProvider;
    private Provider<AssetEventDbAdapter> assetEventDbAdapterProvider;
    private Provider<FactDao> factDaoProvider;
    private Provider<JobSiteDao> jobSiteDaoProvider;
    private Provider<AssetDtcDbAdapter> assetDtcDbAdapterProvider;
    private Provider<UserProvider> userProvider;
    private Provider<AccountPropertyDbAdapter> accountPropertyDbAdapterProvider;
    private Provider<DeviceManagerConnectionStatusDbAdapter> connectionStatusDbAdapterProvider;
    private Provider<RequestMetricProvider> requestMetricProvider;
    private Provider<VbusDataProvider> vbusDataProvider;
    private Provider<WorkOrderCheckInOutProvider> workOrderCheckInOutProvider;
    private Provider<DvirMediaRepository> dvirMediaRepositoryProvider;
    private Provider<InspectionMediaRepository> inspectionMediaRepositoryProvider;
    private Provider<DvirPointRepository> dvirPointRepositoryProvider;
    private Provider<DvirProvider> dvirProvider;
    private Provider<DvirAreaProvider> dvirAreaProvider;
    private Provider<DvirFormProvider> dvirFormProvider;
    private Provider<DatabaseHelper> databaseHelperProvider;

    /**
     * Application services, network clients and managers; several take one another, and a few take
     * another binding's provider object instead of its instance.
     */
    private Provider<AppPreferences> appPreferencesProvider;
    private Provider<AppPreferenceHelper> appPreferenceHelperProvider;
    private Provider<HosAccountProperties> hosAccountPropertiesProvider;
    private Provider<EmailSender> emailSenderProvider;
    private Provider<LocationStatusHelper> locationStatusHelperProvider;
    private Provider<UserPermissionChecker> userPermissionCheckerProvider;
    private Provider<WorkOrderCheckInManager> workOrderCheckInManagerProvider;
    private Provider<CommandMessenger> commandMessengerProvider;
    private Provider<DeviceUtils> deviceUtilsProvider;
    private Provider<SessionSettings> sessionSettingsProvider;
    private Provider<OkHttpClient> okHttpClientProvider;
    private Provider<ApiClient> apiClientProvider;
    private Provider<MediaFileHelper> mediaFileHelperProvider;
    private Provider<ReportUploader> reportUploaderProvider;
    private Provider<DailyLogManager> dailyLogManagerProvider;
    private Provider<AssetManager> assetManagerProvider;
    private Provider<SessionManager> sessionManagerProvider;
    private Provider<DvirManager> dvirManagerProvider;
    private Provider<Gson> gsonProvider;
    private Provider<IntegrationPointsPublisher> integrationPublisherProvider;
    private Provider<IntegrationPointsDvirHelper> integrationDvirHelperProvider;
    private Provider<AssetStatusSync> assetStatusSyncProvider;
    private Provider<UserPermissionsRequest> userPermissionsRequestProvider;
    private Provider<DriverStatusPublisher> driverStatusPublisherProvider;
    private Provider<HosContainerFactory> hosContainerFactoryProvider;
    private Provider<UserSessionFactory> userSessionFactoryProvider;
    private Provider<BorderCrossingHandler> borderCrossingHandlerProvider;
    private Provider<SchedulerProvider> schedulerProvider;
    private Provider<NotificationManager> notificationManagerProvider;
    private Provider<UserDataCleaner> userDataCleanerProvider;
    private Provider<LogUploader> logUploaderProvider;
    private Provider<ConnectionDurationCalculator> connectionDurationCalculatorProvider;
    private Provider<FmcsaClient> fmcsaClientProvider;
    private Provider<AccountDetailsRequest> accountDetailsRequestProvider;
    private Provider<AccountPropertyApi> accountPropertyApiProvider;
    private Provider<UserRequest> userRequestProvider;
    private Provider<SessionApiClient> sessionApiClientProvider;
    private Provider<AccountCreator> accountCreatorProvider;
    private Provider<EventUploader> eventUploaderProvider;
    private Provider<AssetSync> assetSyncProvider;
    private Provider<UserPreferenceRequest> userPreferenceRequestProvider;

    /**
     * initialize runs before the component is returned, so every provider is set before any getter
     * or inject method can run.
     */
    private DaggerAppComponent(Builder builder) {
        this.application = builder.application;
        initialize();
    }

    /**
     * Callers set the application on the returned builder and call build; build throws if the
     * application was not set.
     */
    public static AppComponent.AppComponentBuilder builder() {
        return new Builder();
    }

    /**
     * Wraps a provider in Dagger's DoubleCheck: the first get() creates the value under a lock and
     * later calls return that same instance; a provider that re-enters its own creation and yields
     * a different instance makes DoubleCheck throw.
     */
    private static <T> Provider<T> single(Provider<T> provider) {
        return DoubleCheck.provider(provider);
    }

    /**
     * Assignments only: nothing is constructed here, because each lambda or factory runs on its
     * first get(). A lambda reads the fields it names when it runs, so it may name fields assigned
     * further down; a create(...) call receives the provider objects now, so its arguments must
     * already be assigned.
     */
    private void initialize() {
        // Every binding that takes a Context gets the application through this provider.
        contextProvider = () -> application;
        // System services and shared preferences each come from AppModule once, and later bindings
        // share those instances.
        sharedPreferencesProvider = single(() -> AppModule.provideSharedPreferences(contextProvider.get()));
        resourcesProvider = single(() -> AppModule.provideResources(contextProvider.get()));
        accountManagerProvider = single(() -> AppModule.provideAccountManager(contextProvider.get()));
        connectivityManagerProvider = single(() -> AppModule.provideConnectivityManager(contextProvider.get()));
        wifiManagerProvider = single(() -> AppModule.provideWifiManager(contextProvider.get()));
        // NetworkUtils is built from the two managers above, and AccountHelper and SyncManager
        // both take it, so the first get() on either builds the managers and NetworkUtils first.
        networkUtilsProvider = single(() -> AppModule.provideNetworkUtils(connectivityManagerProvider.get(), wifiManagerProvider.get()));
        accountHelperProvider = single(() -> AppModule.provideAccountHelper(contextProvider.get(), accountManagerProvider.get(), networkUtilsProvider.get()));
        syncManagerProvider = single(() -> AppModule.provideSyncManager(contextProvider.get(), networkUtilsProvider.get()));

        // Local stores over the content provider
        assetDbHelperProvider = single(() -> new AssetDbHelper(contextProvider.get()));
        zoneDbAdapterProvider = single(() -> new ZoneDbAdapter(contextProvider.get()));
        locationEventProvider = single(() -> new LocationEventProvider(contextProvider.get()));
        workOrderItemDbAdapterProvider = single(() -> new WorkOrderItemDbAdapter(contextProvider.get()));
        // Takes the item adapter's single instance, so the work-order adapter, the cleaner, the
        // sync adapter and Gson all share one item adapter.
        workOrderDbAdapterProvider = single(() -> new WorkOrderDbAdapter(contextProvider.get(), workOrderItemDbAdapterProvider.get()));
        userPreferenceProvider = single(() -> new UserPreferenceProvider(contextProvider.get()));
        requestDataMetricProvider = single(() -> new RequestDataMetricProvider(contextProvider.get()));
        mileageProvider = single(() -> new MileageProvider(contextProvider.get()));
        accountProvider = single(() -> new AccountProvider(contextProvider.get()));
        eldMalfunctionDaoProvider = single(() -> new EldMalfunctionDao(contextProvider.get()));
        driverHistoryDaoProvider = single(() -> new DriverHistoryDao(contextProvider.get()));
        driverDailyCacheProvider = single(() -> new DriverDailyCache(contextProvider.get()));
        documentMediaCacheProvider = single(() -> new DocumentMediaCache(contextProvider.get()));
        // Takes the media cache singleton from the line above rather than a new one; the daily
        // document sync service gets that same cache.
        driverDailyDocumentCacheProvider = single(() -> new DriverDailyDocumentCache(contextProvider.get(), documentMediaCacheProvider.get()));
        // The calculation cache needs SyncManager, so building it also builds NetworkUtils and the
        // system managers behind it.
        driverCalcCacheProvider = single(() -> new DriverCalcCache(contextProvider.get(), syncManagerProvider.get()));
        assetStatusDbAdapterProvider = single(() -> new AssetStatusDbAdapter(contextProvider.get()));
        assetEventDbAdapterProvider = single(() -> new AssetEventDbAdapter(contextProvider.get()));
        factDaoProvider = single(() -> new FactDao(contextProvider.get()));
        jobSiteDaoProvider = single(() -> new JobSiteDao(contextProvider.get()));
        assetDtcDbAdapterProvider = single(() -> new AssetDtcDbAdapter(contextProvider.get()));
        userProvider = single(() -> new UserProvider(contextProvider.get()));
        accountPropertyDbAdapterProvider = single(() -> new AccountPropertyDbAdapter(contextProvider.get()));
        connectionStatusDbAdapterProvider = single(() -> new DeviceManagerConnectionStatusDbAdapter(contextProvider.get()));
        requestMetricProvider = single(() -> new RequestMetricProvider(contextProvider.get()));
        vbusDataProvider = single(() -> new VbusDataProvider(contextProvider.get()));
        workOrderCheckInOutProvider = single(() -> new WorkOrderCheckInOutProvider(contextProvider.get()));
        dvirMediaRepositoryProvider = single(() -> new DvirMediaRepository(contextProvider.get()));
        inspectionMediaRepositoryProvider = single(() -> new InspectionMediaRepository(contextProvider.get()));
        // The point repository reuses the DVIR media repository singleton, the same one the form
        // uploaders and Gson receive.
        dvirPointRepositoryProvider = single(() -> new DvirPointRepository(contextProvider.get(), dvirMediaRepositoryProvider.get()));
        dvirProvider = single(() -> new DvirProvider(contextProvider.get()));
        dvirAreaProvider = single(() -> new DvirAreaProvider(contextProvider.get()));
        dvirFormProvider = single(() -> new DvirFormProvider(contextProvider.get()));
        databaseHelperProvider = single(() -> new DatabaseHelper(contextProvider.get()));

        // AppPreferences reads shared preferences and the asset store; most later bindings take
        // it, so the first get() on many of them builds the asset store too.
        appPreferencesProvider = single(() -> AppModule.provideAppPreferences(contextProvider.get(), sharedPreferencesProvider.get(), assetDbHelperProvider.get()));
        appPreferenceHelperProvider = single(() -> AppModule.provideAppPreferenceHelper(contextProvider.get(), sharedPreferencesProvider.get(), userPreferenceProvider.get()));
        // HosAccountProperties sits over the same account property store that AccountPropertySync
        // receives in inject(SyncAdapter).
        hosAccountPropertiesProvider = single(() -> AppModule.provideHosAccountProperties(contextProvider.get(), accountPropertyDbAdapterProvider.get()));
        emailSenderProvider = single(() -> AppModule.provideEmailSender(contextProvider.get()));
        locationStatusHelperProvider = single(() -> AppModule.provideLocationStatusHelper(contextProvider.get(), factDaoProvider.get()));
        // Permission checks combine the local user store with AccountHelper.
        userPermissionCheckerProvider = single(() -> AppModule.provideUserPermissionChecker(userProvider.get(), accountHelperProvider.get()));
        // DeviceUtils takes the check-in manager, so the first DeviceUtils get() also builds the
        // work-order, check-in, zone and job-site stores.
        workOrderCheckInManagerProvider = single(() -> AppModule.provideWorkOrderCheckInManager(contextProvider.get(), workOrderDbAdapterProvider.get(), workOrderCheckInOutProvider.get(), zoneDbAdapterProvider.get(), jobSiteDaoProvider.get()));
        deviceUtilsProvider = single(() -> AppModule.provideDeviceUtils(contextProvider.get(), appPreferencesProvider.get(), workOrderCheckInManagerProvider.get()));

        // Network: the interceptor set, the client and the API services
        sessionSettingsProvider = single(NetworkModule::provideSessionSettings);
        // Three interceptors go into a HashSet, which keeps no insertion order, so the order
        // written here does not decide the order in which provideHttpClient receives them. The
        // metrics interceptor records through the request-data store and AppPreferences, and the
        // auth interceptor uses AccountHelper and the session settings.
        okHttpClientProvider = single(() -> {
            Set<Interceptor> interceptors = new HashSet<>();
            interceptors.add(NetworkModule.provideRequestMetricsInterceptor(requestDataMetricProvider.get(), appPreferencesProvider.get()));
            interceptors.add(NetworkModule.provideAuthInterceptor(contextProvider.get(), accountHelperProvider.get(), sessionSettingsProvider.get()));
            interceptors.add(NetworkModule.provideLoggingInterceptor(contextProvider.get()));
            return NetworkModule.provideHttpClient(interceptors);
        });
        // One ApiClient over the single OkHttpClient; every API service, uploader and messenger
        // below is built on it.
        apiClientProvider = single(() -> NetworkModule.provideApiClient(contextProvider.get(), okHttpClientProvider.get(), appPreferenceHelperProvider.get(), appPreferencesProvider.get(), accountManagerProvider.get(), sessionSettingsProvider.get()));
        // CommandMessenger and the media and report helpers need only the ApiClient and
        // application state, not Gson.
        commandMessengerProvider = single(() -> new CommandMessenger(contextProvider.get(), apiClientProvider.get()));
        mediaFileHelperProvider = single(() -> AppModule.provideMediaFileHelper(contextProvider.get(), apiClientProvider.get()));
        reportUploaderProvider = single(() -> AppModule.provideReportUploader(contextProvider.get(), apiClientProvider.get(), appPreferencesProvider.get()));

        // AssetManager takes DailyLogManager as a Provider, which breaks the cycle between them
        assetManagerProvider = single(() -> AppModule.provideAssetManager(assetDbHelperProvider.get(), dvirFormProvider.get(), syncManagerProvider.get(), dailyLogManagerProvider));
        // DailyLogManager takes the AssetManager instance, whereas AssetManager took this provider
        // object. This holds only while building AssetManager does not call get() on that
        // provider; otherwise DoubleCheck re-enters the AssetManager creation and throws. Asking
        // for DailyLogManager first builds AssetManager as a step; asking for AssetManager first
        // leaves DailyLogManager unbuilt until its provider is called.
        dailyLogManagerProvider = single(() -> AppModule.provideDailyLogManager(contextProvider.get(), hosAccountPropertiesProvider.get(), emailSenderProvider.get(), assetManagerProvider.get(), reportUploaderProvider.get(), userPermissionCheckerProvider.get(), syncManagerProvider.get(), eldMalfunctionDaoProvider.get(), driverDailyCacheProvider.get()));
        // DvirManager receives the SessionManager provider object rather than an instance, so
        // building it does not build the session manager; its eleven other arguments are built
        // first.
        dvirManagerProvider = single(() -> AppModule.provideDvirManager(contextProvider.get(), emailSenderProvider.get(), userPermissionCheckerProvider.get(), syncManagerProvider.get(), dvirAreaProvider.get(), dvirProvider.get(), dvirFormProvider.get(), dvirPointRepositoryProvider.get(), appPreferencesProvider.get(), sessionManagerProvider, locationStatusHelperProvider.get(), deviceUtilsProvider.get()));
        // Gson takes fifteen arguments, so its first get() builds every listed store, DvirManager
        // and the media helper not built yet. Every API service below that takes Gson waits on
        // that whole chain the first time.
        gsonProvider = single(() -> NetworkModule.provideGson(contextProvider.get(), assetDbHelperProvider.get(), driverDailyCacheProvider.get(), documentMediaCacheProvider.get(), driverHistoryDaoProvider.get(), dvirAreaProvider.get(), dvirFormProvider.get(), databaseHelperProvider.get(), dvirMediaRepositoryProvider.get(), inspectionMediaRepositoryProvider.get(), dvirManagerProvider.get(), jobSiteDaoProvider.get(), workOrderDbAdapterProvider.get(), workOrderItemDbAdapterProvider.get(), mediaFileHelperProvider.get()));
        // The integration publisher and the DVIR helper both reuse the AssetManager singleton; the
        // DVIR helper also takes DvirManager.
        integrationPublisherProvider = single(() -> AppModule.provideIntegrationPublisher(contextProvider.get(), assetManagerProvider.get(), appPreferencesProvider.get()));
        integrationDvirHelperProvider = single(() -> AppModule.provideDvirHelper(dvirFormProvider.get(), dvirManagerProvider.get(), assetManagerProvider.get()));
        // The asset status API is made inside this lambda and handed only to AssetStatusSync, so
        // no other binding shares that API object.
        assetStatusSyncProvider = single(() -> {
            AssetStatusApi assetStatusApi = NetworkModule.provideAssetStatusService(contextProvider.get(), apiClientProvider.get(), gsonProvider.get());
            return AppModule.provideAssetStatusSync(contextProvider.get(), assetDbHelperProvider.get(), assetStatusDbAdapterProvider.get(), assetStatusApi);
        });
        // One users service instance is shared by SessionManager, AccountCreator and UserSyncer.
        userPermissionsRequestProvider = single(() -> NetworkModule.provideUsersService(contextProvider.get(), accountHelperProvider.get(), apiClientProvider.get(), gsonProvider.get()));
        // The driver status API likewise exists only inside the publisher; the publisher also
        // takes the integration publisher singleton.
        driverStatusPublisherProvider = single(() -> {
            DriverStatusApi driverStatusApi = NetworkModule.provideDriverStatusService(contextProvider.get(), apiClientProvider.get(), gsonProvider.get());
            return NetworkModule.provideDriverStatusPublisher(contextProvider.get(), driverStatusApi, appPreferencesProvider.get(), assetDbHelperProvider.get(), integrationPublisherProvider.get());
        });
        // The container factory takes DailyLogManager, DriverStatusPublisher and the driver
        // caches, so its first get() builds a large part of the graph, Gson included.
        hosContainerFactoryProvider = single(() -> AppModule.provideHosContainerFactory(contextProvider.get(), syncManagerProvider.get(), deviceUtilsProvider.get(), appPreferencesProvider.get(), dailyLogManagerProvider.get(), driverDailyCacheProvider.get(), driverHistoryDaoProvider.get(), driverCalcCacheProvider.get(), driverStatusPublisherProvider.get(), integrationPublisherProvider.get()));
        // UserSessionFactory receives one HosContainerFactory for its whole life.
        userSessionFactoryProvider = single(() -> AppModule.provideUserSessionFactory(accountHelperProvider.get(), userPreferenceProvider.get(), hosAccountPropertiesProvider.get(), resourcesProvider.get(), hosContainerFactoryProvider.get()));
        // AppComponentProvider.create receives fifteen provider objects at this point, all
        // assigned above; moving this line earlier would hand it null providers. The
        // SessionManager it makes on the first get() is the one every alias getter, service graph
        // and subcomponent uses.
        sessionManagerProvider = single(AppComponentProvider.create(contextProvider, accountHelperProvider, deviceUtilsProvider, assetStatusSyncProvider, dailyLogManagerProvider, driverHistoryDaoProvider, assetManagerProvider, integrationPublisherProvider, accountProvider, sharedPreferencesProvider, syncManagerProvider, userPermissionsRequestProvider, userSessionFactoryProvider, userPermissionCheckerProvider, appPreferencesProvider));
        // Takes the session and daily log managers as providers, so it can be built without
        // building them.
        borderCrossingHandlerProvider = single(() -> AppModule.provideBorderCrossingHandler(contextProvider.get(), sessionManagerProvider, dailyLogManagerProvider, syncManagerProvider.get()));
        // Has no inputs; it goes to the authenticator, splash screen, DVIR history and equipment
        // presenters.
        schedulerProvider = single(AppModule::provideSchedulerProvider);
        // Read only by the splash screen injector below.
        notificationManagerProvider = single(() -> AppModule.provideNotificationManager(contextProvider.get()));
        // The cleaner takes AccountHelper and twelve stores, so its first get() builds each of
        // those not built yet.
        userDataCleanerProvider = single(() -> AppModule.provideUserDataCleaner(accountHelperProvider.get(), connectionStatusDbAdapterProvider.get(), driverCalcCacheProvider.get(), driverDailyCacheProvider.get(), driverDailyDocumentCacheProvider.get(), driverHistoryDaoProvider.get(), dvirProvider.get(), dvirFormProvider.get(), eldMalfunctionDaoProvider.get(), requestMetricProvider.get(), userPreferenceProvider.get(), vbusDataProvider.get(), workOrderDbAdapterProvider.get()));
        // Takes no arguments; the uploader's senders and asset repository are set by
        // inject(LogUploader).
        logUploaderProvider = single(AppModule::provideLogUploader);
        // Built on the connection status store, the same one the cleaner and the vbus service
        // graph use.
        connectionDurationCalculatorProvider = single(() -> AppModule.provideConnectionDurationCalculator(connectionStatusDbAdapterProvider.get()));
        // These four services are each built once on ApiClient and Gson and shared by getters,
        // sync, tasks and subcomponents.
        fmcsaClientProvider = single(() -> NetworkModule.provideFmcsaClient(contextProvider.get(), apiClientProvider.get(), gsonProvider.get()));
        accountDetailsRequestProvider = single(() -> NetworkModule.provideAccountDetailsService(contextProvider.get(), apiClientProvider.get(), gsonProvider.get()));
        accountPropertyApiProvider = single(() -> NetworkModule.provideAccountPropertiesService(contextProvider.get(), apiClientProvider.get(), gsonProvider.get()));
        userRequestProvider = single(() -> NetworkModule.provideMyUserService(contextProvider.get(), apiClientProvider.get(), gsonProvider.get()));
        // Both factories receive provider objects now; every provider passed to
        // AuthenticationUtilFactory, including the session manager and the user and account
        // requests, is assigned above.
        sessionApiClientProvider = single(AuthenticatorFactory.create(contextProvider, apiClientProvider));
        accountCreatorProvider = single(AuthenticationUtilFactory.create(contextProvider, accountHelperProvider, sessionApiClientProvider, userPermissionsRequestProvider, accountDetailsRequestProvider, userRequestProvider, sessionManagerProvider, syncManagerProvider, appPreferencesProvider));
        // The event uploader is shared by the drawer injection and the authenticator fragment.
        eventUploaderProvider = single(() -> NetworkModule.provideEventUploader(contextProvider.get(), apiClientProvider.get(), gsonProvider.get()));
        // The form uploader and template sync made here serve only AssetSync's asset API;
        // inject(SyncAdapter) builds its own uploader and template sync, so two template sync
        // objects exist once both are used.
        assetSyncProvider = single(() -> {
            DvirFormUploader dvirFormUploader = NetworkModule.provideDvirFormService(contextProvider.get(), apiClientProvider.get(), gsonProvider.get(), dvirFormProvider.get(), dvirMediaRepositoryProvider.get(), mediaFileHelperProvider.get());
            DvirFormTemplateSync templateSync = new DvirFormTemplateSync(contextProvider.get(), accountHelperProvider.get(), dvirFormUploader, new DvirFormTemplateProvider(contextProvider.get()), requestMetricProvider.get(), appPreferenceHelperProvider.get());
            AssetApi assetApi = NetworkModule.provideAssetsService(contextProvider.get(), apiClientProvider.get(), gsonProvider.get(), dvirFormProvider.get(), templateSync);
            // AssetSync takes the SessionManager and DailyLogManager instances, so its first get()
            // builds both.
            return new AssetSync(contextProvider.get(), sessionManagerProvider.get(), accountHelperProvider.get(), assetApi, assetDbHelperProvider.get(), dailyLogManagerProvider.get(), requestMetricProvider.get(), appPreferenceHelperProvider.get());
        });
        // The preference service takes AssetSync, so the first preference request builds the whole
        // asset sync chain above.
        userPreferenceRequestProvider = single(() -> NetworkModule.provideUserPreferenceService(contextProvider.get(), apiClientProvider.get(), gsonProvider.get(), assetDbHelperProvider.get(), assetSyncProvider.get()));
    }

    /**
     * Turns a null from a provider into an exception with Dagger's component-method message; only
     * the two IFTA fragment injections use it.
     */
    private static <T> T checkNotNull(T value) {
        return Preconditions.checkNotNull(value, "Cannot return null from a non-@Nullable component method");
    }

    // ----- AppComponent -----

    @Override public AppPreferences getPreferencesManager() { return appPreferencesProvider.get(); }
    /**
     * Each getter returns its binding's single instance; the first call builds it and whatever it
     * needs.
     */
    @Override public ZoneDbAdapter getZoneDbAdapter() { return zoneDbAdapterProvider.get(); }
    @Override public LocationEventProvider getLocationEventProvider() { return locationEventProvider.get(); }
    @Override public WorkOrderDbAdapter getWorkOrderDao() { return workOrderDbAdapterProvider.get(); }
    @Override public UserPreferenceProvider getUserPreferenceProvider() { return userPreferenceProvider.get(); }
    @Override public FmcsaClient getFmcsaClient() { return fmcsaClientProvider.get(); }
    @Override public HosAccountProperties getHosAccountProperties() { return hosAccountPropertiesProvider.get(); }
    @Override public RequestDataMetricProvider getRequestDataMetricProvider() { return requestDataMetricProvider.get(); }
    @Override public MileageProvider getMileageProvider() { return mileageProvider.get(); }
    @Override public AccountProvider getAccountProvider() { return accountProvider.get(); }
    @Override public EldMalfunctionDao getEldMalfunctionDao() { return eldMalfunctionDaoProvider.get(); }
    @Override public DriverHistoryDao getDriverHistoryDao() { return driverHistoryDaoProvider.get(); }
    @Override public DriverDailyCache getDriverDailyCache() { return driverDailyCacheProvider.get(); }
    @Override public DriverDailyDocumentCache getDriverDailyDocumentCache() { return driverDailyDocumentCacheProvider.get(); }
    @Override public DriverCalcCache getDriverCalcCache() { return driverCalcCacheProvider.get(); }
    @Override public AssetStatusDbAdapter getAssetStatusDbAdapter() { return assetStatusDbAdapterProvider.get(); }
    @Override public AssetEventDbAdapter getAssetEventDbAdapter() { return assetEventDbAdapterProvider.get(); }
    @Override public DvirMediaRepository getDvirMediaRepository() { return dvirMediaRepositoryProvider.get(); }
    @Override public FactDao getFactDao() { return factDaoProvider.get(); }
    @Override public JobSiteDao getJobSiteDao() { return jobSiteDaoProvider.get(); }
    @Override public DvirProvider getDvirProvider() { return dvirProvider.get(); }
    @Override public AssetDbHelper getAssetDbHelper() { return assetDbHelperProvider.get(); }
    @Override public AssetDtcDbAdapter getAssetDtcDbAdapter() { return assetDtcDbAdapterProvider.get(); }
    @Override public UserProvider getUserProvider() { return userProvider.get(); }
    @Override public AccountHelper authenticationUtil() { return accountHelperProvider.get(); }
    @Override public DeviceUtils getDeviceUtils() { return deviceUtilsProvider.get(); }
    @Override public AssetStatusSync getAssetStatusSync() { return assetStatusSyncProvider.get(); }
    @Override public DvirManager getDvirManager() { return dvirManagerProvider.get(); }
    @Override public DailyLogManager getDailyLogManager() { return dailyLogManagerProvider.get(); }
    @Override public WorkOrderCheckInManager getWorkOrderManager() { return workOrderCheckInManagerProvider.get(); }
    @Override public UserPermissionChecker getUserPermissionChecker() { return userPermissionCheckerProvider.get(); }
    @Override public LocationStatusHelper getLocationStatusHelper() { return locationStatusHelperProvider.get(); }
    @Override public LogUploader getLogUploader() { return logUploaderProvider.get(); }
    @Override public IntegrationPointsPublisher getIntegrationPublisher() { return integrationPublisherProvider.get(); }
    @Override public Context getContext() { return contextProvider.get(); }
    @Override public AccountManager getAccountManager() { return accountManagerProvider.get(); }
    /**
     * Not cached: every call makes a new ServiceStarter on the application context.
     */
    @Override public com.solnonia.vtlib.services.ServiceStarter getServiceStarter() { return new com.solnonia.vtlib.services.ServiceStarter(contextProvider.get()); }
    /**
     * Read straight from the application, outside the provider graph.
     */
    @Override public ContentResolver getContentResolver() { return application.getContentResolver(); }
    @Override public SyncManager getSyncManager() { return syncManagerProvider.get(); }
    @Override public UserDataCleaner getUserDataCleaner() { return userDataCleanerProvider.get(); }
    @Override public NetworkUtils getNetworkUtils() { return networkUtilsProvider.get(); }
    @Override public AssetManager getAssetManager() { return assetManagerProvider.get(); }
    @Override public Gson getGson() { return gsonProvider.get(); }
    @Override public EmailSender getEmailSender() { return emailSenderProvider.get(); }
    @Override public ConnectionDurationCalculator getConnectionDurationCalculator() { return connectionDurationCalculatorProvider.get(); }
    @Override public IntegrationPointsDvirHelper getIntegrationDvirHelper() { return integrationDvirHelperProvider.get(); }

    /**
     * These five SessionManager names, like the other alias getters that follow, each return the
     * instance their main getter returns; none builds a second object.
     */
    @Override public SessionManager getApplicationState() { return sessionManagerProvider.get(); }
    @Override public SessionManager getAppState() { return sessionManagerProvider.get(); }
    @Override public SessionManager getSessionManager() { return sessionManagerProvider.get(); }
    @Override public SessionManager getSessionStore() { return sessionManagerProvider.get(); }
    @Override public SessionManager getUserSessionManager() { return sessionManagerProvider.get(); }
    @Override public Context getApplicationContext() { return contextProvider.get(); }
    /**
     * Five names for the one AppPreferences instance, with appPreferences below as a sixth.
     */
    @Override public AppPreferences getAppPreferences() { return appPreferencesProvider.get(); }
    @Override public AppPreferences getDevicePreferences() { return appPreferencesProvider.get(); }
    @Override public AppPreferences getDevicePrefs() { return appPreferencesProvider.get(); }
    @Override public AppPreferences getServerConfig() { return appPreferencesProvider.get(); }
    @Override public AppPreferences getDebugOptions() { return appPreferencesProvider.get(); }
    /**
     * AccountHelper under these two names plus authenticationUtil and getAccountHelper; all return
     * one object.
     */
    @Override public AccountHelper getAuthenticationUtil() { return accountHelperProvider.get(); }
    @Override public AccountHelper getAccountGeneral() { return accountHelperProvider.get(); }
    /**
     * Four names for the HosAccountProperties singleton.
     */
    @Override public HosAccountProperties getAccountPropertyUtil() { return hosAccountPropertiesProvider.get(); }
    @Override public HosAccountProperties getAccountProperties() { return hosAccountPropertiesProvider.get(); }
    @Override public HosAccountProperties getAcctPropUtils() { return hosAccountPropertiesProvider.get(); }
    @Override public HosAccountProperties getAccountUtil() { return hosAccountPropertiesProvider.get(); }
    /**
     * Four names for the AssetManager singleton, with assetManager below as a fifth.
     */
    @Override public AssetManager getEquipmentUtil() { return assetManagerProvider.get(); }
    @Override public AssetManager getAssetUtil() { return assetManagerProvider.get(); }
    @Override public AssetManager getAssetRepository() { return assetManagerProvider.get(); }
    @Override public AssetManager getAssetProvider() { return assetManagerProvider.get(); }
    @Override public AssetDbHelper getAssetDao() { return assetDbHelperProvider.get(); }
    @Override public AssetDbHelper getEquipmentDao() { return assetDbHelperProvider.get(); }
    @Override public AssetStatusDbAdapter getAssetStatusDbHelper() { return assetStatusDbAdapterProvider.get(); }
    @Override public AssetDtcDbAdapter getDtcHelper() { return assetDtcDbAdapterProvider.get(); }
    @Override public DvirManager getDvirUtil() { return dvirManagerProvider.get(); }
    @Override public EldMalfunctionDao getEldMalfunctionDbHelper() { return eldMalfunctionDaoProvider.get(); }
    @Override public DriverHistoryDao getDriverHistoryDbHelper() { return driverHistoryDaoProvider.get(); }
    @Override public DailyLogManager getDriverDailyUtil() { return dailyLogManagerProvider.get(); }
    @Override public SyncManager getSyncHelper() { return syncManagerProvider.get(); }
    /**
     * UserPermissionChecker under three names, all the same instance.
     */
    @Override public UserPermissionChecker getAccountPermissions() { return userPermissionCheckerProvider.get(); }
    @Override public UserPermissionChecker getUserUtil() { return userPermissionCheckerProvider.get(); }
    @Override public UserPermissionChecker userPermissionChecker() { return userPermissionCheckerProvider.get(); }
    @Override public AppPreferences appPreferences() { return appPreferencesProvider.get(); }
    @Override public DriverHistoryDao driverHistoryDao() { return driverHistoryDaoProvider.get(); }
    @Override public AssetManager assetManager() { return assetManagerProvider.get(); }
    @Override public AccountHelper getAccountHelper() { return accountHelperProvider.get(); }
    @Override public ReportUploader getReportUploader() { return reportUploaderProvider.get(); }
    @Override public FactDao getFactManager() { return factDaoProvider.get(); }
    @Override public FactDao getFactRepository() { return factDaoProvider.get(); }
    @Override public JobSiteDao getJobSiteDbAdapter() { return jobSiteDaoProvider.get(); }
    @Override public WorkOrderCheckInManager getWorkOrderCheckInManager() { return workOrderCheckInManagerProvider.get(); }
    @Override public WorkOrderDbAdapter getWorkOrderDbAdapter() { return workOrderDbAdapterProvider.get(); }
    @Override public ZoneDbAdapter getZoneDao() { return zoneDbAdapterProvider.get(); }
    @Override public IntegrationPointsPublisher getIntegrationPointsPublisher() { return integrationPublisherProvider.get(); }
    @Override public LocationStatusHelper getLocationHelper() { return locationStatusHelperProvider.get(); }
    /**
     * Returns DeviceUtils under this name; no vbus object is built here.
     */
    @Override public DeviceUtils getVbusManager() { return deviceUtilsProvider.get(); }
    @Override public DvirProvider getDvirDbHelper() { return dvirProvider.get(); }
    @Override public ApiClient getApiClient() { return apiClientProvider.get(); }
    @Override public CommandMessenger getCommandMessenger() { return commandMessengerProvider.get(); }
    /**
     * Returns VbusConnector's own static instance; this graph neither builds nor caches it.
     */
    @Override public com.solnonia.vtlib.dialogs.vehicle.VbusConnector getDeviceConnector() { return com.solnonia.vtlib.dialogs.vehicle.VbusConnector.getInstance(); }

    // ----- members injection -----

    @Override
    public void inject(IftaSummaryFragment fragment) {
        // The ApiClient is the shared singleton, but the trip information fetcher is built new on
        // each injection; checkNotNull throws if either comes back null.
        IftaSummaryFragmentInjector.setApiClient(fragment, checkNotNull(apiClientProvider.get()));
        IftaSummaryFragmentInjector.setDataManager(fragment, checkNotNull(NetworkModule.provideTripInformationFetcher(contextProvider.get(), apiClientProvider.get(), gsonProvider.get())));
    }

    @Override
    public void inject(TripInformationFragment fragment) {
        // Gets a fetcher of its own, not the one given to the summary fragment.
        TripInformationFragmentInjector.setDataManager(fragment, checkNotNull(NetworkModule.provideTripInformationFetcher(contextProvider.get(), apiClientProvider.get(), gsonProvider.get())));
    }

    @Override
    public void inject(AcceptHistoryDialog dialog) {
        // A new reassign push sender per dialog, built on the shared ApiClient and permission
        // checker.
        DialogHostInjector.injectReassignPushSender(dialog, NetworkModule.provideReassignPushSender(contextProvider.get(), apiClientProvider.get(), userPermissionCheckerProvider.get()));
    }

    @Override
    public void inject(FcmService service) {
        // Six singletons go into the service; the account provider is set as its access checker
        // and SyncManager as its sync scheduler.
        FcmServiceInjector.setAccessChecker(service, accountProvider.get());
        FcmServiceInjector.setAccountHelper(service, accountHelperProvider.get());
        FcmServiceInjector.setSyncScheduler(service, syncManagerProvider.get());
        FcmServiceInjector.setDataMetricRecorder(service, requestDataMetricProvider.get());
        FcmServiceInjector.setPreferences(service, appPreferencesProvider.get());
        FcmServiceInjector.setSessionProvider(service, sessionManagerProvider.get());
    }

    @Override
    public void inject(LogUploader uploader) {
        // Four senders are built new on each call, all on the shared ApiClient and Gson; only the
        // asset repository is the shared AssetManager.
        LogUploaderInjector.setFileLogSender(uploader, NetworkModule.provideDataCollectionLogClient(contextProvider.get(), apiClientProvider.get(), gsonProvider.get()));
        LogUploaderInjector.setDataSender(uploader, NetworkModule.provideTripInformationUploader(contextProvider.get(), apiClientProvider.get(), gsonProvider.get()));
        LogUploaderInjector.setEventSender(uploader, NetworkModule.provideLogDownloader(contextProvider.get(), apiClientProvider.get(), gsonProvider.get()));
        LogUploaderInjector.setLogListSender(uploader, NetworkModule.provideDriverTripClient(contextProvider.get(), apiClientProvider.get(), gsonProvider.get()));
        LogUploaderInjector.setAssetRepository(uploader, assetManagerProvider.get());
    }

    @Override
    public void inject(DiagnosticReportDialog dialog) {
        // A new diagnostic report sender per dialog, on the shared ApiClient.
        DialogHostInjector.injectReportSender(dialog, NetworkModule.provideDiagnosticReportSender(contextProvider.get(), apiClientProvider.get()));
    }

    @Override
    public void inject(AccountRemovedReceiver receiver) {
        // The receiver gets the shared account provider, AccountHelper and SessionManager, the
        // same instances the rest of the app uses.
        AccountRemovedReceiverInjector.setAccountProvider(receiver, accountProvider.get());
        AccountRemovedReceiverInjector.setAccountHelper(receiver, accountHelperProvider.get());
        AccountRemovedReceiverInjector.setSessionManager(receiver, sessionManagerProvider.get());
    }

    @Override
    public void inject(SyncAdapter syncAdapter) {
        // Each entity syncer on its API client (NetworkModule) and its local store.
        Context c = contextProvider.get();
        // Every call builds a new set of syncers and services; the five singletons read once here
        // are passed to each of them.
        AccountHelper ah = accountHelperProvider.get();
        RequestMetricProvider rm = requestMetricProvider.get();
        AppPreferenceHelper ph = appPreferenceHelperProvider.get();
        ApiClient api = apiClientProvider.get();
        Gson gson = gsonProvider.get();
        // Job-site sync and history sync are made first because each has two users: jobSiteSync is
        // injected and passed to the work-order service, and historySync is injected and passed to
        // the driver-calc service.
        JobSiteSync jobSiteSync = new JobSiteSync(c, ah, NetworkModule.provideJobsiteService(c, api, gson), jobSiteDaoProvider.get(), rm, ph);
        DriverHistorySync historySync = new DriverHistorySync(c, sessionManagerProvider.get(), ah, NetworkModule.provideDriverHistoryService(c, api, gson), driverHistoryDaoProvider.get(), rm, ph);
        // One form uploader serves both the form record sync and the template sync of this
        // adapter.
        DvirFormUploader formUploader = NetworkModule.provideDvirFormService(c, api, gson, dvirFormProvider.get(), dvirMediaRepositoryProvider.get(), mediaFileHelperProvider.get());
        SyncRequestInjector.injectAccountPropertySync(syncAdapter, new AccountPropertySync(c, ah, accountPropertyApiProvider.get(), accountPropertyDbAdapterProvider.get(), rm, ph));
        SyncRequestInjector.injectAssetSync(syncAdapter, assetSyncProvider.get());
        // The geo-event client takes its endpoint from the string resource api_v2_geoEvent.
        SyncRequestInjector.injectAssetEventSync(syncAdapter, new AssetEventSync(c, ah, new AssetEventClient(c.getString(R.string.api_v2_geoEvent), api, gson), assetEventDbAdapterProvider.get(), rm, ph));
        // The driver-calc service gets historySync, the same object injected as the history syncer
        // below.
        SyncRequestInjector.injectDriverCalcSync(syncAdapter, new DriverCalcSync(c, ah, NetworkModule.provideDriverCalcService(c, api, gson, sessionManagerProvider.get(), driverHistoryDaoProvider.get(), historySync), driverCalcCacheProvider.get(), rm, ph));
        SyncRequestInjector.injectDriverDailyDocumentSync(syncAdapter, new DriverDailyDocumentSync(c, ah, NetworkModule.provideDriverDailyDocumentsService(c, api, gson, documentMediaCacheProvider.get(), mediaFileHelperProvider.get()), driverDailyDocumentCacheProvider.get(), rm, ph));
        SyncRequestInjector.injectDriverDailySync(syncAdapter, new DriverDailySync(c, sessionManagerProvider.get(), ah, NetworkModule.provideDriverDailyService(c, api, gson), driverDailyCacheProvider.get(), rm, dailyLogManagerProvider.get(), ph));
        SyncRequestInjector.injectDriverHistorySync(syncAdapter, historySync);
        SyncRequestInjector.injectDvirFormRecordSync(syncAdapter, new DvirFormRecordSync(c, ah, formUploader, dvirFormProvider.get(), rm, ph));
        SyncRequestInjector.injectDvirFormTemplateSync(syncAdapter, new DvirFormTemplateSync(c, ah, formUploader, new DvirFormTemplateProvider(c), rm, ph));
        SyncRequestInjector.injectDvirSync(syncAdapter, new DvirSync(c, ah, NetworkModule.provideDvirService(c, api, gson, inspectionMediaRepositoryProvider.get(), mediaFileHelperProvider.get()), dvirProvider.get(), rm, ph));
        SyncRequestInjector.injectEldMalfunctionSync(syncAdapter, new EldMalfunctionSync(c, ah, NetworkModule.provideEldMalfunctionService(c, api, gson, assetDbHelperProvider.get(), assetSyncProvider.get()), eldMalfunctionDaoProvider.get(), rm, ph));
        SyncRequestInjector.injectJobSiteSync(syncAdapter, jobSiteSync);
        SyncRequestInjector.injectUserPreferenceSyncer(syncAdapter, new UserPreferenceSyncer(c, ah, userPreferenceRequestProvider.get(), userPreferenceProvider.get(), rm, ph));
        SyncRequestInjector.injectUserSyncer(syncAdapter, new UserSyncer(c, ah, userPermissionsRequestProvider.get(), userProvider.get(), rm, ph));
        SyncRequestInjector.injectVbusDataSyncer(syncAdapter, new VbusDataSyncer(c, ah, NetworkModule.provideVbusService(c, api, gson), vbusDataProvider.get(), rm, ph));
        // The job-site store goes both to the work-order service and to the syncer itself,
        // alongside jobSiteSync for the service.
        SyncRequestInjector.injectWorkOrderSyncer(syncAdapter, new WorkOrderSyncer(c, sessionManagerProvider.get(), ah, deviceUtilsProvider.get(), userPermissionCheckerProvider.get(),
                NetworkModule.provideWorkordersService(c, api, gson, jobSiteSync, jobSiteDaoProvider.get(), workOrderItemDbAdapterProvider.get(), mediaFileHelperProvider.get()), workOrderDbAdapterProvider.get(), jobSiteDaoProvider.get(), rm, ph));
        // Last come the plain helpers the adapter uses besides its syncers.
        SyncRequestInjector.injectAuthUtil(syncAdapter, ah);
        SyncRequestInjector.injectProviderHelper(syncAdapter, userPreferenceProvider.get());
        SyncRequestInjector.injectResources(syncAdapter, resourcesProvider.get());
        SyncRequestInjector.injectUtil(syncAdapter, hosAccountPropertiesProvider.get());
    }

    @Override
    public void inject(MainActivityDrawer mainActivityDrawer) {
        // Three shared services: the event uploader, the account details request and the user
        // preference request.
        MainActivityDrawerInjector.injectApiService(mainActivityDrawer, eventUploaderProvider.get());
        MainActivityDrawerInjector.injectAccountService(mainActivityDrawer, accountDetailsRequestProvider.get());
        MainActivityDrawerInjector.injectUserPreferenceService(mainActivityDrawer, userPreferenceRequestProvider.get());
    }

    // ----- subcomponent builders -----

    @Override
    public LoginDialogComponent.LoginDialogComponentBuilder getLoginDialogComponentBuilder() {
        // Each build makes a new LoginDialogComponentImpl; the component holds no state of its
        // own.
        return () -> new LoginDialogComponentImpl();
    }

    @Override
    public LoginDialogComponent.LoginDialogComponentBuilder activityComponentBuilder() {
        // Same builder under a second name.
        return getLoginDialogComponentBuilder();
    }

    @Override
    public VtJobServiceInjector.Builder getJobServiceInjectorBuilder() {
        // Builder and injector are both lambdas; the injector gives the job service a TaskProvider
        // with two suppliers. Each supplier makes a new task whenever it is called, so the FCM
        // token handed to GcmRegistrationTask is read from AppPreferences at that moment, not at
        // injection.
        return () -> jobService -> com.solnonia.vtlib.services.VtJobServiceInjector.injectTaskRouter(jobService,
                new TaskProvider(
                        () -> new StaleSessionTask(accountHelperProvider.get(), userRequestProvider.get(), userDataCleanerProvider.get(), 30, application.getString(R.string.account_type)),
                        () -> new GcmRegistrationTask(accountHelperProvider.get(), accountManagerProvider.get(), NetworkModule.provideGoogleCloudMessagingService(contextProvider.get(), apiClientProvider.get(), gsonProvider.get()), appPreferencesProvider.get().getFcmToken())));
    }

    @Override
    public EquipmentManageInjector.Builder getEquipmentManageInjectorBuilder() {
        // Each call returns a new builder, which keeps its fragment until build.
        return new EquipmentManageInjectorBuilder();
    }

    @Override
    public DvirItemInjector.Builder getDvirItemInjectorBuilder() {
        return new DvirItemInjectorBuilder();
    }

    @Override
    public DvirItemInjector.Builder getDvirActivityScopeSubcomponentBuilder() {
        return getDvirItemInjectorBuilder();
    }

    @Override
    public VbusServiceInjector.Builder getVbusServiceInjectorBuilder() {
        // build returns a method reference, so each VbusService injection runs injectVbusService
        // and gets its own per-service graph.
        return () -> this::injectVbusService;
    }

    @Override
    public VbusServiceInjector.Builder getVbusServiceComponentBuilder() {
        return getVbusServiceInjectorBuilder();
    }

    @Override
    public DataLogsServiceInjector.Builder getDataLogsServiceInjectorBuilder() {
        // Same shape as the vbus builder: each DataLogsService injection runs
        // injectDataLogsService.
        return () -> this::injectDataLogsService;
    }

    @Override
    public DataLogsServiceInjector.Builder getDataLogsServiceComponentBuilder() {
        return getDataLogsServiceInjectorBuilder();
    }

    @Override
    public VtServiceComponent.VtServiceComponentBuilder getVtServiceComponentBuilder() {
        // Each VtService injection runs injectVtService and gets its own thread, handler and
        // session.
        return () -> this::injectVtService;
    }

    @Override
    public AuthenticatorComponent.AuthenticatorComponentBuilder getAuthenticatorComponentBuilder() {
        // A new builder per call, holding the fragment until build.
        return new AuthenticatorComponentBuilder();
    }

    @Override
    public AuthenticatorComponent.AuthenticatorComponentBuilder authenticatorComponentBuilder() {
        return getAuthenticatorComponentBuilder();
    }

    @Override
    public MainActivityInjector.Builder getMainActivityInjectorBuilder() {
        // A new builder per call, holding the splash screen fragment until build.
        return new MainActivityInjectorBuilder();
    }

    @Override
    public MainActivityInjector.Builder splashScreenComponentBuilder() {
        return getMainActivityInjectorBuilder();
    }

    // ----- service graphs: each service gets its own handler thread and the current session -----

    private void injectVtService(VtService service) {
        // Memoized only within this call, so every helper below shares one thread, one handler and
        // one session, and another injected VtService gets new ones.
        Provider<HandlerThread> handlerThread = single(HandlerThreadProvider.create());
        Provider<Handler> handler = single(HandlerProvider.create(handlerThread));
        // UserSessionProvider is asked once; its result stays the session for every helper of this
        // service.
        Provider<IUserSession> userSession = single(UserSessionProvider.create(sessionManagerProvider));
        // Not memoized, but read only once below.
        Provider<IUserPreferences> userPreferences = UserPreferencesProvider.create(userSession);
        // Four compliance monitors in a HashSet, which keeps no order, so the order written here
        // is not kept.
        Set<com.solnonia.vtlib.compliance_tests.Monitor> tests = new HashSet<>();
        // The two factory-made monitors are created right away with get(), on the same session and
        // handler as the rest.
        tests.add(ComplianceTestProvider.create(userSession, handler, eldMalfunctionDaoProvider, appPreferencesProvider).get());
        tests.add(ComplianceTestSyncProvider.create(userSession, handler, driverHistoryDaoProvider, eldMalfunctionDaoProvider, appPreferencesProvider, syncManagerProvider).get());
        tests.add(new com.solnonia.vtlib.compliance_tests.DataTransferCheck(hosAccountPropertiesProvider.get(), appPreferencesProvider.get(), eldMalfunctionDaoProvider.get(), fmcsaClientProvider.get(), networkUtilsProvider.get(), userSession.get(), handler.get()));
        tests.add(new com.solnonia.vtlib.compliance_tests.SyncMalfunctionTest(userSession.get(), handler.get(), eldMalfunctionDaoProvider.get(), appPreferencesProvider.get()));
        // Each helper is created here once and handed to the service together with the handler and
        // session it runs on.
        VtServiceInjector.injectDriverStatusHelper(service, new DriverStatusService(contextProvider.get(), hosAccountPropertiesProvider.get(), appPreferencesProvider.get(), driverStatusPublisherProvider.get(), sharedPreferencesProvider.get(), userSession.get(), handler.get()));
        VtServiceInjector.injectViolationHelper(service, new ViolationMonitorService(contextProvider.get(), handler.get(), userSession.get(), appPreferencesProvider.get(), sharedPreferencesProvider.get()));
        // The position helper's factory receives provider objects, including a
        // LocationManagerProvider and the border crossing handler provider.
        VtServiceInjector.injectPositionHelper(service, ServiceComponentProvider.create(sessionManagerProvider, contextProvider, handler, userSession, eldMalfunctionDaoProvider, appPreferencesProvider, sharedPreferencesProvider, LocationManagerProvider.create(contextProvider), borderCrossingHandlerProvider).get());
        VtServiceInjector.injectMalfunctionHelper(service, new MalfunctionService(contextProvider.get(), handler.get(), userSession.get(), tests, appPreferencesProvider.get(), sharedPreferencesProvider.get()));
        VtServiceInjector.injectTrackingHelper(service, DeviceServiceProvider.create(contextProvider, handler, userSession, appPreferencesProvider, sharedPreferencesProvider).get());
        VtServiceInjector.injectUserPreferences(service, userPreferences.get());
        VtServiceInjector.injectPreferences(service, appPreferencesProvider.get());
        // The service also receives the thread itself, the same one passed to HandlerProvider
        // above.
        VtServiceInjector.injectHandlerThread(service, handlerThread.get());
        VtServiceInjector.injectLogsHelper(service, ServiceLogsProvider.create(contextProvider, handler, userSession, appPreferencesProvider, sharedPreferencesProvider).get());
        VtServiceInjector.injectUserSession(service, userSession.get());
        VtServiceInjector.injectHandler(service, handler.get());
        VtServiceInjector.injectDatabase(service, eldMalfunctionDaoProvider.get());
    }

    private void injectDataLogsService(DataLogsService service) {
        // Only the handler thread is memoized; the handler and session providers go in unscoped,
        // and the logs helper is the one object injected.
        Provider<Handler> handler = HandlerProvider.create(single(HandlerThreadProvider.create()));
        Provider<IUserSession> userSession = UserSessionProvider.create(sessionManagerProvider);
        com.solnonia.vtlib.services.service_logs.DataLogsServiceInjector.inject(service, ServiceLogsProvider.create(contextProvider, handler, userSession, appPreferencesProvider, sharedPreferencesProvider).get());
    }

    private void injectVbusService(VbusService service) {
        // Uses the vbus thread and handler factories, not the VtService ones; each VbusService
        // injection again gets its own.
        Provider<HandlerThread> handlerThread = single(VbusHandlerThreadFactory.create());
        Provider<Handler> handler = single(VbusHandlerFactory.create(handlerThread));
        Provider<IUserSession> userSession = single(UserSessionProvider.create(sessionManagerProvider));
        // The reader factory provider is built on this service's session.
        Provider<com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory> readerFactory = VbusConnectorFactory.create(contextProvider, appPreferencesProvider, userSession);
        VbusServiceFieldSetter.setSession(service, userSession.get());
        VbusServiceFieldSetter.setAssetManager(service, assetManagerProvider.get());
        VbusServiceFieldSetter.setWorkerThread(service, handlerThread.get());
        VbusServiceFieldSetter.setPreferences(service, appPreferencesProvider.get());
        VbusServiceFieldSetter.setUserPermissionChecker(service, userPermissionCheckerProvider.get());
        // The device service factory gets the data processor factory and a supplier that makes a
        // new VbusProcessingFactory on each call; that processing factory holds provider objects,
        // not instances.
        VbusServiceFieldSetter.setDeviceServiceFactory(service, VbusServiceFactory.create(contextProvider, appPreferencesProvider, handler, sharedPreferencesProvider, userSession,
                VbusDataProcessorFactory.create(userSession, connectionStatusDbAdapterProvider, eldMalfunctionDaoProvider, appPreferencesProvider, readerFactory),
                () -> new VbusProcessingFactory(assetDbHelperProvider, connectionStatusDbAdapterProvider, appPreferencesProvider, eldMalfunctionDaoProvider, integrationPublisherProvider, syncManagerProvider, vbusDataProvider)).get());
    }

    // ----- subcomponents -----

    /**
     * Injects both the integration login dialog and the account authenticator.
     */
    private final class LoginDialogComponentImpl implements LoginDialogComponent {
        /**
         * Ten shared singletons go into the dialog, among them AccountCreator, whose first get()
         * builds the session, user and account requests it takes.
         */
        @Override
        public void inject(LoginTaskActivityDialog dialog) {
            LoginTaskActivityDialog_MembersInjector.setAccountCreator(dialog, accountCreatorProvider.get());
            LoginTaskActivityDialog_MembersInjector.setAccountGeneral(dialog, accountHelperProvider.get());
            LoginTaskActivityDialog_MembersInjector.setSyncHelper(dialog, syncManagerProvider.get());
            LoginTaskActivityDialog_MembersInjector.setAcctPropUtils(dialog, hosAccountPropertiesProvider.get());
            LoginTaskActivityDialog_MembersInjector.setAppUtils(dialog, deviceUtilsProvider.get());
            LoginTaskActivityDialog_MembersInjector.setDevicePrefs(dialog, appPreferencesProvider.get());
            LoginTaskActivityDialog_MembersInjector.setNetworkUtils(dialog, networkUtilsProvider.get());
            LoginTaskActivityDialog_MembersInjector.setUserPrefsDbHelper(dialog, userPreferenceProvider.get());
            LoginTaskActivityDialog_MembersInjector.setUserUtils(dialog, userPermissionCheckerProvider.get());
            LoginTaskActivityDialog_MembersInjector.setLoggedInUserDbHelper(dialog, accountProvider.get());
        }

        /**
         * The authenticator gets AccountHelper, AccountManager and the SessionApiClient made by
         * AuthenticatorFactory.
         */
        @Override
        public void injectAuthenticator(SolnoNiaAccountAuthenticator authenticator) {
            AccountAuthenticatorInjector.setAccountHelper(authenticator, accountHelperProvider.get());
            AccountAuthenticatorInjector.setAccountManager(authenticator, accountManagerProvider.get());
            AccountAuthenticatorInjector.setSessionClient(authenticator, sessionApiClientProvider.get());
        }
    }

    /**
     * Holds the fragment between the setter and build.
     */
    private final class AuthenticatorComponentBuilder implements AuthenticatorComponent.AuthenticatorComponentBuilder {
        private AuthenticatorFragment fragment;

        @Override
        public AuthenticatorComponent.AuthenticatorComponentBuilder authentication(AuthenticatorFragment fragment) {
            // A null fragment fails here with a NullPointerException rather than at build.
            this.fragment = Preconditions.checkNotNull(fragment);
            return this;
        }

        @Override
        public AuthenticatorComponent build() {
            // build without a fragment throws IllegalStateException naming the fragment class.
            if (fragment == null)
                throw new IllegalStateException(AuthenticatorFragment.class.getCanonicalName() + " must be set");
            // The fragment serves as both the fragment and the login view; the presenter provider
            // is unscoped, and the injector calls it once per target.
            Provider<AuthenticatorFragment> fragmentProvider = () -> fragment;
            Provider<AuthCallbacks.LoginFragmentListener> viewProvider = () -> fragment;
            Provider<AuthCallbacks.CredentialsListener> presenterProvider = AuthenticationPresenterFactory.create(viewProvider, sessionManagerProvider, accountCreatorProvider, schedulerProvider, contextProvider, accountPropertyApiProvider, AuthenticationIntentFactory.create(fragmentProvider), accountHelperProvider);
            // The component injects into its target, a separate argument from the fragment the
            // presenter was built around.
            return target -> {
                AuthenticatorFragmentInjector.injectContext(target, contextProvider.get());
                AuthenticatorFragmentInjector.injectPresenter(target, presenterProvider.get());
                AuthenticatorFragmentInjector.injectServerPrefs(target, appPreferencesProvider.get());
                AuthenticatorFragmentInjector.injectFreeRegistrationClient(target, apiClientProvider.get());
                AuthenticatorFragmentInjector.injectAccountPrefs(target, sharedPreferencesProvider.get());
                AuthenticatorFragmentInjector.injectAppPrefs(target, appPreferencesProvider.get());
                // The event uploader is set as the fragment's user repository.
                AuthenticatorFragmentInjector.injectUserRepository(target, eventUploaderProvider.get());
            };
        }
    }

    /**
     * Same pattern as the authenticator builder, around a splash screen fragment.
     */
    private final class MainActivityInjectorBuilder implements MainActivityInjector.Builder {
        private SplashScreenFragment fragment;

        @Override
        public MainActivityInjector.Builder splashScreenFragment(SplashScreenFragment splashScreenFragment) {
            this.fragment = Preconditions.checkNotNull(splashScreenFragment);
            return this;
        }

        @Override
        public MainActivityInjector build() {
            if (fragment == null)
                throw new IllegalStateException(SplashScreenFragment.class.getCanonicalName() + " must be set");
            Provider<SplashScreenFragment> fragmentProvider = () -> fragment;
            Provider<com.solnonia.hvat.main_activity.SplashContract.MainActivityArgs> viewProvider = () -> fragment;
            // The presenter provider takes twelve arguments and is unscoped, so each injection
            // makes a new presenter around the builder's fragment.
            Provider<com.solnonia.hvat.main_activity.SplashContract.MainActivityPresenter> presenterProvider = MainActivityPresenterFactory.create(viewProvider, MainActivityIntentFactory.create(fragmentProvider), sessionManagerProvider, accountHelperProvider, userPermissionCheckerProvider, syncManagerProvider, accountCreatorProvider, contextProvider, hosAccountPropertiesProvider, userPreferenceProvider, appPreferencesProvider, schedulerProvider);
            return target -> {
                // The target's fields are assigned directly, not through a members injector.
                target.presenter = presenterProvider.get();
                target.notificationManager = notificationManagerProvider.get();
            };
        }
    }

    private final class DvirItemInjectorBuilder implements DvirItemInjector.Builder {
        private DvirHistoryFragment fragment;

        @Override
        public DvirItemInjector.Builder dvirHistoryFragment(DvirHistoryFragment fragment) {
            this.fragment = Preconditions.checkNotNull(fragment);
            return this;
        }

        @Override
        public DvirItemInjector build() {
            if (fragment == null)
                throw new IllegalStateException(DvirHistoryFragment.class.getCanonicalName() + " must be set");
            // Each injection makes a new presenter around the builder's fragment, with a legacy
            // DVIR form service built new on the shared ApiClient and Gson.
            return target -> com.solnonia.drivertraq.dvir.DvirHistoryInjector.setPresenter(target,
                    new com.solnonia.drivertraq.dvir.DvirHistoryPresenterImpl(contextProvider.get(), fragment,
                            NetworkModule.provideDvirFormLegacyService(contextProvider.get(), apiClientProvider.get(), gsonProvider.get()),
                            assetManagerProvider.get(), networkUtilsProvider.get(), schedulerProvider.get(), userPermissionCheckerProvider.get()));
        }
    }

    private final class EquipmentManageInjectorBuilder implements EquipmentManageInjector.Builder {
        private EquipmentManageFragment fragment;

        @Override
        public EquipmentManageInjector.Builder equipmentManageFragment(EquipmentManageFragment fragment) {
            this.fragment = Preconditions.checkNotNull(fragment);
            return this;
        }

        @Override
        public EquipmentManageInjector build() {
            if (fragment == null)
                throw new IllegalStateException(EquipmentManageFragment.class.getCanonicalName() + " must be set");
            // Each injection makes a new EquipmentManagerProviderFactory around the builder's
            // fragment and asks it for the manager; the content resolver is read from the
            // application whenever the factory calls for it.
            return target -> target.equipmentManager = new com.solnonia.vtlib.module.EquipmentManagerProviderFactory(
                    () -> fragment, sessionManagerProvider, application::getContentResolver, assetManagerProvider,
                    schedulerProvider, syncManagerProvider).provideEquipmentManager();
        }
    }

    /**
     * A null application fails at once in application(), and build without one throws
     * IllegalStateException.
     */
    private static final class Builder implements AppComponent.AppComponentBuilder {
        private VtApplication application;

        @Override
        public AppComponent.AppComponentBuilder application(VtApplication application) {
            this.application = Preconditions.checkNotNull(application);
            return this;
        }

        @Override
        public AppComponent build() {
            if (application == null)
                throw new IllegalStateException(VtApplication.class.getCanonicalName() + " must be set");
            // The constructor runs initialize, so the returned component is ready to use.
            return new DaggerAppComponent(this);
        }
    }
}
