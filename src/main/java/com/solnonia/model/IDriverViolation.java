/*
 * Describes one broken driving rule by name, type, text, time, severity and reason, and orders
 * violations for sorted sets.
 */
package com.solnonia.model;

import com.solnonia.model.impl.DrivingRuleType;

import org.joda.time.DateTime;

public interface IDriverViolation extends Comparable<IDriverViolation> {

	public String getRuleName();

	public DrivingRuleType getRuleType();

	public String getDescription();

	public DateTime getOccurredAt();

	public String getSeverity();

	public String getReason();

}
