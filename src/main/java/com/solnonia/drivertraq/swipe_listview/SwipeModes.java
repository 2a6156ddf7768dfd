package com.solnonia.drivertraq.swipe_listview;

/**
 * Holds the choice modes that SwipeItemManager uses to decide how many rows may stay open.
 */
public class SwipeModes {

	/**
	 * Open-item behavior modes.
	 */
	public enum ChoiceMode {
		/**
		 * Only one item stays open; opening an item closes the others.
		 */
		Single,
		/**
		 * Several items may stay open at the same time.
		 */
		Multiple
	}

}
