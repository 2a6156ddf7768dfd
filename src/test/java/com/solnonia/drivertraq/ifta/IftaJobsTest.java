package com.solnonia.drivertraq.ifta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.drivertraq.driver_documents.DriverDocumentListActivity;
import com.solnonia.drivertraq.driver_documents.addoredit.AddOrEditDocumentActivity;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.R;

import java.io.OutputStream;
import java.util.Arrays;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IFTA quarter summary with the server's trips, and a fuel receipt added from it. */
@RunWith(RobolectricTestRunner.class)
public class IftaJobsTest {
    private LoggedInDriver driver;

    /** Logged in with the account's IFTA flag, Truck 101 (server id 1) the day's vehicle. */
    @Before
    public void logIn() throws Exception {
        driver = new LoggedInDriver();
        driver.openDashboardWithVehicle();
        // the device's shared storage: the public folders sit under the external storage root
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory("").toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        driver.close();
    }

    private IFTAActivity openSummary() throws InterruptedException {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
        IFTAActivity summary = Robolectric.buildActivity(IFTAActivity.class).setup().get();
        LoggedInDriver.settle();
        return summary;
    }

    /** Today's trip in Texas with Truck 101 from odometer 1000, as the server lists it. */
    private void putTrip(Number endOdometer, Number distance) {
        JsonObject trip = new JsonObject();
        trip.addProperty("assetId", "1");
        trip.addProperty("date", LocalDate.now().toString("MM/dd/yyyy"));
        trip.addProperty("state", "TX");
        trip.addProperty("startOdometer", 1000);
        trip.addProperty("endOdometer", endOdometer);
        trip.addProperty("distance", distance);
        driver.server.putRecord("api/mileage_by_state_detail", trip);
    }

    /** The trip list opened from the summary, once its total starts with totalStart, with its rows laid out. */
    private Activity openTripList(IFTAActivity summary, String totalStart) throws Exception {
        summary.findViewById(R.id.ll_trip_info).performClick();
        Activity trips = Robolectric.buildActivity(TripInfoActivity.class, shadowOf(summary).getNextStartedActivity()).setup().get();
        TextView total = trips.findViewById(R.id.tv_trip_information_total);
        LoggedInDriver.waitFor(() -> total.getText().toString().startsWith(totalStart));
        android.support.v7.widget.RecyclerView rows = trips.findViewById(R.id.recyclerview_trip_information);
        rows.measure(0, 0);
        rows.layout(0, 0, 400, 800);
        return trips;
    }

    @Test
    public void theSummaryShowsTheTripsTheServerHolds() throws Exception {
        putTrip(1250, 250);

        IFTAActivity summary = openSummary();
        LoggedInDriver.waitFor(() -> ((TextView) summary.findViewById(R.id.tv_total_distance_value)).getText().toString().startsWith("250"));
        assertEquals("250 mi", ((TextView) summary.findViewById(R.id.tv_total_distance_value)).getText().toString());

        Activity trips = openTripList(summary, "250");
        assertEquals("250 mi", ((TextView) trips.findViewById(R.id.tv_trip_information_total)).getText().toString());
        assertTrue(LoggedInDriver.texts(trips.findViewById(R.id.recyclerview_trip_information)).contains("TX"));
    }

    /** A trip's distance of ten million or more keeps its decimals (Double.toString writes it in scientific notation). */
    @Test
    public void aTripOfTenMillionMilesShowsItsDecimals() throws Exception {
        putTrip(12346678.5, 12345678.5);

        Activity trips = openTripList(openSummary(), "12,345,679");
        String shown = LoggedInDriver.texts(trips.findViewById(R.id.recyclerview_trip_information));
        assertTrue(shown, shown.contains("12,345,678.50 mi"));
    }

    /** A fleet without the IFTA feature: the summary hides the quarter and offers the call instead. */
    @Test
    public void withoutTheIftaFeatureTheSummaryOffersTheCall() throws Exception {
        // as login stores it for an account whose features leave IFTA out
        android.accounts.AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(driver.session.getAccount(), "KEY_ACCOUNT_HAS_IFTA", "false");
        IFTAActivity summary = openSummary();
        assertEquals(android.view.View.GONE, summary.findViewById(R.id.ifta_layout).getVisibility());
        summary.findViewById(R.id.call_now).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(summary).getNextStartedActivity().getAction());
    }

    @Test
    public void aFuelReceiptIsAddedWithItsStateAndAmount() throws Exception {
        IFTAActivity summary = openSummary();
        summary.findViewById(R.id.ll_fuel_receipts).performClick();
        DriverDocumentListActivity receipts = Robolectric.buildActivity(DriverDocumentListActivity.class,
                shadowOf(summary).getNextStartedActivity()).setup().get();
        LoggedInDriver.settle();
        receipts.findViewById(R.id.addDriverDocumentBtn).performClick();
        // the camera app's part: the photo written where the app asked
        Intent camera = shadowOf(receipts).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new java.io.FileOutputStream(new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                photo.getPath().substring("/external/".length())))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadowOf(receipts).receiveResult(camera, Activity.RESULT_OK, new Intent());
        AddOrEditDocumentActivity add = Robolectric.buildActivity(AddOrEditDocumentActivity.class,
                shadowOf(receipts).getNextStartedActivity()).setup().get();
        LoggedInDriver.settle();
        ((Spinner) add.findViewById(R.id.stateSpinner)).setSelection(Arrays.asList(IftaState.values()).indexOf(IftaState.TX));
        ((EditText) add.findViewById(R.id.costET)).setText("45.50");
        LoggedInDriver.settle();
        // the amount is required: the code's own message
        add.findViewById(R.id.saveDocumentBtn).performClick();
        EditText gallons = add.findViewById(R.id.gallonsET);
        assertEquals(String.format(add.getString(R.string.error_required_fields), gallons.getHint()), String.valueOf(gallons.getError()));

        gallons.setText("10");
        add.findViewById(R.id.saveDocumentBtn).performClick();
        driver.sync();
        LoggedInDriver.waitFor(add::isFinishing);
        JsonObject uploaded = driver.server.getRecords("api/driver_daily_documents").get(0);
        assertEquals("TX", uploaded.get("state").getAsString());
        // the refused first save added nothing: one photo
        assertEquals(1, uploaded.getAsJsonArray("media").size());

        // the list and the quarter totals
        DriverDocumentListActivity list = Robolectric.buildActivity(DriverDocumentListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DriverDocumentListActivity.class).putExtra("ARG_IS_FUEL_RECEIPT", true)).setup().get();
        LoggedInDriver.settle();
        assertEquals(1, ((android.widget.GridView) list.findViewById(android.R.id.list)).getCount());
        assertEquals("10.00 gal", ((TextView) list.findViewById(R.id.tv_total_gal)).getText().toString());
        assertEquals("$45.50", ((TextView) list.findViewById(R.id.tv_total_cost)).getText().toString());
        // a row bound for the recording driver, then again with the session not recording: the receipt's
        // handlers are gone, and swiping is back once it records again
        android.widget.GridView grid = list.findViewById(android.R.id.list);
        android.view.View row = grid.getAdapter().getView(0, null, grid);
        driver.session.setRecording(false);
        grid.getAdapter().getView(0, row, grid);
        assertFalse(row.findViewById(R.id.ll_wraper).hasOnClickListeners());
        driver.session.setRecording(true);
        grid.getAdapter().getView(0, row, grid);
        assertTrue(row.findViewById(R.id.swipe_layout).isEnabled() && row.findViewById(R.id.ll_wraper).hasOnClickListeners());
        IFTAActivity after = openSummary();
        assertEquals("10 gal", ((TextView) after.findViewById(R.id.tv_total_fuel_value)).getText().toString());
    }
}
