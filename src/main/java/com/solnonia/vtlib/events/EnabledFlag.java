/*
 * Wraps one enabled boolean in a final class so the value can't change after construction.
 */
package com.solnonia.vtlib.events;

public final class EnabledFlag {

	private final boolean enabled;

	public EnabledFlag(boolean isEnabled){
	    enabled = isEnabled;
	}

	public final boolean getEnabled(){
	    return this.enabled;
	}
}
