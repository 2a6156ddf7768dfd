/*
 * Pairs a VbusData reference with an active flag, both set once by the constructor and returned by
 * the getters as stored, without copying.
 */
package com.solnonia.vtlib.events;

import com.solnonia.vtlib.model.impl.VbusData;

public class VbusStatus {

	private final VbusData vbusData;
	private final boolean active;

	public VbusStatus(VbusData vbusData, boolean active) {
		this.vbusData = vbusData;
		this.active = active;
	}

	public VbusData getVbusData() {
		return vbusData;
	}

	public boolean getActive() {
		return active;
	}
}
