/*
 * Holds a single boolean fixed at construction inside a final class.
 */
package com.solnonia.vtlib.events;

public final class FlagHolder {

	private final boolean flag;

	public FlagHolder(boolean flag) {
		this.flag = flag;
	}

}
