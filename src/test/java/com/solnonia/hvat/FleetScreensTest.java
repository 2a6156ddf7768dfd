/*
 * Runs the fleet screens as a logged-in driver: each test opens a LoggedInDriver in
 * try-with-resources, seeds records on its server, builds a screen with Robolectric, clicks
 * through it, and checks the views or what the server received. The screens load and upload
 * through the sync framework. Tests therefore call HostSyncFramework.runRequestedSyncs or
 * driver.sync and poll with LoggedInDriver.waitFor instead of expecting results right after a
 * click. json parses the tests' single-quoted literals through Gson's lenient parseString, and
 * idle drains the main looper so that posted dialogs and fragment transactions run.
 */
package com.solnonia.hvat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnonia.hvat.alerts.AlertActivity;
import com.solnonia.hvat.asset.lastreport.AssetActivity;
import com.solnonia.hvat.asset.map.AssetMapActivity;
import com.solnonia.hvat.commandalkon.CmdMainActivity;
import com.solnonia.hvat.commandalkon.prefs.CommandStatePrefs;
import com.solnonia.hvat.commandalkon.state.CommandAlkonState;
import com.solnonia.hvat.jobsite.AddOrEditJobSiteActivity;
import com.solnonia.hvat.jobsite.JobSiteListActivity;
import com.solnonia.hvat.location.LocationActivity;
import com.solnonia.hvat.mileage.MileageActivity;
import com.solnonia.hvat.mileage.MileageRecordingService;
import com.solnonia.vtlib.app.HostSyncFramework;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.Mileage;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.sync.model.SyncType;
import org.joda.time.DateTime;
import org.robolectric.shadows.ShadowDialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hvat.workorder.AddOrEditWorkOrderActivity;
import com.solnonia.hvat.workorder.CheckInActivity;
import com.solnonia.hvat.workorder.WorkOrderListActivity;
import com.solnonia.vtlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.gmaps.StandInGoogleMap;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/** The fleet screens for a logged-in driver against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FleetScreensTest {

    /** A 1x1 PNG, as the signature screen hands back its drawing. */
    private static final String SIGNATURE =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    @Test
    public void workOrderIsListedCheckedInSignedAndClosed() throws Exception {
        // Closing the driver at the end of the block ends the session even when an assertion
        // fails.
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // putRecord returns the stored record, and its server-assigned id links the work order
            // below to this site.
            JsonObject site = driver.server.putRecord("api/jobsites", json("{name:'North Yard',street:'1 Main St',city:'Springfield',state:'IL',postalCode:'62701'}"));
            driver.server.putRecord("api/workorders", json("{description:'Pour slab',userId:1,jobSiteId:" + site.get("id") + "}"));

            Activity list = Robolectric.buildActivity(WorkOrderListActivity.class).setup().get();
            // The list's sync request pulls the seeded work order down into the app.
            HostSyncFramework.runRequestedSyncs();
            ListView rows = list.findViewById(android.R.id.list);
            // The adapter fills asynchronously, so the test waits before inflating a row.
            LoggedInDriver.waitFor(() -> rows.getAdapter().getCount() > 0);
            // A null convertView makes the adapter inflate a fresh row for position 0.
            android.view.View row = rows.getAdapter().getView(0, null, rows);
            String shown = LoggedInDriver.texts(row);
            assertTrue(shown, shown.contains("Pour slab") && shown.contains("North Yard"));

            // The row's check-in button starts CheckInActivity, built below from that recorded
            // intent.
            row.findViewById(R.id.workorderActionCheckInBtn).performClick();
            Intent open = shadowOf(list).getNextStartedActivity();
            Activity checkIn = Robolectric.buildActivity(CheckInActivity.class, open).setup().get();
            checkIn.findViewById(R.id.checkInButton).performClick();
            checkIn.findViewById(R.id.changeSignatureBtn).performClick();
            // Answers the signature screen with the drawing encoded as Base64 text in
            // EXTRA_SIGNATURE_RESULT_KEY.
            shadowOf(checkIn).receiveResult(shadowOf(checkIn).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("EXTRA_SIGNATURE_RESULT_KEY", SIGNATURE));
            checkIn.findViewById(R.id.workOrderCloseBtn).performClick();
            // Lets the confirm dialog fragment commit, otherwise findFragmentByTag returns null.
            idle();
            DialogFragment confirm = (DialogFragment) checkIn.getFragmentManager().findFragmentByTag("ConfirmActionClose");
            ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();

            // Uploads the closed order, so the server's copy can be checked.
            driver.sync();
            List<JsonObject> held = driver.server.getRecords("api/workorders");
            // The last record is the one the upload wrote.
            JsonObject order = held.get(held.size() - 1);
            // The server keeps the signature as a file name ending in .png rather than the Base64
            // text.
            assertTrue(order.toString(), order.get("signature").getAsString().endsWith(".png"));
            // A timestamp of zero milliseconds reads as 1970, so these checks require the close
            // and the check-in to have set real times.
            assertTrue(order.toString(), !order.get("completedTime").getAsString().startsWith("1970")
                    && !order.get("actualStartTime").getAsString().startsWith("1970"));
        }
    }

    @Test
    public void newWorkOrderKeepsTheJobSiteItIsOpenedFor() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // two gates of one yard: two job sites at the same address
            JobSite south = new JobSite().setName("South Gate");
            VtApplication.getInstance().getAppComponent().getJobSiteDao().insert2(new JobSite().setName("North Gate").setFullAddress("1 Main St"));
            VtApplication.getInstance().getAppComponent().getJobSiteDao().insert2(south.setFullAddress("1 Main St"));
            Activity form = Robolectric.buildActivity(AddOrEditWorkOrderActivity.class,
                    new Intent().putExtra("jobSiteId", south.getLocalId())).setup().get();
            // Waits until the spinner has more than two entries, so both sites have loaded before
            // the name is read.
            LoggedInDriver.waitFor(() -> ((Spinner) form.findViewById(R.id.workOrderJobSiteSp)).getCount() > 2);
            // Both sites share one address, so the name shows the site was picked by its id rather
            // than by address.
            assertEquals("South Gate", ((TextView) form.findViewById(R.id.workOrderJobSiteName)).getText().toString());
        }
    }

    @Test
    public void jobSiteIsAddedByAnAdminAndRefusedToADriver() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
            // The permissions the login stores for the user (AccountCreator): a driver may not add job sites.
            accounts.setUserData(driver.session.getAccount(), "KEY_USER_PERMISSIONS", "PERM_IS_DRIVER");
            Activity list = Robolectric.buildActivity(JobSiteListActivity.class).setup().get();
            // The add button is hidden for a driver-only permission set.
            assertEquals(View.GONE, list.findViewById(R.id.add_jobsite_btn).getVisibility());

            // The permission list is comma-separated, and the admin permission is added to the
            // driver one.
            accounts.setUserData(driver.session.getAccount(), "KEY_USER_PERMISSIONS", "PERM_IS_DRIVER,PERM_IS_ACCOUNT_ADMIN");
            // A new activity is built because the button's visibility is decided when the screen
            // is set up.
            list = Robolectric.buildActivity(JobSiteListActivity.class).setup().get();
            list.findViewById(R.id.add_jobsite_btn).performClick();
            Activity form = Robolectric.buildActivity(AddOrEditJobSiteActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
            // OK with empty fields shows the required-address error and saves nothing.
            form.findViewById(R.id.add_jobsite_ok).performClick();
            // Lets the error dialog show, so getLatestDialog returns it.
            idle();
            String error = LoggedInDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(error, error.contains(form.getString(R.string.error_required_address)));

            ((EditText) form.findViewById(R.id.add_jobsite_name)).setText("South Pit");
            ((EditText) form.findViewById(R.id.add_jobsite_street_address)).setText("9 Quarry Rd, Springfield, IL");
            form.findViewById(R.id.add_jobsite_ok).performClick();
            // The new site is uploaded by the sync it requested, after which the server holds it.
            HostSyncFramework.runRequestedSyncs();
            assertTrue(driver.server.getRecords("api/jobsites").toString(), driver.server.getRecords("api/jobsites").stream()
                    .anyMatch(r -> r.get("name").getAsString().equals("South Pit")));
        }
    }

    @Test
    public void alertsOfTheDataDateAreListed() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // the fleet's events on the server: one an hour ago, one ten days ago (before the list's week)
            driver.server.putRecord("api/v2/geoEvent", json("{assetId:1,assetName:'Truck 101',name:'Zone entry',zoneName:'North Yard',"
                    + "zoneDir:'IN',position:'POINT (-100 40)',date:'" + DateTime.now().minusHours(1) + "'}"));
            // Ten days old, so it falls outside the week the list shows.
            driver.server.putRecord("api/v2/geoEvent", json("{assetId:2,assetName:'Truck 202',name:'Zone exit',zoneName:'North Yard',"
                    + "zoneDir:'OUT',position:'POINT (-100 40)',date:'" + DateTime.now().minusDays(10) + "'}"));

            Activity alerts = Robolectric.buildActivity(AlertActivity.class).setup().get();
            HostSyncFramework.runRequestedSyncs();
            ListView rows = alerts.findViewById(android.R.id.list);
            LoggedInDriver.waitFor(() -> rows.getAdapter().getCount() > 0);
            // Only the event from an hour ago is listed.
            assertEquals(1, rows.getAdapter().getCount());
            // The empty view keeps the no-alerts text even while rows are present.
            assertEquals(alerts.getString(R.string.alert_no_alerts), ((TextView) alerts.findViewById(android.R.id.empty)).getText().toString());
            String shown = LoggedInDriver.texts(rows.getAdapter().getView(0, null, rows));
            // "IN" is the zone direction of the recent event.
            assertTrue(shown, shown.contains("Truck 101") && shown.contains("IN"));
        }
    }

    @Test
    public void assetLastReportShows() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            DateTime report = DateTime.now().minusHours(2);
            // The asset carries both a last report time and a last fact at latitude 41.88,
            // longitude -87.63.
            driver.server.putRecord("api/assets", json("{name:'Truck 303',assetType:'Vehicle',formIds:[],visibilitySetIds:[1],lastReport:'"
                    + report + "',lastFact:{position:'POINT (-87.63 41.88)',eventTime:'" + report + "'}}"));

            Activity screen = Robolectric.buildActivity(AssetActivity.class).setup().get();
            HostSyncFramework.runRequestedSyncs();
            ListView rows = screen.findViewById(android.R.id.list);
            // Waits for more than two rows; row 0 is then read as Truck 303.
            LoggedInDriver.waitFor(() -> rows.getAdapter().getCount() > 2);
            View row = rows.getAdapter().getView(0, null, rows);
            String shown = LoggedInDriver.texts(row);
            // The row shows the report's date as month/day/year.
            assertTrue(shown, shown.contains("Truck 303") && shown.contains(report.toString("MM/dd/yyyy")));

            // A tap on the row starts the map, passing the asset's position.
            rows.performItemClick(row, 0, rows.getAdapter().getItemId(0));
            Intent map = shadowOf(screen).getNextStartedActivity();
            assertEquals(AssetMapActivity.class.getName(), map.getComponent().getClassName());
            // The latitude travels as a float, hence the 0.001 tolerance.
            assertEquals(41.88f, map.getFloatExtra("com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LAT", 0), 0.001f);
        }
    }

    /** The host's part: Google Play services, installed and current on the phone (the maps engine is the stand-in). */
    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class HostPlayServices {
        /**
         * Always reports SUCCESS, so the map code goes on without asking the user to install or
         * update Play services.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = HostPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void assetMapOpensOnTheTappedAssetsPosition() throws Exception {
        StandInGoogleMap google = StandInGoogleMap.install();
        try (LoggedInDriver driver = new LoggedInDriver()) {
            FeatureInfo openGlEs2 = new FeatureInfo();   // the phone's graphics, as the map needs them
            // reqGlEsVersion keeps the major version in the upper 16 bits, so this value is
            // version 2.0.
            openGlEs2.reqGlEsVersion = 0x20000;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(openGlEs2);
            // the position the asset list hands over for a tapped asset
            Intent open = new Intent(RuntimeEnvironment.getApplication(), AssetMapActivity.class)
                    .putExtra("com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LAT", 41.88f)
                    .putExtra("com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LNG", -87.63f);
            // The screen is opened straight from an intent carrying the two map-center extras, as
            // the asset list sends them.
            Robolectric.buildActivity(AssetMapActivity.class, open).setup();
            // Lets map-ready callbacks posted to the main looper run before the camera is read.
            idle();
            // The camera target comes from the float extras, hence the 0.001 tolerance.
            assertEquals(41.88, google.map.getCameraPosition().target.latitude, 0.001);
            assertEquals(-87.63, google.map.getCameraPosition().target.longitude, 0.001);
        }
    }

    @Test
    public void locationScreenKeepsTrackingOnWhileShown() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            Application app = RuntimeEnvironment.getApplication();
            org.robolectric.android.controller.ActivityController<LocationActivity> screen =
                    Robolectric.buildActivity(LocationActivity.class).setup();
            // setup() starts VtService with overrideTrackingServiceOn true while the screen is
            // shown.
            Intent keepTracking = shadowOf(app).getNextStartedService();
            assertEquals(VtService.class.getName(), keepTracking.getComponent().getClassName());
            assertTrue(keepTracking.getBooleanExtra("overrideTrackingServiceOn", false));
            screen.pause();
            // Pausing starts the service again with the flag false; the default true makes a
            // missing extra fail.
            assertTrue(!shadowOf(app).getNextStartedService().getBooleanExtra("overrideTrackingServiceOn", true));
        }
    }

    @Test
    public void mileageTripIsStartedAndStopped() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            Application app = RuntimeEnvironment.getApplication();
            // The system's part of bindService: the recording service's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MileageRecordingService.class),
                    Robolectric.buildService(MileageRecordingService.class).create().get().onBind(null));
            Activity screen = Robolectric.buildActivity(MileageActivity.class).setup().get();
            // Starting a trip writes a recording Mileage row, read back from the provider.
            screen.findViewById(R.id.mileageStartButton).performClick();
            idle();
            Mileage trip = (Mileage) VtApplication.getInstance().getAppComponent().getMileageProvider().findAll().get(0);
            assertTrue(trip.isRecording());
            // The trip list shows the running trip with its start
            ListView trips = screen.findViewById(R.id.sqliteListView);
            LoggedInDriver.waitFor(() -> trips.getAdapter().getCount() > 0);
            View row = trips.getAdapter().getView(0, null, trips);
            // The list shows the start time as MM/dd/yy with a 12-hour clock and AM or PM.
            assertEquals(trip.getStartTime().toString("MM/dd/yy hh:mm:ss a"), ((TextView) row.findViewById(R.id.startTime)).getText().toString());
            // A running trip shows dashes where the stop time goes.
            assertEquals("--------", ((TextView) row.findViewById(R.id.stopTime)).getText().toString());

            screen.findViewById(R.id.mileageStopButton).performClick();
            idle();
            // Stop asks for confirmation first; this dialog is an AppCompat AlertDialog, not a
            // framework one.
            DialogFragment confirm = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ConfirmationCheckOutDialog");
            ((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            trip = (Mileage) VtApplication.getInstance().getAppComponent().getMileageProvider().findAll().get(0);
            // The stop time may equal the start time but not be earlier, hence the one-millisecond
            // margin.
            assertTrue(!trip.isRecording() && trip.getStopTime().isAfter(trip.getStartTime().minusMillis(1)));
        }
    }

    @Test
    public void waterAddedIsSentWithItsUnitAndAmount() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // the truck is loading: water may be added
            CommandStatePrefs.getInstance(RuntimeEnvironment.getApplication()).setCurrentState(CommandAlkonState.LDS);
            Activity screen = Robolectric.buildActivity(CmdMainActivity.class).setup().get();
            // The button is enabled because the state is LDS.
            assertTrue(screen.findViewById(R.id.waterAddedBtn).isEnabled());
            screen.findViewById(R.id.waterAddedBtn).performClick();
            idle();
            AlertDialog water = (AlertDialog) ShadowDialog.getLatestDialog();
            ((Spinner) water.findViewById(R.id.unitSpinner)).setSelection(1);
            ((EditText) water.findViewById(R.id.valueEt)).setText("20");
            water.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The status is sent asynchronously, so the test waits until the server has a record.
            LoggedInDriver.waitFor(() -> !driver.server.getRecords("api/command_status").isEmpty());
            JsonObject sent = driver.server.getRecords("api/command_status").get(0);
            // The four fields are joined with spaces, so one comparison checks type, unit, amount
            // and state.
            assertEquals("WAT Gallon 20 LDS", sent.get("cfType").getAsString() + " " + sent.get("cfUnit").getAsString()
                    + " " + sent.get("cfValue").getAsString() + " " + sent.get("cfStatus").getAsString());
        }
    }

    @Test
    public void truckStatusMovesToTheNextStateAndTheServerHoldsIt() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            Application app = RuntimeEnvironment.getApplication();
            JsonObject site = driver.server.putRecord("api/jobsites", json("{name:'North Yard',street:'1 Main St'}"));
            driver.server.putRecord("api/workorders", json("{description:'Pour slab',userId:1,jobSiteId:" + site.get("id") + "}"));
            // The work order must be downloaded first; the test then runs the requested syncs
            // itself.
            VtApplication.getInstance().getAppComponent().getSyncManager().requestWorkOrderSync(SyncType.INCREMENTAL_SYNC, driver.session);
            HostSyncFramework.runRequestedSyncs();

            Activity screen = Robolectric.buildActivity(CmdMainActivity.class).setup().get();
            // The expected state is computed from the stored state, so the test follows whatever
            // state the prefs hold.
            CommandAlkonState next = CommandStatePrefs.getInstance(app).getCurrentState().next();
            // Each state's button carries the state's name as its tag.
            Button nextButton = screen.getWindow().getDecorView().findViewWithTag(next.name());
            assertTrue(nextButton.isEnabled());
            nextButton.performClick();
            LoggedInDriver.waitFor(() -> !driver.server.getRecords("api/command_status").isEmpty());
            // The app's stored state moves forward and the server gets the same name in cfStatus.
            assertEquals(next, CommandStatePrefs.getInstance(app).getCurrentState());
            assertEquals(next.name(), driver.server.getRecords("api/command_status").get(0).get("cfStatus").getAsString());
        }
    }

    static JsonObject json(String text) {
        // Gson's parseString is lenient, so the tests' literals may use single quotes and unquoted
        // names.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static void idle() {
        // Runs everything queued on the main looper, such as dialog shows and fragment commits.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
