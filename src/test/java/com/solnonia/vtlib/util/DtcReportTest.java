package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.events.BusProtocolEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard fetches its vehicles' driving-event thresholds, and the trouble codes the ELD answers the
 * DTC request with go to the server with the vehicle, its bus data and the malfunction lamp.
 */
@RunWith(RobolectricTestRunner.class)
public class DtcReportTest {
    @Test
    public void theVehicleThresholdsAreFetchedAndTheDeviceTroubleCodesGoToTheServer() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            driver.openDashboardWithVehicle();
            LoggedInDriver.waitFor(() -> SharedPreferencesUtil.getString("assetsGlobal 1", null) != null);
            assertEquals("0.3,0.4,0.5", SharedPreferencesUtil.getString("assetsGlobal 1", null));

            // the ELD's bus data (bus status on), then its reply to the DTC request, as VtActivity posts it
            VbusData data = new VbusData().setVin("1FUJGLDR5CLBP8834").setParkingBrake(1).setHeading(90.5)
                    .setTimestamp(DateTime.now()).setLatitude(40.0).setLongitude(-100.0);
            data.setIsLocked(true);
            EventBus.getDefault().postSticky(new VbusDataHolder(data));
            EventBus.getDefault().postSticky(new BusProtocolEvent("J1939", "SPN110FMI0,SPN100FMI1", 1, 1));
            LoggedInDriver.waitFor(() -> !driver.server.getRecords("api/upload_DTC").isEmpty());

            JsonObject dtc = driver.server.getRecords("api/upload_DTC").get(0);
            assertEquals("SPN110FMI0,SPN100FMI1", dtc.get("errCodes").getAsString());
            assertEquals("J1939", dtc.get("busType").getAsString());
            assertEquals("1FUJGLDR5CLBP8834", dtc.get("vin").getAsString());
            assertEquals(1, dtc.get("assetId").getAsLong());
            assertEquals(90, dtc.get("direction").getAsInt());
            assertTrue(dtc.get("milOn").getAsBoolean());
            assertTrue(dtc.get("gpsLocked").getAsBoolean());
        }
    }
}
