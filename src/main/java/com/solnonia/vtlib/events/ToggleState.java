/*
 * Holds an enabled boolean fixed at construction, in a class open to subclassing.
 */
package com.solnonia.vtlib.events;

public class ToggleState {

	private final boolean enabled;

	public ToggleState(boolean isEnabled){
	    enabled = isEnabled;
	}

	public boolean getEnabled(){
	    return this.enabled;
	}
}
