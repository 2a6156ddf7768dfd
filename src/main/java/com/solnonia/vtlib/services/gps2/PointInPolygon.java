package com.solnonia.vtlib.services.gps2;

import com.g.a.b.a_2;
import com.solnonia.vtlib.model.impl.Zone;

public class PointInPolygon {

	public static boolean isInside(double latitude, double longitude, Zone zone) {
		a_2[] geoPoints = zone.getShape().j();
		int i, j;
		boolean result = false;
		// j trails i and starts at the last point, so the closing edge is tested too; an empty
		// shape returns false.
		for (i = 0, j = geoPoints.length - 1; i < geoPoints.length; j = i++) {
			if ((geoPoints[i].a < latitude && geoPoints[j].a >= latitude)
					|| (geoPoints[j].a < latitude && geoPoints[i].a >= latitude)) {
				if (geoPoints[i].b + (latitude - geoPoints[i].a) / (geoPoints[j].a - geoPoints[i].a) * (geoPoints[j].b
						- geoPoints[i].b) < longitude) {
					result = !result;
				}
			}
		}

		return result;
	}
}
