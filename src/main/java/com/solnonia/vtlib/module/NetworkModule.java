/*
 * Builds the networking objects as static provider methods, each making a new object per call.
 * Interceptors for request metrics, account tokens and logging are gathered by the caller into a
 * Set that configures the OkHttpClient. ApiClient wraps that client with the base URL from
 * AppPreferences. Gson gets type adapters, many bound to local database helpers and media caches.
 * Each endpoint class then takes an endpoint string resource plus the ApiClient and Gson, so the
 * client and Gson must be built before any endpoint class.
 */
package com.solnonia.vtlib.module;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.locationtech.jts.geom.Geometry;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.model.IDriverCalc;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.json.adapters.DateTimeAdapter;
import com.solnonia.vtlib.json.adapters.DateTimeZoneAdapter;
import com.solnonia.vtlib.json.adapters.DriverCalcAdapter;
import com.solnonia.vtlib.json.adapters.DurationAdapter;
import com.solnonia.vtlib.json.adapters.LocalDateAdapter;
import com.solnonia.vtlib.json.adapters.LocalTimeAdapter;
import com.solnonia.vtlib.json.adapters.ParsedObjectAdapter;
import com.solnonia.vtlib.json.adapters.UserPermissionAdapter;
import com.solnonia.vtlib.link.AccountTokenInterceptor;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.link.RequestMetricsInterceptor;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.provider.adapters.WorkOrderItemDbAdapter;
import com.solnonia.vtlib.provider.base.DatabaseHelper;
import com.solnonia.vtlib.provider.base.DocumentMediaCache;
import com.solnonia.vtlib.provider.base.DvirAreaProvider;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.provider.base.DvirMediaRepository;
import com.solnonia.vtlib.provider.base.InspectionMediaRepository;
import com.solnonia.vtlib.remote.AccountDetailsRequest;
import com.solnonia.vtlib.remote.AccountPropertyApi;
import com.solnonia.vtlib.remote.AssetApi;
import com.solnonia.vtlib.remote.AssetStatusApi;
import com.solnonia.vtlib.remote.DataCollectionLogClient;
import com.solnonia.vtlib.remote.DiagnosticReportSender;
import com.solnonia.vtlib.remote.DriverCalcApi;
import com.solnonia.vtlib.remote.DriverDailyApi;
import com.solnonia.vtlib.remote.DriverDailyDocumentApi;
import com.solnonia.vtlib.remote.DriverHistoryApi;
import com.solnonia.vtlib.remote.DriverStatusApi;
import com.solnonia.vtlib.remote.DriverTripClient;
import com.solnonia.vtlib.remote.DvirFormHistoryClient;
import com.solnonia.vtlib.remote.DvirFormUploader;
import com.solnonia.vtlib.remote.DvirUploader;
import com.solnonia.vtlib.remote.EldMalfunctionClient;
import com.solnonia.vtlib.remote.EventUploader;
import com.solnonia.vtlib.remote.FmcsaClient;
import com.solnonia.vtlib.remote.JobSiteClient;
import com.solnonia.vtlib.remote.JsonRequestClient;
import com.solnonia.vtlib.remote.LogDownloader;
import com.solnonia.vtlib.remote.MessagingTokenClient;
import com.solnonia.vtlib.remote.ReassignPushSender;
import com.solnonia.vtlib.remote.TripInformationFetcher;
import com.solnonia.vtlib.remote.TripInformationUploader;
import com.solnonia.vtlib.remote.UserPermissionsRequest;
import com.solnonia.vtlib.remote.UserPreferenceRequest;
import com.solnonia.vtlib.remote.UserRequest;
import com.solnonia.vtlib.remote.VbusDataRequest;
import com.solnonia.vtlib.remote.WorkOrderRequest;
import com.solnonia.vtlib.json.adapter.AssetAdapter;
import com.solnonia.vtlib.json.adapter.AssetStatusAdapter;
import com.solnonia.vtlib.json.adapter.DriverDailyAdapter;
import com.solnonia.vtlib.json.adapter.DriverDailyDocumentAdapter;
import com.solnonia.vtlib.json.adapter.DriverHistoryAdapter;
import com.solnonia.vtlib.json.adapter.DvirAdapter;
import com.solnonia.vtlib.json.adapter.DvirAreaAdapter;
import com.solnonia.vtlib.json.adapter.DvirFormAdapter;
import com.solnonia.vtlib.json.adapter.DvirPointAdapter;
import com.solnonia.vtlib.json.adapter.EldMalfunctionAdapter;
import com.solnonia.vtlib.json.adapter.JobSiteAdapter;
import com.solnonia.vtlib.json.adapter.MediaFileHelper;
import com.solnonia.vtlib.json.adapter.SessionSettings;
import com.solnonia.vtlib.json.adapter.UserAdapter;
import com.solnonia.vtlib.json.adapter.UserPreferenceAdapter;
import com.solnonia.vtlib.json.adapter.VbusDataAdapter;
import com.solnonia.vtlib.remote.adapter.WorkOrderAdapter;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.sync.DriverHistorySync;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;
import com.solnonia.vtlib.sync.JobSiteSync;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.logging.HttpLogSink;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ConnectionSpec;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Networking-related dependencies; api clients, interceptors, etc
 */
public abstract class NetworkModule {
    
    /**
     * Returns a fresh SessionSettings per call. The auth interceptor and ApiClient both take one,
     * and they see the same settings only if they are given the same instance.
     */
    public static SessionSettings provideSessionSettings() {
        return new SessionSettings();
    }

    /**
     * Hands the metric store and preferences to RequestMetricsInterceptor. This becomes one
     * element of the interceptor Set read by provideHttpClient.
     */
    public static Interceptor provideRequestMetricsInterceptor(RequestDataMetricProvider requestDataMetricProvider, 
                                     AppPreferences appPreferences) {
        return new RequestMetricsInterceptor(requestDataMetricProvider, appPreferences);
    }

    /**
     * The account type comes from the R.string.account_type resource at the time this runs. It is
     * passed together with AccountHelper and the session settings to the token interceptor.
     */
    public static Interceptor provideAuthInterceptor(Context context, AccountHelper accountHelper, 
                                    SessionSettings sessionSettings) {
        return new AccountTokenInterceptor(context.getString(R.string.account_type), 
                accountHelper, sessionSettings);
    }

    /**
     * Level.BODY logs request and response lines, headers and bodies, and it buffers the bodies to
     * do so. Level.BODY is used only in debuggable builds; other builds use Level.NONE.
     */
    public static Interceptor provideLoggingInterceptor(Context context) {
        // ANDing the flags with FLAG_DEBUGGABLE leaves a non-zero value only when the app is
        // marked debuggable. For example, if that bit is set, the result is non-zero and BODY is
        // chosen; if it is clear, the result is zero and NONE is chosen.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // HttpLogSink receives every line the interceptor emits. At NONE it receives none.
        return new HttpLoggingInterceptor(new HttpLogSink())
                .setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY
                        : HttpLoggingInterceptor.Level.NONE);
    }

    /**
     * Every interceptor in the Set is added as an application interceptor. With OkHttp these run
     * in the order added, which here is the Set's iteration order. An empty Set yields a client
     * with no interceptors.
     */
    public static OkHttpClient provideHttpClient(Set<Interceptor> interceptors) {
        
        // MODERN_TLS serves https URLs. CLEARTEXT lets OkHttp make plain http requests, which it
        // refuses when CLEARTEXT is left out of this list.
        List<ConnectionSpec> availableConnectionSpecs = Arrays.asList(ConnectionSpec.CLEARTEXT, ConnectionSpec.MODERN_TLS);
        
        // Connect may take up to 30 seconds. The read and write limits of 40 seconds apply to each
        // socket read or write, not to the whole request.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(40L, TimeUnit.SECONDS)
                .writeTimeout(40L, TimeUnit.SECONDS)
                .connectionSpecs(availableConnectionSpecs);
        
        for (Interceptor interceptor : interceptors)
            builder.addInterceptor(interceptor);
        
        // The built client is immutable. Changing timeouts or interceptors later needs
        // newBuilder() or a new client.
        return builder.build();
    }

    /**
     * Takes the base URL from AppPreferences.getApiBaseUrl() and the query string from
     * R.string.api_query when this runs. It passes them with the shared OkHttpClient, preferences,
     * AccountManager and session settings.
     */
    public static ApiClient provideApiClient(Context context, OkHttpClient httpClient, 
                                      AppPreferenceHelper appPreferenceHelper, 
                                      AppPreferences appPreferences, AccountManager accountManager,
                                      SessionSettings sessionSettings) {
        return new ApiClient(appPreferences.getApiBaseUrl(), context.getString(R.string.api_query), 
                httpClient, appPreferences, accountManager, sessionSettings);
    }

    /**
     * One Gson instance carries every custom adapter. Several adapters hold database helpers or
     * media caches, so parsing can involve local storage. When two registrations match the same
     * type, Gson uses the one registered later.
     */
    public static Gson provideGson(final Context context, final AssetDbHelper assetDbHelper,
                            DriverDailyCache driverDailyCache,
                            DocumentMediaCache documentMediaCache,
                            DriverHistoryDao driverHistoryDao,
                            DvirAreaProvider dvirAreaProvider,
                            DvirFormProvider dvirFormProvider, 
                            DatabaseHelper databaseHelper, 
                            DvirMediaRepository dvirMediaRepository, 
                            InspectionMediaRepository inspectionMediaRepository, 
                            DvirManager dvirManager, 
                            JobSiteDao jobSiteDao, 
                            WorkOrderDbAdapter workOrderDbAdapter, 
                            WorkOrderItemDbAdapter workOrderItemDbAdapter, 
                            MediaFileHelper mediaFileHelper) {

        return new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new DateTimeAdapter())
                .registerTypeAdapter(DateTimeZone.class, new DateTimeZoneAdapter())
                .registerTypeAdapter(Duration.class, new DurationAdapter())
                .registerTypeAdapter(LocalDate.class, new LocalDateAdapter())
                .registerTypeAdapter(LocalTime.class, new LocalTimeAdapter())
                .registerTypeAdapter(Geometry.class, new ParsedObjectAdapter())
                .registerTypeAdapter(IDriverCalc.class, new DriverCalcAdapter(driverHistoryDao))
                .registerTypeAdapter(UserPermission.class, new UserPermissionAdapter())
                .registerTypeAdapterFactory(new AssetAdapter(dvirFormProvider))
                .registerTypeAdapterFactory(new AssetStatusAdapter(assetDbHelper))
                .registerTypeAdapterFactory(new DriverDailyAdapter())
                .registerTypeAdapterFactory(new DriverDailyDocumentAdapter(driverDailyCache, 
                        documentMediaCache, assetDbHelper, mediaFileHelper))
                .registerTypeAdapterFactory(new DriverHistoryAdapter(assetDbHelper))
                .registerTypeAdapterFactory(new EldMalfunctionAdapter(assetDbHelper))
                .registerTypeAdapterFactory(new DvirAdapter(dvirManager, dvirFormProvider, 
                        inspectionMediaRepository, mediaFileHelper))
                .registerTypeAdapterFactory(new DvirFormAdapter(assetDbHelper, databaseHelper, 
                        mediaFileHelper))
                .registerTypeAdapterFactory(new DvirAreaAdapter(dvirFormProvider))
                .registerTypeAdapterFactory(new DvirPointAdapter(dvirAreaProvider, 
                        dvirMediaRepository, mediaFileHelper))
                .registerTypeAdapterFactory(new JobSiteAdapter())
                .registerTypeAdapterFactory(new UserAdapter())
                .registerTypeAdapterFactory(new UserPreferenceAdapter(context, assetDbHelper))
                .registerTypeAdapterFactory(new VbusDataAdapter(assetDbHelper, driverHistoryDao))
                .registerTypeAdapterFactory(new WorkOrderAdapter(jobSiteDao, workOrderDbAdapter, 
                        workOrderItemDbAdapter, mediaFileHelper))
                .addSerializationExclusionStrategy(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes ex) {
                        // Example: a field with @Expose(serialize = false, deserialize = true) is
                        // skipped here but still read by the deserialization strategy below.
                        final Expose expose = ex.getAnnotation(Expose.class);
                        return expose != null && !expose.serialize();
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        // No whole class is excluded from serialization. Only the per-field
                        // @Expose rule applies.
                        return false;
                    }
                })
                .addDeserializationExclusionStrategy(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes ex) {
                        final Expose expose = ex.getAnnotation(Expose.class);
                        return expose != null && !expose.deserialize();
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        // Returning false means no class is skipped while reading JSON.
                        return false;
                    }
                })
                .create();
    }

    /**
     * Like most endpoint classes below, this one is built from a path in string resources plus the
     * ApiClient and Gson.
     */
    public static AccountDetailsRequest provideAccountDetailsService(Context context, 
                                                              ApiClient apiClient, Gson gson) {
        return new AccountDetailsRequest(context.getString(R.string.api_account_details), 
                apiClient, gson);
    }

    public static AccountPropertyApi provideAccountPropertiesService(Context context, 
                                                              ApiClient apiClient, Gson gson) {
        return new AccountPropertyApi(context.getString(R.string.api_account_properties), 
                apiClient, gson);
    }

    /**
     * Besides the ApiClient and Gson, AssetApi gets the DVIR form store and the form template
     * sync.
     */
    public static AssetApi provideAssetsService(Context context, ApiClient apiClient, Gson gson,
                                         DvirFormProvider dvirFormProvider, 
                                         DvirFormTemplateSync dvirFormTemplateSync) {
        return new AssetApi(context.getString(R.string.api_assets), apiClient, gson, 
                dvirFormProvider, dvirFormTemplateSync);
    }

    public static AssetStatusApi provideAssetStatusService(Context context, ApiClient apiClient, 
                                                    Gson gson) {
        return new AssetStatusApi(context.getString(R.string.api_asset_status), apiClient,
                gson);
    }

    /**
     * DriverCalcApi also gets the session manager, the driver history DAO and the history sync
     * alongside the client and Gson.
     */
    public static DriverCalcApi provideDriverCalcService(Context context, ApiClient apiClient, Gson gson, 
                                                  SessionManager sessionManager, 
                                                  DriverHistoryDao driverHistoryDao, 
                                                  DriverHistorySync driverHistorySync) {
        return new DriverCalcApi(context.getString(R.string.api_driver_calc), apiClient, 
                gson, sessionManager, driverHistoryDao, driverHistorySync);
    }

    public static DriverDailyApi provideDriverDailyService(Context context, ApiClient apiClient, Gson gson) {
        // Unlike most endpoint classes, DriverDailyApi receives the Context itself as its first
        // argument, ahead of the path.
        return new DriverDailyApi(context, context.getString(R.string.api_driver_daily),
                apiClient, gson);
    }

    public static DriverDailyDocumentApi provideDriverDailyDocumentsService(Context context, 
                                                                     ApiClient apiClient, 
                                                                     Gson gson,
                                            DocumentMediaCache documentMediaCache, 
                                            MediaFileHelper mediaFileHelper) {
        return new DriverDailyDocumentApi(
                context.getString(R.string.api_driver_daily_documents), apiClient, gson, 
                documentMediaCache, mediaFileHelper);
    }

    public static DriverHistoryApi provideDriverHistoryService(Context context, ApiClient apiClient, 
                                                        Gson gson) {
        return new DriverHistoryApi(context.getString(R.string.api_driver_history),
                apiClient, gson);
    }

    public static DriverStatusApi provideDriverStatusService(Context context, ApiClient apiClient,
                                                      Gson gson) {
        return new DriverStatusApi(context.getString(R.string.api_driver_status), apiClient,
                gson);
    }

    /**
     * DvirUploader takes the Context, the api_dvir path, the inspection media repository and the
     * media file helper.
     */
    public static DvirUploader provideDvirService(Context context, ApiClient apiClient, Gson gson,
                                           InspectionMediaRepository inspectionMediaRepository,
                                           MediaFileHelper mediaFileHelper) {
        return new DvirUploader(context, context.getString(R.string.api_dvir), apiClient, 
                gson, inspectionMediaRepository, mediaFileHelper);
    }

    public static DvirFormUploader provideDvirFormService(Context context, ApiClient apiClient, Gson gson, 
                                                   DvirFormProvider dvirFormProvider, 
                                                   DvirMediaRepository dvirMediaRepository, 
                                                   MediaFileHelper mediaFileHelper) {
        return new DvirFormUploader(context.getString(R.string.api_dvir_form), apiClient, 
                gson, dvirFormProvider, dvirMediaRepository, mediaFileHelper);
    }

    /**
     * Uses the same R.string.api_dvir_form resource as provideDvirFormService, so both classes are
     * given the same endpoint string.
     */
    public static DvirFormHistoryClient provideDvirFormLegacyService(Context context, ApiClient apiClient, 
                                                              Gson gson) {
        return new DvirFormHistoryClient(context.getString(R.string.api_dvir_form), 
                apiClient, gson);
    }

    /**
     * EldMalfunctionClient is built with the asset database helper and AssetSync in addition to
     * the path, client and Gson.
     */
    public static EldMalfunctionClient provideEldMalfunctionService(Context context, ApiClient apiClient,
                                                             Gson gson, AssetDbHelper assetDbHelper, 
                                                             AssetSync assetSync) {
        return new EldMalfunctionClient(context.getString(R.string.api_eld_malfunction), 
                apiClient, gson, assetDbHelper, assetSync);
    }

    public static UserPermissionsRequest provideUsersService(Context context, AccountHelper accountHelper, 
                                                      ApiClient apiClient, Gson gson) {
        // Two resources are passed, for the users path and the permissions path. Their order in
        // this call must match the constructor's parameter order.
        return new UserPermissionsRequest(context.getString(R.string.api_users),
                context.getString(R.string.api_users_permissions),
                accountHelper, apiClient, gson);
    }

    public static UserPreferenceRequest provideUserPreferenceService(Context context, ApiClient apiClient,
                                                              Gson gson, 
                                                              AssetDbHelper assetDbHelper, 
                                                              AssetSync assetSync) {
        // UserPreferenceRequest takes the Context first, then the path, client, Gson, asset helper
        // and AssetSync.
        return new UserPreferenceRequest(context, 
                context.getString(R.string.api_user_preference),
                apiClient, gson, assetDbHelper, assetSync);
    }

    public static VbusDataRequest provideVbusService(Context context, ApiClient apiClient, Gson gson) {
        return new VbusDataRequest(context.getString(R.string.api_vbus), apiClient, gson);
    }

    public static WorkOrderRequest provideWorkordersService(Context context, ApiClient apiClient,
                                                     Gson gson, JobSiteSync jobSiteSync,
                                                     JobSiteDao jobSiteDao,
                                                     WorkOrderItemDbAdapter workOrderItemDbAdapter,
                                                     MediaFileHelper mediaFileHelper) {
        // The argument order here is jobSiteDao before jobSiteSync, which differs from this
        // method's own parameter order.
        return new WorkOrderRequest(context.getString(R.string.api_workorders), apiClient,
                gson, jobSiteDao, jobSiteSync, workOrderItemDbAdapter, mediaFileHelper);
    }

    public static DriverStatusPublisher provideDriverStatusPublisher(Context context, 
                                                       DriverStatusApi driverStatusApi, 
                                                       AppPreferences appPreferences, 
                                                       AssetDbHelper assetDbHelper,
                                                       IntegrationPointsPublisher hosIntegrationProxy) {
        // Takes the DriverStatusApi built by provideDriverStatusService, so that endpoint class
        // must be provided first.
        return new DriverStatusPublisher(context, driverStatusApi, appPreferences, assetDbHelper, 
                hosIntegrationProxy);
    }

    public static TripInformationFetcher provideTripInformationFetcher(Context context, ApiClient apiClient, 
                                                       Gson gson) {
        // This group of clients takes (context, gson, apiClient) with no path resource. Gson comes
        // before ApiClient, the reverse of the endpoint classes above.
        return new TripInformationFetcher(context, gson, apiClient);
    }

    public static LogDownloader provideLogDownloader(Context context, ApiClient apiClient, Gson gson) {
        return new LogDownloader(context, gson, apiClient);
    }

    public static JsonRequestClient provideJsonRequestClient(Context context, ApiClient apiClient, Gson gson) {
        return new JsonRequestClient(context, gson, apiClient);
    }

    public static DiagnosticReportSender provideDiagnosticReportSender(Context context, ApiClient apiClient) {
        return new DiagnosticReportSender(context, apiClient);
    }

    public static ReassignPushSender provideReassignPushSender(Context context, ApiClient apiClient,
                                                   UserPermissionChecker userPermissionChecker) {
        return new ReassignPushSender(context, apiClient, userPermissionChecker);
    }

    public static FmcsaClient provideFmcsaClient(Context context, ApiClient apiClient, Gson gson) {
        return new FmcsaClient(context, gson, apiClient);
    }

    public static DataCollectionLogClient provideDataCollectionLogClient(Context context, ApiClient apiClient, 
                                                     Gson gson) {
        return new DataCollectionLogClient(context, gson, apiClient);
    }

    public static DriverTripClient provideDriverTripClient(Context context, ApiClient apiClient,
                                                 Gson gson) {
        return new DriverTripClient(context, gson, apiClient);
    }

    public static TripInformationUploader provideTripInformationUploader(Context context, ApiClient apiClient, 
                                                        Gson gson) {
        return new TripInformationUploader(context, gson, apiClient);
    }

    public static EventUploader provideEventUploader(Context context, ApiClient apiClient, Gson gson) {
        // EventUploader is given only the Context and the ApiClient.
        return new EventUploader(context, apiClient);
    }

    public static JobSiteClient provideJobsiteService(Context context, ApiClient apiClient, Gson gson) {
        // Built with the jobsites path from R.string.api_jobsites, the ApiClient and Gson.
        return new JobSiteClient(context.getString(R.string.api_jobsites), apiClient, gson);
    }

    public static MessagingTokenClient provideGoogleCloudMessagingService(Context context, 
                                                                   ApiClient apiClient, Gson gson) {
        // The registration path comes from R.string.api_google_cloud_messaging_registration and is
        // passed with the ApiClient and Gson.
        return new MessagingTokenClient(
                context.getString(R.string.api_google_cloud_messaging_registration),
                apiClient, gson);
    }

    public static UserRequest provideMyUserService(Context context, ApiClient apiClient, Gson gson) {
        // Built with the R.string.api_my_user path, the ApiClient and Gson.
        return new UserRequest(context.getString(R.string.api_my_user), apiClient, gson);
    }
}
