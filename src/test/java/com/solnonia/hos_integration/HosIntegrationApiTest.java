/*
 * Drives the app's HOS_ integration through Robolectric the way an outside app would: each test
 * logs a driver in against a BackendServer stub, then fires intents at activities resolved from
 * the manifest, or broadcasts at the receiver of an open dashboard screen, and reads the "_RESULT"
 * broadcast that answers. The helpers share the application, the backend and one cached dashboard
 * screen per test. Before firing, send, login and wvaConnect clear the recorded broadcasts, so
 * awaitResult only finds answers to the current request. awaitResult keeps pumping the main looper
 * and the requested syncs because answers arrive after asynchronous work and backend round trips.
 * setUp must run first, since it points the server preference at the stub and makes AsyncTasks run
 * inline.
 */
package com.solnonia.hos_integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnonia.hos_integration.dashboard.HosDashboardIntegrationActivity;
import com.solnonia.hos_integration.dashboard.HosDriverOptionActivity;
import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog;
import com.solnonia.hos_integration.main.HosEulaActivity;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.hos_integration.receivers.AbstractReceiver;
import com.solnonia.hos_integration.services.SolnoNiaConnectionService;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.HostSyncFramework;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.services.gps.GpsFix;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;
import com.solnonia.vtlib.sync.model.SyncType;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.BackendServer;

/**
 * The HOS_* API as a partner app uses it: intents to the activities and broadcasts to the
 * receiver that the app's screens register while one is open, answered by "_RESULT" broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class HosIntegrationApiTest {
    /**
     * Every action is this prefix plus a suffix such as "LOGIN", and each answer's action adds
     * "_RESULT", e.g. HOS_LOGIN answered by HOS_LOGIN_RESULT.
     */
    private static final String HOS = "com.solnonia.intent.action.HOS_";
    /**
     * Started fresh in setUp and stopped in tearDown; a test may stop it and put another in its
     * place.
     */
    private BackendServer backend;
    private VtApplication app;
    /**
     * Cached by openScreen and null until the first send or openScreen call, so a test opens the
     * dashboard at most once.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub pick a free port, which getPort reads back for the server
        // preference below.
        backend = new BackendServer(0, "stubs/backend/seed.json");
        backend.start();
        app = (VtApplication) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the stub's address and the HTTP flag are stored before
        // any activity or sync reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_server_key), "localhost:" + backend.getPort())
                .putBoolean(app.getString(R.string.preference_use_http_protocol_key), true).commit();
        // Grants these two permissions up front, so code guarded by them runs in the shadow
        // application without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // AsyncTasks now run on the calling thread, so their background work has finished when
        // execute returns instead of waiting on a paused executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Releases the stub's port between tests; a test that replaced the stub has its
        // replacement stopped here.
        backend.stop();
    }

    @Test
    public void loginAnswersTimesAndWrongPasswordItsCode() throws Exception {
        // The default 0 differs from RESULT_OK (-1) and from 12, so a missing extra fails the
        // assertion rather than passing by accident.
        assertEquals(12, login("wrong").getIntExtra("RESULT_CODE", 0));

        Intent result = login("driver123");
        // RESULT_DESC is the assertion message, so a failed login shows the app's own description.
        assertEquals(result.getStringExtra("RESULT_DESC"), Activity.RESULT_OK, result.getIntExtra("RESULT_CODE", 0));
        // Joda's Duration.parse reads the seconds form PTn.nS, so 11 hours would arrive as
        // PT39600S.
        Duration shift = Duration.parse(result.getStringExtra("HOS_EXTRA_AVAILABLE_SHIFT"));
        Duration drive = Duration.parse(result.getStringExtra("HOS_EXTRA_AVAILABLE_DRIVE"));
        // The driving time left can never be more than the shift time left; equal is allowed.
        assertTrue(drive.isShorterThan(shift) || drive.equals(shift));
        // The account name joins HOS_USER_ID and HOS_DOMAIN with "@".
        assertEquals("driver@sample.example", session().getAccount().name);
    }

    @Test
    public void loginWhoseAccountsCannotBeSetUpShowsTheFailure() throws Exception {
        // the account's unidentified-driver user is not at the server: the driver signs in, setting up the accounts fails
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Removes the third entry of the seed's users; the test depends on that entry being the
        // unidentified-driver user, so reordering the seed file changes what this test exercises.
        seed.getAsJsonArray("users").remove(2);
        // Written under target/ so the new stub can load it by path, the same way it loads the
        // original seed.
        Path file = Files.write(Paths.get("target/seed-without-unidentified-driver.json"), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The old stub is stopped before the new one starts; the new one gets a different free
        // port, so the server preference is rewritten below.
        backend.stop();
        backend = new BackendServer(0, file.toString());
        backend.start();
        // Only the address changes; the HTTP flag from setUp is still stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_server_key), "localhost:" + backend.getPort()).commit();

        // Unlike the login helper, HOS_SHOW_LOGIN_FAILED_DIALOG is not set to false, so the
        // failure appears as a dialog rather than only as a code.
        Intent intent = new Intent(HOS + "LOGIN").putExtra("HOS_USER_ID", "driver").putExtra("HOS_DOMAIN", "sample.example")
                .putExtra("HOS_PASSWORD", "driver123");
        Activity login = Robolectric.buildActivity(resolve(intent), intent).setup().get();
        String failed = LoginTaskActivityDialog.LoginFailedDialog.LOGIN_FAILED_DIALOG_TAG;
        // Polls at most 1200 times with a 25 ms sleep, about 30 s, pumping the looper and the
        // syncs because setting up the accounts runs through sync.
        for (int i = 0; i < 1200 && login.getFragmentManager().findFragmentByTag(failed) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            HostSyncFramework.runRequestedSyncs();
            Thread.sleep(25);
        }
        // If the loop ran out without finding the fragment, this assertion is what fails.
        assertNotNull(login.getFragmentManager().findFragmentByTag(failed));
    }

    @Test
    public void loginTurnedWhileItsEulaOrSignInIsOpenOpensEachOnce() throws Exception {
        // No credentials are given, so the flow goes from the EULA to the sign-in screen.
        Intent intent = new Intent(HOS + "LOGIN").putExtra("HOS_SHOW_EULA", true).putExtra("is_add_account", true);
        org.robolectric.android.controller.ActivityController<? extends Activity> login = Robolectric.buildActivity(resolve(intent), intent).setup();
        // setup() runs the whole lifecycle, and the login activity's first step is starting the
        // EULA screen.
        Intent eula = shadowOf(app).getNextStartedActivity();
        assertEquals(HosEulaActivity.class.getName(), eula.getComponent().getClassName());
        // recreate() stands in for a configuration change; the restored instance must remember
        // that the EULA is already open.
        login.recreate(); // the phone is turned while the EULA is open
        // A second start here would mean the EULA opens twice.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Delivers the EULA's RESULT_OK to the recreated instance, which must then go on to the
        // sign-in screen.
        shadowOf(login.get()).receiveResult(eula, Activity.RESULT_OK, null);
        assertEquals(AuthenticatorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        login.recreate(); // and again while the sign-in screen is open
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void queriesAnswerTheDataHeld() throws Exception {
        login("driver123");
        IUserPreferences prefs = session().getPreferences();
        addAsset(AssetType.Vehicle, "Truck 7");
        String[] queries = {"GET_DRIVERS_PROFILE", "GET_EQUIPMENT_LIST", "GET_LOGGED_IN_USERS", "ACCOUNT_SETTINGS", "PENDING_EDIT_REQUESTS", "VEHICLE_QUERY"};
        // Both listeners register for the same result actions; only the partner package is granted
        // the app's permission.
        List<Intent> partner = listen("com.partner.hos", true, queries), other = listen("com.other.app", false, queries);

        Intent profile = send(new Intent(HOS + "GET_DRIVERS_PROFILE"));
        // The profile's driver id is a long, compared with the server id held in the session's
        // preferences.
        assertEquals(prefs.getUserServerId(), profile.getLongExtra("HOS_EXTRA_DP_DRIVER_ID", 0));
        assertEquals(prefs.getCarrier(), profile.getStringExtra("HOS_EXTRA_DP_CARRIER_NAME"));
        // Truck 7 was uploaded by addAsset, so it shows up in the equipment JSON.
        assertTrue(send(new Intent(HOS + "GET_EQUIPMENT_LIST")).getStringExtra("HOS_EXTRA_EQUIPMENTS_JSON").contains("Truck 7"));
        assertTrue(send(new Intent(HOS + "GET_LOGGED_IN_USERS")).getStringExtra("HOS_EXTRA_LOGGED_IN_USERS_JSON").contains("driver@sample.example"));
        assertNotNull(send(new Intent(HOS + "ACCOUNT_SETTINGS")).getStringExtra("HOS_EXTRA_ACCOUNT_SETTINGS_JSON"));
        // A new driver has no pending edit requests, so the count field reads 0.
        assertTrue(send(new Intent(HOS + "PENDING_EDIT_REQUESTS")).getStringExtra("HOS_EXTRA_NUMBER_OF_PENDING_REQUESTS_JSON").contains("\"pendingRequestCount\":0"));
        // A named query echoes the found vehicle's name.
        assertEquals("Truck 7", send(new Intent(HOS + "VEHICLE_QUERY").putExtra("HOS_VQ_VEHICLE_NAME", "Truck 7")).getStringExtra("HOS_EXTRA_VQ_VEHICLE_NAME"));
        // An unknown vehicle name is answered with code 62.
        assertEquals(62, send(new Intent(HOS + "VEHICLE_QUERY").putExtra("HOS_VQ_VEHICLE_NAME", "Nope")).getIntExtra("RESULT_CODE", 0));
        // A certified-log request for a date with no driver logs answers 81; this action is not in
        // the listeners' filters.
        assertEquals(81, send(new Intent(HOS + "GET_CERTIFIED_LOG_PDF").putExtra("CL_DATE", "2020-01-01")).getIntExtra("RESULT_CODE", 0));
        // the answers' data reach the partner app that holds the permission; another app hears the bare code at most
        shadowOf(Looper.getMainLooper()).idle();
        // Seven answers pass the partner's filter: one each for five queries plus two
        // VEHICLE_QUERY answers; the certified-log answer is not counted.
        assertEquals(7, partner.size());
        // Of the same answers, the app without the permission hears only the failed vehicle
        // query's code 62.
        assertEquals("[62]", other.stream().map(i -> i.getIntExtra("RESULT_CODE", 0)).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void commandsChangeWhatTheCodeSays() throws Exception {
        login("driver123");
        addAsset(AssetType.Vehicle, "Truck 7");
        addAsset(AssetType.Trailer, "Trailer 9");

        // SWITCH_VEHICLE makes Truck 7 the session's primary asset, checked right after through
        // the equipment utility.
        assertOk(send(new Intent(HOS + "SWITCH_VEHICLE").putExtra("HOS_SV_VEHICLE_NAME", "Truck 7")));
        assertEquals("Truck 7", app.getAppComponent().getEquipmentUtil().getPrimaryAsset(session()).getName());
        // The seeded user is a driver, not a fleet or asset admin
        assertEquals(2, send(new Intent(HOS + "VEHICLE_UPDATE").putExtra("HOS_VU_VEHICLE_NAME", "Truck 7")).getIntExtra("RESULT_CODE", 0));
        // Without HOS_VQ_VEHICLE_NAME the query answers the driver's current vehicle.
        assertEquals("Truck 7", send(new Intent(HOS + "VEHICLE_QUERY")).getStringExtra("HOS_EXTRA_VQ_VEHICLE_NAME"));

        // Without HOS_ACTION_TYPE the trailer is attached, and the preferences then hold its local
        // id.
        assertOk(send(new Intent(HOS + "CHANGE_TRAILER").putExtra("HOS_TRAILER_NAME", "Trailer 9")));
        assertEquals(app.getAppComponent().getEquipmentUtil().getAssetByNameAndType("Trailer 9", AssetType.Trailer).getLocalId(),
                session().getPreferences().getTrailerAssetId());
        // Dropping a trailer that does not exist answers code 31.
        assertEquals(31, send(new Intent(HOS + "CHANGE_TRAILER").putExtra("HOS_ACTION_TYPE", "DROP").putExtra("HOS_TRAILER_NAME", "Trailer 0")).getIntExtra("RESULT_CODE", 0));

        // The ids and descriptions arrays may differ in length: two ids go with a single
        // description here.
        assertOk(send(new Intent(HOS + "CHANGE_SHIPPING_MANIFEST").putExtra("HOS_SHIPMENT_ID", new String[] {"M1", "M2"}).putExtra("HOS_SHIPMENT_DESCRIPTION", new String[] {"Steel"})));
        // REMOVE takes M1 out and keeps M2, so the manifest lists only M2 afterwards.
        assertOk(send(new Intent(HOS + "CHANGE_SHIPPING_MANIFEST").putExtra("HOS_ACTION_TYPE", "REMOVE").putExtra("HOS_SHIPMENT_ID", new String[] {"M1"}).putExtra("HOS_SHIPMENT_DESCRIPTION", new String[0])));
        String[] documents = send(new Intent(HOS + "GET_SHIPPING_MANIFEST")).getStringArrayExtra("HOS_EXTRA_SM_DOCUMENT_NUMBERS");
        assertEquals("M2", String.join(",", documents));

        // The flag goes straight into the session's preferences, read back below.
        assertOk(send(new Intent(HOS + "SET_LOCKSCREEN_DISABLED").putExtra("DISABLE_LOCKSCREEN", true)));
        assertTrue(session().getPreferences().getLockScreenDisabled());

        // Logging out of an ELD that was never logged in answers code 5.
        assertEquals(5, send(new Intent(HOS + "ELD_LOGOUT")).getIntExtra("RESULT_CODE", 0));
        // An unknown vehicle answers 3 while no connection status has been posted.
        assertEquals(3, send(new Intent(HOS + "ELD_LOGIN").putExtra("ELD_VEHICLE_NAME", "Nope")).getIntExtra("RESULT_CODE", 0));
        // postSticky keeps the CONNECTED status on the default EventBus, so the handler for the
        // next ELD login finds it even though it subscribes afterwards.
        EventBus.getDefault().postSticky(new ConnectionStatusHolder(ConnectionStatus.CONNECTED));
        // With a known vehicle and the CONNECTED status, the answer is code 4.
        assertEquals(4, send(new Intent(HOS + "ELD_LOGIN").putExtra("ELD_VEHICLE_NAME", "Truck 7")).getIntExtra("RESULT_CODE", 0));
        // After that login attempt, ELD_LOGOUT answers RESULT_OK instead of 5.
        assertOk(send(new Intent(HOS + "ELD_LOGOUT")));
        // An email that matches no account answers code 100.
        assertEquals(100, send(new Intent(HOS + "SWITCH_DRIVER").putExtra("HOS_SD_DRIVER_EMAIL", "nobody@sample.example")).getIntExtra("RESULT_CODE", 0));
    }

    @Test
    public void withoutDriverEveryQueryAnswersCodeOne() throws Exception {
        login("driver123");
        // The screen is opened first so its receiver is registered before the account goes away
        // and can still answer the query.
        openScreen();
        // The driver's account is removed in the phone's settings while the app's screen stays open
        AccountManager.get(app).removeAccountExplicitly(session().getAccount());
        // Removing the account alone sends nothing in Robolectric, so the system's
        // accounts-changed broadcast is sent by hand.
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        assertEquals(1, send(new Intent(HOS + "GET_DRIVERS_PROFILE")).getIntExtra("RESULT_CODE", 0));
    }

    @Test
    public void exportedActionsOpenTheirScreens() throws Exception {
        login("driver123");
        // Each pair maps an action to the activity it forwards to; endsWith lets the class sit in
        // any package.
        String[][] screens = {{"VIEW_LOGS_DIALOG", "DriverLogsCardActivity"}, {"DASHBOARD", "HosDashboardIntegrationActivity"},
                {"LOG_REVIEW", "RoadsideInspectionStartActivity"}};
        for (String[] screen : screens) {
            // Each of these activities starts another activity instead of answering a code.
            Activity activity = open(screen[0]);
            assertTrue(screen[0], shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith(screen[1]));
        }
        // Nothing to show for a new driver without a vehicle: the action answers its code
        String[][] codes = {{"UNCERTIFIED_LOGS_DIALOG", "110"}, {"PENDING_HISTORY_CHANGES_DIALOG", "111"},
                {"MANUAL_VBUS_CONNECTION_DIALOG", "115"}, {"DVIR", "62"}};
        for (String[] code : codes) {
            Activity activity = open(code[0]);
            // The code is set as the activity's result, and the result intent carries the action
            // with "_RESULT" added.
            assertEquals(code[0], Integer.parseInt(code[1]), shadowOf(activity).getResultCode());
            assertEquals(HOS + code[0] + "_RESULT", shadowOf(activity).getResultIntent().getAction());
        }
        // The history dialogs read the driver's vehicle: pick one as a partner app would
        addAsset(AssetType.Vehicle, "Truck 7");
        assertOk(send(new Intent(HOS + "SWITCH_VEHICLE").putExtra("HOS_SV_VEHICLE_NAME", "Truck 7")));
        // Each action opens a dialog fragment under the paired tag; they need the primary vehicle
        // chosen just above.
        String[][] dialogs = {{"RECAP", "HOS_CYCLE_RECAP_DIALOG_TAG"}, {"TIME_REMAINING", "TimeRemainingDialog"},
                {"GAIN_TIME", "GainTimeAtDialog"}, {"HISTORY_CHANGE_DIALOG", "HosHistoryChangeDialog"}, {"EXCEPTION", "HosExceptionDialog"},
                {"LOGOUT", "LogoutDialog"}, {"MALFUNCTION_EVENTS_DIALOG", "MalfunctionClearDialog"}};
        for (String[] dialog : dialogs) {
            assertNotNull(dialog[0], open(dialog[0]).getFragmentManager().findFragmentByTag(dialog[1]));
        }
        // The clocks of a driver with no duty yet: 11 h of driving, the 14-hour shift and the 70-hour cycle
        android.view.View clocks = ((android.app.DialogFragment) open("TIME_REMAINING").getFragmentManager().findFragmentByTag("TimeRemainingDialog")).getDialog().getWindow().getDecorView();
        // The expected text lists 11:00, 14:00 and 70:00 in that order, each followed by a space.
        assertEquals("11:00 14:00 70:00 ", com.solnonia.drivertraq.LoggedInDriver.clocks(clocks));
    }

    @Test
    public void statusChangesAreBroadcastByThePublisher() throws Exception {
        login("driver123");
        // The event type, note and location travel as extras and come back unchanged in the
        // publisher's broadcast below.
        assertOk(send(new Intent(HOS + "CHANGE_DRIVER_HISTORY").putExtra("HOS_EVENT_TYPE", "OnDuty").putExtra("HOS_EVENT_NOTE", "Loading").putExtra("HOS_EVENT_LOCATION", "Gate 4")));
        // send cleared the recorded broadcasts first, so a count of exactly 1 means the request
        // was answered once, not twice.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> (HOS + "CHANGE_DRIVER_HISTORY_RESULT").equals(i.getAction())).count());
        // The session's HOS container recalculates on its own thread
        com.solnonia.drivertraq.LoggedInDriver.waitFor(() -> "OnDuty".equals(session().getHosAlgorithm().getLastHosDuty().getEventType().name()));
        // The record's upload syncs it back: the synced copy stays the driver's duty
        HostSyncFramework.runRequestedSyncs();
        com.solnonia.drivertraq.LoggedInDriver.settle();
        // Checked again after the sync, because the downloaded copy replaces the local record.
        assertEquals("OnDuty", session().getHosAlgorithm().getLastHosDuty().getEventType().name());
        // one request, one record: in the driver's log and at the backend
        assertEquals(1, session().getHosAlgorithm().getAllDriverHos().stream().filter(h -> "Loading".equals(h.getNote())).count());
        // The stub's records are filtered on "note", so the upload must be a single record and not
        // a duplicate.
        assertEquals(1, backend.getRecords("api/driver_history").stream().filter(r -> r.has("note") && "Loading".equals(r.get("note").getAsString())).count());
        // Not cleared since send, so this finds the publisher's broadcast whenever it went out
        // after the request.
        Intent history = awaitResult(IntegrationPointsPublisher.ACTION_DRIVER_HISTORY);
        assertEquals("OnDuty", history.getStringExtra("HOS_EVENT_TYPE"));
        assertEquals("Loading", history.getStringExtra("HOS_EVENT_NOTE"));
        assertEquals("Gate 4", history.getStringExtra("HOS_EVENT_LOCATION"));

        // send waits for HOS_VBUS_CONNECTION_CHANGED_RESULT, so the next assertion holds only if
        // the publisher's constant is that same string.
        Intent result = send(new Intent(HOS + "VBUS_CONNECTION_CHANGED"));
        assertEquals(IntegrationPointsPublisher.ACTION_CONNECTION_STATUS, result.getAction());
        // No vehicle bus is connected in the test, so the status reads DISCONNECTED.
        assertEquals("DISCONNECTED", result.getStringExtra("HOS_EXTRA_VBUS_CONNECTION_STATUS"));
    }

    @Test
    public void dashboardButtonsOpenTheIntegrationScreens() throws Exception {
        login("driver123");
        // The phone's first GPS fix, as EldPositionService hands it on; then the partner app picks the vehicle
        VtApplication.getComponent(app).setMobileDeviceGps(new GpsLocationInfo(new GpsFix(40.0, -100.0, GpsSource.MOBILE_DEVICE, DateTime.now(), 0, 5), 0.0, false));
        addAsset(AssetType.Vehicle, "Truck 7");
        assertOk(send(new Intent(HOS + "SWITCH_VEHICLE").putExtra("HOS_SV_VEHICLE_NAME", "Truck 7")));
        Activity dashboard = open("DASHBOARD");
        // open("DASHBOARD") only forwards; the screen under test is built from the intent that it
        // started.
        dashboard = Robolectric.buildActivity(HosDashboardIntegrationActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // Buttons are found by their tag, which holds the text of a string resource.
        Button options = tagged(dashboard, R.string.main_dashboard_btn2_tag);
        assertEquals(app.getString(R.string.main_hos_driver_options), options.getText().toString());
        // a fresh process: the debounce's static last tap (from an earlier test's clock) is forgotten
        org.robolectric.util.ReflectionHelpers.setStaticField(com.solnonia.drivertraq.certify.ClickDebounce.class, "lastClickTime", 0L);
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1)); // taps closer than the debounce are dropped
        options.performClick();
        // The driver-options intent is kept, so that screen can be built from it below.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(HosDriverOptionActivity.class.getName(), next.getComponent().getClassName());
        // Each tap must follow the previous one by more than the debounce, so the clock moves on
        // again.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        tagged(dashboard, R.string.main_dashboard_btn3_tag).performClick();
        assertEquals(DriverLogsCardActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // Built from the kept intent, so it gets the same extras the dashboard passed.
        Activity driverOptions = Robolectric.buildActivity(HosDriverOptionActivity.class, next).setup().get();
        Button coDriver = tagged(driverOptions, R.string.driver_options_btn3_tag);
        assertEquals(app.getString(R.string.do_logon_co_driver), coDriver.getText().toString());
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        coDriver.performClick();
        Intent login = shadowOf(driverOptions).getNextStartedActivity();
        assertEquals(LoginTaskActivityDialog.class.getName(), login.getComponent().getClassName());
        // The co-driver button opens the login in add-account mode, so the signed-in driver is
        // kept.
        assertTrue(login.getBooleanExtra("is_add_account", false));
    }

    @Test
    @Config(shadows = WvaPeer.class)
    public void wvaConnectFindsThePeerAndAnswersItsAddress() throws Exception {
        login("driver123");
        // The DIGI_WVA fields as the equipment form saves them
        Map<String, String> eld = new HashMap<>();
        // Stored upper-case while discovery reports the lower-case MAC, and WvaPeer broadcasts a
        // formed group only for the lower-case form; this checks that the saved address still
        // leads to the discovered peer.
        eld.put("__eld_mac_address", WvaPeer.MAC.toUpperCase());
        eld.put("__eld_password", "wva-admin");
        app.getAppComponent().getEquipmentUtil().saveAsset(AssetType.Vehicle, "Truck 7", eld, "", null, null, null,
                false, false, "", session().getSetIds(), "");
        // The system's Wi-Fi Direct state, as it stands before the app registers for it
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        // Starts from no formed group; WvaPeer.connect later broadcasts the formed one.
        app.sendStickyBroadcast(WvaPeer.connection(false));
        // The player the service sounds its connection with
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alert_connect_sound)),
                new ShadowMediaPlayer.MediaInfo());

        List<Intent> partner = listen("com.partner.hos", true, "WVA_CONNECT"), other = listen("com.other.app", false, "WVA_CONNECT");
        // An unknown vehicle is refused with 72 before any Wi-Fi Direct step.
        assertEquals(72, wvaConnect("Nope").getIntExtra("RESULT_CODE", 0));
        Intent result = wvaConnect("Truck 7");
        assertEquals(Activity.RESULT_OK, result.getIntExtra("RESULT_CODE", 0));
        // wvaConnect sets REQUEST_CODE 7, and the answer echoes it.
        assertEquals(7, result.getIntExtra("REQUEST_CODE", 0));
        // The address is the group owner's, the loopback address set by WvaPeer.connection(true).
        assertEquals("127.0.0.1", result.getStringExtra("WVA_IP"));
        // The password saved in the asset's ELD fields is passed back unchanged.
        assertEquals("wva-admin", result.getStringExtra("WVA_ADMIN__PASSWD"));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 because the partner's first answer was the 72 for "Nope".
        assertEquals("wva-admin", partner.get(1).getStringExtra("WVA_ADMIN__PASSWD"));
        assertEquals(1, other.size()); // the 72 alone
    }

    /** Plays Wi-Fi Direct beyond Robolectric's WifiP2pManager: discovery finds the WVA, and a connect forms the group with it. */
    @Implements(WifiP2pManager.class)
    public static class WvaPeer extends ShadowWifiP2pManager {
        /**
         * The peer address used by both discovery and connect.
         */
        static final String MAC = "02:00:00:0a:b1:01";

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // Reports the discovery as started, then announces a peer change so that the app asks
            // for the peer list.
            listener.onSuccess();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            // The single peer found, configured for push-button setup.
            WifiP2pDevice wva = new WifiP2pDevice();
            wva.deviceName = "WVA";
            wva.deviceAddress = MAC;
            wva.wpsConfigMethodsSupported = WpsInfo.PBC;
            // The list-taking constructor of WifiP2pDeviceList is called through ReflectionHelpers
            // because the test cannot call it directly; it gets a mutable ArrayList.
            listener.onPeersAvailable(ReflectionHelpers.callConstructor(WifiP2pDeviceList.class,
                    ReflectionHelpers.ClassParameter.from(ArrayList.class, new ArrayList<>(Collections.singletonList(wva)))));
        }

        @Implementation
        @Override
        protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            // Robolectric's own connect still answers the listener; the group is formed only for
            // the WVA's address.
            super.connect(channel, config, listener);
            if (MAC.equals(config.deviceAddress)) RuntimeEnvironment.getApplication().sendBroadcast(connection(true));
        }

        /**
         * With false there is no group, no owner address and a DISCONNECTED network info; with
         * true, a group with the loopback owner and CONNECTED.
         */
        static Intent connection(boolean connected) {
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = connected;
            info.groupOwnerAddress = connected ? InetAddress.getLoopbackAddress() : null;
            // The network info has type TYPE_WIFI_P2P, subtype 0, is available, and is connected
            // only when a group is formed.
            return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                    .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                            connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                            ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected));
        }
    }

    // ----- as a partner app: resolve through the manifest, send beside the app's open screen, wait for the answer

    private Intent login(String password) throws Exception {
        // HOS_SHOW_LOGIN_FAILED_DIALOG false makes a failed login answer only its code, with no
        // dialog left waiting.
        Intent intent = new Intent(HOS + "LOGIN").putExtra("HOS_USER_ID", "driver").putExtra("HOS_DOMAIN", "sample.example")
                .putExtra("HOS_PASSWORD", password).putExtra("HOS_SHOW_LOGIN_FAILED_DIALOG", false);
        // Otherwise an earlier LOGIN_RESULT still in the record would be returned at once.
        shadowOf(app).clearBroadcastIntents();
        // The activity is resolved from the manifest just as a partner app's intent would be, and
        // setup() runs its lifecycle through resume.
        Robolectric.buildActivity(resolve(intent), intent).setup();
        return awaitResult(HOS + "LOGIN_RESULT");
    }

    private Activity open(String action) throws Exception {
        Intent intent = new Intent(HOS + action);
        return Robolectric.buildActivity(resolve(intent), intent).setup().get();
    }

    /** The integration dashboard, the app's screen that the partner app opens; its receiver hears the HOS_* broadcasts. */
    private void openScreen() throws Exception {
        // The DASHBOARD action only forwards, so the screen is built from the intent that it
        // started.
        if (screen == null) screen = Robolectric.buildActivity(HosDashboardIntegrationActivity.class, shadowOf(open("DASHBOARD")).getNextStartedActivity()).setup().get();
    }

    private Intent send(Intent intent) throws Exception {
        // Any answer must echo 7, the code the test checks.
        intent.putExtra("REQUEST_CODE", 7); // echoed in every answer
        // The dashboard's receiver must be registered before the broadcast, or nothing answers and
        // awaitResult times out.
        openScreen();
        // Answers from earlier requests are dropped so the wait can only match this one.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(intent);
        return awaitResult(intent.getAction() + "_RESULT");
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolve(Intent intent) throws Exception {
        // resolveActivity returns null when no manifest entry matches, and then reading
        // activityInfo fails with a NullPointerException.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // Loads the class named in the manifest, so a renamed activity breaks this call instead of
        // running the wrong screen.
        return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
    }

    private Intent awaitResult(String action) throws InterruptedException {
        // At most 1200 rounds of 25 ms, about 30 s, before giving up.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Syncs run on request only, so they are run here as well: some answers wait on a
            // backend round trip.
            HostSyncFramework.runRequestedSyncs();
            // Returns the first recorded broadcast with the action; callers clear the record
            // beforehand, so it belongs to their request.
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                if (action.equals(intent.getAction())) return intent;
            }
            Thread.sleep(25);
        }
        // The message names the action that never arrived.
        throw new AssertionError("no " + action);
    }

    /** A partner app asks for the WVA; the system starts the service the receiver asks for. */
    private Intent wvaConnect(String vehicle) throws Exception {
        Intent intent = new Intent(HOS + "WVA_CONNECT").putExtra("WVA_VEHICLE_NAME", vehicle).putExtra("REQUEST_CODE", 7);
        openScreen();
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(intent);
        // Runs the receiver, which asks the system to start the connection service.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and sent its start command here.
        Robolectric.buildService(SolnoNiaConnectionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return awaitResult(intent.getAction() + "_RESULT");
    }

    /** The answers that a listener in another installed app hears, one that holds the app's permission (a partner signed with its key) or not. */
    private List<Intent> listen(String packageName, boolean holdsPermission, String... actions) throws Exception {
        // An installed package with nothing requested stands for an app that lacks the permission.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        if (holdsPermission) {
            info.requestedPermissions = new String[] {AbstractReceiver.PERMISSION};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        // Registers the package with the shadow package manager, so permission checks for it can
        // be made.
        shadowOf(app.getPackageManager()).installPackage(info);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(HOS + action + "_RESULT");
        List<Intent> heard = new ArrayList<>();
        // Registering through the package's own context means broadcast permission checks apply to
        // that package, not to the app under test.
        app.createPackageContext(packageName, 0).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // Filled as the main looper delivers; callers idle the looper before reading it.
        return heard;
    }

    private Button tagged(Activity activity, int tagRes) {
        // Searches the content view for the tag equal to the resource's text, returning null when
        // no view carries it.
        return activity.findViewById(android.R.id.content).findViewWithTag(app.getString(tagRes));
    }

    private void assertOk(Intent result) {
        // The default 0 is not RESULT_OK (-1), so an answer without RESULT_CODE fails; RESULT_DESC
        // is shown as the message.
        assertEquals(result.getStringExtra("RESULT_DESC"), Activity.RESULT_OK, result.getIntExtra("RESULT_CODE", 0));
    }

    private IUserSession session() {
        return VtApplication.getComponent(app).getCurrentSession();
    }

    private void addAsset(AssetType type, String name) {
        // Saved with empty ELD fields and the session's set ids, so the asset is visible to the
        // driver.
        app.getAppComponent().getEquipmentUtil().saveAsset(type, name, new HashMap<>(), "", null, null, null,
                false, false, "", session().getSetIds(), "");
        // the account's next sync uploads it: the driver's settings refer to it by its server id
        app.getAppComponent().getSyncManager().requestAssetSync(SyncType.INCREMENTAL_SYNC, session());
        HostSyncFramework.runRequestedSyncs();
    }
}
