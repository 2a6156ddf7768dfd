/*
 * Narrows ICalc to one driver by redeclaring its reset timestamps, violations and ids. It also
 * adds access to a parent ICalc.
 */
package com.solnonia.model;

import java.util.SortedSet;

import org.joda.time.DateTime;

public interface IDriverCalc extends ICalc, IModel {

	@Override
	public DateTime getBreakResetTimestamp();

	@Override
	public DateTime getCycleResetTimestamp();

    @Override
	public DateTime getShiftResetTimestamp();

	@Override
	public SortedSet<IDriverViolation> getViolations();

	@Override
	public long getDriverHistoryId();

	@Override
	public long getUserId();

	public ICalc getParentCalc();

}
