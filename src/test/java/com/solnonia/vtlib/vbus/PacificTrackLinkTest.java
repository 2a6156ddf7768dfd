/*
 * Drives the app's link to a Bluetooth LE tracker end to end under Robolectric, with TrackerPeer
 * playing the device. Each test starts the stub backend and logs in through the peer. It then
 * calls connectFromTheDashboard, which accepts the dashboard's connect prompt and builds
 * VbusService from the intent the app fired. Most tests wait for the peer to hear the settings
 * frame "RSV" before sending live-event frames or issuing SDK requests through TrackerService.
 * Results are read from EventBus sticky events, the driver history DAO, the data-collection log,
 * and the outcome list filled by outcome(). The service and backend are shut down after every
 * test.
 */
package com.solnonia.vtlib.vbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.pt.sdk.BaseStatus;
import com.pt.sdk.DateTimeParam;
import com.pt.sdk.StatusHandler;
import com.pt.sdk.TrackerService;
import com.pt.sdk.request.GetDeviceStatus;
import com.pt.sdk.request.GetDiagTroubleCodes;
import com.pt.sdk.request.StartDiags;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.StartPath;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.service_vbus.VbusService;
import com.solnonia.vtlib.storage.StoragePaths;
import com.solnonia.vtlib.util.BleErrorDialogActivity;
import com.solnonia.vtlib.util.VbusProgressDialogActivity;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import stub.backend.BackendServer;

/**
 * The dashboard connects the driver's vehicle, whose ELD device is a Pacific Track tracker on Bluetooth
 * LE (played by {@link TrackerPeer}); the tracker's data arrives, and driving at speed records power-on and driving.
 * When the tracker did not answer, the error dialog's Retry connects the vehicle again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PacificTrackLinkTest {
    /**
     * The tracker's Bluetooth address, saved on the vehicle by logInWithItsVehicle and matched by
     * the peer's GATT interceptor.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:32";
    private static final String VIN = "1FUJGLDR5CLBP8834";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * Set by connectFromTheDashboard and destroyed after the test; it stays null if a test fails
     * before connecting.
     */
    private ServiceController<VbusService> service;

    /**
     * server.stop() is not guarded, so every test must start the backend before anything else can
     * throw.
     */
    @After
    public void stop() {
        if (service != null) service.destroy();
        server.stop();
    }

    @Test
    public void aPacificTrackVehicleConnectedFromTheDashboardDeliversTrackerDataAndDrivingIsRecorded() throws Exception {
        server = StartPath.startBackend();
        TrackerPeer tracker = new TrackerPeer(ADDRESS, VIN);
        AppComponent component = VtApplication.getInstance().getAppComponent();
        // Login, asset sync and 30 s of dashboard time pass before the connect prompt is accepted
        // and VbusService is created.
        connectFromTheDashboard(tracker.logInWithItsVehicle());
        // The progress screen is built from the intent the connect started, and its texts are
        // captured before the link state can change them.
        Activity progress = Robolectric.buildActivity(VbusProgressDialogActivity.class, started(VbusProgressDialogActivity.class)).setup().get();
        String named = StartPath.texts(progress.getWindow().getDecorView());
        StartPath.png(progress, new File("target/pacific-track-progress.png"));

        // synced (device info, then the settings the app sets), the tracker reports a drive at 90 km/h
        StartPath.waitFor(() -> tracker.heard("RSV"));
        // Six live events with VELO=90 and RPM=1400, sequence numbers 1 to 6; the wait below
        // expects one "$SE," acknowledgement per event, six in all.
        for (int seq = 1; seq <= 6; seq++) {
            tracker.send("$RE,SEQ=" + seq + ",EVENT=8,DATE=" + new DateTimeParam() + ",GEOLOC=1,9,40.0,-100.0,90,90,1.0,1"
                    + ",ODO=1234.5,VELO=90,ENG_HOURS=120.5,RPM=1400,LIVE_EVENT=1");
        }
        // History is looked up by the foreground session's server user id, and only automatically
        // recorded entries of the given type count.
        long user = component.getSessionManager().getForegroundSession().getPreferences().getUserServerId();
        Predicate<EventType> recorded = type -> component.getDriverHistoryDao().findAllByUser(user).stream()
                .anyMatch(h -> h.getEventType() == type && h.getRecordOrigin() == RecordOrigin.Auto);
        // no crash: the tracker's message thread records the drive and acknowledges all six events
        StartPath.waitFor(() -> recorded.test(EventType.Driving) && tracker.writes.stream().filter(w -> w.text().startsWith("$SE,")).count() == 6);

        // "Looking for Pacific Track…", or "Found Pacific Track" once the link is up
        assertTrue(named, named.contains("Looking for Pacific Track…") || named.contains("Found Pacific Track"));
        // Both the connection status and the latest vehicle data are read from sticky events, so
        // they hold the last values posted by the service.
        assertTrue(EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected());
        VbusData data = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        assertEquals(VIN, data.getVin());
        // 1234.5 is the ODO field of the live events sent above.
        assertEquals(Double.valueOf(1234.5), data.getOdometerKm());
        assertTrue(recorded.test(EventType.PowerOn) && recorded.test(EventType.Driving));
        // each automatic record's data-collection line carries the ignition the tracker doesn't report: not on
        String log = new String(Files.readAllBytes(new File(StoragePaths.logsDir, "data-collection.log").toPath()));
        for (EventType type : new EventType[] {EventType.PowerOn, EventType.Driving}) {
            String line = log.lines().filter(l -> l.contains("|Auto " + type.getLabel() + "|")).findFirst().orElse("");
            // The -1 limit keeps trailing empty fields, so index 10, the eleventh pipe-separated
            // field, is the ignition flag, expected "N".
            assertEquals(line, "N", line.split("\\|", -1)[10]);
        }

        // the screen asks for the trouble codes while the tracker is still taking the status request: it goes out after
        CountDownLatch taking = new CountDownLatch(1), asked = new CountDownLatch(1);
        // The status responder signals that the request has reached the tracker, then holds that
        // write for up to 10 s until the DTC request has been issued, and returns null so no
        // status reply is sent.
        tracker.answers.put("RST", request -> {
            taking.countDown();
            try {
                asked.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        // Counts "$RDT" control frames written so far; the baseline taken next keeps earlier DTC
        // requests out of the comparison.
        LongSupplier dtcAsks = () -> tracker.writes.stream().filter(w -> w.text().startsWith("$RDT")).count();
        long asks = dtcAsks.getAsLong();
        // The status request is fired with no handler and a 2000 ms timeout; the latch below
        // confirms it is in flight before the DTC request follows.
        TrackerService.getInstance().sendRequest(new GetDeviceStatus(), null, 2000);
        assertTrue(taking.await(10, TimeUnit.SECONDS));
        TrackerService.getInstance().sendRequest(new GetDiagTroubleCodes(), null, 2000);
        // Releasing the held status write lets the queued DTC request go out; the wait then
        // expects at least one new "$RDT" frame.
        asked.countDown();
        StartPath.waitFor(() -> dtcAsks.getAsLong() > asks);
        assertTrue(dtcAsks.getAsLong() > asks);
    }

    /** A tracker without the bus odometer: the odometer comes from GPS, and the engine hours go on from the vehicle's stored status. */
    @Test
    public void aLiveEventWithoutOdometerCarriesTheVehiclesStoredEngineHoursOn() throws Exception {
        server = StartPath.startBackend();
        // A VIN unique to this test, so the sticky vehicle data left over from another test cannot
        // satisfy the wait below.
        String vin = "1FUJGLDR5CLBP8836"; // not the other tests'
        TrackerPeer tracker = new TrackerPeer(ADDRESS, vin);
        AppComponent component = VtApplication.getInstance().getAppComponent();
        connectFromTheDashboard(tracker.logInWithItsVehicle());
        // The vehicle with remote id 1 is the one logInWithItsVehicle makes active; its stored
        // status is 1000 km and 120 engine hours, taken one hour ago.
        component.getSessionManager().setAssetStatus(new AssetStatus().setVehicleAssetId(component.getAssetManager().getAssetByRemoteId(1).getLocalId())
                .setTotalOdometerKm(1000).setTotalEngineHours(org.joda.time.Duration.standardHours(120)).setEventTime(DateTime.now().minusHours(1)));
        StartPath.waitFor(() -> tracker.heard("RSV"));
        // ODO=0 and no ENG_HOURS field, so the engine hours must come from the stored status.
        tracker.send("$RE,SEQ=1,EVENT=8,DATE=" + new DateTimeParam() + ",GEOLOC=1,9,40.0,-100.0,0,0,1.0,1,ODO=0,VELO=0,RPM=700,LIVE_EVENT=1");
        StartPath.waitFor(() -> EventBus.getDefault().getStickyEvent(VbusDataHolder.class) != null
                && vin.equals(EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData().getVin()));
        // 120 stored hours plus the one hour elapsed since the stored status gives 121, within
        // 0.01.
        assertEquals(121.0, EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData().getEngineTotalHours(), 0.01);
    }

    @Test
    public void aRequestWhoseWritesTheStackRefusedFailsAndTheNextRequestGetsTheTrackersAnswer() throws Exception {
        server = StartPath.startBackend();
        TrackerPeer tracker = new TrackerPeer(ADDRESS, VIN);
        tracker.answers.put("RDS", request -> "$SDS,STATUS=0");
        connectFromTheDashboard(tracker.logInWithItsVehicle());
        StartPath.waitFor(() -> tracker.heard("RSV"));
        List<String> outcomes = new CopyOnWriteArrayList<>();
        // the phone's Bluetooth refuses every write until the SDK gives the first diagnostics request up
        tracker.busy(true);
        // Each round advances the main looper's clock by 100 ms and sleeps 20 ms, so 40 rounds
        // cover 4 s of device time, past the 2000 ms timeout, unless an outcome arrives sooner.
        TrackerService.getInstance().sendRequest(new StartDiags(), outcome(outcomes, "first"), 2000);
        for (int i = 0; i < 40 && outcomes.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Writes succeed again, so the second request reaches the peer and gets the "$SDS" answer
        // registered above.
        tracker.busy(false);
        TrackerService.getInstance().sendRequest(new StartDiags(), outcome(outcomes, "second"), 2000);
        StartPath.waitFor(() -> outcomes.size() == 2);
        // Order matters: the first request must have failed before the second is answered.
        assertEquals(List.of("first failed", "second answered"), outcomes);
    }

    @Test
    public void aDiagnosticsDumpEndedBeforeTheTrackerSentItsDeviceInfoIsReportedFailed() throws Exception {
        server = StartPath.startBackend();
        TrackerPeer tracker = new TrackerPeer(ADDRESS, VIN);
        // A responder returning null makes the peer send nothing, so the device info never
        // arrives.
        tracker.answers.put("RDI", request -> null); // the tracker is slow to send its device info
        tracker.answers.put("RDS", request -> "$SDS,STATUS=0");
        connectFromTheDashboard(tracker.logInWithItsVehicle());
        StartPath.waitFor(() -> tracker.heard("RDI"));
        List<String> outcomes = new CopyOnWriteArrayList<>();
        // The test listens on the local broadcast manager for both the completed and the failed
        // dump actions and records each action received.
        IntentFilter filter = new IntentFilter("com.pt.FUP.ACTION_DIAG_DUMP_COMPLETED");
        filter.addAction("com.pt.FUP.ACTION_DIAG_DUMP_FAILED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent.getAction());
            }
        }, filter);
        TrackerService.getInstance().runDiags();
        StartPath.waitFor(() -> tracker.heard("RDS"));
        // Two dump frames, the second with an empty payload; the only broadcast expected is the
        // failure one.
        tracker.send("$RDD,SEQ=1,PAYLOAD=RPM%3D1450");
        tracker.send("$RDD,SEQ=2,PAYLOAD=");
        StartPath.waitFor(() -> !outcomes.isEmpty());
        assertEquals(List.of("com.pt.FUP.ACTION_DIAG_DUMP_FAILED"), outcomes);
    }

    @Test
    public void aRequestWhoseWriteThrewFailsAndTheNextRequestGetsTheTrackersAnswer() throws Exception {
        server = StartPath.startBackend();
        TrackerPeer tracker = new TrackerPeer(ADDRESS, VIN);
        tracker.answers.put("RDS", request -> "$SDS,STATUS=0");
        connectFromTheDashboard(tracker.logInWithItsVehicle());
        StartPath.waitFor(() -> tracker.heard("RSV"));
        List<String> outcomes = new CopyOnWriteArrayList<>();
        // While set, the peer's write callback throws on each write the SDK makes.
        tracker.throwing = true;
        TrackerService.getInstance().sendRequest(new StartDiags(), outcome(outcomes, "first"), 2000);
        StartPath.waitFor(() -> !outcomes.isEmpty());
        tracker.throwing = false;
        TrackerService.getInstance().sendRequest(new StartDiags(), outcome(outcomes, "second"), 2000);
        StartPath.waitFor(() -> outcomes.size() == 2);
        assertEquals(List.of("first failed", "second answered"), outcomes);
    }

    /**
     * Records "<name> answered" on a status or "<name> failed" on an error into the shared list,
     * so the list's order shows which request ended how.
     */
    private static StatusHandler outcome(List<String> outcomes, String request) {
        return new StatusHandler() {
            public void onRecv(Context context, BaseStatus status) {
                outcomes.add(request + " answered");
            }

            public void onError(Context context) {
                outcomes.add(request + " failed");
            }
        };
    }

    /** 30 s after it opens, the dashboard offers to connect the vehicle; the system starts the service it asks for. */
    private void connectFromTheDashboard(Activity home) throws InterruptedException {
        // 30 rounds of one second of looper time make up the 30 s the dashboard waits before its
        // prompt; each 30 ms sleep gives background threads real time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(30);
        }
        // The prompt is found by its fragment tag; its positive button asks the system to start
        // the service.
        DialogFragment connect = (DialogFragment) home.getFragmentManager().findFragmentByTag("VbusConfirmConnectDialog");
        ((AlertDialog) connect.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartPath.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VbusService.class.getName(), start.getComponent().getClassName());
        // The service is built from the captured intent with start id 1; the retry test later
        // restarts it with start id 2.
        service = Robolectric.buildService(VbusService.class, start).create().startCommand(0, 1);
    }

    /** The next activity the app started of this class. */
    private Intent started(Class<? extends Activity> type) {
        // Skips any other activities started earlier until it reaches one of the requested class.
        Intent shown = shadowOf(app).getNextStartedActivity();
        while (!type.getName().equals(shown.getComponent().getClassName())) shown = shadowOf(app).getNextStartedActivity();
        return shown;
    }

    @Test
    public void retryAfterTheConnectionTimedOutConnectsTheVehicleOnceItsTrackerAnswers() throws Exception {
        server = StartPath.startBackend();
        String vin = "1FUJGLDR5CLBP8835"; // not the other test's, whose data may still stand in the event bus
        TrackerPeer tracker = new TrackerPeer(ADDRESS, vin);
        // Out of range, the peer's interceptor returns early, so the GATT the app opens never
        // connects.
        tracker.inRange = false;
        connectFromTheDashboard(tracker.logInWithItsVehicle());
        // the connection chain's timeout ends in the service's own error call: the error dialog offers Retry
        VbusService.handleBleSubscriptionError(service.get(), app.getString(R.string.error_vbus_connection_failed_due_timeout), true);
        Intent error = started(BleErrorDialogActivity.class);
        Robolectric.buildActivity(BleErrorDialogActivity.class, error).setup();
        // The dialog the error activity has just shown; its texts, in order, are the title, the
        // message, Retry and OK.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Vehicle data error\nThe vehicle connection timed out.\nRetry\nOK\n", StartPath.texts(dialog.getWindow().getDecorView()));

        // OK only closes the dialog
        Activity other = Robolectric.buildActivity(BleErrorDialogActivity.class, error).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(app).peekNextStartedService());

        // the tracker is now in range: Retry starts the service for the vehicle as the driver's start; the
        // service sounds the link going up and down (the connection is off since the error), with the host's player
        for (int sound : new int[] {R.raw.alert_connect_sound, R.raw.alert_disconnect_sound}) {
            // Robolectric's MediaPlayer shadow needs media info registered for each data source it
            // is given, so both link sounds are registered before the service plays them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + sound)),
                    new ShadowMediaPlayer.MediaInfo());
        }
        tracker.inRange = true;
        // Retry is the dialog's negative button; it starts the service again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        // The restart intent must carry the driver-start flag, set to true.
        assertTrue(restart.getBooleanExtra("EXTRA_DRIVER_STARTS_VBUS_SERVICE", false));
        // The same controller is reused with the new intent and start id 2, rather than a second
        // service instance.
        service.withIntent(restart).startCommand(0, 2);
        Activity progress = Robolectric.buildActivity(VbusProgressDialogActivity.class, started(VbusProgressDialogActivity.class)).setup().get();
        String named = StartPath.texts(progress.getWindow().getDecorView());
        StartPath.waitFor(() -> tracker.heard("RSV"));
        tracker.send("$RE,SEQ=1,EVENT=8,DATE=" + new DateTimeParam() + ",GEOLOC=1,9,40.0,-100.0,0,0,1.0,1"
                + ",ODO=1234.5,VELO=0,ENG_HOURS=120.5,RPM=700,LIVE_EVENT=1");
        StartPath.waitFor(() -> EventBus.getDefault().getStickyEvent(VbusDataHolder.class) != null
                && vin.equals(EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData().getVin()));

        // The progress screen may already show the link as found, so either text is accepted.
        assertTrue(named, named.contains("Looking for Pacific Track…") || named.contains("Found Pacific Track"));
        assertTrue(EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected());
        assertEquals(vin, EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData().getVin());
    }
}
