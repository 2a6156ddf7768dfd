/*
 * Drives the DVIR screens for a logged-in driver whose assets and form templates are synced.
 * Before each test the DVIR type screen is opened and the first vehicle is confirmed in its switch
 * dialog. startInspection then opens the perform screen for that vehicle on the chosen form, and
 * the tests fill, sign, certify and upload a DVIR, edit a form on the manage screen, pick up a
 * renamed area after a sync, restore the screen after the app ends, and e-mail a DVIR. Activities
 * started for a result are built by hand from the started intent and their result is fed back with
 * receiveResult. A shadow stands in for the platform PDF writer, used for every test by the
 * class's configuration.
 */
package com.solnonia.drivertraq.dvir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.form.edit.ManageDvirActivity;
import com.solnonia.vtlib.form.perform.PerformDvirActivity;
import com.solnonia.vtlib.media.MediaReportActivity;
import com.solnonia.vtlib.signature.SignatureActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** A DVIR performed on the server's form template and its defect in the history, and the form's areas and points managed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DvirJobsTest.HostPdfDocument.class)
public class DvirJobsTest {
    /** The host's part: the device's native PDF writer, here pages drawn on bitmaps and a bare PDF file. */
    @Implements(PdfDocument.class)
    public static class HostPdfDocument {
        /**
         * Page infos in the order finishPage received them; getPages returns this same list.
         */
        private final List<PdfDocument.PageInfo> pages = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // Each page gets a canvas over a fresh ARGB_8888 bitmap of the page's width and
            // height, so drawing calls work without the native writer.
            Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            // The Page is built through reflection from the canvas and page info, since the shadow
            // has no other way to hand one back.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ReflectionHelpers.ClassParameter.from(Canvas.class, canvas), ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            // Only the page's info is kept; its bitmap and drawing are dropped.
            pages.add(page.getInfo());
        }

        @Implementation
        protected List<PdfDocument.PageInfo> getPages() {
            return pages;
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // The same few header bytes are written whatever pages were drawn, so the output is a
            // valid-looking file with no page content.
            out.write("%PDF-1.4\n%%EOF\n".getBytes());
        }

        @Implementation
        protected void close() {
        }
    }

    /**
     * A new login per test, opened in logIn and closed in stop.
     */
    private LoggedInDriver driver;
    /**
     * The DVIR type screen every test starts from; startInspection and the history step read its
     * started activities.
     */
    private SelectDvirFormActivity screen;

    /** Logged in, assets and form templates synced, Truck 101 switched to on the DVIR type screen. */
    @Before
    public void logIn() throws Exception {
        // Logging in comes before the content resolver stub and the screen, which both need the
        // session.
        driver = new LoggedInDriver();
        // the system's part: the DVIR signature is looked up under the user's name, which no content provider serves
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(android.net.Uri.parse(LoggedInDriver.USER),
                new java.io.InputStream() {
                    @Override
                    public int read() throws java.io.IOException {
                        throw new java.io.FileNotFoundException("No content provider: " + LoggedInDriver.USER);
                    }
                });
        // The screen must be built after the stub is registered, since its lookups may run during
        // setup.
        screen = Robolectric.buildActivity(SelectDvirFormActivity.class).setup().get();
        LoggedInDriver.settle();
        // The switch equipment dialog is opened and confirmed, so the screen has a day's vehicle
        // before any test.
        screen.findViewById(R.id.btnSwitchEquipment).performClick();
        LoggedInDriver.settle();
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("switchTruckDialogFragment");
        Spinner vehicles = dialog.getDialog().findViewById(R.id.vehicleNameSpinner);
        // The positive button is tapped only once the vehicle spinner has entries, so the
        // confirmed choice is its first item.
        LoggedInDriver.waitFor(() -> vehicles.getCount() > 0);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoggedInDriver.settle();
    }

    @After
    public void stop() {
        // Closes the login opened in logIn, after each test whatever its outcome.
        driver.close();
    }

    /** The inspection of the day's vehicle on the chosen form, opened as the DVIR type screen opens it. */
    private Activity startInspection() throws Exception {
        // The asset list must be populated before its first row's view is built from the adapter.
        ListView assets = screen.findViewById(R.id.assetDvirSelectionListView);
        LoggedInDriver.waitFor(() -> assets.getCount() > 0);
        View row = assets.getAdapter().getView(0, null, assets);
        ((Spinner) row.findViewById(R.id.dvirFormSpinner)).setSelection(1);
        LoggedInDriver.settle();
        screen.findViewById(R.id.tv_dvir_inspect).performClick();
        LoggedInDriver.settle();
        // off duty: the screen asks to go on duty first
        ConfirmDialog onDuty = (ConfirmDialog) screen.getFragmentManager().findFragmentByTag("ConfirmInspectVehicle");
        // The confirmation appears only when the driver is off duty; if absent, the inspection
        // starts straight away.
        if (onDuty != null) {
            ((AlertDialog) onDuty.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            LoggedInDriver.settle();
        }
        // The perform screen is built from the exact intent the type screen started, so it gets
        // that screen's extras.
        Intent perform = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(PerformDvirActivity.class, perform).setup().get();
    }

    @Test
    public void aDvirIsPerformedSignedAndUploaded() throws Exception {
        PerformDvirActivity perform = (PerformDvirActivity) startInspection();
        // The item list fragment is added after setup, so the test waits for it before reading its
        // list.
        LoggedInDriver.waitFor(() -> perform.getFragmentManager().findFragmentById(R.id.insp_item_list) != null);
        ListView points = perform.getFragmentManager().findFragmentById(R.id.insp_item_list).getView().findViewById(R.id.itemsList);
        // The synced form's first area has two points: index 0 is the oil level and index 1 the
        // belts.
        LoggedInDriver.waitFor(() -> points.getCount() == 2);
        // oil level passes; the belts are tapped twice: defective, with a note
        points.getAdapter().getView(0, null, points).findViewById(R.id.editor).performClick();
        View belts = points.getAdapter().getView(1, null, points);
        belts.findViewById(R.id.editor).performClick();
        belts.findViewById(R.id.editor).performClick();
        LoggedInDriver.settle();
        // The comments button starts the note screen for a result; the intent is peeked, not
        // consumed, and reused for receiveResult below.
        belts.findViewById(R.id.btnComments).performClick();
        Intent noteRequest = shadowOf(perform).peekNextStartedActivityForResult().intent;
        MediaReportActivity note = Robolectric.buildActivity(MediaReportActivity.class, noteRequest).setup().get();
        ((EditText) note.findViewById(R.id.image_report_message)).setText("Belt frayed");
        note.findViewById(R.id.image_report_ok_button).performClick();
        // The note screen's result code and intent are delivered to the perform screen by hand, as
        // the two activities are built separately.
        shadowOf(perform).receiveResult(noteRequest, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        LoggedInDriver.settle();

        // the trailing entry opens the finish pane: condition, then Finish certifies with the driver's signature
        ListView areas = perform.findViewById(R.id.areaListView);
        // The last list position is the trailing finish entry, not an area; the click passes a
        // null view and id 0.
        areas.performItemClick(null, areas.getCount() - 1, 0);
        LoggedInDriver.waitFor(() -> perform.findViewById(R.id.conditionUnsatisfactory) != null);
        // Marking the condition unsatisfactory is what the upload later reports as the equipment
        // condition.
        perform.findViewById(R.id.conditionUnsatisfactory).performClick();
        LoggedInDriver.settle();
        // signed on the signature screen
        perform.findViewById(R.id.btnChangeSignature).performClick();
        Intent signRequest = shadowOf(perform).peekNextStartedActivityForResult().intent;
        SignatureActivity sign = Robolectric.buildActivity(SignatureActivity.class, signRequest).setup().get();
        GestureOverlayView pad = sign.findViewById(R.id.signaturePad);
        // One stroke through three points, timed 0, 20 and 40, is enough for the pad to hold a
        // gesture when Done is tapped.
        Gesture stroke = new Gesture();
        stroke.addStroke(new GestureStroke(new ArrayList<>(Arrays.asList(new GesturePoint(10, 40, 0), new GesturePoint(60, 10, 20), new GesturePoint(120, 50, 40)))));
        pad.setGesture(stroke);
        sign.findViewById(R.id.signatureDoneBtn).performClick();
        shadowOf(perform).receiveResult(signRequest, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        LoggedInDriver.settle();
        // Both storage permissions are held before Finish is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The Finish control is found by its visible text, searching the whole window.
        click(perform.getWindow().getDecorView(), "Finish");
        LoggedInDriver.settle();
        ConfirmDialog certify = (ConfirmDialog) perform.getFragmentManager().findFragmentByTag("CertifyLogDialog");
        ((AlertDialog) certify.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the screen finishes after certifying; its result must then be RESULT_OK.
        LoggedInDriver.waitFor(perform::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(perform).getResultCode());

        // the DVIR sync the finish requested, run by the system
        driver.sync();
        // The first DVIR record the server got must be certified and marked unsatisfactory.
        JsonObject dvir = driver.server.getRecords("api/dvir").get(0);
        assertEquals("CERTIFIED", dvir.get("status").getAsString());
        assertEquals("UNSATISFACTORY", dvir.get("equipmentCondition").getAsString());
        // Index 0 of the form records is the server's template, as the rename test uses it, so the
        // uploaded filled form is at index 1.
        JsonObject form = driver.server.getRecords("api/dvir_form").get(1);
        // The first point of the first area must be the belts, stored with value false and the
        // note typed on the note screen.
        JsonObject defect = form.getAsJsonArray("areas").get(0).getAsJsonObject().getAsJsonArray("points").get(0).getAsJsonObject();
        assertEquals("Belts", defect.get("name").getAsString());
        assertEquals("false", defect.get("value").getAsString());
        assertEquals("Belt frayed", defect.get("comment").getAsString());
        // The report record's type field is the lowercase hyphenated pre-trip value.
        assertEquals("pre-trip", driver.server.getRecords("api/dvir_reports").get(0).get("dvir-type").getAsString());

        // the DVIR type screen's history: the last 30 days of defects the server holds for the day's vehicle
        screen.findViewById(R.id.dvirHistoryBtn).performClick();
        // The history screen is built from the intent the history button started on the type
        // screen.
        Activity history = Robolectric.buildActivity(DvirHistoryActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ExpandableListView reports = history.findViewById(R.id.list);
        // Waits for exactly one report group, the DVIR just uploaded, before expanding it.
        LoggedInDriver.waitFor(() -> reports.getExpandableListAdapter() != null && reports.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(1, reports.getExpandableListAdapter().getGroupCount());
        reports.expandGroup(0);
        // The first child row's texts must include the defective point's name.
        assertEquals(true, LoggedInDriver.texts(reports.getExpandableListAdapter().getChildView(0, 0, true, null, reports)).contains("Belts"));
    }

    @Test
    public void aFormsAreaAndPointAreEditedOnTheManageScreen() throws Exception {
        // Starts on the perform screen so the manage screen is opened for this DVIR.
        PerformDvirActivity perform = (PerformDvirActivity) startInspection();
        LoggedInDriver.settle();
        // the areas list's menu entry opens the manage screen for this DVIR
        assertEquals(true, shadowOf(perform).clickMenuItem(R.id.manageDvir));
        ManageDvirActivity manage = Robolectric.buildActivity(ManageDvirActivity.class, shadowOf(perform).getNextStartedActivity()).setup().get();
        LoggedInDriver.settle();
        ExpandableListView list = manage.findViewById(R.id.expandableList);
        // The edit button on the first area's group row opens the name dialog that answer fills.
        list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.editDvirArea).performClick();
        answer(manage, "Engine bay");
        // The group is expanded before its child rows are built, and child 1 is the second point.
        list.expandGroup(0);
        LoggedInDriver.settle();
        list.getExpandableListAdapter().getChildView(0, 1, true, null, list).findViewById(R.id.editDvirPoint).performClick();
        answer(manage, "Drive belts");
        // Both names are read back from the adapter's model objects, so the edits must reach the
        // data, not just the rows.
        assertEquals("Engine bay", ((com.solnonia.vtlib.model.impl.DvirArea) list.getExpandableListAdapter().getGroup(0)).getName());
        assertEquals("Drive belts", ((com.solnonia.vtlib.model.impl.DvirPoint) list.getExpandableListAdapter().getChild(0, 1)).getName());
    }

    @Test
    public void anAreaRenamedInTheBackOfficeArrivesOnTheNextSync() throws Exception {
        // The server's first form record is the template; its first area is renamed and put back
        // before the sync.
        JsonObject template = driver.server.getRecords("api/dvir_form").get(0);
        template.getAsJsonArray("areas").get(0).getAsJsonObject().addProperty("name", "Engine bay");
        driver.server.putRecord("api/dvir_form", template);
        // The sync must bring the renamed area down before the inspection opens, since the perform
        // screen lists what the device holds.
        driver.sync();
        PerformDvirActivity perform = (PerformDvirActivity) startInspection();
        LoggedInDriver.settle();
        // The area list's texts must show the new name.
        assertEquals(true, LoggedInDriver.texts(perform.findViewById(R.id.areaListView)).contains("Engine bay"));
    }

    @Test
    public void theFormPickerLeftOpenWhenTheSystemEndedTheAppIsClosedOnReturn() throws Exception {
        ListView assets = screen.findViewById(R.id.assetDvirSelectionListView);
        LoggedInDriver.waitFor(() -> assets.getCount() > 0);
        // The form spinner of the first row is built from the adapter, as in startInspection.
        Spinner forms = assets.getAdapter().getView(0, null, assets).findViewById(R.id.dvirFormSpinner);
        forms.setSelection(0);
        // A touch-up at 0,0 with no meta state on position 0 is what brings up the log form
        // dialog.
        forms.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        LoggedInDriver.settle();
        assertEquals(true, screen.getFragmentManager().findFragmentByTag("LogFormDialog") != null);
        // the system saves the screen, ends the app, and restores the screen when the driver returns
        android.os.Bundle state = new android.os.Bundle();
        // Saves the screen's state through instrumentation, as the system would before ending the
        // app.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        // A new screen is set up from the saved bundle, so only what the state carries comes back.
        Activity restored = Robolectric.buildActivity(SelectDvirFormActivity.class).setup(state).get();
        LoggedInDriver.settle();
        // The restored screen must not bring the log form dialog back.
        assertEquals(null, restored.getFragmentManager().findFragmentByTag("LogFormDialog"));
    }

    @Test
    public void anEmailedDvirGoesToTheReceiversWithTheDriverOnCopy() throws Exception {
        // the phone's mail app
        android.content.ComponentName compose = new android.content.ComponentName("com.example.mail", "com.example.mail.Compose");
        // A compose activity answering ACTION_SENDTO on mailto is registered, so a mail intent has
        // somewhere to resolve.
        android.content.IntentFilter mailto = new android.content.IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(compose);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(compose, mailto);
        driver.session.getPreferences().setPdfReceiverEmail("office@fleet.example");
        // Clears earlier started activities, so the next one read is the one emailDvir starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        com.solnonia.vtlib.app.VtApplication.getInstance().getAppComponent().getDvirManager()
                .emailDvir(new com.solnonia.vtlib.model.impl.Dvir().setStartTime(org.joda.time.DateTime.now()), driver.session);
        // The started activity wraps the mail intent in its EXTRA_INTENT extra, as a chooser does;
        // the addresses are read from that inner intent.
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The first To address is the PDF receiver from the preferences, and the first CC is the
        // logged-in user.
        assertEquals("office@fleet.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(LoggedInDriver.USER, email.getStringArrayExtra(Intent.EXTRA_CC)[0]);
    }

    /** Types the answer into the manage screen's name dialog and taps OK. */
    private static void answer(Activity manage, String text) throws InterruptedException {
        // Settles first so the name dialog's fragment is added before the fragments are scanned.
        LoggedInDriver.settle();
        android.app.Dialog input = null;
        // Keeps the dialog of the last TextInputDialog found; with none, input stays null and
        // findViewById below throws.
        for (android.app.Fragment f : manage.getFragmentManager().getFragments()) {
            if (f instanceof com.solnonia.vtlib.dialogs.TextInputDialog) input = ((DialogFragment) f).getDialog();
        }
        ((EditText) input.findViewById(R.id.edit_text)).setText(text);
        ((android.app.AlertDialog) input).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoggedInDriver.settle();
    }

    /**
     * Depth-first search for a TextView, buttons included, whose text equals the given text
     * exactly, clicking it.
     */
    private static boolean click(View view, String text) {
        // Returns performClick's result, so a match with no click listener gives false and the
        // parent's loop goes on to its next child.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return view.performClick();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) if (click(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        }
        // Reached when neither this view nor any descendant was clicked.
        return false;
    }
}
