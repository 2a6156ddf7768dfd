/*
 * Covers the debugging tools reached from Settings. logIn turns debug mode on in the default
 * shared preferences before creating the LoggedInDriver, and stop ends that driver after each
 * test. The export test clicks Export on DataUsageReviewActivity and polls for the CSV file. The
 * second test taps the version in About seven times, then opens screens through open, which clicks
 * a settings row and builds the SettingSubActivity that click started.
 */
package com.solnonia.vtlib.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v14.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.R;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.storage.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stub.gmaps.StandInGoogleMap;

/** Settings → Debugging → data usage → Export writes the requests the app made today to a CSV file; the debugging switch and tools. */
@RunWith(RobolectricTestRunner.class)
public class DataUsageExportTest {
    /**
     * Created in logIn and stopped in stop, once per test.
     */
    private LoggedInDriver driver;

    @Before
    public void logIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // request metrics are kept in debug mode, where Settings lists Debugging
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_is_debug_mode_key), true).commit();
        // Logged in only after debug mode is on, so the login request is among the recorded
        // metrics the export test looks for.
        driver = new LoggedInDriver();
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void exportWritesTheRequestsOfTheDayAsCsv() throws Exception {
        DataUsageReviewActivity screen = Robolectric.buildActivity(DataUsageReviewActivity.class).setup().get();
        screen.findViewById(AppResources.ViewIds.bt_export).performClick();
        File csv = new File(Environment.getExternalStorageDirectory(), "SolnoNia/data_usage.csv");
        // Runs up to 200 rounds of idling the main looper and sleeping 20 ms, about 4 s in all,
        // until the file exists and is not empty; if it never does, reading it below fails.
        for (int i = 0; i < 200 && !(csv.exists() && csv.length() > 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        List<String> lines = Files.readAllLines(csv.toPath());
        // The header row holds the seven column names, each in double quotes, separated by commas.
        assertEquals("\"User\",\"Url\",\"Start Timestamp\",\"End Timestamp\",\"Request Length\",\"Compressed Response Length\",\"Response Length\"", lines.get(0));
        // The whole file is the failure message, so a missing login row shows what was written
        // instead.
        assertTrue(String.join("\n", lines), lines.stream().anyMatch(l -> l.contains("/api/login\",")));
    }

    /** About: the seventh tap on the version turns debugging on; back on the list, Debugging opens the GPS path map and Vehicle data the connectivity review. */
    @Test
    public void sevenTapsOnTheVersionOpenTheDebugTools() throws Exception {
        StandInGoogleMap google = StandInGoogleMap.install();
        // Two points, one per line; the map's camera is later expected on the second one, (40.1,
        // -100.2).
        Files.write(new File(StoragePaths.externalStorageDir, "map_filter_point.txt").toPath(), "&(40.0,-100.0)\n&(40.1,-100.2)\n".getBytes());
        ActivityController<AppPreferencesActivity> list = Robolectric.buildActivity(AppPreferencesActivity.class).setup();
        View version = open(list.get(), "About").getView().findViewById(R.id.versionNumber);
        // Seven ACTION_DOWN events at (0, 0); the seventh turns debugging on.
        for (int i = 0; i < 7; i++) version.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Takes the list through pause, stop, restart and resume, as when coming back to it, so
        // that Debugging can be reached afterwards.
        list.pause().stop().restart().resume();
        ((PreferenceFragment) open(list.get(), "Debugging")).findPreference(list.get().getString(R.string.preference_show_location_path_key)).performClick();
        Robolectric.buildActivity(LocationPathMapActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        assertEquals(new LatLng(40.1, -100.2), google.map.getCameraPosition().target);

        ((PreferenceFragment) open(list.get(), "Vehicle Data Settings")).findPreference(list.get().getString(R.string.preference_vbus_review_connectivity_key)).performClick();
        Activity review = Robolectric.buildActivity(VbusConnectivityReviewActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        TextView total = review.findViewById(R.id.viewLogDurationTv);
        // Waits for the total to be filled in before reading it.
        LoggedInDriver.waitFor(() -> total.length() > 0);
        // no disconnection today
        assertEquals("Total Time Disconnected: ", total.getText().toString());
    }

    /** Taps the settings list's row with this title; the screen it opens, and its fragment. */
    private static Fragment open(Activity list, String title) {
        ListView rows = list.findViewById(R.id.setting_list);
        // Every row is checked, and each row whose texts contain the title is clicked; with a
        // unique title, only one click happens.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (LoggedInDriver.texts(row).contains(title)) row.findViewById(R.id.container).performClick();
        }
        // The clicked row started SettingSubActivity; building it from that intent gives the
        // screen, whose fragment sits in sub_activity_content.
        Activity sub = Robolectric.buildActivity(SettingSubActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        return sub.getFragmentManager().findFragmentById(R.id.sub_activity_content);
    }
}
