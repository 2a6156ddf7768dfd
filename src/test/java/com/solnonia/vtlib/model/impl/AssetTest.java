/*
 * Checks that Asset's setters accept stored text and its getters return parsed values, falling
 * back to defaults when the text names nothing known or is null or empty.
 */
package com.solnonia.vtlib.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.RegulationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetTest {

    @Test
    public void storedTextParsesIntoTheAssetsValues() {
        // Each value goes in as a String, including the id "42" and the flag "true".
        IAsset asset = new Asset().setRegulationModeValue("ELD").setGpsSourceType("VBUS_DEVICE")
                .setHomeTerminalId("42").setUseGpsOdometer("true");
        assertEquals(RegulationMode.ELD, asset.getRegulationModeValue());
        assertEquals(GpsSource.VBUS_DEVICE, asset.getGpsSourceType());
        assertEquals(Long.valueOf(42), asset.getHomeTerminalId());
        assertTrue(asset.isUseGpsOdometer());
    }

    @Test
    public void unknownStoredNamesFallBackToTheDefaults() {
        // With "OBRD" as the mode, a null GPS source and an empty terminal id, the getters return
        // AOBRD, EITHER_DEVICE and null.
        IAsset asset = new Asset().setRegulationModeValue("OBRD").setGpsSourceType(null).setHomeTerminalId("");
        assertEquals(RegulationMode.AOBRD, asset.getRegulationModeValue());
        assertEquals(GpsSource.EITHER_DEVICE, asset.getGpsSourceType());
        assertNull(asset.getHomeTerminalId());
    }
}
