package com.solnonia.drivertraq;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaAccountAuthenticator;
import com.solnonia.vtlib.model.IUserSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/**
 * A driver logged in against the backend stand-in the way the app does it: the account authenticator's login
 * screen creates the account (it then syncs), then the session is added as the splash screen's LoginPresenter does.
 */
public final class LoggedInDriver implements AutoCloseable {
    public static final String USER = "driver@sample.example";

    public final BackendServer server;
    public final SessionManager sessions;
    public final IUserSession session;

    public LoggedInDriver() throws Exception {
        // As in a fresh process, no tap has been taken yet (the debounce keeps it in a static that outlives a test).
        org.robolectric.util.ReflectionHelpers.setStaticField(com.solnonia.drivertraq.certify.ClickDebounce.class, "lastClickTime", 0L);
        // Nor the truck state an earlier test left in the Command Alkon preferences (a singleton over the old process).
        org.robolectric.util.ReflectionHelpers.setStaticField(com.solnonia.hvat.commandalkon.prefs.CommandStatePrefs.class, "instance", null);
        server = new BackendServer(0, "stubs/backend/seed.json");
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_server_key), "localhost:" + server.getPort())
                .putBoolean(app.getString(R.string.preference_use_http_protocol_key), true).commit();
        Bundle answer = new SolnoNiaAccountAuthenticator(app)
                .addAccount(null, app.getString(R.string.account_type), "Full access", null, null);
        Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.accountNameEt)).setText(USER);
        ((EditText) login.findViewById(R.id.passwordEt)).setText("driver123");
        login.findViewById(R.id.login_btn_container).performClick();
        AccountManager accounts = AccountManager.get(app);
        // the login's last user datum: the account is stored in full
        waitFor(() -> accounts.getAccounts().length > 0 && accounts.getUserData(accounts.getAccounts()[0], "KEY_ACCOUNT_HAS_IFTA") != null);
        sessions = VtApplication.getComponent(app);
        session = sessions.addSession(USER);
        // The account's data (assets, forms...) as the sync framework runs the login's first full sync.
        runSync(com.solnonia.vtlib.sync.model.SyncType.INCREMENTAL_SYNC);
        // The phone's first GPS fix, as EldPositionService hands it to the session manager.
        sessions.setMobileDeviceGps(new com.solnonia.vtlib.services.gps.GpsLocationInfo(
                new com.solnonia.vtlib.services.gps.GpsFix(40.0, -100.0, com.solnonia.model.impl.GpsSource.MOBILE_DEVICE,
                        org.joda.time.DateTime.now(), 0, 5), 0.0, false));
    }

    /**
     * From the dashboard, as a driver starts the day: with the vehicle picked (openDashboardWithVehicle), taps On Duty
     * and saves the change dialog with the given note.
     */
    public com.solnonia.hvat.main_activity_drawer.MainActivityDrawer goOnDuty(String note) throws InterruptedException {
        com.solnonia.hvat.main_activity_drawer.MainActivityDrawer activity = openDashboardWithVehicle().get();
        android.app.FragmentManager fm = activity.getFragmentManager();
        activity.findViewById(R.id.tv_od).performClick();
        waitFor(() -> fm.findFragmentByTag("HistoryChangeDialog") != null);
        android.app.Dialog change = ((android.app.DialogFragment) fm.findFragmentByTag("HistoryChangeDialog")).getDialog();
        ((android.view.View) byText(change.getWindow().getDecorView(), "On Duty").getParent()).performClick();
        ((EditText) change.findViewById(R.id.odometerET)).setText("100");
        ((EditText) change.findViewById(R.id.noteET)).setText(note);
        change.findViewById(R.id.tv_complete).performClick();
        waitFor(() -> session.getHosAlgorithm().getLastHosDuty().getEventType() == com.solnonia.model.impl.EventType.OnDuty);
        return activity;
    }

    /** The dashboard, once the account's vehicle is picked in the dialog it asks with and the inspection prompt is closed. */
    public org.robolectric.android.controller.ActivityController<com.solnonia.hvat.main_activity_drawer.MainActivityDrawer> openDashboardWithVehicle() throws InterruptedException {
        org.robolectric.android.controller.ActivityController<com.solnonia.hvat.main_activity_drawer.MainActivityDrawer> shown =
                Robolectric.buildActivity(com.solnonia.hvat.main_activity_drawer.MainActivityDrawer.class).setup();
        android.app.FragmentManager fm = shown.get().getFragmentManager();
        waitFor(() -> fm.findFragmentByTag("truckPathELDDialogFragment") != null);
        android.app.Dialog vehicles = ((android.app.DialogFragment) fm.findFragmentByTag("truckPathELDDialogFragment")).getDialog();
        android.widget.ExpandableListView list = vehicles.findViewById(R.id.dialog_list);
        list.expandGroup(0);
        list.performItemClick(null, 1, 0);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
        vehicles.findViewById(R.id.tv_switch).performClick();
        waitFor(() -> fm.findFragmentByTag("ConfirmInspectVehicle") != null);
        ((android.app.DialogFragment) fm.findFragmentByTag("ConfirmInspectVehicle")).dismiss();
        return shown;
    }

    public static android.view.View byText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = byText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The drawer's sync for the account through SyncManager; the system's part: the sync framework hands the extras
     * SyncManager requested to the app's sync adapter.
     */
    public void sync() {
        runSync(com.solnonia.vtlib.sync.model.SyncType.FULL_SYNC);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Requests the account's sync of the given type through SyncManager; the sync framework runs the requested syncs. */
    private void runSync(com.solnonia.vtlib.sync.model.SyncType type) {
        VtApplication.getInstance().getAppComponent().getSyncManager().requestSyncForAccount(session.getAccount(),
                com.solnonia.vtlib.sync.model.SyncObjectType.ALL, type);
        com.solnonia.vtlib.app.HostSyncFramework.runRequestedSyncs();
    }

    /** About a second passes for the user: the clock moves while the main looper and background work run. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    public void stop() {
        server.stop();
        // No screen of this test stays listening for the next test's local broadcasts (the sync progress): the next
        // app's SyncManager, built at its start, registers on a LocalBroadcastManager of its own.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    @Override
    public void close() {
        stop();
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String texts(android.view.View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != android.view.View.VISIBLE) return "";
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The drive, shift and cycle clocks' values as their arcs show them, each followed by a space. */
    public static String clocks(android.view.View screen) {
        String shown = "";
        for (int arc : new int[] {R.id.drive_arcprogress, R.id.shift_arcprogress, R.id.cycle_arcprogress}) {
            shown += org.robolectric.util.ReflectionHelpers.getField(screen.findViewById(arc), "valueText") + " ";
        }
        return shown;
    }
}
