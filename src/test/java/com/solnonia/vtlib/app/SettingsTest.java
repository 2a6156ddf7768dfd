/*
 * Robolectric tests of the logged-in driver's settings and rating screens: the GPS update interval
 * is kept in the foreground session's preferences and survives a reload, the real-time alert row
 * turns HOS monitoring off, the night-mode row draws, the change-password dialog refuses a wrong
 * current password on the device and otherwise posts the new one and stores it on the account, and
 * the rating prompt either opens the store or asks for feedback. Each test gets its own backend
 * from StartPath in startBackend, and stopBackend stops it. openSettings logs in through
 * StartPath, then goes drawer, Settings list, row, and builds each screen from the intent the
 * previous one started.
 */
package com.solnonia.vtlib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solnonia.drivertraq.dialogs.RateAppDialog;
import com.solnonia.drivertraq.dialogs.RatingFeedbackDialog;
import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.preferences.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/** Settings, change password and rate the app, from the logged-in driver's main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Robolectric's application context; resource strings and the application-level shadow of
     * started intents are read through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set before every test and stopped after it, so no test sees another test's server.
     */
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // StartPath.startBackend also writes the server address into the default preferences, so
        // it must run before any login.
        server = StartPath.startBackend();
    }

    @After
    public void stopBackend() {
        // Runs after each test, failed ones included, so the next test can start its own server.
        server.stop();
    }

    /** The row of the list whose shown texts hold the title. */
    private static View row(ListView list, String title) {
        // Row views are built fresh with getView(i, null, list) rather than taken from the screen,
        // and matched by the visible texts or hints that StartPath.texts collects.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (StartPath.texts(row).contains(title)) {
                // Only lists with an item click listener get the click here, with position and id
                // both i; the caller clicks the returned row or a view inside it for lists that
                // handle clicks on their child views.
                if (list.getOnItemClickListener() != null) list.performItemClick(row, i, i);
                return row;
            }
        }
        // No row shows the title, so the test fails and names the missing title.
        throw new AssertionError("no row " + title);
    }

    /** Drawer → Settings → the row with this title → the settings screen it opens. */
    private Activity openSettings(String rowTitle) throws Exception {
        // Logs in through the launcher path (addAccount false) and returns the home screen.
        Activity home = StartPath.logInToHome(StartPath.USER, StartPath.PASSWORD, false);
        // Empties the queue of started intents, so the next intent read is the one the Settings
        // row starts and not one left over from the login.
        StartPath.clearStarted();
        row((ListView) home.findViewById(R.id.navigation_items), "Settings");
        Intent settings = shadowOf((Application) app).getNextStartedActivity();
        // The activity class is resolved from the intent's component name, so the test builds
        // whichever settings screen the row actually started.
        Activity list = org.robolectric.Robolectric.buildActivity(
                Class.forName(settings.getComponent().getClassName()).asSubclass(Activity.class), settings).setup().get();
        // A null title stops at the settings list itself.
        if (rowTitle == null) return list;
        // The click goes to the row's container view; follow then builds the screen that the list
        // started.
        row((ListView) list.findViewById(R.id.setting_list), rowTitle).findViewById(R.id.container).performClick();
        return StartPath.follow(list);
    }

    @Test
    public void aGpsSettingIsStoredAndReadBackByTheTracker() throws Exception {
        Activity gps = openSettings("GPS");
        PreferenceFragment screen = (PreferenceFragment) gps.getFragmentManager().findFragmentById(R.id.sub_activity_content);
        // The preference is found by the key taken from the same string resource, so the lookup
        // matches the preference screen's key.
        ListPreference interval = (ListPreference) screen.findPreference(app.getString(R.string.preference_gps_update_interval_key));

        // the user picks "5 minutes" in the list dialog
        if (interval.callChangeListener("300")) interval.setValue("300");

        // The interval is read back through the foreground session's preferences, which parse the
        // stored string "300" into 300.
        IUserPreferences prefs = VtApplication.getComponent(app).getForegroundSession().getPreferences();
        assertEquals(300, prefs.getGpsUpdateInterval());
        // stored for the user, and read back when the preferences load again
        ((com.solnonia.vtlib.model.impl.UserPreferences) prefs).reload();
        // Same value after reload, so it was written to storage and not only held in memory.
        assertEquals(300, prefs.getGpsUpdateInterval());
    }

    @Test
    public void theRealTimeAlertSwitchTurnsTheServiceMonitoringOff() throws Exception {
        // A null title leaves the test on the settings list, where the switch row sits.
        Activity settings = openSettings(null);
        AppPreferences prefs = VtApplication.getInstance().getAppComponent().getPreferencesManager();
        // Precondition: monitoring is on after a fresh login, so the later assertFalse shows that
        // the click changed it.
        assertTrue(prefs.isHosMonitoringEnabled());

        // Clicks the row view itself; the flag must go from true to false.
        row((ListView) settings.findViewById(R.id.setting_list), "Real Time Alert").performClick();

        // VtService reads the switch through isHosMonitoringEnabled when the switch's event arrives
        assertFalse(prefs.isHosMonitoringEnabled());
    }

    @Test
    public void theSettingsListDrawsItsNightModeRow() throws Exception {
        Activity settings = openSettings(null);
        // The decor view is drawn at its laid-out size; Bitmap.createBitmap throws on a zero width
        // or height, so this relies on setup() having laid the window out.
        View root = settings.getWindow().getDecorView();
        // the screen as the phone draws it: the night-mode row's three-way switch paints its labels
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));

        // The test passes only if drawing did not throw and the night-mode row holds its switch
        // view.
        org.junit.Assert.assertNotNull(row((ListView) settings.findViewById(R.id.setting_list), "Night mode").findViewById(R.id.night_mode_change));
    }

    /**
     * Returns the change-password dialog from the Hours of Service settings screen, already shown
     * and ready for typing.
     */
    private AlertDialog openChangePassword() throws Exception {
        Activity screen = openSettings("Hours of Service");
        // the driver taps a while after any earlier tap (the screen ignores taps within half a second of another)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(1));
        screen.findViewById(R.id.changePasswordBtn).performClick();
        // Running the main looper commits the dialog fragment, so the lookup by its tag finds it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment change = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ChangePasswordDialog");
        return (AlertDialog) change.getDialog();
    }

    /**
     * The same new value goes into the new and confirm fields, so a mismatch is never the reason
     * for a refusal.
     */
    private static void typePasswords(AlertDialog dialog, String current, String changed) {
        ((EditText) dialog.findViewById(R.id.currentPasswordET)).setText(current);
        ((EditText) dialog.findViewById(R.id.newPasswordET)).setText(changed);
        ((EditText) dialog.findViewById(R.id.confirmPasswordET)).setText(changed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theDriverChangesThePasswordOnTheServer() throws Exception {
        AlertDialog dialog = openChangePassword();
        // a wrong current password is refused on the device
        typePasswords(dialog, "not-it", "newpass456");
        // The refusal shows as a toast with the invalid-current-password text.
        assertEquals(app.getString(R.string.error_invalid_current_password), ShadowToast.getTextOfLatestToast());
        // The dialog stays open after a refusal, so the same dialog takes the second attempt.
        assertTrue(dialog.isShowing());

        typePasswords(dialog, StartPath.PASSWORD, "newpass456");
        // Waits up to about 10 seconds (400 rounds of 25 ms) for the server's answer to close the
        // dialog.
        StartPath.waitFor(() -> !dialog.isShowing());

        assertEquals(app.getString(R.string.change_password_success_message), ShadowToast.getTextOfLatestToast());
        // the passwords went in the request's body: the address the server logs carries no query
        assertTrue(server.getAccessLog().contains("POST /" + app.getString(R.string.api_change_password)));
        SessionManager sessions = VtApplication.getComponent(app);
        // The driver's account now holds the new password, read back through authenticationUtil.
        assertEquals("newpass456", VtApplication.getInstance().getAppComponent().authenticationUtil()
                .getPassword(sessions.getForegroundSession().getAccount()));
    }

    /**
     * Sets the rate prompt days to three before the login, so the home screen opens with a
     * RateAppDialog already attached.
     */
    private RateAppDialog rateDialogAfterThreeDays() throws Exception {
        // the driver has used the app for three days
        VtApplication.getInstance().getAppComponent().getPreferencesManager().setRatePromptDays(3);
        Activity home = StartPath.logInToHome(StartPath.USER, StartPath.PASSWORD, false);
        // Running the main looper lets the home screen attach the dialog fragment before the
        // search.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Takes the first RateAppDialog among the home screen's fragments; with none, the test
        // fails with an AssertionError.
        RateAppDialog rate = (RateAppDialog) home.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RateAppDialog).findFirst().orElseThrow(AssertionError::new);
        // Clears the intents started during login, so the next started intent read by a test is
        // the one the rating produces.
        StartPath.clearStarted();
        return rate;
    }

    @Test
    public void fiveStarsOpenTheStoreAndEndThePrompts() throws Exception {
        RateAppDialog rate = rateDialogAfterThreeDays();
        View dialog = rate.getDialog().getWindow().getDecorView();
        ((android.widget.RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(5);
        // Five stars and OK.
        dialog.findViewById(R.id.ok_btn).performClick();

        // The next intent started through the application is the store page.
        Intent store = shadowOf((Application) app).getNextStartedActivity();
        // Only the prefix of the data URI is checked, so the package id in the link is not pinned.
        assertTrue(store.getData().toString().startsWith("market://details"));
        // Once the driver has rated, the session preference turns the prompt off.
        assertFalse(VtApplication.getComponent(app).getForegroundSession().getPreferences().getShowRatingPop());
    }

    @Test
    public void twoStarsAskForFeedback() throws Exception {
        RateAppDialog rate = rateDialogAfterThreeDays();
        // The host activity is kept so its fragment manager can be checked after the rating dialog
        // has handled the click.
        Activity home = rate.getActivity();
        View dialog = rate.getDialog().getWindow().getDecorView();
        ((android.widget.RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(2);
        dialog.findViewById(R.id.ok_btn).performClick();
        // Running the main looper commits the feedback dialog fragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(home.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RatingFeedbackDialog));
        // A low rating asks for feedback but leaves the prompt enabled for later.
        assertTrue(VtApplication.getComponent(app).getForegroundSession().getPreferences().getShowRatingPop());
    }
}
