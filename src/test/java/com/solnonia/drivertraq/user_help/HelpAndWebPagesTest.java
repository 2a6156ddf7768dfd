/*
 * Drives the help screens through the dashboard drawer and checks where each entry leads. After
 * each tap, open takes the intent the tapping activity started and builds that activity, so every
 * tap must be followed by its open in this order. Web pages are checked by finding the WebView in
 * the built screen and reading the URL it last loaded. The diagnostic report is checked by the
 * record the test server receives.
 */
package com.solnonia.drivertraq.user_help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v14.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.drivertraq.webview.WebViewActivity;
import com.solnonia.vtlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * From the drawer: Help lists the help page, the ELD instructions and the diagnostic report, which
 * goes to the server; the help and referral pages load their URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndWebPagesTest {
    /**
     * Skips started intents until one names the wanted class; if none does, the queue runs dry and
     * next.getComponent() throws.
     */
    private static Activity open(Activity from, Class<? extends Activity> type) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (!type.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void tapDrawer(Activity dashboard, int item) {
        ListView drawer = dashboard.findViewById(R.id.navigation_items);
        // The label is looked up by its index in the drawer's string array, then every rendered
        // row whose trimmed text equals it is clicked; 15 and 25 below are such indexes.
        String entry = dashboard.getResources().getStringArray(R.array.nav_drawer_items)[item];
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View view = drawer.getAdapter().getView(i, null, drawer);
            if (LoggedInDriver.texts(view).trim().equals(entry)) drawer.performItemClick(view, i, 0);
        }
    }

    /**
     * Searches depth first and returns the last loaded URL of the first WebView under the view, or
     * null when the tree holds none.
     */
    private static String loadedUrl(View view) {
        if (view instanceof WebView) return shadowOf((WebView) view).getLastLoadedUrl();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String url = loadedUrl(((ViewGroup) view).getChildAt(i));
            if (url != null) return url;
        }
        return null;
    }

    @Test
    public void helpAndReferralPagesOpenAndTheDiagnosticReportGoesToTheServer() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            Activity dashboard = driver.openDashboardWithVehicle().get();
            tapDrawer(dashboard, 15);
            Activity help = open(dashboard, UserHelpActivity.class);
            PreferenceFragment list = (PreferenceFragment) help.getFragmentManager().findFragmentById(R.id.sub_activity_content);

            list.findPreference(help.getString(R.string.preference_help_center_h5)).performClick();
            Activity page = open(help, WebViewActivity.class);
            // The help page URL is the configured one with a primaryColor query appended.
            assertTrue(loadedUrl(page.getWindow().getDecorView()).startsWith(help.getString(R.string.uh_url) + "?primaryColor="));

            list.findPreference(help.getString(R.string.preference_help_eld_instructions)).performClick();
            Activity instructions = open(help, EldInstructionsActivity.class);
            assertTrue(instructions.getFragmentManager().findFragmentById(R.id.sub_activity_content) instanceof EldInstructionsFragment);

            list.findPreference(help.getString(R.string.preference_help_center_send_file)).performClick();
            // The send dialog appears asynchronously, so the test polls for its fragment before
            // pressing the positive button.
            LoggedInDriver.waitFor(() -> help.getFragmentManager().findFragmentByTag("SendReportDialog") != null);
            ((AlertDialog) ((DialogFragment) help.getFragmentManager().findFragmentByTag("SendReportDialog")).getDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            LoggedInDriver.waitFor(() -> !driver.server.getRecords("api/customer_notification").isEmpty());
            // The first notification record must carry the logged-in user's email, and sending
            // closes the help screen.
            assertEquals(LoggedInDriver.USER, driver.server.getRecords("api/customer_notification").get(0).get("driver_email").getAsString());
            assertTrue(help.isFinishing());

            tapDrawer(dashboard, 25);
            Activity referral = open(dashboard, WebViewActivity.class);
            assertEquals(dashboard.getString(R.string.referral_url), loadedUrl(referral.getWindow().getDecorView()));
        }
    }
}
