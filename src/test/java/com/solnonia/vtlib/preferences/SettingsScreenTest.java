/*
 * Drives the settings sub-screen activity under Robolectric for a newly logged-in driver. It
 * checks that changes made there reach the driver's stored preferences, the service starter and
 * the backend. Each test builds SettingSubActivity with a "fragment_type" extra that picks the
 * screen, then acts on a preference or a view. It reads the result back through the driver's
 * session or the server's recorded requests. The LoggedInDriver created before each test supplies
 * that session and server and is stopped after the test, so no test reuses another's login.
 */
package com.solnonia.vtlib.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.Preference;
import android.widget.EditText;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.HostSyncFramework;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.services.VtService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Settings → GPS screen (fragment_type 3), the switch writes the driver's preference store; HOS screen (1), the home terminal. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Recreated for every test; its session and server are what the assertions read.
     */
    private LoggedInDriver driver;

    @Before
    public void logIn() throws Exception {
        driver = new LoggedInDriver();
    }

    @After
    public void stop() {
        // Paired with logIn, so each test's driver is stopped before the next test creates its
        // own.
        driver.stop();
    }

    @Test
    public void trackingSwitchIsStoredForTheDriverAndStartsTheService() throws Exception {
        IUserSession session = driver.session;
        Intent gps = new Intent(RuntimeEnvironment.getApplication(), SettingSubActivity.class).putExtra("fragment_type", 3);
        SettingSubActivity screen = Robolectric.buildActivity(SettingSubActivity.class, gps).setup().get();
        // The preference fragment is found by the sub-activity's content container id; the cast
        // relies on the GPS screen hosting a PreferenceFragment.
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content);
        Preference tracking = fragment.findPreference(screen.getString(R.string.preference_tracking_on_key));
        // Forgets the services started while the screen was set up, so the getNextStartedService
        // checks below see only starts caused by the clicks.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        tracking.performClick(); // on (the default) -> off
        assertFalse(session.getPreferences().getTrackingOn());
        // Turning tracking off must start no service at all, so the queue of started services is
        // still empty.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        tracking.performClick(); // off -> on
        session.getPreferences().reload(); // what the next start reads from the driver's store
        assertTrue(session.getPreferences().getTrackingOn());
        // Turning tracking back on must start VtService; the check compares the class name of the
        // started intent's component.
        assertEquals(VtService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aClearedAccuracyIsRefusedAndTheStoredOneKept() throws Exception {
        Intent gps = new Intent(RuntimeEnvironment.getApplication(), SettingSubActivity.class).putExtra("fragment_type", 3);
        SettingSubActivity screen = Robolectric.buildActivity(SettingSubActivity.class, gps).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content);
        // Read before the edit, so the later assertion can show the stored value did not change.
        int stored = driver.session.getPreferences().getGpsDesiredAccuracy();

        // the driver empties the field and taps OK
        assertFalse(fragment.findPreference(screen.getString(R.string.preference_gps_desired_accuracy_key)).callChangeListener(""));
        // callChangeListener returning false means the screen's listener rejected the empty text,
        // and the stored accuracy still equals the value read before.
        assertEquals(stored, driver.session.getPreferences().getGpsDesiredAccuracy());
    }

    @Test
    public void gridViewEditingTurnedOffStaysOffOnTheNextVisit() throws Exception {
        Intent hos = new Intent(RuntimeEnvironment.getApplication(), SettingSubActivity.class).putExtra("fragment_type", 1);
        ActivityController<SettingSubActivity> first = Robolectric.buildActivity(SettingSubActivity.class, hos).setup();
        // The click toggles the switch on the activity's own view; pausing this first controller
        // is what writes the value checked on the second visit.
        first.get().findViewById(R.id.useGridViewEditing).performClick(); // on (the default) -> off
        first.pause();

        // A second, separate activity instance plays the next visit, so its switch can only start
        // unchecked if it was loaded from the stored value.
        ActivityController<SettingSubActivity> second = Robolectric.buildActivity(SettingSubActivity.class, hos).setup();
        assertFalse(((android.widget.Switch) second.get().findViewById(R.id.useGridViewEditing)).isChecked());
        second.pause();
        // Reloading before reading makes the check see what pausing the second screen left in the
        // driver's store.
        driver.session.getPreferences().reload();
        assertFalse(driver.session.getPreferences().getUseGridViewEditing());
    }

    @Test
    public void aNewHomeTerminalReachesTheBackendOnTodaysLog() throws Exception {
        Intent hos = new Intent(RuntimeEnvironment.getApplication(), SettingSubActivity.class).putExtra("fragment_type", 1);
        ActivityController<SettingSubActivity> screen = Robolectric.buildActivity(SettingSubActivity.class, hos).setup();
        ((EditText) screen.get().findViewById(R.id.settingsHomeTerminalStreetET)).setText("7 Depot Rd");
        ((EditText) screen.get().findViewById(R.id.settingsHomeTerminalCityET)).setText("Omaha");
        screen.pause(); // leaving the screen saves it

        // Runs the syncs requested while the screen was saved, in this thread, so the upload has
        // happened before the server records are searched.
        HostSyncFramework.runRequestedSyncs();
        // The failure message prints every driver_daily record. contains is used rather than
        // equals, so other address parts in the same string do not break the match.
        assertTrue(driver.server.getRecords("api/driver_daily").toString(), driver.server.getRecords("api/driver_daily").stream()
                .anyMatch(d -> d.has("homeTerminalAddress") && d.get("homeTerminalAddress").getAsString().contains("7 Depot Rd")));
    }
}
