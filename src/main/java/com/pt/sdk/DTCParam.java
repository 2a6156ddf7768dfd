/*
 * Parses a comma-separated trouble-code record into a version, an indicator flag, a bus type and a
 * list of codes, and formats it back for logging. The record reads as version, flag, bus token,
 * code count, then the codes; BusType maps the bus token to an enum value.
 */
package com.pt.sdk;

import java.util.ArrayList;
import java.util.Iterator;

public class DTCParam {

	public enum BusType {
		OBD_II("1"), J1708("2"), J1939("4"), UNKNOWN("0");
		final String value;

		private BusType(String c) {
			value = c;
		}

		public String toString() {
			return value;
		}

		public static BusType fromString(String c) {
			if (c != null) {
				for (BusType b : BusType.values()) {
					// Matching ignores case; a null or unmatched token falls through to UNKNOWN.
					if (c.equalsIgnoreCase(b.value)) {
						return b;
					}
				}
			}
			return UNKNOWN;
		}
	}

	public final Integer version;
	public final Boolean mil;
	public final BusType busType;
	public final ArrayList<String> codes;

	public DTCParam() {
		version = 0;
		mil = null;
		busType = BusType.UNKNOWN;
		codes = new ArrayList<String>();
	}

	public DTCParam(String value) {
		String[] bits = value.split(",");
		if (bits.length < 4) {
			throw new IllegalArgumentException(
					"Invalid DTC format, less than 4 tokens");
		}
		version = Integer.parseInt(bits[0]);
		// Any token other than "1" gives false; only the no-argument constructor leaves mil null,
		// which toString prints as "mil=null".
		mil = bits[1].equals("1");
		busType = BusType.fromString(bits[2]);
		codes = new ArrayList<String>();
		try {
			// codes are collected from the last one down to the first
			Integer n = Integer.parseInt(bits[3]);
			// With "1,1,4,2,A,B" the loop reads bits[5]="B" and then bits[4]="A", so codes is [B,
			// A]; with "1,1,4,3,A,B" the first read is bits[6], which is out of range, so codes
			// stays empty.
			while (--n >= 0) {
				codes.add(bits[4 + n]);
			}
		} catch (Exception any) {
			// keep whatever codes could be read
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("v=" + version);
		buf.append(",");
		buf.append("mil=");
		buf.append(mil);
		buf.append(",");
		buf.append("bus=");
		buf.append(busType.name());
		buf.append(",");
		buf.append("codes:");
		Iterator<String> i = codes.iterator();
		while (i.hasNext()) {
			buf.append(i.next());
			// Every code, including the last, is followed by a comma.
			buf.append(",");
		}
		return buf.toString();
	}

}
