package com.solnonia.vtlib.model;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.TriSpan;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Read side of the hours-of-service state for one session. Every span, index and day lookup is
 * worked out from the time it is given.
 */
public interface IHosAlgorithm {

    Country getCountry();

    boolean isActive();

    List<IDriverHos> getDriverHosList(UUID driverId);

    List<IDriverHos> getAllDriverHos();

    IDriverHos getDriverHos();

    IDriverHos getDriverHosById(long driverHosId);

    DateTime getDayStart(DateTime date);

    int getCycleIndex(DateTime date);

    int getHosDayIndex(DateTime date);

    LocalDate toLogDate(DateTime date);

    IDriverDaily getDriverDaily(DateTime time);

    IDriverDaily getDailyForDate(LocalDate date);

    TriSpan getShiftRestSpan(DateTime time);

    TriSpan getBreakTimeSpan(DateTime time);

    /**
     * The cycle duty, shift elapsed and shift drive spans take a daily as well as a time. The
     * others take only a time.
     */
    TriSpan getCycleDutySpan(DateTime time, IDriverDaily driverDaily);

    TriSpan getShiftElapsedSpan(DateTime time, IDriverDaily driverDaily);

    TriSpan getShiftDriveSpan(DateTime time, IDriverDaily driverDaily);

    TriSpan getBreakDriveSpan(DateTime time);

    /**
     * Driving since the start of the shift, against the shift driving limit.
     */
    TriSpan getDrivingSpan(DateTime time, IDriverDaily driverDaily);

    TriSpan getCycleRestSpan(DateTime time);

    IDriverHos getPreviousDriverHos();

    /**
     * The last active duty-status record.
     */
    IDriverHos getLastHosDuty();

    List<IDriverHos> getHosList();

    /**
     * The break countdown: the break limit and the break time taken up to the given time.
     */
    TriSpan calcBreakTime(DateTime time);

    LocalDate getLogDate(DateTime time);

    void updateDriverHos(DateTime time, IDriverHos driverHos);

}
