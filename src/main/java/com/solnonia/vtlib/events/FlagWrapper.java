/*
 * Stores one boolean assigned once by the constructor, in a class open to subclassing.
 */
package com.solnonia.vtlib.events;

public class FlagWrapper {

	private final boolean flag;

	public FlagWrapper(boolean flag) {
		this.flag = flag;
	}

}
