/*
 * Carries one VbusData reference fixed at construction and returns that same reference from its
 * getter.
 */
package com.solnonia.vtlib.events;

import com.solnonia.vtlib.model.impl.VbusData;

public class VbusDataHolder {

	private final VbusData vbusData;

	public VbusDataHolder(VbusData vbusData) {
		this.vbusData = vbusData;
	}

	public VbusData getVbusData() {
		return vbusData;
	}
}
