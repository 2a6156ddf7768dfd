/*
 * Data-synchronization malfunction check for MalSync, run on the given Handler every five minutes
 * after start and cancelled by stop. It applies only in ELD mode, with a known driver, power on,
 * checks enabled and no open MalSync record. It is violated when SyncEngine records over the last
 * day, counted from the end of the last closed MalSync if that is later, total more than 30
 * minutes.
 */
package com.solnonia.vtlib.compliance_tests;

import android.os.Handler;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class SyncMalfunctionTest extends ComplianceCheck implements Monitor {

    private static final Duration SYNC_THRESHOLD = Duration.standardMinutes(30);
    private static final Duration CHECK_INTERVAL = Duration.standardMinutes(5);

    private final Handler handler;

    /**
     * The finally block reschedules even when runCheck throws. Removing callbacks first leaves
     * this runnable with a single pending post.
     */
    private Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            try {
                runCheck();
            } finally {
                handler.removeCallbacks(periodicCheck);
                handler.postDelayed(periodicCheck, CHECK_INTERVAL.getMillis());
            }
        }
    };
    private Long driverId;

    public SyncMalfunctionTest(final IUserSession session, final Handler h, final EldMalfunctionDao provider, final AppPreferences preferences) {
        super(session, EventType.MalSync, provider, preferences);
        this.handler = h;
    }

    @Override
    public void start() {
        // The first check runs one interval after start, not immediately.
        handler.postDelayed(periodicCheck, CHECK_INTERVAL.getMillis());
    }


    @Override
    protected boolean isApplicable() {
        driverId = getDriverId();

        // Its own conditions replace super.isApplicable. The null test on driverId comes before
        // hasOpenEvent, which uses the id.
        return getRegulationMode() == RegulationMode.ELD && (driverId != null) && isPowerOn() && getPreferences().isMalfunctionCheckEnabled()
                && !getProvider().hasOpenEvent(driverId, EventType.MalSync);
    }

    @Override
    protected boolean isViolated(final VbusData vbusData) {
        // Strictly longer: segments of 20 and 15 minutes total 35 minutes and count as a
        // violation, while exactly 30 minutes does not.
        return syncDuration().isLongerThan(SYNC_THRESHOLD);
    }

    private Duration syncDuration() {
        DateTime to = DateTime.now();
        DateTime from = to.minus(Duration.standardDays(1));

        EldMalfunction lastSyncFault = getProvider().findLastByType(driverId, EventType.MalSync);
        if (lastSyncFault != null && lastSyncFault.getEndTimestamp() != null) {
            from = TimeUtils.laterOf(from, lastSyncFault.getEndTimestamp());
        }

        List<EldMalfunction> sync = getProvider().findByTypeInRange(EventType.SyncEngine, from, to, driverId);
        Duration duration = new Duration(0);
        for(EldMalfunction m : sync) {
            // Same clipping as PositionMalfunctionTest: each record starts no earlier than the
            // window, and open records count up to now.
            DateTime mStart =  TimeUtils.laterOf(from, m.getBeginTimestamp());
            DateTime mEnd = m.getEndTimestamp() != null ? m.getEndTimestamp() : to;
            duration = duration.plus(new Duration(mStart, mEnd));
        }
        return duration;
    }
    @Override
    public void stop() {
        // Cancels the pending check. start schedules it again.
        handler.removeCallbacks(periodicCheck);
    }
}
