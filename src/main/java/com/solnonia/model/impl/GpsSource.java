/*
 * Names the selectable GPS sources; getLabels builds a new list of their labels in declaration
 * order on each call.
 */
package com.solnonia.model.impl;

import java.util.ArrayList;
import java.util.List;

public enum GpsSource {

	MOBILE_DEVICE("Android device"),
	VBUS_DEVICE("VBUS device"),
	EITHER_DEVICE("Either device");

	private String label;

	private GpsSource(String label) {
		this.label = label;
	}

	public static List<String> getLabels() {
		List<String> list = new ArrayList<String>();

		for (GpsSource vbusGpsDataSource : GpsSource.values()) {
			list.add(vbusGpsDataSource.label);
		}

		return list;
	}
}
