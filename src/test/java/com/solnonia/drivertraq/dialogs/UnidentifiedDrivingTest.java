/*
 * Logs a driver in, then runs the splash login step so the account's unidentified-driver session
 * exists. A three-record trip that ended two hours ago is fed to UnidentifiedEventProcessor. In
 * the first test the driver opens the pending icon on a new dashboard, picks the one suggestion,
 * and accepts it as Driving with a note. The test then checks the driver's history and the synced
 * records. The second test holds RxJava's io scheduler so the same trip can be handed over twice
 * before either run starts. It checks that only one Driving entry is recorded for the unidentified
 * user.
 */
package com.solnonia.drivertraq.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pt.sdk.EventParam;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.vbus.utils.UnidentifiedEventProcessor;
import com.solnonia.vtlib.vbus.utils.VbusDataCache;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Driving the vehicle's device recorded while nobody was logged in becomes unidentified driving; the
 * driver claims it from the pending icon, accepts it as Driving, and it lands in the driver's log and on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class UnidentifiedDrivingTest {
    /** One of the records the vehicle's device stores while no phone is connected. */
    private static VbusData stored(EventParam event, DateTime time, int speed, double odometer) {
        // Each record has the same VIN in both the vin and origin-VIN fields and a fixed position;
        // only the event type, time, speed and odometer vary.
        VbusData data = new VbusData().setVin("1FUJGLDR5CLBP8834").setLatitude(40.0).setLongitude(-100.0);
        data.setIsLocked(true);
        data.setOriginVbusVin("1FUJGLDR5CLBP8834");
        data.setOriginEventType(event.toString());
        data.setOriginVbusTime(time);
        data.setOriginSpeed(speed);
        data.setOriginVbusOdometer(odometer);
        return data;
    }

    /** An hour's drive that ended two hours ago. */
    private static List<VbusData> trip(DateTime now) {
        // Start at now-3h (speed 50, odometer 1000), a periodic record at now-150 min (speed 80,
        // 1040), and the end at now-2h (speed 0, 1090): 90 odometer units over one hour.
        return new ArrayList<>(Arrays.asList(stored(EventParam.EV_TRIP_START, now.minusHours(3), 50, 1000),
                stored(EventParam.EV_PERIODIC, now.minusMinutes(150), 80, 1040), stored(EventParam.EV_TRIP_END, now.minusHours(2), 0, 1090)));
    }

    @Test
    public void unidentifiedDrivingAcceptedAsDrivingJoinsTheDriversLogAndIsSynced() throws Exception {
        // Closing the driver stops its backend server after the test.
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // Taken after LoggedInDriver has built the app, so the session manager and DAO are the
            // ones the screens use.
            AppComponent component = VtApplication.getInstance().getAppComponent();
            // The splash's login step (launch type 0) sets up the account's unidentified-driver account.
            Intent login = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                    .putExtra("launch_type", 0).putExtra("account_name", LoggedInDriver.USER);
            // launch_type 0 with the account name runs the splash's login step for this user.
            Robolectric.buildActivity(SplashActivity.class, login).setup();
            // Waits until the login step has created the unidentified-driver session.
            LoggedInDriver.waitFor(() -> component.getSessionManager().getUnidentifiedDriverSession() != null);
            // This dashboard picks the vehicle and is then taken through its whole lifecycle, so
            // only the one built next stays live.
            driver.openDashboardWithVehicle().pause().stop().destroy();
            // Back on the dashboard later, the chosen vehicle is the device's last vehicle.
            ActivityController<MainActivityDrawer> shown = Robolectric.buildActivity(MainActivityDrawer.class).setup();

            // Once connected, the device hands over its stored trip: an hour's drive that ended two hours ago.
            DateTime now = DateTime.now();
            // A fresh trip list is passed for each call.
            UnidentifiedEventProcessor.INSTANCE.computeUnidentified(trip(now));
            // An asset connect time still in 1970 means it has not moved off the epoch, so the
            // test waits for a later year.
            LoggedInDriver.waitFor(() -> VbusDataCache.getAssetConnectTime().getYear() > 1970);

            // Moves the clock on from earlier taps before the pending icon is tapped.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            shown.get().findViewById(R.id.home_bar_pending).performClick();
            FragmentManager fm = shown.get().getFragmentManager();
            // The claims dialog is registered under its class's simple name.
            LoggedInDriver.waitFor(() -> fm.findFragmentByTag(HistorySuggestionsDialog.class.getSimpleName()) != null);
            DialogFragment claims = (DialogFragment) fm.findFragmentByTag(HistorySuggestionsDialog.class.getSimpleName());
            ListView rows = claims.getDialog().findViewById(android.R.id.list);
            // Rows load in the background; the single trip must give exactly one row.
            LoggedInDriver.waitFor(() -> rows.getCount() > 0);
            assertEquals(1, rows.getCount());
            // The row view comes straight from the adapter and is clicked, since the list inside
            // the dialog is not laid out.
            rows.getAdapter().getView(0, null, rows).performClick();

            LoggedInDriver.waitFor(() -> fm.findFragmentByTag("EditSuggestionAccept") != null);
            android.app.Dialog accept = ((DialogFragment) fm.findFragmentByTag("EditSuggestionAccept")).getDialog();
            // Chooses Driving as the duty the claimed time becomes.
            accept.findViewById(R.id.select_duty_driving).performClick();
            ((EditText) accept.findViewById(R.id.noteET)).setText("my trip");
            accept.findViewById(R.id.accept_button).performClick();
            // The accept dialog closes once the claim is saved.
            LoggedInDriver.waitFor(() -> !accept.isShowing());

            // User 1 is the logged-in driver, the same userId checked on the server records below;
            // the first Driving entry is taken.
            IDriverHistory claimed = component.getDriverHistoryDao().findAllByUser(1).stream()
                    .filter(h -> h.getEventType() == EventType.Driving).findFirst().orElse(null);
            // Compared in whole seconds: the claimed Driving starts when the trip started, now-3h.
            assertEquals(now.minusHours(3).getMillis() / 1000, claimed.getEventTime().getMillis() / 1000);
            // it ends when the trip did (the editor closes it a second before the trip's end)
            assertTrue(component.getDriverHistoryDao().findAllByUser(1).stream().anyMatch(h -> h.getEventType() == EventType.OffDuty
                    && Math.abs(h.getEventTime().getMillis() - now.minusHours(2).getMillis()) <= 1000));
            // sync runs a FULL_SYNC and idles the main looper, so the new history is sent before
            // the server is asked.
            driver.sync();
            // The failure message lists the synced history records.
            assertTrue(driver.server.getRecords("api/driver_history").toString(), driver.server.getRecords("api/driver_history").stream()
                    .anyMatch(r -> r.get("userId").getAsLong() == 1 && "Driving".equals(r.get("eventType").getAsString())));
            // Tears down the second dashboard before the driver is closed.
            shown.pause().stop().destroy();
        }
    }

    /**
     * Checks that two hand-overs of the same trip, queued before any work starts, record the trip
     * once.
     */
    @Test
    public void aTripHandedOverTwiceBeforeTheFirstRunStartsIsRecordedOnce() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            AppComponent component = VtApplication.getInstance().getAppComponent();
            // The same splash login step as in the first test, so the unidentified-driver session
            // exists.
            Robolectric.buildActivity(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                    .putExtra("launch_type", 0).putExtra("account_name", LoggedInDriver.USER)).setup();
            LoggedInDriver.waitFor(() -> component.getSessionManager().getUnidentifiedDriverSession() != null);
            // the device hands its stored trip over twice before the background thread takes up the first
            TestScheduler io = new TestScheduler();
            // While this handler is set, io work is queued on the TestScheduler; neither call
            // below runs until triggerActions.
            RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
            DateTime now = DateTime.now();
            UnidentifiedEventProcessor.INSTANCE.computeUnidentified(trip(now));
            UnidentifiedEventProcessor.INSTANCE.computeUnidentified(trip(now));
            // Both queued runs start here. The handler is reset right after, so later io work in
            // this and other tests uses the normal scheduler.
            io.triggerActions();
            RxJavaPlugins.reset();
            // Waits until the processor no longer reports itself as computing.
            LoggedInDriver.waitFor(() -> !UnidentifiedEventProcessor.INSTANCE.getComputing());
            // The unidentified driver's server id is the user the DAO files the trip under.
            long unidentified = component.getSessionManager().getUnidentifiedDriverSession().getPreferences().getUserServerId();
            // One hour's drive handed over twice must give exactly one Driving entry.
            assertEquals(1, component.getDriverHistoryDao().findAllByUser(unidentified).stream()
                    .filter(h -> h.getEventType() == EventType.Driving).count());
        }
    }
}
