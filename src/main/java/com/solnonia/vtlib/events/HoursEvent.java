/*
 * Carries an hours value as a double, stored unchanged with no range check.
 */
package com.solnonia.vtlib.events;

public class HoursEvent {

	private double hours;

	public HoursEvent(double hours) {
		this.hours = hours;
	}

	public double getHours() {
		return hours;
	}
}
