/*
 * Robolectric tests of the vehicle-bus path. logInWithTheSimulatorVehicle logs in, syncs the
 * fleet's assets, gives the vehicle with remote id 1 the simulator device and makes it the active
 * vehicle; startRequestedService then builds the service the app asked the system to start. Tests
 * read the shared state through EventBus sticky events: ConnectionStatusHolder for the link and
 * VbusDataHolder for the latest bus data. run() moves device time on in one-second steps with
 * short real sleeps so background threads keep up. Other tests drive single parts directly: the
 * data-transfer check, tablet broadcasts, a serial frame reader, the lost-connection warning and
 * the QR setup dialogs.
 */
package com.solnonia.vtlib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.compliance_tests.MalfunctionListActivity;
import com.solnonia.vtlib.dialogs.VbusConnectionFailedActivityDialog;
import com.solnonia.vtlib.dialogs.vehicle.VbusConnector;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.VtService;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.services.service_vbus.VbusService;
import com.solnonia.vtlib.vbus.connection.StreamConnection;
import com.solnonia.vtlib.vbus.valdelin.GeotabSerialDataReader;
import com.solnonia.vtlib.sync.model.SyncType;
import com.valdelin.mdt.cmfapi.CmfAppMsg;
import com.valdelin.mdt.cmfapi.CmfConnectionStatus;
import com.valdelin.mdt.cmfapi.CmfLmuEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import io.reactivex.subjects.BehaviorSubject;

import stub.backend.BackendServer;

/**
 * The dashboard offers to connect the driver's vehicle, whose ELD device is the simulator;
 * VbusService connects to it, its bus data arrives, and moving past the speed threshold records driving.
 * A record logged without required data raises a missing-data diagnostic, which the
 * diagnostics list shows and "Clear all" ends; VtService's self-tests include the FMCSA data-transfer check.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleBusPathTest {
    /**
     * Fresh per test; startBackend also points the app at its port.
     */
    private BackendServer server;
    /**
     * Set by startRequestedService; set back to null by a test that destroys the service itself,
     * so stop() does not destroy it twice.
     */
    private ServiceController<VbusService> service;
    /**
     * Home screen of the last login, kept for tests that need its fragment manager.
     */
    private Activity home;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // The server must be running before the login that every test performs.
        server = StartPath.startBackend();
        // one VbusConnector a process: a fresh one for this test's application
        ReflectionHelpers.setStaticField(VbusConnector.class, "instance", null);
    }

    @After
    public void stop() {
        // Only a service this test started and has not already destroyed.
        if (service != null) service.destroy();
        // Stops the server even when the service was never started.
        server.stop();
    }

    /** Runs the main looper for the given seconds of device time; the simulator gives a record a second. */
    private static void run(int seconds) throws InterruptedException {
        // Each step idles the main looper for one second of Robolectric time, then sleeps 30 ms of
        // real time for other threads; run(30) moves device time 30 s on in about a second of real
        // time.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(30);
        }
    }

    /** Logs in; the fleet's vehicle, its ELD device set to the simulator, becomes the driver's vehicle. */
    private IAsset logInWithTheSimulatorVehicle(AppComponent component) throws Exception {
        // Logs in through the launcher path and keeps the home screen.
        Activity home = StartPath.logInToHome(StartPath.USER, StartPath.PASSWORD, false);
        IUserSession session = component.getSessionManager().getForegroundSession();
        // the fleet's vehicles arrive with the asset sync
        component.getSyncManager().requestAssetSync(SyncType.INCREMENTAL_SYNC, session);
        // Runs the requested asset sync, so the seeded vehicles exist locally.
        HostSyncFramework.runRequestedSyncs();
        // The vehicle with remote id 1 from the seeded fleet; tests use its local id for
        // diagnostics and the active vehicle.
        IAsset vehicle = component.getAssetManager().getAssetByRemoteId(1);
        // ELD regulation mode with the simulator as its device, so connecting uses the simulator.
        vehicle.setEldDeviceText(VbusDeviceName.Simulator.name()).setRegulationMode(RegulationMode.ELD);
        // Stored before it is made active, so later reads see the simulator device.
        component.getAssetManager().updateAsset(vehicle);
        // Made the driver's active vehicle by its local id, which the service connects to.
        component.getAssetManager().setActiveVehicle(vehicle.getLocalId());
        this.home = home;
        // Returned so tests can change its device type before connecting.
        return vehicle;
    }

    /** The system's part: creates and starts the service the app asked for; it runs until the device is connected. */
    private void startRequestedService() throws Exception {
        // Waits until the app has asked for a service to start.
        StartPath.waitFor(() -> shadowOf((android.app.Application) app).peekNextStartedService() != null);
        Intent start = shadowOf((android.app.Application) app).getNextStartedService();
        // The requested service must be VbusService.
        assertEquals(VbusService.class.getName(), start.getComponent().getClassName());
        // Builds, creates and starts it with flags 0 and start id 1.
        service = Robolectric.buildService(VbusService.class, start).create().startCommand(0, 1);
        // Up to 20 one-second steps until the sticky connection status says connected.
        for (int i = 0; i < 20 && !EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected(); i++) {
            run(1);
        }
        // Two more seconds of device time, two more simulator records.
        run(2);
    }

    @Test
    public void theSimulatorConnectedFromTheDashboardDeliversBusDataAndDrivingIsRecorded() throws Exception {
        AppComponent component = VtApplication.getInstance().getAppComponent();
        // The vehicle now uses the simulator device.
        logInWithTheSimulatorVehicle(component);

        // 30 s after it opens, the dashboard offers to connect the vehicle
        run(30);
        // The confirm-connect dialog found under its tag on the home screen.
        DialogFragment connect = (DialogFragment) home.getFragmentManager().findFragmentByTag("VbusConfirmConnectDialog");
        ((AlertDialog) connect.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button made the app request VbusService; the system's part is played here.
        startRequestedService();

        assertTrue(EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected());
        // The latest bus data sent as a sticky VbusDataHolder event.
        VbusData data = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        // The simulator reports the VIN "Simulated".
        assertEquals("Simulated", data.getVin());
        // Speed is 0 while the power-on phase lasts.
        assertEquals(Double.valueOf(0), data.getVehicleSpeedKph());

        // the simulator's 10-s power-on phase ends and it drives at 100 to 150 km/h
        for (int i = 0; i < 15 && EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData().getVehicleSpeedKph() < 100; i++) {
            // Each round waits a real second and one second of device time, up to 15 rounds, and
            // stops once the speed reaches 100.
            Thread.sleep(1000);
            run(1);
        }
        // Five more seconds while driving, so the Driving record is written.
        run(5);
        VbusData moving = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        assertTrue(moving.getVehicleSpeedKph() >= 100);
        // Odometer, engine hours and engine speed all positive while moving.
        assertTrue(moving.getOdometerKm() > 0 && moving.getEngineTotalHours() > 0 && moving.getEngineSpeedRpm() > 0);
        // History records are looked up by the user's server id.
        long user = component.getSessionManager().getForegroundSession().getPreferences().getUserServerId();
        // one Driving record for the whole drive, however many samples and other records follow it
        assertEquals(1, component.getDriverHistoryDao().findAllByUser(user).stream()
                .filter(h -> h.getEventType() == EventType.Driving && h.getRecordOrigin() == RecordOrigin.Auto).count());

        // stopping the service closes the link, and the kept status no longer says connected
        service.destroy();
        // Cleared so stop() does not destroy the service again.
        service = null;
        // Destroying the service updates the sticky status to not connected.
        assertFalse(EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected());
    }

    @Test
    public void aPowerOnRecordedWithoutEngineHoursRaisesAMissingDataDiagnosticThatIsListedAndCleared() throws Exception {
        AppComponent component = VtApplication.getInstance().getAppComponent();
        IAsset vehicle = logInWithTheSimulatorVehicle(component);
        // the drawer's sync button connects the vehicle without asking
        component.getDeviceConnector().connect(true);
        // Connecting without the confirm dialog still ends in a service start request.
        startRequestedService();
        long user = component.getSessionManager().getForegroundSession().getPreferences().getUserServerId();
        // An open diagnostic exists for this user and vehicle local id right after the connect.
        assertTrue(component.getEldMalfunctionDao().hasOpenDiagnostic(user, vehicle.getLocalId()));

        Intent list = new Intent(app, MalfunctionListActivity.class)
                .putExtra("vehicle_asset_id", vehicle.getLocalId()).putExtra("is_malfunction", false);
        // The list is opened for the vehicle's local id with is_malfunction false, so it lists
        // diagnostics.
        MalfunctionListActivity screen = Robolectric.buildActivity(MalfunctionListActivity.class, list).setup().get();
        ListView rows = screen.findViewById(R.id.list);
        // Rows load asynchronously; waits for at least one.
        StartPath.waitFor(() -> rows.getCount() > 0);
        // Exactly one diagnostic.
        assertEquals(1, rows.getCount());

        ((android.view.ViewGroup) screen.findViewById(R.id.titlebar_right_container)).getChildAt(0).performClick();   // "Clear all"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until clearing has closed the diagnostic in storage.
        StartPath.waitFor(() -> !component.getEldMalfunctionDao().hasOpenDiagnostic(user, vehicle.getLocalId()));
        assertFalse(component.getEldMalfunctionDao().hasOpenDiagnostic(user, vehicle.getLocalId()));
    }

    @Test
    public void aPowerOnRecordsTheHookedTrailerAsItsTrailer() throws Exception {
        AppComponent component = VtApplication.getInstance().getAppComponent();
        logInWithTheSimulatorVehicle(component);
        // The trailer is set in this session's preferences, so the PowerOn record reads it from
        // there.
        IUserSession session = component.getSessionManager().getForegroundSession();
        // the trailer hooked, as the partner app's CHANGE_TRAILER HOOK stores it
        session.getPreferences().setTrailerAssetId(component.getAssetManager().getAssetByRemoteId(2).getLocalId());
        // Connecting records a PowerOn once the device is linked.
        component.getDeviceConnector().connect(true);
        startRequestedService();
        // Waits until the PowerOn record has been written for this user.
        StartPath.waitFor(() -> component.getDriverHistoryDao().findAllByUser(session.getPreferences().getUserServerId()).stream()
                .anyMatch(h -> h.getEventType() == EventType.PowerOn));
        // The PowerOn record carries, as its trailer numbers, the name of the asset whose local id
        // was stored.
        assertEquals("Trailer 7", component.getDriverHistoryDao().findAllByUser(session.getPreferences().getUserServerId()).stream()
                .filter(h -> h.getEventType() == EventType.PowerOn).findFirst().get().getTrailerNumbers());
    }

    @Test
    public void theServiceRunsTheDataTransferSelfTest() throws Exception {
        AppComponent component = VtApplication.getInstance().getAppComponent();
        logInWithTheSimulatorVehicle(component);
        // Malfunction rows are looked up by the driver id from the app preferences.
        long driver = component.getAppPreferences().getDriverId();
        // VtService is built directly rather than from a start intent.
        ServiceController<VtService> vt = Robolectric.buildService(VtService.class).create().startCommand(0, 1);
        // Waits for the DataTransferMonitoring row its self-test writes.
        StartPath.waitFor(() -> component.getEldMalfunctionDao().findLastByType(driver, EventType.DataTransferMonitoring) != null);
        assertNotNull(component.getEldMalfunctionDao().findLastByType(driver, EventType.DataTransferMonitoring));
        // Destroying the service alone does not wait for its handler thread; the join below waits
        // up to 10 s for it to end.
        vt.destroy();
        // its ping ends before the next test, which would otherwise get the rows it writes
        ((HandlerThread) ReflectionHelpers.getField(vt.get(), "handlerThread")).join(10000);
    }

    @Test
    public void aPingAnsweredWithoutABodyIsTriedAgainAtTheNextPoll() throws Exception {
        AppComponent component = VtApplication.getInstance().getAppComponent();
        logInWithTheSimulatorVehicle(component);
        // A one-element array, because the anonymous class can only capture effectively final
        // locals yet must count.
        int[] pings = {0};
        // Client whose ping returns no answer and counts its calls.
        com.solnonia.vtlib.remote.FmcsaClient emptyAnswer = new com.solnonia.vtlib.remote.FmcsaClient(app, new com.google.gson.Gson(), null) {
            @Override
            public com.solnonia.model.impl.FmcsaPingResponseModel ping(android.accounts.Account account, String eldIdentifier, String registrationId) {
                // One more ping made.
                pings[0]++;
                // Null stands for an answer without a body.
                return null;
            }
        };
        // The check gets the component's collaborators, the counting client and a main-looper
        // handler.
        com.solnonia.vtlib.compliance_tests.DataTransferCheck check = new com.solnonia.vtlib.compliance_tests.DataTransferCheck(
                component.getHosAccountProperties(), component.getAppPreferences(), component.getEldMalfunctionDao(), emptyAnswer,
                component.getNetworkUtils(), component.getSessionManager().getForegroundSession(), new Handler(Looper.getMainLooper()));
        check.runCheck();
        // A second run, as the next poll would make.
        check.runCheck();   // the next poll, five minutes on
        // Both runs pinged, so an empty answer does not stop the next poll from trying.
        assertEquals(2, pings[0]);
    }

    @Test
    public void aValdeLinTabletsFullLmuEventDeliversItsSpeedAndOdometer() throws Exception {
        AppComponent component = VtApplication.getInstance().getAppComponent();
        IAsset vehicle = logInWithTheSimulatorVehicle(component);
        // Device type switched to the tablet broadcast type and stored before connecting, so the
        // service reads the new type.
        component.getAssetManager().updateAsset(vehicle.setEldDeviceText(VbusDeviceName.ValdeLinCmfMDT.name()));
        component.getDeviceConnector().connect(true);
        // The service now waits for the tablet app's broadcasts.
        startRequestedService();
        // the tablet's MDT app: linked to the LMU, the VIN, then an event with all 13 accumulators (90 km/h, 1234.5 km)
        app.sendBroadcast(new Intent("com.valdelin.mdt.cmf.action.RECEIVED_LMU_CONNECT_STATUS").putExtra("com.valdelin.mdt.cmf.extra.DATA_NAME", new CmfConnectionStatus(true)));
        // Two seconds so the connect status is handled before the VIN and the event.
        run(2);
        // An app message whose bytes are the text "VIN:" followed by the VIN.
        app.sendBroadcast(new Intent("com.valdelin.mdt.cmf.action.ACTION_RECEIVED_APP_MSG").putExtra("com.valdelin.mdt.cmf.extra.DATA_NAME", new CmfAppMsg("VIN:1FUJGLDR5CLBP8834".getBytes())));
        app.sendBroadcast(new Intent("com.valdelin.mdt.cmf.action.RECEIVED_LMU_EVENT").putExtra("com.valdelin.mdt.cmf.extra.DATA_NAME",
                new CmfLmuEvent(new int[] {2500, 14000, 1234500, 2410, 5000, 0, 127, 1280, 6000, 13800, 0, 0, 0}, System.currentTimeMillis() / 1000, 40.0, -100.0)));
        // Polls until the odometer is exactly 1234.5 (Double.equals), meaning the event's data has
        // been sent out.
        StartPath.waitFor(() -> Double.valueOf(1234.5).equals(EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData().getOdometerKm()));
        VbusData data = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        assertEquals(Double.valueOf(1234.5), data.getOdometerKm());
        // Speed compared within 0.001.
        assertEquals(90.0, data.getVehicleSpeedKph(), 0.001);
    }

    @Test
    public void powerPluggedInWhileTheHardwiredDeviceIsNotConnectedLeavesTheScreenResponsive() throws Exception {
        AppComponent component = VtApplication.getInstance().getAppComponent();
        IAsset vehicle = logInWithTheSimulatorVehicle(component);
        // Hardwired serial device type, with no accessory attached.
        component.getAssetManager().updateAsset(vehicle.setEldDeviceText(VbusDeviceName.ValdeLinSerial.name()));
        component.getDeviceConnector().connect(true);
        startRequestedService();
        // no accessory is attached yet; the phone goes on the charger
        long start = System.currentTimeMillis();
        // Power-connected broadcast while the hardwired device is not linked.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Runs the broadcast's receivers on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // All of that must take under 3 s of real time, so the main thread did not block waiting
        // for the device.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void theLostConnectionWarningClosedWhileNotDrivingWarnsAgainNextTime() throws Exception {
        logInWithTheSimulatorVehicle(VtApplication.getInstance().getAppComponent());
        // as BaseConnection opens it when the link drops; the driver is off duty, so no on-duty box is shown
        Intent lost = new Intent(app, VbusConnectionFailedActivityDialog.class).putExtra("ERROR_MESSAGE", "ELD device");
        // Builds the warning as a link drop would; its positive button closes it.
        Robolectric.buildActivity(VbusConnectionFailedActivityDialog.class, lost).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the close and whatever it stores run.
        shadowOf(Looper.getMainLooper()).idle();
        // A second warning from the same intent stays open, so closing the first did not turn the
        // warning off.
        assertFalse(Robolectric.buildActivity(VbusConnectionFailedActivityDialog.class, lost).setup().get().isFinishing());
    }

    @Test
    public void aGeotabDataFrameDeliversItsEngineHours() throws Exception {
        AppComponent component = VtApplication.getInstance().getAppComponent();
        IAsset vehicle = logInWithTheSimulatorVehicle(component);
        // Connection with no input stream and an output that discards writes; frames are fed
        // straight to processFrame, so nothing is read.
        StreamConnection usb = new StreamConnection() {
            public InputStream getInputStream() { return null; }
            public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
            public void close() { }
        };
        // Keeps the last VbusData the reader sends out, so getValue reads it after processing.
        BehaviorSubject<VbusData> delivered = BehaviorSubject.create();
        GeotabSerialDataReader geotab = new GeotabSerialDataReader(app, component.getAppPreferences(), component.getSessionManager().getForegroundSession(),
                new Handler(Looper.getMainLooper()), vehicle, "Geotab", usb, delivered, (error, reset) -> { });
        // the device's data frame: odometer 12345.6 km, engine hours 1234.5 (body offsets are the frame's less 3)
        ByteBuffer body = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).putInt(15, 123456).putFloat(24, 12345f);
        // Wraps the body in a frame of the given type byte and processes it as if it had come from
        // the device.
        geotab.processFrame(geotab.buildFrame((byte) 0x21, body.array()));
        // Engine hours compared within 0.01.
        assertEquals(1234.5, delivered.getValue().getEngineTotalHours(), 0.01);
        // Stops the reader so it does not outlive the test.
        geotab.stop();
    }

    @Test
    public void rescanAfterAFailedWvaSetupOpensTheQrScanAgain() throws Exception {
        AppComponent component = VtApplication.getInstance().getAppComponent();
        IAsset vehicle = logInWithTheSimulatorVehicle(component);
        // Device type set to the QR-configured type before the setup step is called.
        component.getAssetManager().updateAsset(vehicle.setEldDeviceText(VbusDeviceName.DigiWVA.name()));
        // The home screen's fragment manager hosts every setup dialog.
        FragmentManager fm = home.getFragmentManager();
        // the step after the device type list's "Next" on Digi WVA
        ReflectionHelpers.callInstanceMethod(VbusConnector.getInstance().setFragmentManager(fm), "connectByDeviceType",
                ClassParameter.from(Context.class, home), ClassParameter.from(IAsset.class, vehicle));
        // Runs the main looper so the confirmation dialog is committed.
        shadowOf(Looper.getMainLooper()).idle();
        // the scanner reads a QR code that holds no WVA address, so the setup fails for good
        fm.findFragmentByTag("DigiConfimationDialog").onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "serial=ABCD1234"));
        // Runs the main looper so the configure dialog opens after the scan result.
        shadowOf(Looper.getMainLooper()).idle();
        // The configure dialog found under its tag.
        AlertDialog config = (AlertDialog) ((DialogFragment) fm.findFragmentByTag("ConfigureDigiDeviceDialog")).getDialog();
        ((EditText) config.findViewById(R.id.qr_config_device_name)).setText("Truck 1");
        // Confirming with a name makes the setup fail, as the scanned code holds no WVA address.
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the failure dialog shows.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // "Rescan QR code"
        // Runs the main looper so the rescan choice is carried out.
        shadowOf(Looper.getMainLooper()).idle();
        // The configure dialog is gone after the rescan.
        assertNull(fm.findFragmentByTag("ConfigureDigiDeviceDialog"));
        // The confirmation dialog is shown again, so the QR scan is offered once more.
        assertNotNull(fm.findFragmentByTag("DigiConfimationDialog"));
    }
}
