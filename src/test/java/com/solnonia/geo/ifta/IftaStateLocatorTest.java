/*
 * Loads the US and Canadian region polygons into IftaStateLocator's shared list, then looks up an
 * interior point of a Texas and an Ontario polygon and a latitude no region contains.
 */
package com.solnonia.geo.ifta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;

import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.R;

import org.locationtech.jts.geom.Point;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IftaStateLocatorTest {

    @Test
    public void pointInsideAStatePolygonIsFoundInThatState() throws Exception {
        // Loaded as VtApplication loads them: 56 US regions, then 13 Canadian ones.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The list is static, so it is emptied first, or the indexes below would point at earlier
        // loads.
        IftaStateLocator.locations.clear();
        IftaStateLocator.loadLocations(res.openRawResource(R.raw.usa), 56);
        IftaStateLocator.loadLocations(res.openRawResource(R.raw.can), 13);

        Point inTexas = IftaStateLocator.locations.get(49).getInteriorPoint();
        // findState takes latitude then longitude, so the JTS point's y goes first.
        IftaJurisdiction texas = IftaStateLocator.findState(inTexas.getY(), inTexas.getX());
        assertEquals(IftaState.TX, texas.getState());

        // Index 68 is the last of the 13 Canadian regions loaded after the 56 US ones.
        Point inOntario = IftaStateLocator.locations.get(68).getInteriorPoint();
        assertEquals(IftaState.ON, IftaStateLocator.findState(inOntario.getY(), inOntario.getX()).getState());
        assertNull(IftaStateLocator.findState(1000.0, 0));
    }
}
