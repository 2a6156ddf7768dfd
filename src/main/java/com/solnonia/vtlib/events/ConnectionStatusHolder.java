/*
 * Carries one ConnectionStatus reference assigned once by the constructor; the getter hands back
 * that same reference, and null is stored unchanged.
 */
package com.solnonia.vtlib.events;

import com.solnonia.vtlib.model.impl.ConnectionStatus;

public class ConnectionStatusHolder {

	private final ConnectionStatus connectionStatus;

	public ConnectionStatusHolder(ConnectionStatus connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public ConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}
}
