/*
 * Derives hours-of-service figures from the event list and cycle spans of an IHosAlgorithm. The
 * total adds on-duty and drive time from DutyTimeCalculator. The used and left figures come from
 * getCycleDutySpan for a driver day. hasEventInRange reports whether a cycle reset inside a time
 * window was applied.
 */
package com.solnonia.vtlib.util;

import com.solnonia.hos.duration.DutyTimeCalculator;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.model.IHosAlgorithm;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public class HosTimeUtils {

    static public Duration getTotalHosUsage(IHosAlgorithm hosAlgorithm, DateTime date, final DateTime hosDayStart) {
        List<IDriverHos> driverHos = hosAlgorithm.getAllDriverHos();
        DutyTimeCalculator dt = new DutyTimeCalculator(driverHos, date, hosDayStart);
        // Only on-duty time and drive time make up this total.
        return dt.getOnDutyTime().plus(dt.getDriveTime());
    }

    static public Duration getUsedDuration(IHosAlgorithm algorithm, DateTime forDay) {
        return algorithm.getCycleDutySpan(forDay, algorithm.getDriverDaily(forDay)).used;
    }

    static public Duration getLeftDuration(IHosAlgorithm algorithm, DateTime forDay) {
        IDriverDaily dd = algorithm.getDriverDaily(forDay);
        // Unlike getUsedDuration, the span is evaluated one day after the driver day's start, so
        // left covers the whole day.
        return algorithm.getCycleDutySpan(dd.getStartDateTime().plus(Duration.standardDays(1)), dd).left;
    }

    public static boolean hasEventInRange(IHosAlgorithm hosAlgorithm, DateTime fromTime, DateTime toTime) {
        HosHistoryUtils.Companion hosHistoryUtils = HosHistoryUtils.Companion;
        List<IDriverHos> allDriverHos = hosAlgorithm.getAllDriverHos();
        List<IDriverHos> data = hosHistoryUtils.filterHistoryForRegulation(allDriverHos, fromTime, toTime, RegulationMode.ELD);
        for (IDriverHos event : data) {

            if (event.getRecordStatus() != RecordStatus.Active) {
                continue;
            }

            DateTime shiftStartTime = event.getCalc().getCycleResetTimestamp();
            if (shiftStartTime == null) {
                continue;
            }

            // A Joda Interval includes its start and excludes its end, so a reset exactly at
            // toTime does not match.
            Interval shiftRange = new Interval(fromTime, toTime);

            if (shiftRange.contains(shiftStartTime)) {

                // The first active event whose reset time falls in the window decides the result,
                // even when its getUseCycleReset is false. Later events are not checked.
                return event.getUseCycleReset();
            }
        }

        return false;
    }

}
