/*
 * Holds a position fix parsed from the comma-separated GEOLOC value of a request or a status. The
 * first three tokens (lock flag, satellite count, latitude) are required, and the optional tokens
 * 3 to 7 fill longitude, speed, heading, dop and gpsage.
 */
package com.pt.sdk;

import java.math.BigDecimal;

public class GeolocParam {

	public final boolean isLocked;
	public final Integer satCount;
	public final BigDecimal latitude;
	public BigDecimal longitude;
	public Integer speed;
	public Integer heading;
	public BigDecimal dop;
	public Integer gpsage;

	public GeolocParam() {
		isLocked = false;
		satCount = 0;
		latitude = new BigDecimal("0.0");
		longitude = new BigDecimal("0.0");
		speed = 0;
		heading = 0;
		dop = new BigDecimal("0.0");
		gpsage = 0;
	}

	public GeolocParam(BaseRequest tr) {
		this(tr.getValue(BaseRequest.Key.GEOLOC));
	}

	public GeolocParam(BaseStatus ts) {
		this(ts.getValue(BaseStatus.Key.GEOLOC));
	}
	
	/**
	 * Fewer than three tokens or a bad required number throw. A missing optional token gets a
	 * default (longitude 1000, heading -1, the rest zero), while a present but unparsable one
	 * leaves its field null; for example, "1,5,45.1,x" gives a null longitude, speed 0 and heading
	 * -1.
	 */
	private GeolocParam(String l) {
		String[] bits = l.split(",");
		isLocked = bits[0].equals("1");
		satCount = Integer.parseInt(bits[1]);
		latitude = new BigDecimal(bits[2]);
		if (bits.length > 3) {
			try {
				longitude = new BigDecimal(bits[3]);
			} catch (Exception e) {
			}
		} else {
			longitude = new BigDecimal(1000);
		}
		if (bits.length > 4) {
			try {
				speed = Integer.parseInt(bits[4]);
			} catch (Exception e) {
			}
		} else {
			speed = 0;
		}
		if (bits.length > 5) {
			try {
				heading = Integer.parseInt(bits[5]);
			} catch (Exception e) {
			}
		} else {
			heading = -1;
		}
		if (bits.length > 6) {
			try {
				dop = new BigDecimal(bits[6]);
			} catch (Exception e) {
			}
		} else {
			dop = new BigDecimal("0.0");
		}
		if (bits.length > 7) {
			try {
				gpsage = Integer.parseInt(bits[7]);
			} catch (Exception e) {
			}
		} else {
			gpsage = 0;
		}
	}
}
