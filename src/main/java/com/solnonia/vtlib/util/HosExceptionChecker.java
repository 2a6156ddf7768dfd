/*
 * Decides whether an HOS exception currently counts as added by reading remark records from the
 * algorithm's record list. getSearchInterval picks a window that ends at the start of the current
 * day and starts at the latest active record found at or before the cycle index, no earlier than
 * six days back. findExceptionRecord then walks records from the end of the list toward the front,
 * and the first matching remark it meets inside that window decides the answer.
 */
package com.solnonia.vtlib.util;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.model.IHosAlgorithm;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class HosExceptionChecker {

    private IHosAlgorithm algorithm;

    public HosExceptionChecker(IHosAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * A remark matches when it is a Remark event whose note begins with "Added" (or "Removed"
     * below) and contains the exception's toString text anywhere.
     */
    private static boolean isAddedRemark(IDriverHistory record, HosException exception) {
        String remark = record.getNote();
        return record.getEventType() == EventType.Remark && remark.startsWith("Added")
                && remark.contains(exception.toString());
    }

    private static boolean isRemovedRemark(IDriverHistory record, HosException exception) {
        String remark = record.getNote();
        return record.getEventType() == EventType.Remark && remark.startsWith("Removed")
                && remark.contains(exception.toString());
    }

    public boolean hasExceptionRecord(HosException exception) {
        return findExceptionRecord(exception) != null;
    }

    private IDriverHos findExceptionRecord(HosException exception) {
        Interval searchInterval = getSearchInterval();
        List<IDriverHos> workingRecords = algorithm.getAllDriverHos();

        for (int i = workingRecords.size() - 1; i >= 0; i--) {
            IDriverHos record = workingRecords.get(i);
            if (record.getRecordStatus() != RecordStatus.Active) {
                continue;
            }
            // Interval.isBefore(instant) is true when the window ends at or before that end
            // timestamp, so records ending after the window are skipped and the walk goes on.
            if (searchInterval.isBefore(record.getEndTimestamp())) {
                continue;
            }
            if (searchInterval.contains(record.getEndTimestamp())) {
                if (isRemovedRemark(record, exception)) {
                    return null;
                }
                if (isAddedRemark(record, exception)) {
                    return record;
                }
            } else {
                // The first active record ending before the window stops the search, so older
                // remarks are never read.
                break;
            }
        }
        return null;
    }

    /**
     * Returns an interval for the duration that we should search
     * for exception change remarks.
     *
     * @return an interval to search
     */
    private Interval getSearchInterval() {
        List<IDriverHos> workingRecords = algorithm.getAllDriverHos();
        DateTime now = algorithm.getDayStart(DateTime.now());
        DateTime cycleStart = now.minusDays(6);
        for (int i = algorithm.getCycleIndex(now); i >= 0; i--) {
            IDriverHos record = workingRecords.get(i);
            if (record.getRecordStatus() != RecordStatus.Active) {
                continue;
            }

            DateTime logDate = record.getEventTime();
            if (logDate == null || logDate.isAfter(now) || logDate.isBefore(cycleStart)) {
                continue;
            }

            cycleStart = logDate;
            break;
        }

        return new Interval(cycleStart, now);
    }
}
