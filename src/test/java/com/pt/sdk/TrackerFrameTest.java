/*
 * Parses raw tracker frames of the form "$TYPE,KEY=value,...\r" into a ControlFrame. It then wraps
 * them in BaseRequest or BaseStatus and in typed TelemetryEvent or VehicleDiagTroubleCode objects,
 * and checks the decoded fields. It also checks that a request type maps to its status type and
 * that a serialized AckEvent parses back.
 */
package com.pt.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerFrameTest {

    @Test
    public void eventFrameGivesTelemetryEvent() {
        // EVENT=6 decodes to EV_TRIP_START. Within GEOLOC, the third value is read as the latitude
        // and the sixth as the heading. Decimal values keep their exact text as BigDecimal.
        ControlFrame frame = new ControlFrame("$RE,SEQ=12,EVENT=6,DATE=20240305,141516,GEOLOC=1,7,45.5012,-73.5673,88,270,"
                + "1.2,3,ODO=123456.7,VELO=88.5,ENG_HOURS=1520.25,RPM=1450,LIVE_EVENT=1\r");
        BaseRequest req = new BaseRequest(frame);
        assertEquals(BaseRequest.Type.EVENT.value(), req.mType);

        TelemetryEvent ev = new TelemetryEvent(req);
        assertEquals(EventParam.EV_TRIP_START, ev.mEvent);
        assertEquals("20240305", ev.mDateTime.date);
        assertEquals("141516", ev.mDateTime.time);
        assertEquals(new BigDecimal("45.5012"), ev.mGeoloc.latitude);
        assertEquals(Integer.valueOf(270), ev.mGeoloc.heading);
        assertEquals(new BigDecimal("123456.7"), ev.mOdometer);
        assertEquals(new BigDecimal("1520.25"), ev.mEngineHours);
        assertEquals(Integer.valueOf(1450), ev.mRpm);
        assertTrue(ev.mIsLive);
    }

    @Test
    public void dtcStatusGivesTroubleCodes() {
        // The two codes come back in the opposite order from the frame, as the assertion at the
        // end of this test expects.
        BaseStatus status = new BaseStatus(new ControlFrame("$SDT,STATUS=0,DTC=1,1,4,2,SPN110FMI0,SPN100FMI1\r"));
        VehicleDiagTroubleCode dtc = new VehicleDiagTroubleCode(status);
        assertEquals(0, status.getCode());
        assertTrue(dtc.mDtc.mil);
        assertEquals(DTCParam.BusType.J1939, dtc.mDtc.busType);
        assertEquals(Arrays.asList("SPN100FMI1", "SPN110FMI0"), dtc.mDtc.codes);
    }

    @Test
    public void requestIsAnsweredByItsStatusTypeAndFramesRoundTrip() {
        assertEquals("SDT", RequestStatusMap.REQ_STATUS_MAP.get(BaseRequest.Type.GET_DTC.value()));
        // The ack is rendered with toBytes and parsed again; the DATE value "20240305,141516"
        // survives even though it contains the field separator.
        BaseStatus ack = new com.pt.sdk.status.AckEvent(0, "12", "20240305,141516");
        ControlFrame back = new ControlFrame(new String(ack.toBytes()));
        assertEquals("SE", back.mType);
        assertEquals("20240305,141516", back.getKV().get("DATE"));
        // A non-numeric STATUS value gives a non-zero code rather than 0.
        assertFalse(new BaseStatus(new ControlFrame("$SDT,STATUS=x\r")).getCode() == 0);
    }
}
