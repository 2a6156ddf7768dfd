package com.solnonia.vtlib.vbus.utils;

import static org.junit.Assert.assertEquals;

import com.solnonia.vtlib.model.impl.VbusData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VbusProcessing and the odometer source only take motion from live records (liveEvent 1); the simulator's are live. */
@RunWith(RobolectricTestRunner.class)
public class SimulatorLiveDataTest {

    @Test
    public void simulatorRecordsAreLiveAndStayLiveWhenCopied() {
        VbusData data = new DefaultIntervals().createVbusData();
        assertEquals(Integer.valueOf(1), data.getLiveEvent());
        assertEquals(Integer.valueOf(1), data.copy().getLiveEvent());
    }
}
