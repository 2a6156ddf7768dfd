/*
 * Turns a latitude/longitude into a short text such as "12mi NNE <name>, <state>" by finding the
 * nearest entry of a place table and measuring distance and direction to it. The static
 * initializer loads every place from the data parts into one STRtree per class load; findLocation
 * queries that tree, and describeNearest and describeNearestList format the hit using
 * distanceMiles and compassPoint. distanceToLocation separately measures miles from a point to the
 * closest point of any JTS geometry, and IftaStateLocator calls it.
 */
package com.solnonia.geo;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.index.strtree.GeometryItemDistance;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.operation.distance.DistanceOp;
import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

public final class NearestLocation {

    /**
     * Seventeen entries in 22.5-degree steps, with N repeated at the end, so a bearing that rounds
     * up to 16 (348.75 degrees or more) still maps to north.
     */
    private static String[] COMPASS_POINTS = new String[] {
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"
    };
    
    /**
     * A JTS STRtree builds its structure on the first query and refuses inserts after that, so
     * every location is inserted in the static block before any lookup.
     */
    private static STRtree locationCache = new STRtree();
    
    static {
        // Index all known locations for nearest-neighbour lookups
        
        List<GeoLocation> locations = new ArrayList<>();
        locations.addAll(LocationDataPart1.places());
        locations.addAll(LocationDataPart2.places());
        locations.addAll(LocationDataPart3.places());
        locations.addAll(LocationDataPart4.places());
        locations.addAll(LocationDataPart5.places());
        locations.addAll(LocationDataPart6.places());
        locations.addAll(LocationDataPart7.places());
        locations.addAll(LocationDataPart8.places());
        locations.addAll(LocationDataPart9.places());
        locations.addAll(LocationDataPart10.places());
        locations.addAll(LocationDataPart11.places());
        
        // Each location is indexed by its own envelope and is itself the item that
        // nearestNeighbour hands back.
        for (GeoLocation location : locations) {
            locationCache.insert(location.getEnvelopeInternal(), location);
        }
    }
    
    /**
     * Great-circle distance by the spherical law of cosines on a sphere of radius 6371.01 km: the
     * central angle is acos(sin lat1 sin lat2 + cos lat1 cos lat2 cos dLng).
     */
    private static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double rLat1 = lat1 * (Math.PI / 180);
        double rLat2 = lat2 * (Math.PI / 180);
        double dLng = lng2 * (Math.PI / 180) - lng1 * (Math.PI / 180); 
        
        double a = Math.sin(rLat1) * Math.sin(rLat2);
        a += Math.cos(rLat1) * Math.cos(rLat2) * Math.cos(dLng);
        // For identical or near-identical points rounding can push a a hair past 1; clamping keeps
        // acos from returning NaN, so such points give 0.
        double c = Math.acos(Math.max(-1.0, Math.min(1.0, a)));
        double rM = 6371.01;
        return rM * c;
    }

    public static double distanceMiles(double lat1, double lng1, double lat2, double lng2) {
        // Kilometres to statute miles, e.g. 100 km gives about 62.14 mi.
        return haversineKm(lat1, lng1, lat2, lng2) * 0.621371192;
    }
        
    // Bearing in degrees from the first point to the second, in [0, 360)
    private static double initialBearing(double lat1, double lng1, double lat2, double lng2) {
        double lat1r = lat1 * (Math.PI / 180);
        double lat2r = lat2 * (Math.PI / 180);
        double dlon = lng2 * (Math.PI / 180) - lng1 * (Math.PI / 180);

        double y = Math.sin(dlon) * Math.cos(lat2r);
        double x = Math.cos(lat1r)*Math.sin(lat2r) - Math.sin(lat1r)*Math.cos(lat2r)*Math.cos(dlon);

        double aTan2 = Math.atan2(y, x);
        // atan2 yields -180..180 degrees; adding 360 and taking the remainder maps e.g. -45 to
        // 315.
        return ((aTan2 * 180 / Math.PI) + 360) % 360;
    }
    
    private static String compassPoint(double lat1, double lng1, double lat2, double lng2) {
        double bearing = initialBearing(lat1, lng1, lat2, lng2);
        // Each sector spans 22.5 degrees: a bearing of 30 gives 1.33, rounds to 1, "NNE"; 350
        // gives 15.56, rounds to 16, the trailing "N".
        double i = Math.round(bearing / 22.5);
        if (i < 0) {
            i += 16;
        }
        return COMPASS_POINTS[(int)i];
    }
    
    /**
     * Nearest place by JTS planar distance to the indexed items, not by great-circle distance; the
     * query point's x holds latitude and its y longitude.
     */
    private static GeoLocation findLocation(double lat, double lng) {
        Geometry point = new GeometryFactory().createPoint(new Coordinate(lat, lng));
        return (GeoLocation)locationCache.nearestNeighbour(point.getEnvelopeInternal(), point, new GeometryItemDistance());
    }
    
    public static String describeNearest(double lat, double lng) {
        // 1000, 1001 and 1002 are sentinel values, not real coordinates
        if (((lat == 1002.0 || lat == 1001.0 || lat == 1000.0)) || (((lng == 1002.0 || lng == 1001.0 || lng == 1000.0)))) {
            return "";
        } else {
            GeoLocation location = findLocation(lat, lng);            
            // The bearing runs from the place to the query point, so the text says where the query
            // lies relative to the place; miles are rounded to the nearest whole mile.
            return (int)Math.round(NearestLocation.distanceMiles(lat, lng, location.getLatitude(), location.getLongitude())) 
                + "mi " + compassPoint(location.getLatitude(), location.getLongitude(), lat, lng) + " " 
                + location.getName() 
                + ", " 
                + location.getState();
        }
    }

    /**
     * Same lookup as describeNearest, but returns the description followed by the place's state
     * code; for sentinel coordinates the list holds only one empty string.
     */
    public static ArrayList<String> describeNearestList(double lat, double lng) {
        ArrayList<String> ValList = new ArrayList<String>();
        String State;
        if (((lat == 1002.0 || lat == 1001.0 || lat == 1000.0)) || (((lng == 1002.0 || lng == 1001.0 || lng == 1000.0)))) {
            State = "";
        } else {
            GeoLocation location = findLocation(lat, lng);            
            ValList.add(
            	(int)Math.round(NearestLocation.distanceMiles(lat, lng, location.getLatitude(), location.getLongitude())) 
                + "mi " + compassPoint(location.getLatitude(), location.getLongitude(), lat, lng) + " " 
                + location.getName() 
                + ", " 
                + location.getState());
            State = location.getState();
        }
        ValList.add(State);
        return ValList;
    }    

    /**
     * The point is x = longitude, y = latitude. nearestPoints returns a pair whose first entry
     * lies on location; if the point is inside a polygonal location that entry is the point
     * itself, so the result is 0.
     */
    public static double distanceToLocation(double lat, double lng, Geometry location) {
        Point point = new GeometryFactory().createPoint(new Coordinate(lng, lat));
        Coordinate[] nearestPoints = DistanceOp.nearestPoints(location, point);
        double distMi = NearestLocation.distanceMiles(lat, lng, nearestPoints[0].y, nearestPoints[0].x);
        return distMi;
    }
}
