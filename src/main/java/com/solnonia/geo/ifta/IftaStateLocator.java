/*
 * Maps a latitude/longitude to the IFTA jurisdiction whose boundary geometry contains it.
 * loadLocations has to run first, appending WKB geometries to the shared locations list in the
 * order stateByIndex expects; findState then tests the point against each geometry in turn. A
 * one-entry cache of the last matched geometry and its result, kept under findState's lock,
 * short-circuits repeated lookups inside that geometry. It also keeps the previous jurisdiction
 * while the point stays within half a mile of the previous geometry.
 */
package com.solnonia.geo.ifta;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.InputStreamInStream;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import com.solnonia.geo.NearestLocation;
import com.solnonia.model.impl.IftaState;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class IftaStateLocator {

    /**
     * Last matched geometry and the jurisdiction built for it; both are written together only
     * inside synchronized findState, and nothing in this class clears them.
     */
    private static volatile Geometry cachedLocation = null;
    private static volatile IftaJurisdiction cachedResult = null;
    
    private static final Map<Integer, IftaState> stateByIndex;
    /**
     * Jurisdiction boundaries in load order; list position i is looked up in stateByIndex, so a
     * geometry's place in the stream decides its state.
     */
    public static List<Geometry> locations = new LinkedList<Geometry>();
    
    static {
        // Index in the loaded location list -> jurisdiction
        stateByIndex = new HashMap<Integer, IftaState>(69);
        stateByIndex.put(0, IftaState.AL);
        stateByIndex.put(1, IftaState.AK);
        stateByIndex.put(2, IftaState.AZ);
        stateByIndex.put(3, IftaState.AR);
        stateByIndex.put(4, IftaState.CA);
        stateByIndex.put(5, IftaState.CO);
        stateByIndex.put(6, IftaState.CT);
        stateByIndex.put(7, IftaState.DE);
        stateByIndex.put(8, IftaState.DC);
        stateByIndex.put(9, IftaState.GA);
        stateByIndex.put(10, IftaState.HI);
        stateByIndex.put(11, IftaState.ID);
        stateByIndex.put(12, IftaState.IL);
        stateByIndex.put(13, IftaState.IN);
        stateByIndex.put(14, IftaState.IA);
        stateByIndex.put(15, IftaState.KS);
        stateByIndex.put(16, IftaState.MD);
        stateByIndex.put(17, IftaState.MN);
        stateByIndex.put(18, IftaState.MS);
        stateByIndex.put(19, IftaState.MT);
        stateByIndex.put(20, IftaState.NV);
        stateByIndex.put(21, IftaState.NJ);
        stateByIndex.put(22, IftaState.NM);
        stateByIndex.put(23, IftaState.ND);
        stateByIndex.put(24, IftaState.OK);
        stateByIndex.put(25, IftaState.PA);
        stateByIndex.put(26, IftaState.SC);
        stateByIndex.put(27, IftaState.SD);
        stateByIndex.put(28, IftaState.UT);
        stateByIndex.put(29, IftaState.VT);
        stateByIndex.put(30, IftaState.WV);
        stateByIndex.put(31, IftaState.WY);
        stateByIndex.put(32, IftaState.AS);
        stateByIndex.put(33, IftaState.PR);
        stateByIndex.put(34, IftaState.FL);
        stateByIndex.put(35, IftaState.KY);
        stateByIndex.put(36, IftaState.LA);
        stateByIndex.put(37, IftaState.ME);
        stateByIndex.put(38, IftaState.MA);
        stateByIndex.put(39, IftaState.MI);
        stateByIndex.put(40, IftaState.MO);
        stateByIndex.put(41, IftaState.NE);
        stateByIndex.put(42, IftaState.NH);
        stateByIndex.put(43, IftaState.NY);
        stateByIndex.put(44, IftaState.NC);
        stateByIndex.put(45, IftaState.OH);
        stateByIndex.put(46, IftaState.OR);
        stateByIndex.put(47, IftaState.RI);
        stateByIndex.put(48, IftaState.TN);
        stateByIndex.put(49, IftaState.TX);
        stateByIndex.put(50, IftaState.VA);
        stateByIndex.put(51, IftaState.WA);
        stateByIndex.put(52, IftaState.WI);
        stateByIndex.put(53, IftaState.GU);
        stateByIndex.put(54, IftaState.MP);
        stateByIndex.put(55, IftaState.VI);
        stateByIndex.put(56, IftaState.AB);
        stateByIndex.put(57, IftaState.NU);
        stateByIndex.put(58, IftaState.QC);
        stateByIndex.put(59, IftaState.NS);
        stateByIndex.put(60, IftaState.YT);
        stateByIndex.put(61, IftaState.NB);
        stateByIndex.put(62, IftaState.NT);
        stateByIndex.put(63, IftaState.MB);
        stateByIndex.put(64, IftaState.BC);
        stateByIndex.put(65, IftaState.PE);
        stateByIndex.put(66, IftaState.NL);
        stateByIndex.put(67, IftaState.SK);
        stateByIndex.put(68, IftaState.ON);
    }
    
    /**
     * Reads exactly locationCount WKB geometries back to back from the stream and appends them to
     * locations. The stream is closed in every case, and geometries read before a parse or IO
     * failure stay in the list. A second call appends after the existing entries.
     */
    public static void loadLocations(InputStream stream, int locationCount) throws ParseException, IOException {

        InputStreamInStream reader = new InputStreamInStream(stream);
        WKBReader deserializer = new WKBReader();
        try {
            for (int i = 0; i < locationCount; i++) { locations.add(deserializer.read(reader)); }
        } finally {
            stream.close();
        }
    }
    
    public static synchronized IftaJurisdiction findState(double latitude, double longitude) {
        
        // Only 1000.0 counts as a sentinel here, for either coordinate; the method returns null
        // without touching the cache.
        if (latitude == 1000.0) {
            return null;
        }
         
        if (longitude == 1000.0) {
            return null;
        }
        
        // x = longitude, y = latitude, the axis order in which the loaded geometries are tested.
        Point point = new GeometryFactory().createPoint(new Coordinate(longitude, latitude));
        
        // Still inside the last matched region: reuse its result
        if (cachedLocation != null && point.within(cachedLocation)) {
            return cachedResult; 
        }
        
        // The first containing geometry in list order wins; a point inside none returns null and
        // leaves the cache as it was.
        for (int i = 0; i < locations.size(); i++) {
            Geometry location = locations.get(i);
            if (point.within(location)) { 
                // Only switch regions once more than half a mile away from the cached one
                if (cachedLocation == null || 0.5 < NearestLocation.distanceToLocation(latitude, longitude, cachedLocation)) {
                    cachedLocation = location;
                    // Otherwise the cache moves to this geometry, and a new jurisdiction is built
                    // from its state and that state's country.
                    IftaState state = stateByIndex.get(i);
                    cachedResult = new IftaJurisdiction(state.getCountry(), state);
                }
                return cachedResult;
            }
        }
        
        return null;
    }
}
