package com.solnonia.model;

import java.util.SortedSet;

import org.joda.time.DateTime;

public interface IDriverCalc extends ICalc, IModel {

	@Override
	public DateTime getStartTime();

	@Override
	public DateTime getEndTime();

    @Override
	public DateTime getCalcTime();

	@Override
	public SortedSet<IDriverViolation> getViolations();

	@Override
	public long getElapsedMillis();

	@Override
	public long getRemainingMillis();

	public ICalc getParentCalc();

}
