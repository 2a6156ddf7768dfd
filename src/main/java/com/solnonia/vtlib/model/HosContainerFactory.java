/*
 * Builds one HOS container per user session from a fixed set of shared services. The constructor
 * stores ten collaborators, and createHosContainer pairs them with the given session. It first
 * wraps the provider-level daily cache in a session-bound daily cache, then hands that wrapper and
 * the other services to a new ViolationHosContainer. The factory keeps no per-session state, so
 * one instance can serve many sessions.
 */
package com.solnonia.vtlib.model;

import android.content.Context;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverCalcCache;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.services.service_violation.ViolationHosContainer;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;

public class HosContainerFactory {

    /**
     * All ten references are final and set once in the constructor, so every container built here
     * shares the same service objects. The one exception is the daily cache wrapper.
     */
    private final Context context;
    private final SyncManager syncHelper;
    private final DeviceUtils appUtils;
    private final AppPreferences vtDevicePrefs;
    private final DailyLogManager driverDailyUtil;
    private final DriverDailyCache driverDailyDbHelper;
    private final DriverHistoryDao driverHistoryDbHelper;
    private final DriverCalcCache driverCalcDbHelper;
    private final DriverStatusPublisher driverStatusSender;
    private final IntegrationPointsPublisher integrationPointsPublisher;

    public HosContainerFactory(
            Context context,
            SyncManager syncHelper,
            DeviceUtils appUtils,
            AppPreferences vtDevicePrefs,
            DailyLogManager driverDailyUtil,
            DriverDailyCache driverDailyDbHelper,
            DriverHistoryDao driverHistoryDbHelper,
            DriverCalcCache driverCalcDbHelper,
            DriverStatusPublisher driverStatusSender,
            IntegrationPointsPublisher integrationPointsPublisher
    ) {
        this.context = context;
        this.syncHelper = syncHelper;
        this.appUtils = appUtils;
        this.vtDevicePrefs = vtDevicePrefs;
        this.driverDailyUtil = driverDailyUtil;
        this.driverDailyDbHelper = driverDailyDbHelper;
        this.driverHistoryDbHelper = driverHistoryDbHelper;
        this.driverCalcDbHelper = driverCalcDbHelper;
        this.driverStatusSender = driverStatusSender;
        this.integrationPointsPublisher = integrationPointsPublisher;
    }

    public IHosContainer createHosContainer(IUserSession session) {
        // This cache class has the same simple name as the imported provider adapter, so it is
        // written fully qualified. A new one is made on every call and bound to this session, and
        // the sync manager reaches the container only through it.
        com.solnonia.vtlib.cache.DriverDailyCache driverDailyRepository = new com.solnonia.vtlib.cache.DriverDailyCache(session, driverDailyUtil, driverDailyDbHelper, syncHelper);

        // The container gets the session-bound cache in place of the raw provider daily cache.
        return new ViolationHosContainer(
                context,
                session,
                integrationPointsPublisher,
                appUtils,
                vtDevicePrefs,
                driverDailyUtil,
                driverDailyRepository,
                driverHistoryDbHelper,
                driverCalcDbHelper,
                driverStatusSender
        );
    }
}
