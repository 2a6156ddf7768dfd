package com.solnonia.vtlib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.R;
import com.solnonia.hvat.main_activity.SplashActivity;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.compliance_tests.MalfunctionClearFragment;
import com.solnonia.vtlib.compliance_tests.MalfunctionListActivity;
import com.solnonia.vtlib.compliance_tests.TimeMalfunctionTest;
import com.solnonia.vtlib.dialogs.vehicle.VbusConnector;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.ConnectionStatus;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.services.service_vbus.VbusService;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendServer;

/**
 * Pending until the app graph compiles. Jobs 35/36 (the simulator chosen on the connect dialog, VbusService
 * connects and bus data arrives) and 40/41 (a time check raises a malfunction, the list shows it, clear all ends it).
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleBusPathTest {
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        server = StartPath.startBackend();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private Activity logIn() throws Exception {
        AuthenticatorActivity login = StartPath.launchToLogin();
        StartPath.logIn(login, StartPath.USER, StartPath.PASSWORD);
        StartPath.waitFor(login::isFinishing);
        Intent splashIntent = new Intent(app, SplashActivity.class).putExtra("launch_type", 0).putExtra("account_name", StartPath.USER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        StartPath.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return StartPath.follow(splash);
    }

    @Test
    public void theSimulatorChosenOnTheConnectDialogDeliversBusData() throws Exception {
        Activity home = logIn();
        AppComponent component = VtApplication.getInstance().getAppComponent();
        IUserSession session = component.getAppSettings().getForegroundSession();
        IAsset vehicle = component.getAssetManager().getAssignedAsset(session);
        vehicle.setEldDeviceText(VbusDeviceName.Simulator.name());

        VbusConnector.getInstance().setFragmentManager(home.getFragmentManager()).setAsset(vehicle).showConfirmConnect(home);
        StartPath.waitFor(() -> home.getFragmentManager().findFragmentByTag("VbusConfirmConnectDialog") != null);
        ((AlertDialog) ((android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("VbusConfirmConnectDialog"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent start = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(VbusService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(VbusService.class, start).create().startCommand(0, 1);
        StartPath.waitFor(() -> EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected());

        assertTrue(EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected());
        VbusDataHolder data = EventBus.getDefault().getStickyEvent(VbusDataHolder.class);
        assertEquals("Simulated", data.getVbusData().getVin());
        assertNotNull(data.getVbusData().getVehicleSpeedKph());
        assertNotNull(data.getVbusData().getEngineTotalHours());
    }

    @Test
    public void aTimeMalfunctionIsListedAndCleared() throws Exception {
        logIn();
        AppComponent component = VtApplication.getInstance().getAppComponent();
        IUserSession session = component.getAppSettings().getForegroundSession();
        EventBus.getDefault().postSticky(new ConnectionStatusHolder(ConnectionStatus.CONNECTED));
        DateTime now = DateTime.now();

        boolean raised = new TimeMalfunctionTest(session, component.getEldMalfunctionDao(), component.getPreferencesManager(),
                now.minusMinutes(20), now, Duration.standardMinutes(10)).runCheck();
        assertTrue(raised);

        long assetId = component.getPreferencesManager().getDriverId();
        Intent list = new Intent(app, MalfunctionListActivity.class).putExtra("vehicle_asset_id", assetId).putExtra("is_malfunction", true);
        MalfunctionListActivity screen = Robolectric.buildActivity(MalfunctionListActivity.class, list).setup().get();
        StartPath.waitFor(() -> ((ListView) screen.findViewById(R.id.list)).getCount() > 0);
        assertEquals(1, ((ListView) screen.findViewById(R.id.list)).getCount());
        assertTrue(component.getEldMalfunctionDao().hasOpenEvent(assetId, EventType.MalTime));

        EventBus.getDefault().post(new MalfunctionClearFragment.Placeholder());   // the title bar's "Clear all"
        StartPath.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartPath.waitFor(() -> !component.getEldMalfunctionDao().hasOpenEvent(assetId, EventType.MalTime));
        assertTrue(!component.getEldMalfunctionDao().hasOpenEvent(assetId, EventType.MalTime));
    }
}
