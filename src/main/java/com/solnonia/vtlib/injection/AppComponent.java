/*
 * Declares the application-wide component: the services it exposes, the objects it injects in
 * place, and the builders for narrower components that draw on it. It is created through
 * AppComponentBuilder from the VtApplication. The dialog components in this package get an
 * AppComponent from their builders and call its getters during inject, wrapping each result in
 * checkNotNull, so a getter that returns null ends that injection with NullPointerException.
 * Several return types recur across many methods, such as SessionManager, AppPreferences and
 * AssetManager.
 */
package com.solnonia.vtlib.injection;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.drivertraq.dialogs.AcceptHistoryDialog;
import com.solnonia.drivertraq.dialogs.DiagnosticReportDialog;
import com.solnonia.drivertraq.ifta.IftaSummaryFragment;
import com.solnonia.drivertraq.ifta.TripInformationFragment;
import com.solnonia.hos_integration.util.IntegrationPointsDvirHelper;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.hvat.commandalkon.CommandMessenger;
import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.broadcast_receiver.AccountRemovedReceiver;
import com.solnonia.vtlib.remote.FmcsaClient;
import com.solnonia.vtlib.form.pdf.ReportUploader;
import com.solnonia.vtlib.gcm.FcmService;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AccountProvider;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.AssetDtcDbAdapter;
import com.solnonia.vtlib.provider.adapters.AssetEventDbAdapter;
import com.solnonia.vtlib.provider.adapters.AssetStatusDbAdapter;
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
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.provider.adapters.UserProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.provider.adapters.ZoneDbAdapter;
import com.solnonia.vtlib.provider.base.DvirMediaRepository;
import com.solnonia.vtlib.provider.base.DvirProvider;
import com.solnonia.vtlib.services.tasks.UserDataCleaner;
import com.solnonia.vtlib.sync.syncadapter.SyncAdapter;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.ConnectionDurationCalculator;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.EmailSender;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.LocationStatusHelper;
import com.solnonia.vtlib.util.LogUploader;
import com.solnonia.vtlib.util.NetworkUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;

public interface AppComponent {

    /**
     * build() takes no arguments, so application(...) is the only way the VtApplication reaches
     * the component.
     */
    interface AppComponentBuilder {

        AppComponentBuilder application(VtApplication application);
        AppComponent build();
    }


    /**
     * Every dialog component here that injects preferences reads them under this name, not under
     * the other AppPreferences methods further down.
     */
    AppPreferences getPreferencesManager();

    ZoneDbAdapter getZoneDbAdapter();

    LocationEventProvider getLocationEventProvider();

    WorkOrderDbAdapter getWorkOrderDao();

    UserPreferenceProvider getUserPreferenceProvider();

    FmcsaClient getFmcsaClient();

    HosAccountProperties getHosAccountProperties();

    RequestDataMetricProvider getRequestDataMetricProvider();

    MileageProvider getMileageProvider();

    AccountProvider getAccountProvider();

    EldMalfunctionDao getEldMalfunctionDao();

    DriverHistoryDao getDriverHistoryDao();

    DriverDailyCache getDriverDailyCache();

    DriverDailyDocumentCache getDriverDailyDocumentCache();

    DriverCalcCache getDriverCalcCache();

    AssetStatusDbAdapter getAssetStatusDbAdapter();

    AssetEventDbAdapter getAssetEventDbAdapter();

    DvirMediaRepository getDvirMediaRepository();

    FactDao getFactDao();

    JobSiteDao getJobSiteDao();

    DvirProvider getDvirProvider();

    AssetDbHelper getAssetDbHelper();

    AssetDtcDbAdapter getAssetDtcDbAdapter();

    UserProvider getUserProvider();

    /**
     * Lower-case accessor for AccountHelper; TransferDataDialogComponentImpl reads the account
     * helper through this one, while getAuthenticationUtil, getAccountGeneral and getAccountHelper
     * share its return type.
     */
    AccountHelper authenticationUtil();

    /**
     * getVbusManager shares this return type; the dialog components call this name.
     */
    DeviceUtils getDeviceUtils();

    AssetStatusSync getAssetStatusSync();

    DvirManager getDvirManager();

    DailyLogManager getDailyLogManager();

    WorkOrderCheckInManager getWorkOrderManager();

    /**
     * Members-injection methods such as this one fill an existing object's injected fields instead
     * of returning a new object.
     */
    void inject(IftaSummaryFragment fragment);

    void inject(TripInformationFragment fragment);

    UserPermissionChecker getUserPermissionChecker();

    void inject(AcceptHistoryDialog dialog);

    void inject(FcmService service);

    void inject(LogUploader uploader);

    LocationStatusHelper getLocationStatusHelper();

    void inject(DiagnosticReportDialog dialog);

    void inject(AccountRemovedReceiver receiver);

    void inject(SyncAdapter syncAdapter);

    LogUploader getLogUploader();

    IntegrationPointsPublisher getIntegrationPublisher();

    Context getContext();

    AccountManager getAccountManager();

    com.solnonia.vtlib.services.ServiceStarter getServiceStarter();

    ContentResolver getContentResolver();

    /**
     * Injected by six component implementations here, all but TransferDataDialogComponentImpl;
     * getSyncHelper shares the return type.
     */
    SyncManager getSyncManager();

    UserDataCleaner getUserDataCleaner();

    NetworkUtils getNetworkUtils();

    /**
     * Also backs the AssetManagerProvider classes that feed equipment presenters, where it is
     * called on each get() rather than cached; getEquipmentUtil, getAssetUtil, getAssetRepository,
     * getAssetProvider and assetManager share the return type.
     */
    AssetManager getAssetManager();

    Gson getGson();

    EmailSender getEmailSender();

    ConnectionDurationCalculator getConnectionDurationCalculator();

    IntegrationPointsDvirHelper getIntegrationDvirHelper();

    void inject(MainActivityDrawer mainActivityDrawer);

    /**
     * The returned builder has only build(), so nothing extra is supplied when a login
     * subcomponent is made; activityComponentBuilder returns the same builder type.
     */
    LoginDialogComponent.LoginDialogComponentBuilder getLoginDialogComponentBuilder();


    /**
     * Builder getters from here down hand out builders for child components; the dialog components
     * in this package are instead made through their own static builder(), with this component
     * passed in.
     */
    VtJobServiceInjector.Builder getJobServiceInjectorBuilder();

    EquipmentManageInjector.Builder getEquipmentManageInjectorBuilder();

    DvirItemInjector.Builder getDvirItemInjectorBuilder();

    VbusServiceInjector.Builder getVbusServiceInjectorBuilder();

    DataLogsServiceInjector.Builder getDataLogsServiceInjectorBuilder();

    /**
     * VtServiceComponentBuilder has only build(), so the child component gets no extra inputs.
     */
    VtServiceComponent.VtServiceComponentBuilder getVtServiceComponentBuilder();

    /**
     * Unlike the login and service builders, this builder needs an AuthenticatorFragment before
     * build(); authenticatorComponentBuilder returns the same builder type.
     */
    AuthenticatorComponent.AuthenticatorComponentBuilder getAuthenticatorComponentBuilder();

    MainActivityInjector.Builder getMainActivityInjectorBuilder();

    /**
     * The same bindings under the names their callers use.
     */
    SessionManager getApplicationState();

    SessionManager getAppState();

    SessionManager getSessionManager();

    SessionManager getSessionStore();

    SessionManager getUserSessionManager();

    /**
     * Same return type as getContext.
     */
    Context getApplicationContext();

    /**
     * AppPreferences is also declared as getPreferencesManager, getDevicePreferences,
     * getDevicePrefs, getServerConfig, getDebugOptions and appPreferences.
     */
    AppPreferences getAppPreferences();

    AppPreferences getDevicePreferences();

    AppPreferences getDevicePrefs();

    AppPreferences getServerConfig();

    AppPreferences getDebugOptions();

    AccountHelper getAuthenticationUtil();

    AccountHelper getAccountGeneral();

    /**
     * HosAccountProperties is returned by getHosAccountProperties, by this method and by the next
     * three.
     */
    HosAccountProperties getAccountPropertyUtil();

    HosAccountProperties getAccountProperties();

    HosAccountProperties getAcctPropUtils();

    HosAccountProperties getAccountUtil();

    AssetManager getEquipmentUtil();

    AssetManager getAssetUtil();

    AssetManager getAssetRepository();

    AssetManager getAssetProvider();

    AssetDbHelper getAssetDao();

    AssetDbHelper getEquipmentDao();

    AssetStatusDbAdapter getAssetStatusDbHelper();

    AssetDtcDbAdapter getDtcHelper();

    DvirManager getDvirUtil();

    EldMalfunctionDao getEldMalfunctionDbHelper();

    /**
     * DriverHistoryDao is also returned by getDriverHistoryDao, which
     * TransferDataDialogComponentImpl uses, and by driverHistoryDao.
     */
    DriverHistoryDao getDriverHistoryDbHelper();

    DailyLogManager getDriverDailyUtil();

    SyncManager getSyncHelper();

    /**
     * UserPermissionChecker is declared here, as getUserUtil and userPermissionChecker, and as
     * getUserPermissionChecker, which the dialog components call.
     */
    UserPermissionChecker getAccountPermissions();

    UserPermissionChecker getUserUtil();

    UserPermissionChecker userPermissionChecker();

    AppPreferences appPreferences();

    DriverHistoryDao driverHistoryDao();

    AssetManager assetManager();

    AccountHelper getAccountHelper();

    ReportUploader getReportUploader();

    /**
     * FactDao is also returned by getFactDao and getFactRepository.
     */
    FactDao getFactManager();

    FactDao getFactRepository();

    JobSiteDao getJobSiteDbAdapter();

    WorkOrderCheckInManager getWorkOrderCheckInManager();

    CommandMessenger getCommandMessenger();

    com.solnonia.vtlib.dialogs.vehicle.VbusConnector getDeviceConnector();

    WorkOrderDbAdapter getWorkOrderDbAdapter();

    ZoneDbAdapter getZoneDao();

    IntegrationPointsPublisher getIntegrationPointsPublisher();

    LocationStatusHelper getLocationHelper();

    /**
     * Same return type as getDeviceUtils.
     */
    DeviceUtils getVbusManager();

    DvirProvider getDvirDbHelper();

    /**
     * EquipmentComponentImpl reads the API client through this getter and null-checks it before
     * setting it on the new-equipment dialog.
     */
    ApiClient getApiClient();

    LoginDialogComponent.LoginDialogComponentBuilder activityComponentBuilder();

    AuthenticatorComponent.AuthenticatorComponentBuilder authenticatorComponentBuilder();

    /**
     * Same builder type as getMainActivityInjectorBuilder.
     */
    MainActivityInjector.Builder splashScreenComponentBuilder();

    /**
     * Pairs with getVbusServiceInjectorBuilder; both return VbusServiceInjector.Builder.
     */
    VbusServiceInjector.Builder getVbusServiceComponentBuilder();

    /**
     * Same return type as getDataLogsServiceInjectorBuilder.
     */
    DataLogsServiceInjector.Builder getDataLogsServiceComponentBuilder();

    /**
     * Same builder type as getDvirItemInjectorBuilder.
     */
    DvirItemInjector.Builder getDvirActivityScopeSubcomponentBuilder();
}
