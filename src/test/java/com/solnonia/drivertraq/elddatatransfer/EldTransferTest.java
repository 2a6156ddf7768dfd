/*
 * Tests the roadside inspection screen's ELD data transfer by the e-mail route for a driver gone
 * on duty with the note loading. Each test taps the transfer button, lets commentOnEmail wait for
 * the transfer dialog's vehicle list and pick e-mail, then fills the comment dialog it returns and
 * taps its positive button. Success is read from the driver's server: the e-mail record with its
 * message, and the uploaded ELD file's text. The second test recreates the screen while the
 * transfer dialog is open before sending.
 */
package com.solnonia.drivertraq.elddatatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.drivertraq.log_review.RoadsideInspectionStartActivity;
import com.solnonia.vtlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * From the roadside inspection screen: the driver on duty sends the ELD output file by the e-mail route with
 * a comment; a comment under four letters is refused with the dialog's own message first.
 */
@RunWith(RobolectricTestRunner.class)
public class EldTransferTest {
    @Test
    public void sendsTheEldFileWithItsHeaderAndTheComment() throws Exception {
        // Try-with-resources closes the logged-in driver even when an assertion fails.
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // Goes on duty with the note loading, which gives the day an event the ELD file later
            // carries.
            driver.goOnDuty("loading");
            Activity start = Robolectric.buildActivity(RoadsideInspectionStartActivity.class).setup().get();
            start.findViewById(R.id.dataTransferBtn).performClick();
            AlertDialog comment = commentOnEmail(start.getFragmentManager());

            ((EditText) comment.findViewById(R.id.fileCommentET)).setText(" ok ");
            comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("please enter at least 4 characters", ShadowToast.getTextOfLatestToast());
            // A refused comment leaves the dialog open, so the same dialog is reused for the
            // second attempt.
            assertTrue(comment.isShowing());

            ((EditText) comment.findViewById(R.id.fileCommentET)).setText("Stopped at the weigh station");
            comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The send completes after the tap, so the test polls until the e-mail record arrives.
            LoggedInDriver.waitFor(() -> !driver.server.getRecords("api/fmcsa_email").isEmpty());

            List<JsonObject> sent = driver.server.getRecords("api/fmcsa_email");
            // Exactly one e-mail record, so the refused first attempt sent nothing.
            assertEquals(1, sent.size());
            assertEquals("Stopped at the weigh station", sent.get(0).get("email-message").getAsString());
            // The ELD file is stored under its own path beside the e-mail record.
            byte[] file = driver.server.getFile("api/fmcsa_email/eld-file");
            assertNotNull(file);
            String text = new String(file, StandardCharsets.UTF_8);
            // The file must open with the header segment and carry the comment in its body.
            assertTrue(text, text.startsWith("ELD File Header Segment:"));
            assertTrue(text, text.contains("Stopped at the weigh station"));
        }
    }

    /** The phone turned while the transfer dialog is open: the file still holds the day's events. */
    @Test
    public void afterATurnTheFileStillHoldsTheEvents() throws Exception {
        // Same setup as the first test, but the screen is kept in a controller so it can be
        // recreated.
        try (LoggedInDriver driver = new LoggedInDriver()) {
            driver.goOnDuty("loading");
            org.robolectric.android.controller.ActivityController<RoadsideInspectionStartActivity> shown =
                    Robolectric.buildActivity(RoadsideInspectionStartActivity.class).setup();
            shown.get().findViewById(R.id.dataTransferBtn).performClick();
            // The transfer dialog must be up before the recreate, so it is what gets restored.
            LoggedInDriver.waitFor(() -> shown.get().getFragmentManager().findFragmentByTag("TransferDataDialog") != null);
            // Recreates the activity as on a rotation; the dialog is then found through the new
            // activity's fragment manager.
            shown.recreate();
            AlertDialog comment = commentOnEmail(shown.get().getFragmentManager());
            ((EditText) comment.findViewById(R.id.fileCommentET)).setText("Stopped at the weigh station");
            comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            LoggedInDriver.waitFor(() -> !driver.server.getRecords("api/fmcsa_email").isEmpty());

            String text = new String(driver.server.getFile("api/fmcsa_email/eld-file"), StandardCharsets.UTF_8);
            // The file must still hold the on-duty note, showing the day's events survive the
            // recreate.
            assertTrue(text, text.contains("loading"));
        }
    }

    /** Once the transfer dialog lists the vehicles, picks e-mail and returns the comment dialog it opens. */
    private static AlertDialog commentOnEmail(FragmentManager fm) throws InterruptedException {
        // Waits for the transfer dialog and for its vehicle spinner to have entries, which signals
        // the dialog has loaded.
        LoggedInDriver.waitFor(() -> fm.findFragmentByTag("TransferDataDialog") != null
                && ((Spinner) ((DialogFragment) fm.findFragmentByTag("TransferDataDialog")).getDialog()
                .findViewById(R.id.selectVehicleSP)).getCount() > 0);
        // The shadowed clock is moved two seconds forward before the e-mail row is tapped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ((DialogFragment) fm.findFragmentByTag("TransferDataDialog")).getDialog().findViewById(R.id.emailLL).performClick();
        // The comment dialog is added after the tap, so its tag is polled for before its dialog is
        // returned.
        LoggedInDriver.waitFor(() -> fm.findFragmentByTag("CommentOutputFileDialog") != null);
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag("CommentOutputFileDialog")).getDialog();
    }
}
