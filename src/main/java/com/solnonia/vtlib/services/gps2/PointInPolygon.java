/*
 * Even-odd ray-casting test of whether a point lies inside a zone's shape, comparing each
 * coordinate's x with the latitude and its y with the longitude.
 */
package com.solnonia.vtlib.services.gps2;

import org.locationtech.jts.geom.Coordinate;
import com.solnonia.vtlib.model.impl.Zone;

public class PointInPolygon {

	public static boolean isInside(double latitude, double longitude, Zone zone) {
		Coordinate[] geoPoints = zone.getShape().getCoordinates();
		int i, j;
		boolean result = false;
		for (i = 0, j = geoPoints.length - 1; i < geoPoints.length; j = i++) {
			// The half-open test counts each shared vertex once and guarantees the two x values
			// differ, so the division below never divides by zero.
			if ((geoPoints[i].x < latitude && geoPoints[j].x >= latitude)
					|| (geoPoints[j].x < latitude && geoPoints[i].x >= latitude)) {
				if (geoPoints[i].y + (latitude - geoPoints[i].x) / (geoPoints[j].x - geoPoints[i].x) * (geoPoints[j].y
						- geoPoints[i].y) < longitude) {
					result = !result;
				}
			}
		}

		return result;
	}
}
