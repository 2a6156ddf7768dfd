/*
 * Wraps one active boolean in a final class, fixed at construction.
 */
package com.solnonia.vtlib.events;

public final class ActiveFlag {

	private final boolean active;

	public ActiveFlag(boolean isActive){
	    active = isActive;
	}

	public final boolean getActive(){
	    return this.active;
	}
}
