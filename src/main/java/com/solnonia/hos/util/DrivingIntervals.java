package com.solnonia.hos.util;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.RecordStatus;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public class DrivingIntervals {


    /**
     * Walks over the events and pairs agricultural additions with removals into intervals.  If an agricultural
     * addition is not followed by a removal, its interval runs to the far future.
     */
    public static List<Interval> findExceptionIntervals(List<IDriverHos> driverHosEvents) {

        // Each addition/removal pair yields one interval, in the order the pairs complete in the
        // list.
        List<Interval> result = new ArrayList<>();

        DateTime additionDateTime = null;
        DateTime removalDateTime = null;

        for (int i = 0; i < driverHosEvents.size(); i++) {
            IDriverHos driverHosEvent = driverHosEvents.get(i);

            if (isAddedAgriculturalRemark(driverHosEvent)) {
                // A second addition before any removal replaces the first, so only the latest
                // addition starts the interval.
                additionDateTime = driverHosEvent.getEventTime();
            }

            if (additionDateTime != null && isRemovedAgriculturalRemark(driverHosEvent)) {
                // A removal seen before any addition is ignored.
                removalDateTime = driverHosEvent.getEventTime();
            }

            if (additionDateTime != null && removalDateTime != null) {
                // laterOf keeps end >= start, which Joda's Interval requires. A removal earlier
                // than its addition gives a zero-length interval at the addition time.
                DateTime end = TimeUtils.laterOf(additionDateTime, removalDateTime);
                result.add(new Interval(additionDateTime, end));

                additionDateTime = null;
                removalDateTime = null;
            }
        }

        // An unmatched addition stays open to FAR_FUTURE. A dangling removal is dropped.
        if (additionDateTime != null) {
            result.add(new Interval(additionDateTime, TimeUtils.FAR_FUTURE));
        }

        return result;
    }


    /**
     * Subtracts the event's exempt time from an interval.  If the interval lies wholly within the exempt interval,
     * zero is returned. If they overlap then the overlap is subtracted.
     */
    public static Duration excludeExemptDuration(IDriverHos event, Interval interval) {
        if (event.isAgricultureException()) {
            Interval exemptInterval = event.getAgriculturalOperationInterval();

            // contains is true only when the whole interval lies inside the exempt interval.
            if (exemptInterval.contains(interval)) {
                return Duration.ZERO;
            }

            // Joda returns null when the intervals don't overlap, including when they only touch
            // at an end. Example: interval 10:00–12:00 and exempt 11:00–13:00 overlap for 1h, so
            // 1h is returned.
            Interval maybeOverlap = exemptInterval.overlap(interval);
            if (maybeOverlap == null) {
                return interval.toDuration();
            } else {
                return interval.toDuration().minus(maybeOverlap.toDuration());
            }
        } else {
            return interval.toDuration();
        }
    }

    public static boolean isAddedAgriculturalRemark(IDriverHistory event) {
        String note = event.getNote();
        // Only active remarks count as an addition. The note must start with "Added" and name the
        // agricultural exception.
        return event.getEventType() == EventType.Remark &&
                event.getRecordStatus() == RecordStatus.Active &&
                note.startsWith("Added") && note.contains(HosException.Agricultural.toString());
    }


    public static boolean isRemovedAgriculturalRemark(IDriverHistory event) {
        String note = event.getNote();
        return event.getEventType() == EventType.Remark &&
                event.getRecordStatus() == RecordStatus.Active &&
                note.startsWith("Removed") && note.contains(HosException.Agricultural.toString());
    }

}
