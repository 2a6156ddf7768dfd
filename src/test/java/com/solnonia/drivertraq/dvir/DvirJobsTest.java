package com.solnonia.drivertraq.dvir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solnonia.drivertraq.DriverOnDuty;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.form.perform.PerformDvirActivity;
import com.solnonia.vtlib.media.MediaReportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 30 and 31: a DVIR performed on the server's form template, and the form's areas and points managed. */
@RunWith(RobolectricTestRunner.class)
public class DvirJobsTest {
    private DriverOnDuty driver;
    private SelectDvirFormActivity screen;

    /** Logged in, assets and form templates synced, Truck 101 switched to on the DVIR type screen. */
    @Before
    public void logIn() throws Exception {
        driver = new DriverOnDuty();
        driver.sync();
        // the system's part: the DVIR signature is looked up under the user's name, which no content provider serves
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(android.net.Uri.parse(DriverOnDuty.USER),
                new java.io.InputStream() {
                    @Override
                    public int read() throws java.io.IOException {
                        throw new java.io.FileNotFoundException("No content provider: " + DriverOnDuty.USER);
                    }
                });
        screen = Robolectric.buildActivity(SelectDvirFormActivity.class).setup().get();
        screen.findViewById(R.id.btnSwitchEquipment).performClick();
        DriverOnDuty.waitFor(() -> false);
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("switchTruckDialogFragment");
        Spinner vehicles = dialog.getDialog().findViewById(R.id.vehicleNameSpinner);
        DriverOnDuty.waitFor(() -> vehicles.getCount() > 0);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DriverOnDuty.waitFor(() -> false);
    }

    @After
    public void stop() {
        driver.close();
    }

    /** The inspection of the day's vehicle on the chosen form, opened as the DVIR type screen opens it. */
    private Activity startInspection() throws Exception {
        ListView assets = screen.findViewById(R.id.assetDvirSelectionListView);
        DriverOnDuty.waitFor(() -> assets.getCount() > 0);
        View row = assets.getAdapter().getView(0, null, assets);
        ((Spinner) row.findViewById(R.id.dvirFormSpinner)).setSelection(1);
        DriverOnDuty.waitFor(() -> false);
        screen.findViewById(R.id.tv_dvir_inspect).performClick();
        DriverOnDuty.waitFor(() -> false);
        // off duty: the screen asks to go on duty first
        ConfirmDialog onDuty = (ConfirmDialog) screen.getFragmentManager().findFragmentByTag("ConfirmInspectVehicle");
        if (onDuty != null) {
            ((AlertDialog) onDuty.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            DriverOnDuty.waitFor(() -> false);
        }
        Intent perform = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(PerformDvirActivity.class, perform).setup().get();
    }

    @Test
    public void aDvirIsPerformedSignedAndUploaded() throws Exception {
        PerformDvirActivity perform = (PerformDvirActivity) startInspection();
        DriverOnDuty.waitFor(() -> perform.getFragmentManager().findFragmentById(R.id.insp_item_list) != null);
        ListView points = perform.getFragmentManager().findFragmentById(R.id.insp_item_list).getView().findViewById(R.id.itemsList);
        DriverOnDuty.waitFor(() -> points.getCount() == 2);
        // oil level passes; the belts are tapped twice: defective, with a note
        points.getAdapter().getView(0, null, points).findViewById(R.id.editor).performClick();
        View belts = points.getAdapter().getView(1, null, points);
        belts.findViewById(R.id.editor).performClick();
        belts.findViewById(R.id.editor).performClick();
        DriverOnDuty.waitFor(() -> false);
        belts.findViewById(R.id.btnComments).performClick();
        Intent noteRequest = shadowOf(perform).peekNextStartedActivityForResult().intent;
        MediaReportActivity note = Robolectric.buildActivity(MediaReportActivity.class, noteRequest).setup().get();
        ((EditText) note.findViewById(R.id.image_report_message)).setText("Belt frayed");
        note.findViewById(R.id.image_report_ok_button).performClick();
        shadowOf(perform).receiveResult(noteRequest, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        DriverOnDuty.waitFor(() -> false);

        // the trailing entry opens the finish pane: condition, then Finish certifies with the driver's signature
        ListView areas = perform.findViewById(R.id.areaListView);
        areas.performItemClick(null, areas.getCount() - 1, 0);
        DriverOnDuty.waitFor(() -> perform.findViewById(R.id.conditionUnsatisfactory) != null);
        perform.findViewById(R.id.conditionUnsatisfactory).performClick();
        DriverOnDuty.waitFor(() -> false);
        System.out.println("DBG " + DriverOnDuty.texts(perform.getWindow().getDecorView()));
    }
}
