/*
 * Keeps the logged-in sessions in a map keyed by account name, rebuilt from the account provider
 * when constructed, plus three role pointers: foreground, background and the unidentified-driver
 * session. addSession gives the first login both the foreground and the background role, and
 * removeSession and logoutAccounts pass those roles on to the earliest remaining login. Logout is
 * started through activities: syncBeforeLogout only shows a sync dialog, launchSplashForLogout
 * hands the accounts to the splash screen, and logoutAccounts logs the events and removes the
 * sessions. Besides sessions, the class stores the latest GPS, vehicle-bus, odometer, power and
 * status values that services set and screens read, as plain fields.
 */
package com.solnonia.vtlib.app;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.driverevents.LogoutEvent;
import com.solnonia.vtlib.driverevents.OffDutyEvent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.IVtAccount;
import com.solnonia.vtlib.model.UserSessionFactory;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.model.impl.VbusBearingModel;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.model.impl.VbusGpsInfo;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AccountProvider;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.remote.UserPermissionsRequest;
import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;
import com.solnonia.vtlib.services.service_logs.model.LogStatus;
import com.solnonia.vtlib.sync.SyncProgressDialog;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.BoundedQueue;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the logged-in driver sessions of the app (one per Android account, kept in the
 * logged-in-user table so they come back after a restart) and the live vehicle state shared by
 * the screens and services: GPS, vehicle-bus data, odometer and power.
 * <p>The foreground session is the one the screens show; the background session is the driver
 * the services record for; the account session belongs to the unidentified-driver account.</p>
 */
public class SessionManager {
    /**
     * Collaborators, each assigned once by the constructor; several of them are read straight away
     * by restoreSessions.
     */
    private final Context context;
    private final AccountHelper accountHelper;
    private final DeviceUtils deviceUtils;
    private final AssetStatusSync assetStatusSync;
    private final DailyLogManager dailyLogManager;
    private final DriverHistoryDao driverHistoryDao;
    private final AssetManager assetManager;
    private final IntegrationPointsPublisher integrationPublisher;
    private final AccountProvider accountProvider;
    private final SharedPreferences sharedPreferences;
    private final SyncManager syncManager;
    private final UserPermissionsRequest userPermissionsRequest;
    private final UserSessionFactory userSessionFactory;
    private final UserPermissionChecker userPermissionChecker;
    private final AppPreferences appPreferences;

    // Taken before a session daily cache's own lock (see cache.DriverDailyCache).
    public static final Object LOCK = new Object();

    // Logged-in sessions by account name, in login order
    private final Map<String, IUserSession> sessions = new LinkedHashMap<>();
    /**
     * Role pointers, changed through setForegroundSession and setBackgroundSession, which also
     * update the stored account rows; accountSession is built separately and never put in the
     * sessions map.
     */
    private IUserSession foregroundSession;
    private IUserSession backgroundSession;
    private IUserSession accountSession;

    // Live vehicle and location state
    private final BoundedQueue<VbusBearingModel> bearingModels = new BoundedQueue<>(10);
    /**
     * Returned as is by getVbusDataList, so callers change this list directly.
     */
    private final List<VbusData> vbusDataList = new ArrayList<>();
    /**
     * Statuses set locally by vehicle asset id; getAssetStatus falls back to assetStatusSync for
     * an id missing here.
     */
    private final Map<Long, AssetStatus> assetStatuses = new HashMap<>();
    private boolean vbusDataEnabled;
    private VbusGpsInfo vbusGpsInfo;
    // Until the first phone fix: the out-of-range position EldPositionService also reports, which reads as no location
    private GpsLocationInfo mobileDeviceGps = new GpsLocationInfo(new com.solnonia.vtlib.services.gps.GpsFix(1000.0, 1000.0,
            com.solnonia.model.impl.GpsSource.MOBILE_DEVICE, DateTime.now()), 0.0, false);
    /**
     * Vehicle-side location; getEitherDeviceGps prefers it while vbusConnected is true and it is
     * not null.
     */
    private GpsLocation gpsLocation;
    private VbusData latestVbusData;
    /**
     * Set to now by setLatestVbusData, but left unchanged by setVbusData.
     */
    private DateTime lastVbusDataTime;
    /**
     * The odometer value and its source are kept apart; setOdometer leaves the source as it was.
     */
    private double odometer;
    private String odometerSource;
    private boolean powerOn;
    private boolean driving;
    private boolean moving;
    private boolean engineRunning;
    private double vehicleSpeed;
    private boolean vbusConnected;
    private boolean lockScreenActive;
    private LogStatus connectionState;
    /**
     * Starts at the epoch instead of null until setTimestamp is called.
     */
    private DateTime timestamp = new DateTime(0);
    private boolean logoutPending;
    private boolean needsRefresh;
    private boolean refreshRequired;
    private boolean unidentifiedDrivingFound;

    public SessionManager(Context context,
                          AccountHelper accountHelper,
                          DeviceUtils deviceUtils,
                          AssetStatusSync assetStatusSync,
                          DailyLogManager dailyLogManager,
                          DriverHistoryDao driverHistoryDao,
                          AssetManager assetManager,
                          IntegrationPointsPublisher integrationPublisher,
                          AccountProvider accountProvider,
                          SharedPreferences sharedPreferences,
                          SyncManager syncManager,
                          UserPermissionsRequest userPermissionsRequest,
                          UserSessionFactory userSessionFactory,
                          UserPermissionChecker userPermissionChecker,
                          AppPreferences appPreferences) {
        this.context = context;
        this.accountHelper = accountHelper;
        this.deviceUtils = deviceUtils;
        this.assetStatusSync = assetStatusSync;
        this.dailyLogManager = dailyLogManager;
        this.driverHistoryDao = driverHistoryDao;
        this.assetManager = assetManager;
        this.integrationPublisher = integrationPublisher;
        this.accountProvider = accountProvider;
        this.sharedPreferences = sharedPreferences;
        this.syncManager = syncManager;
        this.userPermissionsRequest = userPermissionsRequest;
        this.userSessionFactory = userSessionFactory;
        this.userPermissionChecker = userPermissionChecker;
        this.appPreferences = appPreferences;

        // Runs last because it reads accountProvider, accountHelper and userSessionFactory, all
        // assigned above.
        restoreSessions();
    }

    /**
     * Rebuilds the sessions stored in the logged-in-user table whose Android account still
     * exists. The primary row becomes the foreground session, the background-service row the
     * background session.
     */
    private void restoreSessions() {
        // findAll yields plain objects and each is cast to IVtAccount, so a row of any other type
        // would throw ClassCastException here.
        for (Object model : accountProvider.findAll()) {
            IVtAccount vtAccount = (IVtAccount) model;
            // Rows whose Android account no longer exists on the device are skipped, though this
            // loop leaves them in the table.
            if (accountHelper.getAccountByName(vtAccount.getAccountName()) == null)
                continue;
            IUserSession session = userSessionFactory.createUserSession(vtAccount);
            // The map keeps the order rows are read in, which decides the fallback session below.
            sessions.put(vtAccount.getAccountName(), session);
            if (vtAccount.isPrimary())
                foregroundSession = session;
            // If several rows carry the same flag, the last one read takes that role.
            if (vtAccount.isBackgroundAccount())
                backgroundSession = session;
        }
        if (!sessions.isEmpty()) {
            // Fallbacks: with no primary row the first restored session is foreground, and with no
            // background row the foreground one is also background. Example: rows A (no flags)
            // then B (primary) give foreground B and background B.
            IUserSession first = sessions.values().iterator().next();
            if (foregroundSession == null)
                foregroundSession = first;
            if (backgroundSession == null)
                backgroundSession = foregroundSession;
        }
        // Rebuilt even when no driver sessions were restored.
        refreshAccountSession();
    }

    // ----- sessions -----

    /**
     * Logs in the named account. The first session becomes foreground, primary and background;
     * a later one joins as co-driver.
     */
    public IUserSession addSession(String accountName) {
        // An account already logged in reuses its session, so a second call keeps its original
        // start time and active flag.
        IUserSession session = findSessionByUser(accountName);
        if (session == null) {
            Account account = accountHelper.getAccountByName(accountName);
            session = userSessionFactory.createUserSession(account);
            session.setActive(true);
            session.setStartTime(DateTime.now());
            sessions.put(accountName, session);
        }
        // First login only: the session takes both roles, and the role setters record it in the
        // account provider as primary and background account.
        if (foregroundSession == null) {
            setForegroundSession(session);
            setBackgroundSession(session);
        } else if (!accountProvider.hasAccount(accountName)) {
            accountProvider.insert2(session.getVtAccount());
        }
        return session;
    }

    /**
     * Null-safe lookup in the map; getSession and findSession below only call it.
     */
    public IUserSession findSessionByUser(String accountName) {
        return accountName == null ? null : sessions.get(accountName);
    }

    public IUserSession getSession(String accountName) {
        return findSessionByUser(accountName);
    }

    public IUserSession findSession(String accountName) {
        return findSessionByUser(accountName);
    }

    /**
     * Makes the session the one the screens show; it is stored as the primary account, and its
     * account is marked primary, which is what the session reports as online.
     */
    public void setForegroundSession(IUserSession session) {
        // Only the outgoing session's recording flag is cleared; passing null clears the
        // foreground without choosing a new primary row.
        if (foregroundSession != null)
            foregroundSession.setRecording(false);
        foregroundSession = session;
        if (session != null) {
            session.setRecording(true);
            accountProvider.setPrimaryAccount(session.getVtAccount());
        }
    }

    /**
     * Makes the session the driver the services record for.
     */
    public void setBackgroundSession(IUserSession session) {
        // The outgoing session's tracking is turned off; the new session is marked only through
        // its account row, as background-service account with its background flag set.
        if (backgroundSession != null)
            backgroundSession.setTracking(false);
        backgroundSession = session;
        if (session != null)
            accountProvider.setBackgroundServiceAccount(session.getVtAccount()).setBackgroundAccount(true);
    }

    public IUserSession getForegroundSession() {
        return foregroundSession;
    }

    /**
     * This and the getters down to getPrimarySession all return the same foreground session field.
     */
    public IUserSession getCurrentForegroundSession() {
        return foregroundSession;
    }

    public IUserSession getCurrentSession() {
        return foregroundSession;
    }

    public IUserSession getUserSession() {
        return foregroundSession;
    }

    public IUserSession getActiveSession() {
        return foregroundSession;
    }

    public IUserSession getActiveUserSession() {
        return foregroundSession;
    }

    public IUserSession getDefaultSession() {
        return foregroundSession;
    }

    public IUserSession getSession() {
        return foregroundSession;
    }

    public IUserSession getPrimarySession() {
        return foregroundSession;
    }

    public IUserSession getBackgroundSession() {
        return backgroundSession;
    }

    /**
     * Falls back to the foreground session when no background session is set, so it is null only
     * when both are.
     */
    public IUserSession getDriverSession() {
        return backgroundSession != null ? backgroundSession : foregroundSession;
    }

    /**
     * The session of the unidentified-driver account, or null when that account does not exist.
     */
    public IUserSession getAccountSession() {
        return accountSession;
    }

    public IUserSession getUnidentifiedDriverSession() {
        return accountSession;
    }

    /**
     * Rebuilds the unidentified-driver session from its Android account.
     */
    public void refreshAccountSession() {
        // Builds a new session object on every call, so a reference taken earlier from
        // getAccountSession keeps the old one; null when the account helper finds no such account.
        Account account = accountHelper.getUnidentifiedDriverAccount();
        accountSession = account == null ? null : userSessionFactory.createUserSession(account);
    }

    /**
     * A fresh copy in login order; changing it leaves the map untouched.
     */
    public List<IUserSession> getLoggedInSessions() {
        return new ArrayList<>(sessions.values());
    }

    public List<IUserSession> getSessions() {
        return getLoggedInSessions();
    }

    /** Preferences received by a sync: each logged-in session re-reads its stored preferences. */
    public void onUserPreferencesChanged(com.solnonia.model.impl.ModelChanges<com.solnonia.model.IUserPreference> changes) {
        // The change list itself is not read: any change makes every logged-in session reload its
        // stored preferences.
        for (IUserSession session : getLoggedInSessions()) session.getPreferences().reload();
    }

    public List<IUserSession> getActiveSessions() {
        return getLoggedInSessions();
    }

    public List<IUserSession> getDrivers() {
        return getLoggedInSessions();
    }

    /**
     * A copy as LinkedHashSet, which keeps login order.
     */
    public Set<IUserSession> getUserSessions() {
        return new LinkedHashSet<>(sessions.values());
    }

    /**
     * Every logged-in session except the foreground one.
     */
    public List<IUserSession> getCoDriverSessions() {
        // Works on the copy, so taking out the foreground leaves the map as is; with no foreground
        // session every session is returned.
        List<IUserSession> coDrivers = getLoggedInSessions();
        coDrivers.remove(foregroundSession);
        return coDrivers;
    }

    public long getCurrentUserId() {
        // -1 stands for no foreground session; otherwise the id comes from that session's
        // preferences.
        return foregroundSession == null ? -1 : foregroundSession.getPreferences().getUserServerId();
    }

    /**
     * Drops the named session and its logged-in row. The foreground or background role passes to
     * the first remaining session.
     */
    public void removeSession(String accountName) {
        // The stored row is deleted even when no session was found under the name.
        IUserSession removed = sessions.remove(accountName);
        accountProvider.deleteAccount(accountName);
        if (removed == null)
            return;
        // Roles pass to the earliest remaining login. Example: logins A, B, C with A foreground
        // and B background; removing A makes B foreground while B stays background; removing B
        // next makes C both.
        IUserSession next = sessions.isEmpty() ? null : sessions.values().iterator().next();
        if (removed == foregroundSession)
            setForegroundSession(next);
        if (removed == backgroundSession)
            setBackgroundSession(next);
    }

    /**
     * Clears the role pointers directly instead of calling the role setters, so no recording or
     * tracking flag changes and the unidentified-driver session is dropped as well.
     */
    public void clearSessions() {
        for (String accountName : new ArrayList<>(sessions.keySet()))
            accountProvider.deleteAccount(accountName);
        sessions.clear();
        foregroundSession = null;
        backgroundSession = null;
        accountSession = null;
    }

    /**
     * Brings the named session to the foreground through the splash screen (launch type 1); with
     * makeDriver it also becomes the driver the services record for.
     */
    public void relaunchSession(String accountName, boolean makeDriver) {
        // NEW_TASK with CLEAR_TASK drops the current activity stack, so the app starts again at
        // the splash screen; NEW_TASK also lets a non-activity context start it. makeDriver
        // travels as the restart_services extra.
        Intent intent = new Intent(context, SplashActivity.class)
                .putExtra("launch_type", 1)
                .putExtra("account_name", accountName)
                .putExtra("restart_services", makeDriver)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void activateSession(String accountName, boolean makeDriver) {
        relaunchSession(accountName, makeDriver);
    }

    // ----- logout -----

    /**
     * Syncs the accounts first; the activity, as the dialog's callback, finishes the logout once
     * the sync is over.
     */
    public void syncBeforeLogout(ArrayList<Account> accounts, Activity activity) {
        // Shows the dialog and returns at once, so the sessions are still logged in when this
        // method returns.
        SyncProgressDialog.newInstance(accounts, SyncType.INCREMENTAL_SYNC, null, true, false, true)
                .show(activity.getFragmentManager(), "syncDialogLogout");
    }

    /**
     * This and syncAccountsForLogout only start the same sync.
     */
    public void logoutUsers(ArrayList<Account> accounts, Activity activity) {
        syncBeforeLogout(accounts, activity);
    }

    public void syncAccountsForLogout(ArrayList<Account> accounts, Activity activity) {
        syncBeforeLogout(accounts, activity);
    }

    /**
     * Hands the accounts to the splash screen, which logs them out (launch type 2).
     */
    public void launchSplashForLogout(ArrayList<Account> accounts, boolean createOffDutyOnLogout) {
        // Launched with the same task-clearing flags as relaunchSession, so the splash screen
        // starts a fresh stack.
        Intent intent = new Intent(context, SplashActivity.class)
                .putExtra("launch_type", 2)
                .putParcelableArrayListExtra("accounts_logged_out", accounts)
                .putExtra("create_off_duty_on_logout", createOffDutyOnLogout)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void finishLogout(ArrayList<Account> accounts, boolean createOffDutyOnLogout) {
        launchSplashForLogout(accounts, createOffDutyOnLogout);
    }

    /**
     * Records an off-duty event when asked and a logout event for each account's session, stamps
     * the logout time on the account and removes the session.
     */
    public void logoutAccounts(List<Account> accounts, boolean createOffDutyOnLogout) {
        // A null list is ignored, and an empty one does nothing.
        if (accounts == null)
            return;
        for (Account account : accounts) {
            // An account with no session still gets its logout time stamped and its stored row
            // removed below.
            IUserSession session = findSessionByUser(account.name);
            if (session != null) {
                // With no bus data received yet, the events are given an empty VbusData.
                VbusData vbusData = latestVbusData != null ? latestVbusData : new VbusData();
                // The off-duty event is logged before the logout event, and each takes its own
                // DateTime.now(), so its time is never later than the logout's.
                if (createOffDutyOnLogout)
                    new OffDutyEvent(session, vbusData, DateTime.now()).logDriverEvent();
                new LogoutEvent(session, vbusData, DateTime.now()).logDriverEvent();
                session.setLastSyncDiagnostic(DateTime.now());
                session.setActive(false);
            }
            // Stored as epoch milliseconds in text, on the Android account itself rather than in
            // the logged-in table.
            accountHelper.getAccountManager().setUserData(account, "LAST_LOGOUT_TIME",
                    String.valueOf(System.currentTimeMillis()));
            // Runs after the events are logged, so the role handover happens once the session's
            // last records are written.
            removeSession(account.name);
        }
    }

    // ----- vehicle -----

    public IAsset getCurrentAsset() {
        // Null with no foreground session; otherwise the asset manager chooses from that session's
        // assignments.
        return foregroundSession == null ? null : assetManager.getPrimaryAsset(foregroundSession);
    }

    public IAsset getSelectedVehicle() {
        return getCurrentAsset();
    }

    public IAsset getActiveAsset() {
        return getCurrentAsset();
    }

    /**
     * Applies the foreground session's asset assignments to the other logged-in sessions.
     */
    public void updateCurrentAsset() {
        // Does nothing when no session is in the foreground.
        if (foregroundSession != null)
            assetManager.updateSessionAssets(foregroundSession);
    }

    public AssetStatus getAssetStatus(long assetId) {
        // A local entry wins; on a miss the answer from assetStatusSync is returned but not stored
        // in the map.
        AssetStatus status = assetStatuses.get(assetId);
        return status != null ? status : assetStatusSync.getAssetStatus(assetId);
    }

    public void setAssetStatus(AssetStatus assetStatus) {
        // A later status for the same vehicle asset id replaces the earlier one.
        assetStatuses.put(assetStatus.getVehicleAssetId(), assetStatus);
    }

    // ----- location -----

    public GpsLocationInfo getMobileDeviceGps() {
        return mobileDeviceGps;
    }

    public void setMobileDeviceGps(GpsLocationInfo mobileDeviceGps) {
        this.mobileDeviceGps = mobileDeviceGps;
    }

    /**
     * Returns the same field as getMobileDeviceGps.
     */
    public GpsLocationInfo getGpsLocationInfo() {
        return mobileDeviceGps;
    }

    public GpsLocation getGpsLocation() {
        return gpsLocation;
    }

    public void setGpsLocation(GpsLocation gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    /**
     * The vehicle's GPS while the vehicle bus is connected, else the phone's.
     */
    public GpsLocation getEitherDeviceGps() {
        // Example: with the bus connected but gpsLocation still null, the phone location is used.
        // Without the bus, each call wraps the phone fix and accuracy in a new GpsLocation with
        // false as last argument; only when mobileDeviceGps was set to null does the vehicle
        // location come back, possibly null.
        if (vbusConnected && gpsLocation != null)
            return gpsLocation;
        return mobileDeviceGps == null ? gpsLocation
                : new GpsLocation(mobileDeviceGps.getGpsFix(), mobileDeviceGps.getAccuracy(), false);
    }

    public VbusGpsInfo getVbusGpsInfo() {
        return vbusGpsInfo;
    }

    public void setVbusGpsInfo(VbusGpsInfo vbusGpsInfo) {
        this.vbusGpsInfo = vbusGpsInfo;
    }

    /**
     * Created with bound 10 and returned itself, so callers add to it directly.
     */
    public BoundedQueue<VbusBearingModel> getBearingModels() {
        return bearingModels;
    }

    // ----- vehicle bus -----

    public List<VbusData> getVbusDataList() {
        return vbusDataList;
    }

    public boolean isVbusDataEnabled() {
        return vbusDataEnabled;
    }

    public void setVbusDataEnabled(boolean vbusDataEnabled) {
        this.vbusDataEnabled = vbusDataEnabled;
    }

    public VbusData getLatestVbusData() {
        return latestVbusData;
    }

    /**
     * Stamps the arrival time as now; setVbusData below stores data without touching
     * lastVbusDataTime.
     */
    public void setLatestVbusData(VbusData latestVbusData) {
        this.latestVbusData = latestVbusData;
        this.lastVbusDataTime = DateTime.now();
    }

    public void setVbusData(VbusData vbusData) {
        this.latestVbusData = vbusData;
    }

    public void setLastVbusDataTime(DateTime lastVbusDataTime) {
        this.lastVbusDataTime = lastVbusDataTime;
    }

    public boolean isVbusConnected() {
        return vbusConnected;
    }

    public void setVbusConnected(boolean vbusConnected) {
        this.vbusConnected = vbusConnected;
    }

    public double getOdometer() {
        return odometer;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    public String getOdometerSource() {
        return odometerSource;
    }

    public void setOdometerSource(String odometerSource) {
        this.odometerSource = odometerSource;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public boolean isDriving() {
        return driving;
    }

    public void setDriving(boolean driving) {
        this.driving = driving;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public void setEngineRunning(boolean engineRunning) {
        this.engineRunning = engineRunning;
    }

    public void setVehicleSpeed(double vehicleSpeed) {
        this.vehicleSpeed = vehicleSpeed;
    }

    public void setLockScreenActive(boolean lockScreenActive) {
        this.lockScreenActive = lockScreenActive;
    }

    // ----- data-log status -----

    public LogStatus getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(LogStatus connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Writes the same field as setConnectionState.
     */
    public void setLogStatus(LogStatus logStatus) {
        this.connectionState = logStatus;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isLogoutPending() {
        return logoutPending;
    }

    public void setLogoutPending(boolean logoutPending) {
        this.logoutPending = logoutPending;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    public void setUnidentifiedDrivingFound(boolean unidentifiedDrivingFound) {
        this.unidentifiedDrivingFound = unidentifiedDrivingFound;
    }
}
