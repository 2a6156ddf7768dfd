package com.solnonia.vtlib.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.R;
import com.solnonia.drivertraq.LoggedInDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Job 53: Settings → Debugging → data usage → Export writes the requests the app made today to a CSV file. */
@RunWith(RobolectricTestRunner.class)
public class DataUsageExportTest {
    private LoggedInDriver driver;

    @Before
    public void logIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // request metrics are kept in debug mode, where Settings lists Debugging
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_is_debug_mode_key), true).commit();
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
        for (int i = 0; i < 200 && !(csv.exists() && csv.length() > 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("\"User\",\"Url\",\"Start Timestamp\",\"End Timestamp\",\"Request Length\",\"Compressed Response Length\",\"Response Length\"", lines.get(0));
        assertTrue(String.join("\n", lines), lines.stream().anyMatch(l -> l.contains("/api/login\",")));
    }
}
