/*
 * Runs the tracker SDK's web-service calls against a local PtCloudServer that offers two PT30
 * firmware images. setUp starts the server, points Configuration's service scheme and host at it,
 * and puts a device info on the TrackerService model. The static TelemeteryMgt, FirmwareMgt and
 * DiagsMgt calls therefore reach that server. Each test checks the requests and bodies the server
 * recorded, in the order they arrived, and the results the calls return. tearDown stops the server
 * and clears the Sdk API key, which only the first test sets.
 */
package com.pt.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pt.ws.DeviceInfo;
import com.pt.ws.DiagsMgt;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.PtError;
import com.pt.ws.TelemeteryMgt;
import com.pt.ws.VersionInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.ptcloud.PtCloudServer;

/** The web-service steps of a tracker firmware update (telemetry, then the firmware list) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateStepsTest {
    /**
     * Rebuilt for every test in setUp, so its requests and bodies lists start empty and index each
     * test's calls from 0.
     */
    private PtCloudServer cloud;
    /**
     * The installed firmware is build 38; the firmware check is expected to return only the image
     * above it.
     */
    private final DeviceInfo info = new DeviceInfo("PT30", "1FUJGLDR5CLBP8834", "SN0042",
            new VersionInfo(38, "1.1.38"), new VersionInfo(7, "0.7"));

    @Before
    public void setUp() throws Exception {
        // host() supplies the address written into Configuration below, so the SDK's calls go to
        // this server.
        cloud = new PtCloudServer(0, "test-key")
                .offer(new PtCloudServer.Image("PT30", "1.1.39", 39, "localhost/fw/PT30_1_1_39.exf", 1L))
                .offer(new PtCloudServer.Image("PT30", "1.1.30", 30, "localhost/fw/PT30_1_1_30.exf", 1L))
                .start();
        Configuration.mStringProps.put("service.scheme", "http");
        Configuration.mStringProps.put("service.host", cloud.host());
        // The diagnostics test passes no device info of its own, yet its upload path carries this
        // info's serial SN0042.
        TrackerService.getInstance().getModel().mDevInfo = info;
    }

    @After
    public void tearDown() {
        cloud.stop();
        // Without this reset, the key set by the first test would stay in the Sdk singleton and
        // the 403 test would depend on test order.
        Sdk.getInstance().setApiKey(null);
    }

    @Test
    public void upgradeStepsPostTelemetryThenGetNewerFirmware() {
        Sdk.getInstance().setApiKey("test-key");
        // A STATUS=0 frame; the telemetry body built from it is asserted to contain "UPGRADE".
        BaseStatus status = new BaseStatus(new com.pt.sdk.ControlFrame("$SDS,STATUS=0,DATE=20240305,141516,GEOLOC=1,7,45.5012,-73.5673,88,270,1.2,3,ODO=123.45\r"));

        PtError telemetryError = TelemeteryMgt.post("aa:bb:cc:dd:ee:ff", status, info);
        PtError err = new PtError();
        List<Firmware> images = FirmwareMgt.get("aa:bb:cc:dd:ee:ff", info, err);

        // A fresh PtError's statusCode is the no-error value, so the post must return it
        // unchanged.
        assertEquals(new PtError().statusCode, telemetryError.statusCode);
        assertTrue(cloud.requests.get(0).startsWith("POST /device-api/prod/tm"));
        assertTrue(cloud.bodies.get(0).contains("AABBCCDDEEFF") && cloud.bodies.get(0).contains("UPGRADE"));
        // The MAC is sent in upper case without colons: aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF, in
        // the telemetry body as well as here.
        assertTrue(cloud.requests.get(1).contains("/device-api/prod/fw?model=PT30&bdMAC=AABBCCDDEEFF&serial=SN0042"));
        // Of the offered builds 39 and 30, only 39 is above the installed 38, so exactly one image
        // comes back.
        assertEquals(1, images.size());
        assertEquals("1.1.39", images.get(0).versionLabel);
    }

    @Test
    public void firmwareCheckWithoutApiKeyFails() {
        PtError err = new PtError();
        // With no API key set, the server answers 403; FirmwareMgt returns null and leaves the
        // status in err.
        assertNull(FirmwareMgt.get("aa:bb:cc:dd:ee:ff", info, err));
        assertEquals(403, err.statusCode);
    }

    @Test
    public void diagnosticDumpIsUploadedUnderTheDeviceSerial() {
        // Only a relative path is given; the request path gets the device serial from the model's
        // device info.
        PtError err = new DiagsMgt().put("session7/dump.txt", "RPM=1450");
        assertEquals(200, err.statusCode);
        assertEquals("PUT /diags-api/SN0042/session7/dump.txt", cloud.requests.get(0));
        assertEquals("RPM=1450", cloud.bodies.get(0));
    }
}
