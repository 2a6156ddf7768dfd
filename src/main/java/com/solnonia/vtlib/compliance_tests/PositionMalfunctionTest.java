/*
 * Positioning-malfunction check for the MalPos type. It applies when the base conditions hold and
 * the driver has no open MalPos record. When the given distance exceeds the threshold, it inserts
 * or refreshes a GpsNoFix record at the given time. It then totals GpsNoFix time over the last 24
 * hours and logs a DeviceOutOfServiceEvent once that total exceeds the given duration.
 */
package com.solnonia.vtlib.compliance_tests;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.malfunction.DeviceOutOfServiceEvent;
import com.solnonia.hos.duration.TimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class PositionMalfunctionTest extends ComplianceCheck {

    private double threshold;
    private Duration duration;
    private double distance;
    private DateTime time;
    /**
     * Set in isApplicable and read by isViolated and the helpers, so isApplicable must run first;
     * runCheck's short-circuit ensures this.
     */
    private Long driverId;

    public PositionMalfunctionTest(
            final IUserSession session,
            final double threshold, Duration duration, double distance, DateTime time,
            final EldMalfunctionDao provider,
            final AppPreferences preferences) {
        super(session, EventType.MalPos, provider, preferences);

        this.threshold = threshold;
        this.duration = duration;
        this.distance = distance;
        this.time = time;
    }


    @Override
    public boolean runCheck() {
        VbusData vbusData = getVbusData();
        // getVbusData runs even when the check does not apply; isViolated runs only when it does.
        return isApplicable() && isViolated(vbusData);
    }

    @Override
    protected boolean isApplicable() {
        driverId = getDriverId();
        return super.isApplicable() && !getProvider().hasOpenEvent(driverId, EventType.MalPos);
    }

    @Override
    protected boolean isViolated(final VbusData vbusData) {

        // Strict comparison: distance 5.0 against threshold 5.0 is not a violation.
        if (this.distance <= this.threshold) {
            return false;
        }

        // Looks up the driver's GpsNoFix record at the given time. If none exists a new one
        // starting then is inserted, otherwise only its last-changed date is refreshed.
        EldMalfunction m = getProvider().findMalfunction(driverId, EventType.GpsNoFix, time);
        if (m == null) {
            createGpsNoFix();
        } else {
            updateGpsNoFix(m);
        }

        Duration standardDuration = gpsNoFixDuration();
        // Strictly longer: a total equal to the limit logs nothing.
        if (standardDuration.isLongerThan(duration)) {
            DeviceOutOfServiceEvent deviceOutOfServiceEvent = new DeviceOutOfServiceEvent(getUserSession(), vbusData, EventType.MalPos, DateTime.now());
            deviceOutOfServiceEvent.logDriverEvent();
        }

        // True whenever the distance exceeded the threshold, whether or not the out-of-service
        // event was logged.
        return true;
    }

    private void createGpsNoFix() {
        EldMalfunction.Builder builder = new EldMalfunction.Builder()
                .setVehicleAssetId(driverId)
                .setBeginTimestamp(time)
                .setEventType(EventType.GpsNoFix)
                .setLastChangedDate(DateTime.now())
                .setUserServerId(getUserPreferences().getUserServerId()
        );
        getProvider().insert2(builder.build());
    }

    private void updateGpsNoFix(EldMalfunction existingMalfunction) {
        EldMalfunction.Builder builder = new EldMalfunction.Builder(existingMalfunction);
        builder.setLastChangedDate(DateTime.now());
        getProvider().update2(builder.build());
    }

    private Duration gpsNoFixDuration() {
        DateTime to = DateTime.now();
        DateTime from = to.minus(Duration.standardHours(24));

        EldMalfunction lastGpsFault = getProvider().findLastByType(driverId, EventType.MalPos);
        if (lastGpsFault != null && lastGpsFault.getEndTimestamp() != null) {
            // The window starts 24 hours ago, or at the end of the last closed MalPos if that is
            // later. For example, at 12:00 with a fault ended at 08:00, the window starts at
            // 08:00.
            from = TimeUtils.laterOf(from, lastGpsFault.getEndTimestamp());
        }

        List<EldMalfunction> gpsnofix = getProvider().findByTypeInRange(EventType.GpsNoFix, from, to, driverId);
        Duration duration = new Duration(0);
        for(EldMalfunction m : gpsnofix) {
            // Each record is clipped to the window start, and open records run to now. For
            // example, a record from 06:00 to 09:00 with the window starting at 08:00 adds one
            // hour.
            DateTime mStart =  TimeUtils.laterOf(from, m.getBeginTimestamp());
            DateTime mEnd = m.getEndTimestamp() != null ? m.getEndTimestamp() : to;
            duration = duration.plus(new Duration(mStart, mEnd));
        }
        return duration;
    }

}
