/*
 * Tests a coordinate against a polygon by ray casting on a flat plane, with longitude as x and
 * latitude as y. isInside counts a boundary hit as inside.
 */
package com.solnonia.vtlib.geofence.region;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * 地理围栏位置检测
 *
 */
public final class GeofenceRegionChecker {

    public final boolean isInside(LatLng curLatLng, List<LatLng> region) {
        String status = locatePoint(curLatLng, region);
        return "on".equals(status) || "in".equals(status);
    }

    /**
     *
     * @param curLatLng 标点
     * @param region 围栏多边形顶点集
     * @return "on": 点在多边形边上；"in": 点在多边形内；"out": 点在多边形外
     */
    public final String locatePoint(LatLng curLatLng, List<LatLng> region) {
        double curLng = curLatLng.longitude;
        double curLat = curLatLng.latitude;
        boolean tag = false;
        int numVertices = 0;

        for (LatLng latLng : region) {
            int j;
            // The last vertex pairs with index 0, which closes the polygon. An empty region skips
            // the loop and yields out.
            if (numVertices == region.size() - 1) {
                j = 0;
            } else {
                j = numVertices + 1;
            }

            double x1 = latLng.longitude;
            double y1 = latLng.latitude;
            double x2 = region.get(j).longitude;
            double y2 = region.get(j).latitude;
            if ((x1 == curLng && y1 == curLat) || (x2 == curLng && y2 == curLat)) {
                return "on";
            }

            // This half-open test counts a vertex shared by two edges only once. Horizontal edges
            // never pass it, so the division below never has y2 equal to y1.
            if ((y1 < curLat && y2 >= curLat) || (y1 >= curLat && y2 < curLat)) {
                if ((curLng - x1) * (y2 - y1) - (x2 - x1) * (curLat - y1) == 0.0D) {
                    return "on";
                }

                // This is the edge's longitude at the point's latitude, and a point to its right
                // toggles parity. For the square (0,0),(2,0),(2,2),(0,2) and point (1,1), only the
                // edge at x=0 toggles, giving in.
                if (curLng > (curLat - y1) * (x2 - x1) / (y2 - y1) + x1) {
                    tag = !tag;
                }
            }

            ++numVertices;
        }

        return tag ? "in" : "out";
    }
}
