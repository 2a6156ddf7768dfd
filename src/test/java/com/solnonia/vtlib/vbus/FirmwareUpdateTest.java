package com.solnonia.vtlib.vbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pt.sdk.Configuration;
import com.pt.sdk.DateTimeParam;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.StartPath;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.EnabledFlag;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.services.service_vbus.VbusService;
import com.solnonia.vtlib.util.FirmwareUpdateDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;
import stub.ptcloud.PtCloudServer;

/**
 * With the vehicle's Pacific Track tracker connected (played by {@link TrackerPeer}) and the tracker cloud
 * offering a main and a BLE firmware newer than the device's, the drawer's update bar → FirmwareUpdateDialog → Yes
 * downloads both images, pushes each whole to the tracker and reports the update complete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareUpdateTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:38";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private PtCloudServer cloud;
    private ServiceController<VbusService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
        if (cloud != null) cloud.stop();
        server.stop();
    }

    /**
     * Runs the main thread until the condition holds. The device clock stands still: the SDK's request timeouts run on
     * it, and the tracker, the SDK's threads and the cloud answer in real time, so on a loaded machine a moving clock
     * could time a request out before its answer came.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void bothOfferedImagesArePushedWholeAndTheDialogReportsTheUpdateComplete() throws Exception {
        byte[] main = new byte[1000], ble = new byte[400];
        for (int i = 0; i < main.length; i++) main[i] = (byte) (i * 7 + 3);
        for (int i = 0; i < ble.length; i++) ble[i] = (byte) (i * 13 + 1);
        server = StartPath.startBackend();
        // the tracker maker's cloud, reached with the SDK key the app sets and at the address the SDK's settings give
        cloud = new PtCloudServer(0, app.getString(R.string.pacific_track_sdk_api_key))
                .offer(new PtCloudServer.Image("PT30", "1.1.40", 66, "fw/PT30_1_1_40.exf", 1L, main))
                .offer(new PtCloudServer.Image("PT30", "0.13", 66, "fw/PT30_BLE_0_13.bin", 2L, ble)).start();
        PtCloudServer.trustIt();
        Configuration.mStringProps.put("service.scheme", "http");
        Configuration.mStringProps.put("service.host", cloud.host());

        // the tracker answers the status request and each file announcement, and acknowledges each file's last frame
        TrackerPeer tracker = new TrackerPeer(ADDRESS, "1FUJGLDR5CLBP8834");
        tracker.answers.put("RST", request -> "$SST,STATUS=0,DATE=20240305,141516,GEOLOC=1,7,40.0,-100.0,88,270,1.2,3,ODO=1234.5");
        tracker.answers.put("RFS", request -> "$SFS,STATUS=0");
        tracker.binaryAnswer = frame -> (frame[0] & 0x80) != 0 ? "$RFE,fus=0" : null;

        AppComponent component = VtApplication.getInstance().getAppComponent();
        Activity home = tracker.logInWithItsVehicle();
        // the drawer's sync button connects the vehicle; the system starts the service the app asks for
        component.getDeviceConnector().connect(true);
        StartPath.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        service = Robolectric.buildService(VbusService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        View update = home.findViewById(R.id.btn_firmware_update);
        // the app checks for an update when the link comes up (before the SDK has read the device's info it finds none) and
        // again when the vehicle is connected: the tracker reports once that first check has answered and the app has set
        // the tracker up (RSV; a first check that found the update ran after that)
        runUntil(() -> EventBus.getDefault().getStickyEvent(EnabledFlag.class) != null
                && (EventBus.getDefault().getStickyEvent(EnabledFlag.class).getEnabled() || tracker.heard("RSV")));
        EnabledFlag first = EventBus.getDefault().getStickyEvent(EnabledFlag.class);
        tracker.send("$RE,SEQ=1,EVENT=8,DATE=" + new DateTimeParam() + ",GEOLOC=1,9,40.0,-100.0,0,0,1.0,1"
                + ",ODO=1234.5,VELO=0,ENG_HOURS=120.5,RPM=700,LIVE_EVENT=1");
        runUntil(() -> EventBus.getDefault().getStickyEvent(EnabledFlag.class) != first && update.isShown());
        String bar = StartPath.texts((View) update.getParent());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        update.performClick();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(FirmwareUpdateDialog.class.getName(), shown.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(FirmwareUpdateDialog.class, shown).setup().get();
        StartPath.png(dialog, new File("target/firmware-update-prompt.png"));
        String prompt = StartPath.texts(dialog.getWindow().getDecorView());
        dialog.findViewById(R.id.btn_yes).performClick();
        TextView title = dialog.findViewById(R.id.tv_title);
        runUntil(() -> title.getText().toString().startsWith("Update S") || title.getText().toString().startsWith("Update F"));
        StartPath.png(dialog, new File("target/firmware-update-complete.png"));

        // each file's bytes as the tracker reassembles them: after its $RFS, each frame's header byte gives the size
        List<String> announced = new ArrayList<>();
        List<ByteArrayOutputStream> files = new ArrayList<>();
        for (TrackerPeer.Write w : tracker.writes) {
            if (!w.binary && w.text().startsWith("$RFS,")) {
                announced.add(w.text().trim());
                files.add(new ByteArrayOutputStream());
            } else if (w.binary) {
                files.get(files.size() - 1).write(w.bytes, 1, w.bytes[0] & 0x1f);
            }
        }
        assertEquals("A firmware update is available for the vehicle device.\nUpdate\n", bar);
        assertTrue(prompt, prompt.startsWith("Upgrade it now?\n"));
        assertTrue(cloud.requests.contains("GET /fw/PT30_1_1_40.exf") && cloud.requests.contains("GET /fw/PT30_BLE_0_13.bin"));
        assertEquals(List.of("$RFS,FILE_TYPE=1,FILE_NAME=PT30_1_1_40.exf,FILE_SIZE=1000",
                "$RFS,FILE_TYPE=2,FILE_NAME=PT30_BLE_0_13.bin,FILE_SIZE=400"), announced);
        assertArrayEquals(main, files.get(0).toByteArray());
        assertArrayEquals(ble, files.get(1).toByteArray());
        assertEquals("Update Successful ！", title.getText().toString());
    }
}
