/*
 * Runs the certify flow through the real screens, starting from a LoggedInDriver. The driver goes
 * on duty from the dashboard, and the logs screen is opened from the intent the dashboard started.
 * On today's card the driver taps certify and confirms going off duty, then certification. A
 * signature is drawn on SignatureActivity and its result is handed back to the logs screen. The
 * test then checks that the day is certified, that its file is written to storage, and that
 * running the requested syncs sends a certified daily and a certified-logs file to the backend
 * server.
 */
package com.solnonia.drivertraq.certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.drivertraq.dvir.DvirJobsTest;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.HostSyncFramework;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.signature.SignatureActivity;
import com.solnonia.vtlib.util.FileUtils2;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/**
 * From the dashboard's Logs button: the driver on duty taps today's card's certify button, goes off duty as
 * asked, agrees, signs (no signature is stored yet) and the day is certified with its PDF written.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DvirJobsTest.HostPdfDocument.class)
public class CertifyLogTest {
    @Test
    public void certifiesTodayWithASignatureAndItsPdf() throws Exception {
        // Closing the driver stops the backend server and clears LocalBroadcastManager's static
        // instance, so nothing leaks into the next test.
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // Leaves the last duty On Duty, which is why the certify tap first asks to go off
            // duty.
            Activity dashboard = driver.goOnDuty("loading");
            // Moves the clock on from the taps made in goOnDuty before the next tap.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            dashboard.findViewById(R.id.hos_logs_button).performClick();
            // Robolectric records a started activity but does not launch it, so the logs screen is
            // built from that recorded intent.
            Activity logs = Robolectric.buildActivity(DriverLogsCardActivity.class,
                    shadowOf(dashboard).getNextStartedActivity()).setup().get();
            FragmentManager fm = logs.getFragmentManager();
            // The card list's layout gives it no height here (the log cards screen): it is laid out at a phone's size.
            View cards = logs.findViewById(R.id.recyclerView);
            // With exact 1080x1800 specs the list lays out its cards, so findViewById can reach a
            // certifyBT; the test relies on the first one found being today's card.
            cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
            cards.layout(0, 0, 1080, 1800);
            cards.findViewById(R.id.certifyBT).performClick();
            // waitFor idles the main looper up to 1200 times with 25 ms sleeps, about 30 seconds,
            // before giving up on the condition.
            LoggedInDriver.waitFor(() -> fm.findFragmentByTag("ConfirmOffDuty") != null);
            // The positive button of each confirmation dialog has the id android.R.id.button1.
            positive(fm, "ConfirmOffDuty");
            LoggedInDriver.waitFor(() -> fm.findFragmentByTag("CertifyLogDialog") != null);
            // Going off duty is recorded before the certify dialog is answered.
            assertEquals(EventType.OffDuty, driver.session.getHosAlgorithm().getLastHosDuty().getEventType());
            positive(fm, "CertifyLogDialog");
            // Lets about a second pass so the start of the signature screen is recorded.
            LoggedInDriver.settle();

            // Other activities may have been started first, so recorded intents are read until the
            // SignatureActivity one comes up.
            Intent sign = shadowOf(logs).getNextStartedActivity();
            while (sign.getComponent() == null || !sign.getComponent().getClassName().equals(SignatureActivity.class.getName())) {
                sign = shadowOf(logs).getNextStartedActivity();
            }
            SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, sign).setup().get();
            View signature = pad.findViewById(R.id.signaturePad);
            long t = SystemClock.uptimeMillis();
            // One stroke from (10,10): ten moves of 20 px right and 8 px down each, so the tenth
            // move and the up event are both at (210,90), 120 ms later.
            signature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            for (int i = 1; i <= 10; i++) {
                signature.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 20, 10 + i * 8, 0));
            }
            signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 210, 90, 0));
            pad.findViewById(R.id.signatureDoneBtn).performClick();
            // The pad must finish with RESULT_OK. Robolectric does not deliver results on its own,
            // so the next line passes the pad's result intent to the logs screen by hand.
            assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
            shadowOf(logs).receiveResult(sign, Activity.RESULT_OK, shadowOf(pad).getResultIntent());

            // Certification can finish off the main thread, so today's daily is polled until
            // isCertified holds.
            IDriverDaily today = driver.session.getHosAlgorithm().getDriverDaily(DateTime.now());
            LoggedInDriver.waitFor(today::isCertified);
            assertTrue(today.isCertified());
            // A file that does not exist has length 0, so a positive length shows the file named
            // by getDotFileName was written under the storage dir.
            assertTrue(new File(FileUtils2.getStorageDir(RuntimeEnvironment.getApplication()), FileUtils2.getDotFileName(today)).length() > 0);
            // the certified day and its PDF reach the backend on the syncs the app requested
            HostSyncFramework.runRequestedSyncs();
            // At least one synced daily record must carry certified true.
            assertTrue(driver.server.getRecords("api/driver_daily").stream().anyMatch(d -> d.get("certified").getAsBoolean()));
            assertTrue(driver.server.getFile("api/certified_logs/file").length > 0);
        }
    }

    /**
     * Taps the positive (button1) button of the dialog fragment found under the given tag.
     */
    private static void positive(FragmentManager fm, String tag) {
        ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().findViewById(android.R.id.button1).performClick();
    }
}
