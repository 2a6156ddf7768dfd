/*
 * Edits the note of today's On Duty event through the day's log screen and checks the engine's
 * record afterwards. The driver goes on duty, the phone's GPS is moved, the log activity is built
 * for today's log date, and the test waits for the event's row. The edit button opens the change
 * dialog. Completing it with a two-letter note raises the error dialog, which is dismissed before
 * a valid note is submitted and awaited on the engine's last duty record.
 */
package com.solnonia.drivertraq.viewlog;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.services.gps.GpsFix;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * On the day's log the driver taps an event's edit button; the change dialog opens on that event,
 * a too short note gets the code's own message, and a proper note is saved on the event.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewLogEditTest {
    @Test
    public void editsAnEventsNote() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            driver.goOnDuty("loading");
            // Captured before the phone's position changes, to compare against the edited record.
            double latitude = driver.session.getHosAlgorithm().getLastHosDuty().getLatitude();
            // The phone has moved on since the event: editing the event keeps the place it was recorded at.
            driver.sessions.setMobileDeviceGps(new GpsLocationInfo(new GpsFix(41.0, -101.0, GpsSource.MOBILE_DEVICE, DateTime.now(), 0, 5), 0.0, false));
            // Today's log date comes from the engine's own day boundary and is passed as the
            // viewDate extra.
            LocalDate today = driver.session.getHosAlgorithm().getLogDate(DateTime.now());
            Intent open = new Intent(RuntimeEnvironment.getApplication(), ViewLogActivity.class).putExtra("viewDate", today);
            ViewLogActivity activity = Robolectric.buildActivity(ViewLogActivity.class, open).setup().get();
            FragmentManager fm = activity.getFragmentManager();
            ListView list = activity.findViewById(R.id.listView);
            // A one-element array lets the polling lambda hand the rendered row out.
            View[] row = new View[1];
            // Polls until the list holds an On Duty row past position zero, then renders that row.
            LoggedInDriver.waitFor(() -> onDutyRow(list) > 0 && (row[0] = list.getAdapter().getView(onDutyRow(list), null, list)) != null);

            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            row[0].findViewById(R.id.editbtn).performClick();
            LoggedInDriver.waitFor(() -> fm.findFragmentByTag("HistoryChangeDialog") != null);
            // After fetching the dialog, the test clicks the view holding the On Duty label to
            // choose that type.
            Dialog change = ((DialogFragment) fm.findFragmentByTag("HistoryChangeDialog")).getDialog();
            ((View) LoggedInDriver.byText(change.getWindow().getDecorView(), "On Duty").getParent()).performClick();
            EditText note = change.findViewById(R.id.noteET);
            // Two characters are too short for the note rule, so completing must raise the error
            // dialog.
            note.setText("ab");
            change.findViewById(R.id.tv_complete).performClick();
            LoggedInDriver.waitFor(() -> fm.findFragmentByTag("ErrorDialog") != null);
            assertEquals(activity.getString(R.string.scd_note_char_limit_error),
                    ((TextView) ((DialogFragment) fm.findFragmentByTag("ErrorDialog")).getDialog()
                            .findViewById(android.R.id.message)).getText().toString());
            ((DialogFragment) fm.findFragmentByTag("ErrorDialog")).dismiss();

            // Second attempt with a note long enough to pass the check.
            note.setText("fuel stop");
            change.findViewById(R.id.tv_complete).performClick();
            LoggedInDriver.waitFor(() -> "fuel stop".equals(driver.session.getHosAlgorithm().getLastHosDuty().getNote()));

            IDriverHos edited = driver.session.getHosAlgorithm().getLastHosDuty();
            assertEquals(EventType.OnDuty, edited.getEventType());
            assertEquals("fuel stop", edited.getNote());
            assertEquals(latitude, edited.getLatitude(), 0.0);
        }
    }

    /** The list position of the row holding the driver's On Duty event, -1 while none. */
    private static int onDutyRow(ListView list) {
        // Scans by list position, so the returned index can be passed straight to the adapter's
        // getView.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof IDriverHos && ((IDriverHos) item).getEventType() == EventType.OnDuty) return i;
        }
        return -1;
    }
}
